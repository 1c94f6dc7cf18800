package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cemodel.AttributeOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cga.AbstractAttributeSourceRow;
import com.talmetra.cga.CGAAttributeGroup;
import com.talmetra.cga.CGAAttributeRow;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.corebounce.inspectors.InspectorInput;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.TableEditSupport;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

/**
 * An attribute value provider for the attribute table.
 */
public class AttributeSourceRowAdaper implements IAttributeValueProvider<IAttributeSourceRow> {
    // contains pre-fixed attribute name -> common source
    // NOTE: only used by this package
    static final Map<String, UUID> commonSourceMap = new HashMap<String, UUID>();

    /**
     * The cache is static and keyed only by the prefixed name, not by the selection. It is cleared
     * after every source write in setSourceAndValue.
     */
    static void clearCommonSourceCache() {
        commonSourceMap.clear();
    }

    private final CEModel model;
    private final InspectorInput<IAttributeSourceProvider> input;

    private Font ruleFont;
    private Font otherFont;
    private Font userFont;
    private final String refFile;

    public AttributeSourceRowAdaper(CEModel model, InspectorInput<IAttributeSourceProvider> input, String refFile,
            Font defaultFont) {
        this.model = model;
        this.input = input;
        this.refFile = refFile;

        initFonts(defaultFont);
    }

    private void initFonts(Font base) {
        // user attributes
        userFont = SWTUtilities.deriveFont(base, SWT.BOLD);
        // default attributes
        ruleFont = SWTUtilities.deriveFont(base, SWT.NONE);
        // attributes from other sources
        otherFont = SWTUtilities.deriveFont(base, SWT.ITALIC);
    }

    @Override
    public Object getValue(IAttributeSourceRow row) {
        // Groups have no value
        if (row instanceof CGAAttributeGroup) {
            return null;
        }

        if (model.isDisposed()) {
            return null;
        }

        // Local edits take precedence over the stored values
        ILocalEdits localEdit = model.getSelectionProvider().getLocalEdits();
        if (localEdit != null) {
            // Local edits are looked up by the styled name, while sources use the prefixed name.
            Object value = localEdit.getValue(row.getNameWithStyle());
            if (value != null) {
                return value;
            }
        }

        // we need a default value in case there is no common one.
        IAttributeSourceProvider lead = input.getLeadOrFirstElement(row);

        // If there are too many elements, we just show the value from the provider
        Object initialValue = "?";
        IAttributeSourceProvider[] xs = input.getObjects(row);
        // Above 100 objects the lead's value is shown without looking for a common source.
        // getFont, getTooltipText and formatValue use the same cutoff of 100 and must stay in step
        // with it.
        if (xs.length > MAX_OBJECTS) {
            initialValue = row.getValue(lead);
        } else {
            // Try to find a common value, if any
            UUID source = getCommonSource(row);
            // The sentinel is compared by reference. This works because getCommonSource returns
            // the cached INVALID_UUID instance itself.
            if (source == UUIDGen.INVALID_UUID) {
                // no common source
                return initialValue;
            } else {
                // With an empty selection or a row without a type, the value stays "?".
                if (xs.length > 0 && row.getType() != null) {
                    if (xs.length == 1) {
                        initialValue = row.getValue(lead);
                    } else {
                        // only use value if it is common to all objects
                        if (row.allValuesAreEqualTo(xs, row.getValue(lead))) {
                            initialValue = row.getValue(lead);
                        }
                    }
                }
            }
        }
        return initialValue;
    }

    UUID getObjectSource(IAttributeSourceProvider object, IAttributeSourceRow row) {
        String nameWithPrefix = row.getNameWithPrefix();
        // The source is stored under the prefixed name plus ".src", for example "height" becomes
        // "height.src".
        return CEModelUtilities.getAttributeSourceWithSourcePrefix(object,
                TextUtilities.intern(nameWithPrefix + ".src"), model.getAttributeMap());
    }

    /**
     * Return common UUID source, or invalid if no common source
     */
    private UUID getCommonSource(IAttributeSourceRow row) {
        String nameWithPrefix = row.getNameWithPrefix();
        // Cached results are returned as they are, including INVALID_UUID and null.
        if (commonSourceMap.containsKey(nameWithPrefix)) {
            return commonSourceMap.get(nameWithPrefix);
        }
        // An empty selection yields INVALID_UUID. Example sources: [A, A] gives A, [null, null]
        // gives null, and [A, A, B] or [null, A] give INVALID_UUID.
        UUID source = UUIDGen.INVALID_UUID;
        String key = TextUtilities.intern(nameWithPrefix + ".src");
        CEObjectAttributeMap am = model.getAttributeMap();
        for (IAttributeSourceProvider selected : input.getObjects(row)) {
            UUID attrSourceUUID = CEModelUtilities.getAttributeSourceWithSourcePrefix(selected, key, am);
            if (source == UUIDGen.INVALID_UUID) {
                source = attrSourceUUID;
            } else if (source == null && attrSourceUUID != null) {
                source = UUIDGen.INVALID_UUID;
                break;
            } else if (source != null && !source.equals(attrSourceUUID)) {
                source = UUIDGen.INVALID_UUID;
                break;
            }
        }
        // The result is cached even when no common source exists, so a repeated lookup does not
        // scan the selection again.
        commonSourceMap.put(nameWithPrefix, source);
        return source;
    }

    /**
     * Value may be null.
     */
    private void setSourceAndValue(IAttributeSourceRow aRow, UUID source, Object value) {

        // Nothing to do if the source is unchanged and there is no value
        if (getCommonSource(aRow) == source && value == null) {
            return;
        }

        // copy of the selection
        IAttributeSourceProvider[] selection = input.getObjects(aRow).clone();

        // Set the correct value directly, don't look at source and let the row handle it
        if (getCommonSource(aRow) == source) {
            // When the source is unchanged, only values are written. This path records no source
            // operation and returns without clearing the cache.
            if (value != null) {
                for (IAttributeSourceProvider selected : selection) {
                    aRow.setValue(selected, value);
                }
            }
            return;
        }

        try {
            // incOpLevel is called inside try, so the decOpLevel in finally balances it on every
            // path.
            if (OperationManager.incOpLevel()) {

                List<UUID> oldSources = new ArrayList<UUID>(selection.length);
                List<IAttributeSourceProvider> changed = new ArrayList<IAttributeSourceProvider>(selection.length);
                // newSource stays INVALID_UUID if no object accepts the source. oldSources holds
                // entries only for accepted objects, matching the objects passed to changeSource.
                UUID newSource = UUIDGen.INVALID_UUID;

                CEObjectAttributeMap objectAttributeMap = model.getAttributeMap();
                String k = TextUtilities.intern(aRow.getNameWithPrefix() + ".src");

                // Skip invalid sources and only apply for valid cases.
                for (IAttributeSourceProvider selected : selection) {
                    if (isValidSource(source, aRow.getName(), aRow.getType(), selected, objectAttributeMap)) {
                        oldSources.add(CEModelUtilities.getAttributeSourceWithSourcePrefix(selected, k,
                                objectAttributeMap));
                        changed.add(selected);
                        aRow.setSourceAndValue(selected, source, value);
                        newSource = CEModelUtilities.getAttributeSourceWithSourcePrefix(selected, k,
                                objectAttributeMap);
                    }
                }

                AttributeOperations.changeSource(OperationManager.OP.COMMIT, model,
                        changed.toArray(new IAttributeSourceProvider[changed.size()]), aRow.getNameWithPrefix(),
                        oldSources.toArray(new UUID[oldSources.size()]), newSource);
            } else {
                // In this branch every object is written without the validity check, and no
                // changeSource commit is made.
                for (IAttributeSourceProvider selected : selection) {
                    aRow.setSourceAndValue(selected, source, value);
                }
            }
        } finally {
            OperationManager.decOpLevel();
            // The cache is cleared so the next lookup recomputes the common source from the new
            // per-object sources.
            clearCommonSourceCache();
        }
    }

    /**
     * A source is valid if it is a default or layer source, an object source for arrays or value objects,
     * or a shape source for attributes with a shape key.
     */
    private boolean isValidSource(UUID source, String attrName, CGABackendInfo.Type t, IAttributeSourceProvider obj,
            CEObjectAttributeMap attributeMap) {
        // Any one of the listed conditions is enough to make the source valid.
        if (!CEObjectAttributeMap.isDefault(source) && !CEObjectAttributeMap.isLayer(source)
                && !(CEObjectAttributeMap.isObject(source) && attributeMap.hasArrayOrValueObjectOrParent(t, obj, attrName))
                && !(CEObjectAttributeMap.isShape(source) && AbstractAttributeSourceRow.hasShapeKey(attributeMap, attrName, t, obj))
                && !(CEObjectAttributeMap.isObject(source) && t == CGABackendInfo.Type.STR && attributeMap.hasArray(obj, attrName))) {
            return false;
        }
        return true;
    }

    public void setSource(IAttributeSourceRow aRow, UUID newSource) {
        // A null value means only the source changes.
        setSourceAndValue(aRow, newSource, null);
    }

    @Override
    public void setValue(final IAttributeSourceRow row, Object newValue, boolean batch) {
        if (input.isEmpty()) {
            return;
        }
        // The CLEAR marker is compared by reference.
        if (newValue == TableEditSupport.CLEAR) {
            // Clearing is not supported here
            return;
        }

        // Selection to edit
        IAttributeSourceProvider[] xs = input.getObjects(row);

        boolean allDifferent = false;

        for (IAttributeSourceProvider obj : xs) {
            UUID src = getObjectSource(obj, row);
            // The flag becomes true as soon as one object lacks this exact value as a user value.
            // deepEquals compares array contents.
            if (!CEObjectAttributeMap.isUser(src) || !Objects.deepEquals(newValue, row.getValue(obj))) {
                allDifferent = true;
                break;
            }
        }
        // Nothing to do if every object already has this value as user value.
        if (!allDifferent) {
            return;
        }

        // Route the edit through the local edits if there are any for this attribute
        ILocalEdits localEdit = model.getSelectionProvider().getLocalEdits();
        if (localEdit != null && localEdit.hasEditLocations(row.getNameWithStyle())) {
            // When not in batch mode, the property name carries a "{merge:true}" suffix.
            localEdit.propertyChange(new PropertyChangeEvent(this, row.getNameWithStyle()
                    + (batch == true ? "" : "{merge:true}"), null, newValue));
        } else {
            try {
                OperationManager.incOpLevel();
                if (batch == true) { // 'merge:false'
                    // The snapshot must be taken before the write so the committed operation holds
                    // both the old and the new state.
                    final CEObjectAttributeMap origAttributes = new CEObjectAttributeMap(xs, model.getAttributeMap());
                    setSourceAndValue(row, CEObjectAttributeMap.USER_UUID, newValue);
                    CEObjectAttributeMap newAttributes = new CEObjectAttributeMap(xs, model.getAttributeMap());
                    AttributeOperations.changeAttributes(OperationManager.OP.COMMIT, model, origAttributes, newAttributes,
                            AttributeOperations.getChangeAttrOpName(row.getNameWithPrefix()));
                } else { // 'merge:true'
                    setSourceAndValue(row, CEObjectAttributeMap.USER_UUID, newValue);
                    // Keep replacing for a single operation.
                    AttributeOperations.replaceLastOperationChangeAttributes(new CEObjectAttributeMap(xs, model
                            .getAttributeMap()));
                }
            } finally {
                OperationManager.decOpLevel();
            }
        }
    }

    public final Font getFont(IAttributeSourceRow row) {
        // depending on the source, set the font for this row
        int numChildren = input.getObjects(row).length;
        // Optimization for large selection where colors may change after commit
        UUID source = getObjectSource(input.getLeadOrFirstElement(row), row);
        // For 100 objects or fewer the common source is used, except for a CGAAttributeRow whose
        // lead source is not a user source, which keeps the lead's source.
        if (numChildren <= MAX_OBJECTS && (!(row instanceof CGAAttributeRow) || CEObjectAttributeMap.isUser(source))) {
            source = getCommonSource(row);
        }

        ILocalEdits attrEdits = model.getSelectionProvider().getLocalEdits();
        String rowNameWithStyle = row.getNameWithStyle();
        if (attrEdits != null && attrEdits.hasEditLocations(rowNameWithStyle)) {
            // Local edit / global edit markers
            if (!attrEdits.isGlobal(rowNameWithStyle)
                    && (attrEdits.hasEditsHere(rowNameWithStyle) || attrEdits.hasEditsAbove(rowNameWithStyle))) {
                return userFont;
            } else {
                return otherFont;
            }
        } else if (CEObjectAttributeMap.isUser(source)) {
            return userFont;
        } else if (CEObjectAttributeMap.isDefault(source)) {
            return ruleFont;
        }
        // Other uses some other non-default source
        return otherFont;
    }

    public Font getDefaultFont() {
        return ruleFont;
    }

    @Override
    public String getTooltipText(IAttributeSourceRow aRow) {
        String tooltip = null;
        int numChildren = input.getObjects(aRow).length;
        // Above 100 objects, the tooltip notes that only the lead is shown. Otherwise there is no
        // tooltip.
        if (numChildren > MAX_OBJECTS) {
            tooltip = TOOLTIP_LEAD_SELECTION_ONLY;
        }
        return tooltip;
    }

    @Override
    public String getRefFile() {
        return refFile;
    }

    @Override
    public String getLabelTooltipText(IAttributeSourceRow aRow) {
        return aRow.getDescription();
    }

    @Override
    public String formatValue(IAttributeSourceRow aRow, Object value) {
        // The "?" placeholder from getValue is matched by reference and shown without formatting
        // or a source label.
        if (value == "?") {
            return (String) value;
        }
        String formatValue = aRow.formatValue(value);

        // Skip if we have local edits
        ILocalEdits commitEditLocal = model.getSelectionProvider().getLocalEdits();
        if (commitEditLocal == null || commitEditLocal.getValue(aRow.getNameWithStyle()) == null) {
            int numChildren = input.getObjects(aRow).length;
            UUID source;
            // Optimize for larger numbers of shapes
            if (numChildren > MAX_OBJECTS) {
                source = getObjectSource(input.getLeadOrFirstElement(aRow), aRow);
            } else {
                source = getCommonSource(aRow);
            }
            if (source != null && !CEObjectAttributeMap.isUser(source)) {
                // For example, a value 5 from a non-user source shows as "5 (label)".
                formatValue += " (" + aRow.getSourceLabel(model, source) + ")";
            }
        }
        return formatValue;
    }

}
