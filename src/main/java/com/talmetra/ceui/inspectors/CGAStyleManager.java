/*
 * Shows every style declared by a derivable's rule file side by side in one OpenGL canvas, each
 * style drawn in its own tile, either as a grid or as a horizontally scrolling strip of
 * client-wide tiles. initLists collects the styles and fills one shared generate context with each
 * style's attributes, and refreshUI must follow it to create one derivation context per style and
 * start a GenerateJob. That job calls back through addModel per tile index and through
 * generateEnd, which hands the contexts to the native renderer on the SWT thread. Style3DView
 * renders tile by tile: preRender frames the tile and limits the visible objects to that tile's
 * context, and postRender draws titles, selection and per-style delete buttons. The dcs list
 * doubles as the lock shared by rendering, generation callbacks and disposal, while frameState
 * steps from 0 to 2 as generation finishes and the camera is framed.
 */
package com.talmetra.ceui.inspectors;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivable.Generate;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IPRTDelegate.ErrorHandling;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.MarkerLogContext;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.clients.ce.MegaString;
import com.esri.prt.clients.ce.NativeRender;
import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.Mode;
import com.esri.renderer.IRenderer.UnitOff;
import com.esri.renderer.IRenderer.UnitOn;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.VisibilityUtilities;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.EditModelAlphaCommand;
import com.talmetra.cga.CEModelGenerateContext;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.CGAAttributeList;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cga.IStartRuleProvider;
import com.talmetra.cga.PRTGenerateDelegate;
import com.talmetra.cga.UIDerivationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.opengl.GL4;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DContext.Flag;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.leaf.C3DQuad;
import org.corebounce.lib3d2.leaf.C3DSWTComposite;
import org.corebounce.lib3d2.leaf.C3DText;
import org.corebounce.lib3d2.leaf.C3DText.FontHandle;
import org.corebounce.lib3d2.leaf.C3DText.Size;
import org.corebounce.lib3d2.preferences.C3DJavaPreferences;
import org.corebounce.lib3d2.state.C3DLightState.TransparencyQuality;
import org.corebounce.lib3d2.trans.C3DScreenOriented;
import org.corebounce.lib3d2.ui.RenderModeActions;
import org.corebounce.lib3d2.ui.tools.BasicToolDispatcher;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.JobUtilities;
import org.corebounce.threads.RunnableContextJob;
import org.corebounce.ui.ContributionItemList;
import org.corebounce.ui.DropdownActionContributionItem;
import org.corebounce.ui.DropdownMenuAction;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.InputVerifiers;
import org.corebounce.ui.Managed;
import org.corebounce.ui.MenuCreator;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.IEventGrabber;
import org.corebounce.ui.hid.UIRectangle;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * CGAStyleManager Viewer
 * 
 * Displays the 3D Styles of the passed derivable
 */
@SuppressWarnings("restriction")
public class CGAStyleManager extends PRTGenerateDelegate<UIDerivationContext> implements SelectionListener, IEventGrabber, MouseListener {

  /**
   * Scene flags for the preview scene created in init: isolation, shadows, ambient occlusion,
   * back-face culling, info display, axes, compass, grid and gizmos are off, two-sided lighting is
   * on, and the camera does not animate.
   */
  private static final Flag[] DEFAULT_FLAGS = { Flag.ISOLATE_OFF, Flag.SHADOWS_OFF, Flag.SSAO_OFF, Flag.BACK_FACE_CULLING_OFF,
      Flag.TWOSIDEDLIGHTING_ON, Flag.INFO_DISPLAY_OFF,

      Flag.AXES_OFF, Flag.COMPASS_OFF, Flag.GRID_OFF, Flag.GIZMOS_OFF,

      Flag.DEFAULT_PREFERENCES_COLORS, Flag.DONT_ANIMATE_CAM,

      Flag.VIEW_SETTINGS_MENU_ON, Flag.SETTINGS_MENU_GROUP_SIMPLE_ON, Flag.SETTINGS_MENU_GROUP_DEV_ON };

  /**
   * Inset in pixels between a tile's cell and its framed background; preRender shrinks each side
   * by it, and preRenderBillboard uses it to locate the buttons.
   */
  protected static final int BORDER = 5;

  private static final String TX_USER = I18N.WITH_USER_ATTRIBUTES.value();

  private static final String TX_NO_USER = I18N.WITHOUT_USER_ATTRIBUTES.value();

  private static final String LIST = I18N.SCROLL_VIEW.value();

  private static final String TILES = I18N.TILES_VIEW.value();

  /**
   * Choices of the views dropdown; the first entry, the tile grid, is the fallback when the stored
   * preference names no known view.
   */
  static final String[] VIEWS = { TILES, LIST };

  /**
   * Preference key under which the chosen view name is stored and read back in the constructor.
   */
  private final static String PS_VIEW = "stylemanager.view";

  /**
   * Views that scroll horizontally with one client-wide tile per style; scroll, setSelection and
   * adaptWidgets act only while the current view is in this array.
   */
  private static final String[] HSCROLL = { LIST

  };

  final static Log log = Activator.getDefault().log;

  /**
   * Per-style error text indexed like styles and reallocated by initLists; postRender draws any
   * non-null entry in red under the tile title.
   */
  String[] errors;

  /**
   * Canvas that draws the styles as tiles: the base onscreen class calls preRender and postRender
   * once per tile index, and this class moves the GL viewport to that tile's cell between the
   * calls. While a tile is drawn, tmpSize holds the tile size so getWidth and getHeight report the
   * tile rather than the canvas; postRender restores the client size.
   */
  protected class Style3DView extends C3DOnscreen {

    /**
     * Tile columns and rows of the current layout, copied from getViewPort in preRender and used
     * by getAspectRatio.
     */
    private int xTiles = 1;

    private int yTiles = 1;

    /**
     * Pixel size of the current tile's cell, taken from the viewport slots in preRender.
     */
    UIVector tileSize = UIVector.fromSWT(16, 16);

    /**
     * Size reported by getWidth and getHeight: the tile size while a tile is drawn, the client
     * area size after postRender.
     */
    UIVector tmpSize = UIVector.fromSWT(16, 16);

    /**
     * Lower-left corner of the current cell in GL pixel coordinates, already shifted by the scroll
     * offset xOff.
     */
    UIVector viewport;

    /**
     * Quad reused for each tile's background, border and selection outline; preRender rewrites its
     * corners to the tile's pixel size every frame.
     */
    final C3DQuad tileRect = new C3DQuad(new float[][] { { -1, 1, 0 }, { -1, -1, 0 }, { 1, -1, 0 }, { 1, 1, 0 } }, true);

    /**
     * Wraps the 2D overlay drawing between its preRender and postRender calls; the tile quad
     * corners and text positions are given in pixels inside it.
     */
    final C3DScreenOriented billboard = new C3DScreenOriented("billboard", true, new C3DNode[0]);

    /**
     * Scratch array filled by getViewPort: x, y, width and height of a tile's cell, then the
     * column and row counts.
     */
    private int[] tmpViewPort = new int[6];

    public Style3DView(final Composite parent, final C3DRenderCore scene) {
      // The preference set is chosen by simpleMode, so simple and full managers keep separate
      // render settings.
      super(parent, SWT.H_SCROLL, scene, true, C3DJavaPreferences.get(simpleMode ? "sm_simple" : "sm_full"));

      getC3DContext().getCamera().setBit(16, false);

      // Set the billboard to exist in scene graph core
      // so that it may be rendered separate from the scene
      this.billboard.setUnit(CGAStyleManager.this.scene.getSceneGraphUnit());
    }

    /**
     * Reports the tile width while tiles are drawn, because preRender sets tmpSize to the tile
     * size, and the client width otherwise; scroll divides xOff by it to get a tile index.
     */
    @Override
    public float getWidth() {
      return this.tmpSize.getGL().x();
    }

    @Override
    public float getHeight() {
      return this.tmpSize.getGL().y();
    }

    /**
     * Aspect ratio for one tile: 1 while the canvas is too small, the whole client area in the
     * scrolling view, and otherwise one grid cell computed with integer division, so a 600 by 400
     * canvas split into 3 by 2 tiles gives 200 / 200 = 1.0.
     */
    @Override
    public float getAspectRatio() {
      if (viewportTooSmall())
        return 1;
      if (LIST.equals(view))
        return (float) clientArea.width / clientArea.height;
      return (float) (clientArea.width / xTiles) / (clientArea.height / yTiles);
    }

    /**
     * A client area under 11 pixels in either direction counts as too small; cursor2tile then
     * reports no tile and getAspectRatio falls back to 1.
     */
    @Override
    protected boolean viewportTooSmall() {
      if (clientArea.width < 11 || clientArea.height < 11)
        return true;
      return false;
    }

    @Override
    protected void preRender(final GL4 gl, final int index, final MatricesStack mvstack, final IImmutableState state) {
      final C3DContext c3D = getC3DContext();
      // A tile is active while the cursor is over it and the camera is not tumbling; active tiles
      // get a highlighted border, their description and their buttons.
      final boolean isActiveTile = index == cursor2tile() && !c3D.isTumbling();
      c3D.light.transparencyQuality = TransparencyQuality.HIGH;
      // Automatic clearing is off because all tiles share one framebuffer; clearing per tile would
      // erase the tiles drawn before it, so the clear happens once for tile 0 below.
      c3D.autoGlClear = false;
      getViewPort(index, tmpViewPort);

      // Adding xOff, which is zero or negative, shifts the strip of tiles left in the scrolling
      // view; cursor2tile subtracts it again when hit-testing.
      this.viewport = UIVector.fromSWT(tmpViewPort[0] + xOff, tmpViewPort[1]);
      this.tileSize = UIVector.fromSWT(tmpViewPort[2], tmpViewPort[3]);
      // From here until postRender resets it, getWidth and getHeight report the tile size, which
      // the tileRect corners below rely on.
      this.tmpSize = tileSize;
      this.xTiles = tmpViewPort[4];
      this.yTiles = tmpViewPort[5];

      // Framing rectangle is the cell inset by BORDER on every side, so a cell at (0, 200) of size
      // 200 becomes (5, 205) of size 190.
      final UIVector view2height = UIVector.fromSWT(BORDER, BORDER);
      c3D.setViewport(gl, new UIRectangle(this.viewport.add(view2height), this.tileSize.sub(view2height.mul(2))));

      // Clear color and depth only before the first tile of each frame, using the theme
      // background.
      if (index == 0) {
        final C3DColor cb = C3DColor.getThemeBackground();
        c3D.getRenderer().clearColor(cb.getRed(), cb.getGreen(), cb.getBlue(), cb.getAlpha());
        c3D.getRenderer().clearDepth(1.0f);
      }

      this.billboard.preRender(gl, c3D, mvstack, state);

      // Depth test off so the flat background and border are drawn regardless of stored depth.
      final IImmutableState noDepthState = c3D.getRenderer().setUnitOff(state, UnitOff.DEPTH_TEST);

      final float w = getWidth();
      final float h = getHeight();
      final float z = 0f;

      // Corners sit one pixel inside the tile so the wireframe border drawn from them stays
      // visible at the edges.
      this.tileRect.setPoint(0, 1, 1, z);
      this.tileRect.setPoint(1, 1, h - 1, z);
      this.tileRect.setPoint(2, w - 1, h - 1, z);
      this.tileRect.setPoint(3, w - 1, 1, z);

      // Fill with the context background color; the same quad is drawn again as wireframe for the
      // border.
      IImmutableState newState = c3D.backgroundColor.iStateColor3(c3D.getRenderer(), noDepthState);

      // draw tile background
      this.tileRect.setWireframe(false);
      final IImmutableState newState2 = c3D.getRenderer().setUiMode(newState, Mode.M_SHADED);
      this.tileRect.renderNode(gl, c3D, mvstack, newState2);

      // draw tile border
      this.tileRect.setWireframe(true);

      // The highlight border color is used only in full mode and only for the active tile.
      if (simpleMode || !isActiveTile) {
        newState = C3DColor.getThemeBorderColor().iStateColor3(c3D.getRenderer(), noDepthState);
      } else {
        newState = C3DColor.getThemeText2Color().iStateColor3(c3D.getRenderer(), noDepthState);
      }

      this.tileRect.renderNode(gl, c3D, mvstack, newState);

      this.billboard.postRender(gl, c3D, mvstack, newState);

      // Model content is drawn in a viewport inset 6 pixels, one more than the frame, so geometry
      // stays inside the drawn border.
      final UIVector tileIndent = UIVector.fromSWT(6, 6);

      c3D.setViewport(gl, new UIRectangle(this.viewport.add(tileIndent), this.tileSize.sub(tileIndent.mul(2))));

      preRenderInternal(c3D, index, this.tileSize);
    }

    /**
     * Fills port with the cell of tile index and the grid dimensions. In the scrolling view each
     * tile is a client-sized cell placed index widths to the right, in one row of numRender
     * columns. In the tile view the layout is computed once and cached in viewports until resize
     * or refreshUI clears it; the cache holds the column and row counts followed by four ints per
     * cell.
     */
    private void getViewPort(final int index, final int[] port) {
      if (LIST.equals(view)) {
        port[0] = index * clientArea.width;
        port[1] = 0;
        port[2] = clientArea.width;
        port[3] = clientArea.height;
        port[4] = numRender;
        port[5] = 1;
        return;
      }
      if (viewports == null) {
        final int num = numRender;
        final float w = clientArea.width;
        final float h = clientArea.height;
        int xTiles = 0, yTiles = 0;
        float diff = Float.MAX_VALUE;
        // choose the row count whose tiles come closest to a square
        for (int y = num + 1; --y >= 1;) {
          // Row counts are tried from num down to 1 and the first local minimum is kept, stopping
          // at the first count that does worse. For 5 styles on 600 by 400: 5 rows of 1 give cell
          // ratio 7.5, 4 rows of 2 give 3, 3 rows of 2 give 2.25, 2 rows of 3 give exactly 1, and
          // 1 row of 5 gives 0.3, which is worse, so 3 columns win.
          final float x = (int) Math.ceil((float) num / y);
          final float temp = Math.abs(1 - (w / x) / (h / y));
          if (temp < diff) {
            xTiles = (int) x;
            yTiles = y;
            diff = temp;
          } else {
            break;
          }
        }
        // Rows are recomputed from the chosen columns as ceil(num / xTiles), so 5 styles in 3
        // columns need 2 rows, leaving one cell empty.
        yTiles = (num + (xTiles - 1)) / xTiles;
        // Two header ints plus four per cell, 3 * 2 * 4 + 2 = 26 for the example above.
        viewports = new int[xTiles * yTiles * 4 + 2];
        int k = 0;
        viewports[k++] = xTiles;
        viewports[k++] = yTiles;
        // Cell sizes are truncated to whole pixels when stored, so a remainder of the client width
        // or height can stay uncovered.
        final float tileWidth = w / xTiles;
        final float tileHeight = h / yTiles;

        // Rows are filled from the top: GL y grows upward, so tile 0 lands in the top-left cell
        // and later tiles run left to right, then downward.
        for (int y = yTiles; --y >= 0;) {
          for (int x = 0; x < xTiles; x++) {
            viewports[k++] = (int) (x * tileWidth);
            viewports[k++] = (int) (y * tileHeight);
            viewports[k++] = (int) tileWidth;
            viewports[k++] = (int) tileHeight;
          }
        }
      }
      // Cell data for tile index starts after the two header ints, at index * 4 + 2.
      port[0] = viewports[index * 4 + 2];
      port[1] = viewports[index * 4 + 3];
      port[2] = viewports[index * 4 + 4];
      port[3] = viewports[index * 4 + 5];
      port[4] = viewports[0];
      port[5] = viewports[1];
    }

    @Override
    protected void postRender(final GL4 gl, final int index, final MatricesStack mvstack, final IImmutableState state) {
      final C3DContext c3D = getC3DContext();
      final UIVector indent = UIVector.fromSWT(6, 6);

      c3D.setViewport(gl, new UIRectangle(this.viewport.add(indent), this.tileSize.sub(indent.mul(2))));

      final boolean isActiveTile = index == cursor2tile() && !c3D.isTumbling();

      // Render the title
      this.billboard.preRender(gl, c3D, mvstack, state);
      IImmutableState newState = c3D.getRenderer().setUnitOff(state, UnitOff.DEPTH_TEST);
      newState = c3D.getRenderer().setBlendOn(newState, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);

      // Title color is the theme text color, replaced in full mode by the selection color for the
      // selected tile or the highlight color for the active one.
      C3DColor color = C3DColor.getThemeText1Color();

      if (!simpleMode) {
        if (index == selection) {
          color = C3DColor.getThemeSelectionColor();
        } else if (isActiveTile) {
          color = C3DColor.getThemeText2Color();
        }
      }

      // Text positions scale with the font size factor; lines are 14 scaled units apart and start
      // 3 units from the left.
      final float lineHeight = 14 * C3DText.getFontSizeFactor();
      final float textX = 3 * C3DText.getFontSizeFactor();
      float textY = lineHeight;
      final Vector3Df text = new Vector3Df();

      text.set(textX, textY, 0);

      // Static models and material asset wrappers get no text at all.
      if (!(derivable instanceof CEStaticModel) && !(derivable instanceof MatAssetWrapper)) {
        final FontHandle fh = C3DText.getFont(Size.NORMAL);
        final String renderTitle = getRenderTitle(index);

        // The title is drawn twice, one pixel apart, so it appears bold.
        c3D.bitmapString(gl, newState, mvstack, fh, renderTitle, color, text, true);
        text.set(textX + 1, textY, 0);
        c3D.bitmapString(gl, newState, mvstack, fh, renderTitle, color, text, true);

        final String renderDescription = getRenderDescription(index);
        // The style description appears only for the active tile, on a second line.
        if (isActiveTile && renderDescription != null) {
          textY += lineHeight;
          text.set(textX, textY, 0);
          c3D.bitmapString(gl, newState, mvstack, fh, renderDescription, color, text, true);
        }

        // Relies on errors having a slot for every rendered tile; the error line goes below the
        // title, or below the description when shown, in red.
        if (errors[index] != null) {
          textY += lineHeight;
          color = C3DColor.RED;
          text.set(textX, textY, 0);
          c3D.bitmapString(gl, newState, mvstack, fh, errors[index], color, text, true);
        }
      }

      if (!simpleMode) {
        // Selection outline in full mode: the tile quad, still in wireframe from preRender, is
        // redrawn with 1.5 wide lines in the selection color.
        IImmutableState lineState = c3D.setThickLinesShader(gl, c3D.getRenderer().setBlendOn(state, IRenderer.BlendFunc.DST_COLOR, IRenderer.BlendFunc.SRC_ALPHA), 1.5f, false);

        if (selection == index) {
          lineState = C3DColor.getThemeSelectionColor().iStateColor4(c3D.getRenderer(), lineState);
          tileRect.renderNode(gl, c3D, mvstack, lineState);
        }
      }

      // draw buttons
      preRenderBillboard(c3D, gl, index, isActiveTile, this, mvstack, newState);

      // Undoes the overlay state before leaving the billboard: blending off, depth testing back
      // on.
      newState = c3D.getRenderer().setUnitOff(newState, UnitOff.BLEND);
      newState = c3D.getRenderer().setUnitOn(newState, UnitOn.DEPTH_TEST);
      this.billboard.postRender(gl, c3D, mvstack, newState);

      // Back to the full client area, so getWidth and getHeight report the canvas size outside
      // tile drawing, as scroll and the button offsets need.
      this.tmpSize = UIVector.fromSWT(clientArea.width, clientArea.height);
      c3D.setViewport(gl, new UIRectangle(UIVector.fromSWT(clientArea.x, clientArea.y), this.tmpSize));

      postRenderBillboard(c3D, gl, index, isActiveTile, this);

      // A scroll requested by adaptWidgets is applied here on tile 0, once the canvas has a size:
      // the offset is reset to the start and scroll moves by -selection tiles, so selection 2 ends
      // at xOff = -2 widths.
      if (index == 0 && scrollToSelection && selection >= 0) {
        xOff = 0;
        canvas.getScrollManager().setHPosition(0);
        scroll(-selection);
        scrollToSelection = false;
      }

    }

    /**
     * Returns the tile under the mouse cursor, or -1 when the canvas is too small, the cursor is
     * outside the client area or no cell holds it. The cursor is mapped to canvas coordinates, its
     * y flipped to the bottom-up GL convention of the cells and xOff removed; bounds are
     * inclusive, so a point on a shared edge belongs to the lower index.
     */
    int cursor2tile() {
      if (viewportTooSmall())
        return -1;
      Display d = Display.getDefault();
      final Point localPoint = d.map(null, canvas, d.getCursorLocation());
      if (clientArea.contains(localPoint)) {
        localPoint.y = clientArea.height - localPoint.y;
        localPoint.x -= xOff;
        for (int index = 0; index < numRender; index++) {
          getViewPort(index, tmpViewPort);
          if (localPoint.x >= tmpViewPort[0] && localPoint.y >= tmpViewPort[1]) {
            if (localPoint.x <= tmpViewPort[0] + tmpViewPort[2]) {
              if (localPoint.y <= tmpViewPort[1] + tmpViewPort[3]) {
                return index;
              }
            }
          }
        }
      }
      return -1;
    }

    /**
     * Drops the cached grid so getViewPort recomputes it for the new size; in the scrolling view
     * the scroll range becomes one client width per tile with a one-width thumb, and
     * widgetSelected rereads the scroll position into xOff.
     */
    @Override
    protected void resize() {
      viewports = null;
      super.resize();
      if (LIST.equals(view)) {
        canvas.getScrollManager().setHScroll(0, getClientArea().width * numRender, getClientArea().width);
        widgetSelected(null);
      }
    }

    @Override
    protected void disposeInternal() {
      tileRect.dispose();
      billboard.dispose();
      makeContextCurrent();
      try {
        canvas = null;
        HIDTargetManager.getDefault().removeEventGrabber(CGAStyleManager.this);
        disposeViews();
        scene = null;
        diposeRenderInternal();
      } finally {
        releaseContext();
      }
      super.disposeInternal();
    }
  }

  /**
   * Index into styles of the selected tile, -1 when none; getResult returns that style.
   */
  int selection = -1;

  /**
   * Set by adaptWidgets; the next rendered frame scrolls to selection and clears it.
   */
  boolean scrollToSelection;

  /**
   * Index of the style the derivable currently uses, marked "(current)" in full mode; set by
   * refreshUI while nothing is selected.
   */
  int current = -1;

  /**
   * Collects every tile's derivation context; each context is created with it, and
   * disposeViewsinternal empties it again.
   */
  protected final C3DObjectSet objectSet = new C3DObjectSet();

  C3DScene scene;

  protected Style3DView canvas;

  /**
   * Generation progress shared by job callbacks and rendering: 0 while styles are generated, 1
   * once generateEnd has handed the contexts to the renderer, 2 after the camera was framed;
   * titles show "Generating..." below 2.
   */
  final AtomicInteger frameState = new AtomicInteger();

  final Shell shell;

  /**
   * Receivers of selection changes: widgetSelected for single selections, widgetDefaultSelected
   * for double clicks.
   */
  private final ListenerList<SelectionListener> listeners = new ListenerList<>();

  /**
   * Name prompt for a new style that also asks for a base style and a description. The suggested
   * name is a numbered variant of the localized default name not yet in styles, and the validator
   * rejects empty names and names already in styles; base and description are read back after
   * close.
   */
  static class CreateStyleDialog extends InputDialog {

    private final Managed<Combo> baseUI = new Managed<>();

    private final Managed<Text> descUI = new Managed<>();

    private String description;

    private String[] baseStyles;

    private int selection;

    public CreateStyleDialog(final Shell shell, final int selection, final String[] baseStyles, final String[] styles) {
      super(shell, I18N.CREATE_AND_APPLY_NEW_STYLE.value(), I18N.STYLE_NAME.value(),
          TextUtilities.makeUniqueByNumber(I18N.MYSTYLE.value(), styles, true),
          InputVerifiers.newValidator(InputVerifiers.nonEmpty(I18N.NAME_CAN_NOT_BE_EMPTY.value()),
              InputVerifiers.isUnique(I18N.STYLE_DOES_ALREADY_EXIST.value(), styles)));
      this.baseStyles = baseStyles;
      this.selection = selection;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
      // Reworks the superclass area into three columns: the first three children it created get
      // new layout data, then a base-style label with a read-only combo and a description label
      // with a wrapping text are added, each input spanning two columns.
      final Composite area = (Composite) super.createDialogArea(parent);
      final GridLayout layout = (GridLayout) area.getLayout();
      area.getChildren()[0].setLayoutData(new GridData(SWT.CENTER));
      area.getChildren()[1].setLayoutData(new GridData(130, SWT.DEFAULT));
      final GridData txGD = new GridData(150, SWT.DEFAULT);
      // The third child is indented by three border widths and its height hint shortened by the
      // same amount, keeping its overall height.
      txGD.verticalIndent = area.getChildren()[1].getBorderWidth() * 3;
      txGD.heightHint = area.getChildren()[2].computeSize(SWT.DEFAULT, SWT.DEFAULT).y - txGD.verticalIndent;
      area.getChildren()[2].setLayoutData(txGD);

      layout.numColumns = 3;
      layout.marginHeight = 13;
      layout.verticalSpacing = 5;

      final Label txl = new Label(area, SWT.NONE);
      txl.setText(I18N.BASED_ON.value());
      txl.setLayoutData(new GridData(SWT.CENTER));

      baseUI.set(new Combo(area, SWT.READ_ONLY));
      baseUI.get().setLayoutData(new GridData(SWT.FILL, -1, true, false, 2, 1));

      // Combo entries are localized labels of baseStyles in the same order, so a combo index is
      // also an index into baseStyles; the constructor's selection picks the initial entry.
      final String[] items = new String[baseStyles.length];
      for (int i = 0; i < items.length; i++) {
        items[i] = I18N.baseStyles_i_STYLE.value(baseStyles[i]);
      }
      this.baseUI.get().setItems(items);
      this.baseUI.get().select(selection);

      final Label txl2 = new Label(area, SWT.NONE);
      txl2.setText(I18N.DESCRIPTION.value());
      txl2.setLayoutData(new GridData(SWT.CENTER));

      descUI.set(new Text(area, SWT.WRAP | SWT.BORDER));

      descUI.get().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

      return area;
    }

    String getDescription() {
      return description;
    }

    /**
     * Meant for after close; reads baseStyles at the index captured from the combo.
     */
    String getBaseStyle() {
      return baseStyles[selection];
    }

    @Override
    public boolean close() {
      description = descUI.get().getText();
      selection = baseUI.get().getSelectionIndex();
      return super.close();
    }
  }

  /**
   * Simple mode drops the active-tile highlight, selection outline, "(current)" marker, delete
   * buttons and attribute menu, and generates without shapes and layers.
   */
  final boolean simpleMode;

  protected RenderModeActions rma;

  /**
   * Horizontal scroll offset in pixels, zero or negative; tiles are drawn shifted by it and scroll
   * turns it into a tile index by dividing by the canvas width.
   */
  int xOff;

  protected final DropdownMenuAction viewsUI;

  String view = VIEWS[0];

  /**
   * Cached grid layout from getViewPort, null until computed; cleared by resize and refreshUI so a
   * new size or tile count is laid out anew.
   */
  int[] viewports;

  /**
   * Arrow labels on either side of the canvas, shown only in the scrolling view; a press moves one
   * tile.
   */
  final Managed<Label> left = new Managed<>();

  final Managed<Label> right = new Managed<>();

  /**
   * Object whose styles are previewed; initLists switches its base style to each style in turn and
   * restores it afterward.
   */
  final IDerivable derivable;

  /**
   * Renderer attached to the scene; receives the contexts after generation and is disposed with
   * the canvas.
   */
  NativeRender nativeRender;

  /**
   * Generate context rebuilt by initLists with every style's attributes and given the derivables
   * list by refreshUI before the job starts.
   */
  CEModelGenerateContext ctx;

  /**
   * One entry per style, all the same derivable, handed to ctx; an empty list marks the views as
   * disposed for addModel.
   */
  final List<IDerivable> derivables = new ArrayList<>();

  /**
   * Style names in declaration order; tiles, buttonsUIs, errors and the derivation contexts all
   * share this index.
   */
  final List<String> styles = new ArrayList<>();

  /**
   * Encoder options for the job; the catcher variant adds an errorHandling of NONE. Null if setup
   * in the constructor failed.
   */
  EncoderOptionsList options;

  final CGAAttributeList alist;

  private final IStartRuleProvider startRule;

  final String prefix;

  /**
   * Style key of the attribute list's info, passed to fillDerivationAttributes; empty without a
   * list.
   */
  private final String name;

  /**
   * Buttons widget for the parts of the style
   * <ul>
   * <li>Delete Style
   * </ul>
   */
  class Buttons extends C3DSWTComposite implements MouseListener {

    /**
     * Icon label that deletes the style when released.
     */
    private final Managed<Label> deleteUI = new Managed<>();

    private final String style;

    /**
     * Wraps a transparent delete icon in a fill layout; the label is tagged with an SWTBot key for
     * UI tests.
     */
    public Buttons(final String style) {
      super(style);
      this.style = style;
      getComposite().setLayout(new FillLayout());
      int labelStyle = SWT.NO_BACKGROUND | SWT.TRANSPARENT;
      this.deleteUI.set(newControl(Label.class, getComposite(), labelStyle));
      this.deleteUI.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/delete.gif"));
      deleteUI.addMouseListener(this);
      SWTUtilities.addSWTBotKey(deleteUI.get(), "delete");
    }

    @Override
    public void mouseUp(final MouseEvent e) {
      final MessageBox message = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
      message.setText(shell.getText());
      message.setMessage(I18N.DO_YOU_REALLY_WANT_TO_DELETE_THE_STYLE_style.value(style));
      final int reply = message.open();
      if (reply == SWT.OK) {
        CGAUtilities.deleteStyle(CERuleFile.getRuleFile(derivable), style);
        alist.getInfo().getDeclaredStyles().remove(style);
        styles.remove(style);
        initLists();
        refreshUI();
      }
    }

    @Override
    public void mouseDoubleClick(final MouseEvent e) {
    }

    @Override
    public void mouseDown(final MouseEvent e) {
    }

  }

  /**
   * Delete buttons per style index, null where deleting is not offered: in simple mode, for
   * non-CGA rule files and for the style named Default.
   */
  Buttons[] buttonsUIs;

  /**
   * Dropdown toolbar action holding the user attribute radio actions; its icon follows the checked
   * one.
   */
  IAction attrMenu;

  /**
   * Null until the attribute menu is first filled; initLists then treats user attributes as off
   * and resetUserAttrs returns true.
   */
  IAction enableUserAttrUI;

  IAction disableUserAttrUI;

  /**
   * Toolbar items captured by addToolbarItems so removeToolbarItems can take them out again.
   */
  ContributionItemList items = new ContributionItemList();

  public static String CE3D_ID = CGAStyleManager.class.getName();

  /**
   * Create a StyleManager for the given derivable and attribute list
   * 
   * @param parent
   * @param derivable
   * @param alist
   */
  public CGAStyleManager(final Composite parent, final IDerivable derivable, final CGAAttributeList alist) {
    // Full-mode manager with the standard start rule and the errorHandling option included.
    this(parent, derivable, alist, CGAUtilities.GET_START_RULE, false, true);
    // canvas stays null if setup failed, so no ID is set then.
    if (canvas != null)
      canvas.setID(CE3D_ID);

  }

  /**
   * Reads the stored view preference and builds encoder options around the origin offset before
   * init creates the widgets and starts generation. Any Throwable during setup is logged and
   * leaves options null, so a failed construction still returns an object.
   */
  CGAStyleManager(final Composite parent, final IDerivable derivable, final CGAAttributeList alist, final IStartRuleProvider startRule, final boolean simpleMode,
      final boolean catcher) {
    super(derivable.getDerivableSource().getOrigin(), null);
    shell = parent.getShell();
    this.simpleMode = simpleMode;
    viewsUI = new DropdownMenuAction(I18N.VIEWS.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-CGApreview-views.svg"));
    view = Activator.getDefault().getPreferenceStore().getString(PS_VIEW);
    this.derivable = derivable;
    this.alist = alist;

    this.startRule = startRule;

    // If it has attributes
    this.name = (alist == null) ? "" : CEObjectAttributeMap.getStyleKey(alist.getInfo());
    this.prefix = (alist != null && (alist.getFullPrefix().length() != 0)) ? alist.getFullPrefix() + '.' : "";

    try {
      if (catcher)
        options = new EncoderOptionsList(Generate.DERIVE_FOR_RENDER_ONLY, //
            new Object[] { "errorHandling", ErrorHandling.NONE, //
            "origin", origin.getOffset(new double[3]) });
      else
        options = new EncoderOptionsList(Generate.DERIVE_FOR_RENDER_ONLY, //
            new Object[] { "origin", origin.getOffset(new double[3]) });
      init(parent);
    } catch (Throwable ce) {
      options = null;
      log.warning(ce);
    }
  }

  /**
   * Builds the view menu, the style lists, the scene with its native renderer and the
   * arrow-canvas-arrow row, then generates all styles and registers for global input events.
   * initLists must run before refreshUI, which needs styles, ctx and buttonsUIs; the scene must
   * exist before the canvas, whose constructor attaches the billboard to its scene graph unit.
   */
  protected void init(final Composite parent) {
    if (!ArrayUtilities.containsEquals(VIEWS, view)) {
      view = VIEWS[0];
    }
    // One radio entry per view; checking one stores it as the preference and switches the view.
    // The isChecked guard is needed because radio actions also run when unchecked.
    viewsUI.setMenuCreator(new MenuCreator(false) {
      @Override
      protected void fillMenu(final IMenuManager menu) {
        for (final String tview : VIEWS) {
          final Action a = new Action(tview, IAction.AS_RADIO_BUTTON) {
            @Override
            public void run() {
              if (isChecked()) {
                Activator.getDefault().getPreferenceStore().setValue(PS_VIEW, tview);
                setView(tview);
              }
            }
          };
          a.setChecked(tview.equals(view));
          menu.add(a);
        }
      }
    });

    initLists();

    scene = new C3DScene(derivable.getDerivableSource(), DEFAULT_FLAGS);
    scene.createUnits();

    allocRenderer(scene);

    final Composite center = new Composite(parent, SWT.NONE);
    center.setLayoutData(new GridData(GridData.FILL_BOTH));
    // Three columns: left arrow, canvas filling the rest, right arrow.
    final GridLayout buttonsLayout = new GridLayout(3, false);
    buttonsLayout.horizontalSpacing = 0;
    buttonsLayout.verticalSpacing = 0;
    center.setLayout(buttonsLayout);
    left.set(new Label(center, SWT.LEFT));
    left.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/left_28x120.png"));
    left.addMouseListener(this);

    canvas = new Style3DView(center, scene);
    // Only used if a View scolls (No tiled view)
    canvas.setCustomScrolling(true);
    canvas.getScrollManager().addSelectionListener(this);
    canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
    canvas.setToolDispatcher(new BasicToolDispatcher(canvas));
    right.set(new Label(center, SWT.RIGHT));
    right.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/right_28x120.png"));

    right.addMouseListener(this);
    adaptWidgets(view);
    refreshUI();

    HIDTargetManager.getDefault().addEventGrabber(this);

    // Take the focus unless a CGA/CGB editor is the active part
    String partId = WorkbenchUtilities.getActivePart().getSite().getId().toLowerCase();
    if (!partId.contains(".cga") && !partId.contains(".cgb"))
      setFocus();
  }

  /**
   * Creates one derivation context per style and starts a GenerateJob that builds them all. It
   * expects initLists to have just run, disposing the old contexts and rebuilding styles, ctx and
   * buttonsUIs; otherwise new contexts would add to old ones and the size assertion would fail.
   * Holding the monitor keeps rendering and addModel from seeing a half-filled list.
   */
  void refreshUI() {
    viewports = null;
    for (Buttons b : buttonsUIs)
      if (b != null)
        b.setUnit(scene.getSceneGraphUnit());

    synchronized (getMonitor()) {
      // Disable RMAs until all styles are computed
      frameState.set(0);

      final CESelectionProvider sp = new CESelectionProvider();
      // An identity set keeps the contexts distinct even if they compare equal, so there is one
      // per style.
      final Set<UIDerivationContext> set = new IdentityHashSet<>();

      IDerivableSource source = derivable.getDerivableSource();

      // For the styles create derivationcontext
      for (int i = 0; i < styles.size(); i++) {
        set.add(new UIDerivationContext(source, derivable, nativeRender, sp, objectSet));
        // The same derivable goes in once per style, giving ctx one entry per tile.
        derivables.add(derivable);
      }
      CollectionUtilities.addAll(dcs, set);

      objectSet.addAll(set);

      VisibilityUtilities.add(scene, set);

      try {
        ctx.setDerivables(derivables);

        synchronized (getMonitor()) {
          // Markers of the rule file are cleared before generating so only this run's problems
          // remain.
          MarkerLogContext.clearMarkers(getSceneOrRuleFile());
          new GenerateJob(this, nativeRender, ctx, options, null, null).generate(new RunnableContextJob(derivable.toString(), JobUtilities.Priority.LONG, null, false));
        }
      } catch (final Throwable ce) {
        log.warning(ce);
      }

      assert dcs.size() == styles.size();
      canvas.setNumRender(dcs.size());
    }

    // On the first fill, selects and marks as current the tile whose name equals the derivable's
    // style from the attribute info.
    if (selection < 0) {
      for (int i = 0; i < styles.size(); i++) {
        if (CGAAttributeList.getStyle(derivable, alist.getInfo()).equals(styles.get(i))) {
          setSelection(i);
          current = i;
          break;
        }
      }
    }

    // Force redraw of canvas
    canvas.doRedraw(Exec.ASYNC);
  }

  /**
   * Sets the tile count to zero first so no tile renders while contexts go away, then disposes the
   * delete buttons and finally the derivation contexts.
   */
  void disposeViews() {
    if (canvas != null)
      canvas.setNumRender(0);

    disposeViewsinternal(true);
    disposeViewsinternal(false);

  }

  /**
   * Acts only when index differs, so repeated calls notify nobody. In the scrolling view it
   * scrolls by the difference between target and current tile: with xOff at -1 width and index 3,
   * scroll gets -3 + 1 = -2 and ends at -3 widths. Listeners are notified by scroll and again
   * here.
   */
  void setSelection(final int index) {
    if (index != this.selection) {
      this.selection = index;
      if (ArrayUtilities.containsEquals(HSCROLL, view))
        scroll(-index - xOff / (int) canvas.getWidth());
      fireSelectionChanged(false);
    }
  }

  @Override
  public boolean handle(Event event) {
    return false;
  }

  @Override
  public boolean handle(KeyEvent e, int type) {
    if (type == SWT.KeyDown) {
      switch (e.keyCode) {
      case SWT.ARROW_LEFT:
      case SWT.PAGE_UP:
        scroll(1);
        return true;
      case SWT.ARROW_RIGHT:
      case SWT.PAGE_DOWN:
        scroll(-1);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean handle(MouseEvent e, State dragState, int type) {
    switch (type) {
    case SWT.MouseDown:
      if (dragState == State.TOOL_BEGIN)
        setSelection(canvas.cursor2tile());
      break;
    case SWT.MouseDoubleClick:
      handle(e, dragState, SWT.MouseDown);
      fireSelectionChanged(true);
    }
    if (canvas != null)
      canvas.requestRedraw();
    return false;
  }

  public int getSelection() {
    return selection;
  }

  /**
   * Registers a listener for selection changes from clicks, keys and scrolling.
   */
  public void addSelctionListener(SelectionListener listener) {
    listeners.add(listener);
  }

  public void removeSelctionListener(SelectionListener listener) {
    listeners.remove(listener);
  }

  /**
   * Notifies listeners with an event whose widget is the canvas; does nothing once the canvas is
   * disposed.
   */
  private void fireSelectionChanged(boolean doubleClick) {
    if (canvas == null)
      return;

    Event event = new Event();
    event.widget = canvas;
    final SelectionEvent e = new SelectionEvent(event);

    if (doubleClick)
      listeners.forEach(sl -> sl.widgetDefaultSelected(e));
    else
      listeners.forEach(sl -> sl.widgetSelected(e));
  }

  public boolean setFocus() {
    return canvas != null && canvas.setFocus();
  }

  @Override
  public void widgetSelected(final SelectionEvent e) {
    xOff = -canvas.getScrollManager().getHPosition();
    canvas.doRedraw(Exec.ASYNC);
  }

  @Override
  public void widgetDefaultSelected(final SelectionEvent e) {
    widgetSelected(e);
  }

  /**
   * Switches view with the strip back at its start; resize recomputes layout and scroll range
   * before the arrows are shown or hidden.
   */
  void setView(final String tview) {
    view = tview;
    xOff = 0;
    // reset with proper size
    canvas.resize();
    adaptWidgets(tview);
  }

  /**
   * Arrows and scroll bar appear only in a scrolling view with more than one style; otherwise the
   * arrows get 0 by 0 layout data so the canvas takes their room. Showing them also requests a
   * scroll to the selection on the next frame, and the final layout applies the new data.
   */
  private void adaptWidgets(final String tview) {
    if (ArrayUtilities.containsEquals(HSCROLL, tview) && styles.size() > 1) {
      canvas.getScrollManager().setHScrollVisible(true);
      left.get().setLayoutData(new GridData(34, 120));
      left.get().setVisible(true);
      right.get().setLayoutData(new GridData(34, 120));
      right.get().setVisible(true);

      scrollToSelection = true;
    } else {
      canvas.getScrollManager().setHScrollVisible(false);
      left.get().setLayoutData(new GridData(0, 0));
      left.get().setVisible(false);
      right.get().setLayoutData(new GridData(0, 0));
      right.get().setVisible(false);
    }
    canvas.getParent().layout();
  }

  @Override
  public void mouseDoubleClick(final MouseEvent e) {
  }

  @Override
  public void mouseDown(final MouseEvent e) {
    if (e.getSource() == left.get())
      scroll(1);
    else if (e.getSource() == right.get())
      scroll(-1);
  }

  /**
   * Moves dir tiles, positive toward the start, in the scrolling view only. The tile index is xOff
   * divided by the canvas width, so 0 or negative; after adding dir it is clamped to between
   * -(count - 1) and 0, becomes the selection, and xOff and the scroll bar follow. With width 400,
   * xOff -800 and 3 tiles, dir -1 gives -3, clamped to -2, so selection stays 2.
   */
  void scroll(int dir) {
    if (!ArrayUtilities.containsEquals(HSCROLL, view))
      return;
    if (canvas != null) {
      synchronized (getMonitor()) {
        int index = xOff / (int) canvas.getWidth();
        index += dir;
        if (index > 0)
          index = 0;
        if (index <= -getCount())
          index = -getCount() + 1;

        selection = -index;
        fireSelectionChanged(false);
        xOff = index * (int) canvas.getWidth();
        canvas.getScrollManager().setHPosition(-xOff);
        canvas.doRedraw(Exec.ASYNC);
      }
    }
  }

  @Override
  public void mouseUp(final MouseEvent e) {
  }

  /**
   * Frees the native renderer; the derivation contexts have to be disposed before, since disposeDC
   * calls into it.
   */
  protected void diposeRenderInternal() {
    this.nativeRender.dispose();
    this.nativeRender = null;
  }

  /**
   * Draws the active tile's buttons and tells them their SWT position so mouse input reaches them.
   * x is the cell's left edge minus BORDER; y turns the GL corner into a top-down offset, client
   * height minus (cell y minus BORDER) minus tile height, e.g. 400 - (200 - 5) - 200 = 5 for the
   * top row of a 400-high canvas.
   */
  protected void preRenderBillboard(final C3DContext c3D, final GL4 gl, final int index, final boolean isActiveTile, final Style3DView canvas, final MatricesStack mvstack,
      final IImmutableState state) {
    if (isActiveTile && buttonsUIs[index] != null) {
      final Point tileSizePixels = canvas.viewport.getSWT();
      final int x = tileSizePixels.x - BORDER, y = CGAStyleManager.this.canvas.getClientArea().height - (tileSizePixels.y - BORDER) - canvas.tileSize.getSWT().y;
      buttonsUIs[index].setMouseOffset(UIVector.fromSWT(x, y));
      buttonsUIs[index].renderNode(gl, c3D, mvstack, state);
    }
  }

  /**
   * Once generateEnd has run (frameState 1) and the renderer has nothing queued, tile 0 moves the
   * state to 2 and schedules framing the camera on all content on the SWT thread. Setting 2 first
   * makes this happen once per generation.
   */
  protected void postRenderBillboard(final C3DContext c3D, final GL4 gl, final int index, final boolean isActiveTile, final Style3DView canvas) {
    if (index == 0 && frameState.get() == 1 && nativeRender.getRenderQueueSize() == 0) {
      frameState.set(2);
      ExecDomain.SWT.schedule(new GuardedRunnable(canvas) {
        @Override
        protected void runGuarded() throws Throwable {
          if (canvas.getRenderModeActions() != null)
            canvas.getRenderModeActions().getFrameActions().frameAll(false);
        }
      }, Exec.ASYNC);
    }
  }

  /**
   * With disposeIcons true disposes the delete buttons; otherwise, under the monitor, removes
   * every context from objectSet, disposes it and empties dcs and derivables, which isDisposed
   * then reports.
   */
  protected void disposeViewsinternal(final boolean disposeIcons) {
    if (!disposeIcons) {
      synchronized (getMonitor()) {
        objectSet.removeAll(dcs);
        objectSet.fit();
        for (final IRenderableDerivationContext dc : dcs) {
          disposeDC(dc);
        }
        dcs.clear();
        derivables.clear();
      }
    } else if (this.buttonsUIs != null) {
      for (final Buttons b : buttonsUIs)
        if (b != null)
          b.dispose();
    }
  }

  /**
   * True once the contexts were cleared; addModel uses it to drop results arriving after disposal.
   */
  private boolean isDisposed() {
    return derivables.isEmpty();
  }

  /**
   * Places the tile's buttons at x = tile width minus button width minus 3 and y = 3 in GL units,
   * and makes only that tile's context visible, so each tile shows exactly one style. The monitor
   * keeps dcs from changing during the lookup.
   */
  protected void preRenderInternal(final C3DContext c3D, final int index, final UIVector tileSizePixels) {
    if (buttonsUIs[index] != null)
      buttonsUIs[index].setLocation(UIVector.fromGL(tileSizePixels.getGL().x() - buttonsUIs[index].getLocalBoundingBox().getExtentX() - 3, 3));

    synchronized (getMonitor()) {
      c3D.clearVisibleObjects();
      c3D.addObjects(Collections.singleton(dcs.get(index)));
    }
  }

  /**
   * Style name, plus " (current)" for the derivable's own style in full mode, plus " -
   * Generating..." until frameState reaches 2.
   */
  protected String getRenderTitle(int index) {
    return styles.get(index) //
        + (simpleMode ? "" : (index == current ? " (current)" : "")) //
        + (frameState.get() >= 2 ? "" : " - " + "Generating...");
  }

  /**
   * Description declared for the style in the rule file info, or "?" without info.
   */
  protected String getRenderDescription(int index) {
    final AbstractRuleFileInfo info = alist.getInfo();
    return info == null ? "?" : info.getStyleDesc(styles.get(index));
  }

  /**
   * Removes the render mode actions and the items captured by addToolbarItems.
   */
  public void removeToolbarItems(final IToolBarManager manager) {
    if (this.rma != null) {
      rma.removeFromToolBar(manager, false);
    }

    this.items.removeFrom(manager, false);
  }

  /**
   * The dcs list is the lock for everything touching the contexts: rendering, generation callbacks
   * and disposal.
   */
  protected Object getMonitor() {
    return dcs;
  }

  protected int getCount() {
    return dcs.size();
  }

  /**
   * Creates the renderer with the edit model alpha from preferences and inserts it into the scene.
   */
  protected void allocRenderer(final C3DScene scene) {
    this.nativeRender = new NativeRender(scene);
    this.nativeRender.setRendererEditModelAlpha(EditModelAlphaCommand.getEditModelAlphaFromPrefs());
    scene.insert(this.nativeRender);
  }

  /**
   * Detaches the context from the renderer before disposing it.
   */
  private void disposeDC(final IRenderableDerivationContext dc) {
    this.nativeRender.removeDC(dc);
    dc.dispose();
  }

  /**
   * Returns the selected style; with no valid selection the style named Default, else the first
   * style. That last case needs a non-empty list, which is why initLists checks styles before
   * calling.
   */
  @Override
  public String getResult() {
    if (selection >= 0 && selection < styles.size()) {
      return styles.get(selection);
    }
    for (String s : styles) {
      if ("Default".equals(s)) {
        return s;
      }
    }
    return styles.get(0);
  }

  @Override
  public String toString() {
    return I18N.GENERATING_STYLES_.value();
  }

  public boolean resetUserAttrs() {
    return enableUserAttrUI == null ? true : !enableUserAttrUI.isChecked();
  }

  /**
   * Rebuilds the style list and the shared generate context: disposes old views, remembers the
   * style chosen so far, reloads the declared styles and, for each, switches the derivable's base
   * style to it and adds its attributes to ctx, then restores the original base style. The
   * remembered style is selected again, or -1 when it no longer exists.
   */
  protected void initLists() {
    disposeViews();
    // Read before the list is cleared; on the first call there is no previous style.
    final String defaultStyle = styles.isEmpty() ? null : getResult();
    styles.clear();

    final AbstractRuleFileInfo info = alist.getInfo();

    if (info != null) {
      CollectionUtilities.addAll(styles, info.getDeclaredStyles());
    }
    int preselection = -1;
    final List<Buttons> _buttonsUIs = new ArrayList<>(styles.size());
    errors = new String[styles.size()];

    int i = 0;
    final String baseStyle = CGAUtilities.getBaseStyle(derivable);
    // User attributes are included only if the attribute menu exists and its user choice is
    // checked.
    final boolean withUser = enableUserAttrUI == null ? false : enableUserAttrUI.isChecked();
    ctx = new CEModelGenerateContext((CEModel) derivable.getDerivableSource().getModel(), null, new MegaMap(new MegaString("Style Manager"), styles.size() + options.size() + 1, false));
    ctx.setUser(withUser);
    // Object attributes are included in full mode and, in simple mode, only for static models and
    // material asset wrappers.
    ctx.setObject(!simpleMode || (derivable instanceof CEStaticModel) || (derivable instanceof MatAssetWrapper));
    ctx.setShape(!simpleMode);
    ctx.setLayers(!simpleMode);
    ctx.setStartRuleProvider(startRule);
    ctx.setCacheKey(null);
    final boolean is_Styles = alist.getRuleFile().isCGAFile();
    for (final String style : styles) {
      // Set the style
      if (!(info instanceof ImportedRuleFile))
        CGAUtilities.setBaseStyleNoUpdate(derivable, style);

      CGAUtilities.fillDerivationAttributes(ctx, derivable, this.name, style);

      if (style.equals(defaultStyle)) {
        preselection = i;
      }
      // No delete button for non-CGA files, in simple mode, or for the Default style.
      _buttonsUIs.add(!is_Styles || simpleMode || style.equals("Default") ? null : new Buttons(style));
      i++;
    }

    // Restores the base style the derivable had before the loop.
    CGAUtilities.setBaseStyleNoUpdate(derivable, baseStyle);
    buttonsUIs = _buttonsUIs.toArray(new Buttons[_buttonsUIs.size()]);

    setSelection(preselection);
  }

  @Override
  public void addModel(GenerateJob job, int index, long ibo, long vbo, C3DBoundingBox aabb) {
    models.set(index);
    synchronized (getMonitor()) {
      if (!isDisposed())
        // Send down to RenderableDerivation Context
        dcs.get(index).setModel(ibo, vbo, aabb);
    }
  }

  @Override
  public void generateEnd(GenerateJob generateJob) {
    ExecDomain.SWT.schedule(new GuardedRunnable(canvas) {
      @Override
      protected void runGuarded() throws Throwable {
        synchronized (getMonitor()) {
          if (nativeRender != null) {
            nativeRender.addAllDCs(dcs);
            frameState.set(1);
          }
        }
      }
    }, Exec.ASYNC);
  }

  /**
   * Adds the view dropdown when full is set, or else forces the tile view, and in full mode the
   * user attribute menu, capturing these for removeToolbarItems; the render mode actions come
   * after the capture and are kept in rma.
   */
  public void addToolbarItems(final IToolBarManager manager, final boolean full) {
    this.items.startCapture(manager);
    if (full) {
      manager.add(new DropdownActionContributionItem(viewsUI));
    } else {
      setView(TILES);
    }
    if (!simpleMode) {
      manager.add(new Separator());
      attrMenu = new Action(I18N.ATTRIBUTES.value(), IAction.AS_DROP_DOWN_MENU) {
      };
      attrMenu.setMenuCreator(new MenuCreator(false) {
        @Override
        protected void fillMenu(final IMenuManager menu) {
          menu.add(disableUserAttrUI = new AttrAction(TX_NO_USER, "/icons/no_user.png"));
          menu.add(enableUserAttrUI = new AttrAction(TX_USER, "/icons/user.png"));
          // Without user attributes is the initial choice.
          disableUserAttrUI.setChecked(true);
        }
      });
      manager.add(attrMenu);
      attrMenu.setImageDescriptor(ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/no_user.png"));
    }
    this.items.endCapture();

    this.rma = RenderModeActions.create(null, canvas, true, ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-CGApreview-camera.svg"));
    this.rma.fillToolBar(manager);
  }

  @Override
  public boolean useIntersector() {
    return false;
  }

  /**
   * Radio entry of the attribute menu; when checked it shows its icon on the menu button and
   * regenerates every style with initLists and refreshUI, which read the new choice.
   */
  class AttrAction extends Action {
    public AttrAction(String label, String image) {
      super(label, IAction.AS_RADIO_BUTTON);
      setImageDescriptor(ImageRegistry.getPluginImageDescriptor(Activator.ID, image));
      setToolTipText(label);
    }

    @Override
    public final void run() {
      if (isChecked()) {
        attrMenu.setImageDescriptor(getImageDescriptor());
        initLists();
        refreshUI();
      }
    }
  }

  /**
   * Rule file of the derivable; refreshUI clears its markers before each generation.
   */
  @Override
  public IFile getSceneOrRuleFile() {
    return CERuleFile.getRuleFile(derivable).getIFile();
  }

  @Override
  public Map<String, Object> cgaErrorAttributes(int assetType, int assetStorage, int assetUUIDID, int assetUUID, String key) {
    return null;
  }

}
