/*
 * A dialog that lets the user either pick an existing object set from a table to update, or type a
 * name for a new set to add. The table selection listener, the text field's focus and modify
 * listeners and validateInput all write the shared fields setAction, selectedObjectSet and
 * newSetName, and relabel the single add/update button. Callers read those fields through the
 * getters once the dialog returns ADD_UPDATE_BUTTON_CODE. If the typed name matches an existing
 * set, the dialog switches to UPDATE and selects that row. If the name fails the non-empty check,
 * the dialog shows an error and disables the button.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEObjectSet;
import com.talmetra.cemodel.CEObjectSets;

import org.corebounce.ui.InputVerifiers;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * A {@link Dialog} that gathers the input to create a new
 * {@link CEObjectSet} in the {@link CEObjectSets}, or to modify an
 * existing one.
 *
 */

public class AddUpdateObjectSetDialog extends Dialog {

    /**
     * UPDATE means selectedObjectSet is the target; ADD means newSetName names the set to create.
     */
    public enum SetAction {
        UPDATE, ADD
    }

    private CEObjectSets sets;
    /**
     * Starts as ADD to match the initial button label and the suggested name in the text field.
     */
    private SetAction setAction = SetAction.ADD;
    private CEObjectSet selectedObjectSet;
    /**
     * Mirrors the text field's content on every edit, so getNewSetName can answer without reading
     * the widget.
     */
    private String newSetName;

    private TableViewer objectSetTableViewer;
    private Text newSetText;
    private Label errorMessageLabel;
    private Button addUpdateButton;
    /**
     * Holds a single non-empty check whose message names the sets label; validateInput skips
     * validation if this is null.
     */
    private IInputValidator validator;

    /** The button id for add / update button */
    public static final int ADD_UPDATE_BUTTON_CODE = 1024;

    private static final String UPDATE = I18N.UPDATE.value();
    private static final String ADD = I18N.ADD.value();
    private static final String NAME_ = I18N.NAME_.value();

    /**
     * Constructs a new {@link AddUpdateObjectSetDialog}.
     *
     * @param parent
     *            parent shell
     * @param sets
     *            the {@link CEObjectSets} model
     */
    public AddUpdateObjectSetDialog(Shell parent, CEObjectSets sets) {
        super(parent);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.sets = sets;
        this.validator = InputVerifiers.newValidator(new VerifyListener[] { InputVerifiers.nonEmpty(
            com.talmetra.cemodel.I18N.setsLabel_MUST_HAVE_A_NAME.value(new Object[] { sets.getSetsLabel() })) });
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        getShell().setText(I18N.ADD_UPDATE_sets_getSetLabel.value(sets.getSetLabel()));

        Composite area = (Composite) super.createDialogArea(parent);

        // FillLayout makes the scrolled composite take the whole dialog area.
        area.setLayout(new FillLayout());
        ScrolledComposite scrolledComposite = new ScrolledComposite(area, SWT.V_SCROLL | SWT.H_SCROLL);

        Composite container = createContainerComposite(scrolledComposite);

        createUpdateSetBlock(container);

        createNewSetBlock(container);

        // Content is set after both blocks are built. With expansion on and a 240x300 minimum,
        // scrollbars appear only when the area is smaller than that.
        scrolledComposite.setContent(container);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        scrolledComposite.setMinSize(240, 300);

        return parent;
    }

    private Composite createContainerComposite(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Two columns hold the name label and text field side by side; every other row spans both.
        GridLayout layoutOuter = new GridLayout(2, false);
        layoutOuter.marginWidth = 15;
        layoutOuter.marginHeight = 15;
        layoutOuter.horizontalSpacing = 5;
        layoutOuter.verticalSpacing = 10;
        container.setLayout(layoutOuter);
        return container;
    }

    private void createUpdateSetBlock(Composite container) {
        Label updateExistingSetLabel = new Label(container, SWT.NONE);
        updateExistingSetLabel.setText(I18N.UPDATE_EXISTING_sets_getSetLabel.value(sets.getSetLabel()));
        updateExistingSetLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

        Composite c = new Composite(container, SWT.NONE);
        // Spans two columns and two rows and grabs extra space both ways, so the table grows when
        // the resizable dialog is enlarged.
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2));
        TableColumnLayout tcl = new TableColumnLayout();
        c.setLayout(tcl);

        objectSetTableViewer = new TableViewer(c, SWT.BORDER |
            SWT.FULL_SELECTION);
        final Table table = objectSetTableViewer.getTable();
        table.setLinesVisible(false);
        table.setHeaderVisible(false);

        table.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                addUpdateButton.setText(UPDATE);
                setAction = SetAction.UPDATE;
                // Maps the row index straight into sets.getObjectSets(). This relies on the
                // viewer's input being that same array, shown in order with no sorter or filter.
                selectedObjectSet = sets.getObjectSets()[table.getSelectionIndex()];
                // Re-enables the button, which an earlier validation error may have disabled.
                if (selectedObjectSet != null) {
                    addUpdateButton.setEnabled(true);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // do nothing
            }
        });

        objectSetTableViewer.setContentProvider(ArrayContentProvider.getInstance());
        TableViewerColumn nameColumn = new TableViewerColumn(objectSetTableViewer, SWT.CENTER);
        // Weight 2 with a 200-pixel minimum; as the only column, it takes the full table width.
        tcl.setColumnData(nameColumn.getColumn(), new ColumnWeightData(2,
            200));

        nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                CEObjectSet set = (CEObjectSet) element;
                return set.getName();
            }
        });

        objectSetTableViewer.setInput(sets.getObjectSets());
    }

    private void createNewSetBlock(Composite container) {
        Label addAsNewLabel = new Label(container, SWT.NONE);
        GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
        gridData.verticalIndent = 15;
        addAsNewLabel.setText(I18N.ADD_AS_NEW_sets_getSetLabel.value(sets.getSetLabel()));
        addAsNewLabel.setLayoutData(gridData);

        Label newSetLabel = new Label(container, SWT.NONE);
        GridData newSetLabelData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
        newSetLabel.setText(NAME_);
        newSetLabel.setLayoutData(newSetLabelData);

        newSetText = new Text(container, SWT.SINGLE | SWT.BORDER);
        newSetName = getNewSelectionName();
        // Set before the modify listener is attached, so the initial value does not run
        // validateInput while addUpdateButton is still null.
        newSetText.setText(newSetName);
        newSetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Focusing the field switches to ADD and clears the selection. It then validates, which
        // flips back to UPDATE if the current text names an existing set.
        newSetText.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusGained(FocusEvent e) {

                addUpdateButton.setText(ADD);
                setAction = SetAction.ADD;
                selectedObjectSet = null;
                validateInput();
            }

        });
        newSetText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                newSetName = newSetText.getText();
                validateInput();
            }
        });

        // WRAP lets long validator messages break across lines within the two spanned columns.
        errorMessageLabel = new Label(container, SWT.WRAP);
        errorMessageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2,
            1));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // Passing true makes this the default button, so Enter triggers it; it starts labelled ADD
        // to match setAction.
        addUpdateButton = createButton(
            parent,
            ADD_UPDATE_BUTTON_CODE,
            ADD,
            true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    private String getNewSelectionName() {
        // The default set name plus a trailing space is passed, together with all current set
        // names, to TextUtilities.makeUniqueByNumber, whose result becomes the suggested new name.
        String setDefaultName = sets.getDefaultSetName() + " ";
        return TextUtilities.makeUniqueByNumber(setDefaultName, sets.getNames());
    }

    /**
     * Sets (overwrites / overlays potentially already displayed) error message
     * label in the info text area. If only this is set, previous info text
     * informations will disappear.
     *
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        // A null message means valid, so the label is hidden and the button enabled. An empty name
        // yields the validator's message, so the label is shown and the button disabled.
        boolean hasError = errorMessage != null;
        errorMessageLabel.setEnabled(hasError);
        errorMessageLabel.setVisible(hasError);
        addUpdateButton.setEnabled(!hasError);

        if (this.errorMessageLabel != null && !this.errorMessageLabel.isDisposed()) {
            // For a null message, " \n " replaces the old text while keeping two lines of label
            // height, so the layout does not jump.
            this.errorMessageLabel.setText(
                errorMessage == null ? " \n " : errorMessage); // to disable the
                                                               // old info
                                                               // message
        }
        // Forces an immediate repaint so the message change shows while the user is still typing.
        errorMessageLabel.getParent().update();
    }

    /**
     * Validates input from the dialog according to changes in the text box.
     */
    protected void validateInput() {
        String errorMessage = null;
        String inputText = newSetText.getText();
        if (validator != null) {
            errorMessage = validator.isValid(inputText);
        }
        setErrorMessage(errorMessage);
        // if errorMessage is null, the inputText is fine
        if (errorMessage == null) {
            // Only a valid name is looked up. A hit selects its table row and switches to UPDATE,
            // so typing an existing name updates that set instead of adding a second one with the
            // same name.
            CEObjectSet existingSet = sets.getObjectSet(inputText);

            if (existingSet == null) {
                objectSetTableViewer
                    .setSelection(StructuredSelection.EMPTY);
                setAction = SetAction.ADD;
                addUpdateButton.setText(ADD);
            }else {
                objectSetTableViewer.setSelection(new StructuredSelection(existingSet));
                selectedObjectSet = existingSet;
                setAction = SetAction.UPDATE;
                addUpdateButton.setText(UPDATE);

            }

        }
    }

    /**
     * Set when a row is selected or when the typed name matches an existing set; focusing the text
     * field clears it.
     */
    public CEObjectSet getSelectedObjectSet() {
        return selectedObjectSet;
    }

    public AddUpdateObjectSetDialog.SetAction getSetAction() {
        return setAction;
    }

    public String getNewSetName() {
        return newSetName;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // The superclass handles the cancel id; the custom id is not one it acts on, so the return
        // code is set and the dialog closed here.
        super.buttonPressed(buttonId);
        if (ADD_UPDATE_BUTTON_CODE == buttonId) {
            setReturnCode(ADD_UPDATE_BUTTON_CODE);
            close();
        }
    }
}
