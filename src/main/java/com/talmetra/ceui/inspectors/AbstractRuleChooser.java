/*
 * Shows a dialog listing the start rules of one explicit rule file, or of the rule files behind
 * the given derivables, so the user can pick one. The constructor resolves the rule files (asking
 * for one in a file dialog if none is found), works out the initial selection and a title suffix,
 * then collects and sorts the rules. createDialogArea builds the table and preselects the initial
 * rule. Selection events update the chosen entry and the OK button, while a double-click selects
 * the entry and closes the dialog. open refuses to show the dialog when no rule was found, and
 * subclasses may replace the Cancel button via addButton.
 */
package com.talmetra.ceui.inspectors;

import static com.esri.lang.cga.ast.Annotation.Enum.START_RULE;
import static org.corebounce.caf.Flags.Flag.BUTTON;
import static org.corebounce.caf.Flags.Flag.GUI_READONLY;
import static org.corebounce.caf.Flags.Flag.NO_HEADER;
import static org.corebounce.caf.Flags.Flag.NO_ROW_EDIT;
import static org.corebounce.caf.Flags.Flag.ROW_ADAPTER;
import static org.corebounce.util.ClassUtilities.CLS_Boolean;
import static org.corebounce.util.ClassUtilities.CLS_String;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.ast.SignatureEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.RowAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.Managed;
import org.corebounce.ui.ResizableTitleAreaDialog;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.Version;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The class sorts its own entries as a comparator, enables OK through selection events and handles
 * double-clicks as an open listener.
 */
public abstract class AbstractRuleChooser extends ResizableTitleAreaDialog implements Comparator<ISimpleAnnotated>, ISelectionChangedListener, IOpenListener {

	private static final int MARGIN = 10;
	private final Managed<TableViewer> tableUI = new Managed<TableViewer>();
	/**
	 * Filled once in the constructor and then sorted; the table adapter reads this list directly.
	 */
	final List<AbstractRuleFileInfo.CGAEntry> startRules;
	protected final IDerivable[] derivables;
	/**
	 * The chosen entry, or null when nothing is selected; getResult returns it.
	 */
	AbstractRuleFileInfo.CGAEntry selection;
	
	/**
	 * A read-only adapter: createRow returns null, so the table cannot add rows.
	 */
	private final ListAdapter<AbstractRuleFileInfo.CGAEntry> startRulesAdapter = new ListAdapter<AbstractRuleFileInfo.CGAEntry>() {

		@Override
		protected AbstractRuleFileInfo.CGAEntry createRow(AbstractRuleFileInfo.CGAEntry row) {
			return null; // cannot create entries here
		}

		@Override
		protected List<AbstractRuleFileInfo.CGAEntry> getFromModel() {
			return startRules;
		}
		
	};
	
	private final String title;
	/**
	 * Holds either the quoted rule file name or the multiple-files text; it is used in the title
	 * and in the no-rule message.
	 */
	private String suffix;
	private final String subtitle;
	private final String coltitle;

	/**
	 * The fonts are derived in createTable and freed when the table is disposed.
	 */
	Font boldFont;
	Font italicFont;
	Font plainFont;
	CERuleFile selectedRuleFile;
	/**
	 * The start rule name to preselect; it becomes an empty string when the derivables disagree.
	 */
	private String initialSelection;
	
	public AbstractRuleChooser(Shell parentShell, String title, String subtitle, String coltitle, CERuleFile ruleFile, IDerivable... derivables) {
		super(parentShell);
		this.title = title;
		this.subtitle = subtitle;
		this.coltitle = coltitle;
		this.derivables = derivables;
		this.selectedRuleFile = ruleFile;
		Set<CERuleFile> ruleFiles = new HashSet<CERuleFile>();
		// Without an explicit rule file, each derivable's rule is looked up through the current
		// editor, and duplicates collapse in the set.
		if (ruleFile==null) {
			for (IDerivable derivable : derivables) {
				CERuleFile rule = CGAUtilities.getRuleFile(CEModelEditor.getCurrentCEEditor(), derivable);
				// The suffix is updated only when a rule file is newly added to the set.
				if (rule!=null && ruleFiles.add(rule)) {
					suffix = new StringBuilder().append('\'').append(rule.getName()).append('\'').toString();
				}
				// The first derivable supplies the initial rule. A later derivable with a
				// different start rule, or a first one with none, resets it to an empty string;
				// for example "Lot","Lot" keep "Lot", but "Lot","Building" give "".
				if (derivable==derivables[0]) {
					initialSelection = derivable.getStartRule();
				}
				else if (initialSelection==null || !initialSelection.equals(derivable.getStartRule())) { // null or mixed selections clear
					initialSelection = "";
				}
			}
		}
		else {
			ruleFiles.add(ruleFile);
			suffix = new StringBuilder().append('\'').append(ruleFile.getName()).append('\'').toString();
		}
		this.startRules = new ArrayList<AbstractRuleFileInfo.CGAEntry>();
		// More than one rule file gets the generic multiple-files suffix.
		if (ruleFiles.size() > 1) {
			suffix = I18N.MULTIPLE_FILES.value();
		}
		else if (ruleFiles.isEmpty()) {
			// we need to choose a rule file if there isn't one already
			WorkspaceFileDialog dialog = new WorkspaceFileDialog(parentShell, SWT.SINGLE, I18N.SELECT_RULE_FILE.value(), ResourcesPlugin.getWorkspace().getRoot(), CEProjectFolders.getContainer(CEFolder.RULES, CEModelEditor.getCurrentCEEditor(), true), RuleFile.CGA_VCGA_CGB_RPK_EXT);
			// If the user cancels, the set and startRules stay empty, so open shows the no-rule
			// message and returns CANCEL.
			if (dialog.open()==Window.OK) {
				this.selectedRuleFile = CERuleFile.get((IFile)dialog.getSingleResult());
				ruleFiles.add(selectedRuleFile);
			}
		}
		// Rules from every file are appended to one list. ruleFile ends as the last file iterated,
		// but it only feeds the suffix when there is a single file.
		for (CERuleFile rule : ruleFiles) {
			CGAUtilities.getStartRules(rule, startRules);
			ruleFile = rule;
		}
		// The suffix is recomputed here so that a file picked in the dialog above is named in the
		// title.
		if (ruleFiles.size() > 1) {
			suffix = I18N.MULTIPLE_FILES.value();
		}
		else if (ruleFile!=null) {
			suffix = new StringBuilder().append('\'').append(ruleFile.getName()).append('\'').toString();
		}
		Collections.sort(startRules, this);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(title);
		// A subtitle without an apostrophe gets the suffix appended, for example "Select start
		// rule for " plus "'lot.cga'". A subtitle containing one is used as is.
		if (subtitle.indexOf('\'')<0) {
			setTitle(subtitle+suffix);
		}
		else {
			setTitle(subtitle);
		}

		Composite dialogAreaComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		dialogAreaComposite.setLayout(layout);
		dialogAreaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		dialogAreaComposite.setFont(parent.getFont());

		// This separator runs under the title bar.
		Label titleBarSeparator = new Label(dialogAreaComposite, SWT.HORIZONTAL | SWT.SEPARATOR | SWT.SHADOW_NONE);
		titleBarSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Replaces the zero-margin layout and the layout data set above, adding MARGIN pixels at
		// the left and right.
		GridLayout childLayout = new GridLayout();
		childLayout.numColumns = 1;
		childLayout.marginLeft = MARGIN;
		childLayout.marginRight = MARGIN;
		dialogAreaComposite.setLayout(childLayout);

		GridData childData = new GridData(GridData.FILL_BOTH);
		dialogAreaComposite.setLayoutData(childData);

		createTable(dialogAreaComposite);
		
		return dialogAreaComposite;
	}

	private void createTable(Composite dialogAreaComposite) {
		
		// A single-selection table, with whole-row selection.
		tableUI.set(new TableViewer(dialogAreaComposite, SWT.SINGLE | SWT.HIDE_SELECTION | SWT.FULL_SELECTION));
		boldFont = SWTUtilities.deriveFont(tableUI.get().getTable().getFont(), SWT.BOLD);
		italicFont = SWTUtilities.deriveFont(tableUI.get().getTable().getFont(), SWT.ITALIC);
		plainFont = SWTUtilities.deriveFont(tableUI.get().getTable().getFont(), SWT.NORMAL);
		tableUI.get().getTable().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
				italicFont.dispose();
				plainFont.dispose();
			}
		});

		tableUI.get().getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		CBTableConfigurer.setLinesVisible(tableUI.get(), true);
		Flags flags = createTableFlags();

		startRulesAdapter.register(tableUI.get(), flags);
		// Preselects the entry whose name equals initialSelection; if several match, the last one
		// wins.
		for (AbstractRuleFileInfo.CGAEntry sr : startRules) {
			if (sr.getName().equals(initialSelection)) {
				selection = sr;
			}
		}
		if (selection!=null) {
			// Passing true also scrolls the preselected row into view.
			tableUI.get().setSelection(new StructuredSelection(selection), true);
		}
		// The listeners are added after the preselection. JFace builds the dialog area before the
		// button bar, so a selection event here would reach setSelection, whose getButton call
		// would find no OK button yet.
		tableUI.addSelectionChangedListener(this);
		tableUI.get().addOpenListener(this);
		boolean hasDescription = false;
		Set<Object> uris = new HashSet<Object>();
		for (AbstractRuleFileInfo.CGAEntry sr : startRules) {
			String description = Annotation.getDescription(sr);
			hasDescription |= description!=null && description.length()>0;
			uris.add(sr.getInfo().getURI());
		}
		// The description column (index 3) is hidden by giving it zero width when no entry has a
		// description.
		if (!hasDescription) {
			tableUI.get().getTable().getColumn(3).setWidth(0); // hide description column
			tableUI.get().getTable().getColumn(3).setResizable(false);
		}
		// The file column is hidden when all the rules come from a single URI.
		if (uris.size()==1) {
			tableUI.get().getTable().getColumn(2).setWidth(0); // hide file column
			tableUI.get().getTable().getColumn(2).setResizable(false);
		}
		ObjectAdapterFactory.styleTable(tableUI.get().getTable(), false, false);
		// set main selection color
		ObjectAdapterFactory.setTableSelectionBackground(tableUI.get().getTable(), ColorRegistry.getSystemSelectionColor());
	}


	protected void createButtonsForButtonBar(Composite parent) {
		// OK starts enabled only if createTable, which runs earlier, found a preselection.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setEnabled(getResult()!=null);
		// A Cancel button is created only when the subclass adds no button of its own.
		if (addButton(parent)==null) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
		}
	}

	/**
	 * By default does not add a button and returns null. Override this method to add a button
	 * @param parent the button bar
	 * @return the new button or null if no button was added
	 */
	protected Button addButton(Composite parent) {
		return null;
	}

	protected Flags createTableFlags() {
		// Rows cannot be edited, and the header is shown only in the classic visual style.
		Flags flags = new Flags(NO_ROW_EDIT);
		if (Version.getVisualStyle()!=Version.VisualStyle.CLASSIC) {
			flags.set(NO_HEADER);
		}
		// Defines four columns: the current-rule image button, the rule name, the file and the
		// description, with widths in pixels.
		flags.set(ROW_ADAPTER, new RowAdapter<CGAEntry>( 
				/*headers:*/ new String[] {"",         coltitle, I18N.FILE.value(),   I18N.DESCRIPTION.value()},
				/*widths:*/  new int[]    {24,          100,                 120           ,180},
				/*types:*/   new Class<?>[] {CLS_Boolean, CLS_String,           CLS_String,     CLS_String},
				/*flags:*/   
				new Flags[] {
						new Flags(SignatureEx.getImage("currentRule"), BUTTON),
						new Flags(GUI_READONLY), 
						new Flags(GUI_READONLY),
						new Flags(GUI_READONLY)			   
				}
		) {

			@Override
			public Object getValue(List<CGAEntry> rows, CGAEntry row, int i) {
				// Column 0 and any other index yield null; column 1 shows the name with any
				// default style prefix stripped.
				switch (i) {
					case 1: return AbstractRuleChooser.toString(row);
					case 2: return row.getInfo().getName();
					case 3: return Annotation.getDescription(row);
				}
				return null;
			}

			@Override
			public AbstractRuleFileInfo.CGAEntry createRow(AbstractRuleFileInfo.CGAEntry row) {
				return null;
			}

			@Override
			public void set(List<CGAEntry> rows, CGAEntry entry, int valueColumn,
					Object value) {
				// not supported
			}
			
			@Override
			public Font getFont(AbstractRuleFileInfo.CGAEntry row, int column) {
				// Annotated start rules are drawn in bold, root rules in plain text and all others
				// in italic.
				if (Annotation.has(row, START_RULE.label)) {
					return boldFont;
				}
				else if (row.isRootRule()) {
					return plainFont;
				}
				else {
					return italicFont;
				}
			}
			
		});
		return flags;
	}

	
	protected Point getDefaultSize() {
		return new Point(320, 240);
	}
	
	protected AbstractRuleFileInfo.CGAEntry getResult() {
		return selection;
	}
	
	/**
	 * By default, return the name of the specified element but strip a leading default style name.
	 * @param e the element
	 * @return the element's name with a leading default style name stripped
	 */
	public static String toString(ISimpleAnnotated e) {
		// Strips "Default" plus the style separator by skipping "Default".length()+1 = 8
		// characters, which assumes a one-character separator. A name of "Default", separator,
		// "Lot" returns "Lot"; other names pass through unchanged.
		if (e==null) {
			return null;
		}
		else if (e.getName().startsWith(new StringBuilder().append("Default").append(CGACommon.STYLE_SEP).toString())) {
			return e.getName().substring("Default".length()+1);
		}
		else {
			return e.getName();
		}
	}
	
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		setSelection(event.getSelection());
	}

	/**
	 * The last CGAEntry in the selection wins, or null if there is none, and OK is enabled to
	 * match.
	 */
	private void setSelection(ISelection selection) {
		this.selection = null;
		for (Object obj : SelectionUtilities.elements(selection)) {
			if (obj instanceof AbstractRuleFileInfo.CGAEntry) {
				this.selection = (AbstractRuleFileInfo.CGAEntry)obj;
			}
		}
		getButton(IDialogConstants.OK_ID).setEnabled(getResult()!=null);
	}

	@Override
	public void open(OpenEvent event) {
		// The dialog closes directly, without going through buttonPressed, so no return code is
		// set here.
		setSelection(event.getSelection());
		close();
	}
	
	/**
	 * Return Window.CANCEL with a warning if no start rule was found. Only open the dialog otherwise. 
	 */
	@Override
	public int open() {
		// Returning Window.CANCEL makes callers treat an empty list like a cancelled dialog.
		if (startRules.isEmpty()) {
			// The suffix names the rule file, or multiple files, in both the title and the
			// message.
			MessageDialog.openInformation(getShell(), I18N.NO_START_RULE_FOUND_IN_suffix.value(suffix), I18N.NO_START_RULE_FOUND_IN_suffix_VERIFY_THE_RULE_FILE.value(suffix));
			return Window.CANCEL;
		}
		else {
			return super.open();
		}
	}

	/**
	 * Entries annotated as start rules appear first in the list.
	 * Rule entries are otherwise ordered by their sort key, other elements by name.
	 */
	@Override
	public int compare(ISimpleAnnotated a, ISimpleAnnotated b) {
		// Start-rule annotation decides first. Otherwise two CGAEntry rows compare by sort key
		// (2.0 before 5.0 gives -1), and other pairs compare by name.
		boolean keyA = Annotation.has(a, START_RULE.label);
		boolean keyB = Annotation.has(b, START_RULE.label);
		if (keyA && !keyB) {
			return -1;
		}
		else if (keyB && !keyA) {
			return 1;
		}
		else if (a instanceof CGAEntry && b instanceof CGAEntry) {
			return Double.compare(((CGAEntry)a).getSortKey(), ((CGAEntry)b).getSortKey());
		}
		else {
			return a.getName().compareTo(b.getName());
		}
	}

	@Override
	protected final void buttonPressed(int buttonId) {
		// SKIP_ID closes the dialog with SKIP_ID as the return code. Every id, including SKIP_ID,
		// still reaches super.buttonPressed.
		if (buttonId==IDialogConstants.SKIP_ID) {
			setReturnCode(buttonId);
			close();
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * This only affects the preselection if it is called before the dialog's contents are created.
	 */
	public void setInitialSelection(String ruleName) {
		this.initialSelection = ruleName;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// Adds a margin-padded separator above the buttons.
		addHSeparator(parent);
		return super.createButtonBar(parent);
	}

	private void addHSeparator(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData (SWT.FILL, SWT.DEFAULT, true, false, 1, 1));
		GridLayout layout = new GridLayout(1, true);
		layout.marginLeft = MARGIN;
		layout.marginRight = MARGIN;
		composite.setLayout(layout);

		Label separator1 = new Label (composite, SWT.HORIZONTAL | SWT.SEPARATOR | SWT.SHADOW_NONE);
		separator1.setLayoutData(new GridData (SWT.FILL, SWT.DEFAULT, true, false, 1, 1));
	}
	
}
