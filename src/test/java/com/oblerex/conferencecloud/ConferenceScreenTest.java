/*
 * Robolectric tests that drive the conference screen against a second member of the room (c.peer)
 * and a stubbed web service. Each test creates a fresh stub, builds a Conference as host (hosting)
 * or as guest (guestOf), and tearDown closes the conference before stopping the stub. The helpers
 * read the participant list, open the context menu and pick from it, read the renderer's current
 * layout by reflection, and read the main view's left margin. Assertions check both sides: the
 * screen's own views, and what the peer heard from or holds about this member. Effects that arrive
 * later are checked with waitFor conditions rather than at once.
 */
package com.oblerex.conferencecloud;

import static com.oblerex.conferencecloud.ConferenceSupport.dialog;
import static com.oblerex.conferencecloud.ConferenceSupport.guestOf;
import static com.oblerex.conferencecloud.ConferenceSupport.hosting;
import static com.oblerex.conferencecloud.ConferenceSupport.participants;
import static com.oblerex.conferencecloud.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.oblerex.conferencecloud.ConferenceSupport.Conference;
import com.oblerex.conferencecloud.ConferenceSupport.Peer;
import com.oblerex.conferencecloud.stubs.WebService;
import com.oblerex.conferencecloud.util.BaseView;
import com.oblerex.conferencecloud.util.BaseView.VIEWS;
import com.oblerex.conferencecloud.util.ChatEntity;
import com.oblerex.conferencecloud.util.ConferenceSession;
import com.oblerex.conferencecloud.util.ParticipantEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The conference screen's controls between the app and a second member of the room. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceScreenTest {
    /**
     * A web service stub created for each test and stopped after it.
     */
    private WebService ws;
    /**
     * This stays null when a test fails before building a conference, which is why tearDown checks
     * it.
     */
    private Conference c;

    @Before
    public void setUp() {
        ws = ConferenceSupport.web();
    }

    @After
    public void tearDown() {
        if (c != null)
            c.close();
        ws.stop();
    }

    private String string(int id) {
        return c.screen.getString(id);
    }

    private int me() {
        // This member's id as the engine mediator reports it. The peer's entities are keyed by
        // this id.
        return ConferenceSession.m_confMediator.GetMyId();
    }

    /** The app's row for this member, as its list shows it now. */
    private ParticipantEntity listed(int id) {
        // A linear scan that returns null once the member is no longer listed, for example after
        // leaving.
        for (ParticipantEntity p : participants(c.screen))
            if (p.id == id)
                return p;
        return null;
    }

    /** Taps a participant row; the screen fills the context menu the system then shows. */
    private Menu menu(int row) {
        ListView list = c.view(R.id.list_participant);
        // The row view is built fresh from the adapter only so the click has a view to pass.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // This builder takes the place of the menu the system would show; createContextMenu has
        // the screen add its items to it.
        ContextMenuBuilder menu = new ContextMenuBuilder(c.screen);
        list.createContextMenu(menu);
        return menu;
    }

    private static List<String> labels(Menu menu) {
        List<String> labels = new ArrayList<>();
        // Titles are collected in menu order, so the assertions compare the order as well as the
        // items.
        for (int i = 0; i < menu.size(); i++)
            labels.add(menu.getItem(i).getTitle().toString());
        return labels;
    }

    private List<String> strings(int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids)
            list.add(string(id));
        return list;
    }

    private void pick(Menu menu, int label) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(string(label))) {
                // The item is delivered straight to onContextItemSelected, the same path the
                // system uses after a tap.
                c.screen.onContextItemSelected(menu.getItem(i));
                waitFor("the command", () -> true);
                return;
            }
        throw new AssertionError("no menu item " + string(label));
    }

    /** The layout the screen's renderer draws now (switched on the GL thread). */
    private BaseView layout() {
        // A switch installs a new BaseView object in mCurView, and awaitLayout relies on that.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(c.screen, "mRenderer"), "mCurView");
    }

    private void awaitLayout(BaseView before, VIEWS view) {
        // Both the object and its kind must change. For example, the consecutive VIEW_4V rows in
        // the guest table (ids 8, 9, 10, 13) still each wait for a fresh object.
        waitFor(view + " drawn", () -> layout() != before && ReflectionHelpers.getField(layout(), "mView") == view);
    }

    private int margin() {
        // This is how far the side panels push the main view: 0 when the panels are shut, a third
        // of the screen width with the participants panel, two thirds with both panels.
        return ((RelativeLayout.LayoutParams) c.view(R.id.view_layout).getLayoutParams()).leftMargin;
    }

    @Test
    public void participantMenuOffersAndAppliesTheHostsCommands() {
        // Icons as these waits name them: image_col_1 is 0 for host, 1 for co-host, 2 for
        // participant.
        c = hosting(ws, "startmode=0");
        int bob = c.peer.id();
        assertEquals(asList(0, 2), asList(listed(me()).image_col_1, listed(bob).image_col_1));
        // Row 0 is Bob's, because every command picked on it changes his entry; row 1 offers no
        // commands.
        assertTrue(labels(menu(1)).isEmpty());
        assertEquals(strings(R.string.menu_item_invite_to_speak, R.string.menu_item_grant_speaking,
                R.string.menu_item_set_as_presenter, R.string.menu_item_invite_to_presenter, R.string.menu_item_set_as_host,
                R.string.menu_item_set_co_host, R.string.menu_item_kick_out, R.string.menu_item_lock), labels(menu(0)));

        pick(menu(0), R.string.menu_item_grant_speaking);
        waitFor("Bob's speaker icon", () -> listed(bob).image_col_2 == 6);
        // The peer's last value for 1016 must carry status 1 once speaking is granted.
        assertTrue(c.peer.value(1016).contains("\"status\":1"));
        // A locked speaker keeps the floor: no revoke until unlocked.
        pick(menu(0), R.string.menu_item_lock);
        // After locking, the invite and grant items are gone and lock has become unlock, leaving
        // six items.
        assertEquals(strings(R.string.menu_item_set_as_presenter, R.string.menu_item_invite_to_presenter,
                R.string.menu_item_set_as_host, R.string.menu_item_set_co_host, R.string.menu_item_kick_out,
                R.string.menu_item_unlock), labels(menu(0)));
        pick(menu(0), R.string.menu_item_unlock);
        // Revoke is offered once the lock is lifted; afterwards Bob's image_col_2 shows 16.
        pick(menu(0), R.string.menu_item_revoke_speaker);
        waitFor("Bob's speaking revoked", () -> listed(bob).image_col_2 == 16);

        pick(menu(0), R.string.menu_item_set_co_host);
        waitFor("Bob's co-host icon", () -> listed(bob).image_col_1 == 1);
        pick(menu(0), R.string.menu_item_set_as_participant);
        waitFor("Bob's participant icon", () -> listed(bob).image_col_1 == 2);
        pick(menu(0), R.string.menu_item_set_as_presenter);
        waitFor("Bob's presenter icon", () -> listed(bob).image_col_3 == 9);
        // While Bob presents, the host's layout button is disabled and the present button is
        // enabled.
        assertFalse(c.view(R.id.main_buttonbar_button1).isEnabled());
        assertTrue(c.view(R.id.main_buttonbar_button3).isEnabled());

        pick(menu(0), R.string.menu_item_kick_out);
        waitFor("Bob gone", () -> participants(c.screen).size() == 1);
        // Kicking out sends exit_reason 3; a host ending the meeting sends 1 (see
        // hostLeavingEndsTheConferenceForAll).
        assertTrue(c.peer.value(1003).contains("\"exit_reason\":3"));
    }

    @Test
    public void invitationsAndTheHostRoleReachTheGuest() {
        c = guestOf(ws, "startmode=0");
        // The peer's 4 addressed to this member opens the speaker invitation; declining leaves the
        // member off the speaker list.
        c.peer.send(4, "user_id", me());
        dialog(R.string.main_invite_speaker_dlg_msg).findViewById(R.id.btnDlgno).performClick();
        waitFor("the refusal", () -> true);
        assertFalse(c.peer.entity(me()).is_speaker);
        c.peer.send(4, "user_id", me());
        dialog(R.string.main_invite_speaker_dlg_msg).findViewById(R.id.btnDlgyes).performClick();
        waitFor("the guest speaking", () -> ((CheckBox) c.view(R.id.main_buttonbar_button2)).isChecked());
        assertTrue(c.peer.entity(me()).is_speaker);

        // A 5 opens the presenter invitation. Accepting enables the layout button and disables the
        // present button.
        c.peer.send(5, "user_id", me());
        dialog(R.string.main_invite_presenter_dlg_msg).findViewById(R.id.btnDlgyes).performClick();
        waitFor("the guest presenting", () -> c.view(R.id.main_buttonbar_button1).isEnabled());
        assertFalse(c.view(R.id.main_buttonbar_button3).isEnabled());
        assertTrue(c.peer.entity(me()).is_presenter);

        assertEquals(View.GONE, c.view(R.id.hostmenu).getVisibility());
        // A 1 naming this member shows the host menu and gives it the host icon, 0.
        c.peer.send(1, "user_id", me());
        waitFor("the host menu", () -> c.view(R.id.hostmenu).getVisibility() == View.VISIBLE);
        assertEquals(0, listed(me()).image_col_1);
    }

    @Test
    public void chatGoesBothWays() {
        c = hosting(ws, "startmode=0");
        EditText input = c.view(R.id.input_text);
        input.setText("Hello Bob");
        c.click(R.id.send_button);
        // Sending clears the input box straight away.
        assertEquals("", input.getText().toString());
        waitFor("Bob's chat", () -> c.peer.heard(1032));
        JSONObject got = (JSONObject) JSONValue.parse(c.peer.value(1032));
        // json-simple parses JSON integers as Long, hence (long) me() and 0L.
        assertEquals(asList((long) me(), 0L, "Hello Bob"), asList(got.get("sender_id"), got.get("receive_id"), got.get("message")));

        // An incoming chat addressed to receiver 0.
        c.peer.send(36, "receiver_id", 0, "text", "Hi Alice", "length", 8);
        ListView chat = c.view(R.id.main_chat_list);
        waitFor("two chat rows", () -> chat.getChildCount() == 2);
        ChatEntity mine = (ChatEntity) chat.getAdapter().getItem(0), his = (ChatEntity) chat.getAdapter().getItem(1);
        assertEquals(asList("Hello Bob", false), asList(mine.getMessage(), mine.isLeft()));
        // This member's own message is drawn on the right (isLeft false); Bob's is on the left,
        // with his display name as sender.
        assertEquals(asList("Hi Alice", "Bob Baker", true), asList(his.getMessage(), his.getSender(), his.isLeft()));
        // The chat badge is visible after the incoming message.
        assertEquals(View.VISIBLE, c.view(R.id.chat_state).getVisibility());
    }

    @Test
    public void layoutPopupSwitchesTheRendererAndTellsTheRoom() {
        c = hosting(ws, "startmode=0");
        PopupWindow popup = ReflectionHelpers.getField(c.screen, "mPopWin");
        // Each row holds the popup button, the expected layout, the view id the peer is told, and
        // the tile count. Every id sent here maps back to the same layout in the guest table of
        // theGuestFollowsThePresentersLayout.
        Object[][] buttons = {{R.id.main_popup_button6, VIEWS.VIEW_4V, 8, 4}, {R.id.main_popup_button4, VIEWS.VIEW_2V, 7, 2},
                {R.id.main_popup_button2, VIEWS.VIEW_1V_S, 2, 1}, {R.id.main_popup_button8, VIEWS.VIEW_2V_S, 5, 2},
                {R.id.main_popup_button5, VIEWS.VIEW_1V, 6, 1}};
        for (Object[] b : buttons) {
            // The layout button opens the popup in each round, and picking a button closes it.
            c.click(R.id.main_buttonbar_button1);
            assertTrue(popup.isShowing());
            BaseView before = layout();
            popup.getContentView().findViewById((Integer) b[0]).performClick();
            assertFalse(popup.isShowing());
            awaitLayout(before, (VIEWS) b[1]);
            assertEquals(b[3], layout().GetVideoCount());
            // The peer's value for 1056 must equal exactly {"view_id":n}.
            waitFor("the view id at Bob", () -> ("{\"view_id\":" + b[2] + "}").equals(c.peer.value(1056)));
        }
    }

    @Test
    public void speakerPresenterAndQualityButtons() {
        c = hosting(ws, "startmode=0");
        CheckBox speak = c.view(R.id.main_buttonbar_button2), audio = c.view(R.id.main_preview_button2),
                video = c.view(R.id.main_preview_button3), quality = c.view(R.id.main_buttonbar_video_quality_btn);
        View layoutButton = c.view(R.id.main_buttonbar_button1), present = c.view(R.id.main_buttonbar_button3);
        // As host, pressing speak takes effect at once, with no raised hand.
        c.click(R.id.main_buttonbar_button2);
        waitFor("speaking", () -> speak.isChecked() && speak.isEnabled() && c.peer.entity(me()).is_speaker);

        c.click(R.id.main_buttonbar_button3);
        waitFor("presenting", () -> layoutButton.isEnabled() && !present.isEnabled() && c.peer.entity(me()).is_presenter);
        // A bare 9 from the peer makes Bob the presenter, which takes the layout button away from
        // this member.
        c.peer.send(9);
        waitFor("Bob presenting", () -> !layoutButton.isEnabled() && present.isEnabled());

        c.click(R.id.main_buttonbar_button2);
        // Stopping speaking disables the audio and video preview buttons, and present stays off.
        waitFor("not speaking", () -> !speak.isChecked() && speak.isEnabled() && !audio.isEnabled() && !video.isEnabled());
        assertFalse(present.isEnabled());
        assertFalse(c.peer.entity(me()).is_speaker);

        // The quality box picks the stream the room sends this member: 1 checked, 2 not.
        Object member = ReflectionHelpers.getField(Shadow.extract(ConferenceSession.m_confMediator), "me");
        // The member starts on stream 2, with the quality box unchecked.
        assertEquals(2, (int) ReflectionHelpers.getField(member, "stream"));
        c.click(R.id.main_buttonbar_video_quality_btn);
        assertTrue(quality.isChecked());
        assertEquals(1, (int) ReflectionHelpers.getField(member, "stream"));
        c.click(R.id.main_buttonbar_video_quality_btn);
        assertEquals(2, (int) ReflectionHelpers.getField(member, "stream"));
    }

    @Test
    public void aRequestInAHostControlledModeWaitsForTheHost() {
        c = guestOf(ws, "startmode=0");
        // The host's mode and video size reach the guest's (hidden) host controls.
        c.peer.send(21, "mode", 1);
        c.peer.send(63, "video_width", 640, "video_height", 480);
        Spinner mode = c.view(R.id.conference_mode), size = c.view(R.id.video_quality);
        // The mode arrives as spinner position 1, and the size arrives as the "640x480" entry.
        waitFor("the guest's controls", () -> mode.getSelectedItemPosition() == 1 && "640x480".equals(size.getSelectedItem()));

        CheckBox speak = c.view(R.id.main_buttonbar_button2);
        // In mode 1 a guest's press raises a hand instead of speaking: the button stays disabled
        // and image_col_2 shows 5 until the grant.
        c.click(R.id.main_buttonbar_button2);
        waitFor("the raised hand", () -> c.peer.entity(me()).hand_up_speaking);
        assertFalse(speak.isEnabled());
        assertEquals(5, c.peer.entity(me()).image_col_2);
        // A 6 naming this member grants speaking, which re-enables the button and checks it.
        c.peer.send(6, "user_id", me());
        waitFor("granted", () -> speak.isEnabled() && speak.isChecked());
    }

    @Test
    public void aGuestGrantedSpeakingAgainMayPresent() {
        c = guestOf(ws, "startmode=0");
        View present = c.view(R.id.main_buttonbar_button3);
        c.peer.send(6, "user_id", me());
        // A 10 revokes speaking, which also disables the present button.
        c.peer.send(10, "user_id", me());
        waitFor("speaking revoked", () -> !present.isEnabled() && !c.peer.entity(me()).is_speaker);
        // A second grant makes the present button available again.
        c.peer.send(6, "user_id", me());
        waitFor("Present available", present::isEnabled);
        c.click(R.id.main_buttonbar_button3);
        waitFor("the guest presenting", () -> c.peer.entity(me()).is_presenter);
    }

    @Test
    public void hostSpinnersSetTheRoomsModeAndVideoSize() {
        c = hosting(ws, "startmode=0");
        Spinner mode = c.view(R.id.conference_mode), size = c.view(R.id.video_quality);
        assertEquals(asList(View.VISIBLE, View.VISIBLE), asList(mode.getVisibility(), size.getVisibility()));
        // The mode sent is the spinner position plus one: position 2 sends 3, and position 3 sends
        // 4.
        mode.setSelection(2);
        waitFor("Bob told of mode 3", () -> c.peer.heard(1012) && c.peer.last(1012).arg1 == 3);
        mode.setSelection(3);
        waitFor("Bob told of mode 4", () -> c.peer.last(1012).arg1 == 4);
        assertEquals(asList("800x600", "640x480"), asList(size.getAdapter().getItem(0), size.getAdapter().getItem(1)));
        // Choosing entry 1 reaches the peer's mediator as 640 by 480.
        size.setSelection(1);
        waitFor("Bob told of 640x480", () -> c.peer.heard(1065) && c.peer.mediator.GetConfVideoWidth() == 640);
        assertEquals(480, c.peer.mediator.GetConfVideoHeight());
    }

    @Test
    public void stateBadgesShowAndUndoMuting() {
        c = hosting(ws, "startmode=0");
        View audioBadge = c.view(R.id.audio_state), videoBadge = c.view(R.id.video_state);
        c.click(R.id.main_preview_button2);
        // Muting audio shows the badge, and the peer sees image_col_4 as 13.
        waitFor("the audio badge", () -> audioBadge.getVisibility() == View.VISIBLE && c.peer.entity(me()).image_col_4 == 13);
        c.click(R.id.audio_state);
        // Tapping the badge unchecks the mute button and hides the badge as INVISIBLE, not GONE.
        assertFalse(((CheckBox) c.view(R.id.main_preview_button2)).isChecked());
        waitFor("audio back", () -> audioBadge.getVisibility() == View.INVISIBLE && c.peer.entity(me()).image_col_4 != 13);

        c.click(R.id.main_preview_button3);
        // Muting video works the same way, with image_col_5 as 12 and the video badge.
        waitFor("the video badge", () -> videoBadge.getVisibility() == View.VISIBLE && c.peer.entity(me()).image_col_5 == 12);
        c.click(R.id.video_state);
        waitFor("video back", () -> videoBadge.getVisibility() == View.INVISIBLE && c.peer.entity(me()).is_local_video_enabled);
    }

    @Test
    public void participantLeavesAfterConfirming() {
        c = guestOf(ws, "startmode=0");
        c.click(R.id.main_buttonbar_button6);
        // Declining the exit dialog keeps the screen open.
        dialog(R.string.main_exit_dlg_msg).findViewById(R.id.btnDlgno).performClick();
        assertFalse(c.screen.isFinishing());
        c.click(R.id.main_buttonbar_button6);
        dialog(R.string.main_exit_dlg_msg).findViewById(R.id.btnDlgyes).performClick();
        assertTrue(c.screen.isFinishing());
        // After leaving, the peer no longer holds an entity for this member.
        waitFor("Alice alone", () -> c.peer.entity(me()) == null);
    }

    @Test
    public void aPausedScreenLeavesAndStopsListeningToTheSensor() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before the screen starts, so that the screen registers
        // exactly one listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        c = guestOf(ws, "startmode=0");
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Pausing alone is not enough: the lifecycle runs through to destroy, after which the
        // listener must be gone and the member must have left.
        c.controller.pause().stop().destroy();
        assertTrue(c.screen.isFinishing());
        waitFor("Alice alone", () -> c.peer.entity(me()) == null);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void hostLeavingEndsTheConferenceForAll() {
        c = hosting(ws, "startmode=0");
        c.click(R.id.main_buttonbar_button6);
        // A host gets the transfer-host dialog rather than the plain exit dialog.
        dialog(R.string.main_transfer_host_dlg_msg).findViewById(R.id.btnDlgno).performClick(); // cancel
        assertFalse(c.screen.isFinishing());
        c.click(R.id.main_buttonbar_button6);
        dialog(R.string.main_transfer_host_dlg_msg).findViewById(R.id.btnDlgyes).performClick(); // no: end for all
        assertTrue(c.screen.isFinishing());
        waitFor("Bob told", () -> c.peer.heard(1003));
        // Ending the meeting for everyone sends exit_reason 1.
        assertTrue(c.peer.value(1003).contains("\"exit_reason\":1"));
    }

    @Test
    public void hostLeavingWithTransferMakesBobTheHost() {
        c = hosting(ws, "startmode=0");
        c.click(R.id.main_buttonbar_button6);
        // Handing over makes the peer's own entity type 1 and sends no 1003 at all.
        dialog(R.string.main_transfer_host_dlg_msg).findViewById(R.id.btnDlgok).performClick(); // yes: hand over
        assertTrue(c.screen.isFinishing());
        waitFor("Bob alone", () -> c.peer.entity(me()) == null && c.peer.entity(c.peer.id()) != null);
        assertEquals(1, c.peer.entity(c.peer.id()).type);
        assertFalse(c.peer.heard(1003));
    }

    @Test
    public void kickedOutGuestIsToldAndLeaves() {
        c = guestOf(ws, "startmode=0");
        // A 13 naming this member shows the kick-out dialog; its ok button finishes the screen.
        c.peer.send(13, "user_id", me());
        dialog(R.string.main_kickout_dlg_msg).findViewById(R.id.btnDlgok).performClick();
        assertTrue(c.screen.isFinishing());
        waitFor("Alice alone", () -> c.peer.entity(me()) == null);
    }

    @Test
    public void networkStateIconFollowsTheEnginesMeasure() {
        c = hosting(ws, "startmode=0");
        ImageView icon = c.view(R.id.net_state);
        // Statuses go 1, 2, 0, so each step changes the icon from the one before; status n shows
        // signal n.
        int[][] states = {{1, R.drawable.signal1}, {2, R.drawable.signal2}, {0, R.drawable.signal0}};
        for (int[] s : states) {
            // The event is injected through the mediator directly, as if the engine had reported
            // it.
            ConferenceSession.m_confMediator.OnUserEvent(85, "{\"status\":" + s[0] + "}");
            waitFor("signal " + s[0], () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == s[1]);
        }
    }

    @Test
    public void sidePanelsSlideOpenAndShut() {
        c = hosting(ws, "startmode=0");
        View main = c.view(R.id.view_layout);
        // Margins are checked against whole thirds of the screen width: 2 * third with both
        // panels, third with the participants panel only.
        int third = c.screen.mScreenWidth / 3;
        // A rightward fling from x 100 to 600 opens both panels; the reverse fling shuts them.
        fling(main, 100, 600);
        waitFor("both panels", () -> margin() == 2 * third);
        c.click(R.id.collapse_button);
        waitFor("the participants only", () -> margin() == third);
        assertEquals(View.VISIBLE, c.view(R.id.extend_button).getVisibility());
        c.click(R.id.extend_button);
        waitFor("both panels again", () -> margin() == 2 * third);
        // The reverse fling closes every panel, taking the margin back to 0.
        fling(main, 600, 100);
        waitFor("panels shut", () -> margin() == 0);

        // A chat while the panels are shut raises the badge; tapping it slides the chat in.
        c.peer.send(36, "receiver_id", 0, "text", "look", "length", 4);
        waitFor("the badge", () -> c.view(R.id.chat_state).getVisibility() == View.VISIBLE);
        c.click(R.id.chat_state);
        waitFor("the chat shown", () -> margin() == 2 * third);
        assertEquals(View.INVISIBLE, c.view(R.id.chat_state).getVisibility());
    }

    private static void fling(View view, float fromX, float toX) {
        // A down, move and up sequence 10 ms apart at y 300, with the move at the midpoint (350
        // for 100 to 600).
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void theGuestFollowsThePresentersLayout() {
        c = guestOf(ws, "startmode=0");
        // The peer presents first, because the guest follows the presenter's layout.
        c.peer.send(9);
        // view id sent by the presenter → the layout MainActivity draws
        Object[][] table = {{2, VIEWS.VIEW_1V_S}, {3, VIEWS.VIEW_2V_S}, {4, VIEWS.VIEW_1V}, {5, VIEWS.VIEW_2V_S},
                {6, VIEWS.VIEW_1V}, {7, VIEWS.VIEW_2V}, {8, VIEWS.VIEW_4V}, {9, VIEWS.VIEW_4V}, {10, VIEWS.VIEW_4V},
                {13, VIEWS.VIEW_4V}, {14, VIEWS.VIEW_2V_S}, {11, VIEWS.VIEW_1V}, {1, VIEWS.VIEW_1V}};
        for (Object[] row : table) {
            BaseView before = layout();
            c.peer.send(19, "view_id", row[0]);
            awaitLayout(before, (VIEWS) row[1]);
        }
    }

    @Test
    public void eventsBeforeTheScreenAttachesAreReplayedOncePerKind() {
        // This test builds the conference itself, entering the room through search, so the peer
        // can send events before the screen exists.
        ConferenceSupport.device();
        String room = ConferenceSupport.room(ws, "startmode=0");
        // The peer joins as the room's first member, under the account string given here.
        Peer alice = new Peer(room, "1001||Alice Archer", true);
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");
        ConferenceSupport.tap(list, room);
        ConferenceSupport.displayName("Gus");
        // The guest has entered once the list activity starts the next screen.
        waitFor("the hand-over", () -> shadowOf(list).peekNextStartedActivity() != null);
        // The guest has entered; its screen is not up yet.
        alice.send(36, "receiver_id", 0, "text", "one", "length", 3);
        alice.send(36, "receiver_id", 0, "text", "two", "length", 3);
        alice.send(21, "mode", 3);
        alice.send(19, "view_id", 8);
        alice.send(4, "user_id", me());

        // The screen is started only now, so everything above must be replayed to it.
        c = new Conference(list, ConferenceSupport.screen(list), alice, room);
        ListView chat = c.view(R.id.main_chat_list);
        waitFor("the replay", () -> chat.getAdapter().getCount() == 1 && layout().GetVideoCount() == 4);
        // One replay per kind keeps only the latest chat, "two"; "one" is dropped.
        assertEquals("two", ((ChatEntity) chat.getAdapter().getItem(0)).getMessage());
        // Mode 3 appears as spinner position 2.
        assertEquals(2, ((Spinner) c.view(R.id.conference_mode)).getSelectedItemPosition());
        // The invitation sent before the screen existed still opens its dialog.
        dialog(R.string.main_invite_speaker_dlg_msg);
        assertEquals(2, participants(c.screen).size());
    }
}
