/*
 * Shows a 16:9 thumbnail 3D view of the current model's scene inside a scrolling composite with a
 * three-column grid. createCanvas3D builds the canvas from default preferences, taking only the
 * background colour from the user's store. It copies the render settings of an optional parent
 * camera and then hides preview-irrelevant overlays. A VisibleVariantFilter is kept on the active
 * variant through an updater registered on two variant fields of the model. The inspector listens
 * to the parent camera's state, so valuesChanged can copy its settings again and redraw.
 * disposeInspectorAdapter removes each of these registrations.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.views.VisibleVariantFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IUpdater;
import org.corebounce.inspectors.AdaptableInspector;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.preferences.C3DDefaultPreferences;
import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.lib3d2.state.IC3DStateListener;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * A Viewport Preview Inspector contains a thumbnail size 3D view for content preview.
 * The 3D view takes its render settings from a given parent camera.
 */
public class ViewportPreviewInspector extends AdaptableInspector implements IC3DStateListener, IMultiObjectListener<IAdaptableObject> {

    /**
     * Canvas controller
     */
    protected final Managed<C3DOnscreen> canvasUI = new Managed<C3DOnscreen>();

    /**
     * The parentCamera that this viewport preview inspector listens to
     */
    private C3DCameras.Camera parentCamera;

    /**
     * Created in createCanvas3D; on redraw it resets the filter to the active variant, but only
     * while the canvas exists and is not disposed.
     */
    private IUpdater variantUpdater;

    /**
     * The model whose variant fields variantUpdater is registered on.
     */
    private CEModel variantModel;

    /**
     * Kept so disposeInspectorAdapter can dispose the scrolled area it created.
     */
    ScrolledComposite scrolledComp = null;

    protected Composite createComposite(Composite parentComposite) {
		final ScrolledComposite scrolledComp = new ScrolledComposite(parentComposite, SWT.V_SCROLL);
		this.scrolledComp = scrolledComp;
		scrolledComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		scrolledComp.setLayout(new FillLayout());
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		final Composite comp = new Composite(scrolledComp, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		layout.verticalSpacing = 0;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolledComp.setContent(comp);
		// Recomputes the minimum size for the current width on each resize, so the content wraps
		// to that width and scrolls only vertically.
		scrolledComp.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				int width = scrolledComp.getClientArea().width;
				scrolledComp.setMinSize(comp.computeSize(width, SWT.DEFAULT));
			}
		});
		return comp;
	}

    /**
     * Used by the canvas computeSize: a width hint of 320 gives a height of 180, and a height hint
     * of 90 gives a width of 160.
     */
    protected float getAspectRatio() {
    	return 16f/9f;
    }

    protected void createInputFields(Composite parentComp, IAdaptableObject object, IControlCallback callback) {
		Composite fieldParent = new Composite(parentComp, SWT.NONE);
		// Spans all three grid columns, so the fields sit above the canvas at full width.
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		fieldParent.setLayoutData(layoutData);

		ObjectAdapterFactory.createInputFields(fieldParent, object, callback, true, true);
	}

    /**
     * Callback for when settings change in the master camera.
     */
    public void valuesChanged(Object value) {

        // Camera events may arrive before createCanvas3D has made the canvas; they are ignored
        // until then.
        if ( canvasUI.get() == null ) {
            return;
        }

        updatedInput();

        if ( value instanceof org.corebounce.lib3d2.state.C3DCameras.Camera ) {
            org.corebounce.lib3d2.state.C3DCameras.Camera masterCamera = (org.corebounce.lib3d2.state.C3DCameras.Camera)value;
            org.corebounce.lib3d2.state.C3DCameras.Camera viewportCamera = canvasUI.get().getC3DContext().getCamera();

            try {
                // Suppresses change events while settings are copied and overridden, so listeners
                // get one event afterwards instead of one per change; the finally block re-enables
                // events even if the copy throws.
                viewportCamera.preventChangeTrigger();
                viewportCamera.copyRendersettings(masterCamera);
                //override some camera settings.
                overrideCameraSettings(viewportCamera);
            } finally {
                viewportCamera.allowChangeTrigger();
            }
            viewportCamera.fireValuesChanged();
        }

        // Redraws for every event once the canvas exists, including values that are not a camera.
        canvasUI.get().redraw();
    }

    @Override
    public void disposeInspectorAdapter() {

        if (variantUpdater != null) {
            CEModel model = variantModel;
            // Unregistering needs the model the updater was registered on; without one the updater
            // stays registered and the field keeps it.
            if (model != null) {
	            model.getVariants().getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().unregister(variantUpdater);
	            model.getVariants().getFieldInfo("DEFAULT_OBJECTS_VISIBLE").getAdapter().unregister(variantUpdater);
	            variantUpdater = null;
	            variantModel = null;
            }
        }

        // Disposes the canvas, then the scrolled area, then detaches from the parent camera and
        // the inspector input, before the superclass cleans up.
        if ( canvasUI.get() != null ) {
            canvasUI.get().dispose();
        }

        if ( scrolledComp != null ) {
            scrolledComp.dispose();
        }

        if (this.parentCamera != null ) {
            this.parentCamera.removeStateListener(this);
        }

        getInput().removeMultiObjectListener(this);
        super.disposeInspectorAdapter();
    }

    /**
     * Every input change, whether add, remove or change, is routed to updatedInput.
     */
    public void objectsAdded(InspectorInput<IAdaptableObject> input, Collection<? extends IAdaptableObject> objects) {
        updatedInput();
    }

    public void objectsRemoved(InspectorInput<IAdaptableObject> input, Collection<? extends IAdaptableObject> objects) {
        updatedInput();
    }

    public void objectsChanged(InspectorInput<IAdaptableObject> input) {
        updatedInput();
    }

    /**
     * Empty here, so subclasses can override it to react to input and camera changes.
     */
    protected void updatedInput() {
    }

    /**
	 * Create a 3D preview canvas with the given camera state and the render settings of the parent camera.
	 */
    public C3DCameras.Camera createCanvas3D(Composite composite, C3DCameraState cameraState, C3DCameras.Camera parentCamera, final VisibleVariantFilter variantFilter) {

        // Registers for input changes of the input's type, so the object callbacks fire; removed
        // in disposeInspectorAdapter.
        getInput().addMultiObjectListener(this, Collections.singleton(getInput().getType()));

        //use default preferences.
        C3DDefaultPreferences prefs = new C3DDefaultPreferences("default");

        //override the background color custom preference
        RGB bgColor = PreferencesUtilities.getRGB(CEModelProvider.getDefault().getStore(), PreferenceConstants.PC_3D_BACKGROUND_COLOR);
        // Only the default store of these fresh preferences is changed, so the preview shares the
        // main view's background colour and otherwise uses defaults.
        PreferencesUtilities.setDefault(prefs.getStore(), PreferenceConstants.PC_3D_BACKGROUND_COLOR, bgColor);

        //visual separator
        Label separator = SWTUtilities.createColoredSeparator(composite, SWT.HORIZONTAL, 3);
        // Assumes createColoredSeparator gave the separator GridData; the cast fails otherwise.
        GridData horizontalGroupData = (GridData) separator.getLayoutData();
        horizontalGroupData.verticalIndent = 13;

        //create camera
        final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		C3DScene scene = model.getUI().getScene();
		canvasUI.set(new C3DOnscreen(composite, SWT.NONE, scene, true, prefs, true) {
            @Override
            public Point computeSize(int wHint, int hHint, boolean flush) {
                // SWT.DEFAULT is -1, so a given width wins over a given height, and with neither
                // the superclass size is used.
                if ( wHint > -1 ) {
                    return new Point(wHint, (int)((float )wHint / ViewportPreviewInspector.this.getAspectRatio()));
                }
                if ( hHint > -1 ) {
                    return new Point((int)((float )hHint * ViewportPreviewInspector.this.getAspectRatio()), hHint);
                }
                return super.computeSize(wHint, hHint, flush);
            }
			public void setTargetNav() {
			}
		});
		CESelectionProvider selectionProvider = model.getSelectionProvider();
		// Copies the model's selection, lead element and edit object into the preview context
		// once, at creation.
		setSelectionToC3DContext(selectionProvider);

        // Initial size only; the layout data set below controls the size in the grid afterwards.
        canvasUI.get().setSize(500, 500);

        separator = SWTUtilities.createColoredSeparator(composite, SWT.HORIZONTAL, 3);
        canvasUI.get().setLayoutData(fillHorizontal(3));
        canvasUI.get().addControlListener(new ControlListener() {

            public void controlResized(ControlEvent e) {
                Composite content = getContent().get();
                // Lets the surrounding container adjust whenever the canvas size changes.
                CBTableConfigurer.findAndAdjustPShelf(content);
            }

            public void controlMoved(ControlEvent e) {
            }

        });
        // Empty label spanning the three columns, as a spacer below the canvas.
        new Label(composite, SWT.NONE).setLayoutData(fillHorizontal(3));
        // A caller-supplied filter is reused; otherwise a new one is made, and either way it is
        // bound to the current model.
        final VisibleVariantFilter filter = variantFilter != null ? variantFilter : new VisibleVariantFilter();
		filter.setModel(model);
        variantUpdater = new IUpdater() {
            public void redraw(AbstractAdapter<?> adapter) {
                if (canvasUI.get() != null && !canvasUI.get().isDisposed()) {
                    filter.resetVisibleVariantToActiveVariant();
                    filter.updateVisibility(canvasUI.get().getC3DContext());
                }
            }
        };
        canvasUI.get().getC3DContext().setVisibilityFilter(filter);
        filter.resetVisibleVariantToActiveVariant();
        // Synced once now, so the first frame already shows the active variant before any variant
        // field changes.
        filter.updateVisibility(canvasUI.get().getC3DContext());
        CEVariants variants = model.getVariants();
        variants.getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().register(variantUpdater);
        variants.getFieldInfo("DEFAULT_OBJECTS_VISIBLE").getAdapter().register(variantUpdater);
        // Remembers the model the updater was registered on, so disposal unregisters from that
        // model even if the current model changes later.
        variantModel = model;

        C3DCameras.Camera camera = new C3DCameras.Camera(prefs, cameraState);

        try {
            camera.preventChangeTrigger();
            // Stored so disposal can remove the listener; with a null parent, the new camera gets
            // only the preview overrides.
            this.parentCamera = parentCamera;
            if (parentCamera!=null) {
                parentCamera.addStateListener(this);
                camera.copyRendersettings(parentCamera);
            }

            //override
            overrideCameraSettings(camera);
        }finally {
            camera.allowChangeTrigger();
        }

		final C3DLightState light = canvasUI.get().getC3DContext().light;
		// The preview renders transparency at low quality.
		light.transparencyQuality = C3DLightState.TransparencyQuality.LOW;
        // The camera is installed only after its settings are complete.
        canvasUI.get().getC3DContext().setCamera(camera);
        return camera;
    }

    private void setSelectionToC3DContext(CESelectionProvider selectionProvider) {
    	// The lead element and edit object are passed only when they are IC3DObject instances,
    	// otherwise null.
    	LeadStructuredSelection selection = selectionProvider.getSelection();
		Set<IC3DObject> selections = SelectionUtilities.elements(selection, IC3DObject.class);
		IC3DObject editObject = selectionProvider.getEditObject() instanceof IC3DObject ? (IC3DObject)selectionProvider.getEditObject() : null;
		IC3DObject lead = selection.getLeadElement() instanceof IC3DObject ? (IC3DObject)selection.getLeadElement() : null;
		canvasUI.get().getC3DContext().setSelection(selections, lead, editObject, selectionProvider.getLocalEdits(), selectionProvider.getEditObjectMode());
	}

	/**
	 * Applied after each copyRendersettings call in this class, so settings copied from the master
	 * camera cannot turn these overlays back on in the preview.
	 */
	private void overrideCameraSettings(org.corebounce.lib3d2.state.C3DCameras.Camera camera) {

        // Viewports are preview only, so don't show these things.
        camera.setShowAxes(false);
        camera.setShowCompass(false);
        camera.setShowGizmos(false);
        camera.setShowInfoDisplay(false);
        camera.setWireframeOnShaded(false);
        camera.setBit(1, false);
        camera.setBit(4, false);
        camera.setBit(16, false);
    }
}
