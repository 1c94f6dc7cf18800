/*
 * Captures one attribute row's name, type and the value it holds for a given object at
 * construction time. The result is an unchanging snapshot that can later be applied to other
 * objects by matching name and type.
 */
package com.talmetra.ceui.commands.attributes;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributesRow;

/**
 * An attribute name, type and value that can be set to a given object.
 */
public class ObjectAttributeValue<T extends IAttributeObject> {

    private final String name;
    private final CGABackendInfo.Type type;
    private final Object value;

    public ObjectAttributeValue(final IAttributesRow<T> row, final T object) {
        name = row.getName();
        type = row.getType();
        value = row.getValue(object);
    }

    public String getName() {
        return name;
    }

    public CGABackendInfo.Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
