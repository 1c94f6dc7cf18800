// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import org.corebounce.ui.Managed;
import org.eclipse.swt.widgets.Composite;

/** A section for one or more objects of its type, built in a content composite it owns. */
public abstract class MultiEditInspector<T> extends AbstractInspector<T> {
	private final Managed<Composite> content = new Managed<>();

	@Override
	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<T> input) {
		createPartControl(inspector, parent);
	}

	/** Builds the section for getInput(); by default an empty content composite. */
	public void createPartControl(Inspector inspector, Composite parent) {
		createContent(parent);
	}

	/** Builds the fields of the lead object (if it is adaptable) in the composite. */
	protected void createInputFields(Composite parent) {
		if (getInput().getObject() instanceof org.corebounce.caf.IAdaptableObject)
			org.corebounce.adapters.ObjectAdapterFactory.createInputFields(parent, (org.corebounce.caf.IAdaptableObject) getInput().getObject());
	}

	protected Composite createContent(Composite parent) {
		content.set(createComposite(parent));
		return content.get();
	}

	public Managed<Composite> getContent() {
		return content;
	}

	/** Lays the composite and its parents up to the inspector out again, so that the whole form shows. */
	protected void pack(Composite composite) {
		for (Composite c = composite; c != null; c = c.getParent()) {
			c.layout(true, true);
			if (c instanceof Inspector)
				break;
		}
	}

	/** Lays the section out again after its rows changed. */
	protected void layout() {
		if (!isDisposed())
			pack(content.get());
	}

	@Override
	public void disposeInspectorAdapter() {
		content.disposeManaged();
	}

	@Override
	public boolean isDisposed() {
		return content.isDisposed();
	}

	@Override
	public void setFocus() {
		if (!isDisposed())
			content.get().setFocus();
	}
}
