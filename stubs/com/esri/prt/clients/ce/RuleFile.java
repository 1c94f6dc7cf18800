// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import org.eclipse.core.resources.IFile;

/** A rule file of the workspace (cga source, cgb compiled, rpk package). */
public class RuleFile {
	public static final String[] CGA_VCGA_CGB_RPK_EXT = { "cga", "vcga", "cgb", "rpk" };

	private final IFile file;

	protected RuleFile(IFile file) {
		this.file = file;
	}

	public IFile getIFile() { return file; }
	public org.eclipse.core.runtime.IPath getFullPath() { return file.getFullPath(); }

	public static boolean isCGAFile(java.io.File file) { return hasExtension(file, ".cga"); }
	public static boolean isVCGAFile(java.io.File file) { return hasExtension(file, ".vcga"); }
	/** Whether the file is a rule file (cga, vcga, cgb or rpk, by its extension). */
	public static boolean isRuleFile(java.io.File file) {
		for (String ext : CGA_VCGA_CGB_RPK_EXT) if (hasExtension(file, "." + ext)) return true;
		return false;
	}

	private static boolean hasExtension(java.io.File file, String ext) {
		return file != null && file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(ext);
	}
	public String getName() { return file.getName(); }
	/** Whether this is a cga source file. */
	public boolean isCGAFile() { return isCGAFile(new java.io.File(getName())); }
}
