/*
 * Checks the room list screen: row icons and title colours, manual and timed refresh, the row and
 * list popup menus, logout and search-again. request calls the service's GET API directly, as
 * another client would, and so changes what the list sees on its next load. listMenu and rowMenu
 * open a popup from its button, then fire one item through the listener the shadow recorded. Every
 * test starts from the same company and user, either logged in or found by a search.
 */
package com.oblerex.conferencecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.util.Tools;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The room list as the app opens it after a login or a search, its menus and About. */
public class RoomListTest extends WebTest {
    private ListActivity alice() {
        return WebSupport.login(ws, 0, "Acme", "alice", "alice-pw");
    }

    /** A request of another client of the service, e.g. the host's start or a room made elsewhere. */
    private void request(String params) {
        // The answer text is the assertion message, so a failed request shows what the service
        // said. Success requires RetCode 1.
        String answer = Tools.sendGetRequest("http://" + ws.server() + "/oblerex-idm/v7/ci/default.asp", params);
        assertTrue(answer, answer.contains("<RetCode>1</RetCode>"));
    }

    private static void pick(PopupMenu popup, int item) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static void listMenu(ListActivity list, int item) {
        list.OnMenu(list.findViewById(R.id.imageButtonMenu));
        pick(ShadowPopupMenu.getLatestPopupMenu(), item);
    }

    private static void rowMenu(ListActivity list, int position, int item) {
        // Each row has its own operation button, so the popup acts on the room at that position.
        WebSupport.row(list, position).findViewById(R.id.imageItemOperation).performClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), item);
    }

    private static int icon(View row) {
        // The resource id the drawable was made from tells which status icon was chosen.
        return shadowOf(((ImageView) row.findViewById(R.id.imageItemStatus)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowStatusTitleAndDescription() {
        // Starting R101 as its host before logging in makes row 0 show the started icon.
        request("functionid=start_conf&userid=1001&modulename=R101&moduletype=acuconference");
        ListActivity list = alice();
        View started = WebSupport.row(list, 0), hostOnly = WebSupport.row(list, 1);
        assertEquals(R.drawable.status_0, icon(started));
        assertEquals("Weekly sync", text(started, R.id.textItemTitle));
        assertEquals("Open to everyone", text(started, R.id.textItemDescription));
        // Opaque white in ARGB. The same room's title is grey, 0xFF808080, when reached by a
        // search.
        assertEquals(0xFFFFFFFF, ((TextView) started.findViewById(R.id.textItemTitle)).getCurrentTextColor());
        assertEquals(R.drawable.status_2, icon(hostOnly));
        // The logged-in host sees the operation button on its own rows.
        assertEquals(View.VISIBLE, hostOnly.findViewById(R.id.imageItemOperation).getVisibility());

        // After a search instead of a login, row 1 gets a different icon and a grey title.
        View guestView = WebSupport.row(WebSupport.search(ws, 0, "Acme", "alice"), 1);
        assertEquals(R.drawable.status_1, icon(guestView));
        assertEquals(0xFF808080, ((TextView) guestView.findViewById(R.id.textItemTitle)).getCurrentTextColor());
    }

    @Test
    public void refreshAndTheAutoRefreshTimerReloadTheRooms() throws Exception {
        ListActivity list = alice();
        request("functionid=create_conf_room&userid=1001&title=Extra&startmode=1");
        list.OnRefresh(null);
        // Each try re-reads the list, so the room made by the other client shows up once the
        // refresh ends.
        TestSupport.waitFor("the refreshed list", () -> WebSupport.awaitRooms(list).contains("Extra"));

        // The timer task is scheduled, repeating, when the list opens; run it as its timer would.
        Field field = ListActivity.class.getDeclaredField("m_refreshTask");
        field.setAccessible(true);
        TimerTask refresh = (TimerTask) field.get(list);
        // Together these two checks show the repeating task was put on its timer, with a time not
        // in the future.
        assertTrue(refresh.scheduledExecutionTime() > 0);
        assertTrue(refresh.scheduledExecutionTime() <= System.currentTimeMillis());
        request("functionid=create_conf_room&userid=1001&title=Later&startmode=1");
        // run is called on the test thread instead of waiting a full period.
        refresh.run();
        TestSupport.waitFor("the auto refresh", () -> WebSupport.awaitRooms(list).contains("Later"));

        // The timer ends with the list.
        ReflectionHelpers.callInstanceMethod(list, "onDestroy");
        field = ListActivity.class.getDeclaredField("m_refresh_timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(list);
        // Timer.schedule throws IllegalStateException once its timer is cancelled, so this shows
        // that onDestroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }

    @Test
    public void rowMenuCopiesTheJoinLink() {
        ListActivity list = alice();
        rowMenu(list, 0, R.id.popupmenu_copylink);

        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The link names the host's user id and the room's module name.
        assertEquals("http://" + ws.server() + "/oblerex-idm/v4/opr/confclient.asp?author=1001&modulename=R101&cat=acuconference",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(list.getString(R.string.link_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDeletesTheRoomOrShowsTheDeletesError() {
        ListActivity list = alice();
        TextView error = list.findViewById(R.id.textListError);

        // The password changed since this login: the service refuses the delete.
        GrobalParams.GetInstance().Password = "stale-pw";
        // The delete sends the password held in GrobalParams, so the stale value is refused.
        rowMenu(list, 0, R.id.popupmenu_delete);
        TestSupport.waitFor("the delete error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.wrong_params), error.getText().toString());
        // The loading text still names the room after the failure.
        assertEquals("Deleting room Weekly sync", text(list.getWindow().getDecorView(), R.id.textListLoading));
        assertNotNull(ws.room("R101"));

        GrobalParams.GetInstance().Password = "alice-pw";
        rowMenu(list, 0, R.id.popupmenu_delete);
        // The toast wraps the title, with spaces, between two strings.
        String deleted = list.getString(R.string.room_deleted1) + " Weekly sync " + list.getString(R.string.room_deleted2);
        TestSupport.waitFor("the delete toast", () -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(WebSupport.awaitRooms(list).contains("Weekly sync"));
        // A later successful delete hides the earlier error.
        assertEquals(View.GONE, error.getVisibility());
        assertNull(ws.room("R101"));
    }

    @Test
    public void loginModeMenuAndHomeOpenTheirScreens() {
        ListActivity list = alice();
        listMenu(list, R.id.popupmenu_new);
        WebSupport.started(list, NewRoomActivity.class);
        listMenu(list, R.id.popupmenu_settings);
        WebSupport.started(list, SettingsActivity.class);
        listMenu(list, R.id.popupmenu_about);
        AboutActivity about = WebSupport.open(list, AboutActivity.class);
        // The version line is about_version filled with 1.0.
        assertEquals(about.getString(R.string.about_version, "1.0"), text(about.getWindow().getDecorView(), R.id.textAboutVersion));
        list.OnHome(null);
        WebSupport.started(list, HomeActivity.class);

        listMenu(list, R.id.popupmenu_logout);
        // Logout asks first, and only the yes button goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgyes).performClick();
        LoginActivity login = WebSupport.open(list, LoginActivity.class);
        assertTrue(list.isFinishing());
        SharedPreferences prefs = list.getSharedPreferences("conferencecloud", 0);
        // The default x would come back if the key were removed, so this shows the password was
        // saved as an empty string.
        assertEquals("", prefs.getString("password", "x"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.tableRowPassword).getVisibility());
        assertEquals("", text(login.getWindow().getDecorView(), R.id.editTextPassword));
    }

    @Test
    public void joinModeMenuSearchesAgain() {
        ListActivity list = WebSupport.search(ws, 0, "Acme", "alice");
        list.OnMenu(list.findViewById(R.id.imageButtonMenu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // In join mode the menu has no new-room item.
        assertNull(popup.getMenu().findItem(R.id.popupmenu_new));
        pick(popup, R.id.popupmenu_searchagain);

        LoginActivity search = WebSupport.open(list, LoginActivity.class);
        // Searching again hides the password row, clears the user and keeps the company.
        assertEquals(View.GONE, search.findViewById(R.id.tableRowPassword).getVisibility());
        assertEquals("", text(search.getWindow().getDecorView(), R.id.editTextUser));
        assertEquals("Acme", text(search.getWindow().getDecorView(), R.id.editTextCompany));
    }
}
