/*
 * Checks that every layout centres each video tile in its cell, keeps it inside, fills the cell
 * along one side and keeps the frame's aspect ratio. The renderer is driven as the GL thread
 * drives it: surface created, then surface changed, then a layout switch and frames per tile. The
 * test then reads the current view's model matrices.
 */
package com.oblerex.conferencecloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;

import com.oblerex.conferencecloud.util.BaseView.VIEWS;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layouts' tiles, with the renderer driven as the GL thread drives it (GL calls do nothing). */
@RunWith(RobolectricTestRunner.class)
public class RendererViewsTest {
    /**
     * Tolerance for comparing matrix entries, which are fractions of clip space.
     */
    private static final float E = 1e-4f;

    /** Each layout's cells as {left, top, width, height} fractions of the surface, top down. */
    private static final Object[][] LAYOUTS = {
            {VIEWS.VIEW_1V, new float[][] {{0, 0, 1, 1}}},
            {VIEWS.VIEW_2V, new float[][] {{0, 0, .5f, 1}, {.5f, 0, .5f, 1}}},
            {VIEWS.VIEW_4V, new float[][] {{0, 0, .5f, .5f}, {.5f, 0, .5f, .5f}, {0, .5f, .5f, .5f}, {.5f, .5f, .5f, .5f}}},
            {VIEWS.VIEW_1V_S, new float[][] {{0, 0, 1 / 3f, .5f}}},
            {VIEWS.VIEW_2V_S, new float[][] {{0, 0, 1 / 3f, .5f}, {0, .5f, 1 / 3f, .5f}}},
            {VIEWS.VIEW_UNKNOWN, new float[][] {{0, 0, 1, 1}}},
    };

    /**
     * Every GL10 call returns 0, false or null according to its return type, so the renderer runs
     * without a real GL context.
     */
    static GL10 noGl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0
                        : method.getReturnType() == boolean.class ? false : null);
    }

    @Test
    public void eachLayoutLetterboxesItsTilesInTheirCellsOnAnySurface() {
        GL10Renderer renderer = new GL10Renderer();
        renderer.setContext(RuntimeEnvironment.getApplication());
        GL10 gl = noGl();
        // onSurfaceCreated has to come before onSurfaceChanged, the same order a GL thread uses.
        renderer.onSurfaceCreated(gl, null);
        // One landscape and one portrait surface, so the letterboxing is checked on both axes.
        for (int[] surface : new int[][] {{1280, 720}, {600, 1024}}) {
            renderer.onSurfaceChanged(gl, surface[0], surface[1]);
            for (Object[] layout : LAYOUTS) {
                renderer.SwitchViews((VIEWS) layout[0]);
                float[][] cells = (float[][]) layout[1];
                // Read after SwitchViews, because the switch replaces mCurView.
                BaseView view = renderer.mCurView;
                assertEquals(layout[0].toString(), cells.length, view.GetVideoCount());
                // Tile 0 keeps the 4:3 default; the others get 16:9 frames.
                for (int i = 1; i < cells.length; i++)
                    renderer.UpdateOneFrame(i, 1280, 720, ImageFormat.NV21, new byte[1280 * 720 * 3 / 2], "u" + i, false);
                for (int i = 0; i < cells.length; i++) {
                    float[] m = view.mModelMats[i], c = cells[i];
                    String what = layout[0] + " tile " + i + " on " + surface[0] + "x" + surface[1];
                    // The quad spans m[12]±m[0] by m[13]±m[5]; the cell in the same clip space:
                    float cl = c[0] * 2 - 1, cr = (c[0] + c[2]) * 2 - 1, ct = 1 - c[1] * 2, cb = 1 - (c[1] + c[3]) * 2;
                    assertEquals(what, (cl + cr) / 2, m[12], E);
                    assertEquals(what, (ct + cb) / 2, m[13], E);
                    // The half-extents must not exceed the cell's half-width and half-height.
                    assertTrue(what, m[0] <= (cr - cl) / 2 + E && m[5] <= (ct - cb) / 2 + E);
                    assertTrue(what + " fills one side", Math.abs(m[0] - (cr - cl) / 2) < E || Math.abs(m[5] - (ct - cb) / 2) < E);
                    // The half-extents scaled to pixels give the aspect. VIEW_1V tile 0 on
                    // 1280x720 fills the height, so m[5]=1 and m[0]=0.75, and 0.75·1280/(1·720) =
                    // 4/3.
                    float aspect = m[0] * surface[0] / (m[5] * surface[1]);
                    assertEquals(what + " aspect", i == 0 ? 4 / 3f : 16 / 9f, aspect, 1e-3f);
                }
            }
        }
    }
}
