package com.talmetra.ceui;

import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.IColor;
import com.talmetra.cemodel.ILockable;
import com.talmetra.cemodel.IVisibilityToggleable;
import com.talmetra.cga.ScriptInterfaceCGA;

import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.eclipse.swt.graphics.RGB;

/**
 * Prescriptor interface to CEmodel Layers.
 */
public class ScriptInterfaceLayers {
	
	private static final Log LOG = Activator.getDefault().log;

	private static final String V_VISIBLE		 = "Visible"; //$NON-NLS-1$
	private static final String V_LOCKED 		 = "Locked"; //$NON-NLS-1$
	private static final String V_SHOW_NETWORK	 = "Show Network"; //$NON-NLS-1$
	private static final String V_SHOW_BLOCKS	 = "Show Blocks"; //$NON-NLS-1$
	private static final String V_COLORED		 = "Colored"; //$NON-NLS-1$
	private static final String V_COLOR			 = "Color"; //$NON-NLS-1$

	
	/**
	 *  Adds a new empty shape layer to the current CityEngine scene.
	 *
	 * @param layerName the name of the new layer
	 */
	@ScriptMethod(
			name="addShapeLayer",
			description="Adds a new shape layer to the current CityEngine scene.",
			returnDescription="The added layer."
		)
	public static CELayer addShapeLayer(
			@ScriptArgument(name="name", description="The name of the new shape layer.")
			String layerName
		) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if(model != null) {
			try {
				// Relocation is blocked while the layer is created and added, and the finally
				// block lifts the block again even if creation or adding throws.
				model.preventRelocate();
				// getType picks the class from the registered layer types at call time.
				CELayer newLayer = CELayerFactory.createLayer(LayerType.MESH.getType());
				newLayer.setLabel(layerName);
				model.addLayer(newLayer);
				return newLayer;
			} finally {
				model.allowRelocate(false);
			}
		}
		// Returns null when no scene is open, and then nothing is created.
		return null;
	}
	
	/**
	 *  Adds a new empty static model layer to the current CityEngine scene.
	 *
	 * @param layerName the name of the new layer
	 */
	@ScriptMethod(
			name="addStaticModelLayer",
			description="Adds a new static model layer to the current CityEngine scene.",
			returnDescription="The added layer."
		)
	public static CELayer addStaticModelLayer(
			@ScriptArgument(name="name", description="The name of the new static model layer.")
			String layerName
		) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if(model != null) {
			try {
				// Same bracket as addShapeLayer: relocation is blocked for the add and lifted
				// again in the finally block.
				model.preventRelocate();
				CELayer newLayer = CELayerFactory.createLayer(LayerType.STATIC_MODEL.getType());
				newLayer.setLabel(layerName);
				model.addLayer(newLayer);
				return newLayer;
			} finally {
				model.allowRelocate(false);
			}
		}
		return null;
	}
	
	/**
	 *  Adds a new graph layer to the current CityEngine scene.
	 *
	 * @param layerName the name of the new layer
	 */
	@ScriptMethod(
			name="addGraphLayer",
			description="Adds a new graph layer to the current CityEngine scene.",
			returnDescription="The added layer."
		)
	public static CELayer addGraphLayer(
			@ScriptArgument(name="name", description="The name of the new graph layer.")
			String layerName
		) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if(model != null) {
			try {
				// Same bracket as addShapeLayer: relocation is blocked for the add and lifted
				// again in the finally block.
				model.preventRelocate();
				CELayer newLayer = CELayerFactory.createLayer(LayerType.STREET_GRAPH.getType());
				newLayer.setLabel(layerName);
				model.addLayer(newLayer);
				return newLayer;
			} finally {
				model.allowRelocate(false);
			}
		}
		return null;
	}

	/**
	 * Merges the layers of the same type together.
	 * @param objects the layers (or objects whose layers) to merge
	 */
	@ScriptMethod(
			name="mergeLayers",
			description="Merges the layers of the same type together.",
			returnDescription="The newly merged layers."
		)
	public static Set<CELayer> mergeLayers(
			@ScriptArgument(name="object", description="The layers to merge. If other objects are specified, the objects' layers are merged as well.")
			Object objects
		) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// The argument may be one object or a collection. expandToSet turns it into a set, and the
		// merge runs through the operation manager as a DO.
		return LayerOperations.mergeLayers(OperationManager.OP.DO, model, new LayerOperations.MergeState(model, ScriptInterfaceCGA.expandToSet(objects)));
	}
	
	/**
	 * Gets scene hierarchy
	 * @return returns a tree object containing the root group and its children.
	 * The tree contains all layers and layer groups but not shapes, networks, blocks, etc.
	 */
	@ScriptMethod(
			name="getSceneHierarchy",
			description="Gets scene hierarchy",
			returnDescription="Returns a tree object containing the root group and its children. The tree contains all layers and layer groups but not shapes, networks, blocks, etc."
		)
	public static CELayerGroup getSceneHierarchy()
	{
		CEModel m = CEModelProvider.getDefault().getCurrentModel();
		// Returns the root group. Shapes, networks and blocks are not part of this tree.
		return CEModel.getCEModelTreeAdapter(m).getRoot();
	}
	
	/**
	 * get parent Group
	 * @param o Group or Layer
	 */
	@ScriptMethod(
			name="getParentGroup",
			description="get parent Group",
			returnDescription="void"
		)
	public static CELayerGroup getParentGroup(
			@ScriptArgument(name="object", description="The Group or Layer")
			Object o
		) {
		CEModel m = CEModelProvider.getDefault().getCurrentModel();
		return CEModel.getCEModelTreeAdapter(m).findParent(o);
	}
	
	/**
	 * Set Group or Layer Preference
	 * 
	 * @param object The Group or Layer
	 * @param keyStr preference type: "Visible", "Locked", "Show Network", "Show Blocks", "Colored", "Color"
	 * @param value True or False or an RGB color for the color argument.
	 * Colors can also be specified as List of three floats (0..1) eg. Vector(0.5, 0.1, 0.1)
	 * or as a hex string that contains both RGB (eg. '#E9D7BFFF' or '#FF9F13').
	 */
	@ScriptMethod(
			name="setLayerPreferences",
			description="Set Group or Layer Preference",
			returnDescription="void"
		)
	public static void setLayerPreferences(
			@ScriptArgument(name="layer", description="The Group or Layer")
			final Object object,
			@ScriptArgument(name="preference", description="\"Visible\", \"Locked\", \"Show Network\", \"Show Blocks\", \"Colored\", \"Color\"")
			final String keyStr,
			@ScriptArgument(name="value", description="True, False or color (list of 3 numbers [0..1] or string #RRGGBB)")
			final Object value
		) {
		// Runs later on the SWT thread, so this method returns before the change is applied. A
		// getLayerPreferences call made straight after may still see the old state.
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			@Override
			protected void runGuarded() throws Throwable {
				// Keys match case-insensitively. An unknown key gives null.
				LayerState key = LayerState.getFromKey( keyStr);

				// Handle special case of color as value type:
				if( key == LayerState.COLOR) {
					// An unparsable color is logged and leaves the object unchanged. Objects that
					// are not IColor are skipped without a log.
					C3DColor newColor = parseColorArgument( value);
					if( newColor != null) {
						if( object instanceof IColor)
							((IColor)object).setColor(newColor);
					}
				// Validate the value object:
				} else if( value instanceof Boolean && key != null) {
				
					// Only a Boolean gets here. Any other value type for a non-color key is
					// ignored without logging.
					boolean state = (Boolean) value;
					switch(key) {
						case COLORED:
			                if(object instanceof IColor)
			                {
								((IColor)object).setColored( state );
			                }
							break;
						case LOCKED:
			                if(object instanceof ILockable)
			                {
			                	((ILockable)object).setLocked(state, null);
			                }
							break;
						// Groups are checked before plain layers. Other objects are left as they
						// are.
						case VISIBLE:
			                if(object instanceof CELayerGroup)
			                {
			                	((CELayerGroup)object).setVisible( state );
			                }
			                else if(object instanceof CELayer)
			                {
			                	((CELayer)object).setVisible( state );
			                }
							break;
						case SHOW_BLOCKS:
							// Sublayer 1 of a graph layer holds the blocks and sublayer 0 the
							// network, the same indices getLayerPreferences reads.
							setSublayerVisibility(object, 1, state);
							break;
						case SHOW_NETWORK:
							setSublayerVisibility(object, 0, state);
							break;
					}
				}

			}}, Exec.ASYNC);
	}
	
    /**
     * Only graph layers have these sublayers, and anything else is a no-op. The sublayer API only
     * offers a toggle, so it is called only when the state differs, and setting the same state
     * twice has no effect.
     */
    private static void setSublayerVisibility(Object object, int sublayerIndex, boolean state) {
		if(object instanceof CEGraphLayer) {
			Object[] children = ((CEGraphLayer) object).getChildren(null);
			if(children != null && children.length > sublayerIndex) {
				if(children[sublayerIndex] instanceof CELayer.ISublayerWorkbenchAdapter) {
					CELayer.ISublayerWorkbenchAdapter sublayer = (CELayer.ISublayerWorkbenchAdapter)children[sublayerIndex];
					// Toggle the sublayer:
					if( sublayer.isVisible() != state) {
						sublayer.toggleVisibility(null);
					}
				}
			}
		}
	}
		
    /**
     * Accepted forms are a hex string, a non-empty list of numbers, or an SWT RGB. Anything else
     * is logged and yields null.
     */
    private static C3DColor parseColorArgument(Object colorArg) {
		if( colorArg instanceof String) {
			return parseStringColor( (String) colorArg);
		} else if( isDoubleList(colorArg)) {
			// The elements are read as Numbers, which isDoubleList has checked for every element.
			return parseDoubleListColor((List<Double>) colorArg);
		} else if( colorArg instanceof RGB) {
			return new C3DColor( (RGB) colorArg);
		} else {
			LOG.severe("setLayerPreferences: invalid color argument");
			return null;
		}
	}
	
	private static C3DColor parseStringColor(String hexColor) {
		// Detect string length:
		if( hexColor.length() != 7 && hexColor.length() != 9) {
			LOG.severe("setLayerPreferences: wrong length of color string");
			return null;
		}
		
		// Alpha is dropped, so "#E9D7BFFF" is parsed as "#E9D7BF". Any parse failure is logged and
		// gives null.
		try {
			// Parse the hex string, only use the rgb values:
			return new C3DColor(hexColor.substring(0, 7));
		} catch(Throwable e) {
			LOG.severe("setLayerPreferences: invalid color hex string " + hexColor, e);
			return null;
		}
	}
	
	/**
	 * An empty list is false. So is a list with any non-numeric element, which makes the argument
	 * count as invalid.
	 */
	private static boolean isDoubleList(Object colorArg) {
		if( colorArg instanceof List && ((List)colorArg) != null && ((List)colorArg).size() > 0) {
			for(Object arg : (List)colorArg) {
				if( !(arg instanceof Number)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private static C3DColor parseDoubleListColor(List<Double> rgbList) {
		if( rgbList != null) {
			// Exactly three components are required. Longer or shorter lists are rejected.
			if( rgbList.size() == 3) {
				// Only allow colors between 0 and 1
				float r = ((Number) ((List<?>) rgbList).get(0)).floatValue();
				float g = ((Number) ((List<?>) rgbList).get(1)).floatValue();
				float b = ((Number) ((List<?>) rgbList).get(2)).floatValue();
				// Bounds are inclusive: [0.5, 0.1, 0.1] and [1, 0, 0] pass, while [1.2, 0, 0] or
				// [-0.1, 0, 0] are rejected.
				if( r < 0 || r > 1 || g < 0 || g > 1 || b < 0 || b > 1) {
					LOG.severe("setLayerPreferences: invalid color (values should be between 0 and 1)");
					return null;
				}
				
				return new C3DColor( r, g, b);
			} else {
				LOG.severe("setLayerPreferences: invalid number array for color");
				return null;
			}
		}
		
		LOG.severe("setLayerPreferences: invalid number array for color");
		return null;
	}

	
	/**
	 * Returns the specified group or layer preference.
	 * 
	 * @param layer The layer or group to get the preference from.
	 * @param preference the kind of preference: "Visible", "Locked", "Show Network", "Show Blocks", "Colored", "Color"
	 * @return Layer Preference
	 */
	@ScriptMethod(
			name="getLayerPreferences",
			description="Returns the specified group or layer preference.",
			returnDescription="Layer Preference. [True, False, None, list with 3 numbers]"
		)
	public static Object getLayerPreferences(
			@ScriptArgument(name="layer", description="The layer or group to get the preference from.")
			Object layer,
			@ScriptArgument(name="preference", description="\"Visible\", \"Locked\", \"Show Network\", \"Show Blocks\", \"Colored\", \"Color\"")
			String preference
		) {
		// Reads the current state on the calling thread. Changes still queued by
		// setLayerPreferences are not visible yet.
		LayerState key = LayerState.getFromKey(preference);
		if(key == null) {
			return null;
		}

		switch(key) {
			case VISIBLE:
				// Visibility is read through IVisibilityToggleable, while the setter goes through
				// CELayerGroup or CELayer.
				if(layer instanceof IVisibilityToggleable)
				{
					return ((IVisibilityToggleable)layer).isVisible();
				}
				break;
			case LOCKED:
                if(layer instanceof ILockable)
                {
                    return ((ILockable)layer).isLocked();
                }
				break;
			case SHOW_NETWORK:
	            // Sublayer 0 is the network, the index setSublayerVisibility uses for "Show
	            // Network".
	            if(layer instanceof CEGraphLayer) {
                    Object[] children = ((CEGraphLayer) layer).getChildren(null);
                    if(children != null && children.length > 1) {
                        if(children[0] instanceof CELayer.ISublayerWorkbenchAdapter) {
                            CELayer.ISublayerWorkbenchAdapter graphSublayer = (CELayer.ISublayerWorkbenchAdapter)children[0];
                            return graphSublayer.isVisible();
                        }
                    }
                }
				break;
			case SHOW_BLOCKS:
                // Sublayer 1 is the blocks, the index setSublayerVisibility uses for "Show
                // Blocks".
                if(layer instanceof CEGraphLayer) {
                    Object[] children = ((CEGraphLayer) layer).getChildren(null);
                    if(children != null && children.length > 1) {
                        if(children[1] instanceof CELayer.ISublayerWorkbenchAdapter) {
                            CELayer.ISublayerWorkbenchAdapter graphSublayer = (CELayer.ISublayerWorkbenchAdapter)children[1];
                            return graphSublayer.isVisible();
                        }
                    }
                }
				break;
			case COLORED:
				if(layer instanceof IColor)
				{
					return ((IColor)layer).isColored();
				}
				break;
			case COLOR:
	        	if(layer instanceof IColor) {
	        		IColor colorizeableLayer = (IColor)layer;
	        		
	                // The color comes back as three doubles, for example {0.5, 0.1, 0.1}. The
	                // result is null when no color is set.
	                C3DColor color = colorizeableLayer.getColorNoFlag();
	                if( color != null) {
	                    // Returned as a double array
	                	return new double[] {color.getRed(), color.getGreen(), color.getBlue()};
	                }
	        	}
				break;
		}
		// null means the object does not support the preference or the state could not be read.
		return null;
	}
	
	/**
	 * Layer preference keys.
	 */
	private enum LayerState {
		VISIBLE("Visible"), //$NON-NLS-1$
		LOCKED("Locked"), //$NON-NLS-1$
		SHOW_NETWORK("Show Network"), //$NON-NLS-1$
		SHOW_BLOCKS("Show Blocks"), //$NON-NLS-1$
		COLORED("Colored"), //$NON-NLS-1$
		COLOR("Color"); //$NON-NLS-1$

		// Helpers for building PY_DESCRIPTION:
		private static final String Q = "\""; //$NON-NLS-1$
		private static final String CS = ", "; //$NON-NLS-1$
		/**
		 * Yields "Visible", "Locked", "Show Network", "Show Blocks", "Colored", "Color", each in
		 * double quotes and separated by ", ".
		 */
		public static final String PY_DESCRIPTION = 
				Q + VISIBLE.pyKey + Q + CS + Q + LOCKED.pyKey + Q + CS +
				Q + SHOW_NETWORK.pyKey + Q + CS + Q + SHOW_BLOCKS.pyKey + Q + CS +
				Q + COLORED.pyKey + Q + CS + Q + COLOR.pyKey + Q;

		// The key that maps the passed layer preference argument to an internal key
		private String pyKey;

		/**
		 * Linear, case-insensitive search, so "show network" maps to SHOW_NETWORK.
		 */
		public static LayerState getFromKey(String key) {
			for(LayerState k : LayerState.values()) {
				if(key.equalsIgnoreCase(k.pyKey)) {
					return k;
				}
			}
			return null;
		}

		private LayerState(String key) {
			this.pyKey = key;
		}
	}
	
	/**
	 * Layer type abstraction.
	 */
	public enum LayerType {
		STREET_GRAPH(CEGraphLayer.class, "Street"), //$NON-NLS-1$
		@Deprecated LOT(CEGeometryLayer.class, "Lot"), //$NON-NLS-1$
		MESH(CEGeometryLayer.class, "Mesh"), //$NON-NLS-1$
		STATIC_MODEL(CEGeometryLayer.class, "StaticModel"), //$NON-NLS-1$
		@Deprecated STREET_SHAPE(CEGeometryLayer.class, "Street"); //$NON-NLS-1$
		/**
		 * The type restricts the base class, and nameSegment must appear in the registered class's
		 * full name.
		 */
		private Class<? extends CELayer> type;
		private String nameSegment;

		private LayerType(Class<? extends CELayer> type, String nameSegment) {
			this.type = type;
			this.nameSegment = nameSegment;
		}

		/**
		 * Returns the first registered type that matches both the base class and the name segment,
		 * in registration order, or null if none does. STREET_GRAPH and STREET_SHAPE share
		 * "Street" and differ only in the base class.
		 */
		Class<? extends CELayer> getType() {
			for (CELayer layer : CELayerFactory.getAllRegistredLayerTypes()) {
				if (type.isInstance(layer) && layer.getClass().getName().contains(nameSegment)) {
					return layer.getClass();
				}
			}
			return null;
		}
	}
}
