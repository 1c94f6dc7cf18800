// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import com.esri.prt.clients.ce.IDerivable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * The variables {@value #ADAPTERS}: the sections (a List) of the inspector that changed last, and {@value #INPUT}: the
 * derivables of its input (the inspected objects), an empty input when none is one.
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

	/** The objects the inspector shows changed (e.g. by an operation): if it changed last, its variables are given anew. */
	static void inspectorRefreshed(Inspector inspector) {
		if (current.get() == inspector)
			inspectorChanged(inspector);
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
		// the commands on the inspected objects take them for attribute sources (object attributes) and for derivables
		// (rule attributes): they get the derivables among them, a shape as its derivable (as the Rule section shows it);
		// other objects (a shape tree node, a layer, a file, an algorithm's settings) are left out
		List<IDerivable> derivables = new ArrayList<>();
		for (Object o : input == null ? Collections.emptyList() : input.getObjectList()) {
			IDerivable d = Adapters.adapt(o, IDerivable.class);
			if (d != null && !derivables.contains(d))
				derivables.add(d);
		}
		IDerivable lead = input == null ? null : Adapters.adapt(input.getObject(), IDerivable.class);
		state.put(INPUT, new InspectorInput<>(IDerivable.class, derivables, lead));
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
