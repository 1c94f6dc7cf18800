package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cga.AbstractAttributeSourceRow;
import com.talmetra.cga.IDefaultValueProvider;

import java.util.UUID;

/**
 * An attribute name with value and its attribute source that can be set to a given object.
 */
public class RuleAttribute extends ObjectAttributeValue<IAttributeSourceProvider> {

    private final UUID source;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public RuleAttribute(final IAttributeSourceRow row, final IAttributeSourceProvider object) {
        super((IAttributesRow) row, object);
        // Records where the value came from on the copied object, looked up by the prefixed
        // attribute name.
        source = CEModelUtilities.getAttributeSource(object, row.getNameWithPrefix(), ((ICEModelProvider) object).getModel().getAttributeMap());
    }

    /**
     * Sets the attribute to the given object.
     *
     * @param row
     *            the row representing the attribute
     * @param object
     *            the object to set the attribute to
     */
    public void setValue(final IAttributeSourceRow row, final IAttributeSourceProvider object) {
        final CEObjectAttributeMap attributeMap = ((ICEModelProvider) object).getModel().getAttributeMap();

        // if there is no value object, make sure we don't remember the wrong value
        Object value = null;
        // Starts true, so a source that fits none of the checks below is kept as it is, with a
        // null value.
        boolean hasSource = true;
        // Only a user source carries the copied value; for other sources the value stays null and
        // comes from that source on the target.
        if (CEObjectAttributeMap.isUser(source)) {
            value = getValue();
        } else if (CEObjectAttributeMap.isObject(source)) {
            // For object, shape and layer sources, check that the target has that same source for
            // this attribute.
            hasSource = attributeMap.hasArrayOrValueObjectOrParent(getType(), object, row.getName());
        } else if (CEObjectAttributeMap.isShape(source)) {
            hasSource = AbstractAttributeSourceRow.hasShapeKey(attributeMap, getName(), getType(), object);
        } else if (CEObjectAttributeMap.isLayer(source)) {
            final CELayer layer = ((ICEModelProvider) object).getModel().findLayer(source);
            // A missing layer or a missing function attribute counts as no source.
            hasSource = layer != null && layer.getFunctionAttribute() != null ? layer.getFunctionAttribute().hasAttribute(getType(), row.getName()) : false;
        }

        final UUID newSource;
        if (hasSource) {
            // if we have a valid source object, keep the same source
            newSource = source;
        } else {
            // if the default value of this row is the same, we can also use the rule as the source
            if (row instanceof IDefaultValueProvider && ((IDefaultValueProvider) row).getDefaultValue(object).equals(getValue())) {
                newSource = CEObjectAttributeMap.RULE_UUID;
            } else {
                // Otherwise the attribute falls back to a user source holding the copied value.
                newSource = CEObjectAttributeMap.USER_UUID;
                value = getValue();
            }
        }
        // The source and the value are set together in one call.
        row.setSourceAndValue(object, newSource, value);
    }
}
