package com.talmetra.ceui;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.dialogs.AboutDialog;

/**
 * The about dialog.
 * 
 */
public class CEAboutDialog extends AboutDialog {

    private Composite dialogAreaReference;

    private static final int IMAGE_WIDTH = 171;
    private static final int BUTTON_AREA_HEIGHT = 225;

    /**
     * Constructor.
     * 
     * @param parentShell
     *            the parent shell
     */
    public CEAboutDialog(Shell parentShell) {
        super(parentShell);
        
        // delivers the product specific parts for the about dialog
        System.setProperty("APP_COPYRIGHT", I18N.COPYRIGHT.value());
        System.setProperty("APP_INSTALL_DETAILS", I18N.INSTALL_DETAILS.value());
        
    }

    @Override
    protected Point getInitialSize() {
        Point defaultSize = super.getInitialSize();
        // Width can only shrink, to the image plus 80 characters. For example, 80 chars at 7 px
        // each gives a cap of 171 + 560 = 731.
        int errorTextWidth = convertWidthInCharsToPixels(80);
        int unchangedWidth = IMAGE_WIDTH + errorTextWidth;
        if (unchangedWidth < defaultSize.x) {
            defaultSize.x = unchangedWidth;
        }

        // If no StyledText is found the helper returns -1, giving a height of 224.
        defaultSize.y = BUTTON_AREA_HEIGHT + getStyledTextHeight(dialogAreaReference);
        return defaultSize;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Kept for getInitialSize, which JFace calls after the dialog area exists.
        dialogAreaReference = parent;
        return super.createDialogArea(parent);
    }

    /*
     * Searches the children depth-first and descends into the first
     * Composite found.
     * 
     * @return the height of the first StyledText widget found, or -1
     */
    private int getStyledTextHeight(Composite parentControl) {
        for (Control aChild : parentControl.getChildren()) {
            if (aChild instanceof StyledText) {
                return aChild.getBounds().height;
            }

            if (aChild instanceof Composite) {
                // The result from the first Composite is returned as-is, even -1; later siblings
                // are not searched.
                return getStyledTextHeight((Composite) aChild);
            }
        }
        return -1;
    }
}
