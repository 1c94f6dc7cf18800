// Stand-in for the host's scene model, written from the plug-in's calls: the selection of a scene.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * The selected scene elements in order (the first is the lead), the object being edited with its
 * mode, and the local edits. Listeners hear of every change. A scene object stands for its
 * derivables and their generated models: selecting one of those selects the object.
 */
public class CESelectionProvider implements IPostSelectionProvider {
	public interface ILocalEditsChangedListener {
		void localEditsChanged(ILocalEdits oldEdits, ILocalEdits newEdits);
	}

	private LeadStructuredSelection selection = new LeadStructuredSelection(new Object[0]);
	private Object editObject;
	private EditObjectMode editObjectMode = EditObjectMode.NONE;
	private ILocalEdits localEdits;
	private final List<ISelectionChangedListener> listeners = new CopyOnWriteArrayList<>();
	private final List<ISelectionChangedListener> postListeners = new CopyOnWriteArrayList<>();
	private final List<IEditObjectsChangedListener> editListeners = new CopyOnWriteArrayList<>();
	private final List<ILocalEditsChangedListener> localEditsListeners = new CopyOnWriteArrayList<>();
	private final List<IAssociatedObjectsChangedListener> associatedListeners = new CopyOnWriteArrayList<>();

	public CESelectionProvider() {
	}

	@Override
	public LeadStructuredSelection getSelection() {
		return selection;
	}

	/** Replaces the selection (null clears it) and tells the listeners when it changed. */
	@Override
	public void setSelection(ISelection newSelection) {
		LeadStructuredSelection old = selection;
		if (newSelection instanceof IStructuredSelection) {
			LeadStructuredSelection given = new LeadStructuredSelection((IStructuredSelection) newSelection);
			List<Object> objects = new ArrayList<>();
			for (Object o : given.toList())
				objects.add(sceneObject(o));
			selection = new LeadStructuredSelection(objects, sceneObject(given.getLeadElement()));
		} else {
			selection = new LeadStructuredSelection(new Object[0]);
		}
		if (!selection.toList().equals(old.toList())) {
			// the views take in the scene's pending changes first, so they show the objects now selected (e.g. new copies)
			if (org.eclipse.swt.widgets.Display.getCurrent() != null)
				org.corebounce.adapters.ChangeCore.flushAllCores();
			fireSelectionChanged();
		}
	}

	/** The object in a layer a derivable or its generated model belongs to; any other element itself. */
	private static Object sceneObject(Object o) {
		Object source = o instanceof DerivationContext ? ((DerivationContext) o).getDerivable().getDerivableSource()
				: o instanceof IDerivable && !(o instanceof ICELayerObject) ? ((IDerivable) o).getDerivableSource() : null;
		return source instanceof ICELayerObject && ((ICELayerObject) source).getLayer() != null ? source : o;
	}

	/**
	 * The selected elements, each scene object followed by its derivables: what rules are applied to, as the commands
	 * working on rules, seeds and generation read it.
	 */
	public Object[] getSelectedObjects() {
		List<Object> result = new ArrayList<Object>();
		for (Object o : selection.toList()) {
			result.add(o);
			IDerivable[] derivables = o instanceof ICELayerObject && o instanceof IDerivableSource ? ((IDerivableSource) o).getDerivables(false) : null;
			for (IDerivable d : derivables == null ? new IDerivable[0] : derivables)
				if (d != o)
					result.add(d);
		}
		return result.toArray();
	}

	/** The selected elements. */
	public Set<Object> getSelectedObjectsSet() {
		return new LinkedHashSet<Object>(selection.toList());
	}

	public boolean isSelected(Object object) {
		return selection.toList().contains(object);
	}

	/** Adds the elements after the ones selected. */
	public void addToSelection(Collection<?> elements) {
		List<Object> list = new ArrayList<Object>(selection.toList());
		list.addAll(elements);
		setSelection(new LeadStructuredSelection(list));
	}

	public void clearSelection() {
		setSelection(null);
	}

	void removeFromSelection(Object element) {
		removeFromSelection(Collections.singleton(element));
	}

	void removeFromSelection(Collection<?> elements) {
		List<Object> list = new ArrayList<Object>(selection.toList());
		if (list.removeAll(elements)) {
			setSelection(new LeadStructuredSelection(list));
		}
	}

	/** Tells the listeners again of the current selection. */
	public void refreshSelection() {
		fireSelectionChanged();
	}

	private void fireSelectionChanged() {
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener l : listeners) {
			l.selectionChanged(event);
		}
		for (ISelectionChangedListener l : postListeners) {
			l.selectionChanged(event);
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		if (!postListeners.contains(listener)) {
			postListeners.add(listener);
		}
	}

	@Override
	public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		postListeners.remove(listener);
	}

	// --- edit object ---

	public Object getEditObject() {
		return editObject;
	}

	public EditObjectMode getEditObjectMode() {
		return editObjectMode;
	}

	public void setEditObject(Object object, EditObjectMode mode) {
		Object oldObject = editObject;
		EditObjectMode oldMode = editObjectMode;
		editObject = object;
		editObjectMode = mode == null ? EditObjectMode.NONE : mode;
		if (oldObject != editObject || oldMode != editObjectMode) {
			for (IEditObjectsChangedListener l : editListeners) {
				l.editObjectChanged(oldObject, oldMode, editObject, editObjectMode);
			}
		}
	}

	public void resetEditObjectAndMode() {
		setEditObject(null, EditObjectMode.NONE);
	}

	public void addEditObjectChangedListener(IEditObjectsChangedListener listener) {
		if (!editListeners.contains(listener)) {
			editListeners.add(listener);
		}
	}

	public void removeEditObjectChangedListener(IEditObjectsChangedListener listener) {
		editListeners.remove(listener);
	}

	// --- local edits ---

	public ILocalEdits getLocalEdits() {
		return localEdits;
	}

	public void setLocalEdits(ILocalEdits edits) {
		ILocalEdits old = localEdits;
		localEdits = edits;
		if (old != edits) {
			for (ILocalEditsChangedListener l : localEditsListeners) {
				l.localEditsChanged(old, edits);
			}
		}
	}

	public void addLocalEditsChangedListener(ILocalEditsChangedListener listener) {
		if (!localEditsListeners.contains(listener)) {
			localEditsListeners.add(listener);
		}
	}

	public void removeLocalEditsChangedListener(ILocalEditsChangedListener listener) {
		localEditsListeners.remove(listener);
	}

	// --- associated objects ---

	public void addAssociatedObjectsChangedListener(IAssociatedObjectsChangedListener listener) {
		if (!associatedListeners.contains(listener)) {
			associatedListeners.add(listener);
		}
	}

	public void removeAssociatedObjectsChangedListener(IAssociatedObjectsChangedListener listener) {
		associatedListeners.remove(listener);
	}

	/** Tells the listeners that the objects associated with the selection changed. */
	public void fireAssociatedObjectsChanged() {
		for (IAssociatedObjectsChangedListener l : associatedListeners) {
			l.associatedObjectsChanged();
		}
	}
}
