package com.talmetra.ceui;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

/**
 * Asks the workbench to re-evaluate the expressions that test the plug-in's properties, whose
 * results depend on whether a scene is open (see {@link CEObjectPropertyTester}).
 */
public class CEModelPropertyTester {

	/** The "object" property of {@link CEObjectPropertyTester} as plugin.xml declares it. */
	public static final String OBJECT_PROPERTY = Activator.ID + ".object";

	public static void requestRefresh() {
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				IEvaluationService service = PlatformUI.getWorkbench().getService(IEvaluationService.class);
				if (service != null) {
					service.requestEvaluation(OBJECT_PROPERTY);
				}
			});
		}
	}
}
