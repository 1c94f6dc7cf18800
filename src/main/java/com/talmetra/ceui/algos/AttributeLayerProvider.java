/*
 * Supplies the fixed-list items for layer pickers. These are the layers of the current model that
 * are visible in the active variant and whose function attribute has the given attribute name and
 * type, with a special item added last. Every instance is tracked in a static weak list. A static
 * listener attaches to the active model's variant index and change core, and on a variant change
 * or a committed change that carries a CEAttributeLayer it notifies every live provider.
 */
package com.talmetra.ceui.algos;

import com.esri.lang.cga.CGABackendInfo.Type;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AbstractFixedListProvider;
import org.corebounce.caf.I18Ncaf;
import org.corebounce.caf.IUpdater;

public class AttributeLayerProvider extends AbstractFixedListProvider {
	
    /**
     * Weak references keep this list from holding providers alive, and cleared entries are removed
     * in notifyAllListeners.
     */
    private static List<WeakReference<AttributeLayerProvider>> providers = new LinkedList<WeakReference<AttributeLayerProvider>>();

    private static IUpdater updater = new IUpdater() {
        @Override
        public void redraw(AbstractAdapter<?> src) {
            notifyAllListeners();
        }
    };

    private static ICEActiveCEModelChangeListener modelChangeListener = new ICEActiveCEModelChangeListener() {
            @Override
            public void activeModelChanged(CEModel oldModel, CEModel newModel) {
                // The updater and change unit are detached from the old model and attached to the
                // new one, and then the providers are refreshed whether or not a model is present.
                if (oldModel != null) {
                    if (oldModel.getVariants() != null) {
                        oldModel.getVariants().getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().unregister(updater);
                    }
                    if (oldModel.getChangeCore() != null) {
                        oldModel.getChangeCore().remove(changeUnit);
                    }
                }
                if (newModel != null) {
                    if (newModel.getVariants() != null) {
                        newModel.getVariants().getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().register(updater);
                    }
                    if (newModel.getChangeCore() != null) {
                        newModel.getChangeCore().insert(changeUnit, ChangeCore.PROPERTY_CHANGED);
                    }
                }
                updater.redraw(null);
            }
        };

        /**
         * The notify flag gathers changes across addChange calls so that listeners fire only once,
         * in commitChanges.
         */
        private static IChangeUnit<CEModel> changeUnit = new IChangeUnit<CEModel>() {

            private boolean notify = false;

            public void commitChanges() {
                if (notify) {
                    notify = false;
                    notifyAllListeners();
                }
            }

            @Override
            public boolean addChange(Change op, CEModel model, Object key, Collection<?> values) {
                // Only changes whose key is the model itself are checked, and once the flag is set
                // the rest are skipped until commit clears it. For example, a change on the model
                // whose values include a layer sets the flag, and the next commit clears it and
                // notifies.
                if (notify || key != model) {
                    return notify;
                }
                for (Object v: values) {
                    if (v instanceof CEAttributeLayer) {
                        notify = true;
                        return notify;
                    }
                }
                return notify;
            }
            
        };

        static {
            CEModelProvider.getDefault().addActiveCEModelChangedListener(modelChangeListener);
            // The model that was already active before the listener was registered is attached
            // here by hand.
            modelChangeListener.activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
        }

        static void notifyAllListeners() {
            for (Iterator<WeakReference<AttributeLayerProvider>> i=providers.iterator(); i.hasNext(); ) {
                AttributeLayerProvider prov = i.next().get();
                if (prov != null) {
                    prov.notifyListeners();
                } else {
                    i.remove();
                }
            }
        }

	public AttributeLayerProvider(String specialItem) {
	    // Defaults to float attributes named "elevation", the same attribute the Align sampler
	    // reads.
	    this(specialItem, "elevation", Type.FLOAT);
	}
	
	public AttributeLayerProvider(String specialItem, String attributeName, Type attributeType) {
	    this.specialItem = specialItem;
	    this.attributeName = attributeName;
	    this.attributeType = attributeType;
	    // Each instance is added at construction and is dropped only after it has been
	    // garbage-collected.
	    providers.add(new WeakReference<AttributeLayerProvider>(this));
	}

	private final String specialItem;
    private final String attributeName;
    private final Type attributeType;

    private List<CELayer> getLayers(){
	    List<CELayer> ret = new ArrayList<CELayer>();
	    final CEModel model = CEModelProvider.getDefault().getCurrentModel();
	    if(model != null) {
    		List<CELayer> nodes = (List<CELayer>) (List<?>) CEModel.getCEModelTreeAdapter(model).getAllLayers(null);
    		for(CELayer l : nodes) {
    			// A layer qualifies only if it has a function attribute, that attribute holds the
    			// configured name and type, and the layer is visible in the model's variants.
    			if(l.getFunctionAttribute() != null && l.getFunctionAttribute().hasAttribute(attributeType, attributeName) && model.getVariants().isVisible(l))
    				ret.add(l);
    		}
	    }
	    return ret;
	}
	
	@Override
	public Object[] getItems() {
	    List<CELayer> layers = getLayers();
	    // The special item always goes last; with two matching layers the result is [layer0,
	    // layer1, specialItem].
	    Object[] ret = new Object[layers.size() + 1];
	    layers.toArray(ret);
	    ret[layers.size()] = specialItem;
	    return ret;
	}
    
	public String[] getLabels() {
	    List<CELayer> layers = getLayers();
	    String[] ret = new String[layers.size() + 1];
	    for(int i = 0; i < layers.size(); ++i) {
	        // The labels follow the same order as getItems, each passed through addNonNLS, and the
	        // special item stays last.
	        ret[i] = I18Ncaf.addNonNLS(layers.get(i).getLabel());
	    }
	    ret[layers.size()] = specialItem;
	    return ret;
	}
}
