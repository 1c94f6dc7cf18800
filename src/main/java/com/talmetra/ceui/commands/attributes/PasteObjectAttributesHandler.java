/*
 * Pastes object attributes by reading the OBJECT_ATTRIBUTES transfer. The base handler applies
 * each copied list to every selected object and commits the change as one undoable operation under
 * the localized paste object attributes name.
 */
package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.ceui.I18N;

/**
 * Paste the attributes from the clipboard.
 */
public class PasteObjectAttributesHandler extends AbstractPasteAttributesHandler<IAttributeSourceProvider> {

    @Override
    protected AttributesTransfer<?> getTransfer(final IAttributeSourceProvider object) {
        return AttributesTransfer.getInstance(AttributesTransfer.Type.OBJECT_ATTRIBUTES);
    }

    @Override
    protected String getOperationName(final IAttributeSourceProvider object) {
        return I18N.PASTE_OBJECT_ATTRIBUTES.value();
    }
}
