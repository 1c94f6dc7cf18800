/*
 * Provides undoable operations on a model's layers and layer groups: adding, merging, reordering,
 * moving within the group tree, renaming, changing variants and duplicating. Each public operation
 * takes an OP phase, the model and a state object. COMMIT hands the model and state to
 * OperationManager.execute. DO, REDO, UNDO and DISPOSE apply, reverse or release the change using
 * only what the state holds. Most state constructors snapshot current positions, labels or
 * variants, so they must be built before the model changes. Tree-changing operations refresh layer
 * visibility or call commitChanges on the current editor so the view matches the model.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEMergeableLayer;
import com.talmetra.cemodel.ICEVariantObject;
import com.talmetra.ceui.editors.CEModelEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IWorkbenchPart;

public final class LayerOperations
{
	/**
	 * Label suffix passed to copyLayer for directly selected layers that are duplicated; layers
	 * copied as part of a duplicated group get a null suffix instead.
	 */
	public static final String LAYERCOPY_SUFFIX = I18N.DUPLICATE.value();

	/**
	 * DO and REDO fill the layer with the state's objects and move it from the origin's
	 * relocatables into the model. UNDO reverses both steps. DISPOSE releases the layer only if it
	 * is no longer attached to a model.
	 */
	public static void addLayer(OP op, CEModel model, NewState state)
	{
		switch (op)
		{
		case DO:
		case REDO:
			// state.objects goes in the first argument of modify, the same slot merge uses for the
			// layer that receives objects; the second slot is used for the layer being emptied.
			state.layer.modify(state.objects, null, false);
			model.getOrigin().removeRelocatable(state.layer);
			model.addLayer(state.layer);
			model.getSelectionProvider().addToSelection(Collections.singleton(state.layer));
			break;
		case UNDO:
			model.removeLayer(state.layer, false);
			model.getOrigin().addRelocatable(state.layer);
			break;
		case COMMIT:
			OperationManager.execute(null, model, state);
			break;
		case DISPOSE:
			// After a redo the layer is back in the model and is skipped; only a layer left
			// detached by an undo is removed from the origin and disposed.
			if (state.layer.getModel() == null)
			{
				model.getOrigin().removeRelocatable(state.layer);
				state.layer.dispose(model);
			}
			break;
		}
	}

	/**
	 * Layers are grouped by exact runtime class. For each class with two or more layers, the first
	 * one (earliest in model.getLayers(), because MergeState sorted the list) keeps the objects of
	 * the others, and the others are removed. DO and REDO return the set of kept layers; every
	 * other phase returns null.
	 */
	public static Set<CELayer> mergeLayers(OP op, CEModel model, MergeState state)
	{
		Set<CELayer> undoList = null;
		CEModelTreeAdapter tree;

		switch (op)
		{
		case DO:
		case REDO:
			undoList = new IdentityHashSet<CELayer>();
			for (Class<? extends CELayer> type : state.layers.keySet())
			{
				// A copy is taken so remove(0) leaves state.layers intact; UNDO needs the full
				// list, including its first entry as the kept layer.
				List<CELayer> sameTypeLayers = new ArrayList<CELayer>(state.layers.get(type));

				if (sameTypeLayers.size() > 1)
				{
					CELayer keeper;
					keeper = sameTypeLayers.remove(0);

					StringBuilder newName = new StringBuilder(keeper.getLabel());

					for (CELayer toRemove : sameTypeLayers)
					{
						List<ICELayerObject> objs = new ArrayList<ICELayerObject>(toRemove.getLayerObjects());
						CEObjectAttributeMap undoMap = new CEObjectAttributeMap();
						// Attributes of the moved objects and their subobjects are snapshotted
						// before the layer is removed and copied back into the model map
						// afterwards. The objects therefore reach the kept layer with the values
						// they had before removal.
						CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(objs, model.getAttributeMap(), undoMap);
						toRemove.modify(null, objs, false);
						model.removeLayer(toRemove, true);
						undoMap.copyInto(model.getAttributeMap());
						keeper.modify(objs, null, false);
						// Labels are joined with "+": merging layers labelled A, B and C gives the
						// kept layer the label "A+B+C".
						newName.append("+").append(toRemove.getLabel());
					}
					keeper.setLabel(newName.toString());
					model.getSelectionProvider().addToSelection(Collections.singleton(keeper));
					undoList.add(keeper);
				}
			}
			break;

		case UNDO:
			// Each merged-away layer is restored from the MergeState snapshot. Its objects are
			// taken back from the kept layer, it is reinserted into its recorded parent at its
			// recorded index, it is re-added to the model, and its label and objects are restored.
			// For a class with only one layer, the loop body never runs and only the label is
			// reset.
			tree = CEModel.getCEModelTreeAdapter(model);

			for (List<CELayer> layers : state.layers.values())
			{
				List<CELayer> backUps = new ArrayList<CELayer>(layers);
				CELayer reference = backUps.remove(0);

				reference.setLabel(state.names.get(reference));
				for (CELayer lay : backUps)
				{
					List<ICELayerObject> objects = state.objects.get(lay);
					CEObjectAttributeMap undoMap = new CEObjectAttributeMap();
					CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(objects, model.getAttributeMap(), undoMap);
					reference.modify(null, objects, false);

					// The layer is inserted into the tree at its old position before
					// model.addLayer, so it returns to its original place in its group rather than
					// a default one.
					tree.addElementAtIndex(state.parents.get(lay), lay, state.orders.get(lay));

					model.addLayer(lay);
					undoMap.copyInto(model.getAttributeMap());
					lay.setLabel(state.names.get(lay));
					lay.modify(objects, null, false);
				}
			}

			break;

		case COMMIT:
			OperationManager.execute(null, model, state);
			break;
		}

		return undoList;
	}

	public static void moveLayers(OP op, CEModel model, MoveState state)
	{
		switch (op)
		{
		case DO:
		case REDO:
		case UNDO:
			// The model's layer list is swapped with the list held by the state, so one branch
			// serves DO, REDO and UNDO. For example, model [A,B,C] and state [B,C,A] become model
			// [B,C,A] and state [A,B,C], ready for the next swap back.
			ArrayList<CELayer> backup = new ArrayList<CELayer>(model.getLayers());

			model.getLayers().clear();
			model.getLayers().addAll(state.modelLayers);
			// The old model order is copied into backup before the model list is overwritten;
			// otherwise the order needed for the reverse swap would be lost.
			state.modelLayers.clear();
			state.modelLayers.addAll(backup);

			if (CEModelEditor.getCurrentCEEditor() != null)
			{
				CEModelEditor.getCurrentCEEditor().commitChanges();
			}

			break;

		case COMMIT:
			OperationManager.execute(null, model, state);
			break;

		case DISPOSE:
			// Only the stored ordering is released; the model's own list is left as it is.
			state.modelLayers.clear();
			break;
		}
	}

	public static void moveObjects(OP op, CEModel model, HierarchyMoveState state)
	{
		switch (op)
		{
		case DO:
		case REDO:
			// Moved objects that already sit in the destination before the insertion index are
			// counted. Removing them first shifts later children up. For example, with children
			// [X,M,Y,Z], moving M to index 3 gives shift 1; after removal [X,Y,Z], M is inserted
			// at 2, giving [X,Y,M,Z].
			int shift = 0;

			Object[] children = state.adapter.getChildren(state.destinationTarget);
			if (children != null)
			{
				List<Object> childList = Arrays.asList(children);
				for (Object moved : state.objectsToMove)
				{
					int indexOf = childList.indexOf(moved);
					if (indexOf != -1 && indexOf < state.indexInTarget)
						shift++;
				}
			}
			for (Object moved : state.objectsToMove)
			{
				state.adapter.removeElement(moved);
			}

			int pos = state.indexInTarget - shift;

			int c = 0;
			for (Object moved : state.objectsToMove)
			{
				// pos is incremented so the moved objects stay together, in the iteration order of
				// objectsToMove.
				state.adapter.addElementAtIndex(state.destinationTarget, moved, pos++);

				// beforeParents is read by position, which assumes objectsToMove iterates in the
				// same order as when the state was built. targetVariant is set only for a root
				// destination. An object moved from a non-root group to the root therefore takes
				// the active variant's exclusive value.
				if (!state.beforeParents.get(c++).isRoot() && state.targetVariant != null)
				{
					if (moved instanceof ICEVariantObject)
						((ICEVariantObject) moved).setVariant(state.targetVariant.getExclusiveValue());
				}
			}
			refreshTreeDisplay(state.adapter);
			break;

		// Each object is removed and reinserted into its recorded parent at its recorded index, in
		// iteration order, and variant objects get their recorded variant back.
		case UNDO:
			int c2 = 0;
			for (Object moved : state.objectsToMove)
			{

				state.adapter.removeElement(moved);

				state.adapter.addElementAtIndex(state.beforeParents.get(c2), moved, state.beforeIndices[c2]);

				if (moved instanceof ICEVariantObject)
					((ICEVariantObject) moved).setVariant(state.beforeVariants[c2]);

				c2++;
			}
			refreshTreeDisplay(state.adapter);
			break;

		case COMMIT:
			OperationManager.execute(null, model, state);
			break;
		}

		// This runs after every phase, including COMMIT and DISPOSE, whenever an editor is
		// current.
		if (CEModelEditor.getCurrentCEEditor() != null)
		{
			CEModelEditor.getCurrentCEEditor().commitChanges();
		}
	}

	/**
	 * Walks the tree from the root's children, recursing through groups, and sets each layer's
	 * visibility in its parent from hasToBeDisplayed.
	 */
	private static void refreshTreeDisplay(CEModelTreeAdapter adapter)
	{
		Object[] children = adapter.getRoot().getChildren(null);
		for (Object child : children)
		{
			refreshObjectDisplay(adapter, child);
		}
	}

	private static void refreshObjectDisplay(CEModelTreeAdapter adapter, Object object)
	{
		if (object instanceof CELayer)
		{
			if (!((CELayer) object).hasToBeDisplayed())
				adapter.findParent(object).setVisibility((CELayer) object, false);
			else
				adapter.findParent(object).setVisibility((CELayer) object, true);
		}

		// Only groups are descended into; objects that are neither layers nor groups are ignored.
		if (object instanceof CELayerGroup)
		{
			CELayerGroup parent = (CELayerGroup) object;
			Object[] children = parent.getChildren(null);
			for (Object child : children)
			{
				refreshObjectDisplay(adapter, child);
			}
			return;
		}
	}

	/**
	 * The name is written through the "Name" field info for layers and layer groups only; any
	 * other object type is left unchanged. The result of trySet is not checked.
	 */
	public static void rename(OP op, CEModel model, RenameElementState state)
	{
		switch (op)
		{
		case DO:
		case REDO:
			if (state.renamedObject instanceof CELayer)
				((CELayer) state.renamedObject).getFieldInfo("Name").trySet(state.newName);
			else if (state.renamedObject instanceof CELayerGroup)
				((CELayerGroup) state.renamedObject).getFieldInfo("Name").trySet(state.newName);
			break;
		case UNDO:
			if (state.renamedObject instanceof CELayer)
				((CELayer) state.renamedObject).getFieldInfo("Name").trySet(state.oldName);
			else if (state.renamedObject instanceof CELayerGroup)
				((CELayerGroup) state.renamedObject).getFieldInfo("Name").trySet(state.oldName);
			break;
		case COMMIT:
			OperationManager.execute(null, model, state);
			break;
		}
	}

	public static void setVariant(OP op, CEModel model, SetVariantState state)
	{
		switch (op)
		{
		case DO:
		case REDO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		case COMMIT:
			OperationManager.execute(null, model, state);
			break;
		}
	}

	/**
	 * The old variant is read in the constructor, so the state must be created before the variant
	 * is changed.
	 */
	public static class SetVariantState
	{
		private final ICEVariantObject layer;
		private final long oldVariant;
		private final long newVariant;

		public SetVariantState(ICEVariantObject layer, long newVariant)
		{
			this.layer = layer;
			this.oldVariant = layer.getVariant();
			this.newVariant = newVariant;
		}

		public void dodo()
		{
			layer.setVariant(newVariant);
		}

		public void undo()
		{
			layer.setVariant(oldVariant);
		}
	}

	/**
	 * oldName is supplied by the caller and is what UNDO writes back, not a value read from the
	 * object.
	 */
	public static class RenameElementState
	{
		public Object renamedObject;
		public String newName;
		public String oldName;

		public RenameElementState(Object renamedObject, String oldName, String newName)
		{
			this.renamedObject = renamedObject;
			this.oldName = oldName;
			this.newName = newName;
		}
	}

	public static class NewState
	{
		CELayer layer;
		Collection<ICELayerObject> objects;

		public NewState(CEModel model, CELayer layer)
		{
			this(model, layer, (ICELayerObject) null);
		}

		public NewState(CEModel model, CELayer layer, ICELayerObject object)
		{
			// A null object yields an empty set, so addLayer adds a layer with no objects.
			this(model, layer, object == null ? Collections.<ICELayerObject> emptySet() : Collections.singleton(object));
		}

		public NewState(CEModel model, CELayer layer, Collection<ICELayerObject> objects)
		{
			this.layer = layer;
			this.objects = objects;
		}
	}

	/**
	 * The target ordering is computed at construction. The moved layers are taken out, keeping
	 * their relative order, and reinserted as one block before target, or at the end if target is
	 * null. For example, [A,B,C,D] with {B,D} moved before A gives [B,D,A,C]. target must not be
	 * one of the moved layers, because it is removed from the list before indexOf is called.
	 */
	public static class MoveState
	{
		List<CELayer> modelLayers;

		public MoveState(CEModel model, Collection<CELayer> toMove, CELayer target)
		{
			modelLayers = new LinkedList<CELayer>(model.getLayers());
			List<CELayer> layersToGroup = new ArrayList<CELayer>();
			Iterator<CELayer> ite = modelLayers.iterator();
			while (ite.hasNext())
			{
				CELayer lay = ite.next();
				if (toMove.contains(lay))
				{
					layersToGroup.add(lay);
					ite.remove();
				}
			}
			if (target == null)
				modelLayers.addAll(layersToGroup);
			else
				modelLayers.addAll(modelLayers.indexOf(target), layersToGroup);
		}
	}

	public static class MergeState
	{
		/**
		 * All maps compare keys by identity. Layers are keyed by their exact runtime class, so
		 * subclasses are never merged with their superclass.
		 */
		Map<Class<? extends CELayer>, List<CELayer>> layers = new IdentityHashMap<Class<? extends CELayer>, List<CELayer>>();

		Map<CELayer, String> names = new IdentityHashMap<CELayer, String>();
		Map<CELayer, List<ICELayerObject>> objects = new IdentityHashMap<CELayer, List<ICELayerObject>>();
		Map<CELayer, CELayerGroup> parents = new IdentityHashMap<CELayer, CELayerGroup>();
		Map<CELayer, Integer> orders = new IdentityHashMap<CELayer, Integer>();

		public MergeState(CEModel model)
		{
			this(model, model.getSelectionProvider().getSelectedObjectsSet());
		}

		public MergeState(final CEModel model, Iterable<?> objects)
		{
			// A selected mergeable layer counts, and so does the layer of any selected object
			// whose layer is mergeable; the cast assumes each mergeable layer is a CELayer.
			for (Object obj : objects)
			{
				if (obj instanceof ICEMergeableLayer)
				{
					put(layers, (CELayer) obj);
				}
				else if (obj instanceof ICELayerObject && ((ICELayerObject) obj).getLayer() instanceof ICEMergeableLayer)
				{
					put(layers, ((ICELayerObject) obj).getLayer());
				}
			}

			CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);
			for (List<CELayer> list : layers.values())
			{
				Collections.sort(list, new Comparator<CELayer>()
				{
					@Override
					public int compare(CELayer lay1, CELayer lay2)
					{
						// Layers are ordered by index in model.getLayers(), using the sign of the
						// difference; a layer not in the model has index -1 and sorts first.
						return Integer.signum(model.getLayers().indexOf(lay1) - model.getLayers().indexOf(lay2));
					}
				});


				// Label, a copy of the object list, parent group and index within that parent are
				// recorded for every layer, including the one that will be kept. UNDO reads
				// exactly these.
				for (CELayer lay : list)
				{
					names.put(lay, lay.getLabel());
					this.objects.put(lay, new ArrayList<ICELayerObject>(lay.getLayerObjects()));
					CELayerGroup parent = tree.findParent(lay);
					parents.put(lay, parent);
					Object[] children = parent.getChildren(lay);
					List<Object> childList = Arrays.asList(children);
					orders.put(lay, childList.indexOf(lay));
				}
			}
		}

		private static void put(Map<Class<? extends CELayer>, List<CELayer>> layers, CELayer layer)
		{
			Class<? extends CELayer> type = layer.getClass();

			List<CELayer> list = layers.get(type);
			if (list == null)
			{
				list = new LinkedList<CELayer>();
				layers.put(type, list);
			}

			// addIfUnique keeps a layer from being listed twice when both it and some of its
			// objects are selected.
			CollectionUtilities.addIfUnique(list, layer);
		}
	}

	public static class HierarchyMoveState
	{
		List<CELayerGroup> beforeParents;
		int[] beforeIndices;
		long[] beforeVariants;
		CELayerGroup destinationTarget;
		int indexInTarget;

		Collection<Object> objectsToMove;
		CEModelTreeAdapter adapter;
		CEVariant targetVariant;

		/**
		 * Parents, child indices and variants are captured per object in iteration order. Each
		 * index is found by identity. If the object is not found among its parent's children, its
		 * index stays 0; a non-variant object gets a variant of 0, which UNDO never reads.
		 */
		public HierarchyMoveState(CEModelTreeAdapter adapter, Collection<Object> objectsToMove, CELayerGroup destinationTarget, int indexInTarget)
		{
			this.objectsToMove = objectsToMove;
			this.beforeParents = new ArrayList<CELayerGroup>();
			this.beforeIndices = new int[objectsToMove.size()];
			this.beforeVariants = new long[objectsToMove.size()];
			this.adapter = adapter;
			this.indexInTarget = indexInTarget;
			this.destinationTarget = destinationTarget;
			int c = 0;
			for (Object moved : objectsToMove)
			{
				CELayerGroup parent = adapter.findParent(moved);
				beforeParents.add(parent);
				int childIdx = 0;
				for (Object child : parent.getChildren(parent))
				{
					if (child == moved)
					{
						beforeIndices[c] = childIdx;
						break;
					}
					childIdx++;
				}
				if (moved instanceof ICEVariantObject)
					beforeVariants[c] = ((ICEVariantObject) moved).getVariant();

				c++;
			}
			// A target variant is recorded only when moving to the root; otherwise it stays null
			// and moveObjects leaves variants untouched on DO.
			if (destinationTarget.isRoot())
				this.targetVariant = destinationTarget.getModel().getVariants().getActiveVariant();
		}
	}

	/**
	 * Holds what the active part's selection asks to duplicate, plus every group and layer
	 * created, and each one's parent and predecessor, so REDO can reattach the same instances.
	 */
	public static class DuplicateGroupAndLayerState
	{
		Set<CELayerGroup> sourceGroups = new IdentityHashSet<CELayerGroup>();
		Set<CELayerGroup> duplicatedGroups = new IdentityHashSet<CELayerGroup>();
		Set<CELayer> duplicatedSubLayers = new IdentityHashSet<CELayer>();

		Set<CELayer> sourceLayers = new IdentityHashSet<CELayer>();
		Set<CELayer> duplicatedLayers = new IdentityHashSet<CELayer>();

		CEModelTreeAdapter adapter;
		Map<Object, CELayerGroup> parentReferences = new HashMap<Object, CELayerGroup>();
		Map<Object, Object> positionReferences = new HashMap<Object, Object>();

		CEModel model = null;

		Set<Object> selectionAfterDuplicate = new IdentityHashSet<Object>();

		@SuppressWarnings("unchecked")
		public DuplicateGroupAndLayerState(CEModel model, CEModelTreeAdapter adapter)
		{
			IWorkbenchPart activePart = WorkbenchUtilities.getActivePart();
			// With no active part the constructor returns early, leaving model, adapter and all
			// sets empty.
			if (null == activePart)
				return;

			this.model = model;
			this.adapter = adapter;

			Object[] roots = SelectionUtilities.elements(activePart.getSite().getSelectionProvider().getSelection()).toArray();

			Set<CELayerGroup> parentGroups = new HashSet<CELayerGroup>();

			for (Object obj : roots)
			{
				if (obj instanceof CELayerGroup)
				{
					sourceGroups.add((CELayerGroup) obj);
					parentGroups.addAll(((CELayerGroup) obj).getSubGroups());
				}
			}

			// Groups returned by getSubGroups of another selected group are dropped, because
			// duplicating the outer group already copies them.
			sourceGroups.removeAll(parentGroups);

			for (Object obj : roots)
			{
				if (obj instanceof CELayer)
				{
					// A selected layer that is a child of a remaining selected group is skipped
					// for the same reason; only the others are duplicated on their own.
					boolean isChild = false;
					for (CELayerGroup parent : sourceGroups)
					{
						if (parent.isChild(obj))
						{
							isChild = true;
							break;
						}
					}
					if (!isChild)
					{
						sourceLayers.add((CELayer) obj);
					}
				}
			}
		}

		/**
		 * The adapter's data is updated and visibility refreshed before the selection is set, so
		 * the new elements are selectable.
		 */
		public void setNewSelection()
		{
			adapter.updateCEModelData();
			refreshTreeDisplay(adapter);
			model.getSelectionProvider().setSelection(new LeadStructuredSelection(selectionAfterDuplicate));
		}


		/**
		 * Restores the selection to the source groups and layers after an undo.
		 */
		public void setOldSelection()
		{
			Set<Object> oldSelection = new IdentityHashSet<Object>();
			adapter.updateCEModelData();
			refreshTreeDisplay(adapter);
			oldSelection.clear();
			oldSelection.addAll(sourceGroups);
			oldSelection.addAll(sourceLayers);

			model.getSelectionProvider().setSelection(new LeadStructuredSelection(oldSelection));
		}

		/**
		 * Drops every reference, including model and adapter, so the state cannot be replayed
		 * after DISPOSE.
		 */
		public void clear()
		{
			sourceGroups.clear();
			duplicatedGroups.clear();
			duplicatedSubLayers.clear();

			sourceLayers.clear();
			duplicatedLayers.clear();
			parentReferences.clear();
			positionReferences.clear();
			selectionAfterDuplicate.clear();
			adapter = null;
			model = null;
		}

	}

	/**
	 * The copy is placed right after the original if parent directly holds it, otherwise appended
	 * with a null position reference. For nested calls, parent is the new copy, so subgroups are
	 * always appended. Sublayers are copied without a suffix, and every group and sublayer is
	 * recorded for undo and redo.
	 */
	private static CELayerGroup duplicateGroupRecursive(CELayerGroup original, CELayerGroup parent, CEModel model, DuplicateGroupAndLayerState localOperationsContext)
	{

		// duplicate the CELayerGroup
		CELayerGroup newGroup = new CELayerGroup(model, (I18N.group_getLabel_DUPLICATE.value(original.getLabel())));

		if (parent.isChild(original))
		{
			parent.addChildAfter(newGroup, original);
			localOperationsContext.positionReferences.put(newGroup, original);
		}
		else
		{
			parent.addChild(newGroup);
			localOperationsContext.positionReferences.put(newGroup, null);
		}
		localOperationsContext.parentReferences.put(newGroup, parent);

		localOperationsContext.duplicatedGroups.add(newGroup);

		// check all children
		for (Object child : original.getChildren(null))
		{
			if (child instanceof CELayer)
			{
				CELayer subLayer = CEModelUtilities.copyLayer(model, (CELayer) child, null, false);
				localOperationsContext.duplicatedSubLayers.add(subLayer);
				localOperationsContext.adapter.addElementAt(newGroup, subLayer);
				localOperationsContext.parentReferences.put(subLayer, newGroup);

			}
			else if (child instanceof CELayerGroup)
			{
				duplicateGroupRecursive((CELayerGroup) child, newGroup, model, localOperationsContext);
			}
		}
		return newGroup;
	}

	/**
	 * The copy takes LAYERCOPY_SUFFIX and is inserted right after the original in the original's
	 * parent, which is recorded with the original as position reference for REDO.
	 */
	private static CELayer duplicateLayer(CEModel model, DuplicateGroupAndLayerState localOperationsContext, CELayer original)
	{
		CELayer duplicatedLayer = CEModelUtilities.copyLayer(model, original, LAYERCOPY_SUFFIX, false);
		CELayerGroup parent = null;

		parent = localOperationsContext.adapter.findParent(original);

		parent.addChildAfter(duplicatedLayer, original);

		localOperationsContext.duplicatedLayers.add(duplicatedLayer);
		localOperationsContext.positionReferences.put(duplicatedLayer, original);
		localOperationsContext.parentReferences.put(duplicatedLayer, parent);

		return duplicatedLayer;
	}

	public static void duplicate(OP currentOp, CEModel model, DuplicateGroupAndLayerState localOperationsContext)
	{

		switch (currentOp)
		{
		case COMMIT:
			OperationManager.execute(null, model, localOperationsContext);
			break;
		// Top-level copies and group sublayers are removed from the model, then the copied groups
		// from the tree, and the source selection is restored.
		case UNDO:
			for (CELayer layer : localOperationsContext.duplicatedLayers)
				model.removeLayer(layer, false);

			for (CELayer subLayer : localOperationsContext.duplicatedSubLayers)
				model.removeLayer(subLayer, false);

			for (CELayerGroup group : localOperationsContext.duplicatedGroups)
				localOperationsContext.adapter.removeElement(group);

			localOperationsContext.setOldSelection();
			break;
		// Only copies no longer in a model, that is, left detached by an undo, are disposed before
		// the state is cleared.
		case DISPOSE:
			for (CELayer layer : localOperationsContext.duplicatedLayers)
				if (layer.getModel() == null)
					layer.dispose();

			for (CELayer subLayer : localOperationsContext.duplicatedSubLayers)
				if (subLayer.getModel() == null)
					subLayer.dispose();

			localOperationsContext.clear();
			break;
		case DO:
			for (CELayerGroup original : localOperationsContext.sourceGroups)
			{
				CELayerGroup parent = localOperationsContext.adapter.findParent(original);

				CELayerGroup newGroup = duplicateGroupRecursive(original, parent, model, localOperationsContext);
				localOperationsContext.selectionAfterDuplicate.add(newGroup);
			}

			for (CELayer original : localOperationsContext.sourceLayers)
			{
				CELayer duplicatedLayer = duplicateLayer(model, localOperationsContext, original);
				localOperationsContext.selectionAfterDuplicate.add(duplicatedLayer);
			}
			localOperationsContext.setNewSelection();
			break;

		// REDO reattaches the instances created by DO instead of copying again, so later undos and
		// disposes still refer to the same objects. Groups are put back under their recorded
		// parent after their recorded predecessor; sublayers are only re-added to the model.
		case REDO:
			for (CELayerGroup duplicated : localOperationsContext.duplicatedGroups)
			{
				CELayerGroup parent = localOperationsContext.parentReferences.get(duplicated);
				Object duplicateRef = localOperationsContext.positionReferences.get(duplicated);
				parent.addChildAfter(duplicated, duplicateRef);
			}

			for (CELayer duplicated : localOperationsContext.duplicatedSubLayers)
				model.addLayer(duplicated);

			for (CELayer duplicated : localOperationsContext.duplicatedLayers)
			{
				model.addLayer(duplicated);
				localOperationsContext.parentReferences.get(duplicated).addChildAfter(duplicated, localOperationsContext.positionReferences.get(duplicated));
			}
			localOperationsContext.setNewSelection();
			break;
		}
	}
}
