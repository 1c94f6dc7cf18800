/*
 * Extends the standard workbench window renderer with two behaviours. The first time it processes
 * contents of a trimmed window, it closes all editors of the active page without saving and resets
 * its perspective. It also listens for visibility changes of model elements. When a top or bottom
 * trim bar is hidden or shown, it sets the matching gutter of the window's TrimmedPartLayout to
 * MARGIN or back to 0.
 */
package com.talmetra.ceui.renderer;

import javax.inject.Inject;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.renderers.swt.TrimmedPartLayout;
import org.eclipse.e4.ui.workbench.renderers.swt.WBWRenderer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IWorkbenchPage;
import org.osgi.service.event.Event;

public class CEWorkbenchWindowRenderer extends WBWRenderer {

	public static final int MARGIN = 10;

	@Inject
    private EModelService modelService;

	/**
	 * Set to false by the first trimmed window processed, so the reset runs only once per renderer
	 * instance.
	 */
	private boolean startup = true;

	@Override
	public void processContents(MElementContainer<MUIElement> container) {
		super.processContents(container);
		if(startup && (MUIElement) container instanceof MTrimmedWindow) {
			startup = false;
			resetPerspective();
		}
	}

	// when a top or bottom trim bar is hidden, add a gutter of MARGIN on that side
	@Inject
	@Optional
	private void subscribeTopicVisibleChangedTrimBar(
			@UIEventTopic("org/eclipse/e4/ui/model/ui/UIElement/visible/*") Event event) {
		Object e = event.getProperty("ChangedElement");
		if(!(e instanceof MTrimBar)){
			return;
		}
		MTrimBar tb = (MTrimBar) e;
		TrimmedPartLayout tpl = getTrimmedPartLayout(tb);
		if(tpl == null){
			return;
		}
		// Example: hiding the top bar sets gutterTop to 10, and showing it again sets it back to
		// 0; left and right bars fall to the default case and change nothing.
		int value = tb.isVisible() ? 0 : MARGIN;
		switch (tb.getSide()) {
		case TOP:
			tpl.gutterTop = value;
			break;
		case BOTTOM:
			tpl.gutterBottom = value;
			break;
		default:
			break;
		}
	}

	/**
	 * Goes from the trim bar to its model container and returns that container's layout only if
	 * its widget is a Composite with a TrimmedPartLayout; a missing container, a non-Composite
	 * widget or any other layout yields null.
	 */
	private TrimmedPartLayout getTrimmedPartLayout(MTrimBar tb){
		MUIElement container = modelService.getContainer(tb);
		if(container == null){
			return null;
		}
		Object c = container.getWidget();
		if(!(c instanceof Composite)){
			return null;
		}
		Layout l = ((Composite)c).getLayout();
		if(l instanceof TrimmedPartLayout){
			return (TrimmedPartLayout)l;
		}
		return null;
	}

	private void resetPerspective() {
		IWorkbenchPage page = WorkbenchUtilities.getActivePage();
		if(page != null){
			page.closeAllEditors(false);
			page.resetPerspective();
		}
	}

}
