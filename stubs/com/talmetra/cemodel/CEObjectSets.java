// Stand-in for the host's scene model, written from the plug-in's calls: the named object sets of a scene.
package com.talmetra.cemodel;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.IWorkbenchAdapter;

/** The sets of one kind (selection sets, coordinate systems) of a scene, in order, with unique names. */
public class CEObjectSets<T extends CEObjectSet> implements IWorkbenchAdapter {
	public interface ICEObjectSetsChangedListener {
		void objectSetsChanged(CEModel model);
	}

	private final CEModel model;
	private final String setLabel;
	private final String setsLabel;
	private final List<T> sets = new ArrayList<>();
	private final List<ICEObjectSetsChangedListener> listeners = new CopyOnWriteArrayList<>();

	private Class<?> type = CEObjectSet.class;

	public CEObjectSets(CEModel model, String setLabel, String setsLabel) {
		this.model = model;
		this.setLabel = setLabel;
		this.setsLabel = setsLabel;
	}

	/** Sets of the given class (the element type of getObjectSets). */
	CEObjectSets(CEModel model, String setLabel, String setsLabel, Class<T> type) {
		this(model, setLabel, setsLabel);
		this.type = type;
	}

	/** The label of one set, e.g. "Selection Set". */
	public String getSetLabel() {
		return setLabel;
	}

	/** The label of the sets, e.g. "Selection Sets". */
	public String getSetsLabel() {
		return setsLabel;
	}

	public String getDefaultSetName() {
		return setLabel;
	}

	/** Adds the set; a set of the same name is replaced at its place. */
	public void add(T set) {
		T existing = getObjectSet(set.getName());
		if (existing != null) {
			sets.set(sets.indexOf(existing), set);
		} else {
			sets.add(set);
		}
		changed();
	}

	public void remove(CEObjectSet set) {
		if (sets.remove(set)) {
			changed();
		}
	}

	@SuppressWarnings("unchecked")
	public T[] getObjectSets() {
		T[] result = (T[]) Array.newInstance(type, sets.size());
		return sets.toArray(result);
	}

	public T getObjectSet(String name) {
		for (T set : sets) {
			if (set.getName().equals(name)) {
				return set;
			}
		}
		return null;
	}

	public String[] getNames() {
		String[] names = new String[sets.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = sets.get(i).getName();
		}
		return names;
	}

	public int size() {
		return sets.size();
	}

	public int indexOf(CEObjectSet set) {
		return sets.indexOf(set);
	}

	public T first() {
		return sets.isEmpty() ? null : sets.get(0);
	}

	public T last() {
		return sets.isEmpty() ? null : sets.get(sets.size() - 1);
	}

	public void swap(int i, int j) {
		Collections.swap(sets, i, j);
		changed();
	}

	public void rename(CEObjectSet set, String name) {
		set.setName(name);
		changed();
	}

	/** Asks for a new name, not empty and none of the given names (the current one aside); null when cancelled. */
	public String getNewName(String[] names, Shell shell, String currentName) {
		List<String> taken = new ArrayList<>(Arrays.asList(names));
		taken.remove(currentName);
		IInputValidator validator = text -> text.trim().isEmpty() ? setLabel + " must have a name"
				: taken.contains(text) ? setLabel + " '" + text + "' exists already" : null;
		InputDialog dialog = new InputDialog(shell, "Rename " + setLabel, "Name:", currentName, validator);
		return dialog.open() == Window.OK ? dialog.getValue() : null;
	}

	public void addObjectSetsChangedListener(ICEObjectSetsChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeObjectSetsChangedListener(ICEObjectSetsChangedListener listener) {
		listeners.remove(listener);
	}

	private void changed() {
		for (ICEObjectSetsChangedListener l : listeners) {
			l.objectSetsChanged(model);
		}
		model.fireDataStoreChanged(this);
	}

	@Override
	public Object[] getChildren(Object o) {
		return sets.toArray();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public String getLabel(Object o) {
		return setsLabel;
	}

	@Override
	public Object getParent(Object o) {
		return null;
	}
}
