/*
 * Shows an inspector for whatever the workbench part's selection provider reports, using the first
 * element of a structured selection, inside a scrolled container under a header row with a label,
 * a toolbar and a close button. When the object cannot be inspected, the inspector is torn down
 * and the container paints a centered placeholder message instead. A selection change that arrives
 * while the widget has empty bounds is stored and applied on the next resize. One inspector is
 * reused across selections, and disposal releases the toolbar and unhooks the selection listener.
 */
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModelProvider;

import java.util.Objects;

import org.corebounce.inspectors.Activator;
import org.corebounce.inspectors.I18N;
import org.corebounce.inspectors.IInspectorAdapter;
import org.corebounce.inspectors.IInspectorToolbarProvider;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.operations.IHasOwnUndo;
import org.corebounce.ui.CloseButton;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * This widget shows the preview of the object selected in the navigator view
 */
public class NavigatorPreview extends Composite implements ISelectionChangedListener, IHasOwnUndo, IInspectorToolbarProvider {
	/**
	 * my parent site
	 */
	private IWorkbenchPartSite site;

	/**
	 * toolbar
	 */
	private ToolBarManager toolbar;

	/**
	 * the currently viewed object
	 */
	private Object currentObject;

	/**
	 * the preview control
	 */
	private Inspector currentInspector;

	/**
	 * the close button
	 */
	private CloseButton closeButton;

	/**
	 * Holds currentInspector as its content, or no content at all, in which case its paint
	 * listener draws the placeholder.
	 */
	private ScrolledComposite inspectorContainer;

	/**
	 * object set when selection changes while we have empty bounds
	 */
	private Object deferredObject;

	/**
	 * true while a deferred selection (possibly null) waits to be applied
	 */
	private boolean deferredPending;


	/**
	 * Constructor
	 * 
	 * @param parent my parent
	 * @param style style bits
	 * @param site my site
	 */
	public NavigatorPreview(Composite parent, int style, IWorkbenchPartSite site) {
		super(parent, style);
		this.site = site;
		// The matching removal happens in disposeInternal, so site must stay set until the widget
		// is disposed.
		site.getSelectionProvider().addSelectionChangedListener(this);

		// Three columns: label, toolbar and close button share the first row, and the container
		// spans all three below it.
		setLayout(new GridLayout(3, false));

		Label l = new Label(this, SWT.NONE);
		l.setText(I18N.PREVIEW.value());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 5;
		l.setLayoutData(gd);

		toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		toolbar.createControl(this);

		closeButton = new CloseButton(this, SWT.NONE);
		closeButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				closePreviewAction();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		inspectorContainer = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		inspectorContainer.setLayoutData(gd);
		inspectorContainer.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (currentInspector == null) {
					Point extent = e.gc.stringExtent(I18N.NO_PREVIEW_AVAILABLE.value());
					Rectangle area = inspectorContainer.getClientArea();
					// Centers the text in the client area; for a width of 200 and a text extent of
					// 80, x becomes area.x + 60.
					e.gc.drawString(I18N.NO_PREVIEW_AVAILABLE.value(), area.x + (area.width - extent.x) / 2, area.y + (area.height - extent.y) / 2);
				}
			}
		});

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposeInternal();
			}
		});

		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// Resizing is the only trigger that applies a selection deferred while the bounds
				// were empty.
				updateDeferredSelection();
			}
		});
	}


	/**
	 * called when the user presses the close button
	 */
	protected void closePreviewAction() {
		// subclasses can hook here
	}

	void disposeInternal() {
		if (toolbar != null) {
			toolbar.dispose();
			toolbar = null;
		}

		currentObject = null;
		// Runs after the toolbar is released; site is cleared afterwards, so nothing may use it
		// once this has run.
		site.getSelectionProvider().removeSelectionChangedListener(this);
		site = null;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();
		// A disposed widget may still get events, and touching it would fail, so the event is
		// dropped.
		if (isDisposed()) {
			return;
		}

		try {
			// Redraw and layout stay suspended while the inspector is swapped; the finally block
			// restores both even if the update throws.
			setRedraw(false);
			setLayoutDeferred(true);

			Object result = null;
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection struct = (IStructuredSelection) selection;
				result = struct.getFirstElement();
			}

			// Objects.equals treats two nulls as equal, so an empty selection followed by another
			// empty one does nothing. currentObject is updated even when the update is deferred,
			// so a repeat of the same selection is not queued twice.
			if (!Objects.equals(currentObject, result)) {
				currentObject = result;
				// With zero width or height the inspector is not built; the flag is kept apart
				// from the object because a pending null must still clear the inspector.
				if (getBounds().isEmpty()) {
					deferredObject = result;
					deferredPending = true;
				}
				else {
					updateInspectors(result);
				}
			}
		}
		finally {
			setLayoutDeferred(false);
			setRedraw(true);
		}
	}

	/**
	 * do the deferred selection update
	 */
	void updateDeferredSelection() {
		if (deferredPending && !getBounds().isEmpty()) {
			deferredPending = false;
			updateInspectors(deferredObject);
			// Drops the reference so the deferred object is not kept alive after it has been
			// shown.
			deferredObject = null;
		}
	}

	/**
	 * update the inspector with the given object
	 * 
	 * @param object the object to inspect
	 */
	private void updateInspectors(Object object) {
		InspectorInput data = null;
		// Objects that cannot be inspected leave data null, which takes the teardown branch below.
		if (Inspector.canInspect(object)) {
			data = InspectorInput.createInput(object);
		}

		// update the data
		if (data == null) {
			if (currentInspector != null) {
				// Toolbar items are taken off before disposal, and clearing the content lets the
				// placeholder paint again.
				currentInspector.removeToolbarItems(toolbar);
				currentInspector.dispose();
				inspectorContainer.setContent(null);
			}
			currentInspector = null;
		}
		else {
			if (object instanceof IFile) {
				IFile file = (IFile)object;
				// Only files with the cej extension get the version session property, set before
				// the inspector reads the file.
				if (TextUtilities.hasFileExtension(file.getName(), new String[] { "cej" })) {
					addCEJVersionProperty(file);
				}
			}

			// adjust the inspector
			if (currentInspector == null) {
				// The inspector is created once and then only given new input, followed by
				// rebuilding its UI elements.
				createNewInspector();
			}
			currentInspector.setInput(data, false);
			currentInspector.createUIElements();

		}
	}

	/**
	 * creates a new inspector and sets it as content of the container
	 */
	private void createNewInspector() {
		currentInspector = new Inspector(inspectorContainer, SWT.NONE, site, null);
		currentInspector.setAddFileInfo(true);
		inspectorContainer.setContent(currentInspector);
		// Expanding in both directions makes the inspector fill the visible area of the scrolled
		// container.
		inspectorContainer.setExpandHorizontal(true);
		inspectorContainer.setExpandVertical(true);
	}

	
	public void updateToolbar (Object selection) {
		// Adds the current inspector's items and then forces the toolbar to refresh.
		currentInspector.addToolbarItems(toolbar);
		// update
		toolbar.update(true);
	}

	/**
	 * @return Returns the toolbar.
	 */
	public ToolBarManager getToolbar() {
		return toolbar;
	}
	
	/**
	 * disposes the inspector adapter's toolbar reference
	 * 
	 * @param inspector the inspector
	 * @param adapter the disposed adapter
	 */
	public void disposeInspectorAdapter(Inspector inspector, IInspectorAdapter<?> adapter) {
		// The toolbar is null after disposal, and in that case the adapter's items are not
		// removed.
		if (getToolbar() != null) {
			adapter.removeToolbarItems(getToolbar());
		}

	}
	
	private void addCEJVersionProperty(IFile file) {
		// The first two entries of the returned array form the property text; for example, 2 and 5
		// give "2.5".
		int [] version = CEModelProvider.readVersion(file.getLocation().toFile());
		try {
			file.setSessionProperty(new QualifiedName(Activator.ID, "Version"), version[0] + "." + version[1]);
		}
		catch (CoreException e) {
			// A failure to set the property is only logged, and the preview still goes on to show
			// the file.
			com.talmetra.ceui.Activator.getDefault().log.info("com.talmetra.ceui.views.Navigator.addCEJVersionProperty(File file) " + "Cannot read cej version " + file.getName(), e);
		}
	}


}
