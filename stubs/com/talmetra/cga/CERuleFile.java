// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFile;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/** A rule file of the workspace, one instance per file; its info is read from the file's text. */
public class CERuleFile extends RuleFile {
	private static final Map<String, CERuleFile> FILES = new HashMap<>();

	protected CERuleFile(IFile file) {
		super(file);
	}

	public static synchronized CERuleFile get(IFile file) {
		return FILES.computeIfAbsent(file.getFullPath().toString(), k -> new CERuleFile(file));
	}

	/** The rule file of the workspace file at the file's location; null outside the workspace. */
	public static CERuleFile get(java.io.File file) {
		org.eclipse.core.resources.IResource r = org.corebounce.io.XFile.getIResource(file);
		return r instanceof IFile ? get((IFile) r) : null;
	}

	/** The rule file a rule-base string names (a workspace path, or a path in the current project's rules folder), or null. */
	public static synchronized CERuleFile resolveRuleFile(String ruleBase) {
		CERuleFile known = FILES.get(ruleBase);
		if (known != null) return known;
		try {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(ruleBase));
			IContainer rules = CEProjectFolders.getContainer(CEFolder.RULES, CEFolder.getCurrentProject(), false);
			if (!file.exists() && rules != null) file = rules.getFile(new Path(ruleBase));
			return file.exists() ? get(file) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static CERuleFile getRuleFile(IDerivable derivable) {
		return derivable.getRuleBase() == null ? null : resolveRuleFile(derivable.getRuleBase());
	}

	/** The attribute lists of the file: its own attributes (imports are not read by the stand-in); none when it cannot be read. */
	public CGAAttributeList[] getAttributeLists() {
		RuleFileInfo info = getInfo();
		return info == null ? new CGAAttributeList[0] : new CGAAttributeList[] { new CGAAttributeList(this, "", info) };
	}

	/** The file imported under the full prefix; null, as the stand-in reads no imports. */
	public com.esri.prt.clients.ce.ImportedRuleFile getImport(String fullPrefix) {
		return null;
	}

	/** The rule file that imports imp: this file, the only one whose imports the stand-in knows. */
	public CERuleFile getParentRuleFile(com.esri.prt.clients.ce.ImportedRuleFile imp) {
		return this;
	}

	/** The declarations of a text rule file; null when it cannot be read (e.g. a compiled file). */
	public RuleFileInfo getInfo() {
		String name = getName();
		if (!(name.endsWith(".cga") || name.endsWith(".vcga"))) return null;
		try (InputStream in = getIFile().getContents()) {
			return new RuleFileInfo(name, getIFile().getLocationURI(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}
}
