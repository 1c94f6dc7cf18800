/*
 * Previews a CGA rule file by deriving it in a transient model and showing the result in an
 * embedded CGAStyleManager. createPartControl builds two single-shape derivables, one running the
 * rule file and one running the shape library file, and picks a start rule for each. The user's
 * last picks are kept in static fields, so later inspectors reuse them. Toolbar actions let the
 * user change the start rule or the initial shape. A new initial shape is derived by the library
 * derivable and its first mesh is fed into the main derivable. The start-rule provider hook does
 * this lazily on first use. createPartControl must run before the toolbar, focus or drag methods,
 * and those do nothing when it returned early.
 */
package com.talmetra.ceui.inspectors;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.MeshWrapper;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CGAAttributeList;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cga.IStartRuleProvider;
import com.talmetra.lang.cga.CELibProjectNature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.ContributionItemList;
import org.corebounce.ui.Managed;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CGAInspector extends AbstractInspector<CERuleFile> implements IStartRuleProvider {
	final static Log log=Activator.getDefault().log;
	/**
	 * Content types this inspector claims, covering both textual and binary rule files.
	 */
	private static final String[] SUPPORTED_TYPES = { "text/x-cga", "application/x-vcga", "application/x-cgb" };
	private ContributionItemList items = new ContributionItemList();
	CGAStyleManager styleManager;
	CERuleFile ruleFile;
	final Managed<Composite> contentUI=new Managed<Composite>();
	private CEModel model;
	CESingleDerivableSource derivable;
	CESingleDerivableSource initialShapeDerivable;
	CGAAttributeList alist;
	CGAEntry iShape;
	/**
	 * Static, so the choice carries across every inspector instance; it is matched again by name
	 * against the current file's start rules.
	 */
	static ISimpleAnnotated lastStartRule;
	static ISimpleAnnotated lastInitialShape;
	public static String CE3D_ID=CGAInspector.class.getName();
	@Override
	public void createPartControl(Inspector ins, Composite composite, InspectorInput<CERuleFile> input) {
		ruleFile=input.getObject();
		model=CEModelProvider.newCEModel(ruleFile.getName());
		model.setTransient();
		// The main derivable is named after the rule file without its extension and uses the
		// file's full path as its rule base.
		derivable = new CESingleDerivableSource(model, TextUtilities.getFileNameWithoutExtension(ruleFile.getName()), new float[] { 0,0, 1,1,  0,1,  1,0, 0,0,  0,0 });
		derivable.setRuleBase(TextUtilities.toString(ruleFile.getFullPath()));
		
		// Second derivable over the shape library file; the geometry it generates becomes the
		// initial shape fed into the main derivable.
		initialShapeDerivable=new CESingleDerivableSource(model, "initialShape", new float[] { 0,0, 1,1,  0,1,  1,0, 0,0,  0,0 });
		initialShapeDerivable.setRuleBase( XFile.getIResource(CELibProjectNature.getShapeLibFile()).getFullPath().toString());
		
		List<CGAEntry> startRules=CGAUtilities.getStartRules(ruleFile, new ArrayList<AbstractRuleFileInfo.CGAEntry>());
		List<CGAEntry> initialShapeStartRules=CGAUtilities.getStartRules(CERuleFile.get(CELibProjectNature.getShapeLibFile()), new ArrayList<AbstractRuleFileInfo.CGAEntry>());
		// With no start rules on either side, this returns before any UI exists, leaving
		// styleManager, alist and contentUI unset; the toolbar, focus and drag-source methods
		// check styleManager for this case.
		if (startRules.isEmpty() || initialShapeStartRules.isEmpty())
			return;
		
		// Reuse the last chosen library shape if this library still has a rule of that name,
		// otherwise fall back to the library's first start rule.
		boolean found=false;
		for (CGAEntry cgaEntry : initialShapeStartRules) {
			if (lastInitialShape!=null && cgaEntry.getName().equals(lastInitialShape.getName())) {
				initialShapeDerivable.setStartRule(cgaEntry.getName());
				found=true;
				break;
			}
		}
		if (!found)
			initialShapeDerivable.setStartRule( initialShapeStartRules.get(0).getName());
		
		found=false;
		for (CGAEntry cgaEntry : startRules) {
			if (lastStartRule!=null && cgaEntry.getName().equals(lastStartRule.getName())) {
				derivable.setStartRule(cgaEntry.getName());
				found=true;
				break;
			}
		}
		// Fallback order for the main rule: the last user choice, then the file's unique start
		// rule, then a name-pattern guess over all start rules.
		if (!found) {
			ISimpleAnnotated startRule=CGAUtilities.getUniqueStartRule(ruleFile);
			String name = startRule==null ? guessStartRule(startRules) : startRule.getName() ;
			derivable.setStartRule(name);			
		}
		

		// Fetched only after the start rule is set, since the attribute list depends on which rule
		// the derivable will run.
		alist=derivable.getAttributeListForInspector(0);
		contentUI.set(new Composite(composite, SWT.NONE));
		// Zero spacing and margins so the style manager fills the whole inspector area.
		GridLayout gridLayout=new GridLayout(1, false);
		gridLayout.verticalSpacing=0;
		gridLayout.horizontalSpacing=0;
		gridLayout.marginHeight=0;
		gridLayout.marginWidth=0;
		contentUI.get().setLayout(gridLayout);
		contentUI.get().setLayoutData(new GridData(GridData.FILL_BOTH));
		styleManager=new CGAStyleManager(contentUI.get(), derivable, alist, this, true, true);
		if (styleManager.canvas != null)
			styleManager.canvas.setID(CE3D_ID);
	}

	@Override
	public CERuleFile loadFrom(File file) throws IOException {
		// getInfo is called eagerly so the rule file is parsed at load time; a null rule file is
		// returned as is.
		CERuleFile ruleFile = CERuleFile.get(XFile.get(file));
		if (ruleFile!=null) {
			ruleFile.getInfo();
		}
		return ruleFile;
	}

	@Override
	public void disposeInspectorAdapter() {
		// Native resources are disposed only once, but the references are cleared on every call so
		// the objects can be collected.
		if (!isDisposed()){
			contentUI.disposeManaged();
			initialShapeDerivable.dispose();
			derivable.dispose();
			model.dispose();
		}
		initialShapeDerivable =null;
		derivable=null;
		model=null;
		alist=null;
	}

	@Override
	public void setFocus() {
		if (styleManager!=null)
			styleManager.setFocus();
	}

	public boolean isDisposed() {
		return contentUI.isDisposed(); 
	}
	@Override
	public String[] getSupportedContentTypes() {
		return SUPPORTED_TYPES ;
	}
	@Override
	public void addToolbarItems(IToolBarManager tb) {
		if (styleManager==null)
			return;
		// Capturing records exactly the items added here so removeToolbarItems can take them out
		// again; finally ends capture even if an add throws.
		items.startCapture(tb);
		try {
			tb.add(new ActionContributionItem (new Action(I18N.CHOOSE_START_RULE.value(),
					ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-CGApreview-startRule.svg")) {
	
				@Override
				public void run() {
					SimpleStartRuleChooser picker=new SimpleStartRuleChooser(
							contentUI.get().getShell(), ruleFile, false, derivable);
					if (lastStartRule!=null)
						picker.setInitialSelection(lastStartRule.getName());
					// Only on OK is the choice stored for later inspectors, applied, and the style
					// manager's lists rebuilt and redrawn.
					if (picker.open()==Dialog.OK) {
						lastStartRule=picker.getResult();
						setStartRule(picker.getResult());
						styleManager.initLists();
						styleManager.refreshUI();
					}
				}
			}));
			tb.add(new ActionContributionItem( new Action("Select initial shape",
					ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-CGApreview-startShape.svg")) {
				@Override
				public void run() {
					ShapeChooser picker=new ShapeChooser(
							contentUI.get().getShell(), ruleFile, initialShapeDerivable);
					if (lastInitialShape!=null)
						picker.setInitialSelection(lastInitialShape.getName());
					if (picker.open()==Dialog.OK) {
						// Any failure while generating the new initial shape is logged instead of
						// escaping the toolbar action.
						try {
							CGAEntry result = picker.getResult();
							lastInitialShape=result;
							setInitialShapeGeometry(result);
							styleManager.initLists();
							styleManager.refreshUI();
						} catch (Throwable e) {
							log.warning(e);
						}
						
					}
				}
			}));
		}finally{
			items.endCapture();		
		}		
		
		styleManager.addToolbarItems(tb, true);
		
		
	}

	@Override
	public void removeToolbarItems(IToolBarManager tb) {
		if (styleManager==null)
			return;
		styleManager.removeToolbarItems(tb);
		items.removeFrom(tb, false);
		
	}

	@Override
	public Control getDragSource() {
		return styleManager==null ? null : styleManager.canvas;
	}

	@Override
	public AbstractRuleFileInfo.CGAEntry getStartRule(RuleFileInfo ruleFile,
			IDerivable derivable, boolean allowBlack,
			boolean maxCharactersFirstname) {
		// On first use iShape is null, so the default library shape is derived and set as geometry
		// before the start rule is asked for. If anything throws, the lookup is retried with the
		// caller's own flags.
		try {
			if (iShape==null){
				setInitialShapeGeometry(null);
			}
			return CGAUtilities.GET_START_RULE.getStartRule(ruleFile, derivable, false,false);
		} catch (Throwable e1) {
			return CGAUtilities.GET_START_RULE.getStartRule(ruleFile, derivable, allowBlack, maxCharactersFirstname);
		}
	}
	
	private static final String[] START_RULES={"$lot", "$init", "$mass", "$massing"};
	/**
	 * Patterns are tried in array order, each against every entry, so pattern priority beats list
	 * order. For example, for entries A$Mass and B$Lot this returns B's name, because $lot is
	 * tried first. Entries must be non-empty, as createPartControl ensures.
	 */
	private static String guessStartRule(List<CGAEntry> entries) {
		// try match
		for (String match : START_RULES) {
			for (CGAEntry entry : entries) {
				if (entry.getFQName().toLowerCase().endsWith(match)){
					return entry.getName();
				}
			}
		}
		
		return entries.get(0).getName();
	}
	
	public void setInitialShapeGeometry(CGAEntry shape) throws Throwable {
		// The mesh is converted with the material resolver before replacing the main derivable's
		// geometry.
		derivable.set( getInitialShapeGeometry(shape).getGeometryData(CEGeometry.MAT_RESOLVER) );
	}
	
	public void setStartRule(ISimpleAnnotated shape) {
		derivable.setStartRule(shape.getName());
	}

	/**
	 * Static cache keyed by a shape's fully qualified name.
	 */
	private static final Map<String, MeshWrapper> shape2mesh=new HashMap<String, MeshWrapper>(); 
	
	/**
	 * A null shape means the library's default start rule is looked up and stored in iShape. On a
	 * cache miss the first mesh generated by initialShapeDerivable is returned, or null when it
	 * generates none.
	 */
	private MeshWrapper getInitialShapeGeometry(CGAEntry shape) {
		CERuleFile shapeFile = CERuleFile.get((IFile) XFile.getIResource(CELibProjectNature.getShapeLibFile()));
		if (shape==null)
			iShape=CGAUtilities.GET_START_RULE.getStartRule(shapeFile.getInfo(), initialShapeDerivable, false,false);
		else
			iShape=shape;
		MeshWrapper wrap=shape2mesh.get(iShape.getFQName());
		if (wrap==null){
			MeshWrapper[] geometry = CGAUtilities.getGeometry(initialShapeDerivable);
			if (geometry!=null && geometry.length>0)
				return geometry[0];
		}
		return null;

	}
	
}
