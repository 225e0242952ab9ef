/*
 * Runs each media path of a two-member conference through the app's MainActivity and a second
 * ConferenceMediator, with Robolectric shadows acting as microphone, speaker, camera and codecs.
 * setUp starts a web service for ConferenceSupport.hosting, which opens the screen and the peer;
 * tearDown closes the conference if one was opened, then stops the service. Most shadows and
 * settings are put in place before open(). Each test then polls with TestSupport.waitFor until
 * data shows up on the far side. The last tests drive AudioCommon, ConfVideoDecoder and
 * ConfVideoEncoder directly, with their own mediators or registered shadow codecs.
 */
package com.oblerex.conferencecloud;

import static com.oblerex.conferencecloud.MediaRulesTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.oblerex.conferencecloud.audio.AudioCommon;
import com.oblerex.conferencecloud.service.ConfVideoDecoder;
import com.oblerex.conferencecloud.service.ConfVideoEncoder;
import com.oblerex.conferencecloud.service.ConferenceMediator;
import com.oblerex.conferencecloud.service.VideoData;
import com.oblerex.conferencecloud.stubs.WebService;
import com.oblerex.conferencecloud.util.GLRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Each media path in a conference of two: the conference screen of the app's own mediator and a
 * second mediator for the other participant. Robolectric's shadows are the devices: AudioRecord
 * the microphone, Camera the camera, MediaCodec a codec the test registers. The GL surface cannot
 * come up without EGL, so the test plays its creation on the GL thread; the draw loop does the rest.
 * The audio and codec classes are also started and stopped alone, on the same shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPathTest {
    private WebService ws;
    /**
     * Stays null in tests that never call open(), which is why tearDown checks it before closing.
     */
    private ConferenceSupport.Conference c;
    private ConferenceMediator other;

    @Before
    public void setUp() {
        ws = WebService.start(0);
    }

    @After
    public void tearDown() {
        if (c != null)
            c.close();
        ws.stop();
    }

    /** The app (Alice, the host) and Bob in Alice's new room; Bob's mediator is the other member. */
    private MainActivity open() {
        // Whatever the other mediator receives has crossed the conference from the screen, and
        // whatever it sends must cross back.
        c = ConferenceSupport.hosting(ws, "startmode=0");
        other = c.peer.mediator;
        return c.screen;
    }

    /**
     * Opens the app's conferencecloud preferences in mode 0; callers must commit the editor
     * themselves.
     */
    private static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("conferencecloud", 0).edit();
    }

    /** The microphone, from now on: tone blocks at the pace of 16-bit mono at 16 kHz. */
    private static void microphone(byte[] tone) {
        // Sleeping n/32 milliseconds paces reads in real time: 16 kHz of 2-byte samples is 32
        // bytes per millisecond, so a 640-byte read takes 20 ms. The tone restarts at the start of
        // each read, so a 640-byte read is exactly one copy of a 640-byte tone. An interrupt
        // returns 0 bytes at once instead of filling the buffer.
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

    /**
     * Fills a w*h*3/2 buffer with i*7 + i/w, so neighbouring bytes and rows differ and a turned or
     * padded copy can be matched byte by byte; at w=16, byte 17 is 119+1=120.
     */
    private static byte[] nv21(int w, int h) {
        byte[] f = new byte[w * h * 3 / 2];
        for (int i = 0; i < f.length; i++)
            f[i] = (byte) (i * 7 + i / w);
        return f;
    }

    private static Camera cameraOf(MainActivity a) throws Exception {
        // Reads the screen's private mCamera through reflection, walking up superclasses until the
        // field is found.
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
        // A plane not yet allocated reads as an empty array, so the waits keep polling instead of
        // failing on null.
        return b == null ? new byte[0] : MediaRulesTest.planeOf(b);
    }

    @Test
    public void audioGoesBothWaysAndAudioSettingsRoundTrip() throws Exception {
        // Only the second byte of each 2-byte sample is set, alternating 0x10 and 0xf0 from one
        // sample to the next; the first bytes stay 0.
        byte[] tone = new byte[640];
        for (int i = 0; i < tone.length; i += 2)
            tone[i + 1] = (byte) (i % 4 == 0 ? 0x10 : 0xf0);
        // fAGCGain exists only while open() starts the audio and is removed right after, so any
        // value found after pause must be one that leaving wrote back.
        settings().putFloat("fAGCGain", 3.5f).commit();
        open();
        microphone(tone);
        settings().remove("fAGCGain").commit();

        // Polls until GetAudioData fills all 640 bytes with exactly the tone, one microphone
        // read's worth.
        byte[] heard = new byte[640];
        TestSupport.waitFor("the microphone at the other member",
                () -> other.GetAudioData(heard, 640) == 640 && Arrays.equals(tone, heard));

        // The other way: Bob's voice comes out of the screen's AudioTrack.
        byte[] voice = new byte[640];
        Arrays.fill(voice, (byte) 0x22);
        List<byte[]> played = new ArrayList<>();
        // Each written buffer is cloned, and the list is locked on both sides because the callback
        // fills it while the wait reads it.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            synchronized (played) {
                played.add(data.clone());
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            // SendAudio is called again on every poll until some played buffer equals the voice
            // block byte for byte.
            TestSupport.waitFor("Bob at the speaker", () -> {
                other.SendAudio(voice, voice.length);
                synchronized (played) {
                    return played.stream().anyMatch(d -> Arrays.equals(voice, d));
                }
            });
        } finally {
            // The listener is registered on the shadow class itself, so it is removed in finally
            // even when the wait times out.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }

        // Leaving saves the profile the record thread gave the engine, as the engine gives it back.
        c.controller.pause();
        assertEquals(3.5f, RuntimeEnvironment.getApplication().getSharedPreferences("conferencecloud", 0)
                .getFloat("fAGCGain", 0), 0);
    }

    @Test
    public void cameraFramesReachTheOtherMemberTurnedAsTheOrientationAsks() throws Exception {
        MainActivity a = open();
        // Uses the preview size the shadow camera reports, so the frame fits whatever the screen
        // configured.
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
        // A 270-degree turn swaps the sides: the received frame is h wide and w high, and it is
        // tagged with user id 1.
        assertEquals(h, got[0].GetWidth());
        assertEquals(w, got[0].GetHeight());
        assertEquals(1, got[0].GetUserId());
        byte[] turned = got[0].GetVideoData();
        // Turned 270 clockwise: the top right pixel leads, the top left one starts the last row.
        assertEquals(frame[w - 1], turned[0]);
        assertEquals(frame[0], turned[(w - 1) * h]);
        // turned[1] is the next pixel down the right edge, the last byte of the second source row
        // at w*2-1.
        assertEquals(frame[w * 2 - 1], turned[1]);
        // The first VU pair of the right edge leads the chroma.
        assertEquals(frame[w * h + w - 2], turned[w * h]);
        assertEquals(frame[w * h + w - 1], turned[w * h + 1]);
    }

    @Test
    public void theOtherMembersFramesReachTheRendererTileWithTheSpeakerMarked() throws Exception {
        // Must come before open(), which is where the screen sets up its GL surface.
        useGles2();
        MainActivity a = open();
        Object tile = tile0(a);
        byte[] frame = nv21(16, 8);
        byte[] voice = new byte[640];
        // One nonzero byte of audio from the other member is enough for its tile to be marked as
        // the active speaker.
        voice[1] = 9;
        other.SendAudio(voice, voice.length);
        other.SendVideo(frame, frame.length, 16, 8, 10);
        TestSupport.waitFor("the frame in tile 0", () -> {
            try {
                // For a 16x8 frame the Y plane is the first 128 bytes and the interleaved chroma
                // is the next 64, bytes 128 to 192.
                return Arrays.equals(Arrays.copyOf(frame, 128), plane(tile, 0));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(ImageFormat.NV21, field(tile, "mSourFormat"));
        assertArrayEquals(Arrays.copyOfRange(frame, 128, 192), plane(tile, 1));
        assertEquals(c.screen.GetUserNameById(other.GetMyId()), field(tile, "mName"));
        assertEquals(true, field(tile, "mActiveSpeaker"));
    }

    @Test
    public void hardwareEncoderGetsTheCameraFramePaddedByNV21Convertor() throws Exception {
        // A Qualcomm encoder taking semi-planar input only, and a camera giving 320x240: the frame
        // is padded to 384x256.
        ShadowBuild.setHardware("qcom");
        // Only semi-planar input is offered, and onConfigured below throws on any other color
        // format, so open() succeeds only if the app chooses semi-planar.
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
        // With encode set, open() configures the registered codec, and that configure is what
        // fills the configured list checked below.
        settings().putBoolean("encode", true).commit();
        // Landscape, as the screen asks: the back camera's frames need no turn.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // A probe camera resets the supported preview sizes and adds 320x240, then is released
        // before the screen opens its own camera.
        Camera probe = Camera.open(0);
        Camera.Parameters p = probe.getParameters();
        shadowOf(p).initSupportedPreviewSizes();
        shadowOf(p).addSupportedPreviewSize(320, 240);
        probe.release();

        MainActivity a = open();
        // The padded stride and slice height reach the codec as the stride and slice-height keys
        // of the configured format.
        assertEquals(384, configured.get(0).getInteger("stride"));
        assertEquals(256, configured.get(0).getInteger("slice-height"));
        byte[] frame = nv21(320, 240);
        shadowOf(cameraOf(a)).invokePreviewCallback(frame);
        TestSupport.waitFor("the frame at the encoder", () -> !encoderInput.isEmpty());
        byte[] in = encoderInput.get(0);
        // 384*256*3/2 = 147456 bytes, the whole padded frame, not the 115200 bytes of a tight
        // 320x240 frame.
        assertEquals(384 * 256 * 3 / 2, in.length);
        // Row 1 of the frame, bytes 320 to 640, starts the second 384-byte padded row, and the 64
        // padding bytes of row 0 come before it.
        assertArrayEquals(Arrays.copyOfRange(frame, 320, 640), Arrays.copyOfRange(in, 384, 704));
        // NV21's VU pairs turn UV, each chroma row a whole stride after the padded luma.
        assertEquals(frame[76801], in[384 * 256]);
        assertEquals(frame[76800], in[384 * 256 + 1]);
        // frame[76800+321] is the U of the second chroma row, which starts a full 384-byte stride
        // into the chroma area, at 384*257.
        assertEquals(frame[76800 + 321], in[384 * 257]);

        // Robolectric's codec gives its output the input's flags, so no frame is ever a sync frame and
        // a receiver's decoder waits for a key frame: the other member gets the forwarded raw frame.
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
        settings().putBoolean("decode", true).commit();
        useGles2();
        MainActivity a = open();
        Object tile = tile0(a);

        byte[] picture = nv21(16, 8);
        // The key frame is this 20-byte header followed by the 192-byte picture, 212 bytes in all.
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
        // For 16x8 the U and V quarter planes are 32 bytes each: U is bytes 128 to 160 and V is
        // bytes 160 to 192.
        assertArrayEquals(Arrays.copyOfRange(picture, 128, 160), plane(tile, 1));
        assertArrayEquals(Arrays.copyOfRange(picture, 160, 192), plane(tile, 2));
    }

    @Test
    public void leavingWithBluetoothScoAvailableTurnsScoOff() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The shadow reports SCO available off call before open(), so the screen sees it on start
        // and leaving must leave SCO off.
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        open();
        c.controller.pause();
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void audioStoppedWhileItsThreadsSetUpEndsThem() throws Exception {
        // One-element arrays let the anonymous mediator read the Stop thread and the AudioCommon
        // that are assigned after it is built.
        Thread[] stop = new Thread[1];
        AudioCommon[] audio = new AudioCommon[1];
        // The engine holds each thread's setup until Stop waits for that thread to end.
        ConferenceMediator engine = new ConferenceMediator() {
            @Override
            public void SetInputSampleRate(int rate) {
                hold(false);
            }

            @Override
            public void SetOutputSampleRate(int rate) {
                hold(true);
            }

            // Input-rate setup holds until the Stop thread is WAITING; output-rate setup also
            // holds until pRecordThread has been cleared. Each setup therefore finishes only after
            // Stop is already blocked on it, and the join below fails if Stop never returns.
            private void hold(boolean track) {
                try {
                    while (stop[0] == null || stop[0].getState() != Thread.State.WAITING
                            || track && field(audio[0], "pRecordThread") != null)
                        Thread.sleep(1);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        audio[0] = new AudioCommon(engine);
        audio[0].Start();
        // Stop runs on its own thread so a hang shows up as a thread still alive after the
        // 10-second join, not as a stuck test.
        stop[0] = new Thread(audio[0]::Stop);
        stop[0].start();
        stop[0].join(10000);
        assertFalse(stop[0].isAlive());
    }

    @Test
    public void decoderOfAStreamEndedBeforeItsFirstKeyFrameIsReleased() {
        ConfVideoDecoder d = new ConfVideoDecoder();
        // Offered only one unit with the flag false, the decoder returns false; releaseCodec must
        // still complete on a decoder in that state.
        assertFalse(d.offerDecoder(new byte[] { 0, 0, 0, 1, 0x41, 3 }, 16, 8, false, 7, 2, 0, null));
        d.releaseCodec();
    }

    /** A semi-planar video/avc encoder; its n-th output after each configure is output(n). */
    private static List<byte[]> encoder(IntFunction<byte[]> output) {
        List<byte[]> input = new ArrayList<>();
        int[] n = { 0 };
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(200000, 1000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                        if (f.getInteger(MediaFormat.KEY_COLOR_FORMAT) != CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            throw new IllegalArgumentException("color format");
                        // The output counter restarts at each configure, so output(0) is the first
                        // output after every Start.
                        n[0] = 0;
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Records only the length of each input as a zeroed array; the input bytes
                        // themselves are not read.
                        input.add(new byte[in.remaining()]);
                        out.put(output.apply(n[0]++));
                    }
                }));
        return input;
    }

    private static ConfVideoEncoder startedEncoder() {
        ConfVideoEncoder e = new ConfVideoEncoder(new ConferenceMediator());
        e.Init(e.new VideoParam(15, 256000, 2, 16, 8, ImageFormat.NV21));
        assertTrue(e.Start());
        return e;
    }

    @Test
    public void encoderStartedAgainTakesTheNewCodecsParameterSets() throws Exception {
        byte[][] config = { { 0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2 }, { 0, 0, 0, 1, 0x67, 9, 0, 0, 0, 1, 0x68, 8 } };
        int[] starts = { 0 };
        // Each configure's first output takes the next config, so the first Start gets config[0]
        // and the restart gets config[1]; sps must end up as the first six bytes of config[1].
        encoder(n -> n == 0 ? config[starts[0]++] : new byte[] { 0, 0, 0, 1, 0x41, 3 });
        ConfVideoEncoder e = startedEncoder();
        e.offerEncoderEx(nv21(16, 8));
        e.Stop();
        assertTrue(e.Start());
        e.offerEncoderEx(nv21(16, 8));
        assertArrayEquals(Arrays.copyOf(config[1], 6), (byte[]) field(e, "sps"));
    }

    @Test
    public void encoderGivingEachParameterSetInABufferOfItsOwnKeepsTakingFrames() {
        byte[][] units = { { 0, 0, 0, 1, 0x67, 1 }, { 0, 0, 0, 1, 0x68, 2 }, { 0, 0, 0, 1, 0x41, 3 } };
        // Outputs 0 and 1 each hold one unit, and every output from 2 on repeats the third; all
        // twelve offered frames must still reach the encoder's input.
        List<byte[]> input = encoder(n -> units[Math.min(n, 2)]);
        ConfVideoEncoder e = startedEncoder();
        for (int i = 0; i < 12; i++)
            e.offerEncoderEx(nv21(16, 8));
        assertEquals(12, input.size());
    }
}
