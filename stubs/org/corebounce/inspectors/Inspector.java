// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.corebounce.io.MIME;
import org.corebounce.rcp.Log;
import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Shows the selected objects: one collapsible section per contributed inspector (see {@link InspectorRegistry})
 * whose type some of the objects have and that is visible for them, with those objects as its input; a selected file gets the sections whose
 * content types match it, on the object each one loads from the file. Selecting the same objects again tells the
 * sections that their objects changed instead of building them anew.
 */
public class Inspector extends Composite {
	private static final Log log = Log.get(Inspector.class);
	private static final Set<Inspector> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

	private final IWorkbenchPartSite site;
	private final IInspectorToolbarProvider toolbarProvider;
	private final List<Section> sections = new ArrayList<>();
	private boolean addFileInfo;
	private InspectorInput<?> input;
	private List<Object> shown = Collections.emptyList();
	private ISelection pending;
	private ISelection lastSelection;
	/** The id of the part whose selection is shown (see InspectorView: it goes when that part closes). */
	String lastPartId;
	private org.corebounce.adapters.ChangeCore<com.talmetra.cemodel.CEModel> observed;
	// a property change of a shown object told to the scene's change core (e.g. an array attribute written by the
	// list dialog) refreshes the sections, as a done operation does
	private final org.corebounce.adapters.IChangeUnit<com.talmetra.cemodel.CEModel> propertyChanges = new org.corebounce.adapters.IChangeUnit<>() {
		@Override
		public boolean addChange(org.corebounce.adapters.ChangeCore.Change change, com.talmetra.cemodel.CEModel root, Object node, java.util.Collection<?> children) {
			return children.stream().anyMatch(shown::contains);
		}

		@Override
		public void commitChanges() {
			if (!isDisposed())
				for (Section s : new ArrayList<>(sections))
					s.input.fireObjectsChanged();
		}
	};

	private static final class Planned {
		final InspectorRegistry.Entry entry;
		final IInspectorAdapter<?> adapter;
		final InspectorInput<Object> input;

		Planned(InspectorRegistry.Entry entry, IInspectorAdapter<?> adapter, InspectorInput<Object> input) {
			this.entry = entry;
			this.adapter = adapter;
			this.input = input;
		}
	}

	private static final class Section {
		IInspectorAdapter<Object> adapter;
		InspectorInput<Object> input;
		ExpandableComposite frame;
	}

	public Inspector(Composite parent, int style, IWorkbenchPartSite site, IInspectorToolbarProvider toolbarProvider) {
		super(parent, style);
		this.site = site;
		this.toolbarProvider = toolbarProvider;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		synchronized (LIVE) {
			LIVE.add(this);
		}
		// a scene operation done, undone or redone changes the shown objects: their sections refresh
		org.eclipse.core.commands.operations.IOperationHistoryListener changes = e -> {
			if (e.getEventType() == org.eclipse.core.commands.operations.OperationHistoryEvent.OPERATION_ADDED
					|| e.getEventType() == org.eclipse.core.commands.operations.OperationHistoryEvent.UNDONE
					|| e.getEventType() == org.eclipse.core.commands.operations.OperationHistoryEvent.REDONE)
				getDisplay().asyncExec(() -> {
					if (!isDisposed()) {
						for (Section s : sections)
							s.input.fireObjectsChanged();
						InspectorSourceProvider.inspectorRefreshed(this); // the commands on the objects are enabled anew
					}
				});
		};
		org.eclipse.core.commands.operations.OperationHistoryFactory.getOperationHistory().addOperationHistoryListener(changes);
		addListener(SWT.Dispose, e -> {
			org.eclipse.core.commands.operations.OperationHistoryFactory.getOperationHistory().removeOperationHistoryListener(changes);
			if (observed != null)
				observed.remove(propertyChanges);
			disposeSections();
			InspectorSourceProvider.inspectorDisposed(this);
		});
	}

	public IWorkbenchPartSite getSite() {
		return site;
	}

	public void setAddFileInfo(boolean addFileInfo) {
		this.addFileInfo = addFileInfo;
	}

	/** True when some contributed inspector shows the object. */
	public static boolean canInspect(Object object) {
		if (object == null)
			return false;
		for (InspectorRegistry.Entry entry : InspectorRegistry.entries()) {
			try {
				if (entry.typeName != null ? Adapters.adapt(object, entry.type()) != null
						: toFile(object) != null && MIME.match(entry.create().getSupportedContentTypes(),
								new String[] { MIME.getContentTypeFor(toFile(object).getName()) }))
					return true;
			} catch (Exception e) {
				log.warning("Inspector " + entry.className + " unavailable", e);
			}
		}
		return false;
	}

	/** The objects to show; createUIElements shows them. */
	public void setInput(InspectorInput<?> input, boolean keepSections) {
		this.input = input;
	}

	public InspectorInput<?> getInput() {
		return input;
	}

	/** The sections shown now. */
	public List<IInspectorAdapter<?>> getAdapters() {
		List<IInspectorAdapter<?>> list = new ArrayList<>();
		for (Section s : sections)
			list.add(s.adapter);
		return list;
	}

	public void createUIElements() {
		List<Object> objects = input == null ? Collections.emptyList() : new ArrayList<>(input.getObjectList());
		show(objects, input == null ? null : input.getObject());
	}

	/** Shows the selection of the part with the given id. */
	public void selectionChanged(String partId, ISelection selection) {
		if (isDisposed())
			return;
		if (TabbedInspector.isBlocked()) {
			pending = selection;
			return;
		}
		lastSelection = selection;
		if (partId != null)
			lastPartId = partId;
		List<Object> objects = new ArrayList<>();
		Object lead = null;
		if (selection instanceof IStructuredSelection) {
			objects.addAll(((IStructuredSelection) selection).toList());
			lead = selection instanceof LeadStructuredSelection ? ((LeadStructuredSelection) selection).getLeadElement()
					: ((IStructuredSelection) selection).getFirstElement();
		}
		show(objects, lead);
	}

	/** An object inspected in the viewport is shown instead of the selection while its mode lasts. */
	public void editObjectChanged(Object oldObject, EditObjectMode oldMode, Object newObject, EditObjectMode newMode) {
		if (isDisposed())
			return;
		if (newObject != null && newMode == EditObjectMode.INSPECT)
			show(Collections.singletonList(newObject), newObject);
		else if (oldMode == EditObjectMode.INSPECT)
			selectionChanged(null, lastSelection);
	}

	static void applyPending() {
		List<Inspector> live;
		synchronized (LIVE) {
			live = new ArrayList<>(LIVE);
		}
		for (Inspector inspector : live) {
			if (inspector.pending != null && !inspector.isDisposed()) {
				ISelection selection = inspector.pending;
				inspector.pending = null;
				inspector.selectionChanged(null, selection);
			}
		}
	}

	private static File toFile(Object object) {
		IFile file = Adapters.adapt(object, IFile.class);
		if (file != null && file.getLocation() != null)
			return file.getLocation().toFile();
		return object instanceof File && ((File) object).isFile() ? (File) object : null;
	}

	private List<Planned> plan(List<Object> objects, Object lead) {
		List<Planned> plan = new ArrayList<>();
		for (InspectorRegistry.Entry entry : InspectorRegistry.entries()) {
			try {
				if (entry.typeName != null) {
					List<Object> matching = new ArrayList<>();
					for (Object o : objects) {
						// an object shows the sections of the types it is or adapts to (e.g. a shape its derivable's)
						Object m = Adapters.adapt(o, entry.type());
						if (m != null && !matching.contains(m))
							matching.add(m);
					}
					if (!matching.isEmpty()) {
						@SuppressWarnings("unchecked")
						Class<Object> type = (Class<Object>) entry.type();
						plan.add(new Planned(entry, null, new InspectorInput<>(type, matching, lead)));
					}
				} else if (objects.size() == 1 && toFile(objects.get(0)) != null) {
					File file = toFile(objects.get(0));
					IInspectorAdapter<?> adapter = entry.create();
					if (MIME.match(adapter.getSupportedContentTypes(), new String[] { MIME.getContentTypeFor(file.getName()) })) {
						Object loaded = adapter.loadFrom(file);
						if (loaded != null)
							plan.add(new Planned(entry, adapter, InspectorInput.createInput(loaded)));
					}
				}
			} catch (Exception e) {
				log.warning("Inspector " + entry.className + " failed", e);
			}
		}
		return plan;
	}

	private void show(List<Object> objects, Object lead) {
		if (objects.equals(shown) && !sections.isEmpty()) {
			for (Section s : sections)
				s.input.fireObjectsChanged();
			return;
		}
		List<Planned> plan = plan(objects, lead);
		setRedraw(false);
		try {
			disposeSections();
			shown = new ArrayList<>(objects);
			com.talmetra.cemodel.CEModel model = com.talmetra.cemodel.CEModelProvider.getDefault().getCurrentModel();
			if (observed != null)
				observed.remove(propertyChanges);
			observed = model == null ? null : model.getChangeCore();
			if (observed != null)
				observed.insert(propertyChanges, org.corebounce.adapters.ChangeCore.PROPERTY_CHANGED);
			// the objects as the lead section sees them when it takes them all (a shape as its derivable), so commands
			// acting on the inspector's input find the type they inspect
			input = !plan.isEmpty() && plan.get(0).entry.typeName != null && plan.get(0).input.size() == objects.size() ? plan.get(0).input
					: new InspectorInput<>(Object.class, objects, lead);
			InspectorSourceProvider.inspectorChanged(this); // the sections' tool bars, made next, are enabled for it
			if (addFileInfo && objects.size() == 1 && toFile(objects.get(0)) != null)
				addFileInfo(toFile(objects.get(0)));
			for (Planned p : plan)
				addSection(p);
			relayout();
		} finally {
			setRedraw(true);
		}
		InspectorSourceProvider.inspectorChanged(this);
		if (toolbarProvider != null)
			toolbarProvider.updateToolbar(lead);
	}

	private void addFileInfo(File file) {
		Label label = new Label(this, SWT.WRAP);
		label.setText(file.getName() + "  (" + file.length() + " bytes)");
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		label.setData(Section.class.getName(), Boolean.TRUE);
	}

	@SuppressWarnings("unchecked")
	private void addSection(Planned p) {
		Section s = new Section();
		try {
			s.adapter = (IInspectorAdapter<Object>) (p.adapter != null ? p.adapter : p.entry.create());
		} catch (Exception e) {
			log.warning("Inspector " + p.entry.className + " cannot be created", e);
			return;
		}
		s.input = p.input;
		if (s.adapter instanceof AbstractInspector)
			((AbstractInspector<Object>) s.adapter).setInput(s.input);
		try {
			if (!s.adapter.isVisible())
				return; // e.g. edges of a shape that holds no edge attributes
		} catch (RuntimeException e) {
			log.warning("Inspector " + p.entry.className + " failed on " + s.input.getObject(), e);
			return;
		}
		s.frame = new ExpandableComposite(this, SWT.NONE, ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
		String name = p.entry.name;
		s.frame.setText(name != null && !name.isEmpty() ? name
				: s.adapter instanceof AbstractInspector ? ((AbstractInspector<Object>) s.adapter).getMultiLabel() : s.adapter.getClass().getSimpleName());
		s.frame.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Composite client = new Composite(s.frame, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		client.setLayout(layout);
		s.frame.setClient(client);
		sections.add(s);
		try {
			s.adapter.createPartControl(this, client, s.input);
			// content that takes the height left (a tree, a preview) takes it in the inspector too
			for (org.eclipse.swt.widgets.Control c : client.getChildren())
				if (c.getLayoutData() instanceof GridData && ((GridData) c.getLayoutData()).grabExcessVerticalSpace)
					s.frame.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// the section's objects join it now: listening sections fill their rows
			s.input.fireObjectsAdded();
		} catch (RuntimeException e) {
			log.severe("Inspector " + p.entry.className + " failed on " + s.input.getObject(), e);
		}
		s.frame.setExpanded(!s.adapter.isInitiallyCollapsed());
		client.setVisible(s.frame.isExpanded()); // a frame made collapsed leaves its client shown
		s.frame.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				relayout();
			}
		});
	}

	private void relayout() {
		layout(true, true);
		if (getParent() instanceof ScrolledComposite)
			((ScrolledComposite) getParent()).setMinSize(computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	private void disposeSections() {
		for (Section s : sections) {
			if (toolbarProvider != null)
				toolbarProvider.disposeInspectorAdapter(this, s.adapter);
			try {
				s.adapter.disposeInspectorAdapter();
			} catch (RuntimeException e) {
				log.warning("Inspector " + s.adapter.getClass().getName() + " failed to dispose", e);
			}
			if (!s.frame.isDisposed())
				s.frame.dispose();
		}
		sections.clear();
		if (!isDisposed())
			for (org.eclipse.swt.widgets.Control c : getChildren())
				if (c.getData(Section.class.getName()) != null)
					c.dispose();
		shown = Collections.emptyList();
	}

	/** Puts the items of the sections shown in the tool bar (the part around the inspector does, once they are made). */
	public void addToolbarItems(IToolBarManager toolbar) {
		for (Section s : sections)
			s.adapter.addToolbarItems(toolbar);
	}

	public void removeToolbarItems(IToolBarManager toolbar) {
		for (Section s : sections)
			s.adapter.removeToolbarItems(toolbar);
	}

	@Override
	public void dispose() {
		synchronized (LIVE) {
			LIVE.remove(this);
		}
		super.dispose();
	}

	/** An inspector outside any part (e.g. in a wizard page). */
	public Inspector(Composite parent, int style) {
		this(parent, style, null, null);
	}

	/** Shows the one object. */
	public void setInput(Object object) {
		setInput(new InspectorInput<Object>(Object.class, java.util.Collections.singletonList(object), object), false);
		createUIElements();
		// no contributed section for it: an adaptable object (e.g. a wizard's settings) shows its own fields
		if (sections.isEmpty() && object instanceof org.corebounce.caf.IAdaptableObject) {
			Composite fields = new Composite(this, SWT.NONE);
			fields.setLayout(new GridLayout(2, false));
			fields.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			fields.setData(Section.class.getName(), Boolean.TRUE);
			org.corebounce.adapters.ObjectAdapterFactory.createInputFields(fields, (org.corebounce.caf.IAdaptableObject) object);
			relayout();
		}
	}

	/** Lays the inspector out again at its preferred size (changed: its rows changed); a scrolled parent scrolls it. */
	public void updateSize(boolean changed) {
		layout(changed, true);
		org.eclipse.swt.graphics.Point size = computeSize(org.eclipse.swt.SWT.DEFAULT, org.eclipse.swt.SWT.DEFAULT, changed);
		setSize(size);
		if (getParent() instanceof org.eclipse.swt.custom.ScrolledComposite)
			((org.eclipse.swt.custom.ScrolledComposite) getParent()).setMinSize(size);
	}
}
