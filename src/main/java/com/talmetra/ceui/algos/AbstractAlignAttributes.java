/*
 * Holds the heightmap and vertical-offset settings shared by the align attribute classes.
 * heightmapLayer stores either a CEAttributeLayer picked from the list built by
 * AttributeLayerProvider, or the NONE string. getHeightmap and getHeightmapName test its type to
 * turn it back into a layer or a label. The legacy script setter resolves a label against the
 * current model.
 */
package com.talmetra.ceui.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEModelProvider;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags.Flag;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;

public abstract class AbstractAlignAttributes extends CEAbstractAlgoAttributes {

	/**
	 * NONE is both the extra last entry of the layer list and the value stored in heightmapLayer
	 * when no layer is chosen; getHeightmap turns it into null.
	 */
	public static final String NONE = "y = 0";
	@AdaptableField(name = F_HEIGHTMAP_LAYER, prefix = "1", flags=Flag.FIXED_LIST, tooltip = TOOLTIP_HEIGHTMAP)
	public Object heightmapLayer = NONE;
    @AdaptableField(name = F_OFFSET, prefix = "2", tooltip = "Y-Offset to be added to the aligned vertices.")
    public float OFFSET = 0;

    protected AbstractAlignAttributes() {
		// The list offers the current model's matching layers with NONE appended last, so a user
		// can always pick a flat alignment.
		getFieldInfo(F_HEIGHTMAP_LAYER).set(Flag.FIXED_LIST, new AttributeLayerProvider(NONE));
    }
    
    @ScriptMethod(
            name = "getHeightmap",
            deprecated = "Only for legacy scripts, use getHeightmapLayer instead.",
            description = "Gets Heightmap field. " + TOOLTIP_HEIGHTMAP,
            returnDescription = "Value of Heightmap field."
        )
    public String getHeightmapName() {
        return heightmapLayer instanceof CEAttributeLayer ? ((CEAttributeLayer) heightmapLayer).getLabel() : NONE;
    }

    @ScriptMethod(
            name = "setHeightmap",
            deprecated = "Only for legacy scripts, use setHeightmapLayer instead.",
            description = "Sets Heightmap field. "
                    + TOOLTIP_HEIGHTMAP
        )
        public void setHeightmapName(@ScriptArgument(name = "stringValue", description = "the new value.") String value) {
            // Any label other than NONE is looked up with findLayer, and its result is stored as
            // is; a null or non-layer result makes getHeightmap return null, just as NONE does.
            heightmapLayer = NONE.equals(value) ? NONE : 
            	CEModelProvider.getDefault().getCurrentModel().findLayer(value);
        }

    protected static final String F_HEIGHTMAP_LAYER = "HeightmapLayer";
    protected static final String TOOLTIP_HEIGHTMAP = "Specifies the heightmap to align to. Use \"" + NONE + "\" for alignment to X-Z plane.";
    
    protected static final String F_OFFSET = "Offset";
	
	public CEAttributeLayer<?> getHeightmap() {
		// Callers get null for NONE or any other non-layer value, and Align then aligns to the
		// plane at world Y 0.
		return heightmapLayer instanceof CEAttributeLayer ? (CEAttributeLayer<?>) heightmapLayer : null;
	}

}
