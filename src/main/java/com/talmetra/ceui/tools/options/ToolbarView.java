/*
 * Builds a row whose value area is a toolbar filled from the menu contributions registered under
 * the row's toolbar id, optionally followed by a lock toggle at the right edge. createValuesView
 * creates the ToolBarManager, lays it out, adds resize and key-binding listeners and then
 * populates it. dispose releases those contributions, disposes the manager and removes the binding
 * listener, so it relies on createValuesView having run first. Whenever the active key bindings
 * change, refresh runs again and copies the row's tooltip onto the label.
 */
package com.talmetra.ceui.tools.options;

import java.util.ArrayList;

import org.corebounce.ui.ButtonFactory;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.BindingManagerEvent;
import org.eclipse.jface.bindings.IBindingManagerListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.menus.IMenuService;

/**
 * View for a single toolbar row.
 */
public class ToolbarView extends AbstractRowView implements IBindingManagerListener {

  /**
   * Set in createValuesView and used again by dispose; it stays null until the values view has
   * been created.
   */
  private ToolBarManager toolbarManager;

  /**
   * Constructor.
   * @param row row
   */
  public ToolbarView(IToolOptionRow row) {
    super(row);
  }

  @Override
  protected void createValuesView(Composite parent) {
    toolbarManager = new ToolBarManager();
    ToolBar toolbar = toolbarManager.createControl(parent);

    // With a label the toolbar fills its cell; without one it is centered, and the resize listener
    // stretches its separators instead.
    GridData gd = new GridData(hasLabel() ? SWT.FILL : SWT.CENTER, SWT.CENTER, true, false);
    toolbar.setLayoutData(gd);

    if (getRow().getType() == IToolOptionRow.Type.TOOLBAR_WITH_LOCK) {
      // Generate lock toggle button
      Button lockButton = createToggleButton(parent, ButtonFactory.ButtonType.BOOLEAN_LOCK);
      // The cast relies on createToggleButton having given the button GridData; grabbing the
      // excess space with END alignment pushes the lock to the far right.
      gd = (GridData) lockButton.getLayoutData();
      gd.horizontalAlignment = SWT.END;
      gd.grabExcessHorizontalSpace = true;
      lockButton.setToolTipText(getRow().getTextTooltip());
    }

    if (!hasLabel()) {
      addResizeListener(toolbar);
    }

    addBindingListener();

    IMenuService menuService = (IMenuService) WorkbenchUtilities.getService(null, IMenuService.class);
    // dispose releases these contributions through the same service before disposing the manager.
    menuService.populateContributionManager(toolbarManager, getRow().getToolbarId());
  }

  @Override
  public void dispose() {
    super.dispose();
    ((IMenuService) WorkbenchUtilities.getService(null, IMenuService.class)).releaseContributions(toolbarManager);
    toolbarManager.dispose();
    removeBindingListener();
  }

  @Override
  protected int getNumColumnsOfValuesView() {
    // Two grid columns are reserved: the toolbar, and the lock button for TOOLBAR_WITH_LOCK rows.
    return 2;
  }

  @Override
  public void refresh() {
    super.refresh();

    // The label may be missing or already disposed, so the tooltip is only set when it exists.
    if (label != null && !label.isDisposed()) {
      label.setToolTipText(getRow().getTooltip());
    }
  }

  /**
   * Does not call super, so this row adds nothing at all to the traversal list.
   */
  @Override
  public void addToTabList(ArrayList<Control> list) {
    // toolbar is not added to the tab list
  }

  private void addResizeListener(ToolBar toolbar) {
    toolbar.getParent().addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent event) {
        Composite parent = toolbar.getParent();
        int width = parent.getBounds().width;

        // Distribute the remaining width evenly among the separators
        int numVerticalToolItems = 1;

        for (ToolItem toolItem : toolbar.getItems()) {
          if ((toolItem.getStyle() & SWT.SEPARATOR) != 0) {
            numVerticalToolItems++;
          } else {
            width -= toolItem.getBounds().width;
          }
        }

        for (ToolItem toolItem : toolbar.getItems()) {
          if ((toolItem.getStyle() & SWT.SEPARATOR) != 0) {
            toolItem.setWidth(width / numVerticalToolItems);
          }
        }

        // Re-lays out the parent so the new separator widths take effect.
        parent.layout();
      }
    });

  }

  @Override
  public void bindingManagerChanged(BindingManagerEvent event) {
    // Only changes to the active bindings trigger a refresh; other binding-manager events are
    // ignored.
    if (event.isActiveBindingsChanged()) {
      refresh();
    }
  }

  private void addBindingListener() {
    IBindingService bindingService = (IBindingService) WorkbenchUtilities.getService(null, IBindingService.class);
    bindingService.addBindingManagerListener(this);
  }

  /**
   * Removes the same listener instance that addBindingListener registered, looking the service up
   * again.
   */
  private void removeBindingListener() {
    IBindingService bindingService = (IBindingService) WorkbenchUtilities.getService(null, IBindingService.class);
    bindingService.removeBindingManagerListener(this);
  }

}
