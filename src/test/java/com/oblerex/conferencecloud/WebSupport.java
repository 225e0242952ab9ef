package com.oblerex.conferencecloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.RoomProperty;
import com.oblerex.conferencecloud.stubs.WebService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Shared by the tests that talk to the web service stand-in (stubs/WebService, seed.json): log in
 * or search through the login screen as a user does, and open the room list the app starts.
 * Login types are the login screen's spinner positions: 0 company, 1 Blackboard, 2 Moodle.
 */
public final class WebSupport {
    private WebSupport() {
    }

    /** The login screen as HomeActivity opens it, in join (search) or login mode. */
    public static LoginActivity loginScreen(boolean join) {
        GrobalParams.GetInstance().bJoin = join;
        return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("error", "")).setup().get();
    }

    /** Fills the login screen's fields and presses its button (password is ignored in join mode). */
    public static void submit(LoginActivity screen, String server, int type, String company, String user, String password) {
        ((EditText) screen.findViewById(R.id.editTextServer)).setText(server);
        ((Spinner) screen.findViewById(R.id.spinnerType)).setSelection(type);
        ((EditText) screen.findViewById(R.id.editTextCompany)).setText(company);
        ((EditText) screen.findViewById(R.id.editTextUser)).setText(user);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.OnOK(screen.findViewById(R.id.button_ok));
    }

    /** Logs in on the login screen and returns the room list it opens, with the rooms loaded. */
    public static ListActivity login(WebService ws, int type, String company, String user, String password) {
        LoginActivity screen = loginScreen(false);
        submit(screen, ws.server(), type, company, user, password);
        ListActivity list = open(screen, ListActivity.class);
        awaitRooms(list);
        return list;
    }

    /** Searches a host's rooms on the login screen (join mode) and returns the room list it opens. */
    public static ListActivity search(WebService ws, int type, String company, String host) {
        LoginActivity screen = loginScreen(true);
        submit(screen, ws.server(), type, company, host, "");
        ListActivity list = open(screen, ListActivity.class);
        awaitRooms(list);
        return list;
    }

    /** Waits until the activity starts another one, checks its class and returns its intent. */
    public static Intent started(Activity from, Class<? extends Activity> cls) {
        TestSupport.waitFor(cls.getSimpleName() + " to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds and resumes the activity that the given one started (Robolectric starts none itself). */
    public static <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** Waits for the room list's request to end and returns the titles of its rows. */
    public static List<String> awaitRooms(ListActivity list) {
        TestSupport.waitFor("the room list", () -> list.findViewById(R.id.layoutProgressPanel).getVisibility() == View.GONE);
        List<String> titles = new ArrayList<>();
        for (RoomProperty room : rooms(list))
            titles.add(room.Title);
        return titles;
    }

    /** The rooms the list shows, as its adapter holds them. */
    public static List<RoomProperty> rooms(ListActivity list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.listList)).getAdapter();
        List<RoomProperty> rooms = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rooms.add((RoomProperty) adapter.getItem(i));
        return rooms;
    }

    /** Row view of a room, made by the list's adapter as the list makes it. */
    public static View row(ListActivity list, int position) {
        ListView view = list.findViewById(R.id.listList);
        return view.getAdapter().getView(position, null, view);
    }

    /** Waits until a task the test ran itself has finished on the main looper. */
    public static <T extends AsyncTask<?, ?, ?>> T await(T task) {
        TestSupport.waitFor("the task", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task;
    }
}
