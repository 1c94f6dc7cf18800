/*
 * Shows a hover popup for one attribute row, listing the inspected objects with each object's
 * attribute source and value, and links it to the 3D views. On an SWT.MouseHover event, unless the
 * owning control's dropdown list is showing, handleEvent closes any earlier popup. It then opens a
 * tool shell near the cursor holding a label and a tree built by buildTree. Moving the pointer
 * over a tree row sends that row's object, plus its derivation context when that is intersectable,
 * as hover objects to every shared 3D canvas. dispose clears the canvases' hover and closes the
 * shell. The row, model, container and control must be set before the first hover, because these
 * paths dereference them.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.ceui.I18N;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.swt.SWTAccessors;
import org.corebounce.util.TextUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class AttributeWidgetTooltip implements Listener 
{
	/**
	 * Null until the first hover, then replaced by a new shell on each hover.
	 */
	private Shell tip = null;
	private Label label;
	private Display display;
	private IAttributeSourceRow row;
	private Object[] inputObjects;
	private CEModel model;
	private Tree tree;
	private AttributeComboContainer<?,?> container;
	private Control control;
	
	AttributeWidgetTooltip(Display display) {
		this.display = display;
	}

	@Override
	public void handleEvent(Event event)  
	{
		// Only SWT.MouseHover is handled; any other event type falls through and does nothing.
		switch (event.type) {
		case SWT.MouseHover: {
			
			if (SWTAccessors.getListVisible(control))
				return;
			// Going through dispose also clears the 3D hover left by the old popup's tree before
			// the new one is built.
			if (tip != null && !tip.isDisposed()) {
				dispose();
			}
			Point point = display.getCursorLocation();
			tip = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.RESIZE);
			// Places the popup's top-left corner 300 px left of and 50 px above the cursor.
			tip.setLocation(point.x - 300, point.y - 50);
			tip.setLayout(new GridLayout());
			label = new Label(tip, SWT.NONE);
			label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
			label.setText("debug "+row.getName());
			tree = buildTree();
					
			// Width is fixed at a 400 px hint and the height is computed to fit the label and
			// tree.
			point = tip.computeSize(400, SWT.DEFAULT);
			tip.setSize(point);
			tip.setVisible(true);
			
			tip.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					// Clicking into the tree takes focus from the shell, so the popup is kept open
					// in that case instead of being closed.
					if (tree.isFocusControl()) return;
					dispose();
				}
				
				@Override
				public void focusGained(FocusEvent e) {
					
				}
			});
			
			// The shell must hold focus so that a later focus loss reaches the listener above and
			// closes the popup.
			tip.setFocus();
			tip.forceActive();
			tip.forceFocus();
			
		}
		
		}
	
	}
	
	public IAttributeSourceRow getRow() {
		return row;
	}
	
	public void setRow(IAttributeSourceRow row) {
		this.row = row;
	}
	/**
	 * Object last sent to the canvases as hover, used to skip repeated updates while the pointer
	 * stays on one row; reset to null whenever the hover is cleared.
	 */
	private Object hoverObject = null;
	private Tree buildTree() 
	{
		Tree fTree = new Tree(tip, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		
		TreeColumn column = new TreeColumn(fTree, SWT.LEFT);
		column.setText(I18N.OBJECT.value());
		column.setWidth(150);
		TreeColumn column1 = new TreeColumn(fTree, SWT.CENTER);
		column1.setText(I18N.SOURCE.value());
		column1.setWidth(100);
		TreeColumn column2 = new TreeColumn(fTree, SWT.CENTER);
		column2.setText(I18N.VALUE.value());
		column2.setWidth(100);
		

		
		TreeItem root = new TreeItem(fTree, SWT.NONE);
		root.setText(new String[] {I18N.OBJECTS_.value(), "", ""});
		root.setExpanded(true);
		{
			int i = 0;
			TreeItem currentItem = null;
			final Object [] objects = container.getInput().getObjects(null);
			int nbOfElements = objects.length;
			for (Object o : objects) {

				// group large inputs into sub-nodes of ten objects each
				if (nbOfElements > 10) {
					if (i % 10 == 0) {
						currentItem = new TreeItem(root, SWT.NONE);
						currentItem.setText(new String[] {I18N.OBJECT_index_Math_min_nbOfElements_index_10.value(i, Math.min(nbOfElements, i+10)), "", ""});
					}
				} else {
					currentItem = root;
				}
				
				// Only attribute source providers get a row; other objects still advance the
				// index.
				if (o instanceof IAttributeSourceProvider)
				{
					final TreeItem item = new TreeItem (currentItem, SWT.NONE);
					
					String src = "";
					// The source column stays empty for providers that are not attribute objects.
					if (o instanceof IAttributeObject) {
						src = getSource((IAttributeObject)o);
					}
					Object value = row.getValue((IAttributeSourceProvider)o);
					String valueString = value == null ? "" : value.toString();
					item.setText (new String[] {o.toString(), src, valueString});
					item.setExpanded(true);
					// Storing the object lets the mouse-move handler map a row back to its object.
					item.setData(o);
					// The selection's lead element is shown in red; the check is by identity.
					if (o == model.getSelectionProvider().getSelection().getLeadElement()) {
						item.setForeground(ColorRegistry.getSWTColor(255,0,0));
					}

				   item.addListener(SWT.MouseEnter, new Listener() {
					   @Override
					   public void handleEvent(Event event) {
						System.out.println("MouseEnter");
						 
					}});
				   item.addListener(SWT.MouseExit, new Listener() {
					   @Override
					   public void handleEvent(Event event) {
						System.out.println("MouseExit");
						 
					}});


				}
				i++;
			}
		}
		
		root.setExpanded(true);
		
		fTree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		
		fTree.addMouseMoveListener(new MouseMoveListener() {
			
			@Override
			public void mouseMove(MouseEvent e) {
				// A null item means the pointer is over empty tree space, so the hover is cleared
				// on every canvas.
				TreeItem item = fTree.getItem(new Point(e.x, e.y));
				if (item == null) {
					for (C3DOnscreen co : (List<C3DOnscreen>) (List) C3DUtilities.getSharedCanvases()) {
						co.getC3DContext().setHoverObject(null);
						hoverObject = null;
						co.requestRedraw();
					}
					return;
				}
				
				if (item.getData() != null && item.getData() instanceof IC3DIntersectableObject) {
					if (item.getData() == hoverObject) return;
					
					List<IC3DIntersectableObject> list = new ArrayList<IC3DIntersectableObject>();
					
					list.add((IC3DIntersectableObject)item.getData());
					
					// A derivation context is added as a second hover object only when it is
					// intersectable itself.
					if (item.getData() instanceof IDerivable) {
						DerivationContext derivationContext = ((IDerivable)item.getData()).getDerivationContext();
						if (derivationContext != null && derivationContext instanceof IC3DIntersectableObject)
						{
							list.add((IC3DIntersectableObject)derivationContext);
						}
					}

					for (C3DOnscreen co : (List<C3DOnscreen>) (List) C3DUtilities.getSharedCanvases()) {
						co.getC3DContext().setHoverObjects(list);
						hoverObject = item.getData();
						co.requestRedraw();
					}
					
				}
			}
		});
		
		return fTree;
	}

	public Object[] getInputObjects() {
		return inputObjects;
	}
	
	public void setInputObjects(Object[] inputObjects) {
		this.inputObjects = inputObjects;
	}

	public CEModel getModel() {
		return model;
	}

	public void setModel(CEModel model) {
		this.model = model;
	}

	public void dispose() {
		// Clears the canvas hover even when no popup shell exists.
		for (C3DOnscreen co : (List<C3DOnscreen>) (List) C3DUtilities.getSharedCanvases()) {
			co.getC3DContext().setHoverObject(null);
			hoverObject = null;
			co.requestRedraw();
		}
		if (tip != null && !tip.isDisposed()) {
			tip.dispose();
		}
	}

	public AttributeComboContainer<?, ?> getContainer() {
		return container;
	}

	public void setContainer(AttributeComboContainer<?, ?> container) {
		this.container = container;
	}

	/**
	 * Looks up the source recorded under the row's prefixed name plus ".src". A null result maps
	 * to "default", the three known source UUIDs map to fixed words, and any other UUID is shown
	 * as its string form.
	 */
	public String getSource(IAttributeObject object)
	{
		String name = row.getNameWithPrefix();
		UUID src = CEModelUtilities.getAttributeSourceWithSourcePrefix(object, TextUtilities.intern(name + ".src"), model.getAttributeMap());
		if (src == null) {
			return "default";
		}
		if (src.equals(CEObjectAttributeMap.USER_UUID)) {
			return "user";
		}
		else if (src.equals(CEObjectAttributeMap.OBJECT_UUID)) {
			return "object";
		}
		else if (src.equals(CEObjectAttributeMap.SHAPE_UUID)) {
			return "shape";
		}
		return src.toString();
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control  = control;
	}
}
