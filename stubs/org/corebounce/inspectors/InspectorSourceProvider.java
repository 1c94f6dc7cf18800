// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/** The variable {@value #ADAPTERS}: the sections (a List) of the inspector that changed last. */
public class InspectorSourceProvider extends AbstractSourceProvider {
	public static final String ADAPTERS = "org.corebounce.inspectors.adapters";

	private static WeakReference<InspectorSourceProvider> instance = new WeakReference<>(null);
	private static WeakReference<Inspector> current = new WeakReference<>(null);

	public InspectorSourceProvider() {
		instance = new WeakReference<>(this);
	}

	static void inspectorChanged(Inspector inspector) {
		current = new WeakReference<>(inspector);
		InspectorSourceProvider provider = instance.get();
		if (provider != null)
			provider.fireSourceChanged(ISources.WORKBENCH, ADAPTERS, adapters());
	}

	private static List<IInspectorAdapter<?>> adapters() {
		Inspector inspector = current.get();
		return inspector == null || inspector.isDisposed() ? Collections.emptyList() : inspector.getAdapters();
	}

	@Override
	public Map<String, Object> getCurrentState() {
		return Collections.singletonMap(ADAPTERS, adapters());
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { ADAPTERS };
	}

	@Override
	public void dispose() {
	}
}
