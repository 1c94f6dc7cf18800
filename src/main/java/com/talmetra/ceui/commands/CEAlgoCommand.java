package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgoAttributes;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.wizards.CEAlgoWizard;
import com.talmetra.ceui.wizards.CEAlgoWizardDialog;
import com.talmetra.ceui.wizards.CEAlgoWizardPage;

import java.util.Collection;
import java.util.List;

import org.corebounce.rcp.Activator;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Event;

/**
 * Base for commands that run an algorithm either through a wizard or directly without UI.
 * Subclasses supply the attributes and create a new algorithm on each call.
 */
public abstract class CEAlgoCommand<AT extends ICEAlgoAttributes, AL extends ICEAlgorithm<AT>> extends
    CEAbstractCommand {
    public enum Mode {
        /** Run as batch (no UI). */
        BATCH,
        /** Show interactive UI, non-modal progress. */
        INTERACTIVE_NON_MODAL,
        /** Show interactive UI, modal progress. */
        INTERACTIVE_MODAL,
    }

    private static final Log log = Activator.getDefault().log;

    private final boolean showUI;
    private final boolean modal;
    private final boolean cancelable;
    private final String undoLabel;

    /**
     * Do not show cancel button in wizard, default operation mode is {@link Mode#INTERACTIVE_MODAL}
     * without Undo/Redo support.
     */
    public CEAlgoCommand() {
        this(Mode.INTERACTIVE_MODAL); // default: show modal UI
    }

    /**
     * Do not show cancel button in wizard, default operation mode depends on mode parameter.
     * 
     * @param mode Interactive mode or batch mode.
     */
    public CEAlgoCommand(
        final Mode mode) {
        this(mode, false); // default: no cancel button
    }

    /**
     * Determine interactive mode, modal/nonmodal operation in case of interactive mode and
     * cancelability of the operation.
     * 
     * @param mode Interactive mode or batch mode.
     * @param cancelable Show/hide cancel button in interactive mode. Has no effect for batch mode.
     */
    public CEAlgoCommand(
        final Mode mode,
        final boolean cancelable) {
        this(mode, cancelable, null);
    }

    /**
     * Do not show cancel button in wizard, operation mode depends on mode parameter with Undo/Redo
     * support.
     * 
     * @param mode Interactive mode or batch mode.
     * @param undoLabel Undo/Redo label. If null, the operation won't be undoable.
     */
    public CEAlgoCommand(
        final Mode mode,
        final String undoLabel) {
        this(mode, false, undoLabel); // default: no cancel button
    }

    /**
     * Determine interactive mode, modal/nonmodal operation in case of interactive mode,
     * cancelability of the operation and Undo/Redo support.
     * 
     * @param mode Interactive mode or batch mode.
     * @param cancelable Show/hide cancel button in interactive mode. Has no effect for batch mode.
     * @param undoLabel Undo/Redo label. If null, the operation won't be undoable.
     */
    public CEAlgoCommand(
        final Mode mode,
        final boolean cancelable,
        final String undoLabel) {
        // BATCH, and also a null mode, leaves showUI and modal both false. INTERACTIVE_NON_MODAL
        // shows the UI but is not modal.
        this.showUI = mode == Mode.INTERACTIVE_MODAL || mode == Mode.INTERACTIVE_NON_MODAL;
        this.modal = mode == Mode.INTERACTIVE_MODAL;
        this.cancelable = cancelable;
        this.undoLabel = undoLabel;
    }

    @Override
    public void execute(final Event event, final CEModel model) {
        if (showUI) {
            // The wizard gets its own algorithm instance from createAlgorithm(), separate from the
            // batch path.
            final CEAlgoWizard<AT, AL> wizard = new CEAlgoWizard<AT, AL>(model,
                getInitialAttributes(), getDefaultAttributes(), getPresetAttributes(),
                createAlgorithm(), getName(), getDescription(), modal, cancelable);
            final CEAlgoWizardDialog dialog = new CEAlgoWizardDialog(getShell(), wizard, undoLabel);
            // create() must come before getButton(), because the dialog's buttons do not exist
            // until its contents are created.
            dialog.create();
            // When the wizard does not run modally, Finish and Cancel are relabelled Apply and
            // Close.
            if (!wizard.runModal()) {
                dialog.getButton(IDialogConstants.FINISH_ID).setText(I18N.APPLY.value());
                dialog.getButton(IDialogConstants.CANCEL_ID).setText(I18N.CLOSE.value());
            }
            // The dialog is handed to the attributes before open(), which blocks until the dialog
            // closes.
            wizard.getAttributes().setWizardDialog(dialog);
            dialog.open();
        } else {
            // Batch order is init, loadParams on the current selection, run, finish, dispose. Any
            // exception is logged as a warning and skips the remaining steps, except dispose.
            try {
                final AL algo = createAlgorithm();
                try {
                    algo.init(model);
                    algo.loadParams(model.getSelectionProvider().getSelectedObjectsSet(),
                        getInitialAttributes());
                    // The progress dialog runs the algorithm forked and always cancelable, whatever
                    // the cancelable field says.
                    new ProgressMonitorDialog(getShell()).run(true, true, algo);
                    algo.finish();
                } finally {
                    algo.dispose();
                }
            } catch (Exception error) {
                log.warning(error);
            }
        }
    }

    /**
     * Create wizard page that should be added to a wizard combining multiple algorithm pages.
     * 
     * @param pageName Unique page name used for switching.
     * @return Unique wizard page object.
     */
    public IWizardPage createPage(
        final String pageName) {
        // The page gets only initial and default attributes, no presets.
        return new CEAlgoWizardPage<AT>(getInitialAttributes(), getDefaultAttributes(), pageName);
    }

    /**
     * Execute command with parameters passed.
     * 
     * @param model The current model.
     * @param monitor The current progress monitor.
     * @param generate The current set of selected generates, null if selection is to be used.
     * @param parameters The parameters to set.
     */
    public void execute(
        final CEModel model,
        final IProgressMonitor monitor,
        final Collection<?> generate,
        final AT parameters) {
        // A null generate falls back to the current selection, and null parameters fall back to
        // the initial attributes. The algorithm runs on the caller's thread with the given
        // monitor. Failures are logged and not rethrown.
        try {
            final AL algorithm = createAlgorithm();
            try {
                algorithm.init(model);
                algorithm.loadParams(generate != null ? generate : model.getSelectionProvider()
                    .getSelectedObjectsSet(), parameters != null ? parameters
                    : getInitialAttributes());
                algorithm.run(monitor);
                algorithm.finish();
            } finally {
                algorithm.dispose();
            }
        } catch (Exception error) {
            log.warning(error);
        }
    }

    /**
     * Get the initial attributes shown in the wizard.
     * 
     * @return The wanted initial attributes.
     */
    protected abstract AT getInitialAttributes();

    /**
     * Get the default attributes that can be choosen using a button in the wizard. This will either
     * reset the current page (single page command) or all pages (analyze, generate command).
     * 
     * @return The wanted default attributes.
     */
    protected abstract AT getDefaultAttributes();

    /**
     * Get the preset attributes, that will be shown as a menu button in the wizard. Each preset
     * item can be choosen and will either reset the current page (single page command) or all pages
     * (analyze, generate command). Preset names must be unique! The default implementation returns
     * null, i.e. no preset list will be added to the UI.
     * 
     * @return The wanted preset attributes.
     */
    protected List<AT> getPresetAttributes() {
        return null;
    }

    /**
     * Factory method creating the algorithm to be executed using the current attributes. Depending
     * on its type it is executed in the wizard or as stand alone algorithm.
     * 
     * @return The algorithm to be executed.
     */
    protected abstract AL createAlgorithm();
}
