/*
 * Provides the base wizard page for importing a file into the scene, with a scrolling inspector
 * that edits a shared params bean. The constructor loads stored presets of the params type from
 * the current model and remembers which one holds the previous import settings. createControl
 * applies that preset, builds the inspector and registers listeners: File changes revalidate the
 * page, and Offset changes go through SetCallback, which can replace the offset with the negated
 * centre of the imported bounding box. performFinish pushes widget values with putAttr, acts on
 * the bean's finish state and stores the accepted settings. Subclasses add widgets in
 * createControlInternal and fill the bean in putAttr.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.editors.CEModelEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.ISetCallback;
import org.corebounce.caf.IUpdater;
import org.corebounce.inspectors.Inspector;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.script.IScriptableWizard;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.Managed;
import org.corebounce.ui.ResourceInputVerifiers;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** The wizard page for importing the file */
public abstract class CELayerImportWizardPage<P extends CEImportParams> extends WizardPage
{
	/**
	 * Preset key under which performFinish stores the accepted settings and which the constructor
	 * looks for when loading presets.
	 */
	private final static String LAST_SETTING  = I18N.PREVIOUS_IMPORT_SETTINGS  .value();
	private final static String MESSAGE_CENTER_EXCEPTION = 
			I18N.THERE_WAS_AN_EXCEPTION_WHILE_COMPUTING_THE_OFFSET_OF_THE_OBJECTS_TRY_TO_CHANGE_THE_IMPORT_SETTINGS_SEE_LOG_FOR_DETAILS_N.value();
	private final static String MESSAGE_CENTER_NaN =  
			I18N.THE_COMPUTED_OFFSET_COORDINATES_INCLUDE_INVALID_VALUES_NAN_AND_OR_INFINITE_VALUES_TRY_TO_CHANGE_THE_IMPORT_SETTINGS_OFFSET_IS_RESET_TO_0_N.value();
	private final static String MESSAGE_FINISH_NaN =  
			I18N.THE_COORDINATES_OF_THE_IMPORTED_OBJECTS_CONTAIN_INVALID_VALUES_NAN_AND_OR_INFINITE_VALUES_IT_IS_RECOMMENDED_TO_CHANGE_THE_IMPORT_SETTINGS_DO_YOU_WANT_TO_IMPORT_ANYWAY.value();

	private final static String IMPORT_ANYWAY    = I18N.IMPORT_ANYWAY.value();
	private final static String DONT_IMPORT    = I18N.DO_NOT_IMPORT.value();
	
	final static Log LOG = Activator.getDefault().log;
	/**
	 * Index of the LAST_SETTING preset in presets.presets; stays -1 when no such preset was loaded
	 * or no editor was open.
	 */
	private int previousSettings = -1;
	
	/**
	 * Checked issue whose getMessageType picks the log level and the page message kind in
	 * reportInputValidationError; it is a warning unless a subclass overrides it.
	 */
	protected static class ValidationIssue extends Exception
	{
		private static final long serialVersionUID = 7535685174298278531L;

		public ValidationIssue(String message, Throwable cause){ super(message, cause); }
		public ValidationIssue(String message				   ){ super(message); }
		
		/** Override to return the type */
		public int getMessageType(){ return IMessageProvider.WARNING; }
	}
	
	/**
	 * Reported as ERROR, so the page shows it through setErrorMessage instead of setMessage.
	 */
	protected static class FatalValidationIssue extends ValidationIssue
	{
		private static final long serialVersionUID = -3477870109787048818L;

		public FatalValidationIssue(String message, Throwable cause){ super(message, cause); }
		public FatalValidationIssue(String message				   ){ super(message); }
		
		/** Override to return the type */
		@Override
		public int getMessageType(){ return ERROR; }
	}
	
	/**
	 * File extensions separated by ';' or ','; validate splits them, so "obj;stl" becomes the two
	 * entries "obj" and "stl".
	 */
	private String extensions;
	
	protected final Managed<Inspector> inspectorUI = new Managed<Inspector>();
	
	/**
	 * Bean edited by the inspector and the presets; performFinish reads its finish state.
	 */
	public P params;
	/**
	 * Null when no model editor was current at construction, and every use checks for that.
	 */
	protected CEPresetButtons<P> presets;

	/** Construct a new object overriding the name and specifying the formatName. */
	@SuppressWarnings("unchecked")
	public CELayerImportWizardPage(String extensions, String formatName, String name, ImageDescriptor descriptor, P params)
	{
		super(name);
		this.extensions = extensions;
		this.params = params;
		
		setTitle(formatName);
		setDescription(I18N.IMPORT_A_formatName_FILE_FROM_THE_LOCAL_FILE_SYSTEM_INTO_THE_SCENE.value(name));
		setImageDescriptor(descriptor);
		
		CEModelEditor current = CEModelEditor.getCurrentCEEditor();
		// Without an editor no presets are loaded, so createControl leaves out the preset row.
		if (current == null) return;
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		this.presets = new CEPresetButtons<P>(CEModelProvider.getDefault().getCurrentModel(), params, null);
		// Presets that fail to load (null) are skipped; for the LAST_SETTING key the index is
		// taken as the last position after adding.
		for (String key : model.getAOSKeys(params.getClass()))
		{
			@SuppressWarnings("rawtypes")
			P preset = (P)AdaptableHelper.load(model, params.getClass(), key);
			if (preset != null)
			{
				preset.setKey(key);
				presets.add(preset, true);
				if (key.equals(LAST_SETTING)) previousSettings = presets.presets.size()-1;
			}
		}
	}
	
	/** Construct a new object specifying the formatName. */
	public CELayerImportWizardPage(String extensions, String formatName, ImageDescriptor descriptor, P params) 
	{
		this(extensions, formatName, formatName, descriptor, params);
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public final void createControl(Composite parent) 
	{
		// SCROLLABLE !!!
		
		Composite outer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.verticalSpacing = 3;
		outer.setLayout(layout);
		
		if (presets != null)
		{
			presets.setCurrentAttributes(params);
			presets.createControl(outer);
			
			// Only for interactive wizards: select and apply the previous settings. The file path
			// is saved first and restored afterwards, so applying the preset does not replace the
			// chosen file; a null or empty path is not restored.
			if (!(getWizard() instanceof IScriptableWizard) && previousSettings >= 0) 
			{
				// Keep the selected pre-set no matter what it is if not scripted
				presets.setSelection(previousSettings);
				String file = (String) params.get("File");
				presets.applyPreset();
				if (file != null && file.length() > 0) params.put("File", file);
			}
		}
		
		final ScrolledComposite scrolledCompo = new ScrolledComposite(outer,SWT.DEFAULT);
		scrolledCompo.setLayout(new GridLayout(1, false));
		scrolledCompo.setLayoutData(new GridData(GridData.FILL,SWT.DEFAULT,true,true,3,1));

		final Composite composite = new Composite(scrolledCompo,SWT.NONE);
		composite.setLayoutData(new GridData(SWT.END,SWT.FILL,true,true,1,1));
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 3;
		layout1.verticalSpacing = 5;
		composite.setLayout(layout1);
		
		if (params != null) 
		{
			// Both listeners are removed by the dispose listener below, together with the
			// inspector. The Offset callback is only registered when the bean has an Offset value.
			params.getFieldInfo("File").getAdapter().register(fileUpdater);
			if (params.get("Offset") != null)
				AbstractAdapter.addSetCallback(setCallback, false);
			
			inspectorUI.set(new Inspector(composite, 0));
			GridData data = new GridData(SWT.FILL,SWT.DEFAULT, true, false, 3, 1); //Don't expand
			data.heightHint = SWT.DEFAULT;
			inspectorUI.get().setLayoutData(data);
			inspectorUI.get().setInput(params);
			inspectorUI.get().addDisposeListener
			(
				new DisposeListener()
				{
					@Override public void widgetDisposed(DisposeEvent e) 
					{
						params.getFieldInfo("File").getAdapter().unregister(fileUpdater);
						if (params.get("Offset") != null)
							AbstractAdapter.removeSetCallback(setCallback);
					}
				}
			);
		}
		
		// Subclass widgets are added before sizing, so they count toward minSize.
		createControlInternal(composite);
		
		composite.pack();
		// The natural height measured here stays fixed. On each resize the minimum size uses the
		// current client width and this height, so content wraps to the width and scrolls
		// vertically once the area is smaller.
		final Point minSize = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		scrolledCompo.setContent(composite);
		scrolledCompo.setExpandHorizontal(true);
		scrolledCompo.setExpandVertical(true);
		scrolledCompo.addControlListener(new ControlAdapter()
		{
			@Override
			public void controlResized(ControlEvent event)
			{
				Rectangle compositeSize = scrolledCompo.getClientArea();
				scrolledCompo.setMinSize(composite.computeSize(compositeSize.width, minSize.y));
			}
		});
		
		// Sets the initial page status from the file currently in the bean.
		dialogChanged();
		setControl(outer);
	}
	
	protected void createControlInternal(Composite composite) {}
	
	/**
	 * Returning false keeps the wizard open. putAttr runs first so the finish state reflects the
	 * widget values. EXCEPTION warns and aborts; NAN_OR_INF asks the user; NOTHING_TO_IMPORT
	 * aborts without a message. The settings are saved as LAST_SETTING only when the import goes
	 * ahead.
	 */
	protected final boolean performFinish()
	{
		if (!putAttr()) return false;
		
		switch (params.getFinishState())
		{
		case EXCEPTION    : 
			showCenterExceptionDialog();
			return false;
			
		case NAN_OR_INF   : 
			if (!showFinishNaNDialog()) return false; 
			break;
			
		case NOTHING_TO_IMPORT : return false;
		case OK :
		default: break;
		}
		
		if (presets != null) presets.storeNamedPreset(LAST_SETTING);
		return true;
	}
	
	protected XFile getFile()
	{
		return params.getFile();
	}
	
	/** Return true when the current bean is valid */
	protected boolean validate() 
	{
		// A directory is checked as a folder and a regular file as a file with an allowed
		// extension; a path that is neither, such as one that does not exist, is invalid.
		if (getFile().isDirectory())
			return WizardUtilities.validatorCheck(this, "", getFile(), new VerifyListener[]{ResourceInputVerifiers.VALID_FOLDER}); //$NON-NLS-1$
		else if (getFile().isFile())
			return WizardUtilities.validatorCheck(this, "", getFile(), 
				new VerifyListener[]{ResourceInputVerifiers.VALID_FILE, ResourceInputVerifiers.validFileExtensions(extensions.split("[;,]"))}); //$NON-NLS-1$
		else
			return false;
	}
	
	protected void dialogChanged()
	{
		// Called from fileUpdater whenever the File adapter redraws, so the status follows each
		// file change.
		WizardUtilities.updateStatus(this, validate());
	}
	
	/** Run the provided runnable from a non-UI thread and block the wizard for the task.  
	 *  It must only be called from the SWT thread.
	 * @param fork		Whether to run in another thread
	 * @param cancelable Whether the user can cancel (and actually stop) the operation
	 * @param runnable   The {@link IRunnableWithProgress} to run.
	 */
	protected void runBlocking(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException  
	{
		IWizardContainer c = getContainer();
		assert c instanceof WizardDialog;
		c.run(fork, cancelable, runnable);
	}
	
	/** Report an input validation error from any thread */
	public void reportInputValidationError(final ValidationIssue issue) 
	{
		// Scripted wizards also log the issue: errors severely without a dialog, warnings as
		// warnings, anything else as info. Every issue is then shown on the page, run in the SWT
		// domain with Exec.SYNC.
		if (getWizard() instanceof IScriptableWizard)
		{
			if (issue.getMessageType() == ERROR  )
				LOG.severeNoDialog(issue);
			else if (issue.getMessageType() == WARNING)
				LOG.warning(issue);
			else
				LOG.info(issue.getMessage());
		}
		
		ExecDomain.SWT.schedule(new GuardedRunnable()
		{
			@Override public void runGuarded() 
			{
				if (issue.getMessageType() == ERROR)
					setErrorMessage(issue.getMessage());
				else
					setMessage(issue.getMessage(), issue.getMessageType());
			}
		}, Exec.SYNC);
	}

	/**
	 * Reacts only to sets on the Offset adapter. Sets coming from a Text widget are ignored. The
	 * first set after its own scheduled write is swallowed through avoidNext. With a non-null
	 * source the offset is recomputed from the bounding box; with a null source the value is used
	 * as given.
	 */
	public class SetCallback implements ISetCallback
	{
		private boolean avoidNext = false;

		@Override
		public void set(final AbstractAdapter<?> adapter, Object source, Object value) 
		{
			if (adapter != params.getFieldInfo("Offset").getAdapter()) return;
			

			double[] off;
			if (source instanceof Text) return;
			else if (avoidNext)			{ avoidNext = false; return; }
			else if (source != null)
			{
				// The length of the current offset (2 or 3) decides the shape of the new one.
				double[] cOff = (double[]) adapter.get();
				// Pushes the widget values first, so the bounding box reflects the current import
				// settings.
				putAttr();
				C3DBoundingBox box;
				try
				{
					box = ((OffsetParams)params).getBoundingBoxAndCoordSys().left;
				}
				catch (Exception e2)
				{
					showCenterExceptionDialog();
					LOG.severeNoDialog(e2);
					return;
				}

				if (box == null) return; // Nothing to center
				// The offset is the negated box centre; two-element offsets take x and z. Example:
				// centre (1,2,3) gives (-1,-2,-3), so the 2D offset is [-1,-3].
				Vector3Df center = box.getCenter().negateEq();
				
				off = (cOff.length == 2) ?  new double[]{center.c[0], center.c[2]} : new double[]{center.c[0], center.c[1], center.c[2]};

				boolean finiteValues = 
						   !Double.isInfinite(off[0]) && !Double.isNaN(off[0]) 
						&& !Double.isInfinite(off[1]) && !Double.isNaN(off[1]);
				if (off.length == 3) finiteValues &= !Double.isInfinite(off[2]) && !Double.isNaN(off[2]);
				// Non-finite components reset the whole offset to zeros and show a warning.
				if (!finiteValues) {
					Arrays.fill(off, 0.d);
					showCenterNaNDialog();
				}
				
				// When the offset is unchanged nothing is scheduled and avoidNext stays unset.
				if (Arrays.equals(off, cOff)) return;
			}
			else
				off = (double[]) value;

			// Armed before scheduling, so the callback triggered by the trySet below is skipped
			// instead of recomputing again.
			avoidNext = true;
			class MyRunnable extends GuardedRunnable
			{
				double[] offs;
				
				/**
				 * Copies the array, so the scheduled write keeps the values as they were at this
				 * point.
				 */
				MyRunnable(double[] off){ this.offs = off.clone(); }
				@Override public void runGuarded() 
				{ 
					adapter.trySet(offs); 
				}
			};
			// Run asynchronously, so the adapter is not set again inside the current set callback.
			ExecDomain.SWT.schedule( new MyRunnable(off), Exec.ASYNC);
		}
	}

	SetCallback setCallback = new SetCallback();
	
	IUpdater fileUpdater = new IUpdater()
	{
		@Override
		public void redraw(AbstractAdapter<?> adapter)
		{
			dialogChanged();
		}
	};

	/**
	 * Runs setMessage in the SWT domain with Exec.SYNC, the same pattern
	 * reportInputValidationError uses.
	 */
	public void setMessageAsync(final String message)
	{
		ExecDomain.SWT.schedule(new GuardedRunnable()
		{
			@Override public void runGuarded() 
			{
				setMessage(message);
			}
		}, Exec.SYNC);
	}

	public void setErrorMessageAsync(final String message)
	{
		ExecDomain.SWT.schedule(new GuardedRunnable()
		{
			@Override public void runGuarded() 
			{
				setErrorMessage(message);
			}
		}, Exec.SYNC);
	}

	/**
	 * Shared by performFinish and SetCallback when the bounding box computation throws.
	 */
	final static void showCenterExceptionDialog()
	{
		MessageDialog.openWarning(WorkbenchUtilities.getActiveShell(), I18N.WARNING.value(), MESSAGE_CENTER_EXCEPTION);
	}

	final static void showCenterNaNDialog()
	{
		MessageDialog.openWarning(WorkbenchUtilities.getActiveShell(), I18N.WARNING.value(), MESSAGE_CENTER_NaN);
	}

	/**
	 * Returns true only for the first button, "import anyway"; any other result, including the
	 * second button, returns false.
	 */
	private static final boolean showFinishNaNDialog()
	{
		MessageDialog dialog = new MessageDialog(WorkbenchUtilities.getActiveShell(), I18N.WARNING.value(), null, 
				MESSAGE_FINISH_NaN, MessageDialog.WARNING, new String[]{IMPORT_ANYWAY, DONT_IMPORT}, 0);
		if (dialog.open() == 0) return true;
		else return false;
	}

	/** Load the widgets values into the bean.  Call this in the {@link #performFinish()} to push the widget data in the {@link #params}. 
	 * @return Whether there was an error that should stop the import
	 */
	protected boolean putAttr()
	{
		// Defaults to true; subclasses override it to write their widget values into params. In
		// performFinish a false result aborts the finish.
		return true;
	}
}
