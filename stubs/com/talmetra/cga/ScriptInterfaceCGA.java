// Stand-in for the host's script interface of the rule module, written from the plug-in's calls: the argument
// helpers the plug-in's script methods share.
package com.talmetra.cga;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class ScriptInterfaceCGA {
	private ScriptInterfaceCGA() {}

	/** Fails unless the argument is one object (not null, no list or array). */
	public static void requireScalar(Object object, String name) throws ExecutionException {
		if (object == null)
			throw new ExecutionException("Argument '" + name + "' must not be null.");
		if (object instanceof Collection<?> || object instanceof Object[])
			throw new ExecutionException("Argument '" + name + "' must be a single object.");
	}

	/** The objects of an argument: lists and arrays flattened, null meaning the current selection. */
	public static Set<Object> expandToSet(Object objects) {
		Set<Object> result = new LinkedHashSet<>();
		if (objects == null) {
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			if (model != null && model.getSelectionProvider().getSelection() instanceof IStructuredSelection)
				add(result, ((IStructuredSelection) model.getSelectionProvider().getSelection()).toList());
		} else
			add(result, objects);
		return result;
	}

	private static void add(Set<Object> result, Object o) {
		if (o instanceof Collection<?>)
			for (Object e : (Collection<?>) o)
				add(result, e);
		else if (o instanceof Object[])
			for (Object e : (Object[]) o)
				add(result, e);
		else if (o != null)
			result.add(o);
	}
}
