// Stand-in for the native conference engine (libconferencecloud): ConferenceMediator's natives,
// over an in-process room shared by every mediator of the JVM that starts the same session_id.
package com.oblerex.conferencecloud.stubs;

import com.oblerex.conferencecloud.service.ConferenceMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Members answer through their mediator's own OnUserEvent, called on the thread that acted.
 *
 * StartConference is false without main_stream_ip or remote_port (or when not initialized or
 * already in); else channel state 1, then 87 when the engine refuses (error_code 6: the room is
 * not started and the member is no author; 18: it holds max_user), or login info 60, entered 2,
 * 13 to a new host (the first author), 6 to all and 4 to the others. ExitConference: 5 and 6.
 *
 * SendCommand ids ({user_id} names the member acted on; without it the sender acts on itself).
 * "Host" is user_type 1, "co-host" 2 (may control participants only), "participant" 0.
 *  0 end for all (host): the others get 3 (exit_reason 1) and the room closes.
 *  1 make host (host): the target becomes host and the sender participant; 13 to all.
 *  2 make co-host, 3 make participant (host): the target's role.
 *  4 invite to speak, 5 invite to present (host, co-host): the target gets 22 / 21.
 *  6 grant speaking, 10 revoke speaking (not while locked): 16 to all. A member granted speaking
 *    who is not presenting gets 86 (status 1): it may ask to present.
 *  9 presenter: for {user_id} (host, co-host) that member presents; alone, the sender presents at
 *    once when it controls the room or the mode is 0, else it raises its hand. 15 to all.
 *  11 accept the presenter invitation, 14 accept the speaker invitation (only when invited).
 *  12 speaker request: granted at once to the host and co-host, and in mode 0 while fewer than
 *    max_speaker speak, else the hand goes up. 15 release speaking. 16 to all.
 *  13 kick out: the target gets 3 (exit_reason 3), the others 5.
 *  59 lock, 17 unlock: a locked speaker's speaking cannot be revoked.
 *  19 view: the presenter's view (the host's while nobody presents) is the room's: 56 to others.
 *  21 conference mode (host): 12 to the others. 63 video size (host): 65 to the others.
 *  36 chat to receiver_id (0: everyone else): 32. 37 the sender's devices.
 *  39 audio, 41 video on/off: 23 / 24 to all. 77 the stream (1 or 2) the sender wants to receive.
 * Every command that changes a member ends with 6 to all. Audio and video go through EngineMedia.
 */
@Implements(ConferenceMediator.class)
public class ShadowConferenceMediator {
    static final Map<String, Room> ROOMS = new HashMap<>();
    /** GetVideoQuality levels 0..4, as MainActivity lists them. */
    private static final int[][] SIZES = {{640, 480}, {800, 600}, {960, 720}, {1280, 720}, {1920, 1080}};

    static final class Room {
        final String id;
        final List<Member> members = new ArrayList<>();
        int nextId = 1;
        int confMode, maxUser, maxSpeaker, viewId, width, height;

        Room(String id) {
            this.id = id;
        }
    }

    static final class Member {
        final ConferenceMediator mediator;
        Room room;
        int id, type, viewId, stream = 2;
        String name;
        boolean hasAudio, hasVideo, audioOn = true, videoOn = true, speaker, presenter;
        boolean handSpeak, handPresent, invitedSpeak, invitedPresent, locked;

        Member(ConferenceMediator mediator) {
            this.mediator = mediator;
        }
    }

    @RealObject
    private ConferenceMediator self;
    private boolean initialized;
    private Member me;
    final EngineMedia media = new EngineMedia();

    // Settings the media calls keep.
    private int inRate = 16000, outRate = 16000, kbps, fps, iFrameInterval, decodeWidth, decodeHeight;
    private boolean aec, agc, hardwareDecode;
    private float agcGain, agcDefault, aecRatio;
    private int delay;

    @Implementation
    protected boolean InitializeConference() {
        initialized = true;
        return true;
    }

    @Implementation
    protected boolean StartConference(String json) {
        JSONObject start = parse(json);
        String ip = str(start, "main_stream_ip");
        int port = num(start, "remote_port");
        if (!initialized || inRoom() || ip.isEmpty() || port <= 0)
            return false;
        tell(self, 1, "server", ip, "server_port", port, "channel_type", 1,
                "connection_type", num(start, "use_udp") == 1 ? 0 : 1, "channel_conn_status", 3);
        synchronized (ROOMS) {
            String sid = str(start, "session_id");
            Room room = ROOMS.get(sid);
            boolean author = num(start, "is_author") == 1;
            if (room == null && !author)
                return failed(6);
            if (room != null && room.maxUser > 0 && room.members.size() >= room.maxUser)
                return failed(18);
            boolean starter = room == null;
            if (starter) {
                room = new Room(sid);
                room.confMode = num(start, "conf_mode");
                room.maxUser = num(start, "max_user");
                room.maxSpeaker = num(start, "max_speaker");
                room.viewId = num(start, "view_id");
                int[] size = SIZES[Math.max(0, Math.min(SIZES.length - 1, num(start, "video_max_size")))];
                room.width = size[0];
                room.height = size[1];
                ROOMS.put(sid, room);
            }
            me = new Member(self);
            me.room = room;
            me.id = room.nextId++;
            // user_name is "id||display name"; the members' list gives the display name
            me.name = str(start, "user_name").replaceFirst("^.*?\\|\\|", "");
            me.viewId = num(start, "view_id");
            boolean hosted = false;
            for (Member m : room.members)
                hosted |= m.type == 1;
            me.type = author && !hosted ? 1 : 0;
            room.members.add(me);
            tell(self, 60, "user_id", me.id, "coference_mode", room.confMode, "video_max_width", room.width,
                    "video_max_height", room.height, "is_room_starter", starter, "view_id", room.viewId);
            tell(self, 2, "user_id", me.id);
            if (me.type == 1)
                tell(self, 13, "user_id", me.id, "status", 1);
            tellAll(6);
            for (Member m : room.members)
                if (m != me)
                    tell(m.mediator, 4, "user_id", me.id);
        }
        return true;
    }

    private boolean failed(int errorCode) {
        tell(self, 87, "error_code", errorCode);
        return true;
    }

    @Implementation
    protected boolean ExitConference(boolean proactiveExit) {
        synchronized (ROOMS) {
            if (!inRoom())
                return false;
            leave(me);
            return true;
        }
    }

    @Implementation
    protected String GetUserList() {
        synchronized (ROOMS) {
            if (!inRoom())
                return "";
            JSONArray list = new JSONArray();
            // The local member comes last: a leaving host hands its role to the first entry.
            List<Member> order = new ArrayList<>(me.room.members);
            order.remove(me);
            order.add(me);
            for (Member m : order) {
                boolean audio = m.speaker && m.audioOn && m.hasAudio, video = m.speaker && m.videoOn && m.hasVideo;
                list.add(json("user_id", m.id, "user_name", m.name, "user_type", m.type,
                        "has_audio", m.hasAudio, "has_video", m.hasVideo, "audio_running", audio, "video_running", video,
                        "is_speaker", m.speaker, "is_presenter", m.presenter, "is_screener", false,
                        "is_screen_controller", false, "hand_up_speaking", m.handSpeak, "hand_up_presenter", m.handPresent,
                        "hand_up_screen_control", false, "local_audio", m.audioOn, "local_video", m.videoOn,
                        "remote_audio", true, "remote_video", true, "is_monitor", false, "is_locked", m.locked,
                        "is_monitored", false,
                        // ParticipantEntity.ImageIndexConst offsets; 16 is the blank icon.
                        "image_col_1", m.type == 1 ? 0 : m.type == 2 ? 1 : 2,
                        "image_col_2", m.speaker ? 6 : m.handSpeak || m.handPresent ? 5 : 16,
                        "image_col_3", m.presenter ? 9 : 16,
                        "image_col_4", !m.audioOn ? 13 : audio ? 3 : 16,
                        "image_col_5", !m.videoOn ? 12 : video ? 4 : 16,
                        "image_col_6", 16));
            }
            return list.toJSONString();
        }
    }

    /** What the local member may do to user_id, as {menu_comm_id, menu_res_id} items. */
    @Implementation
    protected String GetMenuOption(int userId) {
        JSONArray items = new JSONArray();
        synchronized (ROOMS) {
            Member t = inRoom() ? find(userId) : null;
            if (t != null && t != me && controls(t)) {
                if (!t.speaker) {
                    items.add(json("menu_comm_id", 4, "menu_res_id", 0));
                    items.add(json("menu_comm_id", 6, "menu_res_id", 9));
                } else if (!t.locked)
                    items.add(json("menu_comm_id", 10, "menu_res_id", 10));
                if (!t.presenter) {
                    items.add(json("menu_comm_id", 9, "menu_res_id", 6));
                    items.add(json("menu_comm_id", 5, "menu_res_id", 7));
                }
                if (me.type == 1) {
                    items.add(json("menu_comm_id", 1, "menu_res_id", 2));
                    items.add(t.type == 0 ? json("menu_comm_id", 2, "menu_res_id", 4)
                            : json("menu_comm_id", 3, "menu_res_id", 8));
                }
                items.add(json("menu_comm_id", 13, "menu_res_id", 11));
                items.add(t.locked ? json("menu_comm_id", 17, "menu_res_id", 13)
                        : json("menu_comm_id", 59, "menu_res_id", 12));
            }
        }
        return items.toJSONString();
    }

    @Implementation
    protected boolean SendCommand(int cmd, String param) {
        synchronized (ROOMS) {
            if (!inRoom())
                return false;
            Room room = me.room;
            JSONObject p = parse(param);
            Member t = p.containsKey("user_id") ? find(num(p, "user_id")) : me;
            if (t == null)
                return false;
            boolean other = t != me, host = me.type == 1;
            switch (cmd) {
            case 0:
                if (!host)
                    return false;
                ROOMS.remove(room.id);
                for (Member m : room.members) {
                    m.room = null;
                    if (m != me)
                        tell(m.mediator, 3, "exit_reason", 1, "reason_description", "ended by the host");
                }
                room.members.clear();
                return true;
            case 1:
                if (!host || !other)
                    return false;
                t.type = 1;
                me.type = 0;
                tellAll(13, "user_id", t.id, "status", 1);
                tellAll(13, "user_id", me.id, "status", 0);
                break;
            case 2:
            case 3:
                if (!host || !other || t.type == (cmd == 2 ? 2 : 0))
                    return false;
                t.type = cmd == 2 ? 2 : 0;
                break;
            case 4:
            case 5:
                if (!other || !controls(t))
                    return false;
                if (cmd == 4)
                    t.invitedSpeak = true;
                else
                    t.invitedPresent = true;
                tell(t.mediator, cmd == 4 ? 22 : 21);
                return true;
            case 6:
            case 10:
                if (!other || !controls(t) || cmd == 10 && t.locked)
                    return false;
                speaker(t, cmd == 6);
                break;
            case 9:
                if (other && !controls(t))
                    return false;
                if (other || me.type != 0 || room.confMode == 0)
                    presenter(t);
                else
                    me.handPresent = true;
                break;
            case 11:
            case 14:
                if (!(cmd == 11 ? me.invitedPresent : me.invitedSpeak))
                    return false;
                if (cmd == 11)
                    presenter(me);
                else
                    speaker(me, true);
                break;
            case 12:
                int speakers = 0;
                for (Member m : room.members)
                    speakers += m.speaker ? 1 : 0;
                if (me.type != 0 || room.confMode == 0 && (room.maxSpeaker <= 0 || speakers < room.maxSpeaker))
                    speaker(me, true);
                else
                    me.handSpeak = true;
                break;
            case 13:
                if (!other || !controls(t))
                    return false;
                leave(t);
                tell(t.mediator, 3, "exit_reason", 3, "reason_description", "removed by the host");
                return true;
            case 15:
                speaker(me, false);
                break;
            case 17:
            case 59:
                if (!other || !controls(t))
                    return false;
                t.locked = cmd == 59;
                break;
            case 19:
                me.viewId = num(p, "view_id");
                boolean presenting = false;
                for (Member m : room.members)
                    presenting |= m.presenter;
                if (me.presenter || !presenting && host) {
                    room.viewId = me.viewId;
                    for (Member m : room.members)
                        if (m != me)
                            tell(m.mediator, 56, "view_id", room.viewId);
                }
                return true;
            case 21:
            case 63:
                if (!host)
                    return false;
                if (cmd == 21)
                    room.confMode = num(p, "mode");
                else {
                    room.width = num(p, "video_width");
                    room.height = num(p, "video_height");
                }
                for (Member m : room.members)
                    if (m != me)
                        tell(m.mediator, cmd == 21 ? 12 : 65, "conf_mode", room.confMode,
                                "video_width", room.width, "video_height", room.height);
                return true;
            case 36:
                int to = num(p, "receiver_id");
                for (Member m : room.members)
                    if (m != me && (to == 0 || m.id == to))
                        tell(m.mediator, 32, "sender_id", me.id, "receive_id", to, "message", str(p, "text"));
                return true;
            case 37:
                me.hasAudio = num(p, "has_audio") == 1;
                me.hasVideo = num(p, "has_video_1") == 1 || num(p, "has_video_2") == 1;
                break;
            case 39:
            case 41:
                boolean on = num(p, "enable") == 1;
                if (cmd == 39)
                    me.audioOn = on;
                else
                    me.videoOn = on;
                tellAll(cmd == 39 ? 23 : 24, "user_id", me.id, "channel", num(p, "video_channel"), "enable", on);
                break;
            case 77:
                me.stream = num(p, "stream_number");
                return true;
            default:
                return false;
            }
            tellAll(6);
            return true;
        }
    }

    // ---- media: carried by EngineMedia; settings are kept ----

    @Implementation
    protected void SendAudio(byte[] data, int len) {
        media.sendAudio(me, data, len);
    }

    @Implementation
    protected int GetAudioData(byte[] buffer, int size) {
        return media.getAudio(me, buffer, size, outRate);
    }

    @Implementation
    protected void SendVideo(byte[] data, int len, int width, int height, int colorSpace) {
        media.keepRaw(me, data, len, width, height, colorSpace);
    }

    @Implementation
    protected void ForwardLocalRawVideo(byte[] data, int len, int width, int height, int colorSpace) {
        media.keepRaw(me, data, len, width, height, colorSpace);
    }

    @Implementation
    protected void SendEncodedVideo(byte[] data, int len, int width, int height, int colorSpace, boolean isKeyFrame) {
        media.keepEncoded(me, data, len, width, height, colorSpace, isKeyFrame);
    }

    @Implementation
    protected void LoadVideoData() {
        media.load(self, me, hardwareDecode);
    }

    @Implementation
    protected void CommitHardwareDecodeResult(byte[] data, int len, int width, int height, int colorSpace,
            int userId, int videoIndex) {
        media.keepDecoded(me, data, len, width, height, colorSpace, userId);
    }

    @Implementation
    protected boolean RotateVideoFrame(byte[] data, int len, int width, int height, int colorSpace, int angle) {
        return EngineMedia.rotate(self, data, len, width, height, colorSpace, angle);
    }

    @Implementation
    protected void SetHardwareAcceleration(boolean on, int width, int height) {
        hardwareDecode = on;
        decodeWidth = width;
        decodeHeight = height;
    }

    @Implementation
    protected void SetVideoParam(int kbps, int fps, int iFrameInterval) {
        this.kbps = kbps;
        this.fps = fps;
        this.iFrameInterval = iFrameInterval;
    }

    @Implementation
    protected void SetInputSampleRate(int rate) {
        inRate = rate;
    }

    @Implementation
    protected void SetOutputSampleRate(int rate) {
        outRate = rate;
    }

    @Implementation
    protected void EnableAEC(boolean on) {
        aec = on;
    }

    @Implementation
    protected void EnableAGC(boolean on) {
        agc = on;
    }

    @Implementation
    protected void SetAudioConfParam(float agcGainDb, float agcDefaultGain, int clearHistory, float aecRatio) {
        agcGain = agcGainDb;
        agcDefault = agcDefaultGain;
        delay = clearHistory;
        this.aecRatio = aecRatio;
    }

    @Implementation
    protected String GetAudioConfParam() {
        return json("agc_gain", agcGain, "agc_default", agcDefault, "delay", delay, "aec_ratio", aecRatio).toJSONString();
    }

    // ---- room helpers (callers hold ROOMS) ----

    private boolean inRoom() {
        return me != null && me.room != null;
    }

    private Member find(int id) {
        for (Member m : me.room.members)
            if (m.id == id)
                return m;
        return null;
    }

    /** The host controls everyone else; a co-host controls participants. */
    private boolean controls(Member t) {
        return me.type == 1 || me.type == 2 && t.type == 0;
    }

    private void speaker(Member t, boolean on) {
        t.speaker = on;
        t.handSpeak = false;
        t.invitedSpeak = false;
        tellAll(16, "user_id", t.id, "status", on ? 1 : 0);
        if (on && !t.presenter)
            tell(t.mediator, 86, "status", 1);
    }

    private void presenter(Member t) {
        for (Member m : me.room.members)
            if (m.presenter && m != t) {
                m.presenter = false;
                tellAll(15, "user_id", m.id, "status", 0);
            }
        t.presenter = true;
        t.handPresent = false;
        t.invitedPresent = false;
        tellAll(15, "user_id", t.id, "status", 1);
    }

    private static void leave(Member m) {
        Room room = m.room;
        room.members.remove(m);
        m.room = null;
        if (room.members.isEmpty()) {
            ROOMS.remove(room.id);
            return;
        }
        for (Member o : room.members) {
            if (m.presenter)
                tell(o.mediator, 15, "user_id", m.id, "status", 0);
            tell(o.mediator, 5, "user_id", m.id);
            tell(o.mediator, 6);
        }
    }

    private void tellAll(int event, Object... keysAndValues) {
        for (Member m : new ArrayList<>(me.room.members))
            tell(m.mediator, event, keysAndValues);
    }

    private static void tell(ConferenceMediator to, int event, Object... keysAndValues) {
        to.OnUserEvent(event, json(keysAndValues).toJSONString());
    }

    @SuppressWarnings("unchecked")
    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONObject parse(String s) {
        try {
            Object o = s == null || s.isEmpty() ? null : new JSONParser().parse(s);
            return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
        } catch (ParseException e) {
            return new JSONObject();
        }
    }

    private static String str(JSONObject o, String key) {
        Object v = o.get(key);
        return v == null ? "" : v.toString();
    }

    private static int num(JSONObject o, String key) {
        try {
            return Integer.parseInt(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
