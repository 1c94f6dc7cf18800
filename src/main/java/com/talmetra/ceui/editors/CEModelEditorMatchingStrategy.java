/*
 * Decides whether an open model editor may be reused for an input, based on the editor id, a cej
 * file extension and which methods are on the current thread's call stack. Calls from the resource
 * link helper's activateEditor never match, and calls outside any busyOpenEditor always match.
 * Inside busyOpenEditor, calls from the markers view or navigation history restoreLocation match;
 * any other open closes every model editor with a save prompt and matches only if one refuses to
 * close.
 */
package com.talmetra.ceui.editors;

import java.util.stream.Stream;

import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.internal.NavigationHistoryEntry;
import org.eclipse.ui.internal.navigator.resources.workbench.ResourceLinkHelper;
import org.eclipse.ui.internal.views.markers.ExtendedMarkersView;

public class CEModelEditorMatchingStrategy implements IEditorMatchingStrategy {

	@Override
	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		if(editorRef == null || input == null) return false;
		if(!"com.talmetra.cityengine.editors.editor.cEModel".equals(editorRef.getId())) return false;

		if (!TextUtilities.hasFileExtension(input.getName(), new String[] { "cej" }))
			return false;
		// One stack snapshot is taken and scanned by each of the three checks below, so they all
		// see the same call path.
		final StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
		if (Stream.of(stackTraceElement).anyMatch(e -> ResourceLinkHelper.class.getName().equals(e.getClassName())
				&& "activateEditor".equals(e.getMethodName()))) {
			return false;
		}
		if (!Stream.of(stackTraceElement).anyMatch(e -> "busyOpenEditor".equals(e.getMethodName())))
			return true;
		// By operator precedence, any frame of the markers view class matches here, while the
		// navigation history class matches only in restoreLocation.
		if (Stream.of(stackTraceElement).anyMatch(e -> ExtendedMarkersView.class.getName().equals(e.getClassName())
				|| NavigationHistoryEntry.class.getName().equals(e.getClassName())
						&& "restoreLocation".equals(e.getMethodName())))
			return true;

		// Close the other model editors; match if one of them refuses to close
		return Stream.of(WorkbenchUtilities.getAllEditors())
		.filter(ref -> "com.talmetra.cityengine.editors.editor.cEModel".equals(ref.getId()))
		.anyMatch(toCLose -> 
			!toCLose.getPage().closeEditors(new IEditorReference[] { toCLose }, true)
		);
    }

}
