/*
 * The server stand-in: a small working replacement for the institute's server and the global
 * server, for running and testing the app here, where neither can be reached. It serves both
 * sets of calls on 127.0.0.1 from one in-memory state, loaded from stubs/server/seed.json and
 * changed by the calls. Answers are computed from that state: sign-in checks passwords and opens
 * sessions, /terminal/ calls other than session_end need a live session in User-Agent, joins
 * check the attendance, its window and the password or beacon key, course figures are counted
 * from the stored attendance codes, and so on.
 *
 * Run alone:  java -cp <classes>:<gson.jar> standin.StandInServer [port]   (default 8080)
 * In tests:   StandInServer s = StandInServer.start(0); ... s.url() ... s.state() ... s.stop();
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public final class StandInServer {
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    static final String AUTHORITY_VIOLATION = "Error 111: Authority violation";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Pattern RELATIVE_TIME = Pattern.compile("@now(?:([+-]\\d+)([dhm]))?");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService pool;
    private final JsonObject state;
    private final Map<String, String[]> cannedFailures = new ConcurrentHashMap<>();

    private StandInServer(HttpServer server, ExecutorService pool, JsonObject state) {
        this.server = server;
        this.pool = pool;
        this.state = state;
    }

    public static StandInServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("standin.seed", DEFAULT_SEED)));
    }

    public static StandInServer start(int port, Path seed) throws IOException {
        JsonObject state = load(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        StandInServer s = new StandInServer(http, pool, state);
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public JsonObject state() { return state; }

    /** For tests: every later call to this endpoint name answers with this status and plain body, as a failing server would. */
    public void failWith(String name, int status, String body) { cannedFailures.put(name, new String[] {String.valueOf(status), body}); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Server stand-in listening at " + s.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- loading the seed

    /** Resolves the @now times and builds the calendar and the current week's code groups. */
    static JsonObject load(String seedText) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        JsonObject st = resolveTimes(JsonParser.parseString(seedText), now).getAsJsonObject();
        int weeks = st.getAsJsonObject("term").get("week_count").getAsInt();
        int current = st.getAsJsonObject("term").get("current_week").getAsInt();
        LocalDate monday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        JsonArray calendar = new JsonArray();
        for (int w = 1; w <= weeks; w++) {
            LocalDate start = monday.plusWeeks(w - current);
            calendar.add(obj("cal_week_number", String.valueOf(w), "cal_week_start_date", start.format(DATE),
                    "cal_week_end_date", start.plusDays(6).format(DATE)));
        }
        st.add("calendar", calendar);
        for (JsonElement c : st.getAsJsonArray("courses")) {
            int slots = c.getAsJsonObject().getAsJsonArray("schedule").size();
            for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().getAsJsonObject("students").entrySet()) {
                JsonArray groups = e.getValue().getAsJsonObject().getAsJsonArray("attendance");
                while (groups.size() < current) groups.add("X".repeat(slots));
            }
        }
        for (JsonElement a : st.getAsJsonArray("attendances"))
            if (!a.getAsJsonObject().has("att_week_number"))
                a.getAsJsonObject().addProperty("att_week_number", String.valueOf(current));
        if (!st.has("sessions")) st.add("sessions", new JsonObject());
        if (!st.has("log_uploads")) st.add("log_uploads", new JsonArray());
        return st;
    }

    private static JsonElement resolveTimes(JsonElement e, LocalDateTime now) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet())
                m.setValue(resolveTimes(m.getValue(), now));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveTimes(a.get(i), now));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_TIME.matcher(e.getAsString());
            if (m.matches()) {
                long n = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                String unit = m.group(2) == null ? "m" : m.group(2);
                LocalDateTime t = unit.equals("d") ? now.plusDays(n) : unit.equals("h") ? now.plusHours(n) : now.plusMinutes(n);
                return new JsonPrimitive(t.format(DATE_TIME));
            }
        }
        return e;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject req = new JsonObject();
            try {
                JsonElement parsed = JsonParser.parseString(text);
                if (parsed.isJsonObject()) req = parsed.getAsJsonObject();
            } catch (RuntimeException ignored) { /* no or bad body: an empty request */ }
            Object answer;
            String[] parts = path.split("/");
            String[] failure = parts.length > 2 ? cannedFailures.get(parts[2]) : null;
            if (failure != null) { status = Integer.parseInt(failure[0]); answer = failure[1]; }
            else synchronized (state) {
                answer = route(path, ex.getRequestHeaders().getFirst("User-Agent"), req);
            }
            if (answer == null) { status = 404; type = "text/plain; charset=utf-8"; body = "Not found: " + path; }
            else if (answer instanceof String) { type = "text/plain; charset=utf-8"; body = (String) answer; }
            else body = GSON.toJson((JsonElement) answer);
        } catch (RuntimeException e) {
            status = 500; type = "text/plain; charset=utf-8"; body = "Stand-in error: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Returns a JsonObject, a plain String body, or null for an unknown path (404). */
    private Object route(String path, String userAgent, JsonObject req) {
        String[] p = path.split("/");   // "", "terminal", name, [arg]
        if (p.length < 3 || p.length > 4) return null;
        String name = p[2], arg = p.length == 4 ? p[3] : null;
        if (p[1].equals("public_methods") && arg == null) {
            switch (name) {
                case "get_institute_list": return instituteList();
                case "get_institute_params": return obj("error", false, "data", obj("server_time", now(), "attendance_params", state.get("attendance_params").deepCopy()));
                case "get_institute_strings": return obj("error", false, "data", state.get("strings").deepCopy());
                case "login": return login(req);
                default: return null;
            }
        }
        if (!p[1].equals("terminal")) return null;
        if (name.equals("change_log")) return arg == null ? null : changeLog();   // global call: no institute session
        boolean withArg = name.equals("student_course_info") || name.equals("student_course_control")
                || name.equals("attendance_info") || name.equals("session_end");
        if (withArg != (arg != null)) return null;
        // The app ends a user's sessions with the token of the one that just expired.
        if (name.equals("session_end")) { state.getAsJsonObject("sessions").remove(arg); return obj("error", 0); }
        JsonObject user = sessionUser(userAgent);
        if (user == null) return AUTHORITY_VIOLATION;
        switch (name) {
            case "student_attendance_info_v3": return attendanceInfoV3(user);
            case "student_course_info": return courseInfo(user, arg);
            case "student_course_control": return courseControl(user, arg);
            case "student_attendance_v3": return join(user, req, false);
            case "student_attendance_by_beacons_v3": return join(user, req, true);
            case "attendance_info": return attendanceInfo(arg);
            case "change_student_password": return changePassword(user, req, 0);
            case "change_academician_password": return changePassword(user, req, 1);
            case "student_courses_time": return coursesTime(user);
            case "academic_courses_time": return coursesTime(user);
            case "get_user_notifications": return notifications(user);
            case "update_notification_user_read": return markRead(user, str(req, "ntf_id"));
            case "ticket_list": return ticketList(user);
            case "get_ticket": return getTicket(user, str(req, "ticket_id"));
            case "new_ticket": return newTicket(user, req);
            case "reply_ticket_message": return reply(user, req);
            case "upload_log_file": return uploadLog(user, str(req, "log_file_data_base64"));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- public calls and sessions

    private JsonObject instituteList() {
        JsonObject inst = state.getAsJsonObject("institute").deepCopy();
        inst.addProperty("ku_sistem", url());
        JsonArray list = new JsonArray();
        list.add(inst);
        return obj("has_error", false, "error_message", "", "kurum_liste", list);
    }

    private JsonObject login(JsonObject req) {
        String name = str(req, "user_email").trim(), pass = str(req, "user_pass");
        JsonObject user = null;
        for (JsonElement u : state.getAsJsonArray("users"))
            if (str(u.getAsJsonObject(), "user_email").equalsIgnoreCase(name)) user = u.getAsJsonObject();
        if (user == null || !str(user, "password").equals(pass))
            return obj("error", true, "error_message", "User name or password is wrong.");
        String uniq = randomHex(12), token = randomHex(20);
        state.getAsJsonObject("sessions").add(uniq, obj("user_id", str(user, "id"), "token", token, "started_at", now()));
        JsonObject data = obj("user_uniq", uniq, "user_type", user.get("user_type").getAsInt());
        for (String k : new String[]{"user_email", "user_name", "user_lastname", "user_title", "user_number", "default_password_in_use"})
            data.addProperty(k, str(user, k));
        return obj("error", false, "error_message", "", "token", token, "data", data);
    }

    /** The user of the live session named in "androidId|user_uniq|token", or null. */
    private JsonObject sessionUser(String userAgent) {
        if (userAgent == null) return null;
        String[] parts = userAgent.split("\\|", -1);
        if (parts.length != 3) return null;
        JsonElement s = state.getAsJsonObject("sessions").get(parts[1]);
        if (s == null || !str(s.getAsJsonObject(), "token").equals(parts[2])) return null;
        return userById(str(s.getAsJsonObject(), "user_id"));
    }

    private JsonObject changePassword(JsonObject user, JsonObject req, int endpointUserType) {
        if (user.get("user_type").getAsInt() != endpointUserType || user.get("password_change_not_allowed").getAsBoolean())
            return obj("error", 1);
        if (!str(user, "password").equals(str(req, "current_password"))) return obj("error", 3);
        String next = str(req, "new_password");
        if (next.length() < 8) return obj("error", 2);
        user.addProperty("password", next);
        user.addProperty("default_password_in_use", "0");
        return obj("error", 0);
    }

    // ---------------------------------------------------------------- courses and attendance

    private JsonObject attendanceInfoV3(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement ce : state.getAsJsonArray("courses")) {
            JsonObject c = ce.getAsJsonObject(), enrol = enrolment(c, user);
            if (enrol == null) continue;
            JsonObject row = obj("cou_id", str(c, "cou_id"), "cou_name", str(c, "cou_name"), "cs_status", str(enrol, "cs_status"),
                    "ac_name_lastname", teacherName(c), "cs_attendance", csAttendance(enrol));
            int[] t = new int[5], pr = new int[5];   // attended, absent, exempt, on leave, total
            for (JsonElement g : enrol.getAsJsonArray("attendance"))
                for (char ch : g.getAsString().toCharArray()) {
                    int[] into = "104I".indexOf(ch) >= 0 ? t : "325J".indexOf(ch) >= 0 ? pr : null;
                    if (into == null) continue;   // 'X': no record (yet), not counted as held
                    into["13".indexOf(ch) >= 0 ? 0 : "02".indexOf(ch) >= 0 ? 1 : "45".indexOf(ch) >= 0 ? 2 : 3]++;
                    into[4]++;
                }
            figures(row, "theoretical", t, slotsOfType(c, "0"), c);
            figures(row, "practical", pr, slotsOfType(c, "1"), c);
            row.addProperty("total_theoretical_course_count", t[4]);
            row.addProperty("total_practical_course_count", pr[4]);
            out.add(row);
        }
        return obj("error", false, "courses", out);
    }

    private void figures(JsonObject row, String kind, int[] n, int slotsPerWeek, JsonObject course) {
        int weeks = state.getAsJsonObject("term").get("week_count").getAsInt();
        double limit = round2(course.get("absence_limit_ratio").getAsDouble() * slotsPerWeek * weeks);
        row.addProperty(kind + "_attended_count", n[0]);
        row.addProperty(kind + "_not_attended_count", n[1]);
        row.addProperty(kind + "_exempted_count", n[2]);
        row.addProperty(kind + "_not_attended_limit_as_hour", limit);
        row.addProperty(kind + "_not_attended_percent", limit == 0 ? 0 : round2(100.0 * n[1] / limit));
    }

    private JsonObject courseInfo(JsonObject user, String couId) {
        JsonObject c = course(couId), enrol = c == null ? null : enrolment(c, user);
        if (enrol == null) return obj("error", true, "error_message", "Course not found.");
        JsonArray current = new JsonArray();
        int waiting = 0;
        for (JsonObject a : openAttendances(couId)) {
            JsonObject joined = joinedBy(a, user);
            if (joined == null) waiting++;
            JsonObject week = calendarWeek(a.get("att_week_number").getAsInt());
            current.add(obj("att_id", str(a, "att_id"), "att_type", a.get("att_type").getAsInt(),
                    "att_week_number", str(a, "att_week_number"), "att_attendance_number", str(a, "att_attendance_number"),
                    "sch_day_number", str(slot(c, a), "sch_day_number"), "attst_type", joined == null ? "X" : "1",
                    "attst_id", joined == null ? "" : str(joined, "attst_id"), "attst_id_temp", "",
                    "cal_week_start_date", str(week, "cal_week_start_date"), "cal_week_end_date", str(week, "cal_week_end_date")));
        }
        JsonObject course = obj("cou_id", couId, "cou_name", str(c, "cou_name"), "ac_name_lastname", teacherName(c),
                "cs_status", str(enrol, "cs_status"), "cs_attendance", csAttendance(enrol), "schedule", c.get("schedule").deepCopy());
        return obj("error", false, "attendance_exist", waiting, "course", course,
                "calendar", state.get("calendar").deepCopy(), "current", current);
    }

    private JsonObject courseControl(JsonObject user, String couId) {
        JsonObject c = course(couId);
        if (c == null || enrolment(c, user) == null) return obj("error", 1);
        List<JsonObject> open = openAttendances(couId);
        if (open.isEmpty()) return obj("error", 2);
        JsonObject a = open.stream().filter(x -> joinedBy(x, user) == null).findFirst().orElse(open.get(0));
        JsonObject joined = joinedBy(a, user);
        return obj("error", 0, "attendance", obj("att_id", str(a, "att_id"), "att_type", a.get("att_type").getAsInt(),
                "attst_id", joined == null ? "" : str(joined, "attst_id"), "att_server_date", now(),
                "att_start_time", str(a, "att_start_time"), "att_end_time", str(a, "att_end_time"),
                "att_week_number", str(a, "att_week_number"), "att_attendance_number", str(a, "att_attendance_number"),
                "att_planned_attendance_count", str(a, "att_planned_attendance_count"), "cou_id", couId));
    }

    private JsonObject join(JsonObject user, JsonObject req, boolean byBeacon) {
        JsonObject a = attendance(str(req, "att_id"));
        JsonObject c = a == null ? null : course(str(a, "cou_id"));
        JsonObject enrol = c == null ? null : enrolment(c, user);
        if (enrol == null) return joinError("ERROR_ATTENDANCE_NOT_FOUND");
        int type = a.get("att_type").getAsInt();
        if (byBeacon ? type != 2 : type != 1 && type != 3) return joinError("ERROR_ATTENDANCE_TYPE_NOT_SUPPORTED");
        if (!isOpen(a)) return joinError("ERROR_THERE_IS_NO_ACTIVE_ATTENDANCE");
        if (joinedBy(a, user) != null) return joinError("ERROR_STUDENT_ALREADY_JOINED");
        if (byBeacon) {
            JsonObject cls = classroom(str(slot(c, a), "cls_id"));
            String key = cls == null ? "" : sha1(str(state.getAsJsonObject("institute"), "beacons_common_uid").toUpperCase()
                    + str(cls, "bea_major") + str(cls, "bea_minor"));
            boolean seen = false;
            if (req.has("bkey_list") && req.get("bkey_list").isJsonArray())
                for (JsonElement k : req.getAsJsonArray("bkey_list"))
                    seen |= !key.isEmpty() && k.isJsonPrimitive() && key.equalsIgnoreCase(k.getAsString());
            if (!seen) return joinError("ERROR_BEACONS_DID_NOT_MATCH_OR_NOT_ENOUGH_OR_THERE_IS_NO_MATCHED_TRUSTED_KEY");
        } else if (!str(a, "att_password").equals(str(req, "att_pass"))) {
            return joinError("ERROR_PASSWORD_DOES_NOT_MATCH");
        }
        String attstId = nextId();
        a.getAsJsonObject("joined").add(str(user, "id"), obj("attst_id", attstId, "joined_at", now(),
                "lat", str(req, "lat"), "lng", str(req, "lng")));
        // Mark the slot present in the attendance's week: '1' for theory, '3' for practice.
        JsonArray groups = enrol.getAsJsonArray("attendance");
        int week = a.get("att_week_number").getAsInt(), s = a.get("slot").getAsInt();
        StringBuilder g = new StringBuilder(groups.get(week - 1).getAsString());
        g.setCharAt(s, str(slot(c, a), "sch_type").equals("1") ? '3' : '1');
        groups.set(week - 1, new JsonPrimitive(g.toString()));
        return obj("error", false, "data", obj("attst_id", attstId), "alert", new JsonArray());
    }

    private static JsonObject joinError(String code) {
        return obj("error", true, "error_details", obj("code", code, "message", code), "alert", new JsonArray());
    }

    private JsonObject attendanceInfo(String attId) {
        JsonObject a = attendance(attId);
        if (a == null) return obj("error", 3);
        LocalDateTime now = LocalDateTime.now();
        int code = a.get("cancelled").getAsBoolean() ? 1 : a.get("closed").getAsBoolean() ? 2
                : now.isAfter(time(a, "att_end_time")) ? 6 : now.isBefore(time(a, "att_start_time")) ? 3 : 0;
        return obj("error", code, "data", obj("att_server_date", now(), "att_end_time", str(a, "att_end_time")));
    }

    /** The user's slots (as student or as teacher) in the current and the next week. */
    private JsonObject coursesTime(JsonObject user) {
        int current = state.getAsJsonObject("term").get("current_week").getAsInt();
        int weeks = state.getAsJsonObject("term").get("week_count").getAsInt();
        boolean teacher = user.get("user_type").getAsInt() == 1;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement ce : state.getAsJsonArray("courses")) {
            JsonObject c = ce.getAsJsonObject();
            if (teacher ? !str(c, "teacher_id").equals(str(user, "id")) : enrolment(c, user) == null) continue;
            for (int w = current; w <= Math.min(current + 1, weeks); w++) {
                JsonObject week = calendarWeek(w);
                LocalDate monday = LocalDate.parse(str(week, "cal_week_start_date"));
                for (JsonElement se : c.getAsJsonArray("schedule")) {
                    JsonObject s = se.getAsJsonObject();
                    int day = Integer.parseInt(str(s, "sch_day_number"));
                    JsonObject row = obj("cal_week_number", String.valueOf(w), "sch_start_time", str(s, "sch_start_time"),
                            "sch_end_time", str(s, "sch_end_time"), "cls_id", str(s, "cls_id"), "sch_day_number", String.valueOf(day),
                            "cou_name", str(c, "cou_name"), "cls_name", str(s, "cls_name"), "cou_id", str(c, "cou_id"),
                            "day_of_course", monday.plusDays((day + 6) % 7).format(DATE), "ct_code", str(c, "ct_code"),
                            "cal_week_start_date", str(week, "cal_week_start_date"));
                    rows.add(row);
                }
            }
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "day_of_course")).thenComparing(r -> str(r, "sch_start_time")));
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return obj("error", false, "courses", out);
    }

    // ---------------------------------------------------------------- notifications and tickets

    private JsonObject notifications(JsonObject user) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement n : state.getAsJsonArray("notifications"))
            if (str(n.getAsJsonObject(), "user_id").equals(str(user, "id"))) {
                JsonObject copy = n.getAsJsonObject().deepCopy();
                copy.remove("user_id");
                mine.add(copy);
            }
        mine.sort(Comparator.comparing((JsonObject n) -> str(n, "ntf_send_datetime")).reversed());
        JsonArray out = new JsonArray();
        mine.forEach(out::add);
        return obj("error", false, "notifications", out);
    }

    private JsonObject markRead(JsonObject user, String ntfId) {
        for (JsonElement n : state.getAsJsonArray("notifications")) {
            JsonObject o = n.getAsJsonObject();
            if (str(o, "ntf_id").equals(ntfId) && str(o, "user_id").equals(str(user, "id"))) {
                if (o.get("ntfd_read_datetime").isJsonNull()) o.addProperty("ntfd_read_datetime", now());
                return obj("error", false);
            }
        }
        return obj("error", true, "error_message", "Notification not found.");
    }

    private JsonObject ticketList(JsonObject user) {
        String me = creatorType(user);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : tickets(user)) {
            String latest = "";
            int unseen = 0;
            for (JsonElement m : t.getAsJsonArray("messages")) {
                JsonObject msg = m.getAsJsonObject();
                if (str(msg, "created_at").compareTo(latest) > 0) latest = str(msg, "created_at");
                if (!str(msg, "created_by_type").equals(me) && msg.get("first_seen_at").isJsonNull()) unseen++;
            }
            rows.add(obj("id", str(t, "id"), "created_by_type", str(t, "created_by_type"), "status", str(t, "status"),
                    "subject", str(t, "subject"), "latest_message_date", latest, "unseen_message_count", unseen));
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "latest_message_date")).reversed());
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return obj("error", 0, "data", out);
    }

    private JsonObject getTicket(JsonObject user, String ticketId) {
        JsonObject t = ticket(user, ticketId);
        if (t == null) return ticketError("ERROR_TICKET_NOT_FOUND");
        for (JsonElement m : t.getAsJsonArray("messages")) {
            JsonObject msg = m.getAsJsonObject();
            if (!str(msg, "created_by_type").equals(creatorType(user)) && msg.get("first_seen_at").isJsonNull())
                msg.addProperty("first_seen_at", now());
        }
        return obj("error", 0, "data", obj("id", str(t, "id"), "subject", str(t, "subject"), "status", str(t, "status"),
                "created_by_type", str(t, "created_by_type"), "messages", t.get("messages").deepCopy()));
    }

    private JsonObject newTicket(JsonObject user, JsonObject req) {
        if (str(req, "subject").trim().isEmpty() || str(req, "message_text").trim().isEmpty())
            return ticketError("ERROR_MISSING_PARAMETER");
        long open = tickets(user).stream().filter(t -> str(t, "status").equals("1")).count();
        if (open >= state.get("open_ticket_limit").getAsInt()) return ticketError("ERROR_NOT_ALLOWED");
        JsonArray messages = new JsonArray();
        messages.add(message(user, req));
        String id = nextId();
        state.getAsJsonArray("tickets").add(obj("id", id, "user_id", str(user, "id"), "created_by_type", creatorType(user),
                "status", "1", "subject", str(req, "subject").trim(), "messages", messages));
        return obj("error", 0, "data", obj("ticket_id", id));
    }

    private JsonObject reply(JsonObject user, JsonObject req) {
        JsonObject t = ticket(user, str(req, "ticket_id"));
        if (t == null) return ticketError("ERROR_TICKET_NOT_FOUND");
        if (str(req, "message_text").trim().isEmpty() && str(req, "message_file_data_base64").isEmpty())
            return ticketError("ERROR_MISSING_PARAMETER");
        t.getAsJsonArray("messages").add(message(user, req));
        return obj("error", 0);
    }

    private JsonObject message(JsonObject user, JsonObject req) {
        String file = str(req, "message_file_data_base64");
        String name = "";
        if (!file.isEmpty()) {
            Matcher m = Pattern.compile("data:[^/;,]+/([^;,]+);base64,.*", Pattern.DOTALL).matcher(file);
            name = m.matches() ? "image." + m.group(1).toLowerCase() : "file";
        }
        return obj("message_text", str(req, "message_text"), "created_at", now(), "message_file_data_base64", file,
                "message_file_name", name, "first_seen_at", null, "created_by_type", creatorType(user));
    }

    private static JsonObject ticketError(String code) {
        return obj("error", 1, "error_details", obj("code", code, "message", code));
    }

    /** Accepts only Base64 (line breaks allowed) of a zip with at least one entry. */
    private JsonObject uploadLog(JsonObject user, String base64) {
        List<String> entries = new ArrayList<>();
        byte[] zip;
        try {
            zip = Base64.getMimeDecoder().decode(base64);
            if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K' || zip[2] != 3 || zip[3] != 4) throw new IOException("not a zip");
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
            }
            if (entries.isEmpty()) throw new IOException("empty zip");
        } catch (IOException | IllegalArgumentException e) {
            return ticketError("ERROR_INVALID_LOG_FILE");
        }
        JsonArray names = new JsonArray();
        entries.forEach(names::add);
        state.getAsJsonArray("log_uploads").add(obj("user_id", str(user, "id"), "uploaded_at", now(), "size", zip.length, "entries", names));
        return obj("error", 0);
    }

    private JsonObject changeLog() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("change_log")) list.add(e.getAsJsonObject().deepCopy());
        list.sort(Comparator.comparing((JsonObject e) -> str(e, "change_date")).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return obj("has_error", false, "error_message", "", "change_log", out);
    }

    // ---------------------------------------------------------------- lookups

    private JsonObject userById(String id) { return find("users", "id", id); }
    private JsonObject course(String couId) { return find("courses", "cou_id", couId); }
    private JsonObject attendance(String attId) { return find("attendances", "att_id", attId); }
    private JsonObject classroom(String clsId) { return find("classes", "cls_id", clsId); }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : state.getAsJsonArray(list))
            if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject enrolment(JsonObject course, JsonObject user) {
        JsonElement e = course.getAsJsonObject("students").get(str(user, "id"));
        return e == null ? null : e.getAsJsonObject();
    }

    private String teacherName(JsonObject course) {
        JsonObject t = userById(str(course, "teacher_id"));
        return t == null ? "" : (str(t, "user_title") + " " + str(t, "user_name") + " " + str(t, "user_lastname")).trim();
    }

    private static int slotsOfType(JsonObject course, String schType) {
        int n = 0;
        for (JsonElement s : course.getAsJsonArray("schedule")) if (str(s.getAsJsonObject(), "sch_type").equals(schType)) n++;
        return n;
    }

    private static JsonObject slot(JsonObject course, JsonObject att) {
        return course.getAsJsonArray("schedule").get(att.get("slot").getAsInt()).getAsJsonObject();
    }

    /** Past weeks' groups joined with "|", plus the current week's group once it holds a record. */
    private String csAttendance(JsonObject enrol) {
        int current = state.getAsJsonObject("term").get("current_week").getAsInt();
        JsonArray groups = enrol.getAsJsonArray("attendance");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < groups.size() && i < current; i++) {
            String g = groups.get(i).getAsString();
            if (i < current - 1 || g.chars().anyMatch(ch -> ch != 'X')) out.add(g);
        }
        return String.join("|", out);
    }

    private JsonObject calendarWeek(int week) {
        return state.getAsJsonArray("calendar").get(week - 1).getAsJsonObject();
    }

    private List<JsonObject> openAttendances(String couId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("attendances"))
            if (str(e.getAsJsonObject(), "cou_id").equals(couId) && isOpen(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    private static boolean isOpen(JsonObject a) {
        LocalDateTime now = LocalDateTime.now();
        return !a.get("cancelled").getAsBoolean() && !a.get("closed").getAsBoolean()
                && !now.isBefore(time(a, "att_start_time")) && !now.isAfter(time(a, "att_end_time"));
    }

    private static JsonObject joinedBy(JsonObject att, JsonObject user) {
        JsonElement e = att.getAsJsonObject("joined").get(str(user, "id"));
        return e == null ? null : e.getAsJsonObject();
    }

    private List<JsonObject> tickets(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("tickets"))
            if (str(e.getAsJsonObject(), "user_id").equals(str(user, "id"))) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject ticket(JsonObject user, String id) {
        return tickets(user).stream().filter(t -> str(t, "id").equals(id)).findFirst().orElse(null);
    }

    /** Global.SupportCreaterType: "4" student, "0" academician. */
    private static String creatorType(JsonObject user) { return user.get("user_type").getAsInt() == 1 ? "0" : "4"; }

    // ---------------------------------------------------------------- small helpers

    private String nextId() {
        int id = state.get("next_id").getAsInt();
        state.addProperty("next_id", id + 1);
        return String.valueOf(id);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            JsonElement e = v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v instanceof Number ? new JsonPrimitive((Number) v)
                    : new JsonPrimitive(v.toString());
            o.add((String) kv[i], e);
        }
        return o;
    }

    /** The value as text ("" when absent or null); numbers give their JSON text. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static LocalDateTime time(JsonObject o, String key) { return LocalDateTime.parse(str(o, key), DATE_TIME); }

    private static String now() { return LocalDateTime.now().format(DATE_TIME); }

    private static double round2(double d) { return Math.round(d * 100) / 100.0; }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** As the app's Utils/Crypto.SHA1: SHA-1 of the ISO-8859-1 bytes, lowercase hex. */
    static String sha1(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
