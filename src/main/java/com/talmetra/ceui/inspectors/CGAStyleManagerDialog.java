/*
 * Shows a CGAStyleManager in a resizable dialog with its own toolbar and keeps the OK button
 * enabled only while the manager reports a selection. The dialog listens to the manager's
 * selection events to update OK, and a default selection closes it. Results are read back from the
 * manager through getResult and resetUserAttrs.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceui.I18N;
import com.talmetra.cga.CGAAttributeList;

import org.corebounce.ui.ResizableTitleAreaDialog;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CGAStyleManagerDialog extends ResizableTitleAreaDialog implements SelectionListener {
	private CGAStyleManager styleManager;
	private final IDerivable derivable;
	private final CGAAttributeList alist;
	private final String title;
	private ToolBarManager toolbar;
	
	public CGAStyleManagerDialog(Shell shell, String title, IDerivable derivable, CGAAttributeList alist) {
		super(shell);
		this.title=title;
		this.derivable = derivable;
		this.alist = alist;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(I18N.STYLE_MANAGER.value());
		setTitle(title);
		// The inherited dialog area supplies the composite; the toolbar is placed right-aligned at
		// its top, above a separator line.
		Composite contents = (Composite) super.createDialogArea(parent);

		// TOOLBAR
		toolbar=new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		toolbar.createControl(contents);
		toolbar.getControl().setLayoutData(new GridData(SWT.END, SWT.DEFAULT, true, false));
		SWTUtilities.hline(contents, 1);

		styleManager=new CGAStyleManager(contents, derivable, alist);
		SWTUtilities.hline(parent, 1);

		styleManager.addToolbarItems(toolbar, true);
		// Listening here lets widgetSelected enable OK as the selection changes.
		styleManager.addSelctionListener(this);
		// Relies on the inherited dialog area carrying GridData; the hints request a 1000 by 700
		// area.
		GridData gridData = (GridData)contents.getLayoutData();
		gridData.widthHint=1000;
		gridData.heightHint=700;
		return contents;
	}
    
	@Override
	public boolean close() {
		// The listener is removed and the toolbar disposed before the inherited close tears down
		// the widgets.
		styleManager.removeSelctionListener(this);
		toolbar.dispose();
		toolbar=null;
		return super.close();
	}
	

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Button-bar creation follows the dialog area, so styleManager already exists; a negative
		// selection index means nothing is chosen.
		getButton(IDialogConstants.OK_ID).setEnabled(styleManager.getSelection()>=0);
	}
    
    protected Point getDefaultSize() {
		return new Point(512,600);
    }

	public String getResult() {
		return styleManager.getResult();
	}

	public boolean resetUserAttrs() {
		return styleManager.resetUserAttrs();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// A default selection, for example a double-click, closes the dialog directly.
		close();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The OK button may not exist yet when a selection event arrives before the button bar is
		// built.
		if (getButton(IDialogConstants.OK_ID)!=null)
			getButton(IDialogConstants.OK_ID).setEnabled(styleManager.getSelection()>=0);
	}
	
	
}
