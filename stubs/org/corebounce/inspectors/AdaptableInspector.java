// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.ui.Managed;
import org.eclipse.swt.widgets.Composite;

/** A section showing the fields of an adaptable object (several objects through a proxy). */
public abstract class AdaptableInspector extends AbstractInspector<IAdaptableObject> {
	private final Managed<Composite> content = new Managed<>();
	private MultiAdaptableObjectProxy proxy;

	protected abstract void createInputFields(Composite parent, IAdaptableObject object, IControlCallback callback);

	@Override
	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<IAdaptableObject> input) {
		content.set(createComposite(parent));
		IAdaptableObject object = input.getObject();
		if (!input.isSingleObject())
			object = proxy = new MultiAdaptableObjectProxy(input);
		createInputFields(content.get(), object, null);
	}

	public Managed<Composite> getContent() {
		return content;
	}

	@Override
	public void disposeInspectorAdapter() {
		if (proxy != null) {
			proxy.dispose();
			proxy = null;
		}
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
