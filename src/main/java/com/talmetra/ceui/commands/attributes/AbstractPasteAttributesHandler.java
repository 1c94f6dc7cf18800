package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cemodel.AttributeOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.Arrays;
import java.util.List;

import org.corebounce.inspectors.InspectorInput;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A handler for pasting attributes from the clipboard.
 *
 * @param <T>
 *            the object type that provides the attributes
 */
public abstract class AbstractPasteAttributesHandler<T extends IAttributeSourceProvider> extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final InspectorInput<T> input = (InspectorInput<T>) HandlerUtil.getVariable(event, "org.corebounce.inspectors.input");

        // Every selected object is a paste target, but only the one from getObject decides the
        // model, the transfer and the operation name.
        final List<T> list = Arrays.asList((T[]) input.getObjects(null));
        final T object = getObject(input);

        // With no targets, or a reference object that cannot supply a model, there is nothing to
        // paste into.
        if (list.size() == 0 || !(object instanceof ICEModelProvider)) {
            return null;
        }

        final CEModel model = ((ICEModelProvider) object).getModel();

        final Shell shell = HandlerUtil.getActiveShell(event);
        final Clipboard clipboard = new Clipboard(shell.getDisplay());
        try {
            final AttributesTransfer<?> transfer = getTransfer(object);

            @SuppressWarnings("unchecked")
            final List<AttributesTransfer.IAttributeList<T>> data = (List<AttributesTransfer.IAttributeList<T>>) clipboard.getContents(transfer);
            if (data == null) {
                return null;
            }

            // The old map is built before any attribute is set and the new one after;
            // changeAttributes gets both as the before and after state.
            final CEObjectAttributeMap oldAttributeMap = new CEObjectAttributeMap(list, model.getAttributeMap());

            // Every clipboard list is applied to every target: two lists and three targets give
            // six setAttributes calls, and a later list can overwrite an earlier one.
            for (final AttributesTransfer.IAttributeList<T> attributeList : data) {
                // apply the attributes to each object
                for (final T dropTarget : list) {
                    attributeList.setAttributes(dropTarget);
                }
            }

            final CEObjectAttributeMap newAttributeMap = new CEObjectAttributeMap(list, model.getAttributeMap());

            // update the attributes for all objects
            AttributeOperations.changeAttributes(OperationManager.OP.COMMIT, model, oldAttributeMap, newAttributeMap, getOperationName(object));
        } finally {
            // Disposed on every path, including the early return when the clipboard holds no data.
            clipboard.dispose();
        }

        return null;
    }

    public void setEnabled(final Object evaluationContext) {
        final InspectorInput<T> input = (InspectorInput<T>) HandlerUtil.getVariable(evaluationContext, "org.corebounce.inspectors.input");
        final T object = getObject(input);
        final AttributesTransfer<?> transfer = getTransfer(object);

        final Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            final TransferData[] types = clipboard.getAvailableTypes();
            // Enabled only when a transfer exists and the clipboard currently offers one of its
            // formats; the subclass check runs last.
            setBaseEnabled(transfer != null && Arrays.stream(types).anyMatch(transfer::isSupportedType) && isEnabled(object));
        } finally {
            clipboard.dispose();
        }
    }

    /**
     * Subclasses may override this to pick which object of the input serves as the reference
     * object.
     */
    protected T getObject(final InspectorInput<T> input) {
        return input.getObject();
    }

    /**
     * Checks whether the paste operation is enabled.
     *
     * @param object
     *            the object to paste the attributes into
     * @return <code>true</code> if the operation is enabled otherwise <code>false</code>
     */
    protected boolean isEnabled(final T object) {
        // By default any object accepts a paste.
        return true;
    }

    /**
     * Gets the transfer for getting the clipboard data.
     *
     * @param object
     *            the object to paste the attributes into
     * @return
     *            the attribute transfer that retrieves the data from the clipboard
     */
    protected abstract AttributesTransfer<?> getTransfer(final T object);

    /**
     * Returns the operation name used for undo/redo.
     *
     * @param object
     *            the object to paste the attributes into
     * @return
     *            the operation name
     */
    protected abstract String getOperationName(final T object);
}
