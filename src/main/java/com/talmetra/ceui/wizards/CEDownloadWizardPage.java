/*
 * Downloads a properties list of tutorial and example packages, builds a tree of download nodes
 * from it, and shows the selected package's info page in an embedded browser. createControl builds
 * the checkable tree and the browser, then schedules run on the SWT thread; run fetches the list
 * inside the wizard container's progress operation and hands it to setupUiTree, which fills root
 * and installs it as the tree input. Checking any entry completes the page, and callers read the
 * chosen packages through getSelectedNodes or getExampleNodes. currentNode and root are shared
 * between the UI callbacks and the download code.
 */
package com.talmetra.ceui.wizards;

import com.esri.swtchr.BrowserManager;
import com.esri.swtchr.IBrowser;
import com.esri.swtchr.IPopupEvent;
import com.esri.swtchr.IPopupListener;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.cityengine.version.URLs;
import com.talmetra.cityengine.version.Version;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CEDownloadWizardPage extends WizardPage implements ISelectionChangedListener, Runnable {

	static final Log log = Activator.getDefault().log;
	
	/** the tree with the checkable download entries */
	final Managed<ContainerCheckedTreeViewer> treeUI = new Managed<>();
	final Managed<IBrowser> browserUI = new Managed<>();
	/**
	 * Label of the last selected node, used in the browser's loading message; empty until
	 * something is selected.
	 */
	String currentNode = "";
	
	/**
	 * Null until setupUiTree runs, so getExampleNodes returns an empty list before the download
	 * finishes.
	 */
	ProjectDownloadNode root;
	/**
	 * Milliseconds, used for the connect timeout, the read timeout and the length of the simulated
	 * progress.
	 */
	private final static int TIMEOUT_TIME = 20000; 

	public static String getPropsURL() {
		// The downloadLocation system property overrides the default list URL and is read again on
		// each call.
		String downloadLocation = System.getProperty("downloadLocation");
		if (downloadLocation == null)
			return URLs.PROPERTIES;
		return downloadLocation;
	}

	/**
	 * constructor for a new wizard page 
	 */
	public CEDownloadWizardPage() {
		super("download", I18N.DOWNLOAD_TUTORIALS_AND_EXAMPLES.value(),
				ImageRegistry.getPluginImageDescriptor(Activator.ID,"/icons/examples_big.png"));
		setDescription(I18N.PLEASE_WAIT_DOWNLOADING_EXAMPLES_.value());
		// The page stays incomplete until at least one entry is checked.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite pageControl = createControlInternal(parent);
		setControl(pageControl);
		// Scheduled asynchronously, so the download starts only after createControl has returned
		// and the control is set.
		ExecDomain.SWT.schedule(this, Exec.ASYNC);
	}

	public Composite createControlInternal(Composite parent) {

		SashForm reviewSash = new SashForm(parent, SWT.VERTICAL);

		/** create the tree that shows the URLs to download */
		treeUI.set( new ContainerCheckedTreeViewer(reviewSash, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE) {

			/** called whenever the checkbox state of the tree viewer has changed */
			@Override
			protected void doCheckStateChanged(Object element) {
				super.doCheckStateChanged(element);
				// Completeness is recomputed on every check change, so unchecking everything makes
				// the page incomplete again.
				setPageComplete( getSelectedNodes().size() > 0);
			}
		} );
		treeUI.get().setContentProvider(new WorkbenchContentProvider());
		treeUI.get().setLabelProvider( new WorkbenchLabelProvider());
		treeUI.addSelectionChangedListener(this);


		// Failures while creating the browser are swallowed; selectionChanged checks
		// browserUI.get() for null before using it.
		try {
			/** create the browser that displays the detailed info URLs of the download entries */
			browserUI.set(BrowserManager.create(reviewSash, SWT.BORDER));
			browserUI.get().addProgressListener( new ProgressListener() {
				@Override
				public void completed(ProgressEvent event) {
					setMessage("");
				}
				@Override
				public void changed(ProgressEvent event) {
					// Avoids division by zero when the total is unknown; for example, current 30
					// with total 0 becomes 3000 percent, which clears the message.
					if (event.total <= 0) event.total = 1;
					// Integer percent; for example, current 50 and total 200 give 25.
					int percent = event.current * 100 / event.total ;
					if (percent > 0 && percent < 100)
						setMessage(I18N.LOADING_INFO_FOR_currentNode_p.value(currentNode, percent));
					else
						setMessage("");
				}
			} );
			// Popup requests open in the external system browser instead of inside the wizard.
			browserUI.get().addPopupListener(new IPopupListener() { @Override public void popupRequested( IPopupEvent event ) { BrowserManager.openExternalBrowser(event.getURL()); } } );
			SWTUtilities.configure(reviewSash, 4, 5);
		} catch (Throwable e) {}
        return reviewSash;
	}

	void errorDownloadingList() {
		final String message = I18N.COULD_NOT_DOWNLOAD_LIST_OF_TUTORIALS_AND_EXAMPLES.value();
		// Called from the download thread, so the message is posted to the SWT thread.
		ExecDomain.SWT.schedule(new Runnable() { public void run() { setMessage(message, WizardPage.ERROR); } }, Exec.ASYNC);
	}

    protected static Properties getPropertiesProperties(IProgressMonitor monitor) throws Exception  {
		Properties props = new Properties();
		URL url = new URL(getPropsURL());
		URLConnection connection = url.openConnection();
		connection.setRequestProperty("User-Agent", Version.getUserAgent());
		connection.setConnectTimeout(TIMEOUT_TIME);
		connection.setReadTimeout(TIMEOUT_TIME);

		AtomicBoolean done = new AtomicBoolean(false);
		// The progress ticker starts before the blocking connect, and the finally block stops it
		// even when loading fails.
		progressWithTime(monitor, done::get, I18N.DOWNLOADING_LIST_OF_TUTORIALS_AND_EXAMPLES.value(), TIMEOUT_TIME, 333);
		try (InputStream is = connection.getInputStream()) {
			props.load(is);
		} finally {
			done.set(true);
		}
		return props;
		
    }
    
    private static void progressWithTime(IProgressMonitor monitor, BooleanSupplier done, String title, long millis, long minMillisPerStep) {
    	// With a 20000 ms timeout and 333 ms steps this is 60 work units, so the bar fills in
    	// about 20 seconds unless the load ends first.
    	int totalWork = (int)(millis/minMillisPerStep);
		SubMonitor subMonitor = SubMonitor.convert(monitor, title, totalWork);
		Timer timer = new Timer();
		// A one-element array lets the anonymous task decrement the shared counter.
		int[] workLeft = new int[] { totalWork };
		timer.scheduleAtFixedRate( new TimerTask() {@Override public void run( ) {
			// The flag is checked on each tick, so the timer stops within one period after the
			// load ends.
			if (done.getAsBoolean() || workLeft[0] <= 0) timer.cancel();
			else { subMonitor.worked(1); workLeft[0]--; }
		}}, 0, minMillisPerStep);
    }

 	@Override
	public void run() {

		try {
			// Runs forked in a separate thread and is not cancelable.
			getWizard().getContainer().run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						monitor.beginTask(I18N.DOWNLOADING_LIST_OF_TUTORIALS_AND_EXAMPLES.value(), 1);
						Properties props = getPropertiesProperties(monitor);
						setupUiTree(props);

					} catch (Throwable t) {
						// Any failure, including a malformed URL in the list, only shows the error
						// message on the page.
						errorDownloadingList();
					} finally {
						monitor.done();
					}
				}
				

			});

		} catch (Exception e1) {
			errorDownloadingList();
		}
	}

	private void setupUiTree(Properties props) throws MalformedURLException {
	
		// Category prefixes include the dot; for example, "city.zip" gives "city.". A key with no
		// dot gives the empty prefix, so its lookups use the bare names path, info and zip. The
		// TreeSet removes duplicates and sorts the prefixes.
		TreeSet<String> categories = new TreeSet<>(); 
		for (Object key : props.keySet()) {
			String s = key.toString();
			// These three keys are top-level entries, not categories.
			if (!s.equals("version") && !s.equals("title") && !s.equals("message") )
				categories.add( s.substring(0, s.indexOf('.')+1) );
		}
		// root is rebuilt from scratch on each call.
		root = new ProjectDownloadNode(null, "root");

		for (String node: categories) {
			if (node.equals("video.")) continue;
			
			String pathInTree = props.getProperty(node+"path");
			String infoURL = props.getProperty(node+"info");
			// The full key is stored on the node as its zip identifier.
			String zipURLKey = node+"zip";
			String zipURL = props.getProperty(zipURLKey);

			// Categories come in sorted order. One lacking path or info is skipped, and the
			// categories sorted after it are still added.
			if (pathInTree == null || infoURL == null)
				continue;

			// The path is split on '/'; for example, "Tutorials/Basics" reuses or creates
			// Tutorials, then Basics below it, and the info and zip go on Basics. An invalid URL
			// throws and stops the remaining categories.
			root.add( TextUtilities.split(pathInTree, '/'), new URL(infoURL), (zipURL!=null)?new URL(zipURL):null, zipURLKey);
		}
		
		// SYNC, so setupUiTree returns only after the tree shows the new root.
		if (treeUI.get() != null) {
			ExecDomain.SWT.schedule(new GuardedRunnable() { @Override public void runGuarded() { 
				treeUI.get().setInput(root);
				treeUI.get().expandAll();
				setDescription(I18N.CLICK_ON_A_DOWNLOAD_PACKAGE_BELOW_TO_SEE_ADDITIONAL_INFORMATION.value());
			} }, Exec.SYNC);
		}
	}

	@Override
	public void selectionChanged( SelectionChangedEvent event ) {
		
		for (Object o : SelectionUtilities.elements(event)) {

			// While the browser exists, only the first node in the selection is shown and the loop
			// returns.
			if (o instanceof ProjectDownloadNode) {
				ProjectDownloadNode node = (ProjectDownloadNode)o;
				currentNode = node.label;
				
				if (browserUI.get() != null) {
					
					if (node.hasInfo()) {
						browserUI.get().setUrl( node.getInfoURL().toExternalForm() );
					} else
						browserUI.get().setText("<html><body><h2>" + node.label + "</h2></body></html>");

					return;
				}
			}
		}
	}
	
	public List<ProjectDownloadNode> getExampleNodes() {
		List<ProjectDownloadNode > nodes = new LinkedList<>();
		getExampleNodes(root, nodes);
		return nodes;
	}
	
	private void getExampleNodes(final ProjectDownloadNode node, List<ProjectDownloadNode > nodes ) {
		if (node == null) return;

		// A folder without a zip whose label contains "example" in any case collects every zip
		// below it, whatever their labels, and ends the descent there.
		if (!node.hasZip() && node.getLabel().toLowerCase().contains("example")) {
			for (ProjectDownloadNode curChild : node.children) getZipNodes(curChild, nodes);
			return;
		
		} else if (node.hasZip() && node.getLabel().toLowerCase().contains("example")) {
			// A zip node labelled as an example is added, and its children are still searched.
			nodes.add(node);
		}
		for (ProjectDownloadNode curChild : node.children) getExampleNodes(curChild, nodes);
	}

	private void getZipNodes(final ProjectDownloadNode node, List<ProjectDownloadNode > nodes ) {
		// Pre-order: the node itself comes before its descendants.
		if (node.hasZip()) nodes.add(node);
		for (ProjectDownloadNode curChild : node.children) getZipNodes(curChild, nodes);
	}
	


	public List<ProjectDownloadNode> getSelectedNodes() {
		List<ProjectDownloadNode> selected = new LinkedList<>();
		// Requires createControl to have run, because treeUI is set there.
		for (Object o: treeUI.get().getCheckedElements()) {
			if (o instanceof ProjectDownloadNode)
				selected.add( (ProjectDownloadNode)o ) ;
		}
		return selected;
	}

	/**
	 * Tree node for one path segment. Children are kept in insertion order, and the
	 * IWorkbenchAdapter methods feed the workbench content and label providers; the object
	 * arguments are ignored.
	 */
	public static final class ProjectDownloadNode implements IWorkbenchAdapter {

		URL info, zip;
		final String label;
		String zipKey;

		/**
		 * -1 means the size has not been fetched yet; see getSize.
		 */
		int size = -1;
		ProjectDownloadNode[] children = new ProjectDownloadNode[0];
		
		public ProjectDownloadNode( ProjectDownloadNode root, String label) {
			this.label = label;
		}
		
		public void add(String[] path, URL info, URL zip, String zipKey) { 
			// Walks the path from this node, creating missing segments. An empty path sets the
			// data on this node itself, and adding the same path again overwrites its info, zip
			// and key.
			ProjectDownloadNode lastNode = this;
			for( int i=0; i<path.length; i++)
				lastNode = lastNode.get(path[i]);
			
			lastNode.info = info;
			lastNode.zip = zip;
			lastNode.zipKey = zipKey;
		}
		
		private ProjectDownloadNode get(String label) {
			for (int i=0; i<children.length; i++)
				if (children[i].label.equals(label))
					return children[i];
			
			// not found
			ProjectDownloadNode newNode = new ProjectDownloadNode(this, label);
			// The array is replaced with a copy one longer, so lookups stay linear in the number
			// of children.
			children = (ProjectDownloadNode[]) ArrayUtilities.append(children, newNode);
			return newNode;
		}	
		
		@Override
		public String toString() {
			// Size appears only once getSize has found a positive length; for example, 2048000
			// bytes show as 2000kB.
			return label + (size > 0 ? " [" + size/1024 + "kB]" : "");
		}

		public URL getInfoURL() { return info; }
		
		public boolean hasInfo() {
			return info != null;
		}

		public String getLabel() {
			return label;
		}
		
		public int getSize() {
			// Lazy and blocking. getContentLength gives -1 when the length is unknown, which
			// leaves size negative so the next call asks again; an exception leaves 0 and stops
			// further tries.
			if (size < 0) {
				size = 0;
				if (zip != null) {
					try {
						URLConnection connection = zip.openConnection();
						size = connection.getContentLength();
						if (connection instanceof HttpURLConnection)
							((HttpURLConnection)connection).disconnect();
					} catch (Throwable t) { }
				}
			}
			return size;
		}

		public boolean hasZip() {
			return zip != null;
		}

		// implements IWorkbenchAdapter
		@Override public Object[] getChildren(Object o) { return children; }
		/**
		 * No icon is shown for any node.
		 */
		@Override public ImageDescriptor getImageDescriptor(Object o) { return null; }
		@Override public String getLabel(Object o) {
			return getLabel();
		}
		@Override public Object getParent(Object o) {
			return null;
		}
	}
}
