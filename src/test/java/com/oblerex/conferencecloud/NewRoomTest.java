/*
 * Drives the room list's popup menu into the new-room and settings screens and checks what those
 * screens show, send and store. The helpers build on each other. menu opens the list's popup and
 * fires one item. newRoom uses it, then waits for the form to be ready. type and choose fill the
 * form. create presses create, follows the app back to a room list and finds the new room by its
 * title. Every test first logs in, either through the login helper or the home screen, because the
 * menu lives on the list that a login opens.
 */
package com.oblerex.conferencecloud;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.RoomProperty;
import com.oblerex.conferencecloud.util.LoginEncryption;
import com.oblerex.conferencecloud.util.PasswordEncryption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** New rooms (with LMS courses) and settings, from the room list's menu. */
public class NewRoomTest extends WebTest {
    /**
     * OnMenu is called with the real menu button so the popup is built as a tap builds it. The
     * item's click then goes straight to the listener the shadow recorded, because no real popup
     * is shown in these tests.
     */
    private static void menu(ListActivity list, int item) {
        list.OnMenu(list.findViewById(R.id.imageButtonMenu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** The new room screen from the list's menu, once the user's limits and courses are loaded. */
    private static NewRoomActivity newRoom(ListActivity list) {
        menu(list, R.id.popupmenu_new);
        NewRoomActivity screen = WebSupport.open(list, NewRoomActivity.class);
        // The progress panel turning GONE marks the end of the background load. Before that, the
        // max-participants default and the course spinner are not yet filled, so reading them
        // would race the load.
        TestSupport.waitFor("the user's limits", () -> screen.findViewById(R.id.layoutNewProgressPanel).getVisibility() == View.GONE);
        return screen;
    }

    private static void type(NewRoomActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Picks a spinner entry as a user does, which tells the spinner's listener. */
    private static void choose(NewRoomActivity screen, int id, int position) {
        Spinner spinner = screen.findViewById(id);
        // setSelection alone may not reach the screen's code, so the listener is also called by
        // hand. It gets the same number as position and row id, and a null view, so any listener
        // used here must not need the view.
        spinner.setSelection(position);
        if (spinner.getOnItemSelectedListener() != null)
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /**
     * Collects each item's toString, so assertions compare the labels as shown. A spinner with no
     * adapter would make this throw, which is why the no-courses test checks getAdapter directly.
     */
    private static List<String> entries(NewRoomActivity screen, int id) {
        Adapter adapter = ((Spinner) screen.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    /** Presses create and returns the listed room of that title in the room list it goes back to. */
    private RoomProperty create(NewRoomActivity screen, String title) {
        type(screen, R.id.editNewTitle, title);
        screen.OnCreate(screen.findViewById(R.id.imageNewRoomCreate));
        // Creating leads the app back to a room list. The room is looked up there only after its
        // rooms have loaded.
        ListActivity list = WebSupport.open(screen, ListActivity.class);
        WebSupport.awaitRooms(list);
        // Titles must match exactly and the first match wins. No match fails the test with the
        // title in the message.
        for (RoomProperty room : WebSupport.rooms(list))
            if (room.Title.equals(title))
                return room;
        throw new AssertionError(title + " is not listed");
    }

    @Test
    public void accessCodeAndGroupRoomsAreCreatedAndListedWithTheirTypes() {
        ListActivity list = WebSupport.login(ws, 0, "Acme", "alice", "alice-pw");
        NewRoomActivity screen = newRoom(list);
        // 10 is this account's own limit, filled in as the default. The form-check test shows that
        // 11 is refused.
        assertEquals("10", ((EditText) screen.findViewById(R.id.editNewMaxP)).getText().toString());
        type(screen, R.id.editNewEmail, "a@acme.test");
        type(screen, R.id.editNewDescription, "Plans & drafts");
        type(screen, R.id.editNewMaxP, "6");
        type(screen, R.id.editNewMaxS, "3");
        // Positions are spinner rows, not stored codes. Mode position 2 comes back as ConfMode 3,
        // start position 1 as StartMode 0, and quality position 2 is stored as confquality 2.
        choose(screen, R.id.SpinnerNewConfMode, 2);
        choose(screen, R.id.spinnerNewStartMode, 1);
        choose(screen, R.id.spinnerNewQuality, 2);
        ((Switch) screen.findViewById(R.id.switchNewRecording)).setChecked(true);
        ((Switch) screen.findViewById(R.id.switchNewAutoAccept)).setChecked(true);
        screen.findViewById(R.id.radioNewAccessCode).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.editAccessCodeDlg)).setText(" 1357 ");
        code.findViewById(R.id.btnAccessCodeDlgok).performClick();

        RoomProperty listed = create(screen, "Code room");
        // The list reports this access-code room as AuthType 1 while the stored authmode is 2. The
        // two sides use different codes for the same choice, so both are asserted.
        assertEquals(asList("1", "1357", "6", "3", "0"),
                asList(listed.AuthType, listed.AccessCode, listed.MaxParticipant, listed.ConfMode, listed.StartMode));
        Map<String, String> stored = ws.room(listed.SessionID);
        assertEquals(asList("a@acme.test", "Plans & drafts", "3", "2", "1", "1", "2"), asList(stored.get("email"),
                stored.get("description"), stored.get("maxspeaker"), stored.get("confquality"),
                stored.get("freerecording"), stored.get("autoaccept"), stored.get("authmode")));
        // The stored code is encrypted and must decrypt to the trimmed text.
        assertEquals("1357", PasswordEncryption.PasswordDecrypt(stored.get("authvalue")));

        // The first list is reused for the second room.
        NewRoomActivity second = newRoom(list);
        second.findViewById(R.id.radioNewGroup).performClick();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // Only item 1 is clicked, yet two groups end up chosen, so the other group is already
        // checked when the dialog opens.
        shadowOf(groups).clickOnItem(1);
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chosen groups reach the security text only after the main looper runs. They are
        // shown one per line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Acme\nBeta", ((TextView) second.findViewById(R.id.textNewSecurity)).getText().toString());
        RoomProperty groupRoom = create(second, "Group room");
        // Group rooms are listed with AuthType 2 and their groups in order.
        assertEquals(asList("2", "[Acme, Beta]"), asList(groupRoom.AuthType, groupRoom.Groups.toString()));
    }

    @Test
    public void formChecksRefuseAnEmptyTitleAndTooManyUsers() {
        NewRoomActivity screen = newRoom(WebSupport.login(ws, 0, "Acme", "alice", "alice-pw"));
        TextView error = screen.findViewById(R.id.textNewError);
        // A title of only spaces counts as empty, so the check looks at trimmed text.
        type(screen, R.id.editNewTitle, "  ");
        // A null view is enough here because the checks stop the create before anything else.
        screen.OnCreate(null);
        assertEquals(screen.getString(R.string.error_title), error.getText().toString());

        type(screen, R.id.editNewTitle, "Crowd");
        // One more than this account's limit of 10.
        type(screen, R.id.editNewMaxP, "11");
        screen.OnCreate(null);
        assertEquals(screen.getString(R.string.error_maxuser), error.getText().toString());
        // A refused form starts no activity and stays on its screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void lmsUserFromTheHomeScreenCreatesACourseRoomWithAFolder() {
        // The saved server, company, user and encrypted password let the home screen log in
        // without the login form.
        RuntimeEnvironment.getApplication().getSharedPreferences(HomeActivity.CONFIG_NAME, 0).edit().putString("server", ws.server()).putString("company", "School").putString("user", "tom")
                .putString("password", LoginEncryption.LoginEncrypt("tom-pw")).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.OnLogin(null);
        ListActivity list = WebSupport.open(home, ListActivity.class);
        WebSupport.awaitRooms(list);

        NewRoomActivity screen = newRoom(list);
        // For a user with courses, the course option is chosen from the start.
        assertTrue(((RadioButton) screen.findViewById(R.id.radioNewCourse)).isChecked());
        assertEquals(asList("BIO101", "CHEM102"), entries(screen, R.id.spinnerNewCourse));
        choose(screen, R.id.spinnerNewCourse, 1);
        // Picking a course loads its folders in the background. Three entries mean that load has
        // finished.
        TestSupport.waitFor("the course's folders", () -> entries(screen, R.id.spinnerNewFolder).size() == 3);
        // The blank first entry stands for no folder. A section without a name is labelled by its
        // number through moodle_topic, here section 2.
        assertEquals(asList("", "Lab notes", screen.getString(R.string.moodle_topic, 2)), entries(screen, R.id.spinnerNewFolder));
        // Position 1 is the named section, stored as lmsfolder 1.
        choose(screen, R.id.spinnerNewFolder, 1);

        RoomProperty listed = create(screen, "Chemistry lab");
        // Course rooms are listed with AuthType 3 and their LMS type.
        assertEquals(asList("3", "moodle"), asList(listed.AuthType, listed.LMSType));
        Map<String, String> stored = ws.room(listed.SessionID);
        assertEquals(asList("CHEM102", "1"), asList(stored.get("lmscourse"), stored.get("lmsfolder")));
    }

    @Test
    public void lmsUserWithoutCoursesCreatesARoomForEveryone() {
        // The login sees no courses because the user's entry in the seed field gets an empty
        // courses array before logging in.
        for (Object a : (JSONArray) ReflectionHelpers.<JSONObject>getField(ws, "seed").get("accounts"))
            if ("tom".equals(((JSONObject) a).get("user")))
                ((JSONObject) a).put("courses", new JSONArray());
        NewRoomActivity screen = newRoom(WebSupport.login(ws, 2, "", "tom", "tom-pw"));
        // With no courses, the course spinner never gets an adapter.
        assertNull(((Spinner) screen.findViewById(R.id.spinnerNewCourse)).getAdapter());
        screen.findViewById(R.id.radioNewEveryone).performClick();
        // A room open to everyone is listed with AuthType 0.
        assertEquals("0", create(screen, "Open lab").AuthType);
    }

    @Test
    public void moodleWeekFoldersAreNamedAndShiftedPastTheBlankEntry() {
        NewRoomActivity screen = newRoom(WebSupport.login(ws, 2, "", "tom", "tom-pw"));
        // week / 7 is one day, so each label runs from a week's first day to six days later. For
        // example, the first label ends at start + 7 days − 1 day.
        long start = 1704110400000L, week = 7L * 24 * 60 * 60 * 1000;
        // Labels are formatted in the default locale, as the screen shows them, so the expectation
        // does not depend on the machine's locale.
        SimpleDateFormat day = new SimpleDateFormat("d MMMM", Locale.getDefault());
        List<String> expected = asList("", screen.getString(R.string.moodle_general),
                day.format(new Date(start)) + " - " + day.format(new Date(start + week - week / 7)),
                day.format(new Date(start + week)) + " - " + day.format(new Date(start + 2 * week - week / 7)));
        // The folders are already filled when the screen opens, with no course pick, so the first
        // course's sections are shown.
        assertEquals(expected, entries(screen, R.id.spinnerNewFolder));

        // Position 3 is the second week. The blank entry and the general section come first, so it
        // is stored as section 2.
        choose(screen, R.id.spinnerNewFolder, 3);
        assertEquals("2", ws.room(create(screen, "Week two").SessionID).get("lmsfolder"));
    }

    @Test
    public void settingsSaveAtOnceAndTheNextScreenReadsThem() {
        ListActivity list = WebSupport.login(ws, 0, "Acme", "alice", "alice-pw");
        menu(list, R.id.popupmenu_settings);
        SettingsActivity settings = WebSupport.open(list, SettingsActivity.class);
        settings.OnName(settings.findViewById(R.id.buttonDisplayName));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editDisplayNameDlg)).setText("");
        name.findViewById(R.id.btnDisplayNameDlgok).performClick();
        // An empty name is refused inside the dialog, which stays open for another try.
        assertEquals(settings.getString(R.string.error_displayname),
                ((TextView) name.findViewById(R.id.textDisplayNameDlgError)).getText().toString());
        assertTrue(name.isShowing());
        ((EditText) name.findViewById(R.id.editDisplayNameDlg)).setText("Zed");
        name.findViewById(R.id.btnDisplayNameDlgok).performClick();
        // A click toggles the UDP switch, which starts on.
        settings.findViewById(R.id.switchUDP).performClick();

        // Both changes are already in the preferences with no separate save step.
        SharedPreferences prefs = settings.getSharedPreferences("conferencecloud", 0);
        assertEquals("Zed", prefs.getString("displayname", ""));
        assertEquals(false, prefs.getBoolean("udp", true));
        // A new GrobalParams and a fresh home screen come before the next settings screen. Its
        // values must therefore come from the stored preferences and not from the earlier params.
        TestSupport.freshParams();
        Robolectric.buildActivity(HomeActivity.class).setup();
        SettingsActivity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Zed", ((TextView) next.findViewById(R.id.buttonDisplayName)).getText().toString());
        assertEquals(false, ((Switch) next.findViewById(R.id.switchUDP)).isChecked());
    }
}
