/*
 * Maps each enum constant to a user-facing text, looked up by the constant's name in a properties
 * bundle for the default locale under the /OSGI-INF/l10n/ folder. The bundle is loaded once by
 * getBundle during class initialization and kept in RESOURCE_BUNDLE, which both value methods
 * read. If loading fails, that field stays null. value() returns the stored text as is, while
 * value(Object...) treats it as a MessageFormat pattern and fills in the arguments. When the
 * bundle or the key is absent, both methods pass the constant name to I18Ncaf.flagText instead of
 * throwing.
 */
package com.talmetra.ceui;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

/**
 * The constants are lookup keys. value() uses toString(), which this enum does not override, so
 * each key equals the constant's name exactly, with case and underscores included. Renaming a
 * constant therefore also requires renaming its bundle entry. Otherwise the lookup misses and
 * returns the flagText result for the name.
 */
public enum I18N
{

	WARNING,
	
	CANNOT_MAP_MOUSE_CURSOR_TO_TERRAIN_OR_X_Z_PLANE_TRY_TO_ADJUST_CAMERA,
	
	DON_T_SHOW_THIS_MESSAGE_AGAIN,
	
	RESOLVING_SELECTION_FOR_EXPORT,
	
	NO_OPEN_SCENE_PLEASE_OPEN_A_AppName_APP_NAME_SCENE_FIRST,
		
	/**
	 * Names like this one spell out expressions, but nothing here evaluates them. Any variable
	 * part of the text must come from the bundle pattern and the arguments passed to
	 * value(Object...).
	 */
	CURRENT_SELECTION_IS_NOT_VALID_SELECT_SOME_type_getExportName_OBJECTS_FIRST,

	DELIMITING_CHARACTER,

	NUM_MATERIALS,
	
	PRESET,
	
	PROJECT_FOLDER,
	
	FILE_NAME,

	COORDINATE_SYSTEM,
	
	AppName_APP_NAME_WAS_UNABLE_TO_CONNECT_TO_THE_WEB_THIS_ERROR_HAPPENS_IF_YOU_ARE_NOT_CONNECTED_TO_THE_INTERNET_OR_ACCESS_THE_WEB_THROUGH_A_PROXY_SERVER_PLEASE_CONTACT_SUPPORT_IN_ORDER_TO_CONFIGURE_A_PROXY_SERVER,
	
	OPEN_WORKSPACE_FILE_,
	
	SCENE_COORDINATE_SYSTEM,
	
	SHOW_HANDLES,
	
	HANDLES,
	
	SETTINGS_FOR_CEModelProvider_getDefault_getFile_model_getName,
	
	NO_OPEN_SCENE_CHANGES_WILL_HAVE_NO_EFFECT,
	
	DUPLICATE,
	
	group_getLabel_DUPLICATE,
	
	PASTE,
	
	_PASTE,
	
	EDIT_sets_getSetsLabel,
	
	REMOVE,
	
	UP,
	
	DOWN,
	
	CURVES_AUTO_SMOOTH,
	
	ALIGN_SHAPES,
	
	SELECT_CONTINUOUS_GRAPH_OBJECTS,
	
	SHOW_TOOLBAR,
	
	HIDE_TOOLBAR,
	
	NEW_GROUP,
	
	NEW_GRAPH,
	
	NEW_SHAPES,

	NEW_STATIC_MODELS,
	
	MERGE_LAYERS,
	
	CANNOT_MERGE_TERRAIN_LAYERS,
	
	BEFORE,
	
	AFTER,
	
	MAKE_NAMES_OF_SELECTED_OBJECTS_UNIQUE,
	
	APPLY,
	
	CLOSE,
	
	ASSIGN_RULE_FILE,
	
	THE_RULE_FILE_ruleFile_getName_CONTAINS_ERRORS_CHECK_THE_PROBLEMS_VIEW,
	
	IMPORT_ZIPPED_PROJECT_INTO_WORKSPACE,
	
	IMPORT_LINK_PROJECT_FOLDER_INTO_WORKSPACE,
	
	ARCHIVE,
	
	DIRECTORY,
	
	THE_CURRENT_SELECTION_CONTAINS_COMPONENTS_WHICH_WILL_NOT_BE_INCLUDED_IN_THE_SELECTION_SET_NOTE_THAT_SELECTION_SETS_ONLY_CONSIST_OF_GRAPH_OBJECTS_SHAPES_AND_MODELS_DO_YOU_WANT_TO_OMIT_THE_COMPONENTS_AND_SAVE_THE_SELECTION_SET_ANYWAY,

	DON_T_SHOW_THIS_MESSAGE_AGAIN_SAVE_ANYWAY_IN_FUTURE,
	
	SEARCH_FOR_LAYERS_OBJECTS_OR_ATTRIBUTES,
	
	/**
	 * Only value(Object...) substitutes arguments. Calling value() on a key whose bundle text
	 * holds {n} placeholders returns those placeholders unreplaced.
	 */
	FOUND_matchingNamesCount_matchingOIDCount_matchingUUIDCount_matchingSubObjectIDCount_matchingAttributeNameCount_matchingAttributeValueCount_OBJECT,
	
	_WITH_MATCHING_NAMES,
	
	_WITH_MATCHING_NAME,
	
	_WITH_MATCHING_OIDS,
	
	_WITH_MATCHING_OID,
	
	_WITH_MATCHING_UUIDS,
	
	_WITH_MATCHING_UUID,

	_WITH_MATCHING_SUBUUIDS,
	
	_WITH_MATCHING_SUBUUID,

	_WITH_MATCHING_ATTRIBUTES,
	
	_WITH_MATCHING_ATTRIBUTE,
	
	_WITH_MATCHING_VALUES,

	_WITH_MATCHING_VALUE,

	CLOSE_THIS_DIALOG,

	SET_COLOR,

	LOCK_UNLOCK,

	SET_VISIBILITY,

	COLUMN_1,

	SELECT_COLOR,

	UNNAMED_PROJECT,
	
	REGENERATE_SAVED_MODELS,
	
	THE_SCENE_EditorUtilities_getIFile_editor_getName_CONTAINS_derivables_size_GENERATED_MODELS_WOULD_YOU_LIKE_TO_RE_GENERATE_THESE_MODELS,
	
	YES,
	
	NO,
	
	LOADING_file_getName_,
	
	INFO,
	
	SCENE,
	
	SAVE_SCENE,
	
	CLIPBOARD,
	
	SAVE_AS_,
	
	APPLY_TO_ALL_SELECTED_SHAPES,
	
	APPLY_ONLY_TO_SHAPES_WITH_INVALID_START_RULE,
	
	ALL_OF_THE_SELECTED_SHAPES_HAVE_ALREADY_A_VALID_START_RULE,
	
	NONE_OF_THE_SELECTED_SHAPES_HAS_A_VALID_START_RULE,
	
	SOME_OF_THE_SELECTED_SHAPES_HAVE_ALREADY_A_VALID_START_RULE,
	
	THE_SELECTED_SHAPE_HAS_ALREADY_A_VALID_START_RULE,
	
	THE_SELECTED_SHAPE_DOES_NOT_HAVE_A_VALID_START_RULE,
	
	ATTRIBUTE_CONNECTION_EDITOR,
	
	SELECT_SOURCE_FOR_ATTRIBUTE_row_getName,
	
	OBJECT_ATTRIBUTE_selectionHasObjectAttrs_ClassUtilities_EMPTY_String_NONE_WITH_NAME_row_getName,
	
	NONE_,
	
	SHAPE_PARAMETER_selectionHasShapeAttrs_ClassUtilities_EMPTY_String_NONE_WITH_NAME_row_getName,
	
	LAYER_ATTRIBUTE,
	
	SELECT_LAYER,
	
	SELECT_SOURCE,
	
	YOU_ARE_RE_CONNECTING_AN_EXISTING_LAYER_ATTRIBUTE_WHICH_MIGHT_AFFECT_OTHER_OBJECTS,
	
	TIP_SELECT_LAYER_IN_THE_SCENE_EDITOR_TO_EDIT_THE_ATTRIBUTE_MAPPING_IN_THE_INSPECTOR,
	
	SET_LAYER_ATTRIBUTE,
	
	MAP_CHANNEL,
	
	EXPRESSION,
	
	OBJECT_ATTRIBUTE,
	
	SET_START_RULE,
	
	SELECT_A_RULE_FROM_N,
	
	RULE,
	
	SKIP,
	
	SELECT_INITIAL_SHAPE,
	
	SELECT_INITIAL_SHAPE_ruleFile_null_FOR_N_ruleFile_getName,
	
	FOR_N_ruleFile_getName,
	
	SHAPE,
	
	EDIT_LIST_,
	
	EDIT_TABLE_,
	
	ADD_NEW_OBJECT_ATTRIBUTE_,
	
	MATERIAL,
	
	PATH,
	
	SELECT_TEXTURE,
	
	EDIT_this_editArray_LIST_arrayType_toString_TABLE,
	
	LIST_arrayType_toString_,
	
	TABLE,
	
	EXPAND_ALL,
	
	COLLAPSE_ALL,
	
	REPLICATE_ATTRIBUTES_OF_SELECTED_SHAPE,
	
	ADD_ONE_LINE,
	
	DUPLICATE_ONE_LINE,
	
	DELETE_ONE_LINE,
	
	VALUE_OF_LEAD_SELECTION_SHOWN_ONLY,
	
	STYLE_MANAGER,
	
	WITH_USER_ATTRIBUTES,
	
	WITHOUT_USER_ATTRIBUTES,
	
	SCROLL_VIEW,
	
	TILES_VIEW,
	
	VIEWS,
	
	CREATE_AND_APPLY_NEW_STYLE,
	
	STYLE_NAME,
	
	NAME_CAN_NOT_BE_EMPTY,
	
	STYLE_DOES_ALREADY_EXIST,
	
	MYSTYLE,
	
	BASED_ON,
	
	baseStyles_i_STYLE,
	
	DESCRIPTION,
	
	DO_YOU_REALLY_WANT_TO_DELETE_THE_STYLE_style,
	
	GENERATING_STYLES_,
	
	ATTRIBUTES,
	
	CHOOSE_START_RULE,
	
	ADD_NEW_STYLE_,
	
	PREVIEW_SELECT_STYLES_,
	
	imp_getName_IMPORTED_BY_attributeList_getCompilationUnit_getParentRuleFile_imp_getName,
	
	OBJECT,
	
	SOURCE,
	
	VALUE,
	
	OBJECTS_,
	
	OBJECT_index_Math_min_nbOfElements_index_10,
	
	CHOOSE_DIRECTORY,
	
	PREVIOUS_title_title_endsWith_SETTINGS_SETTINGS,
	
	SETTINGS,
	
	_SETTINGS,
	
	CHOOSE_FILE,
	
	SELECT_RULE_FILE,
	
	FILE,
	
	NO_START_RULE_FOUND_IN_suffix,
	
	NO_START_RULE_FOUND_IN_suffix_VERIFY_THE_RULE_FILE,
	
	MOVE_TOOL,
	
	SET_CURVE,
	
	LOAD_MORE,
	
	WORKSPACE_ONLY,
	
	ALL_TYPES,
	
	SCENES,
	
	RULES,
	
	SCENE_LAYERS,
	
	IMAGES,
	
	_3D_MODELS,
	
	PYTHON_SCRIPTS,
	
	GIS_CAD_DATA,
	
	_360_VR_EXPERIENCES,
	
	ZOOM_IN,
	
	ZOOM_OUT,
	
	COLLAPSE_OTHERS,
	
	NO_SCENE,
	
	OPENGL_VERSION,
	
	AppName_APP_NAME_REQUIRES_AT_LEAST_OPENGL_4_1_YOUR_CURRENT_VERSION_OPENGL_C3DGLVersion_versionMajor_C3DGLVersion_versionMinor_C3DGLVersion_versionMinorBis_C3DGLVersion_vendor_C3DGLVersion_renderer_IS_NOT_SUPPORTED_PLEASE_UPDATE_YOUR_DRIVERS_OR_CONTACT_SUPPORT,
	
	EXIT_AppName_APP_NAME,
	
	PLEASE_CREATE_A_NEW_SCENE_BEFORE_IMPORTING_RESOURCES,
	
	THE_FILE_files_get_0_COULD_NOT_BE_DIRECTLY_IMPORTED_INTO_THE_SCENE_PLEASE_IMPORT_IT_INTO_THE_WORKSPACE_FIRST,
	
	DRAG_AND_DROP_FAILED,
	
	AppName_APP_NAME_SCENE,
	
	THIS_WIZARD_CREATES_A_NEW_AppName_APP_NAME_SCENE_FILE,
	
	SELECT_SCENES_FOLDER,
	
	CREATE_A_PROJECT_BEFORE_CREATING_A_SCENE,
	
	PROJECT_FOLDER_MUST_BE_SPECIFIED,
	
	PROJECT_FOLDER_MUST_EXIST,
	
	PROJECT_FOLDER_MUST_BE_WRITABLE,
	
	FILE_NAME_MUST_BE_SPECIFIED,
	
	FILE_NAME_MUST_BE_VALID,
	
	FILE_EXTENSION_MUST_BE_CEModelProvider_CEJ,
	
	SCENES_SHOULD_BE_PLACED_IN_THE_PROJECT_SCENES_FOLDER,
	
	ERROR_V2,
	
	CREATING_sceneFileName,
	
	FOLDER_containerName_IS_INVALID,
	
	UNABLE_TO_CREATE_containerName_t_getClass_getName_t_getMessage,

	OPENING_FILE_FOR_EDITING_,
	
	NAME_YOUR_NEW_AppName_APP_NAME_PROJECT,
	
	THE_BATCH_EXPORT_WAS_SUCCESSFULLY_FINALIZED,
	
	THE_BATCH_EXPORT_COMPLETED_BUT_AT_LEAST_ONE_ERROR_OCCURRED_SEE_EXPORT_LOGFILE_FOR_DETAILED_ERROR_INFORMATION,
	
	FILTERING_SELECTION_FOR_MODELS_,
	
	FILTERING_SELECTION_FOR_TERRAIN_LAYERS_,
	
	RUN_GRAPH_CLEANUP_TOOL_AFTER_IMPORT,
	
	RUN_GENERATE_BRIDGES_TOOL_AFTER_IMPORT,
	
	RUN_SIMPLIFY_GRAPH_TOOL_AFTER_IMPORT,
	
	CREATE_STREET_INTERSECTION_SHAPES_FROM_GRAPH,
	
	ALIGN_SHAPES_TO_TERRAIN,
	
	ALIGN_GRAPH_TO_TERRAIN,
	
	UNCHECK_TO_IMPORT_AS_STATIC_SHAPE_WHERE_RULES_CAN_BE_ASSIGNED_AND_APPLIED,
	
	UNCHECK_TO_IMPORT_THE_SHAPE_AS_IS_INSTEAD_OF_ALIGNING_IT_TO_THE_TERRAIN,
	
	PREVIOUS_EXPORT_SETTINGS,
	
	EXPORT,
	
	CURRENT_SELECTION_getWizard_getSelection_getDescription,
	
	curPage_getTitle_PER_LAYER_OPTIONS,
	
	EXPORT_PER_LAYER_SETTINGS,
	
	PREVIOUS_MODEL_EXPORT_FORMAT,
	
	CHOOSE_FORMAT_FOR_type_getDescription,
	
	EXPORT_WARNING,
	
	INVALID_PRESET_NAME,
	
	NAME_name_IS_NOT_VALID_ALLOWED_CHARACTERS_ARE_A_Z_A_Z_0_9_AND_WHITESPACE,
	
	CANNOT_DELETE,
	
	SELECTED_PRESET_CANNOT_BE_DELETED_OR_HAS_ALREADY_BEEN_DELETED,
	
	APPLY_PRESET,
	
	SAVE_PRESET,
	
	DELETE_PRESET,
	
	PREVIOUS_IMPORT_SETTINGS,
	
	THERE_WAS_AN_EXCEPTION_WHILE_COMPUTING_THE_OFFSET_OF_THE_OBJECTS_TRY_TO_CHANGE_THE_IMPORT_SETTINGS_SEE_LOG_FOR_DETAILS_N,
	
	THE_COMPUTED_OFFSET_COORDINATES_INCLUDE_INVALID_VALUES_NAN_AND_OR_INFINITE_VALUES_TRY_TO_CHANGE_THE_IMPORT_SETTINGS_OFFSET_IS_RESET_TO_0_N,
	
	THE_COORDINATES_OF_THE_IMPORTED_OBJECTS_CONTAIN_INVALID_VALUES_NAN_AND_OR_INFINITE_VALUES_IT_IS_RECOMMENDED_TO_CHANGE_THE_IMPORT_SETTINGS_DO_YOU_WANT_TO_IMPORT_ANYWAY,
	
	IMPORT_ANYWAY,
	
	DO_NOT_IMPORT,
	
	IMPORT_A_formatName_FILE_FROM_THE_LOCAL_FILE_SYSTEM_INTO_THE_SCENE,
	
	CANNOT_CREATE_IMPORT_WIZARD_PAGE_e_getLocalizedMessage,
	
	CREATING_PROJECT_,
	
	DOWNLOAD_TUTORIALS_AND_EXAMPLES,
	
	PLEASE_WAIT_DOWNLOADING_EXAMPLES_,
	
	LOADING_INFO_FOR_currentNode_p,
	
	COULD_NOT_DOWNLOAD_LIST_OF_TUTORIALS_AND_EXAMPLES,
	
	CLICK_ON_A_DOWNLOAD_PACKAGE_BELOW_TO_SEE_ADDITIONAL_INFORMATION,
	
	DOWNLOADING_TUTORIALS_AND_EXAMPLES_,
	
	DOWNLOADING_n_getLabel_,
	
	INSTALLING_n_getLabel_,

	CHECKING_structureProvider_getLabel_entry,
	
	pathString_ALREADY_EXISTS_WOULD_YOU_LIKE_TO_OVERWRITE_IT,
	
	OVERWRITE_path_lastSegment_IN_FOLDER_path_removeLastSegments_1_toOSString,
	
	QUESTION,
	
	PREVIOUS_cleanupTitle_title_SETTINGS_previousSettingsKeyPostfix_null_previousSettingsKeyPostfix_ClassUtilities_EMPTY_String,
	
	UNDO,
	
	MULTIPLE_FILES, 
    
    CHOOSE_, 
    
    ENTER_AT_LEAST_ONE_CHARACTER, 
    
    ENTER_THE_NAME_OF_THE_NEW_VARIANT, 
    
    VARIANT_variants_findUnusedVariantBit,
    
    ENTER_THE_NEW_VARIANT_NAME, 
    
    MOVE_UP, 
    
    MOVE_DOWN, 
    
    TRANSPARENT_MODEL, 
    
    TRANSLUCENT_MODEL, 
    
    OPAQUE_MODEL, 
    
    INSPECT_MODEL, 
    
    RESET_USER_ATTRIBUTES, 
    
    RESET_LOCAL_EDITS_, 
    
    RESET_ALL_ATTRIBUTES, 
    
    RESET_USER_ATTRIBUTES_OF_attributeList_toString, 
    
    RESET_ALL_ATTRIBUTES_OF_attributeList_toString,
    
    SHOW_IN_NAVIGATOR,
    
    ACTIVE_SCENARIO,

    SCENARIO_MANAGER,

    NEW_,

    NEW_SCENARIO,

    DUPLICATE_,

    DUPLICATE_SCENARIO,

    CLONE_,

    CLONE_SCENARIO,

    DELETE,

    RENAME_SCENARIO,

    COPY_TO_getVariant_getName,

    MOVE_TO_getVariant_getName,

    MOVE_TO_NEW_SCENARIO,

    COPY_TO_NEW_SCENARIO,

    DOWNLOADING,

    CREATING_PROJECTS_,

    NO_SCENARIO,

    NAME,

    ID,

    PRESET_NAME_CANNOT_BE_EMPTY_OR_WHITESPACES_ONLY,

    RESET_HIGHLIGHTED_LOCAL_EDITS,

    RESET_ALL_LOCAL_EDITS,

    EDIT_,

    SCENARIO,

    SCENARIOS,

    EDIT_SCENARIOS,

    ID_ALREADY_TAKEN_BY_VARIANT,

    COPYRIGHT, 

    INSTALL_DETAILS, 

    REFRESH_WORKSPACE, 

    NEW_ANALYSES,

    _MULTIPLE_SELECTED,

    TILE_LAYERS,

    OPEN_SCENARIO_MANAGER,

    CREATE_BLOCK_LOT_SHAPES_FROM_GRAPH,

    ADD_NEW_SCENARIO_,

    ADD_NEW_SCENARIO,

    COLOR,

    MIRROR,

    DELETE_SCENARIO,
    
    MOVE_SCENARIO,
    
    ASSIGN_RULE_FILE_AND_START_RULE,
    
    DEPRECATED_FUNCTION,
    
    USE_INSTEAD,
    
    DEFAULT_STYLE,
    
    FINISHING_,
    
    DOWNLOADING_LIST_OF_TUTORIALS_AND_EXAMPLES,
	UPDATE_ESRI_LIB_AND_WEBSTYLES_,
    
	WORKSPACE_VERSION,
    
	PACKAGE_NAME,
    
	ALREADY_INSTALLED,
	
	NEW_VERSION_OFFLINE,
    
	NEW_VERSION_ONLINE,
    
	SELECT_UNSELECT_ALL,
	
	SHOW_LATEST_ONLY,
    
	UPDATE,
	
	PREPARING_UPDATE,
	
	FINISHING_UPDATE,
	
	A_PROBLEM_OCCURED_WHILE_UPDATING,
	
	UPDATING_pkg_name,
	
	OLDER_VERSION, 

	FILE_ALREADY_EXISTS,

	DELETE_ROW,

	DUPLICATE_ROW_ABOVE,

	DUPLICATE_ROW_BELOW,

	INSERT_ROW_ABOVE,

	INSERT_ROW_BELOW,

	TRANSLATION,

	REFERENCE_SYSTEM,

	ROTATION,

	SNAP_TO_DISCRETE_ANGLES,

	SNAP_TO_AXES,

	SCALE,

	ACTIVATE_UNIFORM_SCALING,

	TOOL_OPTIONS,

	THERE_ARE_NO_TOOL_OPTIONS,

	SNAPPING_OPTION,
	
	RULE_FILE_NOT_FOUND,
	
	RULE_FILE_CONTAINS_ERRORS,
	
	START_RULE_DOES_NOT_EXIST,
	
	IMPORTED_RULE_FILE_DOES_NOT_EXIST,
	
	NOT_A_VALID_RULE_FILE,
	
	CHANGE_SELECTION,
	
	SAVE_SELECTION,
	
	EDIT_SELECTION_SETS,
	
	SELECTION_SETS,
	
	ADD,
	
	SELECTION_MODE,
	
	REPLACE,
	
	SUBTRACT,
	
	INVERT,
	
	UNDO_CRS_TOOL,
	
	UNDO_ENTER_REPOSITION,
	
	ADJUST_POSITION_AND_ORIENTATION,
	
	TRANSFORM_INDIVIDUALLY,
	
	TRANSFORM_INDIVIDUALLY_TOOLTIP,
	
	ADD_UPDATE_sets_getSetLabel,
	
	UPDATE_EXISTING_sets_getSetLabel,
	
	ADD_AS_NEW_sets_getSetLabel,
	
	NAME_,
	
	RENAME2_,
	
	SAVE_CRS_AS_,
	
	EDIT_CRSS_,
	
	RETRIEVE_CRS,
	
	LAYER_TYPE,
	
	DEFAULT_LAYER,
	
	SCENARIO_LAYER,
	
	SHOW_DEFAULT_LAYERS,
	
	TEMPORARY,
	
	NO_SHAPE,
	
	PASTE_RULE_ATTRIBUTES,
	
	PASTE_OBJECT_ATTRIBUTES,
	
	DROP_RULE_FILE,
	
	LOADING_NAVIGATOR_INPUT,
	
	EDIT,
	
	EDIT_ATTRIBUTES,
	
	X_VALUE,
	
	Y_VALUE,
	
	Z_VALUE,
	
	FONTS___,
	
	SOME_EDITORS___,
	
	MISSING_UNREAL_PREREQUISITES,
	
	CITYENGINE_THEME,
	
	A_RESTART_IS_REQUIRED,
	
	DO_YOU_WANT_TO_RESTART_CE,
	
	/**
	 * The lone semicolon closes the constant list so the field and methods below can follow; the
	 * trailing comma after the last constant is allowed by the language.
	 */
	;
    
    
    /**
     * Set once when the enum class is first initialized, using the default locale at that moment,
     * so later changes to Locale.getDefault() do not reload it. Null means loading failed, and
     * both value methods check for that before each lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = getBundle();


    /** @return the current bundle, or null if it could not be loaded */
    static ResourceBundle getBundle()
    {
        try
        {
            // The standard lookup walks candidate locales from most to least specific. For
            // example, for de_CH it tries I18N_de_CH, then I18N_de, then the base I18N, each under
            // the folder prefix added in toBundleName.
            return ResourceBundle.getBundle("I18N", 
                                            Locale.getDefault(),
                                            new ResourceBundle.Control() 
                                            {
                                            	@Override
                                            	public String toBundleName(String baseName, Locale locale) 
                                            	{
                                                         // The default naming appends the locale suffix to
                                                         // the base name, giving I18N_de_CH for de_CH or just
                                                         // I18N for the root locale.
                                                         String bundleName = super.toBundleName(baseName, locale);
                                                         // Prefixing the folder makes the properties lookup
                                                         // resolve /OSGI-INF/l10n/I18N_de_CH.properties
                                                         // rather than a top-level I18N_de_CH.properties. The
                                                         // prefix contains no dots, so the dot-to-slash
                                                         // conversion in toResourceName leaves it intact.
                                                         return new StringBuilder().append("/OSGI-INF/l10n/").append(bundleName).toString();
                                                 }
                                            } );
        }
        catch (Throwable e)
        {
            // Catching Throwable covers MissingResourceException, thrown when no candidate file
            // exists, so class initialization cannot fail here. The stack trace goes to standard
            // error. Returning null turns every later lookup into the flagText fallback rather
            // than an error.
            e.printStackTrace();
            return null;
        }
    }

    
    public String value()
    {
        // containsKey also searches parent bundles, so a key present only in the base I18N file
        // still resolves under a more specific locale. The check is needed because getString
        // throws MissingResourceException for an absent key.
        if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString()))
        	return I18Ncaf.flagText(toString());
        // The text is returned without MessageFormat processing, so single quotes and braces in
        // the bundle appear literally.
        return RESOURCE_BUNDLE.getString(toString());
    }


    /**
     * Replaces {0}, {1} and so on with args in order. For example, a pattern "Loading {0}" with
     * the argument "a.cej" yields "Loading a.cej". Extra arguments are ignored, and a placeholder
     * with no matching argument, such as {1} with one argument, stays in the result as literal
     * text.
     */
    public String value(Object... args)
    {
        // The same guard as in value() applies, so on a miss the arguments are dropped and only
        // the flagText result for the constant name is returned.
        if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString()))
        	return I18Ncaf.flagText(toString());
        // MessageFormat treats single quotes as quoting characters, so an apostrophe must be
        // doubled in bundle text read through this method, unlike text read through value().
        // Numeric arguments are formatted for the default format locale; for example, 1234 becomes
        // 1,234 in an English locale. Even with no arguments the text still passes through
        // MessageFormat, so the quoting rules apply.
        return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()) , args);
    }
    
    
}
