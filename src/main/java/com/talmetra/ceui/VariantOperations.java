/*
 * Implements undoable edits of scenario variants: adding, cloning, duplicating, deleting, renaming
 * and reordering. Each edit keeps its data in a state object, and a static method switches on the
 * operation phase. COMMIT hands the state to OperationManager under a localized name, while DO,
 * REDO, UNDO and DISPOSE run the state's own steps. Layers and groups at the tree root carry a
 * long bitmask of variants. updateLayers visits each root object whose masked bits match, and the
 * states use it to set, clear or collect variant bits.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEVariantObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.swt.graphics.RGB;

public final class VariantOperations {
	
	/**
	 * Callback for updateLayers; index is the object's position among all root children, including
	 * those that are not variant objects, so it can be reused as an insertion index.
	 */
	interface ILayerUpdater {
		
		void update(ICEVariantObject object, int index);
		
	}
	
	/**
	 * Base for variant edits run through execute: subclasses supply dodo, undo, redo and the name
	 * shown for the operation, while dispose does nothing unless overridden.
	 */
	public static abstract class VariantOperation {

		private final CEModel model;
		private final Collection<? extends ICELayerObject> objects;
		private CEVariant variant;
		
		public VariantOperation(CEModel model, Collection<? extends ICELayerObject> objects, CEVariant variant) {
			this.model = model;
			this.objects = objects;
			this.variant = variant;
		}

		abstract void dodo();
		abstract void undo();
		abstract void redo();
		void dispose() {
		}

		Collection<? extends ICELayerObject> getObjects() {
			return objects;
		}
		CEVariant getVariant() {
			return variant;
		}
		CEModel getModel() {
			return model;
		}
		
		abstract String getName();
	}

	/**
	 * Adds one variant and, when setActive is true, makes it active; the previously active variant
	 * is read in the constructor, so the state must be built before activation changes.
	 */
	public static class AddNewVariantState {
		private final CEModel model;
		private final CEVariant baseVariant;
		private final CEVariant oldActiveVariant;
		private final boolean setActive;
		private final CEVariant newVariant;
		
		public AddNewVariantState(CEModel model, CEVariant newVariant, boolean setActive) {
			this(model, newVariant, setActive, null);
		}
		public AddNewVariantState(CEModel model, CEVariant newVariant, boolean setActive, CEVariant baseVariant) {
			this.model = model;
			this.newVariant = newVariant;
			this.setActive = setActive;
			this.baseVariant = baseVariant;
			this.oldActiveVariant = setActive ? model.getVariants().getActiveVariant() : null; 
		}
		
		void dodo() {
			CEVariants variants = model.getVariants();
			// Checked only with assertions enabled: the new id must be unique among the variants.
			assert variants.isIdUnique(newVariant.getId(), null);
			variants.addNewVariant(newVariant, baseVariant);
			if (setActive) {
				variants.setActiveVariant(newVariant);
			}
		}
		
		void undo() {
			CEVariants variants = model.getVariants();
			// Activity goes back to the old variant before the new one is removed, reversing
			// dodo's order.
			if (setActive) {
				variants.setActiveVariant(oldActiveVariant);
			}
			variants.removeVariant(newVariant);
		}
		
		public CEVariant getNewVariant() {
			return newVariant;
		}
		
		public CEVariant getBaseVariant() {
			return baseVariant;
		}
		
		public CEModel getModel() {
			return model;
		}
	}
	
	/**
	 * DO and REDO both call dodo because the state holds only its inputs and dodo works from them
	 * alone; DISPOSE has nothing to release.
	 */
	public static void addNewVariant(OP op, CEModel model, AddNewVariantState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, I18N.ADD_NEW_SCENARIO.value(), model, state);
			break;
		case DO:
		case REDO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		case DISPOSE:
			break;
		}
		
	}

	/**
	 * Adds a variant cloned from a base variant: the new variant is activated and its bit is set
	 * on root layers or groups carrying the base variant's bit, so both variants share those
	 * objects.
	 */
	public static class CloneVariantState {
		protected final AddNewVariantState addState; 
		public CloneVariantState(CEModel model, CEVariant baseVariant, CEVariant newVariant) {
			addState = new AddNewVariantState(model, newVariant, true, baseVariant);
		}
		
		protected CEModel getModel() {
			return addState.getModel();
		}
		protected CEVariant getBaseVariant() {
			return addState.getBaseVariant();
		}
		protected CEVariant getNewVariant() {
			return addState.getNewVariant();
		}
		
		void setNewVariantBit(final boolean unshared) {
			// add the new variant bit to all layers and groups matching the base variant
			CEVariant baseVariant = addState.getBaseVariant();
			// With unshared false, mask and bits are both the base mask, so base bit 0b0100
			// matches variants 0b0110 and 0b0100; with unshared true, an object matches only when
			// its bits under the base's unshared mask equal exactly the base mask.
			long mask = unshared ? baseVariant.getUnsharedMask() : baseVariant.getMask();
			final long newVariantMask = addState.getNewVariant().getMask();
			updateLayers(getModel(), mask, baseVariant.getMask(), new ILayerUpdater() {
				public void update(ICEVariantObject object, int index) {
					object.setVariant(object.getVariant() | newVariantMask);
				}
			});
		}
		
		void dodo() {
			addState.dodo();
			setNewVariantBit(false);
			addState.getModel().getVariants().refilterViews();
		}

		void undo() {
			final long newVariantMask = addState.getNewVariant().getMask();
			// The new bit is cleared from every root object carrying it before the variant itself
			// is removed, e.g. with new mask 0b1000 an object 0b1010 becomes 0b0010.
			updateLayers(getModel(), newVariantMask, newVariantMask, new ILayerUpdater() {
				public void update(ICEVariantObject object, int index) {
					object.setVariant(object.getVariant() & ~newVariantMask);
				}
			});
			addState.undo();
		}
		
	}

	/**
	 * Adds a variant that shares the base's shared objects but gets its own copies of the base's
	 * unshared layers and groups; copies and their layers are kept so redo reinserts them instead
	 * of copying again, and undo and dispose can remove or release them.
	 */
	public static class DuplicateVariantState extends CloneVariantState {
		private Set<CELayer> newLayers = new IdentityHashSet<CELayer>();
		private List<ICEVariantObject> newObjects = new ArrayList<ICEVariantObject>(); 
		/**
		 * Root index of each copied original, in visiting order, so it pairs with newObjects by
		 * position.
		 */
		IntList indices = new IntList();
		/**
		 * True while the copies are in the model; dispose releases them only when false.
		 */
		private boolean objectsAdded = false;
		
		public DuplicateVariantState(CEModel model, CEVariant baseVariant, CEVariant newVariant) {
			super(model, baseVariant, newVariant);
		}
		
		/**
		 * Builds a fresh state with the same model, base and new variant but empty copy lists.
		 */
		protected DuplicateVariantState(DuplicateVariantState state) {
			this(state.getModel(), state.addState.getBaseVariant(), state.addState.getNewVariant());
		}

		@Override
		protected void dodo() {
			// add new variant as in clone
			addState.dodo();
			
			// set new variant bit to all layer and group objects with the old shared mask
			setNewVariantBit(true);
			
			// collect all unshared layers and groups of the base variant, remember their indices
			final long mask = addState.getBaseVariant().getUnsharedMask();
			final List<ICEVariantObject> objectsToCopy = new ArrayList<ICEVariantObject>();
			// Mask and bits are the same unshared mask, so an object is collected only when its
			// variant contains every bit of that mask.
			VariantOperations.updateLayers(getModel(), mask, mask, new ILayerUpdater() {
				@Override
				public void update(ICEVariantObject object, int index) {
					objectsToCopy.add(object);
					indices.add(index);
				}
			});
			
			// add new layers and groups at the correct position, set unshared bit of new variant (all bits but shared bits).  
			long newMask = addState.getNewVariant().getUnsharedMask();
			CEModelTreeAdapter ceModelTreeAdapter = CEModel.getCEModelTreeAdapter(getModel());
			for (int i = 0; i < objectsToCopy.size(); i++) {
				ICEVariantObject object = objectsToCopy.get(i);
				ICEVariantObject copy;
				if (object instanceof CELayerGroup) {
					copy = copyGroup((CELayerGroup) object);
				} else {
					copy = copyLayer((CELayer) object);
				}
				// Each earlier insertion shifts later root children by one, so i is added to the
				// recorded index; originals at 2 and 5 get copies at 2 and 6, each just before its
				// original.
				ceModelTreeAdapter.addElementAtIndex(null, copy, indices.get(i) + i);
				// The copy's variant is set to the new variant's unshared mask, so it belongs to
				// the new variant rather than the base.
				copy.setVariant(newMask);
				newObjects.add(copy);
			}
			objectsAdded = true;
			addState.getModel().getVariants().refilterViews();
		}
		
		/**
		 * Records the copy in newLayers so undo, redo and dispose can reach it.
		 */
		protected CELayer copyLayer(CELayer layer) {
			CELayer copy = CEModelUtilities.copyLayer(getModel(), layer, null, false);
			newLayers.add(copy);
			return copy;
		}

		/**
		 * Copies the whole hierarchy and records every layer inside it, since each must be
		 * removed, re-added or disposed along with the group.
		 */
		protected CELayerGroup copyGroup(CELayerGroup group) {
			CELayerGroup copy = CELayerGroup.copyHierarchy(group);
			newLayers.addAll(copy.getRecursiveLayers());
			return copy;
		}
		
		@Override
		protected void undo() {
			// remove all new objects and layers
			CEModelTreeAdapter ceModelTreeAdapter = CEModel.getCEModelTreeAdapter(getModel());
			// Copies leave the tree before super.undo clears the new bit, so their own variant
			// values stay intact for redo, which reinserts them without setting bits again.
			for (ICEVariantObject object : newObjects) {
				ceModelTreeAdapter.removeElement(object);
			}
			for (CELayer layer : newLayers) {
				getModel().removeLayer(layer, false);
			}
			objectsAdded = false;
			super.undo();
		}
		
		/**
		 * Replays dodo from the kept copies: objects go back at the same offset indices and their
		 * layers are re-added to the model.
		 */
		protected void redo() {
			// do what we would do during do()
			addState.dodo();
			setNewVariantBit(true);
			// re-add the prepared objects
			CEModelTreeAdapter ceModelTreeAdapter = CEModel.getCEModelTreeAdapter(getModel());
			for (int i = 0; i < newObjects.size(); i++) {
				ceModelTreeAdapter.addElementAtIndex(null, newObjects.get(i), indices.get(i) + i);
			}
			// re-add the layers
			for (CELayer layer : newLayers) {
				getModel().addLayer(layer);
			}
			objectsAdded = true;
			addState.getModel().getVariants().refilterViews();
		}
		
		/**
		 * Copies still in the model are not disposed; only those taken out by undo, or never
		 * added, are released.
		 */
		void dispose() {
			if (!objectsAdded) {
				// dispose copies
				for (CELayer layer : newLayers) {
					layer.dispose(getModel());
				}
				newObjects.clear();
				newLayers.clear();
				indices.clear();
			}
		}
		
	}

	/**
	 * Deletes a variant: root objects whose variant equals exactly its unshared mask are removed
	 * with their layers, and other objects carrying its bit only lose that bit. The constructor
	 * records the variant's list position and whether it was active, so undo can restore both.
	 */
	public static class DeleteVariantState {
		
		protected final CEModel model;
		protected final CEVariant variant;
		protected Set<CELayer> deletedLayers = new IdentityHashSet<CELayer>();
		Set<ICEVariantObject> changedObjects = new IdentityHashSet<ICEVariantObject>();
		List<ICEVariantObject> deletedObjects = new ArrayList<ICEVariantObject>(); 
		IntList indices = new IntList();
		private boolean objectsDeleted;
		private final boolean wasActive;
		private final int variantIndex;
		
		public DeleteVariantState(CEModel model, CEVariant variant) {
			this.model = model;
			this.variant = variant;
			this.variantIndex = model.getVariants().getVariants().indexOf(variant);
			this.wasActive = model.getVariants().getActiveVariant() == variant;
		}
		
		public void dodo() {
			final long mask = variant.getMask();
			VariantOperations.updateLayers(model, mask, mask, new ILayerUpdater() {
				@Override
				public void update(ICEVariantObject object, int index) {
					// Exact equality with the unshared mask decides deletion; any other matched
					// value only loses the bit later in redo.
					if (object.getVariant() == variant.getUnsharedMask()) {
						deletedObjects.add(object);
						indices.add(index);
						if (object instanceof CELayerGroup) {
							deletedLayers.addAll(((CELayerGroup) object).getRecursiveLayers());
						} else {
							deletedLayers.add((CELayer) object);
						}
					} else {
						changedObjects.add(object);
					}
				}
			});
			// dodo only gathers the objects; redo performs the removal, so DO and REDO share one
			// path.
			redo();
		}
		
		protected void undo() {
			// re-add the prepared objects
			CEModelTreeAdapter ceModelTreeAdapter = CEModel.getCEModelTreeAdapter(model);
			for (int i = 0; i < deletedObjects.size(); i++) {
				// No offset is needed: indices were recorded in ascending order from the intact
				// tree, so reinserting in that order puts each object back, e.g. objects at 1 and
				// 4 return to 1 then 4.
				ceModelTreeAdapter.addElementAtIndex(null, deletedObjects.get(i), indices.get(i));
			}
			// re-add the layers
			for (CELayer layer : deletedLayers) {
				model.addLayer(layer);
			}
			objectsDeleted= false;
			
			// OR puts the bit back, reversing redo's AND with the inverted mask.
			for (ICEVariantObject objectToRestore : changedObjects) {
				objectToRestore.setVariant(objectToRestore.getVariant() | variant.getMask());
			}

			CEVariants variants = model.getVariants();
			// The variant returns at its original list position and is reactivated only if it was
			// active when the state was built.
			variants.addVariant(variant, variantIndex);
			if (wasActive) {
				variants.setActiveVariant(variant);
			}
		}
		
		protected void redo() {
			// remove all  objects
			CEModelTreeAdapter ceModelTreeAdapter = CEModel.getCEModelTreeAdapter(model);
			for (ICEVariantObject object : deletedObjects) {
				ceModelTreeAdapter.removeElement(object);
			}
			// remove all layers
			for (CELayer layer : deletedLayers) {
				model.removeLayer(layer, false);
			}
			objectsDeleted = true;

			for (ICEVariantObject modifiedObject: changedObjects) {
				modifiedObject.setVariant(modifiedObject.getVariant() & ~variant.getMask());
			}
			model.getVariants().removeVariant(variant);
			model.getSelectionProvider().clearSelection();
		}
		
		void dispose() {
			// Deleted layers are disposed only while the deletion is in effect; after undo they
			// are back in the model and kept.
			if (objectsDeleted) {
				// dispose deleted layers
				for (CELayer layer : deletedLayers) {
					layer.dispose(model);
				}
				deletedLayers.clear();
				deletedObjects.clear();
				changedObjects.clear();
				indices.clear();
			}
		}

	}

	/**
	 * Changes a variant's name, id and color together; old values are read in the constructor, so
	 * undo restores what the variant had when the state was built.
	 */
	public static class RenameVariantState {
		
		private final CEModel model;
		private final CEVariant variant;
		private final String newName;
		private final String oldName;
		private final String newId;
		private final String oldId;
		private final RGB newColor;
		private final RGB oldColor;
		
		
		public RenameVariantState(CEModel model, CEVariant variant, String newName, String newId, RGB newColor) {
			this.model = model;
			this.newName = newName;
			this.newId = newId;
			this.newColor = newColor;
			this.variant = variant;
			this.oldName = variant.getName();
			this.oldId = variant.getId();
			this.oldColor = variant.getColor();
		}
		
		void dodo() {
			// The id must be unique among variants other than this one; checked only with
			// assertions enabled.
			assert model.getVariants().isIdUnique(newId, variant);
			variant.setName(newName);
			variant.setId(newId);
			variant.setColor(newColor);
			model.getVariants().variantsUpdated();
		}
		void undo() {
			variant.setName(oldName);
			variant.setId(oldId);
			variant.setColor(oldColor);
			model.getVariants().variantsUpdated();
		}
	}

	/**
	 * Unlike add, clone and rename, DO and REDO differ here: dodo first collects what to delete,
	 * redo only applies it.
	 */
	public static void deleteVariant(OP op, CEModel model, DeleteVariantState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, I18N.DELETE_SCENARIO.value(), model, state);
			break;
		case DO:
			state.dodo();
			break;
		case REDO:
			state.redo();
			break;
		case UNDO:
			state.undo();
			break;
		case DISPOSE:
			state.dispose();
			break;
		}
	}
	
	public static void duplicateVariant(OP op, CEModel model, DuplicateVariantState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, I18N.DUPLICATE_SCENARIO.value(), model, state);
			break;
		case DO:
			state.dodo();
			break;
		case REDO:
			state.redo();
			break;
		case UNDO:
			state.undo();
			break;
		case DISPOSE:
			state.dispose();
			break;
		}
	}
	
	/**
	 * Walks only the root's direct children; an object goes to updater when (variant & mask) ==
	 * bits, e.g. mask 0b0110 and bits 0b0010 match 0b1010 but not 0b0110. Non-variant children are
	 * skipped but still count toward the index.
	 */
	static void updateLayers(CEModel model, long mask, long bits, ILayerUpdater updater) {
		CEModelTreeAdapter modelTreeAdapter = CEModel.getCEModelTreeAdapter(model);
		Object[] children = modelTreeAdapter.getRoot().getChildren(null);
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof ICEVariantObject) {
				ICEVariantObject object = (ICEVariantObject) children[i];
				if ((object.getVariant() & mask) == bits) {
					updater.update(object, i);
				}
			}
		}
	}

	public static void cloneVariant(OP op, CEModel model, CloneVariantState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, I18N.CLONE_SCENARIO.value(), model, state);
			break;
		case DO:
		case REDO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		case DISPOSE:
			// no resources
			break;
		}
	}

	public static void renameVariant(OP op, CEModel model, RenameVariantState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, I18N.RENAME_SCENARIO.value(), model, state);
			break;
		case DO:
		case REDO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		case DISPOSE:
			// no resources
			break;
		}
	}

	/**
	 * Stores whole variant lists: DO and REDO apply newOrder, UNDO applies oldOrder.
	 */
	public static void reorderVariants(OP op, CEModel model, List<CEVariant> oldOrder, List<CEVariant> newOrder) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, I18N.MOVE_SCENARIO.value(), model, oldOrder, newOrder);
			break;
		case DO:
		case REDO:
			model.getVariants().setVariants(newOrder);
			break;
		case UNDO:
			model.getVariants().setVariants(oldOrder);
			break;
		case DISPOSE:
			// no resources
			break;
		}
	}
	
	/**
	 * Moves a variant one place by committing a reordered copy of the list as a reorder; a move
	 * past either end commits nothing, e.g. in [A, B, C] moving B up gives [B, A, C] while moving
	 * A up does nothing.
	 */
	public static void moveVariant(CEModel model, CEVariant variant, boolean moveUp) {
		List<CEVariant> oldVariants = model.getVariants().getVariants();
		int index = oldVariants.indexOf(variant);
		index += moveUp ? -1 : 1;
		if (index >= 0 && index < oldVariants.size()) {
			List<CEVariant> newVariants = new ArrayList<CEVariant>(oldVariants);
			// this is a really cheap implementation O(N). One could improve this by making the basis for the operation the positions of the variants and not the complete list.
			newVariants.remove(variant);
			newVariants.add(index, variant);
			
			VariantOperations.reorderVariants(OP.COMMIT, model, oldVariants, newVariants);
		}
	}
	
	/**
	 * Generic dispatcher for VariantOperation subclasses; COMMIT registers the operation under
	 * getName().
	 */
	public static void execute(OP op, CEModel model, VariantOperation operation) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, operation.getName(), model, operation);
			break;
		case DO:
			operation.dodo();
			break;
		case REDO:
			operation.redo();
			break;
		case UNDO:
			operation.undo();
			break;
		case DISPOSE:
			operation.dispose();
			break;
		}
	}
	
}
