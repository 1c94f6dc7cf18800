/*
 * Static-model alignment with a heightmap and offset but no function, so Align passes null.
 */
package com.talmetra.ceui.algos;

public class StaticModelAlignAttributes extends AbstractAlignAttributes {

}
