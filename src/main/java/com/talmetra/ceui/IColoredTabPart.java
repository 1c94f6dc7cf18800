package com.talmetra.ceui;

import org.eclipse.swt.graphics.Color;

/** a part that provides a color for its tab */
public interface IColoredTabPart
{
    
    /** @return the color this part wants its tab to have */
    Color getColor();
    
}
