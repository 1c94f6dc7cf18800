package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cemodel.AttributeRow;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.ceui.inspectors.ObjectAttributeInspector;

import java.util.List;

import org.corebounce.caf.IPromoteToDerivableSource;

/**
 * A list of object attributes that is being copied to the clipboard and can be set to another object.
 */
public class ObjectAttributes implements AttributesTransfer.IAttributeList<IAttributeSourceProvider> {

    private List<ObjectAttributeValue<IAttributeObject>> attributes;

    /**
     * Creates a new transfer object for copying attributes.
     *
     * @param attributes
     *            the list of attributes
     */
    public ObjectAttributes(final List<ObjectAttributeValue<IAttributeObject>> attributes) {
        this.attributes = attributes;
    }

    /**
     * Sets the attributes to the given object.
     *
     * @param object
     *            the object to set the attributes to
     */
    @Override
    public void setAttributes(final IAttributeSourceProvider object) {
        // If the target can be promoted, the attributes go to the promoted source rather than to
        // the object itself.
        final IAttributeSourceProvider source = getSource(object);

        // The source must be an ICEModelProvider, or this cast throws a ClassCastException.
        final CEObjectAttributeMap attributeMap = ((ICEModelProvider) source).getModel().getAttributeMap();
        for (final ObjectAttributeValue<IAttributeObject> value : attributes) {
            // A row is made on the target for each copied name and type, and written only if it is
            // mutable there; immutable attributes keep their value.
            final AttributeRow row = ObjectAttributeInspector.createAttributeRow(attributeMap, value.getType(), value.getName(), source);
            if (row.isMutable()) {
                row.setValue(source, value.getValue());
            }
        }
    }

    /**
     * Gets the source for setting attributes.
     *
     * @param object
     *            the object we are setting attributes to
     *
     * @return
     *             the object to set the attributes to
     */
    public static IAttributeSourceProvider getSource(final IAttributeSourceProvider object) {
        // Objects that cannot be promoted are returned unchanged.
        return object instanceof IPromoteToDerivableSource ? (IAttributeSourceProvider) ((IPromoteToDerivableSource) object).tryPromoteToDerivableSource() : object;
    }
}
