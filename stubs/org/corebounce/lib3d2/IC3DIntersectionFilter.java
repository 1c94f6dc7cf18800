// Stand-in for the host renderer's picking filter, written from the plug-in's calls.
package org.corebounce.lib3d2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public interface IC3DIntersectionFilter {
	boolean include(IC3DIntersectableObject obj);

	/** Passes the visible objects and the components of visible objects. */
	class DefaultIntersectionFilter implements IC3DIntersectionFilter {
		private final Set<Object> visible;

		public DefaultIntersectionFilter(Collection<?> visibleObjects) {
			visible = visibleObjects == null ? null : new HashSet<>(visibleObjects);
		}

		@Override
		public boolean include(IC3DIntersectableObject obj) {
			if (visible == null) return true;
			if (visible.contains(obj)) return true;
			return obj instanceof IC3DComponentObject && visible.contains(((IC3DComponentObject) obj).getSuperObject());
		}
	}
}
