/*
 * Runs StartSessionTask and OPRTask directly against the service, with no screen. It checks how
 * each answer becomes a filled session, a chosen server or an error message. send sets the global
 * join flag, builds a fresh session around a new room, runs the task and keeps that session in a
 * field so tests can read what the answer filled in. opr runs an OPRTask for one fixed host and
 * room and asserts that success matches an empty expected error. Each call waits for its task
 * before the next.
 */
package com.oblerex.conferencecloud;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.OPRResult;
import com.oblerex.conferencecloud.data.RoomProperty;
import com.oblerex.conferencecloud.data.SessionProperty;
import com.oblerex.conferencecloud.task.OPRTask;
import com.oblerex.conferencecloud.task.StartSessionTask;
import com.oblerex.conferencecloud.util.LoginEncryption;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that joining and starting conferences rest on: StartSessionTask's code tables and
 * OPRTask's server choice.
 */
public class SessionRulesTest extends WebTest {
    /**
     * The prefixes end at the host or user id, so tests append the id, then the room and any other
     * parameters.
     */
    private static final String JOIN = "functionid=join_conf&moduletype=acuconference&hostid=";
    private static final String START = "functionid=start_conf&moduletype=acuconference&userid=";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each send and read after it returns.
     */
    private SessionProperty session;

    /** Sends a start (or join) request as ConferenceSession does; "" on success, else the error. */
    private String send(boolean join, String request) {
        // bJoin is global, so every send sets it. A start that follows a join must not keep join
        // mode.
        GrobalParams.GetInstance().bJoin = join;
        session = new SessionProperty();
        session.InitSession();
        session.room = new RoomProperty();
        session.room.InitRoom();
        StartSessionTask task = new StartSessionTask();
        task.SetHandler(new Handler(Looper.getMainLooper()));
        task.SetContext(app);
        task.session = session;
        task.execute(ws.server(), request);
        WebSupport.await(task);
        // GetError is read only when the result is false.
        return task.GetResult() ? "" : task.GetError();
    }

    private String error(int id) {
        return app.getString(id);
    }

    private static String enc(String text) {
        return LoginEncryption.LoginEncrypt(text);
    }

    @Test
    public void joinCodesMapToTheirMessages() {
        // Each line pairs one request with the message for the code it fails with. Only the room,
        // host id or credentials differ.
        assertEquals(error(R.string.error_wrong_session), send(true, JOIN + "1001&modulename=R999"));
        assertEquals(error(R.string.error_disabled_session), send(true, JOIN + "1001&modulename=R105"));
        assertEquals(error(R.string.error_not_started), send(true, JOIN + "1001&modulename=R102"));
        assertEquals(error(R.string.error_wrong_user),
                send(true, JOIN + "1001&modulename=R104&clientgroup=Beta&clientuser=bob&clientpassword=" + enc("bad")));
        // Host 1002 does not own R101.
        assertEquals(error(R.string.error_wrong_host), send(true, JOIN + "1002&modulename=R101"));
        assertEquals(error(R.string.error_duplicated_id),
                send(true, JOIN + "1001&modulename=R104&clientgroup=Acme&clientuser=alice&clientpassword=" + enc("alice-pw")));
        // Access codes are sent encrypted. 1111 is refused and 2468 is accepted on the next line.
        assertEquals(error(R.string.error_wrong_accesscode), send(true, JOIN + "1001&modulename=R103&accesscode=" + enc("1111")));

        assertEquals("", send(true, JOIN + "1001&modulename=R103&accesscode=" + enc("2468")));
        // A join fills the room and host fields and leaves the user as a non-moderator, 0.
        assertEquals(asList("Design review", "0", "7350", "Alice Archer", "Acme"), asList(session.room.Title,
                session.IsModerator, session.Port, session.HostDisplayName, session.HostCompany));
        // The session holds the code in plain text, not in the encrypted form sent.
        assertEquals("2468", session.room.AccessCode);
        assertEquals(7, session.AMVersion);
    }

    @Test
    public void startCodesMapToTheirMessagesAndAStartedRoomTakesGuests() {
        assertEquals(error(R.string.error_wrong_session), send(false, START + "1001&modulename=R999"));
        assertEquals(error(R.string.error_wrong_privilege), send(false, START + "1002&modulename=R101"));

        // A start makes the user moderator and fills the AM name. The room's Active stays 0 in
        // this answer.
        assertEquals("", send(false, START + "1001&modulename=R102"));
        assertEquals(asList("1", "gw-am", "1", "0"), asList(session.IsModerator, session.AcuManager,
                session.room.StartMode, session.room.Active));
        // Joining R102 was refused as not started in the other test. After this start the join
        // succeeds and reports Active 1.
        assertEquals("", send(true, JOIN + "1001&modulename=R102"));
        assertEquals("1", session.room.Active);
    }

    private OPRResult opr(String error) {
        OPRTask task = new OPRTask();
        task.SetHandler(new Handler(Looper.getMainLooper()));
        task.SetContext(app);
        task.execute(ws.server(), "1001", "R101");
        WebSupport.await(task);
        // The task's error is the message, so an unexpected outcome shows its text.
        assertEquals(task.GetError(), error.isEmpty(), task.GetResult());
        assertEquals(error, error.isEmpty() ? "" : task.GetError());
        return task.m_result;
    }

    @Test
    public void oprPicksTheFirstServerUpAndFallsBackToTheMainAsThenTheAm() {
        OPRResult first = opr("");
        // With every server up, as2 is chosen for both stream and gateway. gwparam joins the AM
        // and the chosen server.
        assertEquals(asList("gw-as2", "gw-as2", ws.server() + "/as2", "gw-am*gw-as2|"),
                asList(first.myStream, first.mgwip, first.miisip, first.gwparam));

        // The session keeps its main AS; once that server is gone the main AS stands in, then the AM.
        ws.retire("as2");
        // With as2 gone, the stream falls to the AM while the gateway and address use as1.
        OPRResult second = opr("");
        assertEquals(asList("gw-am", "gw-as1", ws.server() + "/as1"), asList(second.myStream, second.mgwip, second.miisip));
        ws.retire("as1");
        // With as1 gone too, the AM serves as gateway and address.
        OPRResult third = opr("");
        assertEquals(asList("gw-am", ws.server() + "/am"), asList(third.mgwip, third.miisip));

        ws.retire("am");
        ws.retire("as3");
        // With no server left the task fails with no_server_opr and its server list is empty.
        assertTrue(opr(error(R.string.no_server_opr)).aslist.isEmpty());
    }

    @Test
    public void aBusyServerAnsweringAfterTheChosenOneDoesNotUndoIt() {
        // as2 answers at once; the busy as3 (Status 0|...) 100 ms later, before OPRTask looks again.
        ws.retire("am");
        ws.retire("as1");
        // Three runs, because the outcome depends on when each server answers.
        for (int i = 0; i < 3; i++)
            assertEquals("gw-as2", opr("").myStream);
    }
}
