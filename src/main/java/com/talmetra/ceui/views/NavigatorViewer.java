/*
 * Extends the common navigator tree with four additions: a "load more" button placed over the last
 * top-level row when the input is paged, Windows-only tracking of the horizontal scroll width, a
 * drag source without a drag image, and double-click routing that sends model and image files only
 * to the preview listener. Focus gain and expansion also refresh the workspace resources shown in
 * expanded items. State links the callbacks in pairs: treeWidth (-1 means stale),
 * preventNextOpenEvent (set by fireDoubleClick, consumed by fireOpen), and expandedItem (set by
 * treeExpanded, consumed by paintControl). The static isRefreshing lets only one refresh run at a
 * time across all instances.
 */
package com.talmetra.ceui.views;

import com.talmetra.ceui.I18N;
import com.talmetra.ceui.inspectors.AssetInspector;
import com.talmetra.ceui.inspectors.MatAssetInspector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.frame.inspector.BufferedImageInspector;
import org.corebounce.io.MIME;
import org.corebounce.lib3d2.Activator;
import org.corebounce.lib3d2.inspector.Node3DInspector;
import org.corebounce.rcp.Log;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.Version;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TreeDragSourceEffect;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.navigator.CommonViewer;

class NavigatorViewer extends CommonViewer implements FocusListener, TreeListener, PaintListener {
	private Log log = Activator.getDefault().log;

	private Button loadMoreButton;
	private TreeEditor treeEditor;

	/**
	 * Right edge in pixels of the widest visible item; -1 means it must be recomputed at the next
	 * MeasureItem event (Windows only).
	 */
	int treeWidth = -1;

	/**
	 * Consumed by the very next fireOpen call, which it swallows.
	 */
	private boolean preventNextOpenEvent = false;

	/**
	 * Static, so it is shared by every viewer; a refresh requested while another runs is dropped,
	 * not queued.
	 */
	static AtomicBoolean isRefreshing = new AtomicBoolean(false);
	/**
	 * Only the most recent expansion is kept; it is refreshed at the next paint and then cleared.
	 */
	private TreeItem expandedItem = null;

	private enum DblClickFileType {
		FolderOrProject, CEJorCGAorVCGA, Models, Images, Others
	}

	public NavigatorViewer(String viewerId, Composite parent, int style) {
		super(viewerId, parent, style);
	}

	@Override
	protected void init() {
		loadMoreButton = new Button(getTree(), SWT.PUSH);
		loadMoreButton.setText(I18N.LOAD_MORE.value());
		loadMoreButton.setLayoutData(new GridData());
		// Records the current last child before loading more, so that after the refresh the tree
		// can scroll to it and show the newly loaded children just below.
		loadMoreButton.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object input = getInput();
				if (input instanceof IPagedInput) {
					Object lastChild = ((IPagedInput) input).getLastChild();
					((IPagedInput) input).loadMoreChildren();
					refresh(false);
					Widget lastItem = internalExpand(lastChild, true);
					if (lastItem instanceof TreeItem) {
						getTree().setTopItem((TreeItem) lastItem);
					}
				}
			}
		});
		treeEditor = new TreeEditor(getTree());
		treeEditor.grabHorizontal = true;
		treeEditor.grabVertical = true;
		treeEditor.minimumWidth = 70;
		treeEditor.minimumHeight = getTree().getItemHeight() + 2;
		// updateLoadMoreButton, reached from internalRefresh and inputChanged, uses the button and
		// editor without null checks, so both are created before super.init().
		super.init();

		setLabelProvider(
				new CENavigatorDecoratingLabelProvider(getNavigatorContentService().createCommonLabelProvider()));
		getTree().addFocusListener(this);
		getTree().addTreeListener(this);
		getTree().addPaintListener(this);

		// On Windows the content width is cached, and it is reset to -1 whenever a node expands or
		// collapses.
		if (Version.getOS() == Version.OS.WINDOWS) {
			Listener resetWidthListener = new Listener() {
				public void handleEvent(Event e) {
					treeWidth = -1;
				}
			};

			getTree().addListener(SWT.Collapse, resetWidthListener);
			getTree().addListener(SWT.Expand, resetWidthListener);

			getTree().addListener(SWT.MeasureItem, new Listener() {
				public void handleEvent(Event event) {
					// Recomputes only when stale, so a burst of MeasureItem events costs one tree
					// traversal per invalidation.
					if (treeWidth < 0) {
						computeTreeContentWidth();
						// hack to update scrolling
						Tree tree = getTree();
						try {
							// Writes the computed width into a private SWT field and calls the
							// private method that applies it. On failure the error is logged, and
							// treeWidth stays non-negative, so this is not retried until the next
							// invalidation.
							Field f = Tree.class.getDeclaredField("scrollWidth");
							f.setAccessible(true);
							f.set(tree, treeWidth);
							Method m = Tree.class.getDeclaredMethod("setScrollWidth");
							m.setAccessible(true);
							m.invoke(tree);
						} catch (Exception e) {
							Activator.getDefault().log.severe("Could not fix Navigator scrollbar width");
						}
					}
				}
			});
		}
	}

	public void addDragSupport(int operations, Transfer[] transferTypes, DragSourceListener listener) {
		Tree tree = (Tree) getControl();

		// The replacement effect clears the drag image, and on macOS it also forces focus to the
		// tree when a drag starts.
		tree.setData("DEFAULT_DRAG_SOURCE_EFFECT", new TreeDragSourceEffect(tree) { // DragSource's data key; SWT offers no DND constant for it
			@Override
			public void dragStart(DragSourceEvent event) {
				event.image = null;
				if (Version.getOS() == Version.OS.MACOSX) {
					getControl().forceFocus();
				}
			}
		});

		DragSource dragSource = new DragSource(tree, operations);
		dragSource.setTransfer(transferTypes);
		dragSource.addDragListener(listener);
	}

	@Override
	protected void internalRefresh(Object element, boolean updateLabels) {
		super.internalRefresh(element, updateLabels);
		updateLoadMoreButton();
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
		updateLoadMoreButton();
	}

	@Override
	public void dispose() {
		super.dispose();
		if (getTree() != null) {
			getTree().removeFocusListener(this);
			getTree().removeTreeListener(this);
			getTree().removePaintListener(this);
		}
		if (treeEditor != null) {
			treeEditor.dispose();
		}
		if (loadMoreButton != null) {
			loadMoreButton.dispose();
		}
	}

	public void updateLoadMoreButton() {
		Object input = getInput();
		// Appends an empty-string element under the input and attaches the button to whatever is
		// then the last top-level item. When there is nothing more to load, the editor is detached
		// and the button hidden.
		boolean visible = (input instanceof IPagedInput && ((IPagedInput) input).hasMoreChildren());
		loadMoreButton.setVisible(visible);
		if (visible) {
			add(input, "");
			TreeItem[] treeItems = getTree().getItems();
			treeEditor.setEditor(loadMoreButton, treeItems[treeItems.length - 1]);
		} else {
			treeEditor.setEditor(null);
		}
	}

	/**
	 * Breadth-first walk that descends only into expanded items and keeps the largest x plus
	 * width. For example, a root at x=20 with width 100 and an expanded child at x=40 with width
	 * 150 give 190.
	 */
	public void computeTreeContentWidth() {
		treeWidth = 0;
		Queue<TreeItem> queue = new LinkedList<TreeItem>();
		for (TreeItem item : getTree().getItems()) {
			queue.add(item);
		}
		while (!queue.isEmpty()) {
			TreeItem item = queue.poll();
			Rectangle bounds = item.getBounds();
			treeWidth = Math.max(treeWidth, bounds.x + bounds.width);
			if (item.getExpanded()) {
				queue.addAll(Arrays.asList(item.getItems()));
			}
		}
	}

	@Override
	protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
		super.doUpdateItem(widget, element, fullMap);
		invalidateTreeWidth();
	}

	@Override
	protected void internalRemove(Object[] elements) {
		super.internalRemove(elements);
		invalidateTreeWidth();
	}

	@Override
	protected void internalRemove(Object parent, Object[] elements) {
		super.internalRemove(parent, elements);
		invalidateTreeWidth();
	}

	/**
	 * Only Windows reads treeWidth, so other platforms skip the reset.
	 */
	private void invalidateTreeWidth() {
		if (Version.getOS() == Version.OS.WINDOWS) {
			treeWidth = -1;
		}
	}

	@Override
	public void collapseAll() {
		super.collapseAll();
		invalidateTreeWidth();
	}

	@Override
	protected void fireDoubleClick(DoubleClickEvent event) {
		// Stays Others for a non-tree selection or an empty one.
		DblClickFileType dblClickType = DblClickFileType.Others;
		if (event.getSelection() instanceof TreeSelection) {
			Object resource = ((TreeSelection) event.getSelection()).getFirstElement();
			if (resource == null) {
				// do nothing
			} else if ((resource instanceof IFolder) || (resource instanceof IProject)) {
				dblClickType = DblClickFileType.FolderOrProject;
			} else if (resource instanceof IFile) {
				// The extension check comes first, so these files are never classified by MIME
				// type.
				if (TextUtilities.hasFileExtension((IFile) resource, new String[] { "cej", "cga", "vcga" })) {
					dblClickType = DblClickFileType.CEJorCGAorVCGA;
				} else {
					String mimeType = MIME.getContentTypeFor((IFile) resource);

					// A file counts as a model if any of the three inspectors can preview its
					// content type.
					if (MIME.match(AssetInspector.getSupportedContentTypesForPreview(), new String[] { mimeType })
							|| MIME.match(Node3DInspector.getSupportedContentTypesForPreview(),
									new String[] { mimeType })
							|| MIME.match(MatAssetInspector.getSupportedContentTypesForPreview(),
									new String[] { mimeType })) {
						dblClickType = DblClickFileType.Models;
					} else if (MIME.match(BufferedImageInspector.getSupportedContentTypesForPreview(),
							new String[] { mimeType })) {
						dblClickType = DblClickFileType.Images;
					}
				}
			}
		}

		try {
			// Reads StructuredViewer's private listener list so that listeners can be called
			// selectively rather than all at once through super.fireDoubleClick.
			Field doubleClickListenersField = StructuredViewer.class.getDeclaredField("doubleClickListeners");
			doubleClickListenersField.setAccessible(true);
			for (Iterator iterator = ((ListenerList) doubleClickListenersField.get(NavigatorViewer.this))
					.iterator(); iterator.hasNext();) {
				final IDoubleClickListener l = (IDoubleClickListener) iterator.next();
				// The XOR skips a listener whenever "preview type" and "is the preview listener"
				// differ. Images with the preview listener gives true^true=false, so it runs;
				// Images with any other listener gives true^false, so it is skipped; Others runs
				// only the non-preview listeners.
				if ((dblClickType == DblClickFileType.Models || dblClickType == DblClickFileType.Images)
						^ l instanceof Navigator.NavigatorPreviewDoubleClickListener) {
					continue;
				}
				// SafeRunnable stops one failing listener from ending the loop.
				SafeRunnable.run(new SafeRunnable() {
					@Override
					public void run() {
						l.doubleClick(event);
					}
				});
			}

			// Stops the default open action from running for files that were just previewed.
			if (dblClickType == DblClickFileType.Models || dblClickType == DblClickFileType.Images) {
				// needed to prevent default action for double click (call of fireOpen())
				preventNextOpenEvent = true;
			}
		} catch (Exception e) {
			// If the reflection fails, no further listeners are called and the open event is not
			// suppressed.
			Activator.getDefault().log.severe("Could not handle preview opening on double click event", e);
		}
	}

	@Override
	protected void fireOpen(OpenEvent event) {
		if (preventNextOpenEvent) {
			preventNextOpenEvent = false;
			return;
		}

		super.fireOpen(event);
	}

	private void refreshTreeRecursiveCursorWait(final TreeItem item) throws CoreException {
		// getAndSet returns true when a refresh is already in progress, and the request is then
		// ignored.
		if (!isRefreshing.getAndSet(true)) {
			ExceptionRunnable runnable = new ExceptionRunnable() {
				@Override
				public void run() {
					// run() cannot throw a checked exception, so the CoreException is stored and
					// rethrown only after the finally block has cleared the flag.
					try {
						refreshTreeRecursive(item);
					} catch (CoreException e) {
						this.exception = e;
					}
				}
			};
			try {
				BusyIndicator.showWhile(null, runnable);
			} finally {
				isRefreshing.set(false);
			}
			if (runnable.exception != null) {
				throw (CoreException) runnable.exception;
			}
		}
	}

	private void refreshTreeRecursive(final TreeItem item) throws CoreException {
		if (item.getData() instanceof IResource) {
			IResource resource = (IResource) item.getData();
			// Refreshes each resource one level deep and recurses only into expanded items. Items
			// whose data is not a resource are skipped along with their subtrees.
			resource.refreshLocal(IResource.DEPTH_ONE, null);
			if (item.getExpanded()) {
				for (TreeItem i : item.getItems()) {
					refreshTreeRecursive(i);
				}
			}
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		try {
			// a navigator that is not a Navigator raises a ClassCastException, which is ignored
			Navigator navigator = (Navigator) getCommonNavigator();
			// Only the "local" scope with its filter off is refreshed when the tree gains focus.
			if ("local".equals(navigator.getScopeId()) && !navigator.isFilterOn()) {
				for (TreeItem item : getTree().getItems()) {
					refreshTreeRecursiveCursorWait(item);
				}
			}
		} catch (CoreException ex) {
			log.warning("Couldn't update tree on focus. Caught exception.", ex);
		} catch (ClassCastException ex) {
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public void treeCollapsed(TreeEvent e) {
	}

	@Override
	public void treeExpanded(TreeEvent e) {
		Widget item = e.item;
		// Only records the item; the refresh is deferred to the next paint.
		if (item instanceof TreeItem)
			expandedItem = (TreeItem) item;
	}

	@Override
	public void paintControl(PaintEvent e) {
		if (expandedItem != null) {
			try {
				refreshTreeRecursiveCursorWait(expandedItem);
			} catch (CoreException ex) {
				log.warning("Couldn't update tree after expanding. Caught exception.", ex);
			}
		}
		// Cleared even when the refresh was dropped because another one was running, so a skipped
		// expansion is not retried.
		expandedItem = null;
	}

	/**
	 * Lets an anonymous Runnable hand a checked exception back to the thread that started it.
	 */
	private abstract class ExceptionRunnable implements Runnable {
		public Exception exception = null;
	}
}
