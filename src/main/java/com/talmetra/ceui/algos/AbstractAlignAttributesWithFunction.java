/*
 * Adds an align-function choice whose allowed values and starting value both come from the
 * EAlignType passed in, so each subclass shows only its slice of EAlignFunction. Choosing
 * PROJECT_TO_OBJ_AVG greys out the heightmap field.
 */
package com.talmetra.ceui.algos;

import com.talmetra.ceui.algos.Align.EAlignType;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags.Flag;
import org.corebounce.lib3d2.IHeightmapAlignable;
import org.corebounce.lib3d2.IHeightmapAlignable.EAlignFunction;

public class AbstractAlignAttributesWithFunction extends AbstractAlignAttributes {

	public AbstractAlignAttributesWithFunction(EAlignType eAlignType) {
		getFieldInfo(F_ALIGN_FUNCTION).set(Flag.FIXED_LIST, eAlignType.getList());
		ALIGN_FUNCTION = eAlignType.getDefault();
	}

	@AdaptableField(name = F_ALIGN_FUNCTION, prefix = "0", flags=Flag.FIXED_LIST, tooltip = "Specifies the alignment function.")
	public EAlignFunction getAlignFunction() {
		return ALIGN_FUNCTION;
	}

	@AdaptableField(name = F_ALIGN_FUNCTION)
	public void setAlignFunction(EAlignFunction v) {
		this.ALIGN_FUNCTION = v;
        // The heightmap field stays enabled for every function except PROJECT_TO_OBJ_AVG.
        setEnabled(F_HEIGHTMAP_LAYER, v != EAlignFunction.PROJECT_TO_OBJ_AVG);
	}
	
    private static final String F_ALIGN_FUNCTION = "Align function";
	
	public IHeightmapAlignable.EAlignFunction ALIGN_FUNCTION;

}
