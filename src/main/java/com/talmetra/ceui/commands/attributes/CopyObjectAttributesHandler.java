/*
 * Copies the mutable attribute rows shown in the object attribute inspector to the clipboard under
 * the OBJECT_ATTRIBUTES transfer. The base handler asks isEnabled before execution, then calls
 * createAttributesProvider and hands the provider to the transfer. The transfer calls
 * createAttributes once for the provider's single list and keeps the resulting name, type and
 * value snapshot in memory for a later paste.
 */
package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.cemodel.AttributeRow;
import com.talmetra.ceui.inspectors.ObjectAttributeInspector;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Copies the object attributes to the clipboard to be pasted onto other objects.
 */
public class CopyObjectAttributesHandler extends AbstractCopyAttributesHandler<IAttributeSourceProvider> {

    @Override
    protected AttributesTransfer.IAttributesProvider<?> createAttributesProvider(final IAttributeSourceProvider object, final ExecutionEvent event) {
        // Without an object attribute inspector among the adapters, null is returned and the base
        // handler leaves the clipboard untouched.
        final ObjectAttributeInspector inspector = findInstance(HandlerUtil.getVariable(event, "org.corebounce.inspectors.adapters"), ObjectAttributeInspector.class);
        return inspector != null ? new ObjectAttributesProvider(object, inspector.getRows()) : null;
    }

    @Override
    protected boolean isEnabled(final IAttributeSourceProvider object, final Object evaluationContext) {
        final Object inspectors = HandlerUtil.getVariable(evaluationContext, "org.corebounce.inspectors.adapters");
        final ObjectAttributeInspector inspector = findInstance(inspectors, ObjectAttributeInspector.class);
        // Enabled only when the inspector exists and shows at least one row.
        return inspector != null && inspector.getRows().size() > 0;
    }

    @Override
    protected AttributesTransfer.Type getType(final ExecutionEvent event) {
        return AttributesTransfer.Type.OBJECT_ATTRIBUTES;
    }

    /**
     * Returns the first element of the adapters list that is an instance of type, cast to it, or
     * null when adapters is not a List or holds no match. For example, the list [A, inspector]
     * with type ObjectAttributeInspector yields the second element.
     */
    public static <T> T findInstance(final Object adapters, final Class<T> type) {
        if (adapters instanceof List<?>) {
            return ((List<?>) adapters).stream().filter(type::isInstance).findFirst().map(type::cast).orElse(null);
        }
        return null;
    }

    static class ObjectAttributesProvider implements AttributesTransfer.IAttributesProvider<ObjectAttributes> {

        private IAttributeSourceProvider object;
        private List<AttributeRow> rows;

        public ObjectAttributesProvider(final IAttributeSourceProvider object, final List<AttributeRow> rows) {
            this.object = object;
            this.rows = rows;
        }

        @Override
        public int getNumAttributeLists() {
            // Object attributes always form exactly one list, so the index passed to
            // createAttributes is ignored.
            return 1;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public ObjectAttributes createAttributes(final int index) {
            final List<ObjectAttributeValue<IAttributeObject>> attributes = new ArrayList<>();

            for (final IAttributesRow row : rows) {
                // Only mutable rows are captured, so read-only rows are never offered for pasting.
                if (row.isMutable()) {
                    // The value is read from the copied object here, at copy time, not when the
                    // data is pasted.
                    attributes.add(new ObjectAttributeValue<IAttributeObject>(row, object));
                }
            }

            return new ObjectAttributes(attributes);
        }
    }
}
