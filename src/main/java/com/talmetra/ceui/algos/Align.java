/*
 * Moves the vertices of selected graph nodes, shapes or static models onto a heightmap layer or a
 * flat plane. init stores the model. loadParams then builds the sampler, reads the function and
 * offset, filters the parameters into mutable objects and copies their vertices into one shared
 * array. run lets each object write its aligned positions into its own slice of that array. finish
 * commits the state through the operation manager, while finishNoUndo applies it through dodo. run
 * and both finish methods read mutableObjects, so loadParams must come first.
 */
package com.talmetra.ceui.algos;

import static org.corebounce.lib3d2.IHeightmapAlignable.EAlignFunction.PROJECT_ALL;
import static org.corebounce.lib3d2.IHeightmapAlignable.EAlignFunction.PROJECT_BELOW;
import static org.corebounce.lib3d2.IHeightmapAlignable.EAlignFunction.TRANSLATE_TO_MAX;
import static org.corebounce.lib3d2.IHeightmapAlignable.EAlignFunction.TRANSLATE_TO_MIN;

import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceui.I18N;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.Derivable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.corebounce.caf.AbstractFixedListProvider;
import org.corebounce.caf.IFixedListProvider;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DSampler;
import org.corebounce.lib3d2.IHeightmapAlignable;
import org.corebounce.lib3d2.IHeightmapAlignable.EAlignFunction;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.state.C3DBookmarks.Bookmark;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.ISubstitutable;
import org.corebounce.util.EnumUtilities;
import org.eclipse.core.runtime.IProgressMonitor;

public class Align implements ICEAlgorithm<AbstractAlignAttributes> {
	public enum EAlignType {
		/**
		 * Each constant gives an inclusive range of EAlignFunction constants, in declaration
		 * order, and its first member is the default; SHAPE offers PROJECT_ALL up to
		 * TRANSLATE_TO_MIN, and STATIC_MODEL offers only TRANSLATE_TO_MAX.
		 */
		GRAPH(PROJECT_ALL, PROJECT_BELOW), SHAPE(PROJECT_ALL, TRANSLATE_TO_MIN), STATIC_MODEL(TRANSLATE_TO_MAX, TRANSLATE_TO_MAX);

		EAlignFunction from, to;
		
		private EAlignType(EAlignFunction from, EAlignFunction to) {
			this.from = from;
			this.to = to;
		}
		
		public IFixedListProvider getList() {
			return new AbstractFixedListProvider() {
				String [] items;
				{
					// Takes the enum names from from.ordinal() through to.ordinal(), so the range
					// depends on the declaration order of EAlignFunction.
					items = Arrays.copyOfRange(EnumUtilities.toStringArray(EAlignFunction.class), from.ordinal(), to.ordinal() + 1);
				}
				@Override
				public String[] getItems() {
					return items;
				}
			};
		}
		
		public EAlignFunction getDefault() {
			return from;
		}
	}

	
	private CEModel model;
	private EAlignType type;
	private boolean alignAsGroup;
	
	public Align(EAlignType type, boolean alignAsGroup) {
		this.type = type;
		this.alignAsGroup = alignAsGroup;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(CEModel model) {
		this.model = model;
	}

	private IC3DSampler sampler;
        private IHeightmapAlignable.EAlignFunction ALIGN_FUNCTION;
        private float OFFSET;
        private List<IC3DMutableObject> mutableObjects;
        private MutableObjectsState state;
        private float [] vertices;

	@Override
	public void loadParams(final Collection<?> params, final AbstractAlignAttributes attributes) {
		// The sampler captures the heightmap once, at loadParams time, and reuses one two-element
		// coords buffer for every call.
		sampler = new IC3DSampler() {
			final CEAttributeLayer<?> heigthMap;
			final float[] coords;
			{
				heigthMap = attributes.getHeightmap();
				coords = new float[2];
			}
			public void setupEnv() {
				
			}

			public Object getLock() {
				// With no heightmap there is no shared attribute to guard, so the sampler locks on
				// itself.
				return heigthMap == null ? this : heigthMap.getFunctionAttribute();
			}

			public float sample(float x, float z) {
			    // When a layer has no elevation at a point, the fallback is the lowest Y of the
			    // model's object set, or 0 if that bounding box is invalid.
			    float defaultVal = 0;
			    if(model.getC3DObjectSet().getBoundingBox().isValid())
			        defaultVal = model.getC3DObjectSet().getBoundingBox().getMinY();
                
			    // With no heightmap every sample is the plane at world Y 0, converted to render
			    // space.
			    if(heigthMap == null)
			        return (float) model.getOrigin().wc2renderY(0f);
			    
                CEAttribute elevation = heigthMap.getFunctionAttribute();
				coords[0] = x;
				coords[1] = z;
				// The coordinates are passed through clampXZ in place, and only then is the
				// elevation looked up.
				elevation.clampXZ(coords);
				Double val = elevation.getFloatAttribute("elevation", heigthMap, coords[0], coords[1]);
				// A null elevation gives the fallback; any other value is converted from world to
				// render Y.
				return val == null ? defaultVal : (float) model.getOrigin().wc2renderY(val);
			}
		};
		
	    // StaticModelAlignAttributes carries no function, so for static models alignTo receives
	    // null.
	    ALIGN_FUNCTION = attributes instanceof AbstractAlignAttributesWithFunction ? ((AbstractAlignAttributesWithFunction)attributes).ALIGN_FUNCTION : null;
	    OFFSET = attributes.OFFSET;

		// Any type other than GRAPH or SHAPE filters for CEStaticModel.
		Class<? extends IHeightmapAlignable> cl = type == EAlignType.GRAPH ? CEGraphNode.class : 
			    type == EAlignType.SHAPE ? CEGeometry.class 
			    		: CEStaticModel.class;
		ArrayList<IHeightmapAlignable> filteredObjects = new ArrayList<IHeightmapAlignable>();
		// Parameters are expanded first, and then only objects of the chosen class that are also
		// IC3DMutableObject are kept.
		CEModelUtilities.filterObjects(substitute(params), cl, filteredObjects);
		mutableObjects = new ArrayList<IC3DMutableObject>(filteredObjects.size());
		for(IHeightmapAlignable o : filteredObjects) {
			if(o instanceof IC3DMutableObject) {
				mutableObjects.add((IC3DMutableObject) o);
			}
		}
		// Bookmarks skip the class filter and are appended after the filtered objects.
		for(Object o : params) {
		    if(o instanceof Bookmark)
		        mutableObjects.add((IC3DMutableObject) o);
		}
		// With nothing to align, state and vertices keep their old values, and run and both finish
		// methods return early.
		if(mutableObjects.isEmpty()) return;
		state = new MutableObjectsState(mutableObjects);
		// The array holds every object's vertices in mutableObjects order, three floats per
		// vertex, which is the layout run's voffset walks through.
		vertices = state.getCurrentVertices();
	}

	/**
	 * Derivables are first replaced by their source, and a graph edge adds both end nodes. The
	 * edge itself is then still added unless it is ISubstitutable, in which case only its
	 * substituted objects go in.
	 */
	private static List<Object> substitute(Collection<?> params) {
		List<Object> ret = new ArrayList<Object>();
		for(Object o : params) {
		    if(o instanceof Derivable)
		        o = ((Derivable)o).getDerivableSource();
		    if(o instanceof CEGraphEdge) {
		        ret.add(((CEGraphEdge)o).getNode0());
		        ret.add(((CEGraphEdge)o).getNode1());
		    }
		    if (o instanceof ISubstitutable) {
		        ((ISubstitutable)o).getSubstitutedObjects(ret);
		    } else {
		        ret.add(o);
		    }
		}
		return ret;
	}

	@Override
	public void finish() {
	    if(mutableObjects.isEmpty()) return;
	    
		state.perform(OperationManager.OP.COMMIT, model);
	}
	
	public void finishNoUndo() {
	    if(mutableObjects.isEmpty()) return;
	    state.dodo();
	}

	public String getName() {
		return I18N.ALIGN_SHAPES.value();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	    if(mutableObjects.isEmpty()) return;
		float minH = 0;
		// In group mode minH is the lowest Y over the bounding boxes of the CEGeometry objects
		// only.
		if(alignAsGroup) {
			C3DBoundingBox bbox = new C3DBoundingBox();
			for(IC3DMutableObject go : mutableObjects) {
				if(go instanceof CEGeometry) {
					bbox.add(((CEGeometry) go).getBoundingBox());
				}
			}
			minH = bbox.getMinY();
		}
		// voffset advances three floats per vertex, so each object writes the slice that matches
		// its place in the shared array.
		int voffset = 0;
		for(IC3DMutableObject go : mutableObjects) {
		    // In group mode each object keeps its height above the group; for example, with its
		    // min Y 5, minH 2 and OFFSET 1, the offset passed on is 4.
		    float offset = OFFSET;
		    if(alignAsGroup)
		        offset += go.getBoundingBox().getMinY() - minH;
			((IHeightmapAlignable) go).alignTo(sampler, ALIGN_FUNCTION, offset, this.vertices, voffset);
			// offset vertices for next element
			voffset += 3 * go.getVertexCount();
		}
	}

}
