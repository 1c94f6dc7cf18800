/*
 * Shows the attribute lists of the selected attribute source providers in an AttributeSection and
 * keeps it in step with the selection. createPartControl builds the toolbar and content, then
 * registers this inspector as a multi-object listener for the input's type. Adding or removing
 * objects both go to objectsChanged, which rebuilds the section and refreshes it. The section
 * receives this inspector as its factory and calls createContainer for a combo container. That
 * container is wired to a row adapter, the model and the input.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;

import java.util.Collection;
import java.util.Collections;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.ui.CBTableConfigurer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * An inspector add-on showing the attributes of the selected attribute source providers.
 */
public class AttributeSourceInspector extends MultiEditInspector<IAttributeSourceProvider> implements
        IMultiObjectListener<IAttributeSourceProvider>, AttributeSection.IComboContainerFactory {

    private AttributeSection attributeSection = new AttributeSection("");

    public void createPartControl(Inspector insp, Composite parent, InspectorInput<IAttributeSourceProvider> input) {
        // Create the toolbar menu
        createAddonMenu(parent, "toolbar:com.talmetra.cestreet.inspector.block.menu");
        createContent(parent);

        // Add inspector listener
        final Class<IAttributeSourceProvider> type = input.getType();
        // This registration is undone in disposeInspectorAdapter; both must use this same listener
        // instance.
        input.addMultiObjectListener(this, Collections.<Class<IAttributeSourceProvider>> singleton(type));
    }

    protected Layout createLayout() {
        return new GridLayout(1, false);
    }

    @Override
    public void disposeInspectorAdapter() {
        // Unregistering first stops change notifications from refilling the section while it is
        // being disposed.
        getInput().removeMultiObjectListener(this);
        attributeSection.dispose();

        super.disposeInspectorAdapter();
    }

    protected void updateAttributeSection() {
        // The section is rebuilt from scratch on every change, so it holds only the lists of the
        // current objects.
        this.attributeSection.clear();
        // Collect all the groups
        for (final IAttributeSourceProvider attributeSourceProvider : getInput().getObjects(null)) {
            // Lists are added provider by provider, then by index, so two providers with two lists
            // each add four lists.
            for (int i = 0; i < attributeSourceProvider.getNumAttributeLists(); ++i) {
                ListAdapter attributeListForInspector = attributeSourceProvider.getAttributeListForInspector(i);
                this.attributeSection.add(attributeListForInspector);
            }
        }
    }

    public void objectsChanged(InspectorInput<IAttributeSourceProvider> input) {
        updateAttributeSection();

        // Sashes are adjusted only when refresh returns true.
        if (attributeSection.refresh(this)) {
            // Now that the sections are updated, we need to set the sashes
            CBTableConfigurer.findAndAdjustPShelf(attributeSection.getComboContainer());
        }
    }

    protected CEModel getModel() {
        // The model is looked up from the input's single object and is fetched separately for the
        // row adapter and the container.
        return CEModelUtilities.getCEModelFor(getInput().getObject());
    }

    public final void objectsAdded(InspectorInput<IAttributeSourceProvider> input,
            Collection<? extends IAttributeSourceProvider> items) {
        objectsChanged(input);
    }

    public final void objectsRemoved(InspectorInput<IAttributeSourceProvider> input,
            Collection<? extends IAttributeSourceProvider> items) {
        objectsChanged(input);
    }

    @Override
    public AttributeSourceComboContainer createContainer(final AttributeSection attributeSection) {
        final AttributeSourceComboContainer tableViewer = new AttributeSourceComboContainer((Composite) getContent()
                .get(), SWT.NONE);
        // Row adapter for the attribute sources of the input
        AttributeSourceRowAdaper rowAdapter = new AttributeSourceRowAdaper(getModel(), getInput(), "/",
                ((Composite) getContent().get()).getFont());

        tableViewer.setRowAdapter(rowAdapter);
        // The container fills its cell horizontally but does not grab extra vertical space.
        tableViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        tableViewer.setModel(getModel());
        tableViewer.setInput(getInput());
        return tableViewer;
    }
}
