package com.talmetra.ceui.tools.options;

import org.corebounce.ui.ButtonFactory;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.swt.widgets.Composite;

/**
 * View for a single row.
 */
public class ToggleView extends AbstractRowView {

  /**
   * Constructor.
   * @param row row
   */
  public ToggleView(IToolOptionRow row) {
    super(row);
  }

  @Override
  public void createValuesView(Composite parent) {
    // The toggle is created with the boolean toggle button type.
    createToggleButton(parent, ButtonFactory.ButtonType.BOOLEAN_TOGGLE);
  }

  /**
   * Refreshes the view.
   */
  @Override
  public void refresh() {
    super.refresh();

    // Keep the enabled state of toggle and label in sync with the row
    if (toggle != null && !toggle.isDisposed()) {
      final boolean toggleEnabled = toggle.getEnabled();
      final boolean rowEnabled = getRow().isEnabled();
      // Touch the widgets only when the state differs, so repeated refreshes cause no needless
      // redraws.
      if (toggleEnabled != rowEnabled) {
        toggle.setEnabled(rowEnabled);
        label.setEnabled(rowEnabled);
        toggle.redraw();
      }
    }
  }

}
