package com.oblerex.conferencecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.RoomProperty;
import com.oblerex.conferencecloud.service.ConferenceMediator;
import com.oblerex.conferencecloud.stubs.WebService;
import com.oblerex.conferencecloud.util.ConferenceSession;
import com.oblerex.conferencecloud.util.ParticipantEntity;
import com.oblerex.conferencecloud.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared by the conference tests: a phone to run on, rooms made on the web service stand-in, the
 * conference screen opened through the app's own start flow (room list, connect dialog, engine
 * start), and other members of the room played by their own mediators ({@link Peer}).
 *
 * Two participants, with {@code ws = ConferenceSupport.web()} (stopped by the test):
 * {@code Conference c = hosting(ws, "startmode=0")} (the app, Alice, starts her new room made with
 * these create_conf_room parameters; Bob joins it as a Peer) or {@code guestOf(ws, "startmode=0")}
 * (Alice starts it as a Peer; the app joins it from her room list as the guest "Gus"). Then
 * {@code c.screen}, {@code c.view(id)}, {@code c.click(id)}, {@code c.peer.send(command, key,
 * value...)}, {@code c.peer.heard(what)} / {@code value(what)} / {@code entity(userId)}, and
 * {@code c.close()} at the end.
 */
public final class ConferenceSupport {
    private ConferenceSupport() {
    }

    /**
     * A phone on Wi-Fi with a back (id 0, 90°) and a front camera (id 1, 270°), a microphone that
     * hears silence at its real pace (Robolectric's reads return at once), and the app's mediator
     * as a new process makes it (it is static and would keep the last test's state).
     */
    public static void device() {
        TestSupport.freshParams();
        // The engine's rooms are static too: leave what a failed test may have left running.
        for (Peer p : new ArrayList<>(LIVE))
            p.exit();
        ConferenceSession.m_confMediator.ExitConference(false);
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / (2L * record.getChannelCount() * record.getSampleRate()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(data, offset, offset + size, (byte) 0);
                return size;
            }
        });
        ConferenceSession.m_confMediator = new ConferenceMediator();
    }

    private static final List<Peer> LIVE = new ArrayList<>();

    /**
     * The web service stand-in on a free port, with one conference server (as2, which answers at
     * once), so the chosen server is always the same: with several, OPRTask takes whichever answers
     * first.
     */
    public static WebService web() {
        WebService ws = WebService.start(0);
        for (String server : new String[] {"am", "as1", "as3"})
            ws.retire(server);
        return ws;
    }

    /** A request of another client of the web service; returns its answer. */
    public static String request(WebService ws, String params) {
        return Tools.sendGetRequest("http://" + ws.server() + "/oblerex-idm/v7/ci/default.asp", params);
    }

    /** Alice's (1001) new room titled "Room", with more create_conf_room parameters; its module name. */
    public static String room(WebService ws, String params) {
        String answer = request(ws, "functionid=create_conf_room&userid=1001&title=Room&" + params);
        assertTrue(answer, answer.contains("<RetCode>1</RetCode>"));
        return answer.replaceAll("(?s).*<ModuleName>(.*)</ModuleName>.*", "$1");
    }

    /** Taps a room's row in the list as a user does (the row of that module name). */
    public static void tap(ListActivity list, String moduleName) {
        ListView view = list.findViewById(R.id.listList);
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((RoomProperty) adapter.getItem(i)).SessionID.equals(moduleName)) {
                view.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row for " + moduleName);
    }

    /** The connect dialog of the list's conference start (null before the first start). */
    public static ConnectDlg connectDlg(ListActivity list) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(list, "m_Session"), "mConnDlg");
    }

    /** Waits until the connect dialog shows an error (its status in red) and returns it. */
    public static String connectError(ListActivity list) {
        TestSupport.waitFor("a connect error", () -> connectDlg(list) != null && !connectDlg(list).GetStatus().isEmpty()
                && ((TextView) connectDlg(list).getContentView().findViewById(R.id.textStartDlgStatus)).getCurrentTextColor() == Color.RED);
        return connectDlg(list).GetStatus();
    }

    /** Answers the display-name prompt, if the start asked for one. */
    public static void displayName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the display-name prompt", dialog != null && dialog.isShowing()
                && dialog.findViewById(R.id.editDisplayNameDlg) != null);
        ((EditText) dialog.findViewById(R.id.editDisplayNameDlg)).setText(name);
        dialog.findViewById(R.id.btnDisplayNameDlgok).performClick();
    }

    /** The conference screen the connect dialog hands over to, created as the system would. */
    public static ActivityController<MainActivity> screen(ListActivity list) {
        try {
            TestSupport.waitFor("the conference screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; connect dialog: " + (connectDlg(list) == null ? "none"
                    : connectDlg(list).GetStatus()), e);
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                WebSupport.started(list, MainActivity.class)).setup();
        TestSupport.waitFor("the participant list", () -> !participants(c.get()).isEmpty());
        return c;
    }

    /** The participants the screen lists, as its adapter holds them. */
    public static List<ParticipantEntity> participants(MainActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list_participant)).getAdapter();
        List<ParticipantEntity> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            list.add((ParticipantEntity) adapter.getItem(i));
        return list;
    }

    public static List<String> names(MainActivity screen) {
        List<String> names = new ArrayList<>();
        for (ParticipantEntity p : participants(screen))
            names.add(p.name);
        return names;
    }

    /** A conference of the app's screen and one Peer, started from the web service's room list. */
    public static final class Conference {
        public final ListActivity list;
        public final ActivityController<MainActivity> controller;
        public final MainActivity screen;
        public final Peer peer;
        public final String room;

        Conference(ListActivity list, ActivityController<MainActivity> controller, Peer peer, String room) {
            this.list = list;
            this.controller = controller;
            this.screen = controller.get();
            this.peer = peer;
            this.room = room;
        }

        /** The screen's own view. */
        public <T extends View> T view(int id) {
            return screen.findViewById(id);
        }

        /** Clicks a control, then runs what its click posted. */
        public void click(int id) {
            view(id).performClick();
            TestSupport.waitFor("the click", () -> true);
        }

        /** The screen goes away (onPause leaves the conference) and its preview surface with it. */
        public void close() {
            if (!screen.isFinishing())
                controller.pause();
            screen.onSurfaceTextureDestroyed(null);
            peer.exit();
            TestSupport.waitFor("the exit", () -> true);
        }
    }

    /**
     * The app (Alice, from her room list) starts a new room of hers made with these parameters;
     * Bob joins it as a Peer and the screen lists both.
     */
    public static Conference hosting(WebService ws, String params) {
        device();
        String room = room(ws, params);
        ListActivity list = WebSupport.login(ws, 0, "Acme", "alice", "alice-pw");
        tap(list, room);
        ActivityController<MainActivity> c = screen(list);
        Peer bob = new Peer(room, "1002||Bob Baker", false);
        TestSupport.waitFor("Bob listed", () -> participants(c.get()).size() == 2);
        return new Conference(list, c, bob, room);
    }

    /**
     * Alice starts a new room of hers made with these parameters (on the web service and as a Peer
     * in the engine); the app joins it from her room list as the guest "Gus".
     */
    public static Conference guestOf(WebService ws, String params) {
        device();
        String room = room(ws, params);
        assertTrue(request(ws, "functionid=start_conf&userid=1001&moduletype=acuconference&modulename=" + room)
                .contains("<RetCode>1</RetCode>"));
        Peer alice = new Peer(room, "1001||Alice Archer", true);
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");
        tap(list, room);
        displayName("Gus");
        ActivityController<MainActivity> c = screen(list);
        TestSupport.waitFor("both listed", () -> participants(c.get()).size() == 2);
        return new Conference(list, c, alice, room);
    }

    /**
     * Another member of a room: its own mediator in the engine stand-in, started with a start JSON
     * as ConferenceSession builds one, and a handler that keeps every message the mediator sends.
     */
    public static final class Peer {
        public final ConferenceMediator mediator = new ConferenceMediator();
        public final List<Message> got = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public Peer(String sessionId, String userName, boolean author) {
            mediator.AttachHandler(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
            JSONObject start = new JSONObject();
            start.put("session_id", sessionId);
            start.put("is_author", author ? 1 : 0);
            start.put("user_name", userName);
            start.put("main_stream_ip", "gw-as2");
            start.put("remote_port", 7350);
            start.put("conf_mode", 0);
            start.put("max_user", 10);
            start.put("max_speaker", 4);
            start.put("view_id", 6);
            start.put("video_max_size", 1);
            assertTrue(mediator.InitializeConference());
            assertTrue(mediator.StartConference(start.toJSONString()));
            TestSupport.waitFor("the peer's entry", () -> heard(63));
            LIVE.add(this);
        }

        public int id() {
            return mediator.GetMyId();
        }

        /** Sends a command with a JSON object of the given keys and values ("" when none). */
        @SuppressWarnings("unchecked")
        public boolean send(int command, Object... keysAndValues) {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2)
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            boolean sent = mediator.SendCommand(command, keysAndValues.length == 0 ? "" : json.toJSONString());
            TestSupport.waitFor("the command's events", () -> true);
            return sent;
        }

        /** Whether the mediator has sent this message code to the peer. */
        public boolean heard(int what) {
            return last(what) != null;
        }

        /** The last message of this code, or null. */
        public Message last(int what) {
            for (int i = got.size() - 1; i >= 0; i--)
                if (got.get(i).what == what)
                    return got.get(i);
            return null;
        }

        /** The "value" JSON of the last message of this code. */
        public String value(int what) {
            Message m = last(what);
            return m == null ? null : m.getData().getString("value");
        }

        /** The participant entity the peer's mediator keeps for this user id. */
        @SuppressWarnings("unchecked")
        public ParticipantEntity entity(int userId) {
            for (ParticipantEntity p : (List<ParticipantEntity>) last(1006).obj)
                if (p.id == userId)
                    return p;
            return null;
        }

        public void exit() {
            mediator.ExitConference(true);
            LIVE.remove(this);
        }
    }

    /** The text of a TextView of a dialog. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The latest dialog, checked to be showing this message. */
    public static Dialog dialog(int message) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), text(d, R.id.textMessage));
        return d;
    }
}
