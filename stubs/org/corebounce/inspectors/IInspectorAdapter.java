// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** One section of an inspector: builds the controls for the objects of its input. */
public interface IInspectorAdapter<T> {
	void createPartControl(Inspector inspector, Composite parent, InspectorInput<T> input);

	void disposeInspectorAdapter();

	boolean isDisposed();

	void setFocus();

	/** A section shown collapsed at first. */
	boolean isInitiallyCollapsed();

	/** A section shown at all for its input (false: it has nothing to show on these objects). */
	boolean isVisible();

	/** For file inspectors: the object to inspect, read from the file. */
	T loadFrom(File file) throws IOException;

	/** For file inspectors: the MIME types of the files they show. */
	String[] getSupportedContentTypes();

	void addToolbarItems(IToolBarManager toolbar);

	void removeToolbarItems(IToolBarManager toolbar);

	Control getDragSource();
}
