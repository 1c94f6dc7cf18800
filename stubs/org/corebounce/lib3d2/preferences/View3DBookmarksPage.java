// Stand-in for the host renderer's 3D view preference page, written from the plug-in's calls (only its type is used).
package org.corebounce.lib3d2.preferences;

public class View3DBookmarksPage {
}
