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

	/** The rule file of a workspace file; null for none (a rule-base path that resolves to no file). */
	public static synchronized CERuleFile get(IFile file) {
		return file == null ? null : FILES.computeIfAbsent(file.getFullPath().toString(), k -> new CERuleFile(file));
	}

	/** The rule file of the workspace file at the file's location; null outside the workspace. */
	public static CERuleFile get(java.io.File file) {
		org.eclipse.core.resources.IResource r = org.corebounce.io.XFile.getIResource(file);
		return r instanceof IFile ? get((IFile) r) : null;
	}

	/** The workspace file a rule-base string names (a workspace path, or a path in the current project's rules folder), or null. */
	public static synchronized IFile resolveRuleFile(String ruleBase) {
		CERuleFile known = FILES.get(ruleBase);
		if (known != null) return known.getIFile();
		try {
			// a path of one segment ("x.cga") names a file in the current project's rules folder
			Path path = new Path(ruleBase);
			if (path.segmentCount() > 1 && "ce.lib".equals(path.segment(0))) com.talmetra.lang.cga.CELibProjectNature.getSystemLibrary(); // made on first use
			IFile file = path.segmentCount() > 1 ? ResourcesPlugin.getWorkspace().getRoot().getFile(path) : null;
			IContainer rules = CEProjectFolders.getContainer(CEFolder.RULES, CEFolder.getCurrentProject(), false);
			if ((file == null || !file.exists()) && rules != null) file = rules.getFile(path);
			return file != null && file.exists() ? file : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The rule file of the workspace file the rule-base string names, or null. */
	public static CERuleFile getRuleFile(String ruleBase) {
		IFile file = ruleBase == null ? null : resolveRuleFile(ruleBase);
		return file == null ? null : get(file);
	}

	public static CERuleFile getRuleFile(IDerivable derivable) {
		return getRuleFile(derivable.getRuleBase());
	}

	/** The file itself (its text is read and shown by the rule language's tools). */
	public org.corebounce.io.XFile getCGAFile() {
		return org.corebounce.io.XFile.get(getIFile());
	}

	/** Whether this is a rule package (.rpk). */
	public boolean isRPKFile() {
		return getName().toLowerCase(java.util.Locale.ROOT).endsWith(".rpk");
	}

	private final java.util.List<ICERuleFileChangedListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
	private static org.eclipse.core.resources.IResourceChangeListener workspaceListener;

	/** The listener is told (on the display thread) each time the file changes in the workspace. */
	public void addChangeListener(ICERuleFileChangedListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
		synchronized (CERuleFile.class) {
			if (workspaceListener != null || !org.eclipse.core.runtime.Platform.isRunning()) return;
			workspaceListener = event -> {
				java.util.List<CERuleFile> files;
				synchronized (CERuleFile.class) {
					files = new java.util.ArrayList<>(FILES.values());
				}
				for (CERuleFile f : files)
					if (event.getDelta() != null && !f.listeners.isEmpty() && event.getDelta().findMember(f.getFullPath()) != null)
						org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> f.listeners.forEach(l -> l.changed(f)));
			};
			ResourcesPlugin.getWorkspace().addResourceChangeListener(workspaceListener, org.eclipse.core.resources.IResourceChangeEvent.POST_CHANGE);
		}
	}

	public void removeChangeListener(ICERuleFileChangedListener listener) {
		listeners.remove(listener);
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

	/** The declarations of a rule file (a compiled one's read as text, as no compiler writes one here); null when it cannot be read. */
	public RuleFileInfo getInfo() {
		String name = getName();
		if (!(name.endsWith(".cga") || name.endsWith(".vcga") || name.endsWith(".cgb"))) return null;
		try (InputStream in = getIFile().getContents()) {
			return new RuleFileInfo(name, getIFile().getLocationURI(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}
}
