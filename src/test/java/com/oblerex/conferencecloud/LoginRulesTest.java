/*
 * Drives the login and room-list tasks against the web service held in ws, which WebTest provides,
 * and checks how each task turns replies into error strings and fields. It also checks how Tools
 * builds a query and what Tools returns when a request fails. Each task is built, given a
 * main-looper Handler and the application context, and executed with the server address first.
 * WebSupport.await then returns it finished, before any getter is read.
 */
package com.oblerex.conferencecloud;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oblerex.conferencecloud.data.RoomProperty;
import com.oblerex.conferencecloud.stubs.WebService;
import com.oblerex.conferencecloud.task.GetRoomListTask;
import com.oblerex.conferencecloud.task.LoginTask;
import com.oblerex.conferencecloud.util.LoginEncryption;
import com.oblerex.conferencecloud.util.Tools;

import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that logging in and searching rooms rest on: LoginTask's and GetRoomListTask's parsing,
 * Tools' requests.
 */
public class LoginRulesTest extends WebTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The arguments after the server are login type, company, user and the password as
     * LoginEncryption.LoginEncrypt turns it, so the service never receives the plain password
     * string.
     */
    private LoginTask login(String type, String company, String user, String password) {
        LoginTask task = new LoginTask();
        task.SetHandler(new Handler(Looper.getMainLooper()));
        task.SetContext(app);
        task.execute(ws.server(), type, company, user, LoginEncryption.LoginEncrypt(password));
        return WebSupport.await(task);
    }

    /**
     * The request string is passed whole as the second argument, so each test writes the full
     * query (functionid, moduletype and the user keys) that it wants answered.
     */
    private GetRoomListTask list(String request) {
        GetRoomListTask task = new GetRoomListTask();
        task.SetHandler(new Handler(Looper.getMainLooper()));
        task.SetContext(app);
        task.execute(ws.server(), request);
        return WebSupport.await(task);
    }

    @Test
    public void loginTaskMapsLoginErrorCodesAndReadsTheLmsBlock() {
        // An unknown company and an unknown user map to two different error strings; carol is
        // known but refused for privilege, so GetResult is false as well.
        assertEquals(app.getString(R.string.error_company1), login("acumanager", "Nobody", "alice", "alice-pw").GetError());
        assertEquals(app.getString(R.string.error_user1), login("acumanager", "Acme", "zed", "x").GetError());
        LoginTask carol = login("acumanager", "Acme", "carol", "carol-pw");
        assertFalse(carol.GetResult());
        assertEquals(app.getString(R.string.error_wrong_privilege), carol.GetError());

        // An LMS login with an empty company: the reply's LMS block fills the user id, the type
        // (sent as Moodle, read back as moodle), three URLs built on the server address, and the
        // unique code.
        LoginTask tom = login("Moodle", "", "tom", "tom-pw");
        assertTrue(tom.GetResult());
        assertEquals("2001", tom.m_sUserID);
        assertEquals("moodle", tom.m_LMSType);
        assertEquals("http://" + ws.server() + "/lms/moodle/key", tom.m_sKeyURL);
        assertEquals("http://" + ws.server() + "/lms/moodle/courses", tom.m_sCourseURL);
        assertEquals("http://" + ws.server() + "/lms/moodle/folders", tom.m_sFolderURL);
        assertEquals("UC-7731", tom.m_sAMUniqueCode);
        // A plain acumanager login leaves m_LMSType as the empty string, not null.
        assertEquals("", login("acumanager", "Acme", "alice", "alice-pw").m_LMSType);
    }

    @Test
    public void roomListTaskReadsEachAuthorizationType() {
        // Alice's rooms are read by position: room 0 open with AuthType 0, room 1 with StartMode
        // 1, room 2 behind access code 2468 with AuthType 1, and room 3 limited to two groups with
        // AuthType 2.
        GetRoomListTask alice = list("functionid=get_content_list&moduletype=acuconference&userid=1001");
        assertTrue(alice.GetResult());
        RoomProperty open = alice.m_Rooms.get(0), code = alice.m_Rooms.get(2), groups = alice.m_Rooms.get(3);
        assertEquals(asList("R101", "0", "0", "1001", "alice"), asList(open.SessionID, open.AuthType, open.StartMode, open.HostID, open.HostAccount));
        assertEquals("1", alice.m_Rooms.get(1).StartMode);
        assertEquals(asList("1", "2468"), asList(code.AuthType, code.AccessCode));
        assertEquals(asList("2", "[Acme, Beta]"), asList(groups.AuthType, groups.Groups.toString()));

        GetRoomListTask tom = list("functionid=get_content_list&moduletype=acuconference&username=tom&logintype=moodle");
        RoomProperty course = tom.m_Rooms.get(0);
        assertEquals(asList("3", "moodle", "2001"), asList(course.AuthType, course.LMSType, course.HostID));

        // A user the service does not know gives a failed task whose error is the wrong_params
        // string.
        GetRoomListTask nobody = list("functionid=get_content_list&moduletype=acuconference&groupid=Acme&username=zed&logintype=acumanager");
        assertFalse(nobody.GetResult());
        assertEquals(app.getString(R.string.wrong_params), nobody.GetError());
    }

    @Test
    public void toolsBuildRequestsAndReturnNothingOnFailure() {
        // Hashtable order is not fixed, so the joined pairs are compared as a set; the plus sign
        // in a+b must come through unchanged.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("functionid", "login");
        params.put("username", "a+b");
        assertEquals(new HashSet<>(asList("functionid=login", "username=a+b")),
                new HashSet<>(asList(Tools.paramsToString(params).split("&"))));
        assertEquals("", Tools.paramsToString(new Hashtable<>()));

        String url = "http://" + ws.server() + "/oblerex-idm/v7/ci/default.asp";
        assertTrue(Tools.sendGetRequest(url, "functionid=get_protocol_type").contains("<RetCode>0</RetCode>"));
        // For an unknown function the stream call gives null and the string call gives an empty
        // string.
        assertNull(Tools.sendGetRequestStream(url, "functionid=no_such_function"));
        assertEquals("", Tools.sendGetRequest(url, "functionid=no_such_function"));
        // With the service stopped, both calls give the same null and empty results; a new service
        // on port 0 is then started so that ws points at a running one again.
        ws.stop();
        assertNull(Tools.sendGetRequestStream(url, "functionid=get_protocol_type"));
        assertEquals("", Tools.sendGetRequest(url, "functionid=get_protocol_type"));
        ws = WebService.start(0);
    }
}
