// Stand-in for the company's conference web service and the LMS URLs it hands out at login.
package com.oblerex.conferencecloud.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Answers GET /oblerex-idm/v7/ci/default.asp?functionid=... with an XML root whose children the
 * app's tasks read. Accounts, groups, limits, LMS courses, conference servers and the first rooms
 * come from seed.json (seed rooms go through create_conf_room's own checks); rooms then live in
 * memory. The conference servers that opr_conf lists are named paths of this same server
 * ("127.0.0.1:PORT/as1"), so the app's server checks come back here. Start it alone with
 * {@link #main}. It reads requests off a plain socket: the JDK's com.sun.net.httpserver answers 400
 * to the raw "|" the app puts in group lists.
 */
public class WebService {
    private static final String IDM = "/oblerex-idm/v7/ci/default.asp";
    private static final String ME = "/oblerex-me/v7/ci/default.asp";
    private static final String ALL_USERS = "aclpubliccontent|Access by all users";
    // XML element, stored room parameter: what both the room list and the start/join answer carry
    private static final String[][] ROOM = {{"Title", "title"}, {"ModuleName", "modulename"},
        {"ModuleType", "moduletype"}, {"Description", "description"}, {"UserID", "userid"},
        {"MaxUser", "maxuser"}, {"MaxSpeaker", "maxspeaker"}, {"MaxSpeed", "maxspeed"},
        {"VBRMode", "vbrmode"}, {"ConfMode", "confmode"}, {"AVMode", "avmode"},
        {"StartMode", "startmode"}, {"ClearTOC", "cleartoc"}, {"CallOut", "callout"},
        {"CallYou", "callyou"}, {"CallMe", "callme"}};
    private static final String[][] LISTED = {{"CreatedDate", "created"}, {"Email", "email"},
        {"Active", "active"}, {"LMSType", "lmstype"}};
    private static final String[][] SESSION = {{"ConfQuality", "confquality"},
        {"AllowAllRecord", "freerecording"}, {"AutoAccept", "autoaccept"}, {"AlreadyStarted", "active"}};

    private final JSONObject seed;
    private final Map<String, Map<String, String>> rooms = new LinkedHashMap<>();
    private final Map<String, JSONObject> servers = new LinkedHashMap<>();
    private final Map<String, String> mainGateways = new HashMap<>();
    private final Set<String> keys = new HashSet<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ServerSocket socket;
    private final Future<?> acceptor;

    private WebService(int port) throws Exception {
        try (InputStream in = WebService.class.getResourceAsStream("seed.json")) {
            seed = (JSONObject) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (Object o : (JSONArray) seed.get("servers"))
            servers.put(s((JSONObject) o, "name"), (JSONObject) o);
        for (Object o : (JSONArray) seed.get("rooms")) {
            Map<String, String> p = new HashMap<>();
            ((JSONObject) o).forEach((k, v) -> p.put((String) k, (String) v));
            if (p.get("authmode").equals("2"))
                p.put("authvalue", ShadowPasswordEncryption.PasswordEncrypt(p.get("authvalue")));
            if (create(p) == null)
                throw new IllegalStateException("seed room refused: " + p);
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = pool.submit(this::accept);
    }

    /** Starts the service on 127.0.0.1 and the port (0: a free one). */
    public static WebService start(int port) {
        try {
            return new WebService(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "127.0.0.1:PORT", as the app's server field takes it. */
    public String server() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /** Closes the port; returns once no new connection can reach it. */
    public void stop() {
        try {
            socket.close();
            // an accept() still blocked holds the port open: a last connection lets it return
            new Socket("127.0.0.1", socket.getLocalPort()).close();
        } catch (IOException e) {
            // nothing was waiting
        }
        try {
            acceptor.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // it ended
        }
        pool.shutdownNow();
    }

    /** A copy of a room's stored parameters, or null when there is no such room. */
    public synchronized Map<String, String> room(String moduleName) {
        Map<String, String> r = rooms.get(moduleName);
        return r == null ? null : new HashMap<>(r);
    }

    /** Takes a conference server out of service: opr_conf lists it no more. */
    public synchronized void retire(String serverName) {
        servers.remove(serverName);
    }

    public static void main(String[] args) {
        WebService ws = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Web service stand-in at http://" + ws.server() + IDM);
    }

    private void accept() {
        try {
            while (true) {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            }
        } catch (IOException | RejectedExecutionException e) {
            // stopped
        }
    }

    /** One GET request on a connection: its path and query in, the answer (or 404) out. */
    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] line = String.valueOf(in.readLine()).split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
                continue;
            String body = null;
            if (line.length == 3 && line[0].equals("GET")) {
                int mark = line[1].indexOf('?');
                synchronized (this) {
                    body = answer(mark < 0 ? line[1] : line[1].substring(0, mark), query(mark < 0 ? null : line[1].substring(mark + 1)));
                }
            }
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: "
                + (body != null && body.startsWith("<") ? "text/xml" : "text/plain") + "; charset=utf-8\r\nContent-Length: "
                + out.length + "\r\nConnection: close\r\n\r\n";
            OutputStream os = c.getOutputStream();
            os.write(head.getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String v = pair.substring(eq + 1);
                try {
                    v = URLDecoder.decode(v, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // kept as sent
                }
                q.put(pair.substring(0, eq), v);
            }
        }
        return q;
    }

    private String answer(String path, Map<String, String> q) {
        String f = q.getOrDefault("functionid", "");
        if (path.startsWith("/lms/"))
            return lms(path.split("/"), q);
        int at = path.indexOf("/oblerex-");
        if (at < 0)
            return null;
        String name = path.substring(0, at).replace("/", ""), tail = path.substring(at);
        if (!name.isEmpty() || tail.equals(ME)) {
            // a conference server's load check, on the path its type uses
            JSONObject sv = servers.get(name);
            if (sv == null || !f.equals("opr_conf_image") || !tail.equals(s(sv, "type").equals("am") ? IDM : ME))
                return null;
            long active = rooms.values().stream().filter(r -> r.get("active").equals("1")).count();
            String status = (s(sv, "down").isEmpty() ? "1|" : "0|") + active + "|" + rooms.size() + "|"
                + q.getOrDefault("waittime", "0") + "|" + s(seed, "engineVersion");
            return reply(1, records(el("Status", status)));
        }
        if (!tail.equals(IDM))
            return null;
        switch (f) {
            case "get_protocol_type":
                return reply(0);
            case "login":
                return login(q);
            case "get_content_list":
                return contentList(q);
            case "delete_content":
                return delete(q);
            case "get_user_conf_config":
                return userConfig(q);
            case "create_conf_room":
                String room = create(q);
                return room == null ? reply(0) : reply(1, records(el("ModuleName", room)));
            case "start_conf":
                return start(q);
            case "join_conf":
                return join(q);
            case "opr_conf":
                return opr(q);
            case "choose_main_as":
                return chooseMainAS(q);
            case "check_lms_content_user_right":
                return lmsRight(q);
            default:
                return null;
        }
    }

    private String login(Map<String, String> q) {
        String type = q.getOrDefault("logintype", ""), group = q.getOrDefault("groupid", "");
        if (type.equals("acumanager") && ((JSONArray) seed.get("groups")).stream().noneMatch(g -> group.equalsIgnoreCase((String) g)))
            return reply(0, el("LoginErrorCode", "1"));
        JSONObject a = account(type, group, q.get("username"));
        if (a == null)
            return reply(0, el("LoginErrorCode", "2"));
        if (!passwordOk(a, q.get("password")))
            return reply(0, el("LoginErrorCode", "3"));
        String rec = el("UserID", s(a, "id")) + el("IsAcuConference", s(a, "noconference").isEmpty() ? "1" : "0");
        if (!s(a, "lms").isEmpty()) {
            String base = "http://" + server() + "/lms/" + s(a, "lms") + "/";
            rec += "<LMS>" + el("LMSType", s(a, "lms")) + el("GetKeyURL", base + "key")
                + el("GetUserCourseListURL", base + "courses") + el("GetCourseFolderListURL", base + "folders")
                + el("AMUniqueCode", s(seed, "amUniqueCode")) + "</LMS>";
        }
        return reply(1, records(rec));
    }

    /** A user's rooms by userid, or a host's rooms found by group, user name and login type. */
    private String contentList(Map<String, String> q) {
        String owner = q.get("userid");
        if (owner == null) {
            JSONObject a = account(q.getOrDefault("logintype", ""), q.getOrDefault("groupid", ""), q.get("username"));
            if (a == null)
                return reply(0);
            owner = s(a, "id");
        }
        StringBuilder recs = new StringBuilder("<Records>");
        for (Map<String, String> r : rooms.values()) {
            if (!r.get("userid").equals(owner) || !r.get("moduletype").equals(q.get("moduletype")))
                continue;
            String type = r.get("authmode").equals("2") ? "accesscode" : r.get("authmode").equals("3") ? "courseuseronly" : "domain";
            String value = r.get("authmode").equals("0") ? ALL_USERS : r.get("authmode").equals("3") ? r.get("lmscourse") : r.get("authvalue");
            recs.append("<Record>").append(fields(r, ROOM)).append(fields(r, LISTED))
                .append(el("UserName", s(byId(owner), "user")))
                .append("<Authorization Type=\"").append(type).append("\">").append(esc(value)).append("</Authorization></Record>");
        }
        return reply(1, recs + "</Records>");
    }

    private String delete(Map<String, String> q) {
        JSONObject a = byId(q.get("userid"));
        if (a == null || !passwordOk(a, q.get("password")))
            return reply(0);
        Map<String, String> r = rooms.get(ShadowLoginEncryption.LoginDecrypt(q.getOrDefault("modulename", "")));
        if (r == null || !r.get("userid").equals(s(a, "id")))
            return reply(2);
        rooms.remove(r.get("modulename"));
        return reply(1);
    }

    private String userConfig(Map<String, String> q) {
        JSONObject a = byId(q.get("userid"));
        if (a == null)
            return reply(0);
        StringBuilder rec = new StringBuilder();
        limits(a).forEach((k, v) -> rec.append(el(k, v)));
        rec.append("<ClientGroups>");
        for (String g : list(a, "groups"))
            rec.append("<ClientGroup>").append(el("Name", g)).append("</ClientGroup>");
        return reply(1, records(rec + "</ClientGroups>"));
    }

    /** Stores a room with every parameter sent, within the owner's limits; gives its module name. */
    private String create(Map<String, String> p) {
        p.remove("functionid");
        JSONObject a = byId(p.get("userid"));
        if (a == null)
            return null;
        Map<String, String> lim = limits(a);
        for (String[] d : new String[][] {{"email", ""}, {"description", ""}, {"confmode", "0"}, {"startmode", "1"},
                {"confquality", "0"}, {"freerecording", "0"}, {"autoaccept", "0"}, {"authmode", "0"}, {"authvalue", ""},
                {"lmscourse", ""}, {"lmsfolder", ""}, {"maxuser", lim.get("MaxParticipants")},
                {"maxspeaker", lim.get("MaxSpeekers")}, {"moduletype", "acuconference"}, {"active", "0"}, {"disabled", "0"}})
            p.putIfAbsent(d[0], d[1]);
        String mode = p.get("authmode"), value = p.get("authvalue");
        boolean ok = !p.getOrDefault("title", "").trim().isEmpty()
            && within(p.get("maxuser"), 1, lim.get("MaxParticipants"))
            && within(p.get("maxspeaker"), 1, lim.get("MaxSpeekers"))
            && within(p.get("confquality"), 0, lim.get("ConfQuality"))
            && within(p.get("confmode"), 0, "4")
            && (p.get("startmode").equals("1") || p.get("startmode").equals("0") && lim.get("StartMode").equals("0"));
        if (mode.equals("1"))
            ok &= !value.isEmpty() && Arrays.stream(value.split("\\|")).allMatch(g -> has(list(a, "groups"), g));
        else if (mode.equals("2"))
            ok &= !ShadowPasswordEncryption.PasswordDecrypt(value).isEmpty();
        else if (mode.equals("3"))
            ok &= list(a, "courses").contains(p.get("lmscourse"));
        else
            ok &= mode.equals("0");
        if (!ok)
            return null;
        String name = p.get("modulename");
        for (int n = rooms.size() + 301; name == null || rooms.containsKey(name); n++)
            name = "R" + n;
        p.put("modulename", name);
        p.put("maxspeed", lim.get("MaxBandWidth"));
        p.put("vbrmode", lim.get("VBRMode"));
        p.put("avmode", lim.get("AVMode"));
        p.put("callout", lim.get("CallOut"));
        p.put("callyou", lim.get("CallYou"));
        p.put("callme", lim.get("CallMe"));
        p.put("cleartoc", "1");
        p.put("lmstype", mode.equals("3") ? s(a, "lms") : "");
        p.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        rooms.put(name, p);
        return name;
    }

    /** The owner starts one of its rooms: it becomes active. */
    private String start(Map<String, String> q) {
        Map<String, String> r = rooms.get(q.getOrDefault("modulename", ""));
        if (r == null || !r.get("moduletype").equals(q.get("moduletype")) || r.get("disabled").equals("1"))
            return reply(2);
        JSONObject a = byId(q.get("userid"));
        if (a == null || !r.get("userid").equals(s(a, "id")) || !s(a, "noconference").isEmpty())
            return reply(3);
        String rec = session(r, true);
        r.put("active", "1");
        return reply(1, records(rec));
    }

    /** A guest joins; each refusal has the code the app maps to its message. */
    private String join(Map<String, String> q) {
        Map<String, String> r = rooms.get(q.getOrDefault("modulename", ""));
        if (r == null || !r.get("moduletype").equals(q.get("moduletype")))
            return reply(2);
        if (!r.get("userid").equals(q.get("hostid")))
            return reply(6);
        if (r.get("disabled").equals("1"))
            return reply(3);
        if (r.get("startmode").equals("1") && r.get("active").equals("0"))
            return reply(4);
        if (r.get("authmode").equals("2") && !ShadowPasswordEncryption.PasswordDecrypt(r.get("authvalue"))
                .equals(ShadowLoginEncryption.LoginDecrypt(q.getOrDefault("accesscode", ""))))
            return reply(8);
        if (r.get("authmode").equals("1")) {
            String group = q.getOrDefault("clientgroup", "");
            JSONObject g = account("acumanager", group, q.get("clientuser"));
            if (g == null || !has(Arrays.asList(r.get("authvalue").split("\\|")), group) || !passwordOk(g, q.get("clientpassword")))
                return reply(5);
            if (s(g, "id").equals(r.get("userid")))
                return reply(7);
        }
        String rec = session(r, false);
        r.put("active", "1");
        return reply(1, records(rec));
    }

    private String session(Map<String, String> r, boolean host) {
        JSONObject o = byId(r.get("userid"));
        String code = r.get("authmode").equals("2") ? ShadowPasswordEncryption.PasswordDecrypt(r.get("authvalue")) : "";
        return fields(r, ROOM) + fields(r, SESSION) + el("UserName", s(o, "user")) + el("UserDisplayName", s(o, "name"))
            + el("CompanyID", s(o, "company")) + el("IsModerator", host ? "1" : "0") + el("AMHost", amGateway())
            + el("GatewayPort", s(seed, "gatewayPort")) + el("StandAlone", "1") + el("BasePath", "") + el("HasContent", "0")
            + el("QualityPower", limits(o).get("QualityPower")) + el("HDMode", "0") + el("AccessCode", code)
            + el("Version", s(seed, "engineVersion"));
    }

    /** The session's servers: the AM, the main AS and every AS in service. */
    private String opr(Map<String, String> q) {
        Map<String, String> r = rooms.get(q.getOrDefault("modulename", ""));
        if (r == null || !r.get("userid").equals(q.get("userid")))
            return reply(0);
        JSONObject am = servers.get("am"), mas = servers.get(s(seed, "mainAS"));
        StringBuilder rec = new StringBuilder(el("ModuleName", r.get("modulename")) + el("SessionStatus", r.get("active"))
            + el("AMStatus", am != null && s(am, "down").isEmpty() ? "1" : "0"));
        if (am != null)
            rec.append("<AM>").append(serverXml(am)).append("</AM>");
        if (mas != null)
            rec.append("<MainAS>").append(serverXml(mas)).append("</MainAS>");
        rec.append("<ASs>");
        for (JSONObject sv : servers.values())
            if (s(sv, "type").equals("as"))
                rec.append("<AS>").append(serverXml(sv)).append(el("Priority", s(sv, "priority"))).append("</AS>");
        return reply(1, records(rec + "</ASs>"));
    }

    private String serverXml(JSONObject sv) {
        return el("IP", server() + "/" + s(sv, "name")) + el("GatewayIP", s(sv, "gateway")) + el("AccessType", s(sv, "type"))
            + el("WaitTime", s(sv, "wait")) + el("DelayTime", s(sv, "delay"));
    }

    /** The first member's choice of main AS holds for the whole session. */
    private String chooseMainAS(Map<String, String> q) {
        Map<String, String> r = rooms.get(q.getOrDefault("modulename", ""));
        String want = q.getOrDefault("mainas", "");
        if (r == null || servers.values().stream().noneMatch(sv -> s(sv, "gateway").equals(want)))
            return reply(0);
        String gw = mainGateways.computeIfAbsent(r.get("modulename"), k -> want);
        return reply(1, records(el("Prefix", r.get("modulename")) + el("Gateway", amGateway() + "*" + gw + "|")
            + "<MainAS>" + el("GatewayIP", gw) + "</MainAS>"));
    }

    /** An LMS user of the room's course, with its password. */
    private String lmsRight(Map<String, String> q) {
        Map<String, String> r = rooms.get(q.getOrDefault("modulename", ""));
        if (r == null || !r.get("userid").equals(q.get("userid")) || !r.get("authmode").equals("3"))
            return reply(0);
        JSONObject a = account(r.get("lmstype"), "", q.get("lmsuser"));
        if (a == null)
            return reply(0, el("LoginErrorCode", "1"));
        if (!passwordOk(a, q.get("lmspwd")))
            return reply(0, el("LoginErrorCode", "2"));
        return reply(list(a, "courses").contains(r.get("lmscourse")) ? 1 : 2);
    }

    /** /lms/TYPE/key gives "1|KEY"; courses and folders want a key given out and the AM code. */
    private String lms(String[] part, Map<String, String> q) {
        if (part.length != 4)
            return null;
        if (part[3].equals("key")) {
            String key = "K" + (keys.size() + 1);
            keys.add(key);
            return "1|" + key;
        }
        if (!keys.contains(q.get("key")) || !s(seed, "amUniqueCode").equals(q.get("common_am_unique")))
            return reply(0, el("Desc", "The LMS key is not valid."));
        if (part[3].equals("courses")) {
            JSONObject a = account(part[2], "", q.get("username"));
            if (a == null)
                return reply(0, el("Desc", "No such LMS user."));
            StringBuilder c = new StringBuilder("<Courses>");
            for (String id : list(a, "courses")) {
                JSONObject co = course(id);
                c.append("<Course display_id=\"").append(esc(id)).append("\" title=\"").append(esc(s(co, "title")))
                    .append("\" format=\"").append(s(co, "format")).append("\" start_date=\"").append(s(co, "start")).append("\">")
                    .append(s(co, "foldersOnRequest").isEmpty() ? folders(co) : "").append("</Course>");
            }
            return reply(1, c + "</Courses>");
        }
        if (!part[3].equals("folders"))
            return null;
        JSONObject co = course(q.getOrDefault("courseid", ""));
        return co == null ? reply(0, el("Desc", "No such course.")) : reply(1, "<Course>" + folders(co) + "</Course>");
    }

    private static String folders(JSONObject course) {
        StringBuilder f = new StringBuilder("<Folder>");
        for (Object o : (JSONArray) course.get("folders"))
            f.append("<Item Folder_Name=\"").append(esc(s((JSONObject) o, "name"))).append("\" Section=\"")
                .append(esc(s((JSONObject) o, "section"))).append("\"/>");
        return f + "</Folder>";
    }

    private JSONObject course(String id) {
        for (Object o : (JSONArray) seed.get("courses"))
            if (s((JSONObject) o, "id").equals(id))
                return (JSONObject) o;
        return null;
    }

    /** A company user (login type acumanager) or an LMS user of that type. */
    private JSONObject account(String type, String group, String user) {
        for (Object o : (JSONArray) seed.get("accounts")) {
            JSONObject a = (JSONObject) o;
            boolean where = type.equals("acumanager") ? !s(a, "company").isEmpty() && s(a, "company").equalsIgnoreCase(group)
                : s(a, "lms").equalsIgnoreCase(type);
            if (where && s(a, "user").equalsIgnoreCase(user == null ? "" : user))
                return a;
        }
        return null;
    }

    private JSONObject byId(String id) {
        for (Object o : (JSONArray) seed.get("accounts"))
            if (s((JSONObject) o, "id").equals(id))
                return (JSONObject) o;
        return null;
    }

    private Map<String, String> limits(JSONObject a) {
        Map<String, String> m = new LinkedHashMap<>();
        ((JSONObject) seed.get("limits")).forEach((k, v) -> m.put((String) k, (String) v));
        if (a.get("limits") != null)
            ((JSONObject) a.get("limits")).forEach((k, v) -> m.put((String) k, (String) v));
        return m;
    }

    private String amGateway() {
        return s(servers.get("am"), "gateway");
    }

    private static boolean passwordOk(JSONObject a, String sent) {
        return sent != null && s(a, "password").equals(ShadowLoginEncryption.LoginDecrypt(sent));
    }

    private static boolean within(String value, int low, String high) {
        try {
            int v = Integer.parseInt(value);
            return v >= low && v <= Integer.parseInt(high);
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    private static boolean has(List<String> names, String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }

    private static String fields(Map<String, String> r, String[][] names) {
        StringBuilder sb = new StringBuilder();
        for (String[] n : names)
            sb.append(el(n[0], r.get(n[1])));
        return sb.toString();
    }

    private static String reply(int code, String... parts) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result>" + el("RetCode", String.valueOf(code))
            + String.join("", parts) + "</Result>";
    }

    private static String records(String record) {
        return "<Records><Record>" + record + "</Record></Records>";
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String s(JSONObject o, String key) {
        Object v = o == null ? null : o.get(key);
        return v == null ? "" : v.toString();
    }

    private static List<String> list(JSONObject o, String key) {
        List<String> l = new ArrayList<>();
        if (o != null && o.get(key) != null)
            for (Object x : (JSONArray) o.get(key))
                l.add((String) x);
        return l;
    }
}
