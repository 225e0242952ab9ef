// Stand-in for the media half of the native conference engine (libconferencecloud): carries audio
// and video between the members of a ShadowConferenceMediator room.
package com.oblerex.conferencecloud.stubs;

import com.oblerex.conferencecloud.service.ConferenceMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;

/**
 * One per mediator; the engine shadow's media natives delegate here, passing the member they act
 * for. Audio: each member's 16-bit mono blocks queue at every other member (a second of it at
 * most) and are mixed when that member asks for output; the rates are taken to be equal. Video:
 * the latest raw frame (SendVideo or ForwardLocalRawVideo) and the latest encoded and key frames
 * of each member are kept. LoadVideoData gives the first four other members slots 0..3: with
 * hardware decoding on, their encoded frames go to the mediator's DecodeVideo (a key frame first)
 * and what CommitHardwareDecodeResult returns is shown; otherwise their raw frame stands in for
 * decoding. The active speaker is the member whose audio last held sound, within two seconds.
 */
final class EngineMedia {
    private static final int AUDIO_KEPT = 32000;

    static final class Frame {
        final byte[] data;
        final int width, height, colorSpace, seq;
        final boolean key;

        Frame(byte[] data, int len, int width, int height, int colorSpace, boolean key, int seq) {
            this.data = java.util.Arrays.copyOf(data, len);
            this.width = width;
            this.height = height;
            this.colorSpace = colorSpace;
            this.key = key;
            this.seq = seq;
        }
    }

    private ShadowConferenceMediator.Member owner;
    private final Map<Integer, byte[]> audioIn = new HashMap<>();
    private final Map<Integer, Frame> decoded = new HashMap<>();
    private final Map<Integer, Integer> handedSeq = new HashMap<>();
    private final java.util.Set<Integer> keyed = new java.util.HashSet<>();
    private Frame raw, encoded, key;
    private int seq;
    private volatile long voiceAt;

    /** A new conference of the mediator starts from nothing. */
    private void own(ShadowConferenceMediator.Member me) {
        if (me != owner) {
            owner = me;
            audioIn.clear();
            decoded.clear();
            handedSeq.clear();
            keyed.clear();
            raw = encoded = key = null;
            voiceAt = 0;
        }
    }

    private static EngineMedia of(ShadowConferenceMediator.Member m) {
        return ((ShadowConferenceMediator) Shadow.extract(m.mediator)).media;
    }

    private static List<ShadowConferenceMediator.Member> others(ShadowConferenceMediator.Member me) {
        List<ShadowConferenceMediator.Member> list = new ArrayList<>();
        synchronized (ShadowConferenceMediator.ROOMS) {
            if (me != null && me.room != null)
                for (ShadowConferenceMediator.Member m : me.room.members)
                    if (m != me)
                        list.add(m);
        }
        return list;
    }

    void sendAudio(ShadowConferenceMediator.Member me, byte[] data, int len) {
        boolean sound = false;
        for (int i = 0; i < len && !sound; i++)
            sound = data[i] != 0;
        synchronized (this) {
            own(me);
            if (sound)
                voiceAt = System.currentTimeMillis();
        }
        for (ShadowConferenceMediator.Member m : others(me))
            of(m).queueAudio(m, me.id, data, len);
    }

    private synchronized void queueAudio(ShadowConferenceMediator.Member me, int from, byte[] data, int len) {
        own(me);
        byte[] old = audioIn.getOrDefault(from, new byte[0]);
        int keep = Math.min(old.length, AUDIO_KEPT - len);
        byte[] q = new byte[keep + len];
        System.arraycopy(old, old.length - keep, q, 0, keep);
        System.arraycopy(data, 0, q, keep, len);
        audioIn.put(from, q);
    }

    /** Mixes up to size bytes of the others' queued audio into buffer; 0 when none is queued. */
    int getAudio(ShadowConferenceMediator.Member me, byte[] buffer, int size, int rate) {
        int n = 0;
        synchronized (this) {
            own(me);
            int[] mix = new int[size / 2];
            for (Map.Entry<Integer, byte[]> e : audioIn.entrySet()) {
                byte[] q = e.getValue();
                int take = Math.min(size, q.length) & ~1;
                for (int i = 0; i < take; i += 2)
                    mix[i / 2] += (short) ((q[i] & 0xff) | (q[i + 1] << 8));
                e.setValue(java.util.Arrays.copyOfRange(q, take, q.length));
                n = Math.max(n, take);
            }
            for (int i = 0; i < n; i += 2) {
                int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i / 2]));
                buffer[i] = (byte) s;
                buffer[i + 1] = (byte) (s >> 8);
            }
        }
        if (n == 0) {
            // Nothing to play: wait as long as the asked-for block lasts.
            try {
                Thread.sleep(Math.max(1, size * 1000L / (2L * rate)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return n;
    }

    synchronized void keepRaw(ShadowConferenceMediator.Member me, byte[] data, int len, int width, int height,
            int colorSpace) {
        own(me);
        raw = new Frame(data, len, width, height, colorSpace, false, ++seq);
    }

    synchronized void keepEncoded(ShadowConferenceMediator.Member me, byte[] data, int len, int width, int height,
            int colorSpace, boolean isKeyFrame) {
        own(me);
        encoded = new Frame(data, len, width, height, colorSpace, isKeyFrame, ++seq);
        if (isKeyFrame)
            key = encoded;
    }

    synchronized void keepDecoded(ShadowConferenceMediator.Member me, byte[] data, int len, int width, int height,
            int colorSpace, int userId) {
        own(me);
        decoded.put(userId, new Frame(data, Math.min(len, data.length), width, height, colorSpace, false, 0));
    }

    /** Hands the others' frames to self; the mediator is called outside every lock. */
    void load(ConferenceMediator self, ShadowConferenceMediator.Member me, boolean hardwareDecode) {
        if (me == null)
            return;
        List<ShadowConferenceMediator.Member> others = others(me);
        long loudest = System.currentTimeMillis() - 2000;
        int active = -1;
        for (ShadowConferenceMediator.Member m : others)
            if (of(m).voiceAt > loudest) {
                loudest = of(m).voiceAt;
                active = m.id;
            }
        if (voiceAt > loudest)
            active = me.id;

        List<Frame[]> sources = new ArrayList<>();
        for (ShadowConferenceMediator.Member m : others)
            sources.add(of(m).latest(m));
        List<Object[]> shown = new ArrayList<>(), toDecode = new ArrayList<>();
        synchronized (this) {
            own(me);
            for (int i = 0; i < others.size() && i < 4; i++) {
                ShadowConferenceMediator.Member m = others.get(i);
                Frame[] src = sources.get(i);
                Frame frame = src[0];
                if (hardwareDecode && src[1] != null) {
                    // Each member's latest key frame first, then whatever is newer than what was handed.
                    int done = handedSeq.getOrDefault(m.id, 0);
                    if (src[2] != null && keyed.add(m.id)) {
                        toDecode.add(new Object[] { m.id, i, src[2] });
                        done = Math.max(done, src[2].seq);
                    }
                    if (src[1].seq > done) {
                        toDecode.add(new Object[] { m.id, i, src[1] });
                        done = src[1].seq;
                    }
                    handedSeq.put(m.id, done);
                    frame = decoded.get(m.id);
                }
                if (frame != null)
                    shown.add(new Object[] { m.id, i, frame });
            }
        }
        for (Object[] d : toDecode) {
            Frame f = (Frame) d[2];
            self.DecodeVideo(f.data, f.data.length, f.width, f.height, f.key, f.colorSpace, (int) d[0], (int) d[1], 0);
        }
        for (Object[] s : shown) {
            Frame f = (Frame) s[2];
            self.AddVideoData((int) s[1], (int) s[0], f.data, f.data.length, f.width, f.height, f.colorSpace,
                    (int) s[0] == active);
        }
    }

    /** {raw, latest encoded, latest key frame} of this member. */
    private synchronized Frame[] latest(ShadowConferenceMediator.Member me) {
        own(me);
        return new Frame[] { raw, encoded, key };
    }

    /**
     * Rotates a 4:2:0 semi-planar frame (NV21 10, NV12 9) clockwise and reports it through the
     * mediator's UpdatePreviewVideoFrame; false for other angles, color spaces or short data.
     */
    static boolean rotate(ConferenceMediator self, byte[] data, int len, int width, int height, int colorSpace,
            int angle) {
        int ySize = width * height;
        if (colorSpace != 9 && colorSpace != 10 || angle != 90 && angle != 180 && angle != 270
                || width <= 0 || height <= 0 || len < ySize * 3 / 2 || data.length < len)
            return false;
        int w = angle == 180 ? width : height, h = angle == 180 ? height : width;
        byte[] out = new byte[ySize * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out[at(x, y, width, height, angle, w)] = data[y * width + x];
        for (int y = 0; y < height / 2; y++)
            for (int x = 0; x < width / 2; x++) {
                int to = ySize + 2 * at(x, y, width / 2, height / 2, angle, w / 2), from = ySize + y * width + 2 * x;
                out[to] = data[from];
                out[to + 1] = data[from + 1];
            }
        self.UpdatePreviewVideoFrame(out, out.length, w, h, colorSpace);
        return true;
    }

    /** Where pixel (x, y) of a width x height plane lands, turned clockwise, in rows of w. */
    private static int at(int x, int y, int width, int height, int angle, int w) {
        if (angle == 90)
            return x * w + (height - 1 - y);
        if (angle == 180)
            return (height - 1 - y) * w + (width - 1 - x);
        return (width - 1 - x) * w + y;
    }
}
