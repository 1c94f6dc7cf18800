package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.AttributeRow;

/**
 * Custom mutable setter where you can react to a change of an attribute. You should set this
 * interface in the fields description.
 */
public interface IObjectAttributeMutableSetter {

    /**
     * Called with the object and its attribute row to react to an attribute change.
     */
    void setMutable(IAttributeObject provider, AttributeRow atts);

}
