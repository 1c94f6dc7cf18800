// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Reports generation errors as problem markers on the scene or rule file. */
public final class MarkerLogContext {
	private MarkerLogContext() {}

	/** Removes the file's problem markers (from an earlier generation). */
	public static void clearMarkers(IFile file) {
		try {
			if (file != null && file.exists())
				file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			org.corebounce.rcp.Log.get(MarkerLogContext.class).warning(e);
		}
	}
}
