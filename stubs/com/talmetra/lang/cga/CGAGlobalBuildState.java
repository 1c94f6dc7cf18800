// Stand-in for the host's rule language, written from the plug-in's calls.
package com.talmetra.lang.cga;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** State shared by all rule runs of a scene (e.g. cached lookups), by key. */
public final class CGAGlobalBuildState {
	private static final CGAGlobalBuildState DEFAULT = new CGAGlobalBuildState();

	private final Map<Object, Object> state = new ConcurrentHashMap<>();

	public static CGAGlobalBuildState getDefault() {
		return DEFAULT;
	}

	public void clear() {
		state.clear();
	}

	/** Told when the function file it listens to was written (its text "compiled"). */
	public interface ICompilerListener {
		void compiled(java.io.File file, String text);
	}

	private final Map<ICompilerListener, java.io.File> compilerListeners = new ConcurrentHashMap<>();
	private org.eclipse.core.resources.IResourceChangeListener workspaceListener;

	/** The listener is told each time the file changes in the workspace (and now, with its text, if it exists). */
	public void addCompilerListener(java.io.File file, ICompilerListener listener) {
		if (file == null)
			return;
		compilerListeners.put(listener, file);
		if (file.isFile())
			listener.compiled(file, read(file));
		if (workspaceListener == null && org.eclipse.core.runtime.Platform.isRunning()) {
			workspaceListener = event -> {
				if (event.getDelta() == null)
					return;
				for (Map.Entry<ICompilerListener, java.io.File> e : compilerListeners.entrySet()) {
					org.eclipse.core.resources.IResource r = org.corebounce.io.XFile.getIResource(e.getValue());
					if (r != null && event.getDelta().findMember(r.getFullPath()) != null)
						e.getKey().compiled(e.getValue(), read(e.getValue()));
				}
			};
			org.eclipse.core.resources.ResourcesPlugin.getWorkspace().addResourceChangeListener(workspaceListener,
					org.eclipse.core.resources.IResourceChangeEvent.POST_CHANGE);
		}
	}

	/** The function file with its current text. */
	public CGAFunctionEnvironment getCGAEnvironment(org.corebounce.io.XFile file) {
		return new CGAFunctionEnvironment(file);
	}

	public void removeCompilerListener(ICompilerListener listener) {
		compilerListeners.remove(listener);
	}

	private static String read(java.io.File file) {
		try {
			return file.isFile() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8) : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
