/*
 * Adds a new object attribute by finding the ObjectAttributeInspector among the command's
 * inspector adapters and running an ADD row action on its attribute list. When no such inspector
 * is present, the command does nothing.
 */
package com.talmetra.ceui.commands.attributes;

import com.talmetra.ceui.inspectors.ObjectAttributeInspector;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddObjectAttributeHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final ObjectAttributeInspector inspector = CopyObjectAttributesHandler.findInstance(HandlerUtil.getVariable(event, "org.corebounce.inspectors.adapters"), ObjectAttributeInspector.class);
        if (inspector == null) {
            return null;
        }

        // The action is built on the inspector's current attribute list with no row given and is
        // run at once, inside this call.
        final ObjectAttributeInspector.RowAction<?> action = new ObjectAttributeInspector.RowAction<>(inspector.getAttributeList(), null, ObjectAttributeInspector.Operation.ADD);
        action.run();
        return null;
    }

}
