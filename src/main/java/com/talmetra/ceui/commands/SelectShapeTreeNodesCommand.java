/*
 * Dispatches each selection command to a public no-argument method of this class, chosen by the
 * last segment of the command id. Each method reads the shape tree nodes in the current selection,
 * grows or shrinks that set by walking the tree, and writes the result back as the new selection.
 * The model passed to execute is stored in a field so that these reflectively invoked methods can
 * reach the selection provider, which means execute must run before any of them.
 */
package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.Activator;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.rcp.Log;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.swt.widgets.Event;

/**
 * implements the Rule Tree selection commands
 *
 */
public class SelectShapeTreeNodesCommand extends CEAbstractCommand
{
	private static final Log log = Activator.getDefault().log;
	
	/**
	 * Set on each execute call and read by every selection method. It is null until the first
	 * non-null model arrives.
	 */
	private CEModel currentModel;
	
	@Override
	public void execute(Event trigger, CEModel currentModel)
	{
		if (currentModel != null)
		{
			this.currentModel = currentModel;
			
			// invokes the public method named by the last segment of the command id
			try {
				// For example, an id ending in ".selectSubtree" invokes selectSubtree(). An
				// unknown segment, or an exception thrown by the invoked method, is only logged as
				// a warning, and the views are still redrawn afterwards.
				this.getClass().getMethod(getId().substring(getId().lastIndexOf(".")+1)).invoke(this);
			} 
			catch (Throwable e) 
			{
				log.warning(e);
			}
			currentModel.getUI().getScene().redrawViews();
		}
	}
	
	private Set<IShapeTreeNode> getSelectedElements()
	{
		// An identity set compares nodes by reference, so two distinct node objects stay separate
		// entries even if they report themselves equal.
		Set<IShapeTreeNode> selectedShapeTreeNodes = new IdentityHashSet<IShapeTreeNode>();
		
		for (Object object : currentModel.getSelectionProvider().getSelectedObjects())
			if (object instanceof IShapeTreeNode)
				selectedShapeTreeNodes.add((IShapeTreeNode) object);
		
		return selectedShapeTreeNodes;
	}
		
	// select current and all parents
	public void selectToRoot()
	{
		// The selection is fetched twice: one set collects the result while a separate copy is
		// iterated, so adding nodes does not modify the set being looped over.
		Set<IShapeTreeNode> selectedShapeTreeNodes = getSelectedElements();
		
		for (final Object object : getSelectedElements())
			if (object instanceof IShapeTreeNode)
				selectToRoot((IShapeTreeNode) object, selectedShapeTreeNodes);
		
		setSelectionElements(selectedShapeTreeNodes);
	}
	
	// select the nodes and their direct children
	public void selectSiblings()
	{
		Set<IShapeTreeNode> selectedShapeTreeNodes = getSelectedElements();

		for (final Object shapeTreeNode : getSelectedElements())
		{
			if (shapeTreeNode instanceof IShapeTreeNode)
			{
				final IShapeTreeNode currentNode = (IShapeTreeNode) shapeTreeNode;
				// Selected nodes are added again, which has no effect on a set; only the direct
				// children add new entries.
				selectedShapeTreeNodes.add(currentNode);
				
				if (currentNode != null)
					for (IShapeTreeNode child : (List<IShapeTreeNode>) (List) currentNode.getChildren())
						selectedShapeTreeNodes.add(child);
			}
		}
		
		setSelectionElements(selectedShapeTreeNodes);
	}

	// select all children
	public void selectSubtree()
	{
		Set<IShapeTreeNode> selectedShapeTreeNodes = getSelectedElements();
		
		for (final Object object : getSelectedElements())
			if (object instanceof IShapeTreeNode)
			((IShapeTreeNode) object).getAllChildren(selectedShapeTreeNodes);
		
		setSelectionElements(selectedShapeTreeNodes);
	}

	// select all leaf nodes of the subtree
	public void selectSubtreeLeaves()
	{
		Set<IShapeTreeNode> selectedShapeTreeNodes = getSelectedElements();
		
		for (final Object object : getSelectedElements())
			if (object instanceof IShapeTreeNode)
				((IShapeTreeNode) object).getAllLeaves(selectedShapeTreeNodes);
		
		setSelectionElements(selectedShapeTreeNodes);
	}
	
	private void selectToRoot(IShapeTreeNode shapeTreeNode, Set<IShapeTreeNode> selectedShapeTreeNodes)
	{
		// A null parent ends the recursion, so each call adds the node and then every ancestor up
		// to the root.
		if (shapeTreeNode == null)
			return;
		
		selectedShapeTreeNodes.add(shapeTreeNode);
		selectToRoot(shapeTreeNode.getParent(), selectedShapeTreeNodes);
	}
	
	// remove all children from selection
	public void deselectSubtree()
	{
		// A copy is made so that removals from the result do not affect the set being iterated.
		final IdentityHashSet<IShapeTreeNode> selectedShapeTreeNodes = new IdentityHashSet<IShapeTreeNode>(getSelectedElements());
		
		for (final Object object : getSelectedElements())
			if (object instanceof IShapeTreeNode)
			{
				IShapeTreeNode shapeTreeNode = (IShapeTreeNode)object;
				// Removes whatever getAllChildren reports for each selected node. A selected node
				// that lies under another selected node is therefore dropped as well.
				CollectionUtilities.removeAll(selectedShapeTreeNodes, shapeTreeNode.getAllChildren(new LinkedList<IShapeTreeNode>()));
			}
		
		setSelectionElements(selectedShapeTreeNodes);
	}
	
	private void setSelectionElements(Set<IShapeTreeNode> selectedShapeTreeNodes)
	{
		// Replaces the whole selection rather than adding to it.
		currentModel.getSelectionProvider().setSelection(new LeadStructuredSelection(selectedShapeTreeNodes));
	}
}
