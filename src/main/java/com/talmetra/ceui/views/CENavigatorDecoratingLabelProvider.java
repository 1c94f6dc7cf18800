/*
 * Navigator label provider that shows the plain styled label text while a decorator is still
 * preparing an element, instead of running the default decorated update. All instances share one
 * decoration context that leaves label replacement enabled.
 */
package com.talmetra.ceui.views;

import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDelayedLabelDecorator;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelDecorator;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.ui.internal.navigator.NavigatorDecoratingLabelProvider;

public class CENavigatorDecoratingLabelProvider extends NavigatorDecoratingLabelProvider {
	private static final DecorationContext context = new DecorationContext();

	static {
		// FALSE keeps replacement allowed for every instance, since the context is static.
		context.putProperty("org.eclipse.jface.viewers.IDecoration.disableReplace", Boolean.FALSE);
	}

	public CENavigatorDecoratingLabelProvider(ILabelProvider navigatorLabelProvider) {
		super(navigatorLabelProvider);
		this.setDecorationContext(context);
	}

	public void update(ViewerCell cell) {
		if (this.waitForPendingDecoration(cell))
			cell.setText(this.getStyledText(cell.getElement()).toString());
		else
			super.update(cell);
	}

	private boolean waitForPendingDecoration(ViewerCell cell) {
		ILabelDecorator decorator = this.getLabelDecorator();
		if (decorator == null) {
			return false;
		} else {
			Object element = cell.getElement();
			String text = cell.getText();
			boolean await = false;
			if (decorator instanceof LabelDecorator) {
				LabelDecorator lDecorator = (LabelDecorator) decorator;
				// prepareDecoration returns true when the decoration is ready, so false means it
				// is still pending and the cell gets the undecorated text.
				await = !lDecorator.prepareDecoration(element, text, this.getDecorationContext());
			} else if (decorator instanceof IDelayedLabelDecorator) {
				IDelayedLabelDecorator lDecorator = (IDelayedLabelDecorator) decorator;
				await = !lDecorator.prepareDecoration(element, text);
			}

			// Empty cell text overrides a pending decoration, so a cell with no text yet always
			// goes through super.update.
			if (await && text.length() == 0) {
				await = false;
			}

			return await;
		}
	}
}
