/*
 * Inspects a camera bookmark by building an editable name field, a small 3D preview and the
 * bookmark's field widgets, all in one two-column grid. createInputFields registers the inspector
 * as a state listener on the bookmark, and disposeInspectorAdapter removes it. updatedInput puts
 * the bookmark back on the preview camera and refreshes the name text. A name edit is committed on
 * Enter or on focus loss through the bookmark's parent collection, which then stores itself to
 * preferences. A multi-selection proxy gets a disabled name field and no preview.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.I18N;

import java.util.Collections;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.inspectors.MultiAdaptableObjectProxy;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

public class BookmarkInspector extends ViewportPreviewInspector {

    /**
     * Stays null when the input is not a Bookmark, such as a multi-selection proxy; the preview
     * and the state listener are then skipped.
     */
    C3DBookmarks.Bookmark b = null;
    Text textName = null;
    CLabel nameLabel = null;
    boolean multiSelection = false;

    @Override
    protected Layout createLayout() {
        // The cast relies on the superclass layout being a GridLayout.
        GridLayout layout = (GridLayout) super.createLayout();
        layout.numColumns = 2;
        return layout;
    }

    @Override
    protected void createInputFields(final Composite parent, final IAdaptableObject input, final IControlCallback controlCallback) {
        if (input instanceof C3DBookmarks.Bookmark) {
            b = (C3DBookmarks.Bookmark) input;
            b.addStateListener(this);
        }

        // Replaces the parent's layout with two equal-width columns and no margins or vertical
        // spacing.
        final GridLayout gridLayout = new GridLayout(2, true);
        gridLayout.marginHeight = 0;
        gridLayout.marginTop = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.verticalSpacing = 0;
        parent.setLayout(gridLayout);

        // add name field
        createNameLabel(input, parent);

        // create a small 3D preview of the bookmark
        if (b != null) {
            C3DCameras.Camera c = b.getParentCamera();
            // A bookmark without a parent camera is previewed through the model's default
            // perspective camera.
            if (c == null) {
                c  = (C3DCameras.Camera) CEModelProvider.getDefault().getCurrentModel().getUI().getCameras().get(C3DCameras.Defaults.Perspective.name());
            }
            createCanvas3D(parent, b, c, null);
        }

        // Field widgets are added last, so they follow the name row and the preview in the grid.
        BookmarkAdapterFactory.createInputFields(parent, input, controlCallback);
    }

    private void createNameLabel(final IAdaptableObject input, final Composite parent) {

        nameLabel = new CLabel(parent, SWT.NONE);
        nameLabel.setText(I18N.NAME.value());
        GridData gridData = fillHorizontal(1);
        nameLabel.setLayoutData(gridData);

        textName = new Text(parent, SWT.NONE);
        textName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
        textName.setBackground(ColorRegistry.getForeground1Color());

        // A proxy input marks a multi-selection, which later disables the name field.
        if (input instanceof MultiAdaptableObjectProxy) {
            ((MultiAdaptableObjectProxy) input).getLeadObject();
            multiSelection = true;
        }

        textName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                trySetName();
            }
        });
        textName.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                trySetName();
            }
        });

        // Fills the field once the listeners are in place.
        setLabelText();
    }

    private void setLabelText() {
        String title = ""; //$NON-NLS-1$
        if (b != null) {
            title = b.getName();
        }
        // With no bookmark the text is only the multi-selection suffix.
        if (multiSelection) {
            title += I18N._MULTIPLE_SELECTED.value();
        }
        textName.setText(title);
        textName.setEnabled(!multiSelection);
    }

    @Override
    protected void updatedInput() {
        // Without a preview canvas neither the camera nor the name text is refreshed.
        if (canvasUI.get() == null) {
            return;
        }

        // restore camera
        ((C3DOnscreen) canvasUI.get()).getC3DContext().getCamera().set(b);

        setLabelText();
    }

    @Override
    public void disposeInspectorAdapter() {
        // The listener is removed before the superclass disposal runs.
        if (b != null) {
            b.removeStateListener(this);
        }
        super.disposeInspectorAdapter();
    }

    /**
     * Renames only when the new name is non-empty, differs from the old one and is not already a
     * state in the parent collection; otherwise the old name is put back. For example, renaming
     * "A" to an existing "B" restores "A".
     */
    private void trySetName() {
        String oldName = b.getName();
        String newName = textName.getText();

        if (newName.length() > 0 && !b.getParent().hasState(newName) && !oldName.equals(newName)) {
            b.getParent().rename(oldName, newName);
            // Saves the renamed collection so the new name persists.
            b.getParent().storeToPreferences();
        } else {
            textName.setText(oldName);
        }
    }
    
    /**
     * Builds the bookmark's field widgets group by group.
     */
    private static final class BookmarkAdapterFactory {
        /**
         * Creates the input fields for the given input object in a new group for each array of FieldInfos
         * 
         * @param parent The widget's parent.
         * @param input The input object with the data to display.
         */
        private static void createInputFields(final Composite parent, final IAdaptableObject input, final IControlCallback controlCallback) {

            // The input must be a C3DBookmarks.Bookmark, or a multi-selection proxy whose lead object is one, because of this cast.
            final Object source = input instanceof MultiAdaptableObjectProxy ? ((MultiAdaptableObjectProxy) input).getLeadObject() : input;
            // Groups are read from the lead object for a proxy input, while the widgets are bound
            // to the input itself.
            final FieldInfo[][] groups = ((C3DBookmarks.Bookmark) source).getAdaptableGroups();
            final int length = groups.length;
            for (int i = 0; i < length; i++) {
                createInputFieldsForGroup(groups[i], parent, input, controlCallback);
                // Separators go only between groups, so three groups get two separators.
                if (i != length - 1) {
                    createSeparator(parent);
                }
            }
        }

        private static void createInputFieldsForGroup(final FieldInfo[] group, final Composite parent, final IAdaptableObject input,
                final IControlCallback controlCallback) {

            for (int i = 0; i < group.length; i++) {
                final FieldInfo info = group[i];
                // Null entries in a group are skipped without leaving an empty cell.
                if (null != info) {
                    // always create a boolean as toggle button
                    ObjectAdapterFactory.createInputFields(parent, input, controlCallback, true, ObjectAdapterFactory.BOOLEAN_WIDGET.TOGGLE,
                            ObjectAdapterFactory.TEXT_STYLE.GREY_BCKGRD_NO_BORDER, Collections.singleton(info.getField()));
                }
            }
        }
        
        /**
         * Creates a horizontal colored separator panel.
         * 
         * @param parent The widget's parent.
         */
        private static void createSeparator(Composite parent) {
            // Makes the separator span three grid rows.
            final GridData layoutData = (GridData) SWTUtilities.createColoredSeparator(parent, SWT.HORIZONTAL, 3).getLayoutData();
            layoutData.verticalSpan = 3;
        }
    }
}
