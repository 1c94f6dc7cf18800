/*
 * Holds the resource paths of the icons and images the UI uses, grouped by area: general actions,
 * user and connection state, the CGA editor's cursors and tabs, the viewport, navigation arrows,
 * table buttons, model hierarchy alpha levels, and the scene editor. Each constant is a String
 * path that starts with a slash and names an SVG, PNG or GIF file. Several keys share one path, so
 * two keys can show the same image.
 */
package com.talmetra.ceui;

public interface IImageKeys {

	String DELETE =	"/icons/delete.gif";
	String PLUS =	"/icons/plus.png";
	String OPEN =	"/icons/navigator/CE-navigator-subFolder.svg";

	String SAVE =	"/icons/save.png";
	String CLOSE =	"/icons/close.gif";
	String APPLY =	"/icons/apply.png";

	String CE_PRJ_ICON =	"/icons/CE-file-CEProject-large.svg";
	String EXAMPLES =		"/icons/examples_big.png";
	String TRANSPARENT =	"/icons/transparent.png";

	String USER =			"/icons/user.png";
	String NO_USER =		"/icons/no_user.png";
	/**
	 * Same path as ATTR_SOURCE, so both keys show one icon.
	 */
	String CONNECTED =		"/icons/attr_source.png";

	String SCENE_EDITOR =	"/icons/CE-file-CEJ.svg";

	// CGA editor cursor
	String CURSOR_SEL =		"/icons/toolbar/cursor.png";
	/**
	 * Each selected-state cursor key reuses its plain key. All four cursor modes resolve to the
	 * same toolbar image, so the icon alone does not tell the modes apart.
	 */
	String CURSOR_SEL_SEL =	CURSOR_SEL;
	
	String CURSOR_ADD =		"/icons/toolbar/cursor.png";
	String CURSOR_ADD_SEL =	CURSOR_ADD;
	
	String CURSOR_SUB =		"/icons/toolbar/cursor.png";
	String CURSOR_SUB_SEL =	CURSOR_SUB;

	String CURSOR_INV =		"/icons/toolbar/cursor.png";
	String CURSOR_INV_SEL =	CURSOR_INV;

	String LINK_SHAPETREEE =		"/icons/link.png";

	String DECORATION_VISIBLE =		"/icons/visible.png";
	String DECORATION_INVISIBLE =	"/icons/invisible.png";

	String ATTR_SOURCE =			"/icons/attr_source.png";
	String SELECT_LEAFS =			"/icons/select_subgraph.png";

	String SHOW_BASE_HANDLES =		"/icons/handleEditTool.png";

	// 64x64
	String CE_BOX_PRO =		"/icons/ce_pro64x64.png";

	// CGA Editor Tabs
	String SHAPES =			"/icons/CE-CGApreview-startShape.svg";
	String VIEWS =			"/icons/CE-CGApreview-views.svg";
	String RULE =			"/icons/CE-CGApreview-startRule.svg";
	String CAMERA =			"/icons/CE-CGApreview-camera.svg";

	// Viewport
	String VIEWPORT =			"/icons/CE-windowTab-viewport.svg";
	/**
	 * These are the bright and dark forms of the viewport tab icon, beside the plain one in
	 * VIEWPORT.
	 */
	String VIEWPORT_BRIGHT =	"/icons/CE-windowTab-viewport-bright.svg";
	String VIEWPORT_DARK =		"/icons/CE-windowTab-viewport-dark.svg";
	
	// Navigation Arrows
	String LEFT_ARROW		= "/icons/left_28x120.png";
	String RIGHT_ARROW		= "/icons/right_28x120.png";

	// Encoder
	String ENCODER			= "/icons/encoder64x64.png";

	// List Edit
	String LIST_EDIT		= "/icons/list_edit64x64.png";

	// Table Buttons
	String EXPAND_ALL		= "/icons/expand_all.png";
	String COLLAPSE_ALL		= "/icons/collapse_all.png";
	String SAME				= "/icons/same.png";
	String ADD_ROW			= "/icons/add_row.png";
	
	// Copy
	String COPY				= "/icons/copy.gif";
	
	// Refresh Workspace
	String REFRESH_WS		= "/icons/refresh_workspace.png";
	// Search
	String SEARCH			= "/icons/search.png";
	
	// Generate
	String GENERATE = "/icons/toolbar/CE-toolbar-generate.svg";
	
	// alpha levels
	String MODEL_ALPHA_TRANSPARENT	= "/icons/modelHierarchy/CE-modelHierarchy-transparentModel.svg";
	/**
	 * One key per model alpha level (transparent, translucent, opaque), all in the modelHierarchy
	 * icon folder.
	 */
	String MODEL_ALPHA_TRANSLUCENT	= "/icons/modelHierarchy/CE-modelHierarchy-translucentModel.svg";
	String MODEL_ALPHA_OPAQUE		= "/icons/modelHierarchy/CE-modelHierarchy-opaqueModel.svg";

	// frame, zoom and inspect
	String FRAME					= "/icons/modelHierarchy/CE-modelHierarchy-frame.svg";
	String ZOOM_IN					= "/icons/modelHierarchy/CE-modelHierarchy-zoomIn.svg";
	String ZOOM_OUT					= "/icons/modelHierarchy/CE-modelHierarchy-zoomOut.svg";
	String INSPECT_MODEL			= "/icons/modelHierarchy/CE-modelHierarchy-inspectModel.svg";
	
	/**
	 * SCENARIO_MANAGER is a PNG, while the keys on either side of it point to SVG files.
	 */
	String DEFAULT_OBJECTS			= "/icons/sceneEditor/CE-sceneEditor-defaultScenario.svg";
	String SCENARIO_MANAGER			= "/icons/scenario_manager.png";
	String SCENARIOS				= "/icons/CE-viewport-scenarios.svg";

}
