package com.oblerex.conferencecloud;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblerex.conferencecloud.util.LoginEncryption;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's buttons and the login screen, against the web service stand-in. */
public class LoginJobsTest extends WebTest {
    private static final List<String> ALICE_ROOMS =
            asList("Weekly sync", "Board meeting", "Design review", "Partner call", "Archive");

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(HomeActivity.CONFIG_NAME, 0);
    }

    /**
     * A complete saved login stores the password only in LoginEncrypt form, the same form the
     * login screen saves.
     */
    private void saveLogin() {
        prefs().edit().putString("server", ws.server()).putString("company", "Acme").putString("user", "alice")
                .putString("password", LoginEncryption.LoginEncrypt("alice-pw")).apply();
    }

    /**
     * A saved search uses join-prefixed keys and needs no password.
     */
    private void saveSearch() {
        prefs().edit().putString("joinserver", ws.server()).putString("joincompany", "Acme")
                .putString("joinuser", "alice").apply();
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void homeLoginWithASavedLoginOpensTheUsersRooms() {
        saveLogin();
        HomeActivity home = home();
        home.OnLogin(home.findViewById(R.id.button_login));

        ListActivity list = WebSupport.open(home, ListActivity.class);
        assertEquals(ALICE_ROOMS, WebSupport.awaitRooms(list));
        assertEquals("alice" + list.getString(R.string.label_whose), text(list.findViewById(R.id.editTextTitle)));
        // Logging in stores alice's user id.
        assertEquals("1001", prefs().getString("uid", ""));
    }

    @Test
    public void homeJoinWithASavedSearchOpensTheHostsRooms() {
        saveSearch();
        HomeActivity home = home();
        home.OnJoin(home.findViewById(R.id.button_join));

        ListActivity list = WebSupport.open(home, ListActivity.class);
        assertEquals(ALICE_ROOMS, WebSupport.awaitRooms(list));
        // A search sets joinfirst and records the search URL carrying her name; a login sets
        // joinfirst to false instead.
        assertEquals(true, prefs().getBoolean("joinfirst", false));
        assertEquals(true, prefs().getString("joinurl", "").contains("username=alice"));
    }

    @Test
    public void homeButtonsWithoutCompleteSavedDataOpenTheLoginScreenInTheirMode() {
        // Without a saved password, login opens the login screen with the user filled in and the
        // password row shown. No search profile is saved either, so join opens the same screen in
        // search mode without that row.
        prefs().edit().putString("server", ws.server()).putString("company", "Acme").putString("user", "alice").apply();
        HomeActivity home = home();

        home.OnLogin(home.findViewById(R.id.button_login));
        LoginActivity login = WebSupport.open(home, LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.tableRowPassword).getVisibility());
        assertEquals(login.getString(R.string.label_login), text(login.findViewById(R.id.button_ok)));
        assertEquals("alice", text(login.findViewById(R.id.editTextUser)));

        home.OnJoin(home.findViewById(R.id.button_join));
        LoginActivity search = WebSupport.open(home, LoginActivity.class);
        assertEquals(View.GONE, search.findViewById(R.id.tableRowPassword).getVisibility());
        assertEquals(search.getString(R.string.label_search), text(search.findViewById(R.id.button_ok)));
    }

    @Test
    public void clearWipesBothSavedProfiles() {
        saveLogin();
        saveSearch();
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_clear).getVisibility());

        home.OnClear(home.findViewById(R.id.button_clear));
        Dialog ask = ShadowDialog.getLatestDialog();
        ((Button) ask.findViewById(R.id.btnDlgyes)).performClick();

        assertEquals(View.GONE, home.findViewById(R.id.button_clear).getVisibility());
        // A removed key would return the default "x", so reading "" shows that each key was
        // overwritten with an empty string.
        for (String key : new String[] {"server", "user", "password", "joinserver", "joinuser"})
            assertEquals(key, "", prefs().getString(key, "x"));
        // With nothing saved, login now only opens the login screen.
        home.OnLogin(home.findViewById(R.id.button_login));
        WebSupport.started(home, LoginActivity.class);
    }

    @Test
    public void loginScreenLogsInAndSavesTheProfile() {
        ListActivity list = WebSupport.login(ws, 0, "Acme", "alice", "alice-pw");

        assertEquals(ALICE_ROOMS, WebSupport.awaitRooms(list));
        String saved = prefs().getString("password", "");
        // The saved password differs from the typed one but decrypts back to it.
        assertNotEquals("alice-pw", saved);
        assertEquals("alice-pw", LoginEncryption.LoginDecrypt(saved));
        assertEquals(false, prefs().getBoolean("joinfirst", true));
    }

    @Test
    public void loginScreenSearchOpensTheHostsRoomsInJoinMode() {
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");

        assertEquals(ALICE_ROOMS, WebSupport.awaitRooms(list));
        // In join mode the room rows carry no operation icon.
        assertEquals(View.GONE, WebSupport.row(list, 0).findViewById(R.id.imageItemOperation).getVisibility());
        assertEquals("Acme", prefs().getString("joincompany", ""));
    }

    @Test
    public void loginScreenShowsFieldAndServerErrors() {
        LoginActivity login = WebSupport.loginScreen(false);
        TextView error = login.findViewById(R.id.textViewError);

        WebSupport.submit(login, ws.server(), 0, "Acme", "alice", "  ");
        assertEquals(login.getString(R.string.error_password), error.getText().toString());

        WebSupport.submit(login, ws.server(), 0, "Acme", "alice", "wrong-pw");
        TestSupport.waitFor("the login error", () -> error.getText().toString().equals(login.getString(R.string.error_password1)));

        LoginActivity search = WebSupport.loginScreen(true);
        TextView searchError = search.findViewById(R.id.textViewError);
        // The search for bob at Beta finds no room and shows error_no_room.
        WebSupport.submit(search, ws.server(), 0, "Beta", "bob", "");
        TestSupport.waitFor("the search error", () -> searchError.getText().toString().equals(search.getString(R.string.error_no_room)));
        // Neither screen started another activity after its errors.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
