package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * A transfer for copying lists of attributes between objects.
 *
 * @param <T>
 *            the object type that provides the attributes
 */
public class AttributesTransfer<T> extends ByteArrayTransfer {

    /** The instances of all available attributes transfers. */
    private static final Map<Type, AttributesTransfer<?>> transfers = new EnumMap<>(Type.class);

	// create the instances of the available attribute list transfers statically
    static {
        // One instance per Type is made and registered when the class loads, so getInstance always
        // returns the same instance for a type.
        for (final Type type : Type.values()) {
            transfers.put(type, new AttributesTransfer<>(type));
        }
    }

    /**
     * The list of attributes that is being copied to the clipboard
     */
    private final List<T> clipboardData = new ArrayList<>();

    private final Type type;
    private final int typeId;

    /**
     * Creates an attribute transfer.
     *
     * @param type
     *            the transfer type
     *
     */
    private AttributesTransfer(final Type type) {
        this.type = type;
        // The registered format name is the enum constant's name, for example "OBJECT_ATTRIBUTES".
        this.typeId = registerType(type.name());
    }

    /**
     * Gets the instance of this class for the given type.
     *
     * @return
     *            the instance for the type
     */
    public static AttributesTransfer<?> getInstance(final Type type) {
        return transfers.get(type);
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] { typeId };
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] { type.name() };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void javaToNative(final Object object, final TransferData transferData) {
        if (!validate(object) || !isSupportedType(transferData)) {
            // DND.error throws, so nothing below runs for invalid data or an unsupported format.
            DND.error(DND.ERROR_INVALID_DATA);
        }

        // the attributes are kept in memory, only a placeholder byte goes to the native clipboard

        clipboardData.clear();

        // The data is kept in this shared instance, so each copy replaces the previous one, and a
        // paste receives this same list object.
        final IAttributesProvider<T> provider = (IAttributesProvider<T>) object;
        final int numLists = provider.getNumAttributeLists();
        // One entry per attribute list, in index order; an entry is null when the provider returns
        // null for that index.
        for (int i = 0; i < numLists; i++) {
            clipboardData.add(provider.createAttributes(i));
        }

        // A single placeholder byte puts the format on the native clipboard; it carries no data.
        super.javaToNative(new byte[1] , transferData);
	}

    @Override
    public Object nativeToJava(final TransferData transferData) {
        if (isSupportedType(transferData)) {
            // The native bytes are ignored; the result is whatever this instance last stored, an
            // empty list if nothing was copied in this process.
            return clipboardData;
        }
        return null;
    }

    /**
     * Checks whether the given object can be transferred.
     *
     * @param object
     *            the object to copy to the clipboard
     *
     * @return <code>true</code> if the object is an attributes provider, or <code>false</code> otherwise
     */
    protected boolean validate(final Object object) {
        // Subclasses may narrow which objects are accepted.
        return object instanceof IAttributesProvider<?>;
    }

    /**
     * The different attribute list types
     */
    public enum Type { RULE_ATTRIBUTES, OBJECT_ATTRIBUTES, BLOCK_ATTRIBUTES, NODE_ATTRIBUTES, SEGMENT_ATTRIBUTES }

    /**
     * The interface for providers to support copying and pasting
     *
     * @param <T>
     *            the object type that provides the attributes
     */
    public static interface IAttributesProvider<T> {

        /**
         * Returns the number of attribute lists
         *
         * @return
         *            the number of attribute lists
         */
        public int getNumAttributeLists();

        /**
         * Creates the transfer data
         *
         * @param index
         *            the index of the attribute list
         * @return
         *            the transfer data
         */
        public T createAttributes(int index);
    }

    /**
     * The interface for transfer data to support pasting
     */
    public static interface IAttributeList<T extends IAttributeSourceProvider> {

        /**
         * Sets the attributes
         *
         * @param object
         *            the object to set the attributes to
         */
        public void setAttributes(final T object);
    }
}
