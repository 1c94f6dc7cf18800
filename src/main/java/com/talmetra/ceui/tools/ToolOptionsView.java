/*
 * Shows the option rows of the tool the user has chosen in the tool dispatcher, as a two-column
 * grid inside a vertically scrolling area of an Eclipse view. Dispatcher callbacks rebuild the
 * rows when the chosen tool changes, or refresh them when only option values change. Row views are
 * built from each option row's type, given a common value-column width, refreshed, and linked into
 * one tab order. The view also tracks the active model so the site's undo and redo actions follow
 * it. Redraw is switched off while rows are rebuilt and switched back on later, on the SWT thread.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.tools.options.AbstractRowView;
import com.talmetra.ceui.tools.options.ButtonView;
import com.talmetra.ceui.tools.options.ComboView;
import com.talmetra.ceui.tools.options.CoordinatesView;
import com.talmetra.ceui.tools.options.SeparatorView;
import com.talmetra.ceui.tools.options.ToggleAndValueView;
import com.talmetra.ceui.tools.options.ToggleView;
import com.talmetra.ceui.tools.options.ToolbarView;
import com.talmetra.ceui.tools.options.ValueView;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.ui.tools.IToolDispatcherListener;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SiteUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class ToolOptionsView extends ViewPart implements
        IToolDispatcherListener, ICEActiveCEModelChangeListener {

    public static final String ID = "com.talmetra.ceui.tools.ToolOptionsView";
    /**
     * Pixel sizes for the grid: the vertical one is used for the top margin and the gap between
     * rows, the horizontal one for the bottom margin and the gap between columns.
     */
    private static final int VERTICAL_SPACING = 15;
    private static final int HORIZONTAL_SPACING = 5;

    /**
     * After createPartControl this is the grid host inside the scrolled composite, not the
     * composite SWT passed in, so row views, the no-options message and the tab list all go into
     * the host.
     */
    private Composite parent;
    private ScrolledComposite scrolledComposite;
    private ITool currentTool;
    private ToolDispatcherTracker tracker;
    /**
     * Row views of the current tool in option order; clear disposes them and empties the list.
     */
    private List<AbstractRowView> views = new ArrayList<>();
    private Text noOptionMessage;

    /**
     * The tracker and the model listener are set up before any widgets exist; both are removed
     * again in dispose.
     */
    public ToolOptionsView() {
        tracker = new ToolDispatcherTracker(this); 
        CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
    }

    @Override
    public void createPartControl(Composite parent) {

        this.parent = parent;

        // Only a vertical scroll bar; the width follows the view because of the horizontal expand
        // setting below.
        scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);

        Composite panelHost = new Composite(scrolledComposite, SWT.NONE);

        GridLayout gridlayout = new GridLayout(2, false);
        gridlayout.marginHeight = 0;

        gridlayout.marginTop = VERTICAL_SPACING;
        gridlayout.marginBottom = HORIZONTAL_SPACING;

        gridlayout.verticalSpacing = VERTICAL_SPACING;
        gridlayout.horizontalSpacing = HORIZONTAL_SPACING;
        gridlayout.marginWidth = 5;

        panelHost.setLayout(gridlayout);

        scrolledComposite.setContent(panelHost);
        // From here on, parent means the host, which is the content of the scrolled composite.
        this.parent = panelHost;

        ScrollBar bar = scrolledComposite.getVerticalBar();
        // Each click on a scroll-bar arrow moves 40 pixels.
        bar.setIncrement(40);

        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        // The tracker starts only once the widgets exist, because its callbacks into toolsChanged
        // use parent and scrolledComposite.
        tracker.init();

        // The current model is passed as new and null as old, so undo and redo are wired to
        // whatever model is already active when the view opens.
        activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());

    }

    @Override
    public void setFocus() {

        // parent is null until createPartControl has run, so focus requests before that do
        // nothing. The first row that accepts focus takes it, and the host takes it only if none
        // does.
        if (parent != null) {
            for (AbstractRowView view : views) {
                if (view.setFocus()) {
                    return;
                }
            }
            parent.setFocus();
        }
    }

    @Override
    public void toolsChanged(ITool[] tools) {
 
        // The tools argument is ignored; the tool is always the one the dispatcher records as set
        // by the user.
        ITool newTool = findNewTool(tools);

        // The same tool, or null both times, keeps the current rows untouched.
        if (newTool == currentTool) {
            return;
        }

        // Redraw stays off while widgets are disposed and created, and the finally block turns it
        // back on.
        parent.setRedraw(false);

        try {

            clear();
            // The old minimum size is reset so a shorter panel does not keep the scroll range of
            // the last tool.
            scrolledComposite.setMinSize(0, 0);
            currentTool = newTool;

            if (newTool == null) {
                setPartName(getDefaultToolTitle());
            } else {
                if (newTool.hasToolOptions()) {

                    setPartName(newTool.getName());

                    ArrayList<Control> tabList = new ArrayList<>();

                    for (IToolOptionRow row : newTool.getToolOptions()) {

                        // set recorder
                        row.setToolsTestOptionRecorderProvider(tracker);

                        // create view
                        AbstractRowView view = createView(row);
                        // Each view is built inside createView before its controls are registered
                        // with the dispatcher.
                        view.registerControls(tracker.getToolDispatcher());

                        view.addToTabList(tabList);

                        views.add(view);
                    }

                    // find max value column width
                    int maxWidth = 0;
                    // The widest minimum value column among all rows is used for every row so the
                    // values line up; with one row of width 120 and another of 80, both get 120.
                    for (AbstractRowView view : views) {
                        maxWidth = Math.max(maxWidth,
                                view.calculateValuesColumnMinimumWidth());
                    }

                    for (AbstractRowView view : views) {
                        view.setValuesColumnMinimumWidth(maxWidth);
                    }

                    // update values
                    refreshAll();

                    // relayout
                    parent.layout();
                    // The minimum size of the scrolled composite is the natural size of the filled
                    // host, so the scroll bar shows only when the rows are taller than the view.
                    Point baseSize = parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                    scrolledComposite.setMinSize(baseSize.x, baseSize.y);

                    // fix TAB order
                    parent.setTabList(tabList.stream().toArray(Control[]::new));

                    // parent.getParent() is the scrolled composite; an empty tab list there keeps
                    // tabbing inside the option rows.
                    parent.getParent().setTabList(new Control[0]);
                    
                    // possibly grab focus
                    if (WorkbenchUtilities.getActivePart() == this) {
                        // Focus is taken only when this view is the active part, so switching
                        // tools from elsewhere does not pull focus here.
                        this.setFocus();
                    }

                    // Returning here still runs the finally block that turns redraw back on.
                    return;
                }

                // A tool with no options keeps its name as the title and shows a gray message
                // across both columns.
                setPartName(newTool.getName());
                createNoToolOptionsMessage(parent);
                parent.layout();
            }

        } finally {

            // Redraw is turned back on asynchronously on the SWT thread, and only if the host
            // still exists then, since the view may be disposed before the task runs.
            ExecDomain.SWT.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!parent.isDisposed()) {
                        parent.setRedraw(true);
                    }
                }
            }, Exec.ASYNC);

        }
    }

    private ITool findNewTool(ITool[] tools) {
        // use the tool explicitly set by the user
        return this.tracker.getToolDispatcher().getUserSetTool();
    }

    /**
     * Several row types share one view class, such as length constraint, picker and
     * toggle-and-value; the chosen view builds its widgets in the host at once.
     */
    private AbstractRowView createView(IToolOptionRow row) {
        AbstractRowView view = null;
        switch (row.getType()) {
        case LENGTH_CONSTRAINT:
        case PICKER:
        case TOGGLE_AND_VALUE:
            view = new ToggleAndValueView(row);
            break;
        case TOGGLE:
            view = new ToggleView(row);
            break;
       case VALUE:
            view = new ValueView(row);
            break;
        case TOOLBAR:
        case TOOLBAR_WITH_LOCK:
            view = new ToolbarView(row);
            break;
        case COORDINATES:
        case COORDINATES_WITH_LINK:
            view = new CoordinatesView(row);
            break;
        case SEPARATOR:
            view = new SeparatorView(row);
            break;
        case BUTTON:
            view = new ButtonView(row);
            break;
        case COMBO:
            view = new ComboView(row);
            break;
        default:
            
        }
        
        view.createView(parent);
        
        return view;
    }

    private void clear() {

        // clear no option message
        if (noOptionMessage != null) {
            // The message widget is disposed but the field still refers to it.
            noOptionMessage.dispose();
        }

        // clear controls
        for (AbstractRowView view : views) {
            view.dispose();
        }
        views.clear();
    }

    @Override
    public void dispose() {
        // Widgets are disposed before the tracker and the model listener go, and the superclass
        // runs last.
        clear();
        tracker.dispose();
        CEModelProvider.getDefault().removeActiveCEModelChangedListener(this);
        super.dispose();
    }

    public void refreshAll() {
        for (AbstractRowView view : views) {
            view.refresh();
        }
    }
    
    private void refresh(IToolOptionRow row) {
        for (AbstractRowView view : views) {
            // Rows are matched by identity, and only the first matching view is refreshed.
            if (row == view.getRow()) {
                view.refresh();
                break;
            }
        }
    }

    @Override
    public void toolOptionsChanged(ITool tool) {
        // A change to the current tool only refreshes values; any other tool goes through
        // toolsChanged, which still reads the user-set tool from the dispatcher.
        if (tool == currentTool) {
            refreshAll();
        } else {
            toolsChanged(new ITool[] { tool });
        }
    }

    @Override
    public void toolOptionChanged(ITool tool, IToolOptionRow row) {
        // Changes to a tool that is not shown are ignored.
        if (tool == currentTool) {
            refresh(row);
        }
    }

    private static String getDefaultToolTitle() {
        return I18N.TOOL_OPTIONS.value();
    }

    private void createNoToolOptionsMessage(Composite parent) {
        // A wrapping, multi-line, read-only text, centered in a cell that spans both grid columns
        // and fills the height, 25 pixels below the top.
        noOptionMessage = new Text(parent, SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
        noOptionMessage.setText(I18N.THERE_ARE_NO_TOOL_OPTIONS.value());
        noOptionMessage.setForeground(SWTUtilities.GRAY);
        GridData layoutData = new GridData(SWT.CENTER, SWT.FILL, true, true);
        layoutData.verticalIndent = 25;
        layoutData.horizontalSpan = 2;
        noOptionMessage.setLayoutData(layoutData);
    }
    
    @Override
    public void activeModelChanged(CEModel oldModel, CEModel newModel) {
        // A null new model means no model is active, so the undo and redo handlers are removed
        // from this view's site.
        if (newModel != null) {
            SiteUtilities.addUndoRedo(getViewSite(), newModel);
        } else {
            SiteUtilities.removeUndoRedo(getViewSite());
        }
    }
}
