// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

public class VisibilityUtilities {
}
