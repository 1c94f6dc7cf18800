/*
 * Builds a 3D content area for inspecting a derivable asset, backed by a CGA style manager that is
 * bound to the asset's rule file and start rule. createPartControl must run before setFocus,
 * addToolbarItems or getDragSource, because those read styleManager directly; only
 * removeToolbarItems checks for a missing manager. Disposal releases both the managed composite
 * and the inspected object itself, and isDisposed reports the composite's state. Subclasses supply
 * the canvas id, and they can use collectSupportedContentTypes to gather MIME types from the
 * registered decoders.
 */
package com.talmetra.ceui.inspectors;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DecoderInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CGAUtilities;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.rcp.IDisposable;
import org.corebounce.ui.Managed;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Abstract base class of asset inspectors.
 * 
 * @param <T> the type of the object to inspect (must be a derivable that can be disposed)
 *
 */
public abstract class AbstractAssetInspector<T extends IDerivable & IDisposable> extends AbstractInspector<T> {

	CGAStyleManager styleManager;
	final Managed<Composite> contentUI = new Managed<Composite>();
	T derivableSource;
		
	@Override
	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<T> input) {
		// The composite is held in a Managed wrapper so that disposeInspectorAdapter can dispose
		// it and isDisposed can query it.
		contentUI.set(new Composite(parent, SWT.NONE));
		// Zero spacing and margins let the style manager's content fill the inspector edge to
		// edge.
		GridLayout layout = new GridLayout(1, false); // no border
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		contentUI.get().setLayout(layout);
		contentUI.get().setLayoutData(new GridData(GridData.FILL_BOTH));
		// The inspector takes ownership of the input object, which it disposes in
		// disposeInspectorAdapter.
		derivableSource = input.getObject();
		CERuleFile ruleFile = CERuleFile.getRuleFile(derivableSource);
		// Only the first attribute list of the rule file is used, so the rule file must expose at
		// least one.
		styleManager = new CGAStyleManager(contentUI.get(), derivableSource, ruleFile.getAttributeLists()[0], CGAUtilities.GET_START_RULE, true, false); 
		// The canvas may be absent, so the id is set only when one exists.
		if (styleManager.canvas != null)
			styleManager.canvas.setID(getCE3D_ID());
	}

	/**
	 * Returns a globally unique identifier of the 3D canvas.
	 * @return a globally unique identifier of the 3D canvas
	 */
	protected abstract String getCE3D_ID();

	/**
	 * Splits each decoder's MIME string on ';' or ',' and collects the parts in a set, so
	 * duplicates across decoders collapse. For example, "image/png;image/x-png" and "image/png"
	 * yield two entries. The generic octet-stream type is then dropped.
	 */
	protected static String[] collectSupportedContentTypes(AbstractCodecInfo.ContentType contentType) {
		Set<String> set = new HashSet<String>();
		for (DecoderInfo info : CEClient.getDecoderInfos(EnumSet.of(contentType))) {
			CollectionUtilities.addAll(set, info.getMIMETypes().split("[;,]"));
		}
		set.remove("application/octet-stream");
		return set.toArray(new String[set.size()]);
	}

	@Override
	public void disposeInspectorAdapter() {
		// The UI is disposed first and the source afterwards; nulling the field makes a second
		// call skip disposing the source again.
		contentUI.disposeManaged();
		if (derivableSource != null) {
			derivableSource.dispose();
			derivableSource = null;
		}
	}
	
	@Override
	public void setFocus() {
		styleManager.setFocus();
	}

	@Override
	public boolean isDisposed() {
		return contentUI.isDisposed();
	}
	
	@Override
	public void addToolbarItems(IToolBarManager toolbar) {
		styleManager.addToolbarItems(toolbar, false);
	}
	
	@Override
	public void removeToolbarItems(IToolBarManager toolbar) {
		if (styleManager!=null) {
			styleManager.removeToolbarItems(toolbar);
		}
	}
	
	@Override
	public Control getDragSource() {
		// The canvas is the drag source and may be null when the style manager created none.
		return styleManager.canvas;
	}
	
}
