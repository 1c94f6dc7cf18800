/*
 * Pastes rule attributes from the RULE_ATTRIBUTES transfer onto every selected derivable object,
 * committed as one undoable operation under the localized paste rule attributes name. The target
 * object does not change which transfer is used.
 */
package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceui.I18N;

/**
 * Paste the rule attributes from the clipboard.
 */
public class PasteRuleAttributesHandler extends AbstractPasteAttributesHandler<IDerivable> {

    @Override
    protected AttributesTransfer<?> getTransfer(final IDerivable object) {
        return AttributesTransfer.getInstance(AttributesTransfer.Type.RULE_ATTRIBUTES);
    }

    @Override
    protected String getOperationName(final IDerivable object) {
        return I18N.PASTE_RULE_ATTRIBUTES.value();
    }
}
