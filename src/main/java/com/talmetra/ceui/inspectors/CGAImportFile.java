/*
 * Builds a tree of rule-file nodes, each holding one CGAAttributeList, and shows each visible node
 * as a shelf item with a style combo and, once opened, a container of attribute rows.
 * createImportFile makes the root from the main rule file's list and hangs imported lists under it
 * by their import prefix. refresh creates or hides the shelf item; rows are rebuilt at once only
 * if the item is open, otherwise the refreshCombos flag defers the work to itemOpened. Style
 * choices, style dialogs and context-menu resets write attributes of the filtered input objects
 * through the model, and refreshVisibility decides visibility bottom-up.
 */
package com.talmetra.ceui.inspectors;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.talmetra.cemodel.AttributeOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.attributes.Array2D;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.inspectors.rowui.AbstractRowUI;
import com.talmetra.cga.CGAAttributeGroup;
import com.talmetra.cga.CGAAttributeList;
import com.talmetra.cga.CGAAttributeRow;
import com.talmetra.cga.CGAUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ListAdapter;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.ItIt;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IDisposable;
import org.corebounce.rcp.Log;
import org.corebounce.ui.CBCombo;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.MenuCreator;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.pshelf.PShelf;
import org.corebounce.ui.pshelf.PShelfItem;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;

/**
 * Node for CGA menu, represents a rule file or one of its imports.
 */
final class CGAImportFile implements SelectionListener, IHyperlinkListener
{
  static final Log log = Activator.getDefault().log;
  
  private final static String DEFAULT_STYLE = I18N.DEFAULT_STYLE.value();
  private final static String ADD_NEW_STYLE = I18N.ADD_NEW_STYLE_.value();
  private final static String PREVIEW_STYLE = I18N.PREVIEW_SELECT_STYLES_.value();
  /**
   * Marks a style that the rule file does not declare; widgetSelected ignores combo text that
   * starts with it.
   */
  private final static String UNKNOWN_STYLE_PREFIX = "!!! ";
  
  private String name;
  private List<CGAImportFile> children;
  private boolean visible;
  private CGAAttributeList attributeList;
  private AttributeSourceComboContainer comboContainer;
  private String currentStyle;
  private CBCombo styleCombo;
  private final CEModel model;
  private InspectorInput<IAttributeSourceProvider> input;
  private PShelf pshelf;
  private PShelfItem pShelfItem;
  /**
   * True while the rows must be rebuilt the next time the item opens; set when refresh runs on a
   * closed item and cleared at the end of refreshCombos.
   */
  private boolean refreshCombos = true;
  private CGAAttributeInspector inspector;

  
  /**
   * Rows currently shown in comboContainer, in display order; addRow walks it by index to decide
   * where new rows go.
   */
  private List<CGAAttributeRow> currentRows = new ArrayList<>();
  /**
   * Refilled as a side effect of each getVisibleRows call: rows whose names the inspector reports
   * as used, plus any group that encloses such a row.
   */
  private HashSet<IAttributeSourceRow> usedRows = new HashSet<>();
  private final boolean hideUnusedAttributes = false;


  /**
   * With a RuleFileInfo or no info the list belongs to the root, so parent itself takes the name
   * and list (the assert expects the root to be unset); with an ImportedRuleFile a new child node
   * is created and placed by its full prefix. Adapters that are not CGAAttributeList are ignored.
   */
  static void createImportFile(/* in out */ CGAImportFile parent, ListAdapter<CGAAttributeRow> listAdapter, String importPath) {
    if (listAdapter instanceof CGAAttributeList) {
      CGAAttributeList list = (CGAAttributeList) listAdapter;
      AbstractRuleFileInfo info = list.getInfo();
      if ((info instanceof RuleFileInfo) || info == null) {
        assert parent.getAttributeList() == null;
        parent.setName(importPath);
        parent.setVisible(true);
        if (info == null) {
          parent.setVisible(true);
        }
        parent.setAttributeList(list);
      }
      else if (info instanceof ImportedRuleFile) {
        ImportedRuleFile rf = (ImportedRuleFile) info;
        String path = rf.getFullPrefix();
        // The child shares the parent's model, input, shelf and inspector, so all nodes act on the
        // same selection.
        CGAImportFile newChild = new CGAImportFile(parent.model, parent.input, parent.pshelf, parent.inspector);
        newChild.setName(importPath);
        newChild.setVisible(!listAdapter.get().isEmpty()); // show the file only if it has declared attributes
        newChild.setAttributeList(list);
        // Placement depends on nodes for the outer prefix segments already existing, so imports
        // must arrive outer before nested; otherwise add drops the child.
        parent.add(path, newChild);
      }
    }
  }

  CGAImportFile(CEModel model, InspectorInput<IAttributeSourceProvider> input, PShelf pshelf, CGAAttributeInspector inspector) {
    children = new ArrayList<>();
    this.model = model;
    this.input = input;
    this.pshelf = pshelf;
    this.inspector = inspector;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Setting the list also recomputes currentStyle from the input object, so input must already
   * hold the object.
   */
  private void setAttributeList(CGAAttributeList attributeList) {
    this.attributeList = attributeList;
    refreshStyle();
  }

  public CGAAttributeList getAttributeList() {
    return attributeList;
  }

  public List<CGAImportFile> getChildren() {
    return children;
  }

  public void add(CGAImportFile child) {
    children.add(child);
  }

  /**
   * A prefix without a dot attaches the child here; for "a.b" the node found by getChild("a")
   * receives it, and if none is found the child is silently not added.
   */
  public void add(String importPath, CGAImportFile child) {
    int i = importPath.lastIndexOf('.');
    if (i == -1)
      add(child);
    else {
      String path = importPath.substring(0, i);
      CGAImportFile importFile = getChild(path);
      if (importFile != null)
        importFile.add(child);
    }
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Resolves a dot-separated path one segment per level: "a.b.c" finds the first child named "a"
   * and asks it for "b.c"; returns null as soon as a segment has no match.
   */
  public CGAImportFile getChild(String importFile) {
    int i = importFile.indexOf('.');
    String name = i < 0 ? importFile : importFile.substring(0, i);
    for (CGAImportFile child : getChildren())
      if (name.equals(child.getName())) {
        if (i < 0)
          return child;
        else
          return child.getChild(importFile.substring(i + 1));
      }
    return null;
  }

  /**
   * A node is visible when the current style shows at least one row or the current style is
   * undeclared; any visible child makes it visible too. Every child is refreshed, even once this
   * node is already visible.
   */
  public void refreshVisibility() {
    List<CGAAttributeRow> visibleRows = getVisibleRows();
    this.visible = visibleRows != null && !visibleRows.isEmpty() || isCurrentStyleMissing();
    for (CGAImportFile ifile : getChildren()) {
      ifile.refreshVisibility();
      if (ifile.isVisible())
        setVisible(true);
    }
  }
  
  /**
   * True only when a list exists and its styles lack currentStyle; this keeps the node shown so an
   * undeclared style stays visible to the user.
   */
  private boolean isCurrentStyleMissing() {
    if (attributeList != null){
      if (!(attributeList.getStyles().contains(currentStyle)))
        return true;
    }
    return false;
  }

  /**
   * Pre-order flattening: this node first, then each child's subtree in child order.
   */
  public List<CGAImportFile> getAll() {
    List<CGAImportFile> list = new ArrayList<CGAImportFile>();
    collectChildren(list);
    return list;
  }

  private void collectChildren(List<CGAImportFile> list) {
    list.add(this);
    for (CGAImportFile f : getChildren())
      f.collectChildren(list);
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * The shared source cache is cleared before anything else, even for nodes that then return early
   * because they have no list or info. The shelf item is created on the first visible refresh;
   * combo items and text are refreshed on every visible refresh.
   */
  public void refresh(boolean refreshVisible) {
    AttributeSourceRowAdaper.clearCommonSourceCache();
    if (attributeList == null || attributeList.getInfo() == null)
      return;
    if (visible) {
      if (pShelfItem == null)
        createPShelfItem();
      pShelfItem.setVisible(true);
      if (pshelf.isOpen(pShelfItem))
        refreshCombos(refreshVisible);
      else
        refreshCombos = true;
      fillStyleList();
      updateStyleText();
    } else {
      if (pShelfItem != null)
        pShelfItem.setVisible(false);
    }
  }

  /**
   * Reads the style stored on the input object for this rule file; when there is no info the
   * previous currentStyle is kept.
   */
  private void refreshStyle() {
    AbstractRuleFileInfo info = attributeList.getInfo();
    if (info == null)
      return;
    currentStyle = CGAAttributeList.getStyle(input.getObject(), info);    
  }
  
  /**
   * Diffs new visible rows against currentRows: rows that disappeared are removed from the
   * container and from currentRows, the new ones are merged in by addNewLabelsAndCombos, then
   * currentRows is replaced. Enum ranges and row contents are refreshed on every call, changed or
   * not.
   */
  private void refreshCombos(boolean refreshVisible) {
    List<CGAAttributeRow> newRows = getVisibleRows();
    if (newRows == null)
      return;
    // List equality is element-wise and ordered, so a reordering alone also triggers the rebuild.
    if (!newRows.equals(currentRows)) {
      HashSet<CGAAttributeRow> allRows = new HashSet<CGAAttributeRow>(currentRows);
      allRows.removeAll(newRows);
      comboContainer.removeRows(allRows);
      currentRows.removeAll(allRows);
      addNewLabelsAndCombos(newRows);
      currentRows = newRows;
      pshelf.itemChanged(pShelfItem);
    }
    comboContainer.setUsedRows(usedRows);
    for (CGAAttributeRow row : currentRows) {
      Annotation.EnumRange enumRange = row.getEnumRange();
      if (enumRange != null) {
        // An enum range whose values come from another attribute is rebuilt from that attribute's
        // current value; an Array2D value is first unwrapped to its values.
        if (enumRange.valuesAttr != null) {
          Object o = getAttributeValue(enumRange.valuesAttr, row.getType(), comboContainer);
          if (o instanceof Array2D)
            o = ((Array2D) o).getValues();
          Annotation.EnumRange newEnumRange = Annotation.getEnumRangeFromValuesAttr(enumRange.valuesAttr, o, enumRange.restricted);
          row.setEnumRange(newEnumRange);
        }
      }
      comboContainer.refreshRow(row);
    }
    // Layout is skipped when the caller will lay out itself.
    if (refreshVisible)
      comboContainer.layout();
    refreshCombos = false;
  }

  /**
   * Searches this list's visible and hidden rows (ItIt walks both) for a row of the same array
   * type whose plain name matches and whose styled name is active in the current style, or whose
   * styled name equals attr. If none matches, children are searched depth-first and the first
   * non-null value wins.
   */
  private Object getAttributeValue(String attr, CGABackendInfo.Type type, AttributeSourceComboContainer sourceCombo) {
    Set<String> vs = attributeList.getAttrsForStyle(currentStyle);
    ItIt<CGAAttributeRow,ArrayList<CGAAttributeRow>> it = new ItIt<CGAAttributeRow,ArrayList<CGAAttributeRow>>(attributeList.get(), attributeList.getHiddenAttributes());
    for (CGAAttributeRow row : it) {
      if (row.getType().toArrayType() == type.toArrayType() 
          && (row.getName().equals(attr) && vs.contains(row.getNameWithStyle()) 
              || row.getNameWithStyle().equals(attr))) {
        Object value = sourceCombo.getRowAdapter().getValue(row);
        return value == "?" ? null : value;
      }
    }
    
    for (CGAImportFile child : children) {
      Object value = child.getAttributeValue(attr, type, sourceCombo);
      if (value != null)
        return value;
    }
    return null;
  }

  /**
   * Returns null, not an empty list, when there is no list or the current style has no attribute
   * set; callers treat null as "nothing to update". Only top-level rows (empty group path) seed
   * the recursion.
   */
  private List<CGAAttributeRow> getVisibleRows() {
    usedRows.clear();
    if (attributeList == null || attributeList.getAttrsForStyle(currentStyle) == null)
      return null;
    List<CGAAttributeRow> rowlist = new ArrayList<CGAAttributeRow>();
    for (CGAAttributeRow row : attributeList.get())
      if (row.getGroupPath().length == 0)
        rowlist.add(row);
    return getVisibleRows(rowlist);
  }

  /**
   * Produces a flattened pre-order list: each group that has at least one visible descendant is
   * followed by those descendants. A group counts as used when the recursion grew usedRows, i.e.
   * some descendant was used.
   */
  private List<CGAAttributeRow> getVisibleRows(List<CGAAttributeRow> rows) {
    List<CGAAttributeRow> visibleRows = new ArrayList<CGAAttributeRow>();

    for (CGAAttributeRow row : rows) {
      if (row instanceof CGAAttributeGroup) {
        int size = usedRows.size();
        List<CGAAttributeRow> visibleGroupRows = getVisibleRows(((CGAAttributeGroup) row).getChildren());
        if (visibleGroupRows.size() > 0) {
          visibleRows.add(row);
          visibleRows.addAll(visibleGroupRows);
          if (usedRows.size() > size)
            usedRows.add(row);
        }
      } else {
        if (isAttributeVisible(row))
          visibleRows.add(row);
      }
    }
    return visibleRows;
  }
  
  /**
   * Visibility depends only on the styled name being in the current style's attribute set; a row
   * is recorded as used only if visible and the inspector's used set contains its styled or plain
   * name. A null used set marks nothing.
   */
  private boolean isAttributeVisible(CGAAttributeRow row) {
    boolean visible = attributeList.getAttrsForStyle(currentStyle).contains(row.getNameWithStyle());
    Set<String> attrs = inspector.getUsedAttributes();
    if (visible && attrs != null) {
      if (attrs.contains(row.getNameWithStyle()) || attrs.contains(row.getName()))
        usedRows.add(row);
    }
    return visible;
  }
  
  /**
   * Nested rows also occur in newRows but are skipped here because their group path is not empty;
   * they are added while walking their group. The identity set limits that walk to rows that
   * actually are in newRows.
   */
  private void addNewLabelsAndCombos(List<CGAAttributeRow> newRows) {
    Set<CGAAttributeRow> newRowsSet = new IdentityHashSet<CGAAttributeRow>(newRows);
    int currentRowIndex = 0;
    for (CGAAttributeRow row : newRows) {
      if (row instanceof CGAAttributeGroup) {
        currentRowIndex = addNewCGAGroupLabelsAndCombos((CGAAttributeGroup) row, newRowsSet, currentRowIndex);
      } else {
        if (row.getGroupPath().length == 0)
          currentRowIndex = addRow(row, currentRowIndex);
      }
    }
  }

  /**
   * The group's own row comes first, then its children present in newRowsSet in child order;
   * nested groups recurse and plain rows must also pass the style-compliance check for this file's
   * prefix.
   */
  private int addNewCGAGroupLabelsAndCombos(CGAAttributeGroup group, Set<CGAAttributeRow> newRowsSet, int currentRowIndex) {
    currentRowIndex = addRow(group, currentRowIndex);

    for (CGAAttributeRow row : group.getChildren()) {
      if (newRowsSet.contains(row)) {
        CGAAttributeGroup sgroup;
        if (row instanceof CGAAttributeGroup && (sgroup = (CGAAttributeGroup) row) == row) {
          currentRowIndex = addNewCGAGroupLabelsAndCombos(sgroup, newRowsSet, currentRowIndex);
        } else {
          if (CGAUtilities.isCGAStyleCompliant(row, currentStyle, attributeList.getFullPrefix()))
            currentRowIndex = addRow(row, currentRowIndex);
        }
      }
    }
    return currentRowIndex;
  }

  /**
   * Merge cursor over currentRows: a matching row only advances the index, a differing one is
   * inserted before the row at the index, and past the end it is appended. Example: current [A,
   * C], new [A, B, C]: A advances to 1, B is inserted before C, C advances to 2.
   */
  private int addRow(CGAAttributeRow newRow, int currentRowIndex) {
    if (currentRowIndex < currentRows.size()) {
      CGAAttributeRow row = currentRows.get(currentRowIndex);
      if (row.equals(newRow))
        currentRowIndex++;
      else
        comboContainer.addLabelAndCombo(newRow, currentRows.get(currentRowIndex));
    } else {
      comboContainer.addLabelAndCombo(newRow, null);
    }
    return currentRowIndex;
  }

  /**
   * Only the shelf item is disposed here; a missing or already disposed item is skipped.
   */
  public void dispose() {
    if (pShelfItem != null && !pShelfItem.isDisposed())
      pShelfItem.dispose();
  }
  
  public void updateStyleText() {
    if (styleCombo != null && !styleCombo.isDisposed())
      styleCombo.setText(getStyleButtonText());
  }
  
  /**
   * Falls back to the localized default label when there is no input, no info, a disposed object
   * or the style "Default"; an undeclared style gets UNKNOWN_STYLE_PREFIX so it cannot be taken as
   * a choice.
   */
  private String getStyleButtonText() {
    if (!input.isEmpty()) {
      AbstractRuleFileInfo info = attributeList.getInfo();
      if (info == null)
        return DEFAULT_STYLE;
      IAttributeSourceProvider obj = input.getObject();
      if (obj instanceof IDisposable && ((IDisposable) obj).isDisposed())
        return DEFAULT_STYLE;
      String result = CGAAttributeList.getStyle(obj, info);
      if("Default".equals(result))
        return DEFAULT_STYLE;
      if (!info.getDeclaredStyles().contains(result)) 
        result = UNKNOWN_STYLE_PREFIX + result;
      return result;
    }
    return DEFAULT_STYLE;
  }
  

  /**
   * Needs styleCombo, which exists once refresh has created the shelf item. Items are declared
   * styles with "Default" localized, a separator, "add new" only for CGA files, then preview: two
   * styles in a CGA file give five items. A displayed style absent from the list is inserted at
   * the top so the combo can show it.
   */
  private void fillStyleList() {
    if (styleCombo.isDisposed())
      return;
    List<String> styles = getStyles();
    boolean isCGA = attributeList.getRuleFile().isCGAFile();
    String[] items = new String[styles.size() + (isCGA? 3 : 2)];
    int i = 0;
    for (String s : styles)
      if (s.equals("Default"))
        items[i++] = DEFAULT_STYLE;
      else
        items[i++] = s;
    items[i++] = CBCombo.SEPARATOR;
    if (isCGA)
      items[i++] = ADD_NEW_STYLE;
    items[i++] = PREVIEW_STYLE;
    styleCombo.setItems(items);
    String selected = getStyleButtonText();
    if (!selected.equals(DEFAULT_STYLE) && !styles.contains(selected))
      styleCombo.add(selected, 0);
  }

  /**
   * Returns an empty list instead of failing when the list has no info.
   */
  private List<String> getStyles() {
    if (attributeList.getInfo() == null)
      return Collections.emptyList();
    
    return attributeList.getInfo().getDeclaredStyles();
  }

  @Override
  public void widgetDefaultSelected(SelectionEvent e) {
    widgetSelected(e);
  }

  /**
   * Separator and unknown-style entries just restore the displayed text; "add new" and preview
   * open their dialogs; any other entry, with the localized default mapped back to "Default", is
   * applied to the filtered objects with undo.
   */
  @Override
  public void widgetSelected(SelectionEvent event) {
    String style = styleCombo.getText();
    if (style.startsWith(CBCombo.SEPARATOR) || style.startsWith(UNKNOWN_STYLE_PREFIX)) {
      updateStyleText();
      return;
    }
    if (style.equals(ADD_NEW_STYLE)) {
      createStyle();
      fillStyleList();
      updateStyleText();
    } else if (style.equals(PREVIEW_STYLE)) {
      chooseStyle(event);
      updateStyleText();
    } else {
      if (style.equals(DEFAULT_STYLE))
        style = "Default";
      CGAUtilities.applyNewStyleWithUndo(getFilteredObjects(), style, attributeList, model);
      updateStyleText();
    }
  }

  /**
   * The title names the import prefix for imported files. On OK the chosen style is written under
   * the file's style key as a user value and user attributes are optionally reset; an
   * IllegalArgumentException falls back to "Default".
   */
  private void chooseStyle(SelectionEvent event) {
    AbstractRuleFileInfo info = attributeList.getInfo();
    if (info == null)
      return;
    // The cast requires the input object to be an IDerivable.
    IDerivable obj = (IDerivable) input.getObject();
    try {
      String title;
      if (info instanceof ImportedRuleFile)
        title = "Choose style for '" + ((ImportedRuleFile) info).getFullPrefix() + "' ('" + info.getName() + "')";
      else
        title = "Choose style for '" + info.getName() + "'";
      CGAStyleManagerDialog dialog = new CGAStyleManagerDialog(pshelf.getShell(), title, obj, attributeList);
      int ret = dialog.open();
      if (ret == Window.OK) {
        setValues(CEObjectAttributeMap.getStyleKey(info), dialog.getResult());
        if (dialog.resetUserAttrs())
          resetAttrs(true);
        updateStyleText();
      }
    } catch (IllegalArgumentException ex) {
      setValues(CEObjectAttributeMap.getStyleKey(info), "Default");
      updateStyleText();
    }
  }

  /**
   * Base styles are derived from the current style, and the declared names are handed to the
   * dialog; on OK the new style is created for the filtered objects.
   */
  private void createStyle() {
    if (attributeList.getInfo() == null)
      return;
    IDerivable obj = (IDerivable) input.getObject();
    String[] baseStyles = CGAUtilities.getBaseStyles(attributeList.getRuleFile(), currentStyle);
    List<String> declaredStyles = attributeList.getInfo().getDeclaredStyles();
    String[] existingNames = declaredStyles.toArray(new String[declaredStyles.size()]);
    CGAStyleManager.CreateStyleDialog dialog = new CGAStyleManager.CreateStyleDialog(pshelf.getShell(), 0, baseStyles, existingNames);
    if (dialog.open() == Window.OK) {
      String newStyleDescription = dialog.getDescription();
      String newStyle = dialog.getValue();
      String baseStyle = dialog.getBaseStyle();
      CGAUtilities.createStyle(getFilteredObjects(), attributeList, obj, newStyleDescription, newStyle, baseStyle, model);
      updateStyleText();
    }
  }

  /**
   * For each filtered object the value is stored as text without update, its source set to the
   * user UUID, and a property change is fired per object; value must not be null because of
   * toString.
   */
  void setValues(String key, Object value) {
    UUID uuid = CEObjectAttributeMap.USER_UUID;
    for (IAttributeSourceProvider object : getFilteredObjects()) {
      model.getAttributeMap().putNoUpdate(object, key, value.toString());
      CEModelUtilities.setAttributeSource(object, key, uuid, model);
      model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, object.getContainer(), object);
    }
  }

  private void resetSelectedLocalEdits() {
    AttributeSourceComboContainer.resetLocalEdit(model, false, false, null);
  }

  private void resetAllLocalEdits() {
    AttributeSourceComboContainer.resetLocalEdit(model, true, false, null);
  }

  /**
   * Snapshots the attribute map of the filtered objects before and after the reset and commits
   * both as one operation, labelled by userOnly.
   */
  private void resetAttrs(boolean userOnly) {
    IAttributeSourceProvider[] objects = getFilteredObjects();
    CEObjectAttributeMap before = new CEObjectAttributeMap(objects, model.getAttributeMap());
    CGAUtilities.resetAttributes(objects, attributeList, model, userOnly);
    CEObjectAttributeMap after = new CEObjectAttributeMap(objects, model.getAttributeMap());
    AttributeOperations.changeAttributes(OperationManager.OP.COMMIT, model, before, after, userOnly ? I18N.RESET_USER_ATTRIBUTES.value() : I18N.RESET_ALL_ATTRIBUTES.value());
  }

  /*
   * Hyperlink events
   */
  
  @Override
  public void linkEntered(HyperlinkEvent e) {
    // not implemented
  }

  @Override
  public void linkExited(HyperlinkEvent e) {
    // not implemented
  }

  /**
   * Opens the rule file in an editor when it resolves to an existing workspace file; any error is
   * only logged.
   */
  @Override
  public void linkActivated(HyperlinkEvent e) {
    try {
      AbstractRuleFileInfo info = attributeList.getInfo();
      if (info == null)
        return;
      IWorkbenchPage page = WorkbenchUtilities.getActivePage();
      if (page == null) 
        return;
      IFile[] files = WorkspaceResources.toIFile(info.getLocationURI());
      if (files.length > 0 && files[0].exists())
        EditorUtilities.openEditor(page, files[0], true);
    } catch (Throwable ex) {
      log.warning(ex);
    }
  }
  
  /*
   * Pshelf handling
   */
  
  private void createPShelfItem() {
    // The main file (empty prefix) gets its path as tooltip; imports are indented 10 per nesting
    // level, so prefix "a.b" (one dot) gives 20, and the tooltip names the import and the rule
    // file that imports it.
    pShelfItem = new PShelfItem(pshelf, SWT.LEFT);
    pShelfItem.setLabelText(name);
    pShelfItem.setLightArrows(true);
    String fullPrefix = attributeList.getFullPrefix();
    if (fullPrefix.length() == 0)
      pShelfItem.setLabelTooltip("'" + TextUtilities.toString(attributeList.getCompilationUnit().getFullPath()));
    else {
      pShelfItem.setTitleIndent((1 + TextUtilities.count(fullPrefix, '.')) * 10);
      final ImportedRuleFile imp = attributeList.getCompilationUnit().getImport(fullPrefix);
      pShelfItem.setLabelTooltip(I18N.imp_getName_IMPORTED_BY_attributeList_getCompilationUnit_getParentRuleFile_imp_getName.value(imp.getName(),
          attributeList.getCompilationUnit().getParentRuleFile(imp).getName()));
    }
    pShelfItem.addHyperlinkListener(this);
    pShelfItem.setData(this);

    // The style combo sits in addon slot 1 and reports selections to this node.
    Composite composite = pShelfItem.getAddon(1);
    styleCombo = new CBCombo(composite, SWT.LEFT | SWT.READ_ONLY);
    styleCombo.addListener(SWT.MouseWheel, AbstractRowUI.mouseWheelListener);
    styleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
    styleCombo.addSelectionListener(this);
    SWTUtilities.addSWTBotKey(styleCombo, name + ".cgastyle");
    pShelfItem.getBody().setLayout(new GridLayout(1, false));
  }
  
  /**
   * The row container, its adapter bound to the rule file path and body font, and the context menu
   * are built only on the first open; a refresh deferred while closed runs now.
   */
  public void itemOpened() {
    if (comboContainer == null) {
      comboContainer = new AttributeSourceComboContainer(pShelfItem.getBody(), 0);
      String rfPath = TextUtilities.toString(attributeList.getCompilationUnit().getFullPath());
      comboContainer.setRowAdapter(new AttributeSourceRowAdaper(model, input, rfPath, pShelfItem.getBody().getFont()));
      comboContainer.setModel(model);
      comboContainer.setInput(input);
      GridData comboLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
      comboContainer.setLayoutData(comboLayoutData);
      addContextMenu(pShelfItem);
    }
    if (refreshCombos) 
      refreshCombos(true);
  }
  
  /**
   * The menu is filled each time it opens, so its entries follow the edit mode at that moment:
   * local-edit resets in local-edits mode, otherwise user or all attribute resets, named after the
   * list unless the shelf holds only one item.
   */
  private void addContextMenu(final PShelfItem result){

    // initialize menu
    final MenuCreator menuMgr = new MenuCreator(null, true) {

      @Override
      protected void fillMenu(IMenuManager menu) {
        if (model.getSelectionProvider().getEditObjectMode() != IEditObjectsChangedListener.EditObjectMode.LOCALEDITS) {
          boolean singleGroup = result.getParent().getItems().length == 1; // we don't need 'CGAFile' added if it's the only group in panel anyway.
          menu.add(new Action(singleGroup ? I18N.RESET_USER_ATTRIBUTES.value() : I18N.RESET_USER_ATTRIBUTES_OF_attributeList_toString.value(attributeList.toString())) {
            @Override
            public void run() {
              resetAttrs(true);
            }
          });
          menu.add(new Action(singleGroup ? I18N.RESET_ALL_ATTRIBUTES.value() : I18N.RESET_ALL_ATTRIBUTES_OF_attributeList_toString.value(attributeList.toString())) {
            @Override
            public void run() {
              resetAttrs(false);
            }
          });
        } else {
          menu.add(new Action(I18N.RESET_HIGHLIGHTED_LOCAL_EDITS.value()) {
            @Override
            public void run() {
              resetSelectedLocalEdits();
            }
          });
          menu.add(new Action(I18N.RESET_ALL_LOCAL_EDITS.value()) {
            @Override
            public void run() {
              resetAllLocalEdits();
            }
          });
        }
      }
    };

    Menu menu = menuMgr.getMenu(result.getBody());
    // set context menu of the attribute rows
    comboContainer.setMenu(menu);
    // The menu creator lives as long as the row container and is disposed with it.
    comboContainer.addDisposeListener(new DisposeListener() {

      @Override
      public void widgetDisposed(DisposeEvent e) {
        menuMgr.dispose();
      }
    });
  }
  
  /**
   * Input objects as restricted by this node's attribute list; every write and reset acts on this
   * set.
   */
  IAttributeSourceProvider[] getFilteredObjects() {
    return input.getObjects(attributeList);
  }

  /**
   * Nodes are equal when name, list, current style, declared styles (compared only when both have
   * info) and children, recursively, are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj instanceof CGAImportFile) {
      CGAImportFile other = (CGAImportFile) obj;
      if (!Objects.equals(name, other.name))
        return false;
      if (!Objects.equals(attributeList, other.attributeList))
        return false;
      if (!Objects.equals(currentStyle, other.currentStyle))
        return false;
      if (attributeList != null && attributeList.getInfo() != null && other.attributeList != null && other.attributeList.getInfo() != null) {
        if (attributeList.getInfo().getDeclaredStyles() != null) {
          if (!attributeList.getInfo().getDeclaredStyles().equals(((CGAImportFile) obj).getAttributeList().getInfo().getDeclaredStyles())) {
            return false;
          }
        }
      }
      return children.equals(other.children);
    }
    return false;
  }

}
