package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cga.CGAAttributeGroup;
import com.talmetra.cga.CGAAttributeList;
import com.talmetra.cga.CGAAttributeRow;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ListAdapter;

/**
 * A rule file with its attribute values, start rule and style.
 */
public class RuleFileAttributes implements AttributesTransfer.IAttributeList<IDerivable> {

    private String ruleFile;
    private String prefix;
    private String startRule;
    private String style;
    private boolean autoDerive;
    private List<RuleAttribute> attributes = new ArrayList<>();

    public RuleFileAttributes(final CGAAttributeList attributeList, final IDerivable object) {
        // An empty full prefix marks the object's own top-level rule file; a non-empty prefix
        // marks an imported one.
        final boolean isParent = attributeList.getFullPrefix().length() == 0;

        // For the top-level list the rule file is the object's rule base; for an import it is the
        // name from the list's info.
        ruleFile = isParent ? object.getRuleBase() : attributeList.getInfo().getName();
        prefix = attributeList.getFullPrefix();
        // The start rule and auto-derive belong to the object, so they are only kept for the
        // top-level list; for imports they are null and false.
        startRule = isParent ? object.getStartRule() : null;
        autoDerive = isParent && object.getDeriveAutomatically();

        // May be null; setStyle treats a null style as the rule's default.
        style = CGAAttributeList.getStyle(object, attributeList.getInfo());

        addAttributes(attributeList, object);
    }

    /**
     * Adds the attributes rows of the given attribute list
     *
     * @param attributeList
     *            the attribute list to add the attribute rows from
     * @param object
     *            the object for the attribute source rows
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void addAttributes(final CGAAttributeList attributeList, final IDerivable object) {
        // add attributes and hidden attributes
        for (final CGAAttributeRow row : (List<CGAAttributeRow>) (List) attributeList.get()) {
            // Group rows are skipped; visible attributes are added before hidden ones.
            if (!(row instanceof CGAAttributeGroup)) {
                attributes.add(new RuleAttribute(row, object));
            }
        }
        // Hidden attributes are copied too, so values not shown in the inspector also carry over
        // on paste.
        for (final CGAAttributeRow row : (List<CGAAttributeRow>) (List) attributeList.getHiddenAttributes()) {
            attributes.add(new RuleAttribute(row, object));
        }
    }

    @Override
    public void setAttributes(final IDerivable object) {
        // only update the rule file, start rule and derived automatically for the parent object
        final boolean isParent = prefix.length() == 0;
        // Only the top-level list may change the target's rule file, start rule and auto-derive;
        // imports leave them untouched.
        if (isParent) {
            object.setRuleBase(ruleFile);
            object.setStartRule(startRule);
            object.setDeriveAutomatically(autoDerive);
        }

        // update the attributes for the matching attribute list
        final CGAAttributeList attributeList = findAttributeList(object);
        if (attributeList == null) {
            return;
        }
        // The list is matched by full prefix, so an import's attributes only go to the target's
        // import with the same prefix.
        setStyle(object, attributeList);
        for (final RuleAttribute attribute : attributes) {
            final IAttributeSourceRow row = findRow(attributeList, attribute);
            // An attribute with no row of the same name and type on the target is skipped.
            if (row != null) {
                attribute.setValue(row, object);
            }
        }
    }

    /**
     * Finds the attributes list to set the attributes to.
     *
     * @param object
     *            the object to set the attributes to
     */
    private CGAAttributeList findAttributeList(final IDerivable object) {
        // find the attribute list with the same prefix
        for (int i = 0; i < object.getNumAttributeLists(); i++) {
            final ListAdapter listAdapter = object.getAttributeList(i);
            // Only CGAAttributeList entries can match; other lists are passed over.
            if ((Object) listAdapter instanceof CGAAttributeList) {
                final CGAAttributeList attributeList = (CGAAttributeList) (Object) listAdapter;
                // The first list with an equal prefix wins.
                if (prefix.equals(attributeList.getFullPrefix())) {
                    return attributeList;
                }
            }
        }
        return null;
    }

    /**
     * Searches for the row that represents the given attribute.
     *
     * @param attributeList
     *            the attribute list to search for the row
     * @param attribute
     *            the attribute to find a row for
     *
     * @return
     *            the row matching the attribute
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private IAttributeSourceRow findRow(final CGAAttributeList attributeList, final RuleAttribute attribute) {
        // find the first matching attribute row
        for (final IAttributeSourceRow row : (List<IAttributeSourceRow>) (List) attributeList.get()) {
            // A match needs both name and type to be equal; visible rows are searched first, so a
            // visible row wins over a hidden one with the same name and type.
            if (!(row instanceof CGAAttributeGroup) && attribute.getName().equals(row.getName()) && attribute.getType().equals(row.getType())) {
                return row;
            }
        }

        // check if there is a matching hidden attribute row
        for (final CGAAttributeRow row : (List<CGAAttributeRow>) (List) attributeList.getHiddenAttributes()) {
            if (attribute.getName().equals(row.getName()) && attribute.getType().equals(row.getType())) {
                return row;
            }
        }

        return null;
    }

    /**
     * Sets the shape style for the attribute list.
     *
     * @param object
     *            the object to set the style to
     * @param attributeList
     *            the attribute list to set the style for
     */
    private void setStyle(final IDerivable object, final CGAAttributeList attributeList) {
        // The style is stored in the attribute map under a key taken from the list's info.
        final String attribute = CEObjectAttributeMap.getStyleKey(attributeList.getInfo());

        final CEObjectAttributeMap attributeMap = ((ICEModelProvider) object).getModel().getAttributeMap();
        // A null style gives the rule as the source and removes the stored entry, so the rule's
        // style applies; otherwise the copied style is stored with a user source.
        if (style == null) {
            // if the style is the rule default, remove the style (rule has priority over user)
            CEModelUtilities.setAttributeSourceNoUpdate(object, attribute, CEObjectAttributeMap.RULE_UUID, attributeMap);
            attributeMap.remove(object, attribute);
        } else {
            // set the style
            CEModelUtilities.setAttributeSourceNoUpdate(object, attribute, CEObjectAttributeMap.USER_UUID, attributeMap);
            attributeMap.putNoUpdate(object, attribute, style);
        }
    }
}
