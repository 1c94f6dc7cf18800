package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

import org.corebounce.inspectors.InspectorInput;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A handler for copying attributes to the clipboard.
 *
 * @param <T>
 *            the object type that provides the attributes
 */
public abstract class AbstractCopyAttributesHandler<T extends IAttributeSourceProvider> extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // The cast is unchecked, so the concrete type T is only checked when the object is used.
        final InspectorInput<IAttributeSourceProvider> input = (InspectorInput<IAttributeSourceProvider>) HandlerUtil
                .getVariable(event, "org.corebounce.inspectors.input");

        // Only one object is copied; setEnabled keeps the command disabled unless the input holds
        // exactly one object.
        final T object = (T) input.getObject();
        final AttributesTransfer.IAttributesProvider<?> provider = createAttributesProvider(object, event);
        // A null provider means there is nothing to copy, so the clipboard is left as it is.
        if (provider == null) {
            return null;
        }

        final Shell shell = HandlerUtil.getActiveShell(event);
        final Clipboard clipboard = new Clipboard(shell.getDisplay());
        try {
            // The subclass's type selects the shared transfer instance, and so the clipboard
            // format the provider is written under.
            clipboard.setContents(new Object[] { provider }, new Transfer[] { AttributesTransfer.getInstance(getType(event)) });
        } finally {
            // The clipboard holds native resources and is disposed on every path, even when
            // setContents throws.
            clipboard.dispose();
        }
        return null;
    }

    public void setEnabled(final Object evaluationContext) {
        final InspectorInput<IAttributeSourceProvider> input = (InspectorInput<IAttributeSourceProvider>) HandlerUtil
                .getVariable(evaluationContext, "org.corebounce.inspectors.input");

        // we can only copy from one object at a time
        if (input.size() == 1) {
            final T object = (T) input.getObject();
            setBaseEnabled(isEnabled(object, evaluationContext));
        } else {
            setBaseEnabled(false);
        }
    }

    /**
     * Checks whether the copy operation is enabled.
     *
     * @param object
     *            the object whose attributes we copy from
     * @param evaluationContext
     *            the evaluation context to provide auxiliary info, like selected tabs
     * @return <code>true</code> if the operation is enabled otherwise <code>false</code>
     */
    protected abstract boolean isEnabled(T object, Object evaluationContext);

    /**
     * Creates the attributes for a given object.
     *
     * @param object
     *            the object whose attributes should be copied
     * @param event
     *            the execution event
     * @return
     * 			  the attributes provider to be copied
     */
    protected abstract AttributesTransfer.IAttributesProvider<?> createAttributesProvider(T object, ExecutionEvent event);

    /**
     * Must return the same type the matching paste handler reads, or the copied data is never
     * found.
     */
    protected abstract AttributesTransfer.Type getType(ExecutionEvent event);
}
