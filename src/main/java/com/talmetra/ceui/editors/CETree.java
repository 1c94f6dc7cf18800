/*
 * Builds the model tree panel: a search field above a JFace tree viewer that lists a CE model's
 * layers, layer groups and layer objects, and turns mouse gestures on rows into model changes. The
 * constructor wires every piece together, including the filter, the sort order, drag and drop,
 * Windows row painting and the raw mouse listeners that hit-test the visibility, lock and color
 * buttons through CETreeItemLayout. setInput must run before most interaction, because it is where
 * treeAdapter is resolved and the label provider is attached. Visibility, lock and color toggles
 * reapply the prior model selection asynchronously through resetSelection and refreshSelection.
 * Layer moves, renames and imports are committed through LayerOperations.
 */
package com.talmetra.ceui.editors;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CELayerSet;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEVariantObject;
import com.talmetra.cemodel.IColor;
import com.talmetra.cemodel.ILockable;
import com.talmetra.cemodel.IVisibilityToggleable;
import com.talmetra.cemodel.environment.CEDebugLayer;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;
import com.talmetra.cemodel.environment.CELightLayer;
import com.talmetra.cemodel.environment.CEPanoramaLayer;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.LayerOperations;
import com.talmetra.ceui.LayerOperations.HierarchyMoveState;
import com.talmetra.ceui.LayerOperations.MoveState;
import com.talmetra.ceui.LayerOperations.RenameElementState;
import com.talmetra.ceui.commands.FrameLayerCommand;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.ceui.views.dnd.IDropSourceHandler;
import com.talmetra.ceui.views.dnd.SourceHandlerManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IAttributesAdapter;
import org.corebounce.caf.IUpdater;
import org.corebounce.caf.MatchExpression;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.rcp.IDisposable;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.CBDropTarget;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.Version;
import org.corebounce.util.Version.OS;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Wraps the tree listing all objects in the CE model.
 */
public class CETree implements MouseListener, ITreeViewerListener,
		ISelectionChangedListener, IUpdater, Serializable {
	private static final long serialVersionUID = -5247934422150882373L;

	/**
	 * Shared plugin logger; toggleVisiblity writes failures to it as warnings.
	 */
	private static final Log log = Activator.getDefault().log;

	/**
	 * Property name handed to updateRecursive in selectionChanged so that labels depending on the
	 * selection are recomputed.
	 */
	public static final String SELECTION = "selection";
	/**
	 * Managed holders wrap the widgets; treeUI is also the guard handed to each GuardedRunnable
	 * scheduled here.
	 */
	private final transient Managed<ModelSearchField> searchUI = new Managed<ModelSearchField>();
	private final transient Managed<CETreeViewer> treeUI = new Managed<CETreeViewer>();
	private final transient CEModel model;
	/**
	 * Stays null until setInput resolves it from the adapter manager, so every method that uses it
	 * requires setInput to have run first.
	 */
	private transient CEModelTreeAdapter treeAdapter;
	/**
	 * Display.getCurrent() is null off the UI thread, so the constructor must be called on the SWT
	 * thread or the later display.map calls fail.
	 */
	private final Display display = Display.getCurrent();
	/**
	 * SWT numbers the left mouse button 1; the rename and button logic react only to it.
	 */
	private final int leftMouseButton = 1;
	private final boolean setBackgroundcolor = true;
	/**
	 * These two fields track the last left click on a row label so that a slow second click on the
	 * same element opens the rename editor.
	 */
	private long lastClickTime = 0;
	private Object lastClickedData = null;
	private TreeEditor editor = null;
	/**
	 * True while the inline rename editor is open; it blocks drag start and makes the Expand
	 * listener fold rows back.
	 */
	private boolean editMode = false;
	private Listener mouseDownListener;
	private Listener mouseUpListener;
	private Listener mouseMoveListener;
	/**
	 * Set by dragOver when the pointer is over empty space (not on Linux), then read and cleared
	 * by moveSelection so that the drop appends at the root's end.
	 */
	private boolean moveToTheEnd = false;
	/**
	 * Knows the x positions of the per-row buttons; used both for click hit tests and for
	 * tooltips.
	 */
	private CETreeItemLayout itemLayout;

	public CETree(final Composite parent, CEModel model,
			IAdaptableObject... objects) {

		this.model = model;
		// The search adapter answers FALSE for hidden layers and for objects whose layer is
		// hidden, TRUE for visible layers, and PERFORM_MATCH for objects on visible layers;
		// everything else is left to the base adapter.
		searchUI.set(new ModelSearchField(parent, 0,
				new ModelTreeAttributesAdapter(model, treeAdapter, objects) {
					private static final long serialVersionUID = -3343239544350037738L;

					@Override
					public IAttributesAdapter.Continuation preSelect(Viewer viewer,
							MatchExpression expr, Object element) {
						if (element instanceof CELayer) {
							return ((CELayer) element).isVisible() ? IAttributesAdapter.Continuation.TRUE
									: IAttributesAdapter.Continuation.FALSE;
						}
						if (element instanceof ICELayerObject) {
							return ((ICELayerObject) element).getLayer()
									.isVisible() ? IAttributesAdapter.Continuation.PERFORM_MATCH
									: IAttributesAdapter.Continuation.FALSE;
						}
						return super.preSelect(viewer, expr, element);
					}
				}) {
			// A search hit is pushed into both the model selection provider and the tree adapter's
			// provider, so the two stay in step; the force flag is not consulted.
			protected void setSelection(ContentViewer viewer,
					StructuredSelection selection, boolean force) {
				CETree.this.getModel().getSelectionProvider()
						.setSelection(selection);
				CETree.this.treeAdapter.getSelectionProvider().setSelection(
						selection);
			}
		});
		GridData searchUIData = new GridData(GridData.FILL_HORIZONTAL);
		this.searchUI.get().setLayoutData(searchUIData);
		treeUI.set(new CETreeViewer(parent, 66066));
		// Stores this wrapper on the widget under a fixed key so that code holding only the Tree
		// can reach it.
		getTree().setData("SWT_BOT_CETREE", this);
		// Element equality uses equals() while hashes come from identity hashing; with hash lookup
		// on, the viewer maps elements to items through this comparer.
		treeUI.get().setComparer(new TreeElementComp());
		treeUI.get().setUseHashlookup(true);

		// Only one column is created, so it is also the last column that packAndFillLastColumn
		// widens; 400 is only its starting width.
		TreeColumn temp = new TreeColumn(treeUI.get().getTree(), SWT.LEFT);
		temp.setText(I18N.COLUMN_1.value());
		temp.setWidth(400);
		// Light, panorama and guide layers never appear as rows, and variant objects appear only
		// while the model's variants report them as visible.
		treeUI.get().addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				if (element instanceof CELightLayer
						|| element instanceof CEPanoramaLayer
						|| element instanceof CEGuideLayer)
					return false;
				if (element instanceof ICEVariantObject) {
					return getModel().getVariants().isVisible(element);
				}
				return true;
			}

		});
		// Rows are ordered first by category, then by a layer's sort attribute or the shared
		// attribute-object comparator, while layers and groups compare equal so that they keep the
		// order the content provider supplies.
		treeUI.get().setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {

				if (e1 == e2)
					return 0;
				int category1 = category(e1);
				int category2 = category(e2);

				if (category1 != category2)
					return category1 - category2;

				// The assignment inside the test only binds the cast variable; the comparison
				// against e1 holds whenever the instanceof check does.
				IAttributeObject obj1;
				if ((e1 instanceof IAttributeObject)
						&& (obj1 = (IAttributeObject) e1) == e1) {
					IAttributeObject obj2;
					if ((e2 instanceof IAttributeObject)
							&& (obj2 = (IAttributeObject) e2) == e2) {
						Object container = obj1.getContainer();
						CELayer layer;
						// A numeric ordering applies only when both objects sit in the same layer
						// and that layer names a sort attribute; for example, values 2.0 and 5.0
						// give Double.compare = -1, so the first object comes first.
						if (container instanceof CELayer
								&& (layer = (CELayer) container) == container
								&& layer == obj2.getContainer()) {
							String attr = layer.getSortAttribute();
							if (attr != null) {
								CEObjectAttributeMap attrMap = CETree.this.model
										.getAttributeMap();
								double d1 = attrMap.getFloatVal(obj1, attr);
								double d2 = attrMap.getFloatVal(obj2, attr);
								// Equal attribute values fall through to IATTR_OBJ_CMP, so ties
								// still get a fixed order.
								if (d1 != d2)
									return Double.compare(d1, d2);
							}
						}
						return CEModelUtilities.IATTR_OBJ_CMP.compare(obj1,
								obj2);
					}
				}
				// Any pairing of layers and groups yields 0, and JFace sorts with a stable object
				// sort, so their model order is kept within equal categories.
				if (e1 instanceof CELayer && e2 instanceof CELayer) {
					return 0;
				} else if (e1 instanceof CELayerGroup
						&& e2 instanceof CELayerGroup) {
					return 0;
				} else if (e1 instanceof CELayerGroup && e2 instanceof CELayer) {
					return 0;
				} else if (e1 instanceof CELayer && e2 instanceof CELayerGroup) {
					return 0;
				}
				// Other pairs fall back to the base comparator, which orders by label text.
				return super.compare(viewer, e1, e2);
			}

			// Light 0, panorama 1, debug 2, other layers and groups 3, graph nodes 1, sublayer
			// adapters their own value, everything else 0; for example, a debug layer (2) sorts
			// above a group (3).
			public int category(Object element) {
				if (element instanceof CELayer.ISublayerWorkbenchAdapter) {
					return ((CELayer.ISublayerWorkbenchAdapter) element)
							.getSortCategory();
				} else if (element instanceof CEGraphNode) {
					return 1;
				} else if (element instanceof CELayer) {
					if (element instanceof CELightLayer)
						return 0;
					else if (element instanceof CEPanoramaLayer)
						return 1;
					else if (element instanceof CEDebugLayer)
						return 2;
					else
						return 3;
				} else if (element instanceof CELayerGroup) {
					return 3;
				} else
					return 0;
			}
		});

		// The tree listener handles collapse, and the MouseListener supplies the double-click
		// handling in mouseDoubleClick.
		treeUI.get().addTreeListener(this);
		getTree().addMouseListener(this);

		// One TreeEditor is shared by all inline renames and is passed to editItemLabel.
		this.editor = new TreeEditor(getTree());

		getTree().addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent event) {
				getTree().removeMouseListener(CETree.this);
			}
		});

		GridData treeData = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL);
		getTree().setLayoutData(treeData);

		// Tree drags carry this class's name as plain text; isTreeMove recognizes that marker to
		// tell an internal move from an external drop.
		DragSource ds = new DragSource(this.getTree(), DND.DROP_MOVE);

		ds.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		ds.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				if (editMode) {
					event.doit = false;
					return;
				}
				// Only layers and layer groups, except environment layers, can be dragged
				for (final TreeItem item : getSelection()) {
					if (!(item.getData() instanceof CELayer
							|| item.getData() instanceof CELayerGroup)
							|| item.getData() instanceof CEEnvironmentLayer) {
						event.doit = false;
						return;
					}
				}
				event.doit = true;
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				event.data = CETree.class.getName();
			}
		});

		// External drops accept every transfer type the handler manager knows, plus text for
		// internal moves.
		final SourceHandlerManager sourceManager = new SourceHandlerManager();

		CBDropTarget dt = new CBDropTarget(this.getTree(), DND.DROP_MOVE,
				ArrayUtilities.append(
				sourceManager.getTransferTypes(), TextTransfer
						.getInstance())) {
			@Override
			public void dragEnter(DropTargetEvent event) {
				// On entry only rows holding a layer accept the drop; dragOver then refines detail
				// and feedback on every move.
				if (event.item instanceof TreeItem
						&& ((TreeItem) event.item).getData() instanceof CELayer) {
					event.detail = DND.DROP_DEFAULT;
				} else
					event.detail = DND.DROP_NONE;
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				// Reset on each move so that only the last hover over empty space decides an
				// append to the end.
				moveToTheEnd = false;
				// A null item means the pointer is below or beside all rows; outside Linux this is
				// accepted as a drop at the end of the root.
				if (event.item == null) {
					if (Version.getOS() != OS.LINUX) {
						event.feedback = DND.FEEDBACK_NONE;
						event.detail = DND.DROP_DEFAULT;
						moveToTheEnd = true;
					}
				} else if (event.item instanceof TreeItem
						&& ((TreeItem) event.item).getData() instanceof CEEnvironmentLayer) {
					event.feedback = DND.FEEDBACK_SCROLL;
					event.detail = DND.DROP_NONE;
				} else if (event.item instanceof TreeItem
						&& ((TreeItem) event.item).getData() instanceof CELayer) {
					event.feedback = DND.FEEDBACK_NONE;
					// For an internal move over a layer, the upper half shows insert-before and
					// the lower half insert-after; for example, with bounds.y 40 and height 20 the
					// split is at 50, so y 45 is before and y 55 is after, while exactly 50 gets
					// neither flag.
					if (isTreeMove(event)) {
						final TreeItem treeItem = (TreeItem) event.item;
						final Point p = display.map(null, getTree(), event.x,
								event.y);
						final Rectangle bounds = treeItem.getBounds();
						if (p.y < bounds.y + bounds.height / 2) {
							event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
						} else if (p.y > bounds.y + bounds.height / 2) {
							event.feedback |= DND.FEEDBACK_INSERT_AFTER;
						}
					} else {
						event.feedback = DND.FEEDBACK_SELECT;
					}
					if (Version.getOS() != OS.LINUX) {
						event.detail = DND.DROP_DEFAULT;
					}
				} else if (event.item instanceof TreeItem
						&& ((TreeItem) event.item).getData() instanceof CELayerGroup) {
					// The detail is derived from the feedback value the event arrived with, before
					// the feedback is reset on the next lines.
					if (Version.getOS() != OS.LINUX) {
						event.detail = event.feedback == DND.FEEDBACK_SCROLL ? DND.DROP_NONE
								: DND.DROP_DEFAULT;
					} else {
						event.detail = DND.DROP_MOVE;
					}
					event.feedback = DND.FEEDBACK_NONE;
					final TreeItem treeItem = (TreeItem) event.item;
					final Point p = display.map(null, getTree(), event.x,
							event.y);
					final Rectangle bounds = treeItem.getBounds();
					// Group rows split into thirds: the top third inserts before, the middle drops
					// into the group, and the bottom third drops into the group if it has children
					// and otherwise inserts after; for example, with y 40 and height 18 the cuts
					// are at 46 and 52.
					if (p.y < bounds.y + bounds.height / 3) {
						event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
					} else if (p.y > bounds.y + bounds.height * 2 / 3) {
						if (((TreeItem) event.item).getItemCount() >= 1)
							event.feedback |= DND.FEEDBACK_SELECT;
						else
							event.feedback |= DND.FEEDBACK_INSERT_AFTER;
					} else {
						event.feedback |= DND.FEEDBACK_SELECT;
					}
				} else if (event.item instanceof TreeItem
						&& ((TreeItem) event.item).getData() instanceof CELayer) {
					event.feedback = DND.FEEDBACK_SCROLL;
					if (isTreeMove(event)) {
						event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
					}
					if (Version.getOS() != OS.LINUX) {
						event.detail = event.feedback == DND.FEEDBACK_SCROLL ? DND.DROP_NONE
								: DND.DROP_DEFAULT;
					}
				} else {
					event.feedback = DND.FEEDBACK_NONE;
					event.detail = DND.DROP_NONE;

				}
			}

			@Override
			public void drop(DropTargetEvent event) {
				handleDrop(event, getStrings(event));
			}

			// The marker defaults to this class's name whenever the current type is text, but a
			// first string from getStrings overrides it; the result holds only for the marker over
			// a row or empty space.
			private boolean isTreeMove(DropTargetEvent event) {
				String data = null;
				if (TextTransfer.getInstance().isSupportedType(
						event.currentDataType)) {
					data = CETree.class.getName();
				}
				final String[] strings = getStrings(event);
				if (strings.length > 0) {
					data = strings[0];
				}
				if (data != null && CETree.class.getName().equals(data)
						&& (event.item instanceof TreeItem || event.item == null)) {
					return true;
				}
				return false;
			}

			private void handleDrop(DropTargetEvent event, String... data) {
				// External drops go through the matching source handler, then the import wizard,
				// then a merge or a move of the newly created layers.
				if (isTreeMove(event)) {
					moveSelection(event);
				} else {
					final IDropSourceHandler handler = sourceManager
							.findSourceHandler(event);
					if (handler != null) {
						final List<Object> input = new ArrayList<Object>();
						Arrays.stream(handler.getData(event)).forEach(
								e -> input.add(e));
						if (!input.isEmpty()) {
							final CE3DView[] views = WorkbenchUtilities
									.getViews(
											CE3DView.class,
											false);
							if (views.length != 0)
								input.add(views[0].getOnscreen().getC3DContext().getCamera().getPoIWC());
							// import template files
							final CELayerSet set = new CELayerSet(CETree.this
									.getModel());
							final WizardDialog dialog = WizardUtilities
									.newImportDialog(CETree.this.getTree()
											.getShell(), new StructuredSelection(
											input.toArray()));
							// A null dialog means no import wizard was available, and the drop
							// ends with no change.
							if (dialog == null)
								return;
							dialog.open();
							final Set<CELayer> difference = set.capture()
									.difference();
							if (!difference.isEmpty()) {
								// Dropping onto a geometry layer folds the new layers' objects
								// into it through mergeLayers.
								if (event.item != null
										&& ((TreeItem) event.item).getData() instanceof CEGeometryLayer) {
									mergeLayers((CEGeometryLayer<?>) ((TreeItem) event.item)
											.getData(), difference);
								}
								CETree.this.refresh();
								final TreeItem[] selected = new TreeItem[difference
										.size()];
								int index = 0;
								// Only top-level tree items are scanned, so only new layers shown
								// at root level end up in the selection handed to moveSelection.
								for (TreeItem item : CETree.this.getTree().getItems()) {
									final Object object = item.getData();
									if (difference.contains(object)) {
										selected[index++] = item;
									}
								}
								CETree.this.getTree()
										.setSelection(selected);
								// The newly selected layers are then moved to the drop row, or
								// moved with a null target when the drop landed on empty space.
								moveSelection((event.item == null) ? null
										: (TreeItem) event.item);
								return;
							}
						}
					}
				}
			}

		};

		// Lets the search field drive this viewer's filtering and selection.
		searchUI.get().registerViewer(treeUI.get());
		this.getTree().setBackground(parent.getBackground());

		// Created after the tree exists because it measures against it; the label provider built
		// in setInput receives the same instance.
		itemLayout = new CETreeItemLayout(getTree());

		getTree().addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent event) {
				packAndFillLastColumn();
			}
		});

		// If focus leaves within one double-click time of a click, the tracking is kept; otherwise
		// it is cleared so that a later click cannot count as a second slow click.
		getTree().addListener(SWT.FocusOut, new Listener() {

			@Override
			public void handleEvent(Event event) {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastClickTime) < (Display.getDefault()
						.getDoubleClickTime())) {

					return;
				}
				lastClickedData = null;
				lastClickTime = 0;

			}
		});

		// On Windows the item backgrounds are drawn manually, blending in
		// the color of colored items.
		if (setBackgroundcolor && Version.getOS() == OS.WINDOWS) {
			// Owner-drawn backgrounds: selected rows use the selection colors, colored rows blend
			// their own color into the default background with a higher rate while hovered, and
			// all other rows use the plain or hover default.
			getTree().addListener(SWT.EraseItem, new Listener() {

				@Override
				public void handleEvent(Event event) {
					boolean hotSelection = (event.detail & SWT.HOT) != 0;

					Color backgroundColor = null;

					// Check first if item is selected
					// Specify background behavior
					if ((event.detail & SWT.SELECTED) != 0) {
						backgroundColor = (hotSelection ? ColorRegistry
								.getBackgroundHotSelectedColor()
								: ColorRegistry.getBackgroundSelectedColor());
						event.gc.setForeground(ColorRegistry.getText1Color());
					}
					// if item is not selected ->
					// Check if item is colored -> Specify
					// background blending
					else {
						if (event.item.getData() instanceof IColor) {
							IColor tempObject = (IColor) event.item.getData();
							if (tempObject.isColored()
									&& tempObject.getColor() != null) {
								Color defaultColor = ColorRegistry
										.getBackgroundColor();

								int bleneRate = hotSelection ? 26 : 20;
								backgroundColor = ColorRegistry
										.blend(tempObject.getColor()
												.getSWTColor(), defaultColor,
												bleneRate);
							}
						}
					}
					// If item is not selected and no colors -> color with
					// default
					if (backgroundColor == null) {
						backgroundColor = hotSelection ? ColorRegistry
								.getBackgroundHotDefaultColor() : ColorRegistry
								.getBackgroundColor();
					}

					// Remove selection and hot selection(hover)
					// effect from background in order to manually draw
					// background color
					event.detail &= ~SWT.SELECTED;
					event.detail &= ~SWT.HOT;

					// Set background color and fill basic rectangle
					event.gc.setBackground(backgroundColor);
					event.gc.fillRectangle(event.x, event.y, event.width,
							event.height);
				}
			});
		}

		// Mouse-down runs before SWT changes the selection, so the selection captured here is the
		// one in place before the click, and it is what the toggles act on.
		mouseDownListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				LeadStructuredSelection curSel = getModel()
						.getSelectionProvider().getSelection();
				TreeItem item = getTree().getItem(new Point(event.x, event.y));
				// A click outside the tree's preferred size clears both selection providers; a
				// click on empty space inside that size keeps the selection but still resets the
				// click tracking.
				if (item == null) {
					// a click beside or below the items clears the selection
					Point p = treeUI.get().getTree()
							.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					if (event.x > p.x || event.y > p.y) {
						getModel().getSelectionProvider().setSelection(null);
						treeAdapter.getSelectionProvider().setSelection(null);
					}
					lastClickedData = null;
					lastClickTime = 0;
					return;
				}
				// Clicks left of the row's bounds (indent or expander) or made with another button
				// only reset tracking; clicks beyond the color widget reset tracking but still
				// reach the button hit test.
				if (event.x < item.getBounds().x
						|| event.button != leftMouseButton) {
					lastClickedData = null;
					lastClickTime = 0;
					return;
				} else if (event.x > itemLayout.getXMinColorWidget()) {
					lastClickedData = null;
					lastClickTime = 0;
				}
				

				// Only the visibility, lock and color buttons act here; a click on the label
				// itself is left to the viewer and to mouse-up.
				switch (itemLayout.testButtonHit(event.x, item.getData())) {
				case VISIBILITY:
					toggleVisiblity(curSel, item);
					return;
				case LOCK:
					toggleLock(curSel, item);
					return;
				case COLOR:
					setColor(curSel, item, null);
					return;
				default:
					return;
				}
			}
		};

		mouseUpListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Mouse-up measures the gap between clicks on a row label and opens the rename
				// editor on a slow second click.
				TreeItem item = null;

				if (event.button != leftMouseButton) {
					lastClickedData = null;
					lastClickTime = 0;
					return;
				}
				// Check if item is null from mouse event
				item = (event.item instanceof TreeItem) ? (TreeItem) event.item
						: null;
				int x = 0;
				// If item is null, check if it can be get from getItem method
				while (item == null && x < 4000) {
					Point p = new Point(x, event.y);
					item = getTree().getItem(p);
					x += 10;
				}
				// if treeitem doesn't exist, return
				if (item == null)
					return;

				if (event.x < item.getBounds().x
						|| event.x > itemLayout.getXMinColorWidget()) {
					// A click outside the label area resets the click tracking
					lastClickedData = null;
					lastClickTime = 0;
				} else {
					// Rename opens only for the same element, between one and five double-click
					// times after the previous click, on an unlocked non-environment layer or
					// group; for example, with a 500 ms double-click time the second click must
					// come 500 to 2500 ms later.
					if ((item.getData().equals(lastClickedData) && (System
							.currentTimeMillis() - lastClickTime) < (5 * Display
							.getDefault().getDoubleClickTime()))
							&& System.currentTimeMillis() - lastClickTime > Display
									.getDefault().getDoubleClickTime()
							&& !(item.getData() instanceof CEEnvironmentLayer)
							&& (item.getData() instanceof CELayerGroup || item
									.getData() instanceof CELayer)
							&& !treeAdapter.isLockedObject(item.getData())) {
						editMode = true;
						editItemLabel(editor, item.getData());
						lastClickTime = 0;
						lastClickedData = null;

					}

					// The current click always becomes the new reference, including right after an
					// editor was opened.
					lastClickTime = System.currentTimeMillis();
					lastClickedData = item.getData();
				}
			}
		};

		// Tooltips come from the button under the pointer; the tooltip text is set when it is
		// non-empty or differs from the current one, so leaving a button clears it once.
		mouseMoveListener = new Listener() {

			@Override
			public void handleEvent(Event event) {

				TreeItem item = getTree().getItem(new Point(event.x, event.y));
				String tooltipTxt = "";

				if (item != null) {
					tooltipTxt = itemLayout
							.testButtonHit(event.x, item.getData()).tooltip;
				}
				if (tooltipTxt.length() > 0
						|| !tooltipTxt.equals(getTree().getToolTipText())) {
					getTree().setToolTipText(tooltipTxt);
				}
			}
		};

		getTree().addListener(SWT.MouseDown, mouseDownListener);
		getTree().addListener(SWT.MouseUp, mouseUpListener);
		getTree().addListener(SWT.MouseMove, mouseMoveListener);

		// Expanding a group records the state on the model group and pushes it to the model data;
		// while the rename editor is open, the expansion is undone at once.
		getTree().addListener(SWT.Expand, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (((TreeItem) event.item).getData() instanceof CELayerGroup) {
					((CELayerGroup) ((TreeItem) event.item).getData())
							.setExpanded(true);
					treeAdapter.updateCEModelData();
				}
				if (editMode) {
					((TreeItem) event.item).setExpanded(false);
				}
			}
		});
	}

	/**
	 * Elements that cannot toggle visibility report false, as does a widget whose data is null.
	 */
	private boolean isVisibleChecked(Widget temp) {
		if (temp.getData() instanceof IVisibilityToggleable) {
			return ((IVisibilityToggleable) temp.getData()).isVisible();
		}
		return false;

	}

	private boolean isLockChecked(Widget temp) {
		Object data = temp.getData();
		if (data instanceof ILockable) {
			if (((ILockable) data).isLocked())
				return true;
		}
		return false;
	}

	/**
	 * If the clicked element is part of the selection (compared by identity), the lock applies to
	 * every selected lockable; otherwise only the clicked element flips.
	 */
	private void toggleLock(LeadStructuredSelection curSel, TreeItem item) {
		boolean selectionContains = false;
		Object data = item.getData();
		for (Object object : curSel.toArray()) {
			if (object == data) {
				selectionContains = true;
				break;
			}
		}
		if (selectionContains) {
			lockAllSelectionVisibility(curSel, item);
		} else {
			if (!(data instanceof ILockable))
				return;

			ILockable lockable = (ILockable) data;
			lockable.setLocked(!lockable.isLocked(), item);
		}
		resetSelection(curSel);
	}

	/**
	 * Every selected lockable is driven to the opposite of the clicked element's state; for
	 * example, clicking an unlocked A with locked B also selected locks A and leaves B, so all end
	 * locked.
	 */
	private void lockAllSelectionVisibility(LeadStructuredSelection oldSelection, TreeItem oldItem) {
		boolean isLocked = false;
		Object itemdData = oldItem.getData();
		if (itemdData instanceof ILockable) {
			isLocked = ((ILockable) itemdData).isLocked();
		}
		for (Object object : oldSelection.toArray()) {
			if (!(object instanceof ILockable))
				continue;
			ILockable lockable = (ILockable) object;
			if (lockable.isLocked() == isLocked)
				lockable.setLocked(!isLocked, oldItem);
		}
	}

	/**
	 * Method to toggle the visibility of selected layers or layergroups
	 */
	private void toggleAllSelectionVisibility(LeadStructuredSelection oldSelection,
			TreeItem oldItem) {
		boolean isVisible = false;
		Object itemData = oldItem.getData();
		if (itemData instanceof CELayerGroup || itemData instanceof CELayer) {
			IVisibilityToggleable itemLayer = ((IVisibilityToggleable) itemData);
			isVisible = itemLayer.isVisible();
		}
		for (Object object : oldSelection.toArray()) {
			if (!(object instanceof CELayerGroup || object instanceof CELayer))
				continue;
			IVisibilityToggleable vis2 = ((IVisibilityToggleable) object);
			if (vis2.isVisible() == isVisible)
				vis2.toggleVisibility(oldItem);
		}
	}

	/**
	 * Helper method to reset selection. E.g to change selected treeitems
	 * background color.
	 * 
	 * @param oldSelection
	 *            Treeitems that are selected when the item is clicked
	 */
	private void resetSelection(final LeadStructuredSelection oldSelection) {
		// Selection updates are held back, then the selection is reapplied asynchronously; on
		// macOS the runnable first reschedules itself once after 100 ms, using the refresh flag of
		// that instance.
		treeUI.get().preventUpdateSelection();
		ExecDomain.SWT.schedule(new GuardedRunnable(treeUI) {
			boolean refresh = false;

			@Override
			public void runGuarded() {
				if (Version.getOS() == OS.MACOSX) {
					if (!refresh) {
						refresh = true;
						timerExec(100);
						return;
					}
				}
				refreshSelection(oldSelection.toArray());
			}

		}, Exec.ASYNC);
	}

	private void toggleVisiblity(LeadStructuredSelection curSel, TreeItem item) {
		if (item == null)
			return;

		Object data = item.getData();
		// Group-wide toggling needs the clicked element to be a selected layer or group; any other
		// toggleable flips alone, and every throwable is logged instead of escaping the mouse
		// listener.
		if (data instanceof IVisibilityToggleable) {
			try {
				boolean selectionContains = false;
				for (Object object : curSel.toArray()) {
					if (object == data) {
						selectionContains = true;
						break;
					}
				}

				if (selectionContains
						&& (data instanceof CELayerGroup || data instanceof CELayer)) {
					toggleAllSelectionVisibility(curSel, item);
				} else
					((IVisibilityToggleable) data).toggleVisibility(item);

				resetSelection(curSel);

			} catch (Throwable t) {
				t.printStackTrace();
				log.warning(t);
			}
		}
	}

	/**
	 * Sets the last column of the tree to always fill the remaining width of
	 * the tree.
	 */
	protected void packAndFillLastColumn() {
		int totalWidth = 0;
		for (int i = 0; i < getTree().getColumnCount() - 1; i++) {
			final TreeColumn column = getTree().getColumn(i);
			totalWidth += column.getWidth();
		}
		final TreeColumn column = getTree().getColumn(
				getTree().getColumnCount() - 1);

		column.pack();

		int clientWidth = getTree().getClientArea().width
				- 2 * getTree().getBorderWidth();
		if (column.getWidth() < clientWidth - totalWidth)
			column.setWidth(clientWidth - totalWidth);

	}

	/**
	 * treeExpanded is called for each element after the viewer expands them; in this class its
	 * body is empty.
	 */
	public void setExpandedElements(Object[] elements) {
		treeUI.get().setExpandedElements(elements);
		for (Object element : elements) {
			treeExpanded(new TreeExpansionEvent(treeUI.get(), element));
		}
	}

	/**
	 * Skipped once the viewer is disposed so that late callers do not touch a dead widget.
	 */
	public void setContentProvider(ITreeContentProvider provider) {
		if (treeUI.isDisposed())
			return;
		treeUI.get().setContentProvider(provider);
	}

	/**
	 * The parameter shadows the model field; the tree adapter comes from the platform adapter
	 * manager and must be a CEModelTreeAdapter, or the cast fails.
	 */
	public void setInput(Object model) {
		treeAdapter = (CEModelTreeAdapter) Platform.getAdapterManager()
				.getAdapter(model, IWorkbenchAdapter.class);

		if (!treeUI.isDisposed()) {
			final CETreeLabelProvider cetreeLabelProvider = new CETreeLabelProvider(
					getTree().getFont(), treeAdapter, itemLayout);
			treeUI.get().setLabelProvider(cetreeLabelProvider);
			treeUI.get().setInput(model);
			treeUI.get().collapseAll();
		}
	}

	/**
	 * Adds listener for selection change in the tree.
	 * 
	 * @param selListner
	 */
	public void addSelectionChangedListener(ISelectionChangedListener selListner) {
		treeUI.get().addSelectionChangedListener(selListner);

	}

	public void setFocus() {
		getTree().setFocus();
	}

	public void setRedraw(boolean redraw) {
		getTree().setRedraw(redraw);
	}

	public void treeExpanded(TreeExpansionEvent event) {
	}

	/**
	 * Mirrors the Expand listener: collapsing a group clears its expanded flag and updates the
	 * model data.
	 */
	public void treeCollapsed(TreeExpansionEvent event) {
		if ((event.getElement() instanceof CELayerGroup)) {
			((CELayerGroup) event.getElement()).setExpanded(false);
			treeAdapter.updateCEModelData();
		}
	}

	public void mouseDoubleClick(MouseEvent event) {
		// Clearing lastClickedData keeps the two clicks of a double click from counting as a slow
		// second click.
		lastClickedData = null;
		final LeadStructuredSelection oldSelection = model
				.getSelectionProvider().getSelection();
		Point p = new Point(event.x, event.y);
		TreeItem item = treeUI.get().getTree().getItem(p);
		if (item != null) {
			Object data = item.getData();
			// A layer or group is made visible first and then framed; a group frames all layers it
			// holds at any depth.
			if (data instanceof CELayer || data instanceof CELayerGroup) {
				// set the layer(s) to visible
				if (!((IVisibilityToggleable) data).isVisible())
					((IVisibilityToggleable) data).toggleVisibility(item);

				List<CELayer> layers;
				if (data instanceof CELayer) {
					layers = Collections.singletonList((CELayer) data);
				} else {
					layers = ((CELayerGroup) data).getRecursiveLayers();
				}

				// Frame layers
				FrameLayerCommand.frame(layers);

			} else {
				// Otherwise each 3D view frames the selection, but only when no selected object's
				// class is nested inside another class.
				boolean onlyWorldSpaceElements = true;
				for (final Object o : model.getSelectionProvider()
						.getSelectedObjects()) {
					if (o.getClass().getEnclosingClass() != null) {
						onlyWorldSpaceElements = false;
						break;
					}
				}
				if (onlyWorldSpaceElements) {
					for (final CE3DView view : WorkbenchUtilities.getViews(CE3DView.class, false))
						view.getFrameActions().frameSelectionAction.run();
				}
			}
		}
		// The old selection is reapplied asynchronously, after the viewer has handled the double
		// click.
		ExecDomain.SWT.schedule(new GuardedRunnable(treeUI) {
			@Override
			public void runGuarded() {
				refreshSelection(oldSelection.toArray());
			}
		}, Exec.ASYNC);
	}

	/**
	 * Toggles the color of the clicked item. If the item is part of the
	 * selection, all selected colorable objects are changed, otherwise only
	 * the clicked item.
	 * 
	 * @param curSel
	 * @param item
	 * @param rgb
	 *            color to set, or null to ask with a color dialog
	 */
	private void setColor(LeadStructuredSelection curSel, TreeItem item,
			RGB rgb) {
		// Environment layers and non-colorable rows are ignored, as in the paint code.
		if (item == null || !(item.getData() instanceof IColor)
				|| item.getData() instanceof CEEnvironmentLayer)
			return;

		IColor color = ((IColor) item.getData());

		boolean selectionContains = false;
		for (Object object : curSel.toArray()) {
			if (object == item.getData()) {
				selectionContains = true;
				break;
			}
		}

		List<IColor> selectedList = new ArrayList<IColor>();

		// if item is selected, change all selected
		// items color
		if (selectionContains) {
			selectedList.add(color);
			for (Object object : curSel.toList()) {
				if (object instanceof IColor && object != color)
					selectedList.add(((IColor) object));
			}
		} else {
			selectedList.add(color);
		}

		if (Version.getOS() == OS.MACOSX) {
			treeUI.get().preventUpdateSelection();
		}

		// The clicked element's state decides the action: if it is colored, all listed elements
		// are uncolored; if not, all receive a new color.
		if (color.isColored()) {
			for (IColor temp : selectedList) {
				temp.setColored(false);
			}
		} else {
			setColor(selectedList, true, rgb);
		}

		resetSelection(curSel);
	}

	/**
	 * A null or empty list does nothing; a null rgb opens a color dialog, and cancelling it (null
	 * result) leaves every element unchanged.
	 */
	private void setColor(List<IColor> selectedList, boolean updateItem, RGB rgb) {
		final String text = I18N.SELECT_COLOR.value();
		RGB rgbColor = null;

		if (selectedList == null)
			return;
		if (selectedList.size() == 0)
			return;

		IColor color = selectedList.get(0);

		if (rgb == null) {
			final ColorDialog dialog = new ColorDialog(display.getActiveShell());

			// The dialog is preset only for layers and groups that have a stored color regardless
			// of the colored flag; other types open with the dialog's default.
			if (color.getColorNoFlag() != null) {
				RGB defaultColor = null;
				if (color instanceof CELayer) {
					defaultColor = ((CELayer) color).getRGBColor();
				} else if (color instanceof CELayerGroup) {
					defaultColor = ((CELayerGroup) color).getRGBColor();
				}
				dialog.setRGB(defaultColor);
			}

			dialog.setText(text);
			rgbColor = dialog.open();
			if (rgbColor == null)
				return;

		} else {
			rgbColor = rgb;
		}

		// Each element gets its own C3DColor built from the chosen RGB and is marked colored.
		for (IColor temp : selectedList) {
			temp.setColor(new C3DColor(rgbColor));
			temp.setColored(true);
		}
	}

	public void mouseDown(MouseEvent event) {

	}

	public void mouseUp(MouseEvent event) {

	}

	CEModel getModel() {
		return model;
	}

	public Tree getTree() {
		return treeUI.get().getTree();
	}

	/**
	 * A busy viewer is not refreshed, but the model data is still updated from the tree adapter.
	 */
	public void refresh() {
		if (this.isDisposed())
			return;
		if (!treeUI.get().isBusy())
			treeUI.get().refresh();
		treeAdapter.updateCEModelData();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		if (event == null)
			return;
		// Selection events arriving during an interactive model update are ignored; others clear
		// the search text and reset statistics before mirroring the selection.
		if (model != null && model.getUI() != null
				&& model.getUI().isInteractiveUpdateInProgress())
			return;
		// clear selection and reset the treeAdapter
		if (searchUI != null && searchUI.get() != null) {
			searchUI.get().setText("");
		}

		treeAdapter.getRoot().resetStatistics();
		treeUI.get().updateRecursive(SELECTION);

		// The second argument is JFace's reveal flag, so the tree does not scroll to the new
		// selection.
		treeUI.get().setSelection(event.getSelection(), false);
	}

	TreeItem[] getSelection() {
		return getTree().getSelection();
	}

	/**
	 * Every selected item's data is cast to CELayer, so the selection must hold layers only; a
	 * drop onto one of the moved layers is ignored, and a null target is passed on as null.
	 */
	void moveSelection(TreeItem item) {
		List<CELayer> moveObjects = new ArrayList<CELayer>();
		for (TreeItem tItem : getSelection()) {
			moveObjects.add((CELayer) tItem.getData());
		}
		if (item != null && moveObjects.contains(item.getData()))
			return;
		LayerOperations.moveLayers(OP.COMMIT, getModel(), new MoveState(
				getModel(), moveObjects, (item == null) ? null
						: (CELayer) item.getData()));

	}

	void moveSelection(DropTargetEvent event) {
		// A group cannot go into itself or its descendants; for example, dragging G onto a layer
		// inside G's child H walks H, then G, matches, and aborts.
		for (final TreeItem item : getSelection()) {
			if (item.getData() instanceof CELayerGroup && event.item != null) {
				CELayerGroup group = null;
				if (event.item.getData() instanceof CELayerGroup) {
					group = ((CELayerGroup) event.item.getData()).getParent();
				} else if (event.item.getData() instanceof CELayer) {
					group = (CELayerGroup) treeAdapter.findParent(event.item
							.getData());
				}
				while (group != null) {
					if (group == item.getData())
						return;
					else
						group = group.getParent();

				}
			}
		}
		final List<Object> moveObjects = new ArrayList<Object>();
		for (TreeItem tItem : getSelection()) {
			moveObjects.add(tItem.getData());

		}
		// A drop over empty space appends all moved objects to the root, at an index equal to its
		// current child count.
		if (moveToTheEnd) {
			LayerOperations.moveObjects(OP.COMMIT, getModel(),
					new HierarchyMoveState(treeAdapter, moveObjects,
							treeAdapter.getRoot(), treeAdapter.getRoot().getChildren(null).length));
			moveToTheEnd = false;
			return;
		}
		
		if (event.item == null) {
			return;
		}

		// Check that all moved objects are in the same group
		final Set<CELayerGroup> groupSet = new HashSet<CELayerGroup>();
		// Layers taken from more than one parent group abort the move; groups in the selection are
		// not checked here.
		for (final TreeItem item : getSelection()) {
			if (item.getData() instanceof CELayer) {
				final CELayerGroup cegroup = (CELayerGroup) treeAdapter
						.findParent(item.getData());
				groupSet.add(cegroup);
			}
		}
		if (groupSet.size() > 1)
			return;

		if (event != null && moveObjects.contains(event.item.getData())) {
			return;
		}

		// When draging inside the Tree
		int indexChange = 0;

		// Determine the place when the inside item was droped
		// by calculating the event y axis is in which part of treeItem
		// rectangle
		Point p = display.map(null, getTree(), event.x, event.y);
		org.eclipse.swt.graphics.Rectangle bounds = ((TreeItem) event.item)
				.getBounds();
		// The drop position becomes a fraction of the row height; for example, bounds.y 40, height
		// 20 and y 47 give 0.35, which is the middle zone on a group (drop inside) and the upper
		// half on a layer (insert before).
		float bHeight = (p.y - bounds.y) / (float) bounds.height;

		if (event.item.getData() instanceof CELayerGroup) {

			if (bHeight >= 0 && bHeight <= 0.33)
				indexChange |= DND.FEEDBACK_INSERT_BEFORE;
			else if (bHeight > 0.33 && bHeight <= 0.67)
				indexChange |= DND.FEEDBACK_SELECT;
			else if (bHeight > 0.67 && bHeight <= 1.0) {

				if (((TreeItem) event.item).getItemCount() >= 1)
					indexChange |= DND.FEEDBACK_SELECT;
				else
					indexChange |= DND.FEEDBACK_INSERT_AFTER;

			} else
				return;
		}

		if (event.item.getData() instanceof CELayer) {
			if (bHeight >= 0 && bHeight <= 0.5)
				indexChange |= DND.FEEDBACK_INSERT_BEFORE;
			else if (bHeight > 0.5 && bHeight <= 1.0)
				indexChange |= DND.FEEDBACK_INSERT_AFTER;
			else
				return;
		}

		// The new parent is the target's parent, or the target group itself when dropping inside;
		// a locked parent cancels the move.
		CELayerGroup newparent = (CELayerGroup) treeAdapter
				.findParent(event.item.getData());
		if (indexChange == DND.FEEDBACK_SELECT) {
			newparent = (CELayerGroup) event.item.getData();
		}

		if (treeAdapter.isLockedObject(newparent)) {
			return;
		}

		int newIndex = 0;
		int order = 0;
		// The target's position among its parent's children sets the index; insert-after adds one,
		// and a drop inside a group uses the group's child count so the objects are appended.
		for (Object obj : newparent.getChildren(null)) {
			if (obj == event.item.getData()) {
				newIndex = order;
				break;
			}
			order++;
		}
		
		if (moveObjects != null && moveObjects.size() > 0
				&& indexChange == DND.FEEDBACK_INSERT_AFTER)
			newIndex++;
		if (indexChange == DND.FEEDBACK_SELECT)
			newIndex = newparent.getChildren(null).length;

		LayerOperations.moveObjects(OP.COMMIT, getModel(),
				new HierarchyMoveState(treeAdapter, moveObjects,
						newparent, newIndex));

	}

	public boolean isDisposed() {
		return treeUI.isDisposed();
	}

	/**
	 * For each source layer, the objects' attribute values are saved into a separate map before
	 * the objects are taken out of the source and the source is removed from the model; they are
	 * written back into the model map only after the objects are added to the target.
	 */
	public static void mergeLayers(CEGeometryLayer<?> targetLayer,
			Set<CELayer> sourceLayers) {
		for (final CELayer source : sourceLayers) {
			final ArrayList<ICELayerObject> sourceObjects = new ArrayList<ICELayerObject>(
					source.getLayerObjects());

			final CEObjectAttributeMap sourceAttrMap = new CEObjectAttributeMap();
			CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(
					sourceObjects, targetLayer.getModel().getAttributeMap(),
					sourceAttrMap);

			source.modify(null, sourceObjects, false);
			targetLayer.getModel().removeLayer(source, true);

			targetLayer.modify(sourceObjects, null, false);
			sourceAttrMap.copyInto(targetLayer.getModel().getAttributeMap());
		}
	}

	public CEModelTreeAdapter getTreeAdapter() {
		return treeAdapter;
	}

	public void dispose() {

	}

	/**
	 * Equality delegates to equals(), while hashing uses identity hash codes.
	 */
	static class TreeElementComp implements IElementComparer {

		@Override
		public boolean equals(Object a, Object b) {
			return (a == null) ? b == null : a.equals(b);
		}

		@Override
		public int hashCode(Object element) {
			return ClassUtilities.identityHashCode(element);
		}

	}

	/**
	 * Sets the model selection to the given objects, leaving out disposed
	 * objects and objects of locked or hidden layers.
	 * 
	 * @param oldSelection
	 */
	private void refreshSelection(Object[] oldSelection) {

		// Disposed objects are dropped, layers and groups are always kept, and other objects are
		// kept unless their layer is locked or not displayed; objects with no layer are kept.
		Set<Object> selection = new HashSet<Object>();
		for (Object object : oldSelection) {
			if (object instanceof IDisposable
					&& ((IDisposable) object).isDisposed())
				continue;

			if (object instanceof CELayerGroup) {
				selection.add(object);
				continue;
			}
			if (object instanceof CELayer) {
				selection.add(object);
				continue;
			}

			CELayer layer = treeAdapter.getLayer(object);

			if (layer != null) {
				if (treeAdapter.isLockedObject(layer)
						|| !treeAdapter.hasToBeDisplayed(layer)) {
					continue;
				}
			}
			
			selection.add(object);

		}

		// Order is not preserved, because the surviving objects are gathered in a HashSet.
		getModel().getSelectionProvider().setSelection(
				new LeadStructuredSelection(selection));

	}

	/**
	 * Method to start edit mode (change layer or layergroups name).
	 * 
	 * @param editor
	 *            Treeviewers TreeEditor
	 * @param data
	 *            Selected objects data
	 */
	public void editItemLabel(final TreeEditor editor, Object data) {
		// The data must have an item somewhere in the tree, because the item is searched
		// depth-first from each root and then used without a null check.
		TreeItem foundItem = null;

		// Search is selected item is layer or layerGroup
		for (TreeItem elem : treeUI.get().getTree().getItems()) {
			foundItem = findItem(elem, data);
			if (foundItem != null)
				break;
		}
		final TreeItem selectedItem = foundItem;

		final Color oldColor = selectedItem.getBackground();

		final Composite composite = new Composite(treeUI.get().getTree(),
				SWT.BORDER);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;

		composite.setBackground(selectedItem.getBackground());

		final Text text = new Text(composite, SWT.NONE);

		// Allign newly created text field to same background with the
		// container
		composite.setBackground(text.getBackground());

		// The text field is inset by one pixel inside the bordered composite whenever the
		// composite is resized.
		composite.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				Rectangle rect = composite.getClientArea();
				text.setBounds(rect.x + 1, rect.y + 1, rect.width,
						rect.height - 3);
			}
		});
		Listener textListener = new Listener() {

			public void handleEvent(final Event e) {
				switch (e.type) {

				// Losing focus commits the name and restores the row's background; Enter commits
				// and returns focus to the tree; Escape discards the typed text.
				case SWT.FocusOut: {
					// If event occur, save the new name and
					// dispose composite
					rename(selectedItem.getData(), text.getText());
					composite.dispose();
					editMode = false;
					selectedItem.setBackground(oldColor);
					break;
				}
				case SWT.Verify: {
					// measure the Text -control and resize accordingly.

					String oldText = text.getText();
					// The text after the pending edit is measured; for example, "Roof" with start
					// = end = 4 and inserted text "s" is measured as "Roofs".
					String newText = oldText.substring(0, e.start) + e.text
							+ oldText.substring(e.end);
					GC gc = new GC(text);
					// The whole text as it will be after the change is measured.
					Point textExtent = gc.textExtent(newText);
					gc.dispose();
					Point editSize = text.computeSize(textExtent.x, SWT.DEFAULT);
					editor.horizontalAlignment = SWT.LEFT;

					Rectangle itemRect = selectedItem.getBounds();
					Rectangle clientArea = treeUI.get().getTree()
							.getClientArea();
					// The editor is two pixels wider than the larger of the text and the row,
					// capped at the space right of the row; for example, with the row at x 30 and
					// the client right edge at 200, it is capped at 170.
					int width = Math.max(editSize.x, itemRect.width) + 2;
					editor.minimumWidth = width;
					int left = itemRect.x;
					int right = clientArea.x + clientArea.width;
					editor.minimumWidth = Math.min(width, right - left);
					editor.minimumHeight = editSize.y + 5;
					editor.grabVertical = false;
					editor.layout();
					break;
				}
				case SWT.Traverse: {
					switch (e.detail) {
					case SWT.TRAVERSE_RETURN: {
						// If user presses enter, save the new name and
						// dispose composite
						rename(selectedItem.getData(), text.getText());
						composite.dispose();
						editMode = false;
						getTree().setFocus();
						e.doit = false;
						break;
					}
					case SWT.TRAVERSE_ESCAPE: {
						// If user cancels edit, dispose composite
						// and do not save new name
						composite.dispose();
						e.doit = false;
						editMode = false;
						break;
					}
					}
					break;
				}
				}
			}
		};

		text.addListener(SWT.FocusOut, textListener);
		text.addListener(SWT.Traverse, textListener);
		text.addListener(SWT.Verify, textListener);

		editor.setEditor(composite, selectedItem);
		// Groups are edited from their label and other elements from toString(); the whole text
		// starts selected.
		String itemText = selectedItem.getData().toString();
		if (selectedItem.getData() instanceof CELayerGroup) {
			itemText = ((CELayerGroup) selectedItem.getData()).getLabel();
		}

		text.setText(itemText);
		text.selectAll();

		// Focus is requested asynchronously so that it lands after the current mouse event has
		// finished.
		Display.getCurrent().asyncExec(new Runnable() {

			@Override
			public void run() {
				text.setFocus();
			}
		});

	}

	/**
	 * Method to rename selected layer or layergroup
	 * 
	 * @param layer
	 *            Changed layer or layergroup
	 * @param newName
	 *            New name.
	 */
	private void rename(Object layer, String newName) {
		// The rename is recorded as a committed operation with the old label, then the "Name"
		// field is also set directly; other element types are ignored.
		if (layer instanceof CELayer || layer instanceof CELayerGroup) {
			LayerOperations.rename(OP.COMMIT, model,
					new RenameElementState(layer, ((IAdaptableObject) layer)
							.getLabel(), newName));
			((IAdaptableObject) layer).getFieldInfo("Name").trySet(newName);
		}
	}

	/**
	 * Method to get selected objects treeitem from tree recursively
	 * 
	 * @param selectedItem
	 * @param data
	 * @return the item holding the data, or null if none does
	 */
	public TreeItem findItem(TreeItem selectedItem, Object data) {

		// Depth-first search by equals() starting at the given item; data must not be null.
		if (data.equals(selectedItem.getData())) {
			return selectedItem;
		}

		for (TreeItem item : selectedItem.getItems()) {
			TreeItem found = findItem(item, data);
			if (found != null)
				return found;
		}

		return null;
	}

	public TreeEditor getEditor() {
		return editor;
	}

	public Managed<ModelSearchField> getSearchUI() {
		return this.searchUI;
	}

	// Method's for SWtBot test cases
	// ************************************************************************

	public void test_toggleVisibility(TreeItem item) {
		// The test hooks go through the same private paths as mouse clicks, using the current
		// model selection.
		toggleVisiblity(model.getSelectionProvider().getSelection(), item);
	}

	public boolean test_getVisibility(TreeItem item) {
		return isVisibleChecked(item);
	}

	public void test_toggleLock(TreeItem item) {
		toggleLock(model.getSelectionProvider().getSelection(), item);
	}

	public boolean test_getLock(TreeItem item) {
		return isLockChecked(item);
	}

	/**
	 * The array must hold at least three 0 to 255 components; passing a fixed RGB skips the color
	 * dialog.
	 */
	public void test_toggleColor(int[] rgb, TreeItem item) {
		setColor(model.getSelectionProvider().getSelection(), item, new RGB(
				rgb[0], rgb[1], rgb[2]));
	}

	/**
	 * Returns 0 to 255 components as floats, or null for uncolored or non-colorable rows.
	 */
	public float[] test_getColor(TreeItem item) {

		if (item.getData() instanceof IColor) {
			C3DColor color = ((IColor) item.getData()).getColor();
			return color == null ? null : new float[] { color.getRed255(),
					color.getGreen255(), color.getBlue255() };
		}
		return null;
	}

	@Override
	public void redraw(AbstractAdapter<?> caller) {
		treeAdapter.getRoot().resetStatistics();
		treeUI.get().refresh();
	}

}
