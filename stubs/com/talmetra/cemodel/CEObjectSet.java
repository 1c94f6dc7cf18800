// Stand-in for the host's scene model, written from the plug-in's calls: a named set of scene objects.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/** A named set of objects of a scene, in order; shown in trees with its objects as children. */
public class CEObjectSet implements IWorkbenchAdapter {
	private final CEModel model;
	private String name;
	private final List<Object> objects = new ArrayList<>();

	public CEObjectSet(CEModel model, String name, Collection<?> objects) {
		this.model = model;
		this.name = name;
		for (Object o : objects) {
			if (!this.objects.contains(o)) {
				this.objects.add(o);
			}
		}
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	/** The members that are still in the scene. */
	public Collection<Object> getObjects() {
		List<Object> result = new ArrayList<>();
		for (Object o : objects) {
			if (!(o instanceof ICELayerObject) || ((ICELayerObject) o).getModel() == model) {
				result.add(o);
			}
		}
		return result;
	}

	Collection<Object> getAllMembers() {
		return objects;
	}

	/** Removes the member; a change of the scene (it is saved with the scene). */
	public void remove(ICELayerObject object) {
		if (objects.remove(object)) {
			model.fireDataStoreChanged(this);
		}
	}

	@Override
	public Object[] getChildren(Object o) {
		return getObjects().toArray();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public String getLabel(Object o) {
		return name;
	}

	@Override
	public Object getParent(Object o) {
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
