// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * The variables {@value #ADAPTERS}: the sections (a List) of the inspector that changed last, and {@value #INPUT}: its
 * input (the inspected objects) when they are attribute sources, else an empty input.
 */
public class InspectorSourceProvider extends AbstractSourceProvider {
	public static final String ADAPTERS = "org.corebounce.inspectors.adapters";
	public static final String INPUT = "org.corebounce.inspectors.input";

	private static WeakReference<InspectorSourceProvider> instance = new WeakReference<>(null);
	private static WeakReference<Inspector> current = new WeakReference<>(null);
	private static WeakReference<Inspector> previous = new WeakReference<>(null);

	public InspectorSourceProvider() {
		instance = new WeakReference<>(this);
	}

	static void inspectorChanged(Inspector inspector) {
		if (current.get() != inspector)
			previous = current;
		current = new WeakReference<>(inspector);
		InspectorSourceProvider provider = instance.get();
		if (provider != null)
			provider.fireSourceChanged(ISources.WORKBENCH, provider.getCurrentState());
	}

	/** The inspector that changed last goes (e.g. with its dialog): the one that changed before it counts again. */
	static void inspectorDisposed(Inspector inspector) {
		Inspector before = previous.get();
		if (current.get() == inspector && before != null && !before.isDisposed())
			inspectorChanged(before);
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
		InspectorInput<?> input = inspector == null || inspector.isDisposed() ? null : inspector.getInput();
		// the commands on the inspected objects (copy / paste of their attributes) take them for attribute sources:
		// other objects (a layer, a file, an algorithm's settings) give them an empty input
		boolean sources = input != null && !input.isEmpty()
				&& input.getObjectList().stream().allMatch(IAttributeSourceProvider.class::isInstance);
		state.put(INPUT, sources ? input : new InspectorInput<>(IAttributeSourceProvider.class, Collections.emptyList(), null));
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
