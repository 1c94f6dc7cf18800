package com.talmetra.ceui.editors;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.VariantOperations;
import com.talmetra.ceui.commands.variants.NewVariantCommand;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.IUpdater;
import org.corebounce.operations.OperationManager;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.CommandSelectionListener;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.Version;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Widget to select the active variant. It is visualized as a toolbar, each variant is represented by
 * an item and there is an additional item to create a new variant.
 * <p>
 * If the width of the toolbar is not sufficient all variants will be hidden and instead a drop-down
 * widget is shown which displays the selected variant in the toolbar. Clicking the drop-down widget
 * opens a drop-down menu with all variants.
 */
public class VariantSelector implements SelectionListener, ControlListener,
    DisposeListener, IUpdater {

  private static final String MENU_ID = "com.talmetra.ceui.editors.variantSelector";

  /**
   * Toolbar index of the first variant item, following the check box for showing the default
   * objects and the separator.
   */
  private static final int FIRST_VARIANT_ITEM = 2;

  /**
   * Correcting of width of the drop-down dependant on the platform and its parameters for showing
   * only the arrow as the item width is not consistent between these versions.
   */
  private static final int DROPDOWN_WIDTH_CORRECTION =
        (Version.getOS() == Version.OS.WINDOWS ? 2 :
          (Version.getOS() == Version.OS.LINUX ? 8 : 0));

  private static final Transfer[] DND_TRANSFER_TYPES = {LocalSelectionTransfer.getTransfer()};

  /**
   * Created once on first use and shared by every selector instance.
   */
  private static Image addIcon;


  // -------------------------------------------------------------------------------------------
  // Creation / destruction depending free functions
  //

  /**
   * Returns a cached 'Add' icon.
   */
  private static Image getAddIcon() {
    if (addIcon == null) {
      addIcon = CEVariant.createIcon(null, null, CEVariant.IconType.ADD);
    }
    return addIcon;
  }

  // -------------------------------------------------------------------------------------------
  // Creation / destruction / state
  //

  private CEVariants variants;

  private Composite composite;

  /**
   * All variant items plus the check box to show the default objects are children of the toolbar.
   * In drop-down mode the variant items and the 'Add new variant' button are removed and a
   * drop-down item is shown instead.
   */
  private ToolBar toolBar;

  private ToolItem  defaultItem;
  private ToolItem  addNewToolItem;
  private ToolItem  dropDownItem;

  private Menu     dropDownMenu;
  private MenuItem deactivateItem;
  private MenuItem managerMenuItem;

  private int toolBarTrim = 0;

  /**
   * Width the drop-down item had while showing its text, plus DROPDOWN_WIDTH_CORRECTION. It is
   * recorded when the text is hidden and decides when the text fits again.
   */
  private int  dropDownTextWidth;
  /**
   * While true, getNumVariantItems and getVariantItem read the menu instead of the toolbar, so it
   * may change only after the items of the old mode are gone.
   */
  private boolean showDropDown;
  /**
   * Stops updateSeparatorWidth from re-entering itself during its own relayout.
   */
  private boolean preventSwitch;

  private MenuManager menuManager;

  /**
   * The constructor.
   *
   * @param parent The parent composite.
   */
  public VariantSelector(Composite parent, CEVariants anim, IWorkbenchPart part) {
    this.variants = anim;
    // Widgets are created before the model listeners are registered, so a redraw callback always
    // finds them.
    createContents(parent, part);

    // add as listener to model
    anim.getFieldInfo("NAMES").getAdapter().register(this);
    anim.getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().register(this);
    anim.getFieldInfo("DEFAULT_OBJECTS_VISIBLE").getAdapter().register(this);
  }

  /**
   * Returns the internal control.
   */
  public Control getControl() {
    return composite;
  }

  private void createContents(Composite parent, IWorkbenchPart part) {
    // Create a new composite as placeholder for the toolbar.
    this.composite = new Composite(parent, SWT.NONE);

    // Add margins.
    FillLayout layout = new FillLayout();
    layout.marginWidth = 5;
    composite.setLayout(layout);

    //
    // Create the toolbar
    //

    toolBar = new ToolBar(composite, SWT.FLAT |
                          SWT.RIGHT |
                          SWT.HORIZONTAL);
    toolBar.addDisposeListener(this);

    // init drag and drop, not used on Mac OS X
    if (Version.getOS() != Version.OS.MACOSX) {
      initDND();
    }

    // Create the 'Show Default Objects' check box.
    // Its size is fixed and it is always at the very left position.
    defaultItem = new ToolItem(toolBar, SWT.CHECK);
    defaultItem.setImage(ImageRegistry.getPluginImage(Activator.ID,
                                                  "/icons/sceneEditor/CE-sceneEditor-defaultScenario.svg"));
    SWTUtilities.setTooltipText(defaultItem, I18N.SHOW_DEFAULT_LAYERS.value());

    // Init selection.
    defaultItem.setSelection(variants.isDefaultObjectsVisible());
    defaultItem.addSelectionListener(this);

    // Insert separator.
    createSeparator();

    // Create the 'Add New Variant' button.
    // Its size is fixed and it is always at the very right position.
    createAddNewToolItem();

    // init tool items
    updateItems();

    // Register ControlListener now, as all the items are (possibly) already created.
    toolBar.addControlListener(this);

    // Init the context menu.
    initContextMenu(part);
  }

  private void initDND() {
    DragSource source = new DragSource(toolBar, DND.DROP_MOVE);
    source.setTransfer(DND_TRANSFER_TYPES);

    source.addDragListener(new DragSourceAdapter() {

      @Override
      public void dragStart(DragSourceEvent event) {
        // Drag-start coordinates are already relative to the toolbar, unlike the menu-detect and
        // drop coordinates, which need toControl.
        ToolItem item = toolBar.getItem(new Point(event.x, event.y));
        if (showDropDown || (item == defaultItem) || (item == addNewToolItem)) {
          // omit the start of a drag-and-drop operation in drop-down mode, for the
          // 'Show Default Objects' check box item as well as the 'Add New Variant' button item
          event.doit = false;
        } else if (item != null) {
          // set image
          event.image = item.getImage();
          Rectangle bounds = event.image.getBounds();
          // Puts the hotspot at the image centre, e.g. a 16x16 icon gives an offset of 8,8.
          event.offsetX = bounds.width / 2;
          event.offsetY = bounds.height / 2;

          // set source
          StructuredSelection structuredSelection = new StructuredSelection(item.getData());
          // The dragged variant travels through LocalSelectionTransfer. getSelectedVariant reads
          // it back and dragFinished clears it.
          LocalSelectionTransfer.getTransfer().setSelection(structuredSelection);
        }
      }

      @Override
      public void dragFinished(DragSourceEvent event) {
        LocalSelectionTransfer.getTransfer().setSelection(null);
      }
    });

    DropTarget target = new DropTarget(toolBar, DND.DROP_MOVE);
    target.setTransfer(DND_TRANSFER_TYPES);
    DropTargetHandler dropHandler = new DropTargetHandler();
    target.addDropListener(dropHandler);
    // The same handler paints the insertion marker, so it also listens for toolbar paints.
    toolBar.addPaintListener(dropHandler);
  }

  private void initContextMenu(IWorkbenchPart part) {
    toolBar.addMenuDetectListener(new MenuDetectListener() {

      @Override
      public void menuDetected(MenuDetectEvent e) {
        if (showDropDown) {
          // No context menu in drop-down mode.
          e.doit = false;
        } else {
          // Menu-detect coordinates are in display space.
          Point pt = toolBar.toControl(e.x, e.y);
          ToolItem toolItem = toolBar.getItem(pt);
          // Only variant items carry data, so other items and empty space get no context menu.
          if ((toolItem == null) || (toolItem.getData() == null)) {
            e.doit = false;
          } else {
            IEclipseContext context = (IEclipseContext) WorkbenchUtilities.getService(null, IEclipseContext.class);
            // Commands contributed to the menu read the clicked variant from this context key.
            context.set("com.talmetra.ceui.commands.variants.selectedVariant", toolItem.getData());
          }
        }
      }
    });

    menuManager = new MenuManager();
    // The menu is emptied before each showing, so the contributions registered under MENU_ID are
    // added again every time.
    menuManager.setRemoveAllWhenShown(true);

    Menu menu = menuManager.createContextMenu(toolBar);
    toolBar.setMenu(menu);

    part.getSite().registerContextMenu(MENU_ID, menuManager, null);
  }

  /**
   * Inserts a separator between the existing items and the items to be inserted next.
   */
  private ToolItem createSeparator() {
    ToolItem separator = new ToolItem(toolBar, SWT.SEPARATOR);
    separator.setControl(new Composite(toolBar, SWT.NONE));
    return separator;
  }

  /**
   * Returns the number of items which represent a variant, either in the drop-down menu or the
   * toolbar.
   */
  private int getNumVariantItems() {
    if (showDropDown) {
      // Subtracts the trailing 'No scenario' and scenario-manager items, e.g. 7 menu items mean 5
      // variants.
      return dropDownMenu.getItemCount() - 2;
    } else {
      // Subtracts the check box, the separator and the 'Add New Variant' button, e.g. 8 items mean
      // 5 variants.
      return toolBar.getItemCount() - 3;
    }
  }

  /**
   * Returns the 'idx'th item which represents a variant, either in the drop-down menu or the
   * toolbar.
   */
  private Item getVariantItem(int idx) {
    if (showDropDown) {
      return dropDownMenu.getItem(idx);
    } else {
      return toolBar.getItem(idx + FIRST_VARIANT_ITEM);
    }
  }

  /**
   * Updates all variant items
   */
  private void updateItems() {
    List<CEVariant> variantList = variants.getVariants();

    int numVariants = variantList.size();
    // Existing items are reused by position. Only the surplus is disposed and only the shortfall
    // is created.
    int numItems = getNumVariantItems();

    // update existing items
    for (int idx = numItems - 1; idx >= 0; idx--) {
      Item item = getVariantItem(idx);

      if (idx < numVariants) {
        CEVariant variant = variantList.get(idx);
        updateItem(item, variant, false);
      } else {
        // remove obsolete items
        item.dispose();
      }
    }

    // add new items
    for (int idx = numItems; idx < numVariants; idx++) {
      createItem(idx, variantList.get(idx));
    }

    // Update separator width if any change has been detected not covered by the code above.
    if (showDropDown) {
      // no active variant maps to the 'No scenario' menu item following the variant items
      int activeIdx = variants.getActiveVariantNamesIndex() - 1;
      // Example: names index 3 selects menu item 2, while index 0 gives -1 and selects the 'No
      // scenario' item at numVariants.
      if (activeIdx < 0) {
        activeIdx = numVariants;
      }
      Item activeItem = getVariantItem(activeIdx);

      boolean modified = false;

      String text = activeItem.getText();
      // Only a changed text or image triggers the relayout and width check below.
      if (text != dropDownItem.getText()) {
        dropDownItem.setText(text);
        SWTUtilities.setTooltipText(dropDownItem, text);
        modified = true;
      }

      Image image = activeItem.getImage();
      if (image != dropDownItem.getImage()) {
        dropDownItem.setImage(image);
        modified = true;
      }

      if (modified) {
        // The drop-down item's width follows its text, so the parent is laid out before the width
        // is checked.
        composite.getParent().layout(true, true);

        scheduleUpdateSeparatorWidth();
      }
    } else {
      // In toolbar mode the width is rechecked only when items were added or removed.
      if (numItems != numVariants) {
        scheduleUpdateSeparatorWidth();
      }
    }
  }

  private void createItem(int idx, CEVariant variant) {
    Item item;

    if (showDropDown) {
      // Index idx places the item in front of the two fixed menu items.
      MenuItem menuItem = new MenuItem(dropDownMenu, SWT.NONE, idx);
      menuItem.addSelectionListener(menuSelectionListener);
      item = menuItem;
    } else {
      // Inserted in front of the 'Add New Variant' button, which stays behind the last variant
      // item.
      ToolItem toolItem = new ToolItem(toolBar, SWT.CHECK, idx + FIRST_VARIANT_ITEM);
      toolItem.addSelectionListener(this);
      item = toolItem;
    }

    updateItem(item, variant, true);
  }

  private void updateItem(Item item, CEVariant variant, boolean newItem) {
    item.setData(variant);

    if (item.getImage() != variant.getIcon()) {
      item.setImage(variant.getIcon());
    }

    // Tool items show only the icon, with the name as tooltip. Menu items show the name as text.
    if (item instanceof ToolItem) {
      ((ToolItem) item).setSelection(variant == variants.getActiveVariant());
      SWTUtilities.setTooltipText((ToolItem) item, variant.getName());
    } else {
      item.setText(variant.getName());
    }
  }

  private void createAddNewToolItem() {
    // The 'Add New Variant' button is inserted at the first variant position; variant items are
    // inserted in front of it.
    addNewToolItem = new ToolItem(toolBar, SWT.PUSH, FIRST_VARIANT_ITEM);
    SWTUtilities.setTooltipText(addNewToolItem, I18N.ADD_NEW_SCENARIO.value());
    addNewToolItem.addSelectionListener(new CommandSelectionListener(NewVariantCommand.ID));
    addNewToolItem.setImage(getAddIcon());
  }


  // -------------------------------------------------------------------------------------------
  // Implementation of SelectionListener interface
  //

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Only tool items register this listener and menu items use menuSelectionListener, so the cast
    // holds.
    ToolItem item = (ToolItem) e.widget;

    // Show all default objects is a special case.
    if (item == defaultItem) {
      CEVariant activeVariant = variants.getActiveVariant();
      if (activeVariant == CEVariants.DEFAULT_VARIANT) {
        // without an active variant the default objects stay visible, keep the selection
        defaultItem.setSelection(true);
      } else {
        // update visibility of default objects
        variants.setDefaultObjectsVisible(defaultItem.getSelection());
      }

      return;
    }

    // show the drop-down menu
    if (item == dropDownItem) {
      Rectangle toolItemBounds = dropDownItem.getBounds();
      // Menu locations are in display coordinates. The menu opens at the bottom edge of the
      // drop-down item.
      Point point = toolBar.toDisplay(toolItemBounds.x, toolItemBounds.y + toolItemBounds.height);
      dropDownMenu.setLocation(point);
      dropDownMenu.setVisible(true);
      return;
    }

    // A check item toggles itself before this runs, so getSelection already holds the new state.
    if (item.getSelection()) {
      // Mark all variant items but the selected as 'not selected'
      int numItems = getNumVariantItems();
      for (int idx = 0; idx < numItems; idx++) {
        ToolItem toolItem = (ToolItem) getVariantItem(idx);
        if (toolItem != item) {
          toolItem.setSelection(false);
        }
      }
      variants.setActiveVariant((CEVariant) item.getData());
    }

    // The active variant was deselected
    else {
      setDefaultObjectsOnlyVisible();
    }
  }


  // So it is possible to call the action from both, the SelectionListener and others.
  void setDefaultObjectsOnlyVisible() {
    if (!variants.isDefaultObjectsVisible()) {
      // At least the default objects/layers must be displayed.
      defaultItem.setSelection(true);
      variants.setDefaultObjectsVisible(true);
    }
    variants.setActiveVariant(CEVariants.DEFAULT_VARIANT);
  }


  @Override
  public void widgetDefaultSelected(SelectionEvent e) {
    // Treated the same as a plain selection.
    widgetSelected(e);
  }


  // -------------------------------------------------------------------------------------------
  // Implementation of IUpdater interface
  //

  @Override
  public void redraw(AbstractAdapter<?> dataAdapter) {
    // A boolean adapter change only refreshes the default-objects check box. Any other registered
    // field rebuilds the variant items.
    if (dataAdapter instanceof BooleanAdapter) {
      defaultItem.setSelection(variants.isDefaultObjectsVisible());
    } else {
      updateItems();
    }
  }


  // -------------------------------------------------------------------------------------------
  // Implementation of DisposeListener interface
  //

  @Override
  public void widgetDisposed(DisposeEvent event) {
    // remove listener to model
    variants.getFieldInfo("NAMES").getAdapter().unregister(this);
    // Mirrors the three registrations in the constructor.
    variants.getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().unregister(this);
    variants.getFieldInfo("DEFAULT_OBJECTS_VISIBLE").getAdapter().unregister(this);

    menuManager.dispose();

    // The drop-down menu belongs to the shell rather than the toolbar, so it is not disposed with
    // the toolbar and must be disposed here.
    if (dropDownMenu != null) {
      dropDownMenu.dispose();
      dropDownMenu = null;
    }
  }


  // -------------------------------------------------------------------------------------------
  // Implementation of ControlListener interface
  //

  @Override
  public void controlMoved(ControlEvent e) {
    // unused
  }

  @Override
  public void controlResized(ControlEvent e) {
    // Every resize re-evaluates which mode fits.
    updateSeparatorWidth();
  }


  private void scheduleUpdateSeparatorWidth() {
    if (Version.getOS() == Version.OS.LINUX) {
      // on Linux the width is updated asynchronously
      ExecDomain.SWT.schedule(new Runnable() {

        @Override
        public void run() {
          updateSeparatorWidth();
        }
      }, Exec.ASYNC);
    } else {
      updateSeparatorWidth();
    }
  }


  /**
   * Switches between toolbar and drop-down mode and shows or hides the drop-down text depending on
   * the available width.
   */
  void updateSeparatorWidth() {
    int availableWidth = toolBar.getSize().x - toolBarTrim;
    int toolItemsWidth = 0;

    ToolItem[] toolItems = toolBar.getItems();
    for (ToolItem item : toolItems) {
      toolItemsWidth += getItemWidth(item);
    }

    int widthDiff = availableWidth - toolItemsWidth;

    if (showDropDown) {
      // check if the width is presently big enough to switch to the tool bar mode
      int dropDownWidth = getItemWidth(dropDownItem);
      // Estimates the toolbar-mode width by swapping the drop-down item for the variant items plus
      // the 'Add New Variant' button, each counted as wide as the check box at index 0. Example:
      // available 300, items 30+10+120 and 5 variants give 160-120+6*30=220, which is below 300,
      // so it switches.
      if (toolItemsWidth - dropDownWidth + (getNumVariantItems() + 1) * getItemWidth(toolBar.getItem(0)) < availableWidth) {
        switchToToolbar();
      } else {
        // renewListener is true while the drop-down item still shows text.
        boolean renewListener = dropDownItem.getText().length() > 0;

        if (!preventSwitch) {
          // The relayout below can resize the toolbar and call back in through controlResized. The
          // flag skips that nested pass.
          preventSwitch = true;
          // Redraw is suspended while text and layout change, and the finally block restores it
          // even on failure.
          composite.setRedraw(false);
          try {
            // there is not enough space, hide the text
            if (renewListener && (widthDiff < 1)) {
              // Remembers the width with text, so the text returns only once that much room
              // exists. Example: 120 wide plus a correction of 8 gives 128; with the bare arrow at
              // 30, the text returns when widthDiff exceeds 98.
              dropDownTextWidth = dropDownWidth + DROPDOWN_WIDTH_CORRECTION;

              dropDownItem.setText("");
              composite.getParent().layout(true,
                                            true);

              // re-check the width later on Linux
              if (Version.getOS() == Version.OS.LINUX) {
                scheduleUpdateSeparatorWidth();
              }
            }
            // there is enough space, show the text (now it should be longer again)
            else if (!renewListener && (widthDiff + dropDownWidth > dropDownTextWidth)) {
              CEVariant variant = variants.getActiveVariant();
              dropDownItem.setText(variant == CEVariants.DEFAULT_VARIANT ? I18N.NO_SCENARIO.value() :
                                                       variant.getName());
              composite.getParent().layout(true, true);

              // see above
              if (Version.getOS() == Version.OS.LINUX) {
                scheduleUpdateSeparatorWidth();
              }
            }
          } finally {
            composite.setRedraw(true);
            preventSwitch = false;
          }
        }
      }
    } else {
      // check if the width is now NOT big enough to keep the toolbar mode anymore
      if (widthDiff < 1) {
        switchToDropdown();
      }
    }
  }


  private int getItemWidth(ToolItem item) {
    return Version.getOS() == Version.OS.MACOSX ? item.getBounds().width : item.getWidth();
  }


  private void switchToDropdown() {
    // destroy all variant tool items and the 'Add New Variant' button
    int count = getNumVariantItems();
    // Always disposes index 0 because each disposal shifts the rest left. The count is taken
    // before the loop.
    for (int idx = 0; idx < count; idx++) {
      getVariantItem(0).dispose();
    }
    addNewToolItem.dispose();

    // Set only after the tool items are gone, because getNumVariantItems and getVariantItem switch
    // to the menu once it is true.
    showDropDown = true;

    if (dropDownMenu == null) {
      // The two fixed items are created first, so variant items inserted by index land in front of
      // them.
      dropDownMenu = new Menu(toolBar.getShell(), SWT.POP_UP);

      deactivateItem = new MenuItem(dropDownMenu, SWT.NONE);
      deactivateItem.setText(I18N.NO_SCENARIO.value());
      deactivateItem.setImage(CEVariants.DEFAULT_VARIANT.getIcon());
      deactivateItem.setData(CEVariants.DEFAULT_VARIANT);
      deactivateItem.addSelectionListener(menuSelectionListener);

      managerMenuItem = new MenuItem(dropDownMenu, SWT.NONE);
      managerMenuItem.setText(I18N.OPEN_SCENARIO_MANAGER.value());
      managerMenuItem.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/scenario_manager.png"));
      managerMenuItem.addSelectionListener(new CommandSelectionListener("com.talmetra.ceui.variants.openManager"));
    }

    // Takes the place of the variant items, right after the separator.
    dropDownItem = new ToolItem(toolBar, SWT.DROP_DOWN, FIRST_VARIANT_ITEM);
    dropDownItem.addSelectionListener(this);

    // With a fresh menu this counts zero variant items and creates them all.
    updateItems();

    composite.getParent().layout();
  }

  private void switchToToolbar() {
    if (dropDownMenu != null) {
      // Disposing the menu also disposes its variant items.
      dropDownMenu.dispose();
      dropDownMenu = null;
    }
    if (dropDownItem != null) {
      dropDownItem.dispose();
      dropDownItem = null;
    }

    // Cleared before createAddNewToolItem and updateItems so both work on the toolbar. With three
    // items left, updateItems counts zero variants and recreates them all.
    showDropDown = false;

    createAddNewToolItem();
    updateItems();

    composite.getParent().layout();
  }

  private SelectionListener menuSelectionListener = new SelectionAdapter() {

    @Override
    public void widgetSelected(SelectionEvent e) {
      CEVariant variant = (CEVariant) e.widget.getData();
      // The 'No scenario' item carries DEFAULT_VARIANT. The scenario-manager item has its own
      // listener and no data.
      if (variant == CEVariants.DEFAULT_VARIANT) {
        setDefaultObjectsOnlyVisible();
      } else {
        variants.setActiveVariant(variant);
      }
    }
  };


  // Implementation of DropTarget handling of the toolbar

  private class DropTargetHandler extends DropTargetAdapter implements PaintListener {

    /**
     * The index of the item where the insertion marker is currently painted.
     */
    private int insertMarkerIndex = -1;

    @Override
    public void dragEnter(DropTargetEvent event) {
      // dropping is only allowed if a variant is dragged
      if (getSelectedVariant() == null) {
        // Rejects the drop for this visit when no variant is in the transfer, and dragOver then
        // leaves the marker alone.
        event.detail = DND.DROP_NONE;
      }
    }

    @Override
    public void dragOver(DropTargetEvent event) {
      if (event.detail != DND.DROP_NONE) {
        int insertIndex = findInsertionIndex(event);
        setInsertMarkerIndex(insertIndex);
      }
    }

    @Override
    public void dragLeave(DropTargetEvent event) {
      setInsertMarkerIndex(-1);
    }

    @Override
    public void drop(DropTargetEvent event) {
      int insertIndex = findInsertionIndex(event);
      // insertIndex is a gap position, from 0 before the first variant up to size after the last.
      if ((insertIndex > -1) && (insertIndex <= variants.getVariants().size())) {
        // get variants
        List<CEVariant> oldVariants = variants.getVariants();
        List<CEVariant> newVariants = new ArrayList<CEVariant>(oldVariants);

        CEVariant selVariant = getSelectedVariant();
        // Removing the dragged variant shifts later gaps left by one. Example: with A,B,C,D,
        // dragging A to gap 3 gives B,C,A,D.
        if (oldVariants.indexOf(selVariant) < insertIndex) {
          --insertIndex;
        }

        newVariants.remove(selVariant);
        newVariants.add(insertIndex, selVariant);

        // The reorder is committed through the operation manager with both the old and the new
        // order.
        VariantOperations.reorderVariants(OperationManager.OP.COMMIT,
                                          CEModelProvider.getDefault().getCurrentModel(),
                                          variants.getVariants(),
                                          newVariants);
      }

      setInsertMarkerIndex(-1);
    }

    /**
     * Paints the insertion marker.
     *
     * @param e
     */
    @Override
    public void paintControl(PaintEvent e) {
      // add insertion marker if necessary
      if (insertMarkerIndex > -1) {
        // toolbar has two special toolItems (select default objects and separator) at the beginning
        Rectangle bounds = toolBar.getItem(insertMarkerIndex + FIRST_VARIANT_ITEM).getBounds();

        // The marker is the left edge of the item after the gap. The last gap uses the 'Add New
        // Variant' button.
        e.gc.setLineWidth(2);

        if (insertMarkerIndex == 0) {
          bounds.x += 1;
        }

        e.gc.drawLine(bounds.x,
                       bounds.y,
                       bounds.x,
                       bounds.y + bounds.height);
      }
    }

    private CEVariant getSelectedVariant() {
      // Anything but a structured selection whose first element is a CEVariant yields null.
      ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
      if (selection instanceof StructuredSelection) {
        // if there is a selection get the first selected variant
        Object selected = ((StructuredSelection) selection).getFirstElement();
        if (selected instanceof CEVariant) {
          return (CEVariant) selected;
        }
      }
      return null;
    }

    private void setInsertMarkerIndex(int newIndex) {
      // Redraws only on change, so repeated drag-over events at the same gap don't repaint.
      if (newIndex != insertMarkerIndex) {
        insertMarkerIndex = newIndex;
        toolBar.redraw();
      }
    }

    private int findInsertionIndex(DropTargetEvent event) {
      Point pt = toolBar.toControl(event.x, event.y);
      ToolItem item = toolBar.getItem(pt);

      int newIndex = -1;
      if (item != null) {
        // index relative to the first variant item
        newIndex = toolBar.indexOf(item) - FIRST_VARIANT_ITEM;
        Rectangle bounds = item.getBounds();
        // The right half of an item means the gap after it. Example: the right half of toolbar
        // item 3 gives 1, then 2.
        if (pt.x > bounds.x + (bounds.width / 2)) {
          ++newIndex;
        }

        // The check box and separator give negative values and clamp to the first gap. The right
        // half of the add button clamps to the last gap.
        if (newIndex < 0) {
          newIndex = 0;
        }

        else if (newIndex > getNumVariantItems()) {
          newIndex = getNumVariantItems();
        }
      }

      else if (pt.x >= addNewToolItem.getBounds().x) {
        // Right of the start of the add button with no item hit, the drop goes to the end.
        newIndex = getNumVariantItems();
      }

      // in front of the first variant item
      else if (pt.x <= toolBar.getItem(FIRST_VARIANT_ITEM).getBounds().x) {
        newIndex = 0;
      }

      // -1 means no gap. drop then does nothing and the marker is hidden.
      return newIndex;
    }
  }
}
