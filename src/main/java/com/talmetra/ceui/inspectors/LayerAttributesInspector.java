/*
 * Embeds a FunctionViewer on the function file of a non-environment layer, spanning both columns
 * of a two-column grid. createPartControl gives the layer a function attribute if it lacks one,
 * registers that attribute as a compiler listener for its function file, then opens the viewer on
 * the file. disposeInspectorAdapter removes the listener and disposes the composite. For
 * environment layers only the empty composite is built, so functionUI stays null.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;
import com.talmetra.ceui.editors.FunctionViewer;
import com.talmetra.lang.cga.CGAGlobalBuildState;

import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.io.XFile;
import org.corebounce.ui.Managed;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.FileEditorInput;

public class LayerAttributesInspector extends AbstractInspector<CELayer> {

    private Managed<Composite> content = new Managed<Composite>();

    private FunctionViewer functionUI;
    private CEAttribute functionAttribute;

    @Override
    public void createPartControl(Inspector inspector, Composite parent, InspectorInput<CELayer> input) {
        content.set(this.createComposite(parent));

        CELayer layer = input.getObject();

        if (!(layer instanceof CEEnvironmentLayer)) {
            // Creates the attribute on demand, so its function file exists before the listener and
            // viewer are set up.
            if (layer.getFunctionAttribute() == null) {
                layer.setFunctionAttribute(new CEAttribute(layer));
            }

            functionAttribute = layer.getFunctionAttribute();

            CGAGlobalBuildState.getDefault().addCompilerListener(functionAttribute.getFunctionFile(),
                    functionAttribute);

            functionUI = new FunctionViewer(content.get(), inspector.getSite(),
                    new FileEditorInput((IFile) XFile.getIResource(functionAttribute.getFunctionFile())));

            // Spans both grid columns, with a 300 by 300 pixel size hint.
            GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
            gd.heightHint = 300;
            gd.widthHint = 300;
            functionUI.getControl().setLayoutData(gd);
            functionUI.setActionsActivated(false);
        }
    }

    @Override
    protected GridLayout createLayout() {
        return new GridLayout(2, true);
    }

    @Override
    public void disposeInspectorAdapter() {
        // A non-null functionUI means a listener was registered in createPartControl, so removal
        // runs only in that case.
        if (functionUI != null) {
            CGAGlobalBuildState.getDefault().removeCompilerListener(functionAttribute);
            functionUI = null;
            content.disposeManaged();
        }
    }

    @Override
    public boolean isDisposed() {
        return content.isDisposed();
    }

    @Override
    public void setFocus() {
        // environment layers have no function viewer
        if (!isDisposed() && functionUI != null) {
            functionUI.setFocus();
        }
    }

    @Override
    public boolean isInitiallyCollapsed() {
        return true;
    }
}
