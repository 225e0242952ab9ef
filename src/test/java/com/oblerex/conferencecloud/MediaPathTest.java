package com.oblerex.conferencecloud;

import static com.oblerex.conferencecloud.MediaRulesTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.service.ConferenceMediator;
import com.oblerex.conferencecloud.service.VideoConfig;
import com.oblerex.conferencecloud.service.VideoData;
import com.oblerex.conferencecloud.util.ConferenceSession;
import com.oblerex.conferencecloud.util.GLRenderer;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each media path in a conference of two: the conference screen of the app's own mediator and a
 * second mediator for the other participant. Robolectric's shadows are the devices: AudioRecord
 * the microphone, Camera the camera, MediaCodec a codec the test registers. The GL surface cannot
 * come up without EGL, so the test plays its creation on the GL thread; the draw loop does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPathTest {
    private ActivityController<MainActivity> screen;
    private ConferenceMediator other;

    /** The microphone: blocks as long as the block lasts (16-bit mono at 16 kHz), giving tone or silence. */
    private static void microphone(byte[] tone) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                try {
                    Thread.sleep(n / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < n; i++)
                    b[off + i] = tone[i % tone.length];
                return n;
            }
        });
    }

    @Before
    public void silence() {
        TestSupport.freshParams();
        microphone(new byte[2]);
    }

    @After
    public void leave() {
        if (screen != null)
            screen.pause().stop().destroy();
        if (other != null)
            other.ExitConference(false);
        VideoConfig.EnableEncoding(false);
        VideoConfig.EnableDecoding(false);
    }

    // ---- opens the conference screen; to give way to the engine branch's start helper ----
    private static int session = 100;

    private static JSONObject start(String sid, String name, int author) {
        JSONObject o = new JSONObject();
        o.put("session_id", sid);
        o.put("user_name", name);
        o.put("is_author", author);
        o.put("main_stream_ip", "127.0.0.1");
        o.put("remote_port", 1);
        return o;
    }

    private MainActivity open(int cameraOrientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = cameraOrientation;
        ShadowCamera.addCameraInfo(0, info);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        String sid = "media" + (session++);
        ConferenceMediator me = ConferenceSession.m_confMediator;
        me.AttachHandler(new Handler(Looper.getMainLooper(), m -> true));
        me.InitializeConference();
        me.SetHardwareAcceleration(VideoConfig.isSupportHardwareDecode(), 320, 240);
        me.StartConference(start(sid, "Ann", 1).toJSONString());
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        other = new ConferenceMediator();
        other.AttachHandler(new Handler(Looper.getMainLooper(), m -> true));
        other.InitializeConference();
        other.StartConference(start(sid, "Bob", 0).toJSONString());
        TestSupport.waitFor("the other member listed", () -> ConferenceSession.m_confMediator.GetUserNameById(2).equals("Bob"));
        return screen.get();
    }
    // ----

    private static byte[] nv21(int w, int h) {
        byte[] f = new byte[w * h * 3 / 2];
        for (int i = 0; i < f.length; i++)
            f[i] = (byte) (i * 7 + i / w);
        return f;
    }

    private static Camera cameraOf(MainActivity a) throws Exception {
        return (Camera) field(a, "mCamera");
    }

    /** GLES 2 before the screen opens; the surface's creation played on the GL thread. */
    private static void useGles2() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf(am).setDeviceConfigurationInfo(gl);
    }

    private static Object tile0(MainActivity a) throws Exception {
        GLRenderer r = (GLRenderer) field(a, "mRenderer");
        ((GLSurfaceView) a.findViewById(R.id.gl_surface)).queueEvent(() -> {
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, 640, 360);
        });
        TestSupport.waitFor("the GL surface", () -> r.mSurfaceCreated);
        return ((Object[]) field(r, "mGroups"))[0];
    }

    private static byte[] plane(Object tile, int i) throws Exception {
        ByteBuffer b = ((ByteBuffer[]) field(tile, "mChannels"))[i];
        byte[] a = new byte[b == null ? 0 : b.capacity()];
        if (b != null)
            b.duplicate().position(0).get(a);
        return a;
    }

    @Test
    public void microphoneReachesTheOtherMemberAndAudioSettingsRoundTrip() throws Exception {
        byte[] tone = new byte[640];
        for (int i = 0; i < tone.length; i += 2)
            tone[i + 1] = (byte) (i % 4 == 0 ? 0x10 : 0xf0);
        microphone(tone);
        GrobalParams.GetInstance().fAGCGain = 3.5f;
        open(0);

        byte[] heard = new byte[640];
        TestSupport.waitFor("the microphone at the other member",
                () -> other.GetAudioData(heard, 640) == 640 && Arrays.equals(tone, heard));
        // The screen's own play thread reads the engine into ByteBuffer.allocateDirect(..).array(),
        // which the JVM's direct buffers refuse (Android's are array-backed): no AudioTrack write here.

        // Leaving saves the profile the record thread gave the engine, read back from it.
        screen.pause();
        assertEquals(3.5f, RuntimeEnvironment.getApplication().getSharedPreferences("conferencecloud", 0)
                .getFloat("fAGCGain", 0), 0);
        screen.stop().destroy();
        screen = null;
    }

    @Test
    public void cameraFramesReachTheOtherMemberTurnedAsTheOrientationAsks() throws Exception {
        MainActivity a = open(90);
        Camera.Size size = cameraOf(a).getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = nv21(w, h);
        // Camera 0 mounted at 90 degrees: SendVideo asks the engine for 270.
        shadowOf(cameraOf(a)).invokePreviewCallback(frame);
        VideoData[] got = new VideoData[1];
        TestSupport.waitFor("the frame at the other member", () -> {
            other.GetVideoCount();
            got[0] = other.GetVideoData(0);
            return got[0] != null;
        });
        assertEquals(h, got[0].GetWidth());
        assertEquals(w, got[0].GetHeight());
        assertEquals(1, got[0].GetUserId());
        byte[] turned = got[0].GetVideoData();
        // Turned 270 clockwise: the top right pixel leads, the top left one starts the last row.
        assertEquals(frame[w - 1], turned[0]);
        assertEquals(frame[0], turned[(w - 1) * h]);
        assertEquals(frame[w * 2 - 1], turned[1]);
        // The first VU pair of the right edge leads the chroma.
        assertEquals(frame[w * h + w - 2], turned[w * h]);
        assertEquals(frame[w * h + w - 1], turned[w * h + 1]);
    }

    @Test
    public void theOtherMembersFramesReachTheRendererTileWithTheSpeakerMarked() throws Exception {
        useGles2();
        MainActivity a = open(0);
        Object tile = tile0(a);
        byte[] frame = nv21(16, 8);
        byte[] voice = new byte[640];
        voice[1] = 9;
        other.SendAudio(voice, voice.length);
        other.SendVideo(frame, frame.length, 16, 8, 10);
        TestSupport.waitFor("the frame in tile 0", () -> {
            try {
                return Arrays.equals(Arrays.copyOf(frame, 128), plane(tile, 0));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(ImageFormat.NV21, field(tile, "mSourFormat"));
        assertArrayEquals(Arrays.copyOfRange(frame, 128, 192), plane(tile, 1));
        assertEquals("Bob", field(tile, "mName"));
        assertEquals(true, field(tile, "mActiveSpeaker"));
    }

    @Test
    public void hardwareEncoderGetsTheCameraFramePaddedByNV21Convertor() throws Exception {
        // A Qualcomm encoder taking semi-planar input only, and a camera giving 320x240: the frame
        // is padded to 384x256.
        ShadowBuild.setHardware("qcom");
        CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240)).setIsEncoder(true)
                .setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420SemiPlanar }).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.qcom.video.encoder.avc")
                .setIsEncoder(true).setCapabilities(caps).build());
        List<MediaFormat> configured = new ArrayList<>();
        List<byte[]> encoderInput = new ArrayList<>();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(200000, 1000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                        if (f.getInteger(MediaFormat.KEY_COLOR_FORMAT) != CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            throw new IllegalArgumentException("color format");
                        configured.add(f);
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] raw = new byte[in.remaining()];
                        in.get(raw);
                        encoderInput.add(raw);
                        out.put(encoderInput.size() == 1 ? new byte[] { 0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2 }
                                : new byte[] { 0, 0, 0, 1, 0x41, 3 });
                    }
                }));
        VideoConfig.EnableEncoding(true);
        Camera probe = Camera.open(0);
        Camera.Parameters p = probe.getParameters();
        shadowOf(p).initSupportedPreviewSizes();
        shadowOf(p).addSupportedPreviewSize(320, 240);
        probe.release();

        MainActivity a = open(0);
        assertEquals(384, configured.get(0).getInteger("stride"));
        assertEquals(256, configured.get(0).getInteger("slice-height"));
        byte[] frame = nv21(320, 240);
        shadowOf(cameraOf(a)).invokePreviewCallback(frame);
        TestSupport.waitFor("the frame at the encoder", () -> !encoderInput.isEmpty());
        byte[] in = encoderInput.get(0);
        assertEquals(384 * 256 * 3 / 2, in.length);
        assertArrayEquals(Arrays.copyOfRange(frame, 320, 640), Arrays.copyOfRange(in, 384, 704));
        // NV21's VU pairs turn UV, each chroma row a whole stride after the padded luma.
        assertEquals(frame[76801], in[384 * 256]);
        assertEquals(frame[76800], in[384 * 256 + 1]);
        assertEquals(frame[76800 + 321], in[384 * 257]);

        // With the encoder running the raw frame is only forwarded: it reaches the other member.
        VideoData[] got = new VideoData[1];
        TestSupport.waitFor("the forwarded frame", () -> {
            other.GetVideoCount();
            got[0] = other.GetVideoData(0);
            return got[0] != null;
        });
        assertArrayEquals(frame, got[0].GetVideoData());
    }

    @Test
    public void hardwareDecoderTurnsTheOtherMembersKeyFrameIntoTheTile() throws Exception {
        CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 16, 8)).setIsEncoder(false)
                .setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420Planar }).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.video.decoder.avc")
                .setIsEncoder(false).setCapabilities(caps).build());
        // The test's decoder: the picture is what follows the slice's NAL header.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            in.position(in.position() + 5);
            byte[] picture = new byte[192];
            in.get(picture);
            out.put(picture);
        }));
        VideoConfig.EnableDecoding(true);
        useGles2();
        MainActivity a = open(0);
        Object tile = tile0(a);

        byte[] picture = nv21(16, 8);
        byte[] header = { 0, 0, 0, 1, 0x67, 0x42, 0x20, 0x0a, 0, 0, 0, 1, 0x68, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65 };
        byte[] key = Arrays.copyOf(header, header.length + picture.length);
        System.arraycopy(picture, 0, key, header.length, picture.length);
        other.SendEncodedVideo(key, key.length, 16, 8, 7, true);
        TestSupport.waitFor("the decoded picture in tile 0", () -> {
            try {
                return Arrays.equals(Arrays.copyOf(picture, 128), plane(tile, 0));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Planar decoder output is I420: U and V quarter planes.
        assertEquals(808596553, field(tile, "mSourFormat"));
        assertArrayEquals(Arrays.copyOfRange(picture, 128, 160), plane(tile, 1));
        assertArrayEquals(Arrays.copyOfRange(picture, 160, 192), plane(tile, 2));
    }
}
