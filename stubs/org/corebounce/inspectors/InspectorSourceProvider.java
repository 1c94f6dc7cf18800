// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * The variables {@value #ADAPTERS}: the sections (a List) of the inspector that changed last, and {@value #INPUT}: its
 * input (the inspected objects).
 */
public class InspectorSourceProvider extends AbstractSourceProvider {
	public static final String ADAPTERS = "org.corebounce.inspectors.adapters";
	public static final String INPUT = "org.corebounce.inspectors.input";

	private static WeakReference<InspectorSourceProvider> instance = new WeakReference<>(null);
	private static WeakReference<Inspector> current = new WeakReference<>(null);

	public InspectorSourceProvider() {
		instance = new WeakReference<>(this);
	}

	static void inspectorChanged(Inspector inspector) {
		current = new WeakReference<>(inspector);
		InspectorSourceProvider provider = instance.get();
		if (provider != null)
			provider.fireSourceChanged(ISources.WORKBENCH, provider.getCurrentState());
	}

	private static List<IInspectorAdapter<?>> adapters() {
		Inspector inspector = current.get();
		return inspector == null || inspector.isDisposed() ? Collections.emptyList() : inspector.getAdapters();
	}

	@Override
	public Map<String, Object> getCurrentState() {
		Map<String, Object> state = new java.util.HashMap<>();
		state.put(ADAPTERS, adapters());
		Inspector inspector = current.get();
		Object input = inspector == null || inspector.isDisposed() ? null : inspector.getInput();
		state.put(INPUT, input != null ? input : new InspectorInput<Object>(Object.class, Collections.emptyList(), null));
		return state;
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { ADAPTERS, INPUT };
	}

	@Override
	public void dispose() {
	}
}
