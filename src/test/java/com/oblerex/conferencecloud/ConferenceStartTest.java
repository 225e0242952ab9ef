package com.oblerex.conferencecloud;

import static com.oblerex.conferencecloud.ConferenceSupport.connectDlg;
import static com.oblerex.conferencecloud.ConferenceSupport.connectError;
import static com.oblerex.conferencecloud.ConferenceSupport.device;
import static com.oblerex.conferencecloud.ConferenceSupport.dialog;
import static com.oblerex.conferencecloud.ConferenceSupport.displayName;
import static com.oblerex.conferencecloud.ConferenceSupport.names;
import static com.oblerex.conferencecloud.ConferenceSupport.participants;
import static com.oblerex.conferencecloud.ConferenceSupport.request;
import static com.oblerex.conferencecloud.ConferenceSupport.room;
import static com.oblerex.conferencecloud.ConferenceSupport.screen;
import static com.oblerex.conferencecloud.ConferenceSupport.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.oblerex.conferencecloud.ConferenceSupport.Peer;
import com.oblerex.conferencecloud.stubs.WebService;
import com.oblerex.conferencecloud.util.ConferenceSession;
import com.oblerex.conferencecloud.util.LoginEncryption;
import com.oblerex.conferencecloud.util.PasswordEncryption;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Joining and starting conferences: from the room list through the connect dialog to the
 * conference screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceStartTest {
    private WebService ws;
    /**
     * Every conference screen a test opened, kept so tearDown can pause it and destroy its preview
     * surface.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    /**
     * Peers a test created; tearDown exits each one so none stays in the engine for the next test.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void setUp() {
        device();
        ws = ConferenceSupport.web();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : screens) {
            if (!c.get().isFinishing())
                c.pause();
            c.get().onSurfaceTextureDestroyed(null);
        }
        for (Peer p : peers)
            p.exit();
        ws.stop();
    }

    /**
     * Waits for the screen the connect dialog starts, builds it and records its controller for
     * tearDown.
     */
    private MainActivity open(ListActivity list) {
        ActivityController<MainActivity> c = screen(list);
        screens.add(c);
        return c.get();
    }

    private Peer peer(String room, String name, boolean author) {
        Peer p = new Peer(room, name, author);
        peers.add(p);
        return p;
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void ownerStartsHerRoomAndHostsIt() {
        String room = room(ws, "startmode=0");
        ListActivity list = WebSupport.login(ws, 0, "Acme", "alice", "alice-pw");
        tap(list, room);
        MainActivity screen = open(list);

        // The status holds one line per start step. The split gives an empty first entry, then the
        // steps up to the control line naming gw-as2, port 7350 and UDP, the same gateway the Peer
        // start JSON uses.
        assertEquals(asList("", string(R.string.prepare_opr), string(R.string.perform_opr), string(R.string.found_server_opr),
                string(R.string.connect_server_opr), string(R.string.connect_control1) + " gw-as2 :7350 UDP" + string(R.string.connect_control2)),
                asList(connectDlg(list).GetStatus().split("\n")));
        assertFalse(connectDlg(list).isShowing());
        // No display name is asked for the owner, and the screen lists only her account name.
        assertEquals(asList("alice"), names(screen));
        assertEquals(0, participants(screen).get(0).image_col_1); // the moderator icon
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hostmenu).getVisibility());
        // Starting the room also marks it active on the web service.
        assertEquals("1", ws.room(room).get("active"));
    }

    @Test
    public void aBrokenChannelEndsTheScreenWith100AndTheListStartsTheRoomAgain() {
        String room = room(ws, "startmode=0");
        ListActivity list = WebSupport.login(ws, 0, "Acme", "alice", "alice-pw");
        tap(list, room);
        MainActivity screen = open(list);
        // Twice in a row: the engine reports the main channel (type 1) broken (status 2).
        for (int i = 0; i < 2; i++) {
            ConferenceSession.m_confMediator.OnUserEvent(1, "{\"server\":\"gw-as2\",\"server_port\":7350,"
                    + "\"connection_type\":0,\"channel_type\":1,\"channel_conn_status\":2}");
            // broken holds this pass's screen because screen is reassigned below, and a lambda can
            // only capture an effectively final local.
            MainActivity broken = screen;
            TestSupport.waitFor("the screen to end", broken::isFinishing);
            assertEquals(100, shadowOf(screen).getResultCode());

            // Handing result 100 back under CONF_SESSION_START makes the list open the room again.
            // The second pass checks that a restarted screen can itself end and be restarted.
            list.onActivityResult(ConferenceSession.CONF_SESSION_START, 100, null);
            screen = open(list);
            assertEquals(asList("alice"), names(screen));
        }
    }

    @Test
    public void guestAsksForANameTrimmedToWhatTheEngineTakes() {
        String room = room(ws, "startmode=0");
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");
        tap(list, room);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // A guest search has no login, so tapping asks for a display name, and an empty one is
        // refused inside the prompt.
        prompt.findViewById(R.id.btnDisplayNameDlgok).performClick();
        assertEquals(string(R.string.error_displayname), ConferenceSupport.text(prompt, R.id.textDisplayNameDlgError));
        assertTrue(prompt.isShowing());

        String name = "Gus " + "é".repeat(70); // 144 bytes in UTF-8
        displayName(name);
        MainActivity screen = open(list);
        String shown = names(screen).get(0);
        // The check measures the shown name without its "..." and after "guest||" (7 bytes).
        // Untrimmed, that is 7 + 4 + 140 = 151 bytes, over the 124 allowed. The lower bound of 122
        // means the cut falls at most two bytes short, the size of one é.
        byte[] kept = ("guest||" + shown.substring(0, shown.length() - 3)).getBytes(StandardCharsets.UTF_8);
        assertTrue(shown, shown.endsWith("...") && name.startsWith(shown.substring(0, shown.length() - 3)));
        assertTrue(shown, kept.length <= 124 && kept.length > 121);
        // The preference keeps the name exactly as typed; only the shown name is cut.
        assertEquals(name, list.getSharedPreferences("conferencecloud", 0).getString("displayname", ""));
    }

    @Test
    public void hostOnlyRoomTakesGuestsOnceTheHostIsInTheConference() {
        String room = room(ws, "startmode=1");
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");
        tap(list, room);
        // With startmode=1 and no host in it yet, tapping only brings up the host_start_only
        // message.
        dialog(R.string.host_start_only).findViewById(R.id.btnDlgok).performClick();

        // Started on the web service but not yet in the engine: the engine cannot find it (87 → 64).
        request(ws, "functionid=start_conf&userid=1001&moduletype=acuconference&modulename=" + room);
        // The list is reloaded and awaited so that it holds the room's new state before the next
        // tap.
        list.OnRefresh(null);
        WebSupport.awaitRooms(list);
        tap(list, room);
        displayName("Gus");
        assertEquals(string(R.string.login_err_find_session), connectError(list));
        // The connect dialog is cancelled so the next tap begins a new start.
        close(list);

        // Alice, as author, enters the engine. The same tap now lets Gus in, and she is listed
        // before him.
        Peer alice = peer(room, "1001||Alice Archer", true);
        tap(list, room);
        MainActivity screen = open(list);
        TestSupport.waitFor("both", () -> names(screen).size() == 2);
        assertEquals(asList("Alice Archer", "Gus"), names(screen));
        assertTrue(alice.heard(1004));
    }

    @Test
    public void accessCodeGuestTypesTheRoomsCode() {
        // authmode=2 stores the room's code only in PasswordEncrypt form.
        String room = room(ws, "startmode=0&authmode=2&authvalue=" + PasswordEncryption.PasswordEncrypt("2468"));
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");
        tap(list, room);
        Dialog code = ShadowDialog.getLatestDialog();
        // An empty code is refused in the dialog itself.
        code.findViewById(R.id.btnAccessCodeDlgok).performClick();
        assertEquals(string(R.string.wrong_accesscode), ConferenceSupport.text(code, R.id.textAccessCodeDlgError));
        // The service checks the code, not the app against the listed room.
        ((EditText) code.findViewById(R.id.editAccessCodeDlg)).setText("1111");
        code.findViewById(R.id.btnAccessCodeDlgok).performClick();
        displayName("Gus");
        assertEquals(string(R.string.error_wrong_accesscode), connectError(list));
        close(list);
        tap(list, room);
        code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.editAccessCodeDlg)).setText(" 2468 ");
        code.findViewById(R.id.btnAccessCodeDlgok).performClick();
        assertFalse(code.isShowing());
        assertEquals(asList("Gus"), names(open(list)));
    }

    @Test
    public void groupGuestLogsInWithItsCompanyAccount() {
        // authmode=1 names the companies allowed, Acme and Beta, joined by an encoded "|". bob of
        // Beta signs in through the room's login dialog and is shown under his account name, with
        // no display-name prompt.
        String room = room(ws, "startmode=0&authmode=1&authvalue=Acme%7CBeta");
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");
        tap(list, room);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.editLoginDlgCompany)).setText("Beta");
        ((EditText) login.findViewById(R.id.editLoginDlgUser)).setText("bob");
        ((EditText) login.findViewById(R.id.editLoginDlgPassword)).setText("bob-pw");
        login.findViewById(R.id.btnDlgLoginok).performClick();
        MainActivity screen = open(list);
        assertFalse(login.isShowing());
        assertEquals(asList("bob"), names(screen));
    }

    @Test
    public void lmsGuestLogsInToTheRoomsCourse() {
        // The room belongs to user 2001 and is bound to course BIO101 by authmode=3; tom's search
        // at School lists it.
        String room = room(ws, "userid=2001&startmode=0&authmode=3&lmscourse=BIO101");
        ListActivity list = WebSupport.search(ws, 0, "School", "tom");
        tap(list, room);
        Dialog login = ShadowDialog.getLatestDialog();
        // In this mode the login dialog hides its first row, so only the user and password are
        // typed.
        assertEquals(View.GONE, login.findViewById(R.id.tableDlgRow1).getVisibility());
        ((EditText) login.findViewById(R.id.editLoginDlgUser)).setText("sue");
        ((EditText) login.findViewById(R.id.editLoginDlgPassword)).setText("sue-pw");
        login.findViewById(R.id.btnDlgLoginok).performClick();
        assertEquals(asList("sue"), names(open(list)));
    }

    @Test
    public void refusalsShowInTheConnectDialog() {
        // Two rooms: one is deleted after the list is loaded, and the other serves the later
        // refusals.
        String gone = room(ws, "startmode=0"), open = room(ws, "startmode=0");
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");
        // Deleted since the list was loaded: join_conf refuses it (code 2).
        assertTrue(request(ws, "functionid=delete_content&userid=1001&password=" + LoginEncryption.LoginEncrypt("alice-pw")
                + "&moduletype=acuconference&modulename=" + LoginEncryption.LoginEncrypt(gone)).contains("<RetCode>1"));
        tap(list, gone);
        displayName("Gus");
        assertEquals(string(R.string.error_wrong_session), connectError(list));
        close(list);

        // The service hands out no gateway port: the engine does not start.
        ReflectionHelpers.<JSONObject>getField(ws, "seed").put("gatewayPort", "0");
        tap(list, open);
        assertEquals(string(R.string.connect_failed1), connectError(list));
        close(list);

        // web() retired every other server, so retiring as2 leaves none for the start to find.
        ws.retire("as2");
        tap(list, open);
        assertEquals(string(R.string.no_server_opr), connectError(list));
        // Laid out again, the reused dialog's status view shows the error, not the height its log scrolled by.
        TestSupport.waitFor("the next frame", () -> true);
        assertEquals(0, connectDlg(list).getContentView().findViewById(R.id.textStartDlgStatus).getScrollY());
        // None of the refusals so far has started a conference screen.
        assertTrue(shadowOf(list).peekNextStartedActivity() == null);
        close(list);

        // An answer whose engine version is no number fails the start.
        ReflectionHelpers.<JSONObject>getField(ws, "seed").put("engineVersion", "");
        tap(list, open);
        assertEquals(string(R.string.connect_failed), connectError(list));
    }

    /**
     * Cancels the connect dialog after an error so the next tap can begin a new start.
     */
    private static void close(ListActivity list) {
        connectDlg(list).getContentView().findViewById(R.id.btnStartDlgcancel).performClick();
    }
}
