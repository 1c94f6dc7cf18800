/*
 * Shows a row's value in a single-line text field, with an optional extra action button beside it.
 * For editable rows, an accepted keystroke sets blockTextRefresh, which stops refresh from
 * overwriting what the user is typing. Enter then calls applyValue, which writes the text to the
 * row, updates the tool state and shows the row's stored value again. A display-wide FocusOut
 * filter clears the block when this field loses focus and remembers its text at that moment, so
 * applyValue(true) can apply that text later. The text is selected whenever it gains focus, and on
 * each refresh while it holds focus.
 */
package com.talmetra.ceui.tools.options;

import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * View for a single row.
 */
public class ValueView extends AbstractRowView {

  private Text text;
  /**
   * True from an accepted keystroke until the value is applied or the field loses focus; while
   * true, refresh leaves the text alone.
   */
  private boolean blockTextRefresh;
  /**
   * Holds the field's text from its last focus loss; the filter resets it to null whenever another
   * widget loses focus.
   */
  private String valueBeforeFocusLost;
  /**
   * Kept in a field so dispose can remove it from the display.
   */
  private Listener focusFilter;

  /**
   * Constructor.
   * @param row row
   */
  public ValueView(IToolOptionRow row) {
    super(row);
  }

  @Override
  protected void createValuesView(Composite parent) {
    Composite wrapper = createWrapperComposite(parent, getRow().getExtraAction() != null);
    createText(wrapper);
    createExtraButton(wrapper, getRow().getExtraAction(), getRow().getExtraActionLabel(), getRow().getExtraActionComment());
  }

  protected void createText(Composite parent) {
    Composite textWrapper = createVerticalCenteredTextWrapper(parent);

    text = new Text(textWrapper, SWT.SINGLE);
    text.setEditable(getRow().isTextEditable());
    text.setEnabled(true);
    text.setToolTipText(getRow().getTextTooltip());

    if (getRow().isTextEditable()) {
      text.addListener(SWT.KeyDown, new Listener() {
        @Override
        public void handleEvent(Event e) {
          // Apply value on pressing enter
          if (e.character == SWT.CR) {
            // applyValue(false) only succeeds after an accepted keystroke. In that case the Enter
            // event is cancelled and its type set to None, so nothing else handles it.
            if (applyValue(false)) {
              e.doit = false;
              e.type = SWT.None;
            }
          } else if (isValidKey(e)) {
              // Arrow, Home and End keys count as accepted too, so moving the cursor alone also
              // blocks refresh.
              blockTextRefresh = true;
          }
        }
      });
    }

    focusFilter = new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The filter sees FocusOut for every widget on the display, so it checks that the event
        // belongs to this field.
        if (event.widget == text) {
          blockTextRefresh = false;
          if (!getRow().isTextEditable()) {
            text.clearSelection();
          }
          // Remember the value before the focus is lost
          valueBeforeFocusLost = text.getText();
          // The typed text is saved before refresh replaces it with the row's value;
          // applyValue(true) can restore it later.
          refresh();
        } else {
          valueBeforeFocusLost = null;
        }
      }
    };

    text.getDisplay().addFilter(SWT.FocusOut, focusFilter);

    text.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Select the text asynchronously after the focus change
        e.widget.getDisplay().asyncExec(() -> selectText());
      }
    });
  }

  @Override
  public void refresh() {
    // Uses text without a null check, so createText must have run before the first refresh.
    if (!blockTextRefresh && !text.isDisposed()) {
      text.setText(getRow().getStringValue());
      text.setEnabled(getRow().isEnabled());
      selectText();
    }
    super.refresh();
  }

  protected boolean applyValue(boolean canceled) {
    // Returns false when nothing has been typed and the call is not a cancel; a cancel always goes
    // on and writes a value.
    if (!blockTextRefresh && !canceled) {
      return false;
    }

    // Use the value remembered before the focus was lost, if there is one
    String newValue;
    if (canceled && valueBeforeFocusLost != null) {
      newValue = valueBeforeFocusLost;
    } else {
      newValue = text.getText();
    }

    getRow().setStringValue(newValue);
    updateToolState(text);

    // Shows the value the row actually stored, which may differ from what was typed.
    text.setText(getRow().getStringValue());
    blockTextRefresh = false;

    return true;
  }

  private void selectText() {
    // Only select the text while it has the focus
    if (!text.isDisposed() && text == text.getDisplay().getFocusControl()) {
      text.selectAll();
    }
  }

  /**
   * Filters digits, white spaces, signs, separators and navigation keys.
   */
  public static boolean isValidKey(Event event) {
    char character = event.character;
    int keyCode = event.keyCode;
    boolean isNavigation = keyCode == SWT.ARROW_RIGHT
        || keyCode == SWT.ARROW_LEFT
        || keyCode == SWT.HOME
        || keyCode == SWT.END
        || keyCode == SWT.BS
        || keyCode == SWT.DEL;
    // Uses non-short-circuit |, so every test is evaluated. For example '7', '-' and ',' pass, 'e'
    // fails, and Delete passes through its keyCode.
    return Character.isDigit(character) | Character.isWhitespace(character)
        | character == '-' | character == '+' | character == ',' | character == '.' | isNavigation;
  }

  @Override
  public void registerControls(ITargetToolDispatcher dispatcher) {
    super.registerControls(dispatcher);
    // Add the text control because it can have focus
    registerWithMouseDriver(text, dispatcher);
  }

  @Override
  public void dispose() {
    // The filter is removed via the current display, so this must run on the UI thread.
    Display.getCurrent().removeFilter(SWT.FocusOut, focusFilter);
    super.dispose();
    if (!text.isDisposed()) {
      unregisterWithMouseDriver(text);
      text.dispose();
    }
  }

  public void setValueBeforeFocusLost(String valueBeforeFocusLost) {
    this.valueBeforeFocusLost = valueBeforeFocusLost;
  }

  @Override
  public boolean setFocus() {
    return text.isDisposed() ? false : text.setFocus();
  }

}
