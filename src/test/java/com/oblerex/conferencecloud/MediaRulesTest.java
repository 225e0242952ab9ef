package com.oblerex.conferencecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo.CodecCapabilities;

import com.oblerex.conferencecloud.service.ColorFormatConvertor;
import com.oblerex.conferencecloud.service.NV21Convertor;
import com.oblerex.conferencecloud.util.BaseView;
import com.oblerex.conferencecloud.util.GL10Renderer;
import com.oblerex.conferencecloud.util.GL20Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The frame layout rules the media paths rest on: NV21Convertor for the hardware encoder, the
 * ColorFormatConvertor conversions the encoder and decoder call, and what the renderers keep per
 * tile. Robolectric turns GLES20's natives into no-ops, so the GL 2.0 renderer runs without a
 * context and its tiles' staging buffers show what would be uploaded; the GL 1.0 renderer gets a
 * recording GL10.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    private static final int I420 = 808596553;
    private static final int NV12 = 842094158;

    /** A 4x4 NV21 frame: Y 0..15, then rows of V,U pairs V 100.., U 200... */
    private static byte[] nv21x4() {
        byte[] f = new byte[24];
        for (int i = 0; i < 16; i++)
            f[i] = (byte) i;
        for (int p = 0; p < 4; p++) {
            f[16 + 2 * p] = (byte) (100 + p);
            f[17 + 2 * p] = (byte) (200 + p);
        }
        return f;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void nv21ConvertorPadsRowsAndPlanesForPlanarAndSemiPlanarEncoders() {
        NV21Convertor cov = new NV21Convertor();
        cov.setSize(4, 4);
        cov.setStride(8);
        cov.setSliceHeigth(6);

        // Planar (I420): Y rows 8 apart, U plane at 8*6 with rows 4 apart, V plane a quarter later.
        cov.setEncoderColorFormat(CodecCapabilities.COLOR_FormatYUV420Planar);
        byte[] expected = new byte[72];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                expected[row * 8 + col] = (byte) (row * 4 + col);
        byte[] paddedY = expected.clone();
        expected[48] = (byte) 200; expected[49] = (byte) 201; expected[52] = (byte) 202; expected[53] = (byte) 203;
        expected[60] = 100; expected[61] = 101; expected[64] = 102; expected[65] = 103;
        assertArrayEquals(expected, cov.convert(nv21x4()));
        cov.setEncoderColorFormat(CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
        assertArrayEquals(expected, cov.convert(nv21x4()));

        // Semi-planar (NV12): UV pairs, each chroma row a whole stride.
        byte[] semi = paddedY.clone();
        System.arraycopy(bytes(200, 100, 201, 101), 0, semi, 48, 4);
        System.arraycopy(bytes(202, 102, 203, 103), 0, semi, 56, 4);
        for (int fmt : new int[] { CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar }) {
            cov.setEncoderColorFormat(fmt);
            assertArrayEquals(semi, cov.convert(nv21x4()));
        }

        // Without padding the result is a tight NV12 frame.
        cov.setSize(4, 4);
        byte[] tight = Arrays.copyOf(nv21x4(), 24);
        System.arraycopy(bytes(200, 100, 201, 101, 202, 102, 203, 103), 0, tight, 16, 8);
        assertArrayEquals(tight, cov.convert(nv21x4()));
    }

    @Test
    public void colorConversionsOfTheEncoderAndDecoderPaths() {
        // 4x2 NV21: Y 0..7, then V0 U0 V1 U1.
        byte[] nv21 = bytes(0, 1, 2, 3, 4, 5, 6, 7, 100, 200, 101, 201);
        byte[] out = new byte[12];
        // NV21 preview to an NV12 encoder: the pairs swap; the last index written comes back.
        assertEquals(11, ColorFormatConvertor.samsungDeviceNV21Convert(nv21, out, 4, 2));
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 200, 100, 201, 101), out);
        // NV21 preview to an I420 encoder: U plane, then V plane.
        byte[] i420 = bytes(0, 1, 2, 3, 4, 5, 6, 7, 200, 201, 100, 101);
        assertEquals(0, ColorFormatConvertor.nv21_to_i420(nv21, out, 4, 2));
        assertArrayEquals(i420, out);
        assertEquals(-1, ColorFormatConvertor.nv21_to_i420(nv21, null, 4, 2));
        // YV12 preview (Y, V, U) to I420.
        out = new byte[12];
        ColorFormatConvertor.yv12_to_i420(bytes(0, 1, 2, 3, 4, 5, 6, 7, 100, 101, 200, 201), out, 4, 2);
        assertArrayEquals(i420, out);

        // YUY2 preview to I420: Y of both rows, chroma averaged over the row pair as unsigned.
        out = new byte[12];
        ColorFormatConvertor.yuv422_to_yuv420(
                bytes(10, 200, 11, 70, 12, 52, 13, 72, 20, 250, 21, 80, 22, 62, 23, 82), out, 4, 2);
        assertArrayEquals(bytes(10, 11, 12, 13, 20, 21, 22, 23, 225, 57, 75, 77), out);

        // A decoder's strided NV12 output (stride 6, chroma at row 3) to packed I420.
        byte[] nv12 = new byte[27];
        System.arraycopy(bytes(0, 1, 2, 3), 0, nv12, 0, 4);
        System.arraycopy(bytes(4, 5, 6, 7), 0, nv12, 6, 4);
        System.arraycopy(bytes(200, 100, 201, 101), 0, nv12, 18, 4);
        assertArrayEquals(i420, ColorFormatConvertor.NV12ToYUV420(4, 2, 6, 3, nv12));
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    static byte[] planeOf(ByteBuffer b) {
        byte[] a = new byte[b.capacity()];
        b.duplicate().position(0).get(a);
        return a;
    }

    @Test
    public void gl20RendererKeepsEachTilesPlanesBySizeAndFormat() throws Exception {
        GL20Renderer r = new GL20Renderer();
        r.setContext(RuntimeEnvironment.getApplication());
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 800, 300);
        Object tile = r.mGroups[0];
        byte[] first = bytes(9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9);
        byte[] nv21 = bytes(0, 1, 2, 3, 4, 5, 6, 7, 100, 200, 101, 201);

        // A new size or format only reallocates: Y and a half-size interleaved chroma plane.
        r.UpdateOneFrame(0, 4, 2, ImageFormat.NV21, first, "Ann", true);
        ByteBuffer[] planes = (ByteBuffer[]) field(tile, "mChannels");
        assertArrayEquals(new byte[8], planeOf(planes[0]));
        assertEquals(4, planes[1].capacity());
        assertNull(planes[2]);
        assertEquals(true, field(tile, "mActiveSpeaker"));
        assertEquals("Ann", field(tile, "mName"));
        // The next frame of that size is staged plane by plane; null data keeps it.
        r.UpdateOneFrame(0, 4, 2, ImageFormat.NV21, nv21, "Ann", false);
        r.UpdateOneFrame(0, 4, 2, ImageFormat.NV21, null, "Ann", false);
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7), planeOf(planes[0]));
        assertArrayEquals(bytes(100, 200, 101, 201), planeOf(planes[1]));
        assertEquals(false, field(tile, "mActiveSpeaker"));
        // The single view letterboxes the 2:1 frame in the 8:3 surface.
        float[] mat = ((BaseView) field(r, "mCurView")).mModelMats[0];
        assertEquals(0.75f, mat[0], 1e-4);
        assertEquals(1f, mat[5], 1e-4);

        // I420 (and NV12) frames by their fourcc: three planes, or two.
        byte[] i420 = bytes(0, 1, 2, 3, 4, 5, 6, 7, 200, 201, 100, 101);
        r.UpdateOneFrame(0, 4, 2, I420, i420, "Ann", false);
        r.UpdateOneFrame(0, 4, 2, I420, i420, "Ann", false);
        planes = (ByteBuffer[]) field(tile, "mChannels");
        assertArrayEquals(bytes(200, 201), planeOf(planes[1]));
        assertArrayEquals(bytes(100, 101), planeOf(planes[2]));
        r.UpdateOneFrame(0, 2, 4, NV12, i420, "Ann", false);
        planes = (ByteBuffer[]) field(tile, "mChannels");
        assertEquals(4, planes[1].capacity());
        assertNull(planes[2]);

        // A format without planes keeps none; a tile beyond the view's one video is left alone.
        r.UpdateOneFrame(0, 4, 2, ImageFormat.YUY2, new byte[16], "Ann", false);
        r.UpdateOneFrame(0, 4, 2, ImageFormat.YUY2, new byte[16], "Ann", false);
        assertNull(((ByteBuffer[]) field(tile, "mChannels"))[0]);
        r.UpdateOneFrame(1, 4, 2, ImageFormat.NV21, nv21, "Bob", false);
        assertEquals(0, field(r.mGroups[1], "mSourWidth"));
    }

    @Test
    public void gl10RendererUploadsOnlyTheLumaPlane() {
        List<String> calls = new ArrayList<>();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (p, m, a) -> {
                    if (m.getName().equals("glTexImage2D") || m.getName().equals("glTexSubImage2D")) {
                        ByteBuffer b = (ByteBuffer) a[8];
                        int w = m.getName().equals("glTexImage2D") ? 3 : 4;
                        calls.add(m.getName() + " " + a[w] + "x" + a[w + 1] + " "
                                + (b == null ? "-" : Arrays.toString(planeOf(b))));
                    }
                    return m.getReturnType() == String.class ? "" : null;
                });
        GL10Renderer r = new GL10Renderer();
        r.setContext(RuntimeEnvironment.getApplication());
        r.onSurfaceCreated(gl, null);
        r.onSurfaceChanged(gl, 640, 480);

        byte[] frame = bytes(0, 1, 2, 3, 4, 5, 6, 7, 100, 200, 101, 201);
        for (int fmt : new int[] { ImageFormat.NV21, 842094169, I420, NV12 }) {
            calls.clear();
            r.UpdateOneFrame(0, 4, 2, fmt, frame, "Ann", false);
            r.UpdateOneFrame(0, 4, 2, fmt, frame, "Ann", false);
            assertEquals(Arrays.asList("glTexImage2D 4x2 [0, 0, 0, 0, 0, 0, 0, 0]",
                    "glTexSubImage2D 4x2 [0, 1, 2, 3, 4, 5, 6, 7]"), calls);
            r.UpdateOneFrame(0, 8, 8, ImageFormat.NV21, null, "Ann", false);
        }
        // Packed YUYV has no upload here, and a slot past the view's count is dropped.
        calls.clear();
        r.UpdateOneFrame(0, 4, 2, GL10Renderer.YUYV, new byte[16], "Ann", false);
        r.UpdateOneFrame(0, 4, 2, GL10Renderer.YUYV, new byte[16], "Ann", false);
        r.UpdateOneFrame(1, 4, 2, ImageFormat.NV21, frame, "Bob", false);
        assertTrue(calls.isEmpty());
    }
}
