/*
 * Implements the undoable edits of the model editor: pasting a clipboard hierarchy, deleting
 * selections, deleting single faces, edges and vertices of geometry, renaming objects, and
 * resetting lock, visibility and color across the layer tree. Each edit entry point takes an
 * OperationManager.OP. COMMIT passes the arguments to OperationManager.execute, while DO, UNDO,
 * REDO (and DISPOSE for deletions) act on a state object. The state classes gather their data in
 * their constructors or during their first DO, and record exactly what they changed so undo can
 * reverse it. Both deletion states use the private deleteComponents routine, which computes a
 * geometry's reduced index, face, material and hole arrays into a Components record whose stored
 * copy of the original is restored on undo.
 */
package com.talmetra.ceui;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.AttributeOperations;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.cemodel.ICEVariantObject;
import com.talmetra.cemodel.IColor;
import com.talmetra.cemodel.ILockable;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.ui.IDeletable;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Utilities3D;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IDisposable;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.contentoutline.ContentOutline;

/**
 * Holds only static entry points and nested state classes; it keeps no state of its own.
 */
public final class EditOperations {
	
	/**
	 * COMMIT passes the prepared state to OperationManager.execute as its single argument. Unlike
	 * the reset edits, REDO calls a dedicated redo that re-adds the recorded groups, layers and
	 * objects instead of running the paste again.
	 */
	public static void paste(OperationManager.OP op,final CEModel model,HierarchyPasteState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null,model, new Object[] { state });
			break;
		case DO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		case REDO:
			state.redo();
			break;
		default:
			break;
		}
	}
 
	/**
	 * REDO reruns dodo instead of replaying a record. It therefore unlocks whatever is locked in
	 * the tree at redo time and adds those items to the same identity set, and undo relocks
	 * everything the set holds.
	 */
	public static void resetLock(OperationManager.OP op,final CEModel model,ResetLockState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null,model, new Object[] { state });
			break;
		case DO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		case REDO:
			state.dodo();
			break;
		default:
			break;
		}
	}
	
	/**
	 * REDO reruns dodo, which walks the tree again and adds any layers and groups hidden at that
	 * moment to the recorded collections.
	 */
	public static void resetVisibility(OperationManager.OP op,final CEModel model,ResetVisibilityState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null,model, new Object[] { state });
			break;
		case DO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		case REDO:
			state.dodo();
			break;
		default:
			break;
		}
	}
	
	/**
	 * REDO reruns dodo, which walks the tree again and appends each element that is still colored,
	 * with its color, to the parallel lists that undo reads.
	 */
	public static void resetColor(OperationManager.OP op,final CEModel model,ResetColorState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null,model, new Object[] { state });
			break;
		case DO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		case REDO:
			state.dodo();
			break;
		default:
			break;
		}
	}

	/**
	 * The four arrays are parallel: entry i identifies an object by uuids[i] and versions[i] and
	 * holds its name before and after, so each array must be at least uuids.length long. DO and
	 * REDO write newNames and UNDO writes oldNames, both under the /ce/name attribute of the
	 * model's attribute map.
	 */
	public static void makeNamesUnique(OperationManager.OP op,final CEModel model,final UUID uuids[],final int versions[],final String oldNames[],final String newNames[]) {
		final CEObjectAttributeMap m = model.getAttributeMap();
		switch (op) {
		case COMMIT:
			OperationManager.execute(null,model, new Object[] { uuids, versions, oldNames, newNames });
			break;
		case DO:
		case REDO:
			for (int i = 0; i < uuids.length; ++i) {
				IAttributeObject o = model.findObject(uuids[i], versions[i]);
				// An object that can no longer be found by UUID and version is skipped without
				// error, so undo and redo still run when some objects have been removed in
				// between.
				if (o != null) 
					m.put(o, "/ce/name", newNames[i]); 
			}
			break;
		case UNDO:
			for (int i = 0; i < uuids.length; ++i) {
				IAttributeObject o = model.findObject(uuids[i], versions[i]);
				if (o != null)
					m.put(o, "/ce/name", oldNames[i]); 
			}
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Only COMMIT returns the operation produced by OperationManager.execute; every other case
	 * returns null. DISPOSE lets the state release removed objects and layers, which it does only
	 * while the deletion is applied.
	 */
	public static IUndoableOperation deleteSelection(final OperationManager.OP op,final CEModel model, final IWorkbenchPart part,DeleteSelectionState state) {
		switch (op) {
		case COMMIT:
			return OperationManager.execute(null,model, new Object[] { part, state });
		case DO:
			// The selection is cleared before deleting only when the part is the model editor, the
			// 3D view or the outline; for any other part it is left as is.
			if (part instanceof CEModelEditor || part instanceof CE3DView || part instanceof ContentOutline)
				model.getSelectionProvider().clearSelection();
			state.delete();
			break;
		case UNDO:
			state.undelete();
			break;
		case REDO:
			if (part instanceof CEModelEditor || part instanceof CE3DView || part instanceof ContentOutline)
				model.getSelectionProvider().clearSelection();
			state.delete();
			break;
		case DISPOSE:
			state.dispose();
			break;
		}
		return null;
	}
	
	/**
	 * Same dispatch as deleteSelection, but the state can also remove whole layer groups from the
	 * tree, and REDO deletes without clearing the selection first.
	 */
	public static IUndoableOperation deleteSceneSelection(OperationManager.OP op,final CEModel model, final IWorkbenchPart part,DeleteSceneElementState state) {
		switch (op) {
		case COMMIT:
			return OperationManager.execute(null,model, new Object[] { part, state });
		case DO:
			if (part instanceof CEModelEditor || part instanceof CE3DView || part instanceof ContentOutline)
				model.getSelectionProvider().clearSelection();
			state.delete();
			break;
		case UNDO:
			state.undelete();
			break;
		// Unlike DO, this case does not clear the selection.
		case REDO:
			state.delete();
			break;
		case DISPOSE:
			state.dispose();
			break;
		}
		return null;
	}
	
	/**
	 * Wraps the geometry's vertex attributes, indices, faces and materials in one C3DGeometryData.
	 * The Components constructor calls deepCopyArrays on the result when it keeps it as the
	 * original state.
	 */
	@SuppressWarnings("unchecked")
	public static C3DGeometryData<CEGeometry.Material> createGeometryData(CEGeometry geometry) {
		return new C3DGeometryData<CEGeometry.Material>(
				geometry.getVertexAttr(), 
				geometry.getIndices(), 
				geometry.getFaces(), 
				geometry.getMaterials());
	}
	
	/**
	 * Computes, from components.oldData, the arrays the geometry would have after the selected
	 * faces, edges and vertices are removed, and stores them in the new* fields of components
	 * without touching the geometry itself. It returns true when no face survives; in that case it
	 * returns before filling any new* field unless keepComponents is set. keepFilledHolesBefore
	 * decides whether a selected filled hole is marked as a deleted face or only handed to the
	 * hole helper.
	 */
	private static boolean deleteComponents(CEGeometry geometry,Components components,boolean keepFilledHolesBefore,boolean keepComponents) {
		// All reads use the stored copy, so the result does not depend on later edits of the live
		// geometry. Slot 0 of the face arrays holds per-face corner counts, slot 1 the first face
		// of each material, and slot 2 the hole data.
		final float vertices[] = components.oldData.getVertexAttr()[0];
		final int indices[] = components.oldData.getIndices()[0];
		final int facesV[] = components.oldData.getFaces()[0];
		final int facesM[] = components.oldData.getFaces()[1];
		// Hole and texture arrays are read only when the geometry reports them, so facesH,
		// textures and indicesT are null otherwise, and each later use checks for that.
		final int facesH[] = geometry.hasHoles() ? components.oldData.getFaces()[2] : null;
		final CEGeometry.Material materials[] = components.oldData.getMaterials();
		final float textures[] = geometry.hasTextures() ? components.oldData.getVertexAttr()[1] : null;
		final int indicesT[] = geometry.hasTextures() ? components.oldData.getIndices()[1] : null;
		final IC3DGeometryContainerUtils.HoleHelper holeHelper = facesH != null ? new IC3DGeometryContainerUtils.HoleHelper(facesH) : null;
		// One bit per face, edge, vertex and corner. Edges and corners share one numbering, so
		// deleteIndices is sized by the edge count, and the marking loop below tests deleteEdges
		// with a corner position.
		final BitSet deleteFaces = new BitSet(geometry.getFaceCount());
		final BitSet deleteEdges = new BitSet(geometry.getEdgeCount());
		final BitSet deleteVertices = new BitSet(geometry.getVertexCount());
		final BitSet deleteIndices = new BitSet(geometry.getEdgeCount());
		for (IC3DComponentObject c : components.components) {
			if (c instanceof C3DBufferGeometry.Face) {
				final C3DBufferGeometry.Face f = (C3DBufferGeometry.Face)c;
				final int fi = f.getIndex();
				// When holes exist and keepFilledHolesBefore is false, a selected face that is a
				// filled hole is passed to holeHelper.removeOuter instead of being marked. In
				// every other case the face is marked for deletion.
				if (holeHelper != null) {
					if (!keepFilledHolesBefore && holeHelper.isFilledHole(fi)) {
						holeHelper.removeOuter(fi);
					}
					else {
						deleteFaces.set(fi);
					}
				}
				else {
					deleteFaces.set(fi);
				}
			}
			else if (c instanceof C3DBufferGeometry.Edge) {
				// Edges are recorded by absolute index and vertices by their index into the vertex
				// array.
				C3DBufferGeometry.Edge e = (C3DBufferGeometry.Edge)c;
				deleteEdges.set(e.getAbsoluteIndex());
			}
			else if (c instanceof C3DBufferGeometry.Vertex) {
				C3DBufferGeometry.Vertex v = (C3DBufferGeometry.Vertex)c;
				deleteVertices.set(v.getIndex());
			}
		}
		
		/*
		 * Expand the selected edges to all edges between the same two vertices.
		 * If such an edge separates exactly two coplanar faces, the second face is
		 * merged into the first one instead of cutting both.
		 */
		SortedIntMap newIndices = new SortedIntMap();
		SortedIntMap newIndicesT = new SortedIntMap();
		Set<C3DBufferGeometry.Edge> processedEdges = new HashSet<C3DBufferGeometry.Edge>();
		HashMap<C3DBufferGeometry.Face,C3DBufferGeometry.Face> newFaces = 
				new HashMap<C3DBufferGeometry.Face,C3DBufferGeometry.Face>();
		// Tests each bit up to the BitSet's size, which is at least the edge count. A selected
		// edge pulls in every edge that findEdgesFromVertices returns for the same two vertices,
		// so edges between those vertices in other faces are removed too.
		for (int currentEdge = 0; currentEdge < deleteEdges.size(); ++currentEdge) {			
			if (!deleteEdges.get(currentEdge)) continue;
			C3DBufferGeometry.Edge eSel = geometry.getEdge(currentEdge);
			if (processedEdges.contains(eSel)) continue;
			Set<C3DBufferGeometry.Edge> allUnMatchedEdgesFromVertex =
					C3DBufferGeometry.findEdgesFromVertices(geometry.getGeometry(), eSel.getVertex(0), eSel.getVertex(1));
			for (C3DBufferGeometry.Edge eUnmatch : allUnMatchedEdgesFromVertex) {
				deleteEdges.set(eUnmatch.getAbsoluteIndex());
			}
			
			// Merging is tried only when exactly two edges join the two vertices. With any other
			// count, all those edges stay marked for deletion.
			if (allUnMatchedEdgesFromVertex.size() == 2) {
				Iterator<C3DBufferGeometry.Edge> it = allUnMatchedEdgesFromVertex.iterator();
				C3DBufferGeometry.Edge e0 = it.next();
				C3DBufferGeometry.Edge e1 = it.next();
				C3DBufferGeometry.Face f0 = e0.getFace();
				C3DBufferGeometry.Face f1 = e1.getFace();
				// A merge needs two different faces, a second face with more than two edges,
				// normals whose dot product exceeds 0.9999, and neither face already taking part
				// in an earlier merge as keeper or donor. As a result, each face joins at most one
				// merge.
				if ((f0 != f1) && (f1.getEdgeCount() > 2) &&
					(f0.getNormal().dot(f1.getNormal()) > 0.9999f) &&
					!newFaces.keySet().contains(f0) && !newFaces.keySet().contains(f1) && 
					!newFaces.values().contains(f0) && !newFaces.values().contains(f1)) {
					// remember the corners of the second face to insert them into the first one
					deleteFaces.set(f1.getIndex());
					// f0 keeps its place and receives f1's corners. The map records the pair so
					// that later edges cannot involve either face again.
					newFaces.put(f0, f1);
					IntList iB = new IntList();
					IntList iT = new IntList();
					int vCount = f1.getEdgeCount();
					int firstIndex = f1.getFirstEdgeIndex();
					// When e0's vertex 0 equals e1's vertex 1, f1's corners are read forward
					// starting two positions after e1. Otherwise they are read backward starting
					// one position before e1.
					boolean dontReverse = e0.getVertexIndex(0) == e1.getVertexIndex(1);
					// Example: for a four-cornered f1 with e1 at relative position 1 in the
					// forward case, i = (1 + 2) % 4 = 3, and the loop below takes positions 3 and
					// 0, skipping positions 1 and 2.
					int i = dontReverse
							? (e1.getRelativePositionInFace() + 2) % vCount
							: MathUtilities.moduloSymmetric(e1.getRelativePositionInFace() - 1, vCount);
					
					// vCount - 2 corners are copied, which leaves out exactly the two positions
					// the start value steps over. Texture indices are copied alongside when
					// present.
					for (int k = 0; k < (vCount - 2); ++k) {
						int ni = dontReverse ? (i + k) % vCount : MathUtilities.moduloSymmetric(i - k, vCount);
						iB.add(indices[firstIndex + ni]);
						if (indicesT != null)
							iT.add(indicesT[firstIndex + ni]);
					}
					// Both lists are keyed by e0's absolute index, which is also a corner position
					// of f0, so the copy loop further down writes them right after that corner.
					// newIndicesT gets an empty list when there are no textures.
					newIndices.put(e0.getAbsoluteIndex(), iB);
					newIndicesT.put(e0.getAbsoluteIndex(), iT);
					// Clearing the shared edges stops the marking loop from dropping f0's corners
					// at e0; f1 is already removed through deleteFaces.
					for (C3DBufferGeometry.Edge eUnmatch : allUnMatchedEdgesFromVertex) {
						deleteEdges.clear(eUnmatch.getAbsoluteIndex());
					}
				}
				else
					for (C3DBufferGeometry.Edge eUnmatch : allUnMatchedEdgesFromVertex) {
						deleteEdges.set(eUnmatch.getAbsoluteIndex());
					}
			}
		}
		
		// mark the corners to drop in the remaining faces
		int index = 0;
		// index runs through the flat corner array face by face. A deleted face is skipped by
		// jumping over its facesV[i] corners, so the running position stays aligned with the next
		// face.
		for (int i = 0; i < geometry.getFaceCount(); ++i) {
			final int faceFirstIndex = index;
			final int faceLastIndex = index + facesV[i];
			if (!deleteFaces.get(i)) {
				for (; index < faceLastIndex; ++index) {
					final boolean vertexDeleted = deleteVertices.get(indices[index]);
					if (vertexDeleted) deleteIndices.set(index);
					// A deleted edge drops its own corner and the following one, wrapping to the
					// face's first corner for the last edge. Example: for a quad at corners 10 to
					// 13 with edge 13 deleted, positions 13 and 10 are dropped.
					if (deleteEdges.get(index)) {
						deleteIndices.set(index);
						deleteIndices.set(index < faceLastIndex - 1 ? index + 1 : faceFirstIndex);
					}
				}
			}
			else 
				index = faceLastIndex;
		}
    	
		// count the remaining corners per face
		final int newCounts[] = new int[geometry.getFaceCount()];
		// dvCount sums the surviving corners of all kept faces plus the corners merged in, and it
		// sizes the new index arrays.
		int dvCount = 0;
		int vIt = 0;
    	for (int k = 0; k < geometry.getFaceCount(); ++k) {
			int faceLast = vIt + facesV[k];
			if (!deleteFaces.get(k)) {
				int count = 0;
				boolean cut = false;
	    		for (; vIt < faceLast; ++vIt) {
	   				if (!deleteIndices.get(vIt)) {
	   					count++;
	   					dvCount++;
	   					// A surviving corner that anchors a merge also adds the corners taken from
	   					// the donor face.
	   					IntList iL = (IntList) newIndices.get(vIt);
	   					if (iL != null) {
	   						count += iL.size();
	   						dvCount += iL.size();
	   					}
	   				}
	   				else
	   					cut = true;
	    		}
	    		// drop faces left with fewer than two corners or cut down to two
	    		if (count >= 2 && (!cut || count != 2)) {
	    			// Example: a quad with one deleted edge keeps 2 corners with cut set, so it is
	    			// dropped. A triangle with one deleted vertex ends the same way. An untouched
	    			// two-corner face is kept.
	    			newCounts[k] = count;
	    		}
	    		else {
	    			// A dropped face gives back the corners counted for it, so dvCount matches
	    			// what the copy loop writes.
	    			deleteFaces.set(k);
	    			dvCount -= count;
	    		}
			}
			else {
				vIt = faceLast;
			}
    	}
    	
    	// deleteFaces now holds the selected faces, merge donors, and faces reduced below a usable
    	// size.
    	final int dfNewCount = geometry.getFaceCount() - deleteFaces.cardinality();
    	final boolean deleteGeometry = (dfNewCount == 0);
    	// When nothing survives and the caller does not keep components, the new* fields stay
    	// unset; the callers in this file then delete the whole geometry object instead.
    	if (deleteGeometry && !keepComponents) 
    		return true;
		// With keepComponents set and no surviving face, these arrays have length zero.
		final int indices2[] = new int[dvCount];
		final int indices2T[] = textures != null ? new int[dvCount] : null;
		final int facesN[] = new int[dfNewCount];
		int fi = 0;
		int vi2 = 0;
		int vi2T = 0;
		int iv = 0;
    	// This second pass visits corners in the same order as the counting pass, writing each
    	// surviving corner followed by any donor corners, so the totals match facesN and dvCount
    	// exactly.
    	for (int k = 0; k < geometry.getFaceCount(); ++k) {
			int faceLast = iv + facesV[k];
			if (!deleteFaces.get(k)) {
				facesN[fi++] = newCounts[k];
	    		for (; iv < faceLast; ++iv) {
	    			if (!deleteIndices.get(iv)) {
        				indices2[vi2++] = indices[iv];
        				if (indicesT != null && indices2T != null)
        					indices2T[vi2T++] = indicesT[iv];
        				IntList iL = (IntList) newIndices.get(iv);
        				if (iL != null) {
        					// iLT exists whenever iL does because both maps are filled together;
        					// it is read only when textures exist.
        					IntList iLT = (IntList) newIndicesT.get(iv);
        					for (int j = 0; j < iL.size(); j++) {
    	        				indices2[vi2++] = iL.get(j);
    	        				if (indicesT != null && indices2T != null)
    	        					indices2T[vi2T++] = iLT.get(j);
        					}
        				}
        			}
        		}
			}
			else
				iv = faceLast;
    	}
		// facesM2 holds each material's first face. For every deleted face, each material that
		// starts after it moves down by one. Example: starts {0, 3, 5} with face 1 deleted become
		// {0, 2, 4}.
		int facesM2[] = Arrays.copyOf(facesM, facesM.length);
    	for (int i = 0; i < geometry.getFaceCount(); ++i)
    		if (deleteFaces.get(i)) {
    			for (int j = 0; j < facesM2.length; ++j)
    				if (facesM[j] > i)
    					--facesM2[j];
    		}
    	IntList materialsToRemove = new IntList();
    	// A material whose start is not before the next material's start (or, for the last
    	// material, the new face count) has no faces left and is queued for removal.
    	for (int i = 0; i < facesM2.length; ++i) {
    		int first = facesM2[i];
    		int last = i < facesM2.length - 1 ? facesM2[i + 1] : facesN.length;
    		final int num = last - first;
    		if (num <= 0) 
    			materialsToRemove.add(i);
    	}
    	
    	// every removal shifts the following material indices down by one
    	CEGeometry.Material materials2ToDispose[] = new CEGeometry.Material[0];
		CEGeometry.Material materials2[] = Arrays.copyOf(materials, materials.length);
		// materialsToRemove is ascending and si counts the removals made so far. Example: removing
		// materials 1 and 2 removes index 1 and then index 2 - 1 = 1.
		for (int si = 0, mi = 0; mi < materialsToRemove.size() ; ++mi) {
			int i = materialsToRemove.get(mi);
			// Each removed material is taken from the original array and inserted at the front of
			// the dispose list, which delete releases when the textured result is applied.
			materials2ToDispose = ArrayUtilities.insert(materials2ToDispose, materials[i], 0);
			facesM2 = ArrayUtilities.remove(facesM2, i + si);
			materials2 = ArrayUtilities.remove(materials2, i + si);
			--si;
		}	
		int facesH2[] = null;
		if (facesH != null) {
			assert(holeHelper != null);
			// The hole helper already holds the filled-hole changes from the first loop. Here it
			// drops the deleted faces and produces the new hole array.
			holeHelper.removeFaces(deleteFaces);
			facesH2 = holeHelper.createArray();
		}
    	// newVertices and newTexcoords (stride 2) are built by Utilities3D.cleanup from the old
    	// data and the new index arrays. Everything is stored only in components, so delete can
    	// apply the same result on every redo.
    	components.newVertices = Utilities3D.cleanup(vertices, indices2);
    	components.newTexcoords = textures != null ? Utilities3D.cleanup(textures, indices2T, 2) : null;
    	components.newIndicesTxc = indices2T;
    	components.newIndices = indices2;
    	components.newCounts = facesN;
    	components.newMat2Face = facesM2;
    	components.newMaterials = materials2;
    	components.materialsToDispose = materials2ToDispose;
    	components.newHoles = facesH2;
    	// From here the component set is null, so a Components record is processed only once.
    	components.components = null; //Garbage collection
    	// This is true only when keepComponents let an empty result through.
    	return deleteGeometry;
	}
	
	/**
	 * Makes every hidden layer and group under the tree root visible and records each one it
	 * changed. Undo then hides exactly those again and leaves items that were already visible
	 * alone.
	 */
	public static final class ResetVisibilityState {
		private final CEModel model;
	    private Set<CELayer> visibleLayers = new IdentityHashSet<CELayer>();
	    private List<CELayerGroup> visibleGroups = new ArrayList<CELayerGroup>();
	    private IWorkbenchPart sourcePart;
	    private CEModelTreeAdapter hierarchy = null;
		
	    public ResetVisibilityState(CEModel model,IWorkbenchPart sourcePart,CEModelTreeAdapter hierarchy) {
            this.model = model;
            this.hierarchy = hierarchy;
            this.sourcePart = sourcePart;
        }

		/**
		 * Relocation is blocked during the walk and re-enabled in finally even if the walk throws.
		 * A single tryRelocate then runs once afterwards.
		 */
		private void dodo() {
            model.preventRelocate();
            try {
	            resetVisibility(hierarchy.getRoot());
            } finally {
                model.allowRelocate(true);
            }
            model.tryRelocate(true);
        }
        
        /**
         * Descends into every child group whether or not it was hidden, so hidden layers under a
         * visible group are still handled. Layers are switched with toggleVisibility, which undo
         * calls again, while groups are set directly.
         */
        public void resetVisibility(CELayerGroup group){
        	for (Object node : group.getChildren(group)) {
        		if (node instanceof CELayer) {
        			CELayer l = (CELayer) node;
        			if (!l.isVisible()){
        				visibleLayers.add(l);
        				l.toggleVisibility(null);
        			}
        		} else if (node instanceof CELayerGroup) {
        			CELayerGroup groupNode= (CELayerGroup) node;
        			if (!groupNode.isVisible()) {
        				groupNode.setVisible(true);
        				visibleGroups.add(groupNode);
        			}
        			resetVisibility(groupNode);
        		}
        	}
        }

		/**
		 * The tree changes are committed only when the source part is the model editor.
		 */
		private void undo() {
			for (CELayer l : visibleLayers)
				l.toggleVisibility(null);
	        for (CELayerGroup g : visibleGroups)
	        	g.setVisible(false);
	        if(sourcePart instanceof CEModelEditor)
				((CEModelEditor) sourcePart).commitChanges();
		}
	}

	/**
	 * Unlocks every locked item in the tree and records it for undo.
	 */
	public static final class ResetLockState {
		private final CEModel model;
	    private Set<ILockable> unlockedLockables = new IdentityHashSet<ILockable>();
	    private IWorkbenchPart sourcePart;
	    private CEModelTreeAdapter hierarchy = null;
		
		public ResetLockState(CEModel model,IWorkbenchPart sourcePart,CEModelTreeAdapter hierarchy) {
            this.model = model;
            this.hierarchy = hierarchy;
            this.sourcePart = sourcePart;
        }

		private void dodo() {
			model.preventRelocate();
           	try {
            	resetLockState(hierarchy.getRoot());
            } finally {
                model.allowRelocate(true);
            }
            model.tryRelocate(true);
		}
        
        /**
         * The ILockable test guards both the unlock and the descent, so a group that is not
         * ILockable is neither unlocked nor searched.
         */
        public void resetLockState(CELayerGroup group){
        	for (Object node : group.getChildren(group)) {
        		if (node instanceof ILockable) {
        			ILockable l = (ILockable) node;
        			if (l.isLocked()) {
        				l.setLocked(false, null);
        				unlockedLockables.add(l);
        			}
        			if (node instanceof CELayerGroup)
        				resetLockState((CELayerGroup)node);
        		}
        	}
        }

		/**
		 * Every recorded item is relocked, whatever its state at undo time.
		 */
		private void undo() {
			for (ILockable l : unlockedLockables)
					l.setLocked(true, null);
	        if(sourcePart instanceof CEModelEditor)
				((CEModelEditor) sourcePart).commitChanges();
		}
	}
	
	/**
	 * Clears the color of each colored element in the tree, keeping the elements and their former
	 * colors in two parallel lists read by undo.
	 */
	public static final class ResetColorState {
		private final CEModel model;
	    private List<IColor> coloredElements = new ArrayList<IColor>();
	    private List<C3DColor> colors = new ArrayList<C3DColor>();
	    private IWorkbenchPart sourcePart;
	    private CEModelTreeAdapter hierarchy = null;
		
		public ResetColorState(CEModel model,IWorkbenchPart sourcePart,CEModelTreeAdapter hierarchy) {
            this.model = model;
            this.hierarchy = hierarchy;
            this.sourcePart = sourcePart;
        }

		private void dodo() {
			model.preventRelocate();
           	try {
            	resetColor(hierarchy.getRoot());
            } finally {
            	model.allowRelocate(true);
            }
			model.tryRelocate(true);
		}
        
        /**
         * Descends only into groups whose color is null; a colored group is reset itself, but its
         * children are not visited. Both branches record the element and its color before changing
         * it.
         */
        public void resetColor(CELayerGroup group){
        	for (Object node : group.getChildren(group)) {
        		if (node instanceof IColor) {
        			IColor l = (IColor) node;
        			if (l.getColor() == null) {
        				if (node instanceof CELayerGroup)
        					resetColor((CELayerGroup)node);
        			}
        			else {
        				if (!(node instanceof CEAttributeLayer)) {
	        				coloredElements.add(l);
	        				colors.add(l.getColor());
	        				l.setColor(null);
	        				l.setColored(false);
        				}
        				else {
	        				coloredElements.add(l);
	        				colors.add(l.getColor());
	        				l.setColored(false);
	        				// Attribute layers get the background color of the current model
	        				// editor's tree instead of null, so an editor must be open when this
	        				// runs.
	        				l.setColor(new C3DColor(CEModelEditor.getCurrentCEEditor().getTree().getTree().getBackground()));
        				}
        			}
        		}
        	}
        }

		/**
		 * Because the lists are walked backwards, an element recorded more than once gets the
		 * color from its earliest record last, and that color wins.
		 */
		private void undo() {
			for (int i = coloredElements.size() - 1; i >= 0; --i) {
				coloredElements.get(i).setColored(true);
				coloredElements.get(i).setColor(colors.get(i));
			}
	        if(sourcePart instanceof CEModelEditor)
				((CEModelEditor) sourcePart).commitChanges();
		}
	}
	
	/**
	 * Pastes the children of a clipboard group into the model tree and records every group, layer
	 * and object it creates, each group and layer together with the parent it went under. Undo
	 * removes these items and redo puts them back.
	 */
	public static final class HierarchyPasteState {
        private final CEModel model;
        private List<Tuple2<CELayer,CELayerGroup>> addedLayers = new ArrayList<Tuple2<CELayer,CELayerGroup>>();
        /**
         * Keyed by the layer that holds the pasted objects, which may be an existing target layer
         * or a newly created one.
         */
        private Map<CELayer,Set<ICELayerObject>> addedObjects = new IdentityHashMap<CELayer,Set<ICELayerObject>>();
        private List<Tuple2<CELayerGroup,CELayerGroup>> addedGroups = new ArrayList<Tuple2<CELayerGroup,CELayerGroup>>();
        private CELayerGroup hierarchyClipboard;
        private Object[] selectedObjects;
        private CEModelTreeAdapter hierarchy = null;
        private CELayerGroup hierarchyNode = null;
        private CEVariant targetVariant;
        /**
         * Attributes of the pasted objects, built on undo and applied on redo.
         */
        private CEObjectAttributeMap newAttrs;
		
        public HierarchyPasteState(CEModel model,CEModelTreeAdapter hierarchy,Object[] selectedObjects,CELayerGroup targetLayerGroup,CELayerGroup source,CEVariant targetVariant) {
            this.hierarchy = hierarchy;
            this.model = model;
            this.selectedObjects = selectedObjects;
            this.hierarchyNode = targetLayerGroup;
            this.hierarchyClipboard = source;
            this.targetVariant = targetVariant;
        }
        
        /**
         * Collects the layers clipboard items belong to: the layers themselves, the layers of
         * loose objects, and the layers inside groups at any depth. Environment and attribute
         * layers are never collected.
         */
        private void recFindLayers(Object node, Set<CELayer> existingLayersToExtract){
        	if (node instanceof CEEnvironmentLayer) {
        		return;
        	} else if (node instanceof CEAttributeLayer) {
        		return;
        	} else if (node instanceof CELayer) {
        		existingLayersToExtract.add(((CELayer) node));
        	}else if(node instanceof CELayerGroup){
        		for (Object o : ((CELayerGroup) node).getChildren(null)) {
        			recFindLayers(o, existingLayersToExtract);
        		}
        	} else if (node instanceof ICELayerObject) {
        		existingLayersToExtract.add(((ICELayerObject)node).getLayer());
        	}
        }
        
        /**
         * Returns the single layer the selection points at, or null. A selected layer after any
         * earlier layer or object gives null, while objects of the layer already found are
         * ignored. Example: two objects of one layer give that layer, an object followed by its
         * own layer gives null, and the layer followed by its object gives the layer.
         */
        private CELayer findSingleTargetLayer(Object[] targetNodes){
        	CELayer targetLayer = null;
        	for (Object node : targetNodes) {
        		if (node instanceof CELayer) {
        			if (targetLayer != null) {
        				return null;
        			}
        			else {
        				targetLayer = (CELayer) node;
        			}
        		}
        		else if(node instanceof ICELayerObject){
        			if (targetLayer == CEModelUtilities.getCELayerFor(node))
        				continue;
        			if (targetLayer == null) {        			
        				targetLayer = CEModelUtilities.getCELayerFor(node);
        			}
        			else
        				return null;
        		}
        	}
        	// A layer hidden in the target variant is not used as a target.
        	if (targetVariant != null && targetLayer != null && !targetVariant.isVisible(targetLayer)) return null;
        	return targetLayer;
        }

		private void dodo() {
            model.preventRelocate();
            try {
        		// Selected groups matter only for loose clipboard objects, which then get a new
        		// layer inside one of those groups.
        		Set<CELayerGroup> layerGroupList = new HashSet<CELayerGroup>();
       			for (Object o : selectedObjects) {
       				if (o instanceof CELayerGroup)
						layerGroupList.add((CELayerGroup) o);
       			}
        		// Pasting into one existing layer happens only when the selection names a single
        		// layer and every layer found in the clipboard has exactly that layer's class.
        		// Otherwise clipboard items become new layers and groups under hierarchyNode.
        		CELayer targetLayer = findSingleTargetLayer(selectedObjects);
        		if (targetLayer != null) {
        			Set<CELayer> existingLayers = new HashSet<CELayer>();
        			for (Object node : hierarchyClipboard.getChildren(null)) {
        				recFindLayers(node, existingLayers);
        			}
        			for(CELayer layer: existingLayers){
        				if (layer.getClass() != targetLayer.getClass()) {
        					targetLayer = null;
        					break;
        				}
        			}
        		}
        		for (Object node : hierarchyClipboard.getChildren(null)) {   
        			// A new map for each clipboard child, seeded with the target layer if there is
        			// one, tells copyObjects which layer of each class receives copies. Layers
        			// registered for one child are not carried to the next child through this map.
        			Map<Class<? extends CELayer>, CELayer>  clipboardDependencyMap = new IdentityHashMap<Class<? extends CELayer>, CELayer>();
                	if (targetLayer != null)
        				clipboardDependencyMap.put(targetLayer.getClass(), targetLayer);
				
        			if (node instanceof CEEnvironmentLayer) {
        				continue; //do not paste environment layers
        			} else if (node instanceof CEAttributeLayer) {
        				// Attribute layers are always copied as new layers, even when a target
        				// layer exists.
        				addLayerAtNode(hierarchyNode, node, true);        		    			
        			} else if (node instanceof CELayer) {
        				// With a target, the clipboard layer's objects go into it; without one,
        				// the whole layer is copied under hierarchyNode.
        				if (clipboardDependencyMap.size() > 0)
        					pasteObjectsInLayer(clipboardDependencyMap, ((CELayer) node).getLayerObjects());
        				else
        					addLayerAtNode(hierarchyNode, node, true);
        				continue;
        			} else if (node instanceof CELayerGroup ) {
    					addGroupAtNode(hierarchyNode ,(CELayerGroup) node, true); 
    					
        			}else if(node instanceof ICELayerObject){
        				// With a group selected, a loose object gets a new layer of its original
        				// layer's class, named from the old one and given a new UUID. The layer is
        				// added to whichever selected group the HashSet yields first and is
        				// registered in the map so the copy lands there.
        				if (layerGroupList.size() > 0){
        					CELayer oldLayer = CEModelUtilities.getCELayerFor(node);
        					CELayer newLayer = CELayerFactory.createLayer(oldLayer.getClass());
                           	CEModelUtilities.setLayerName(model, oldLayer, newLayer, I18N.PASTE.value());
            				newLayer.setUUID(UUIDGen.newUUID());
            				layerGroupList.iterator().next().addChild(newLayer);
        					model.addLayer(newLayer);
        					addLayer(clipboardDependencyMap, newLayer);
                			addedLayers.add(new Tuple2<CELayer,CELayerGroup>(newLayer,hierarchy.findParent(newLayer)));
        				}
        				else if (clipboardDependencyMap.isEmpty())
        					addLayer(clipboardDependencyMap, ((ICELayerObject) node).getLayer());
        				// Without a selected group or a target layer, the map was seeded with the
        				// object's own layer, so the copy goes back into it.
        				pasteObjectsInLayer(clipboardDependencyMap, Collections.singleton((ICELayerObject) node));
        			}
        		}
        		// Variant and selection are set after all children are pasted so they cover every
        		// recorded item.
        		setTargetVariant();
        		setSelection();
            } finally {
            	model.allowRelocate(true);
            }
        }

		/**
		 * Each added group and layer takes the variant of the group it was added under, or the
		 * target variant's exclusive value when that parent is null or the root. Nothing changes
		 * when there is no target variant.
		 */
		private void setTargetVariant()
		{
			if (targetVariant != null)
			{
				long bitset = targetVariant.getExclusiveValue();
				final Consumer<Tuple2<?,?>> updateVariant = t -> 
				{
					((ICEVariantObject)t.left).setVariant(t.right != null && !((CELayerGroup)t.right).isRoot() ? ((CELayerGroup)t.right).getVariant() : bitset);
				};
				addedGroups.forEach(updateVariant);
				addedLayers.forEach(updateVariant);
			}
		}
		
		
		/**
		 * Copies the objects through copyObjects. If the map grew meanwhile, the layer of the
		 * first copy is treated as newly created and recorded with its tree parent. The copies are
		 * added to that layer's entry in addedObjects, which is created on first use; an empty
		 * result records nothing.
		 */
		private void pasteObjectsInLayer(Map<Class<? extends CELayer>, CELayer> clipboardDependencyMap, Collection<? extends ICELayerObject> collection) {
			int oldSize = clipboardDependencyMap.size();
			Collection<ICELayerObject> oCol = CEModelUtilities.copyObjects(model, clipboardDependencyMap, collection, I18N.PASTE.value(),false);
			if(oCol.isEmpty()) return;
			CELayer l = oCol.iterator().next().getLayer();
			if(clipboardDependencyMap.size() > oldSize)
				addedLayers.add( new Tuple2<CELayer,CELayerGroup>(l,hierarchy.findParent(l)));
			Set<ICELayerObject> s = addedObjects.get(l);
			if (s == null) {
				s = new IdentityHashSet<ICELayerObject>();
				addedObjects.put(l,s);
			}
			CollectionUtilities.addAll(s,oCol);
		}

		/**
		 * Creates a new group under targetNode and copies the source group's layers and subgroups
		 * into it recursively. Only the outermost group and layers get the paste suffix, because
		 * nested calls pass false. Every created group and layer is recorded with its parent.
		 */
		private void addGroupAtNode(CELayerGroup targetNode,CELayerGroup n,boolean paste) {
        	String name = n.getLabel();
      		if (paste)
      			name = name + I18N._PASTE.value();
        	CELayerGroup g = new CELayerGroup(model, name);
        	hierarchy.addElementAt(targetNode, g);
        	addedGroups.add(new Tuple2<CELayerGroup,CELayerGroup>(g,targetNode));
        	for (Object o : n.getChildren(n)) {
        		if (o instanceof CELayer) {
        			addLayerAtNode(g, o, false);
        		}
        		else if (o instanceof CELayerGroup) {
        			addGroupAtNode(g,(CELayerGroup)o, false);
        		}
        	}
		}

		/**
		 * Copies the layer with copyLayer, adding the paste suffix when paste is set, puts it
		 * under targetNode and records it. The copy's objects are stored under the layer of its
		 * first object, replacing any earlier entry for that layer; an empty layer records no
		 * objects.
		 */
		private void addLayerAtNode(CELayerGroup targetNode,Object node, boolean paste) {
        	CELayer layer = CEModelUtilities.copyLayer(model, (CELayer) node, paste ? I18N.PASTE.value(): null, false);
        	hierarchy.addElementAt(targetNode, layer);
        	addedLayers.add(new Tuple2<CELayer,CELayerGroup>(layer, targetNode));
        	Collection<? extends ICELayerObject> existingObjects = new ArrayList<ICELayerObject>(layer.getLayerObjects());
        	if (existingObjects.isEmpty()) return;
        	CELayer targetLayer = existingObjects.iterator().next().getLayer();
        	IdentityHashSet<ICELayerObject> existingObjectsH = new IdentityHashSet<ICELayerObject>(); 
        	CollectionUtilities.addAll(existingObjectsH,existingObjects);
        	addedObjects.put(targetLayer, existingObjectsH); 		
		}

		/**
		 * Order matters. The attributes are captured while the pasted objects still exist; then
		 * the objects leave their layers, the layers leave the model and the tree, and finally the
		 * groups leave the tree.
		 */
		private void undo() {
			// remember the attributes of the pasted objects for redo
        	ArrayList<IAttributeObject> list = new ArrayList<IAttributeObject>();
            for (Set<ICELayerObject> aoS : addedObjects.values()) {
        		CollectionUtilities.addAll(list, aoS);
            }
            // Built from the model's attribute map for exactly the pasted objects, so redo can
            // restore their values after re-adding them.
            newAttrs = new CEObjectAttributeMap(list.toArray(new ICELayerObject[list.size()]),model.getAttributeMap());
        	// remove new objects in layers
            for (Map.Entry<CELayer, Set<ICELayerObject>> e : addedObjects.entrySet()) {
                if (e.getKey() != null)
                    e.getKey().modify(null, e.getValue(), false);
            }
            
            // remove new layers and groups
            for (Tuple2<CELayer,CELayerGroup> v : addedLayers) {
                model.removeLayer(v.left,false);
                hierarchy.removeElement(v.left);
            }
            for (Tuple2<CELayerGroup,CELayerGroup> v : addedGroups) {            	
                hierarchy.removeElement(v.left);
            }
		}

		/**
		 * Rebuilds in the opposite order to undo. Groups come first so that layers have parents to
		 * go under, then layers enter the model and tree, then objects, their attributes and the
		 * selection.
		 */
		@SuppressWarnings("unchecked")
		private void redo() {
            // add new groups
            for (Tuple2<CELayerGroup,CELayerGroup> v : addedGroups) {
            	hierarchy.addElementAt(v.right,v.left);
            }
            
            // add new layers
            for (Tuple2<CELayer,CELayerGroup> v : addedLayers) {
                model.addLayer(v.left);
            	hierarchy.addElementAt(v.right,v.left);
            }
            
            // add objects
            for (Map.Entry<CELayer, Set<ICELayerObject>> e : addedObjects.entrySet()) {
                if (e.getKey() != null)
                    e.getKey().modify((Collection<ICELayerObject>) e.getValue(), null, false);
            }

            AttributeOperations.applyAttributes(model, newAttrs);
            setSelection();			
		}
		
		/**
		 * Keeps the first layer registered for each class; later layers of the same class are
		 * ignored.
		 */
		private static void addLayer(Map<Class<? extends CELayer>, CELayer> clipboardDependencyMap,CELayer newLayer) {
        	if (!clipboardDependencyMap.containsKey(newLayer.getClass()))
        		clipboardDependencyMap.put(newLayer.getClass(), newLayer);			
		}
		
		/**
		 * Replaces the selection with all pasted objects whose layer is displayed, plus every
		 * added layer and group.
		 */
		private void setSelection() {
			Set<Object> selection = new IdentityHashSet<Object>();
			for (Set<ICELayerObject> layerObjectList : addedObjects.values()) {
				for (ICELayerObject o : layerObjectList) {
					CELayer layer = o.getLayer();
					if (layer != null && layer.hasToBeDisplayed())
						selection.add(o);
				}
			}
			for (Tuple2<CELayer,CELayerGroup> t : addedLayers) {
				selection.add(t.left);
			}
			for (Tuple2<CELayerGroup,CELayerGroup> t : addedGroups) {
				selection.add(t.left);
			}
			model.getSelectionProvider().setSelection(new LeadStructuredSelection(selection));
		}
	}
	
	/**
	 * Works out everything a deletion removes in its constructor: whole layers, objects grouped
	 * per layer, per-geometry component edits, and the attributes of everything removed. delete
	 * and undelete then apply or revert this data and may alternate any number of times.
	 */
	public static final class DeleteSelectionState {
	    private final CEModel model;
	    
	    private Set<CELayer> layers = new IdentityHashSet<CELayer>();
	    private Map<CELayer,Set<ICELayerObject>> objects = new IdentityHashMap<>();
	    
	    /**
	     * Derivables whose derivation context was disposed while their source stays; undelete
	     * fires a property change for each.
	     */
	    private Set<IDerivable> dcUpdates = new IdentityHashSet<IDerivable>();
	    
	    /**
	     * Component edits for each geometry, precomputed in the constructor.
	     */
	    private Map<CEGeometry,Components> components = new IdentityHashMap<>();
	    private CEObjectAttributeMap attributes = new CEObjectAttributeMap();
	    
	    /**
	     * Origin offset stored at delete and at each relocate, used to detect an origin shift
	     * between the two.
	     */
	    private double offset[] = new double[3];
	    /**
	     * True while the deletion is applied; dispose frees objects only in this state.
	     */
	    private boolean currentlyDeleted = false;
	    
	    /**
	     * Selected items that delete themselves. The parallel data list holds what each doDelete
	     * returned and hands it back to undoDelete.
	     */
	    private List<IDeletable> otherDeleteables = new ArrayList<>();
	    private List<Object> otherDeleteablesData = new ArrayList<>();
	    

	    public DeleteSelectionState(CEModel model) {
	        this(model, model.getSelectionProvider().getSelectedObjects());
	    }

	    public DeleteSelectionState(CEModel model, Object selection[]) {
	    	this(model, selection, false);
	    }
	    
	    public DeleteSelectionState(CEModel model, Object selection[], boolean keepFilledHolesBefore) {
	        this.model = model;
	        
	        // expand selection
	        Set<CELayer> s0 = new IdentityHashSet<>();
	        
	        // find selection per object
	        Set<ICELayerObject> s1 = new IdentityHashSet<>();
	        Set<DerivationContext> s2 = new IdentityHashSet<>();
	        // find all objects per layer
	        for (Object o : selection)
	        {
	        	// An IDeletable is handled only through its own doDelete and undoDelete, even if
	        	// it is also a layer or layer object.
	        	if (o instanceof IDeletable)
	        		otherDeleteables.add((IDeletable)o);
	        	else if (o instanceof CELayer) {
	        		s0.add((CELayer) o);
	        	}
	        	else if (o instanceof ICELayerObject)
	        		s1.add((ICELayerObject) o);
	        }
	        // A derivation context is handled only when its derivable is not itself selected as an
	        // object.
	        for (Object o : selection) {
	            if ((o instanceof DerivationContext) && !s1.contains(((DerivationContext) o).getDerivable()))
	                s2.add((DerivationContext) o);
	        }
	        
	        // redirect objects per layer
	        for (CELayer l : s0)
	        	add(l);
	        for (ICELayerObject o : s1)
	        	add(o);
	        	
	        // deactivate derivation contexts
	        for (DerivationContext dcp : s2)
	        {
	            IDerivable d = dcp.getDerivable();
	            d.disposeDerivationContext();
	            // If the derivable's source is not being deleted, the derivable survives without
	            // its context. Its autoDerive flag and its source's flag are saved into the undo
	            // attributes, which delete removes from the model and undelete copies back, and
	            // the derivable is queued for a refresh.
	            if (!s1.contains(d.getDerivableSource())) {
	            	// store attributes /ce/rule/autoDerive
	            	if (model.getAttributeMap().hasValue(CGABackendInfo.SimpleType.BOOL,d,"/ce/rule/autoDerive"))
	            		attributes.put(d, "/ce/rule/autoDerive", model.getAttributeMap().getBooleanVal(d,"/ce/rule/autoDerive"));
	            	if (model.getAttributeMap().hasValue(CGABackendInfo.SimpleType.BOOL,d.getDerivableSource(),"/ce/rule/autoDerive"))
	            		attributes.put(d.getDerivableSource(), "/ce/rule/autoDerive", model.getAttributeMap().getBooleanVal(d.getDerivableSource(),"/ce/rule/autoDerive"));
	            	// add update
	            	dcUpdates.add(d);
	            }
	        }
	        
	        // find selected components (after the objects, so components of deleted objects can be skipped)
	        for (Object o : selection) {
	        	if (o instanceof IC3DComponentObject)
	        		add((IC3DComponentObject) o);
	        }
	        
	        // delete components
	        Iterator<Map.Entry<CEGeometry, Components>> it = components.entrySet().iterator();
	        deleteLoop:
	        while (it.hasNext())
	        {
	            Map.Entry<CEGeometry, Components> e = it.next();
	            CEGeometry geom = e.getKey();
	            Components comps = e.getValue();
	            // A geometry that is itself among the deleted objects needs no component edit and
	            // is dropped from the map.
	            for (Set<ICELayerObject> layerObjects : objects.values())
	            	if (layerObjects.contains(geom)) {
	            		it.remove();
	            		continue deleteLoop;
	            	}
	        	// If no face would survive, the geometry is deleted as a whole object instead of
	        	// being rewritten.
	        	if (deleteComponents(geom,comps,keepFilledHolesBefore,false)) {
	        		it.remove();
	        		add(geom);
	        	}
	        }

	        // copy attributes
	        for (Set<ICELayerObject> layerObjects : objects.values())
	            CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(layerObjects, model.getAttributeMap(), attributes);
	    }

	    /**
	     * Environment layers are never deleted. Otherwise every object goes into the per-layer
	     * sets and the layer is recorded as a whole.
	     */
	    private void add(CELayer l) {
	    	if (l instanceof CEEnvironmentLayer) return;
	        for (ICELayerObject obj : l.getLayerObjects())
	            add(obj);
	        layers.add(l);
	    }

	    /**
	     * Street blocks and objects without a layer are ignored. The layer decides through
	     * expandForDelete which objects go into its set along with o.
	     */
	    private void add(ICELayerObject o) {
	    	if (o instanceof ICEStreetBlock) return;
	        CELayer l = o.getLayer();
	        if (l == null) return;

	        Set<ICELayerObject> lobjects = objects.get(l);
	        if (lobjects == null) {
                lobjects = new IdentityHashSet<>(l.getLayerObjectCount());
	            objects.put(l, lobjects);	
	        }
	        
	        // expand selectionTo containing to-be-deleted objects
	        l.expandForDelete(o, lobjects);
	        
	        // deactivate derivation contexts
	        if (o instanceof IDerivable)
	            ((IDerivable) o).disposeDerivationContext();
	    }

	    /**
	     * Only components whose super object is a CEGeometry are handled. Each geometry gets one
	     * Components record, whose copy of the original is taken the first time one of its
	     * components is seen.
	     */
	    private void add(IC3DComponentObject c) {
	    	Object superObject = c.getSuperObject();
	    	if (!(superObject instanceof CEGeometry)) return;
	    	CEGeometry geom = (CEGeometry) superObject;
	        Components comps = components.get(geom);
	        if (comps == null) {
	            comps = new Components(geom);
	            components.put(geom, comps);
	        }
	        comps.components.add(c);
	    }
	    
	    /**
	     * Order: store the origin, remove layers, remove the remaining objects, remove the saved
	     * attributes, rewrite geometries, compensate any origin shift, refresh the 3D set and
	     * views, and run the other deletables last.
	     */
	    private void delete() {
	    	currentlyDeleted = true;
	    	
	    	// store origin
	        model.getOrigin().getOffset(offset);
	        
	        // remove layers (and their objects, so don't call modify below for these maps)
	        for (CELayer l : layers)
	            model.removeLayer(l, false);
	        
	        // remove objects
	        for (Map.Entry<CELayer, Set<ICELayerObject>> e : objects.entrySet()) {
	            CELayer l = e.getKey();
	            if (layers.contains(l))
	                continue; // skip layers that are wiped out anyway
	            l.modify(null, e.getValue(), false);
	        }
	        
	        // remove attributes
	        attributes.removeFrom(model.getAttributeMap());
	        
	        // update geometry
	        for (Map.Entry<CEGeometry, Components> e : components.entrySet()) {
                CEGeometry geom = e.getKey();
	            Components comps = e.getValue();
	            StreetWidthUtils.removeStreetWidths(geom);
                // Each geometry gets clones, so the stored arrays stay intact for the next redo.
                // Without textures, only positions, indices, counts and holes are set and all
                // materials are disposed; with textures, the reduced materials are set and only
                // the removed ones are disposed.
                if (!geom.hasTextures()) {
                	geom.disposeMaterials();
                    CEGeometry.setNoVertexAttr(
                            geom,
	                        comps.newVertices.clone(),
	                        comps.newIndices.clone(),
	                        comps.newCounts.clone(),
	                        comps.newHoles != null ? comps.newHoles.clone() : null);
                }
                else {
                	CEGeometry.setNoVertexAttrTex(
                            geom,
	                        comps.newVertices.clone(),
                            comps.newTexcoords.clone(),
	                        comps.newIndices.clone(),
                            comps.newIndicesTxc.clone(),
	                        comps.newCounts.clone(),
	                        comps.newHoles != null ? comps.newHoles.clone() : null,
	                        comps.newMat2Face.clone(),
                            comps.newMaterials.clone());
                	for (int i = 0; i < comps.materialsToDispose.length; ++i)
                		C3DUtilities.dispose(comps.materialsToDispose[i]);
                }
            }
	        
	        // relocate if origin changed
	        relocate(true);

	        // 3D & scene update
	        model.getC3DObjectSet().fit();
			if (model.getUI() != null)
				model.getUI().getScene().redrawViews();
			
			// The data list is padded to one slot per deletable, and each delete overwrites the
			// slots with what doDelete returns.
			while (otherDeleteablesData.size() < otherDeleteables.size())
				otherDeleteablesData.add(null);
			for (int i = 0; i < otherDeleteables.size(); ++i)
				otherDeleteablesData.set(i,otherDeleteables.get(i).doDelete());
	    }
	    
	    /**
	     * Reverses delete roughly in the opposite order: other deletables first, then attributes,
	     * layers, origin compensation, objects and the stored geometry data, then refreshes and
	     * relocation.
	     */
	    private void undelete() {
			for (int i = 0; i < otherDeleteables.size(); ++i)
				otherDeleteables.get(i).undoDelete(otherDeleteablesData.get(i));
	    	
	    	currentlyDeleted = false;
	    	
	        // copy attributes
	        attributes.copyInto(model.getAttributeMap());
            
	        // add layers
	        for (CELayer l : layers)
	            model.addLayer(l);

	        // relocate if origin changed
	        relocate(false);
                    
	        // add objects
	        for (Map.Entry<CELayer, Set<ICELayerObject>> e : objects.entrySet()) {
	            CELayer l = e.getKey();
	            if (layers.contains(l))
	                continue; // skip layers that are wiped out anyway
	            l.modify(e.getValue(), null, false);
	        }

	        // update geometry
	        for (Map.Entry<CEGeometry, Components> e : components.entrySet()) {
	            CEGeometry geom = e.getKey();
	            Components comps = e.getValue();
	            // deepCopyArrays is called on the stored data again after handing it to set, as
	            // the Components constructor does before first use.
	            geom.set(comps.oldData);
	            comps.oldData.deepCopyArrays();
	        }
	        
	        // 3D & scene update
	        model.getC3DObjectSet().fit();
	        
            // add update for deactivated derivation contexts
	        for (IDerivable d : dcUpdates)
	            model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, d.getContainer(), d);

	        // update model
	        model.tryRelocate(true);
	    }
	    
	    /**
	     * Acts only while the deletion is applied. IDisposable objects are disposed, graph layers
	     * have their generator switched off, and each layer is given the model again before its
	     * own dispose.
	     */
	    public void dispose() {
	    	if(currentlyDeleted)
	    	{
	    	// dispose new objects
	        for (Map.Entry<CELayer, Set<ICELayerObject>> e : objects.entrySet()) {
	            for (ICELayerObject l : e.getValue())
	                if (l instanceof IDisposable)
	                	((IDisposable)l).dispose();
	        }
	        
	        // dispose layers
	        for (CELayer l : layers) {
	            l.setModel(model);
	        }
	        for (CELayer l : layers) {
	            if (l instanceof CEGraphLayer) ((CEGraphLayer)l).enableGenerator(false);
	            l.setModel(model);
	        }
	        for (CELayer l : layers) {
	            l.dispose();
	        }
	    	}
	    }

	    /**
	     * Compares the offset stored at the previous call with the current origin and returns when
	     * nothing moved; otherwise offset is updated and the difference is applied. With true
	     * (from delete), the stored new vertex arrays are shifted. With false (from undelete), the
	     * original vertices and the removed mutable layers and objects are shifted, and arrays
	     * shared by both versions are skipped.
	     */
	    private void relocate(boolean undelete) {
	        // relocate if origin changed
	        double oldX = offset[0];
            double oldY = offset[1];
            double oldZ = offset[2];
            
            model.getOrigin().getOffset(offset);
            // Example: an offset of (100, 0, 0) at delete and (90, 0, 0) now gives dx = 10, dy =
            // 0, dz = 0.
            double dx = oldX - offset[0];
            double dy = oldY - offset[1];
            double dz = oldZ - offset[2];
            if (!(dx != 0d || dy != 0d || dz != 0d))
                return;

            for (Components comps : components.values())
                if (comps.newVertices != comps.oldData.getVertexAttr()[0])
                    MutableObjectsState.relocateVertices(undelete ? comps.newVertices : comps.oldData.getVertexAttr()[0], dx, dy, dz);
	        // Only the undelete path moves the removed layers and objects.
	        if (!undelete)
			{
				IdentityHashSet<IC3DMutableObject> pointsToUpdate = new IdentityHashSet<>();
				for (CELayer l : layers) {
					if (l instanceof IC3DMutableObject)
						pointsToUpdate.add((IC3DMutableObject) l);
				}
				for (Map.Entry<CELayer, Set<ICELayerObject>> l : objects.entrySet()) {
					CELayer layer = l.getKey();
					for (ICELayerObject o : l.getValue()) {
						if (o instanceof IC3DMutableObject) {
							// --- Exception for CEGraphEdge: we need the
							// startnode and endnode if they are not part of the
							// removed layer otherwise the edge can not be
							// drawn.
							if (o instanceof CEGraphEdge) {
								// An edge's layer is cast to CEGraphLayer. The edge itself is not
								// moved; only end nodes outside that layer's node set are.
								CEGraphLayer graphLayer = (CEGraphLayer) layer;
								CEGraphEdge currentEdge = (CEGraphEdge) o;
								if (!graphLayer.getNodes().contains(currentEdge.getNode0()))
									pointsToUpdate.add(currentEdge.getNode0());
								if (!graphLayer.getNodes().contains(currentEdge.getNode1()))
									pointsToUpdate.add(currentEdge.getNode1());
								// ---
								continue;
							}
							pointsToUpdate.add((IC3DMutableObject) o);
						}
					}
				}
				MutableObjectsState.relocateMutables(pointsToUpdate, dx, dy, dz);
			}
	    }
	}
	
	/**
	 * Works like DeleteSelectionState but also handles layer groups, which are removed from the
	 * tree adapter and restored under their recorded parent, and derivables, which count through
	 * their source object. With seperateGeometries, a geometry left without faces keeps its entry
	 * and receives the empty result while also being deleted as an object.
	 */
	public static final class DeleteSceneElementState {
	    private final CEModel model;
	    /**
	     * Selected groups and layers mapped to the tree parent they had at construction, for
	     * re-adding on undelete.
	     */
	    private Map<Object,CELayerGroup> hierarchyObjects = new IdentityHashMap<Object,CELayerGroup>();
	    private Set<CELayerGroup> groups = new IdentityHashSet<CELayerGroup>();
	    private Set<CELayer> layers = new IdentityHashSet<CELayer>();
	    private Map<CELayer,Set<ICELayerObject>> objects = new IdentityHashMap<>();
	    
	    private Set<IDerivable> dcUpdates = new IdentityHashSet<IDerivable>();
	    
	    private Map<CEGeometry,Components> components = new IdentityHashMap<>();
	    private CEObjectAttributeMap attributes = new CEObjectAttributeMap();
	    
	    private double offset[] = new double[3];
	    private boolean currentlyDeleted = false;
	    
	    private List<IDeletable> otherDeleteables = new ArrayList<>();
	    private List<Object> otherDeleteablesData = new ArrayList<>();
	    
		private CEModelTreeAdapter adapter;

	    public DeleteSceneElementState(CEModel model) {
	        this(model, model.getSelectionProvider().getSelectedObjects());
	    }

	    public DeleteSceneElementState(CEModel model, Object selection[]) {
	    	this(model, selection, false);
	    }
	    
	    public DeleteSceneElementState(CEModel model, Object selection[], boolean keepFilledHolesBefore) {
	    	this(model, selection, keepFilledHolesBefore, false);
	    }
	    
	    public DeleteSceneElementState(CEModel model, Object selection[], boolean keepFilledHolesBefore, boolean seperateGeometries) {
	        this.model = model;
	        
	        // expand selection
	        Set<CELayer> s0 = new IdentityHashSet<>();
	        
	        // find selection per objects
	        Set<ICELayerObject> s1 = new IdentityHashSet<>();
	        Set<DerivationContext> s2 = new IdentityHashSet<>();
	        // The adapter is looked up once and used for finding parents, removing groups and
	        // re-adding items.
	        this.adapter = CEModel.getCEModelTreeAdapter(model);
	        // find all objects per layer
	        for (Object o : selection)
	        {
	        	if (o instanceof IDeletable)
	        		otherDeleteables.add((IDeletable)o);
	        	else if (o instanceof CELayerGroup) {
	        		groups.add((CELayerGroup)o);
	        		hierarchyObjects.put(o, adapter.findParent(o));
	        	} else if (o instanceof CELayer) {
	        		s0.add((CELayer) o);
	        		hierarchyObjects.put(o, adapter.findParent(o));
	        	}
	        	else if (o instanceof ICELayerObject)
	        		s1.add((ICELayerObject) o);
	        	else if (o instanceof Derivable) {
	        		// A selected derivable counts only through its source object, and only when
	        		// that source is a layer object.
	        		Object sourceObject = ((Derivable)o).tryPromoteToDerivableSource();
	        		if (sourceObject instanceof ICELayerObject)
	        			s1.add((ICELayerObject)sourceObject);
	        	}
	        }
	        for (Object o : selection) {
	            if ((o instanceof DerivationContext) && !s1.contains(((DerivationContext) o).getDerivable()))
	                s2.add((DerivationContext) o);
	        }
	        
	        // redirect objects per layer
	        for (CELayerGroup g : groups) {
	        	// Each group expands into all layers it contains at any depth.
	        	add(g);
	        }
	        for (CELayer l : s0)
	        	add(l);
	        for (ICELayerObject o : s1)
	        	add(o);
	        	
	        // deactivate derivation contexts
	        for (DerivationContext dcp : s2)
	        {
	            IDerivable d = dcp.getDerivable();
	            d.disposeDerivationContext();
	            if (!s1.contains(d.getDerivableSource())) {
	            	// store attributes /ce/rule/autoDerive
	            	if (model.getAttributeMap().hasValue(CGABackendInfo.SimpleType.BOOL,d,"/ce/rule/autoDerive"))
	            		attributes.put(d, "/ce/rule/autoDerive", model.getAttributeMap().getBooleanVal(d,"/ce/rule/autoDerive"));
	            	if (model.getAttributeMap().hasValue(CGABackendInfo.SimpleType.BOOL,d.getDerivableSource(),"/ce/rule/autoDerive"))
	            		attributes.put(d.getDerivableSource(), "/ce/rule/autoDerive", model.getAttributeMap().getBooleanVal(d.getDerivableSource(),"/ce/rule/autoDerive"));
	            	// add update
	            	dcUpdates.add(d);
	            }
	        }
	        
	        // find selected components (after the objects, so components of deleted objects can be skipped)
	        for (Object o : selection) {
	        	if (o instanceof IC3DComponentObject)
	        		add((IC3DComponentObject) o);
	        }
	        
	        // delete components
	        Iterator<Map.Entry<CEGeometry, Components>> it = components.entrySet().iterator();
	        deleteLoop:
	        while (it.hasNext())
	        {
	            Map.Entry<CEGeometry, Components> e = it.next();
	            CEGeometry geom = e.getKey();
	            Components comps = e.getValue();
	            for (Set<ICELayerObject> layerObjects : objects.values())
	            	if (layerObjects.contains(geom)) {
	            		it.remove();
	            		continue deleteLoop;
	            	}
	        	// seperateGeometries is passed as keepComponents, so even a fully emptied geometry
	        	// gets its empty new arrays.
	        	if (deleteComponents(geom,comps,keepFilledHolesBefore,seperateGeometries)) {
	        		// With seperateGeometries the entry stays, so delete also writes the empty
	        		// result into the geometry.
	        		if(!seperateGeometries)
	        			it.remove();
	        		add(geom);
	        	}
	        }

	        // copy attributes
	        for (Set<ICELayerObject> layerObjects : objects.values())
	            CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(layerObjects, model.getAttributeMap(), attributes);
	    }

	    /**
	     * Recurses through nested groups and hands every layer to add(CELayer), which expands it
	     * into objects. The groups themselves are recorded only by the constructor.
	     */
	    private void add(CELayerGroup g) {
	    	for (Object node : g.getChildren(g)) {
	    		if (node instanceof CELayer) {
	    			add((CELayer)node);
	    		} else if (node instanceof CELayerGroup) {
	    			add((CELayerGroup)node);
	    		}
	    	}
		}
	    
	    private void add(CELayer l) {
	    	if (l instanceof CEEnvironmentLayer) return;
	        for (ICELayerObject obj : l.getLayerObjects())
	            add(obj);
	        layers.add(l);
	    }

	    /**
	     * Besides the derivation context, the occlusion handle is also released here.
	     */
	    private void add(ICELayerObject o) {
	    	if (o instanceof ICEStreetBlock) return;
	        CELayer l = o.getLayer();
	        if (l == null) return;

	        Set<ICELayerObject> lobjects = objects.get(l);
	        if (lobjects == null) {
	            lobjects = new IdentityHashSet<>(l.getLayerObjectCount());
	            objects.put(l, lobjects);	
	        }
	        
	        // expand selectionTo containing to-be-deleted objects
	        l.expandForDelete(o, lobjects);
	        
	        // deactivate derivation contexts
	        if (o instanceof IDerivable) {
	            ((IDerivable) o).disposeDerivationContext();
	            ((IDerivable) o).disposeOcclusionHandle();
	        }
	    }

	    private void add(IC3DComponentObject c) {
	    	Object superObject = c.getSuperObject();
	    	if (!(superObject instanceof CEGeometry)) return;
	    	CEGeometry geom = (CEGeometry) superObject;
	        Components comps = components.get(geom);
	        if (comps == null) {
	            comps = new Components(geom);
	            components.put(geom, comps);
	        }
	        comps.components.add(c);
	    }
	    
	    /**
	     * Groups leave the tree before anything else; the remaining steps match
	     * DeleteSelectionState.delete.
	     */
	    public void delete() {
	    	for (CELayerGroup g : groups) {
	    		adapter.removeElement(g);
	    	}
	    	currentlyDeleted = true;
	    	
	    	// store origin
	        model.getOrigin().getOffset(offset);
	        
	        // remove layers (and their objects, so don't call modify below for these maps)
	        for (CELayer l : layers)
	            model.removeLayer(l, false);
	        
	        // remove objects
	        for (Map.Entry<CELayer, Set<ICELayerObject>> e : objects.entrySet()) {
	            CELayer l = e.getKey();
	            if (layers.contains(l))
	                continue; // skip layers that are wiped out anyway
	            l.modify(null, e.getValue(), false);
	        }
	        
	        // remove attributes
	        attributes.removeFrom(model.getAttributeMap());
	        
	        // update geometry
	        for (Map.Entry<CEGeometry, Components> e : components.entrySet()) {
                CEGeometry geom = e.getKey();
	            Components comps = e.getValue();
	            StreetWidthUtils.removeStreetWidths(geom);
                if (!geom.hasTextures()) {
                	geom.disposeMaterials();
                    CEGeometry.setNoVertexAttr(
                            geom,
	                        comps.newVertices.clone(),
	                        comps.newIndices.clone(),
	                        comps.newCounts.clone(),
	                        comps.newHoles != null ? comps.newHoles.clone() : null);
                }
                else {
                	CEGeometry.setNoVertexAttrTex(
                            geom,
	                        comps.newVertices.clone(),
                            comps.newTexcoords.clone(),
	                        comps.newIndices.clone(),
                            comps.newIndicesTxc.clone(),
	                        comps.newCounts.clone(),
	                        comps.newHoles != null ? comps.newHoles.clone() : null,
	                        comps.newMat2Face.clone(),
                            comps.newMaterials.clone());
                	for (int i = 0; i < comps.materialsToDispose.length; ++i)
                		C3DUtilities.dispose(comps.materialsToDispose[i]);
                }
            }
	        
	        // relocate if origin changed
	        relocate(true);

	        // 3D & scene update
	        model.getC3DObjectSet().fit();
			if (model.getUI() != null)
				model.getUI().getScene().redrawViews();
			
			while (otherDeleteablesData.size() < otherDeleteables.size())
				otherDeleteablesData.add(null);
			for (int i = 0; i < otherDeleteables.size(); ++i)
				otherDeleteablesData.set(i,otherDeleteables.get(i).doDelete());
	    }
	    
	    /**
	     * Every recorded group and layer is re-added under its parent before layers rejoin the
	     * model, and the adapter commits at the end.
	     */
	    public void undelete() {
			for (int i = 0; i < otherDeleteables.size(); ++i)
				otherDeleteables.get(i).undoDelete(otherDeleteablesData.get(i));
	    	
	    	currentlyDeleted = false;
	    	
	        // copy attributes
	        attributes.copyInto(model.getAttributeMap());
            
	        for (Object o : hierarchyObjects.keySet()) {
	    		adapter.addElementAt(hierarchyObjects.get(o), o);
	    	}
	        // add layers
	        for (CELayer l : layers)
	            model.addLayer(l);

	        // relocate if origin changed
	        relocate(false);
                    
	        // add objects
	        for (Map.Entry<CELayer, Set<ICELayerObject>> e : objects.entrySet()) {
	            CELayer l = e.getKey();
	            if (layers.contains(l))
	                continue; // skip layers that are wiped out anyway
	            l.modify(e.getValue(), null, false);
	        }

	        // update geometry
	        for (Map.Entry<CEGeometry, Components> e : components.entrySet()) {
	            CEGeometry geom = e.getKey();
	            Components comps = e.getValue();
	            geom.set(comps.oldData);
	            comps.oldData.deepCopyArrays();
	        }
	        
	        // 3D & scene update
	        model.getC3DObjectSet().fit();
	        
            // add update for deactivated derivation contexts
	        for (IDerivable d : dcUpdates)
	            model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, d.getContainer(), d);

	        // update model
	        model.tryRelocate(true);
	        adapter.commitChanges();
	    }
	    
	    /**
	     * Acts only while the deletion is applied, disposing IDisposable objects, switching off
	     * graph generators and disposing layers after giving each the model again.
	     */
	    public void dispose() {
	    	if(currentlyDeleted){
	    		// dispose new objects
	    		for (Map.Entry<CELayer, Set<ICELayerObject>> e : objects.entrySet()) {
	    			for (ICELayerObject l : e.getValue())
	    				if (l instanceof IDisposable)
	    					((IDisposable)l).dispose();
	    		}

	    		// dispose layers
	    		for (CELayer l : layers) {
	    			if (l instanceof CEGraphLayer) ((CEGraphLayer)l).enableGenerator(false);
	    			l.setModel(model);
	    		}
	    		for (CELayer l : layers) {
	    			l.dispose();
	    		}
	    	}
	    }

	    /**
	     * Same origin-shift handling as DeleteSelectionState.relocate, with the same meaning of
	     * the flag.
	     */
	    private void relocate(boolean undelete) {
	        // relocate if origin changed
	        double oldX = offset[0];
            double oldY = offset[1];
            double oldZ = offset[2];
            
            model.getOrigin().getOffset(offset);
            double dx = oldX - offset[0];
            double dy = oldY - offset[1];
            double dz = oldZ - offset[2];
            if (!(dx != 0d || dy != 0d || dz != 0d))
                return;

            for (Components comps : components.values())
                if (comps.newVertices != comps.oldData.getVertexAttr()[0])
                    MutableObjectsState.relocateVertices(undelete ? comps.newVertices : comps.oldData.getVertexAttr()[0], dx, dy, dz);
	        if (!undelete)
			{
				IdentityHashSet<IC3DMutableObject> pointsToUpdate = new IdentityHashSet<>();
				for (CELayer l : layers) {
					if (l instanceof IC3DMutableObject)
						pointsToUpdate.add((IC3DMutableObject) l);
				}
				for (Map.Entry<CELayer, Set<ICELayerObject>> l : objects.entrySet()) {
					CELayer layer = l.getKey();
					for (ICELayerObject o : l.getValue()) {
						if (o instanceof IC3DMutableObject) {
							// --- Exception for CEGraphEdge: we need the startnode and endnode if they are not part of the removed layer otherwise the edge can not be drawn.
							if(o instanceof CEGraphEdge){
								CEGraphLayer graphLayer = (CEGraphLayer) layer;
								CEGraphEdge currentEdge = (CEGraphEdge)o;
								if(!graphLayer.getNodes().contains(currentEdge.getNode0()))
									pointsToUpdate.add(currentEdge.getNode0());
								if(!graphLayer.getNodes().contains(currentEdge.getNode1()))
									pointsToUpdate.add(currentEdge.getNode1());
								//---
								continue;
							}
							pointsToUpdate.add((IC3DMutableObject) o);
						}
					}
				}
				MutableObjectsState.relocateMutables(pointsToUpdate, dx, dy, dz);
			}
	    }
	}

	/**
	 * Record for one geometry: the selected components, a copy of the geometry's arrays taken at
	 * construction, and the arrays deleteComponents computes. The new* fields stay null until
	 * deleteComponents fills them.
	 */
	private static final class Components {
		Set<IC3DComponentObject> components = new IdentityHashSet<IC3DComponentObject>();
		final C3DGeometryData<CEGeometry.Material> oldData;
		float newVertices[];
        int newIndices[];
        int newCounts[];
        int newHoles[];
        int newIndicesTxc[];
        float newTexcoords[];
        int newMat2Face[];
        CEGeometry.Material newMaterials[];
        CEGeometry.Material materialsToDispose[];
		Components(CEGeometry geom) {
			// The copy is taken before any deletion, and undelete restores it.
			oldData = createGeometryData(geom);
			oldData.deepCopyArrays();
		}
	}
}
