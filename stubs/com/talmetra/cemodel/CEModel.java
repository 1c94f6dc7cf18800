// Stand-in for the host's scene model, written from the plug-in's calls: a scene held in memory.
package com.talmetra.cemodel;

public class CEModel {
}
