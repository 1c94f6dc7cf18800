// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

/** The part around an inspector that shows its sections' toolbar items. */
public interface IInspectorToolbarProvider {
	void updateToolbar(Object selection);

	void disposeInspectorAdapter(Inspector inspector, IInspectorAdapter<?> adapter);
}
