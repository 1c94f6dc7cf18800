// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.Map;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.resources.IFile;

/** What a generate job hands its generated models and errors to. */
public interface IPRTDelegate {
	/** How generation reports rule errors: NONE leaves them to the caller. */
	enum ErrorHandling { NONE, MARKERS }

	/** Model index of the job's derivables is ready: its index/vertex buffer handles and bounds. */
	void addModel(GenerateJob job, int index, long ibo, long vbo, C3DBoundingBox aabb);

	void generateEnd(GenerateJob job);

	/** What the delegate delivers once done. */
	Object getResult();

	/** Whether the generated models are picked by ray intersection. */
	boolean useIntersector();

	/** The file error markers of the generation go to. */
	IFile getSceneOrRuleFile();

	/** Extra attributes of an error marker for an asset, null for none. */
	Map<String, Object> cgaErrorAttributes(int assetType, int assetStorage, int assetUUIDID, int assetUUID, String key);
}
