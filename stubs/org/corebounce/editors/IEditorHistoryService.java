// Stand-in for the host framework's editor history service, written from the plug-in's calls: hands on to the
// workbench's own editor history (the File menu's recent files).
package org.corebounce.editors;

import org.eclipse.ui.internal.EditorHistoryItem;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public interface IEditorHistoryService {
	/** The editors opened most recently, newest first. */
	IEditorHistoryItem[] getHistory();

	/** Registered in plugin.xml (org.eclipse.ui.services) so that the workbench serves the history. */
	@SuppressWarnings("restriction")
	class Factory extends AbstractServiceFactory {
		@Override
		public Object create(@SuppressWarnings("rawtypes") Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
			return (IEditorHistoryService) () -> {
				EditorHistoryItem[] items = Workbench.getInstance().getEditorHistory().getItems();
				IEditorHistoryItem[] result = new IEditorHistoryItem[items.length];
				for (int i = 0; i < items.length; i++)
					result[i] = items[i]::getInput;
				return result;
			};
		}
	}
}
