// Stand-in for the host's scene model (undoable results of algorithms on layers), written from the plug-in's calls:
// objects removed from and added to layers, with the attribute values to set, done and undone as one step.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.operations.OperationManager;
import org.corebounce.threads.Exec;
import org.eclipse.core.commands.operations.IUndoableOperation;

public class AlgorithmOperations {
	/** The changes of one algorithm run. */
	public static class AlgorithmState {
		/** Extra work done and undone with the state. */
		public interface DodoUndo {
			void dodo();

			void undo();
		}

		/** The objects a layer loses and gains. */
		public static class LayerModification {
			private final boolean interactive;
			private final List<ICELayerObject> removed = new ArrayList<>(), added = new ArrayList<>();

			public LayerModification(boolean interactive) {
				this.interactive = interactive;
			}

			public void addRemovedObjects(Collection<?> objects) {
				if (objects != null) for (Object o : objects) addRemovedObject(o);
			}

			public void addRemovedObject(Object o) {
				if (o instanceof ICELayerObject && !removed.contains(o)) removed.add((ICELayerObject) o);
			}

			public void addAddedObject(Object o) {
				if (o instanceof ICELayerObject && !added.contains(o)) added.add((ICELayerObject) o);
			}

			public List<ICELayerObject> getRemovedObjects() { return removed; }
			public List<ICELayerObject> getAddedObjects() { return added; }
		}

		private final CEModel model;
		private final DodoUndo dodoUndo;
		private final Map<CELayer, LayerModification> layerModifications = new LinkedHashMap<>();
		private CEObjectAttributeMap newAttributes, oldAttributes;

		public AlgorithmState(CEModel model) {
			this(model, Exec.SYNC, null);
		}

		public AlgorithmState(CEModel model, Exec mode, DodoUndo dodoUndo) {
			this.model = model;
			this.dodoUndo = dodoUndo;
		}

		public Map<CELayer, LayerModification> getLayerModifications() {
			return layerModifications;
		}

		/** newAttributes: set on do (for the added objects); oldAttributes: set back on undo (for the removed ones). */
		public void setAttributeMaps(CEObjectAttributeMap newAttributes, CEObjectAttributeMap oldAttributes) {
			this.newAttributes = newAttributes;
			this.oldAttributes = oldAttributes;
		}

		void dodo() {
			for (Map.Entry<CELayer, LayerModification> e : layerModifications.entrySet())
				e.getKey().modify(e.getValue().added, e.getValue().removed, e.getValue().interactive);
			if (newAttributes != null) newAttributes.copyInto(model.getAttributeMap());
			if (dodoUndo != null) dodoUndo.dodo();
		}

		void undo() {
			if (dodoUndo != null) dodoUndo.undo();
			List<CELayer> layers = new ArrayList<>(layerModifications.keySet());
			for (int i = layers.size() - 1; i >= 0; i--) {
				LayerModification m = layerModifications.get(layers.get(i));
				layers.get(i).modify(m.removed, m.added, m.interactive);
			}
			if (oldAttributes != null) oldAttributes.copyInto(model.getAttributeMap());
		}
	}

	/** COMMIT: does the state and records it as one undoable step (answered); DO / REDO does, UNDO undoes it. */
	public static IUndoableOperation execute(OperationManager.OP op, CEModel model, AlgorithmState state, String label) {
		switch (op) {
		case COMMIT:
			return OperationManager.execute(null, label, model, state);
		case DO:
		case REDO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		default:
			break;
		}
		return null;
	}

	@SuppressWarnings("unused")
	private static void execute(OperationManager.OP op, CEModel model, AlgorithmState state) {
		execute(op, model, state, null);
	}
}
