// Stands in for the e-learning portal server: a small HTTP server on 127.0.0.1 whose data is stubs/portal/data.json.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The portal's HTTP API as the app calls it. State starts from data.json at each start and lives in memory:
 * sessions, passwords, devices, SCORM plays and completions, study time, chosen courses, open exam papers with
 * their answers, graded results and survey answers.
 */
public class PortalServer {
    private static final String NOT_LOGGED_IN = "{\"errorDescription\":\"用户未登录\"}";
    private static final Pattern REST = Pattern.compile(
            "/service/rest/(us\\.User|sgmels\\.ExamPaper|sgmels\\.Questionnaire)/([^/]+)/(\\w+)");
    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=UTF-8",
            "json", "application/json; charset=UTF-8", "png", "image/png", "jpg", "image/jpeg",
            "mp3", "audio/mpeg", "mp4", "video/mp4", "zip", "application/zip", "js", "application/javascript",
            "css", "text/css");

    private final File dir;
    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String> sessions = new HashMap<>();       // cookie value -> account
    private final Map<String, JSONObject> devices = new HashMap<>();    // personId -> last registration
    private final Map<String, Integer> plays = new HashMap<>();         // personId|programId -> plays
    private final Map<String, Integer> finished = new HashMap<>();      // personId|programId -> chapters done
    private final Map<String, Long> studySeconds = new HashMap<>();     // personId|scheduleId -> seconds
    private final Set<String> chosen = new HashSet<>();                 // personId|programId
    private final Map<String, JSONObject> openPapers = new HashMap<>(); // personId|examId -> {paperId, answers}
    private final List<JSONObject> results = new ArrayList<>();
    private final List<JSONObject> surveys = new ArrayList<>();

    private PortalServer(int port) throws IOException {
        String home = System.getProperty("portal.dir");
        dir = new File(home != null ? home : "stubs/portal");
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad " + new File(dir, "data.json"), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static PortalServer start(int port) throws IOException {
        PortalServer portal = new PortalServer(port);
        portal.server.start();
        return portal;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("portal stand-in listening at " + portal.url());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
            log.add(line);
            System.out.println("[portal] " + line);
            Map<String, String> q = params(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(params(body));
            }
            Object reply;
            synchronized (this) {
                reply = route(ex, URLDecoder.decode(path, "UTF-8"), q, body);
            }
            byte[] bytes;
            if (reply instanceof File) {
                String name = ((File) reply).getName();
                ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(
                        name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"));
                bytes = Files.readAllBytes(((File) reply).toPath());
            } else if (reply != null) {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                bytes = "Not Found".getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private String sessionId(HttpExchange ex) throws JSONException {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** Returns a String/JSON body, a media File, or null for 404. */
    private Object route(HttpExchange ex, String path, Map<String, String> q, String body)
            throws IOException, JSONException {
        String sid = sessionId(ex);
        JSONObject user = sid == null ? null : find("users", "account", sessions.get(sid));
        switch (path) {
            case "/j_spring_security_check":
                return login(ex, q);
            case "/logout":
                sessions.remove(sid);
                return "true";
            case "/interface/keepSession.jsp":
                return String.valueOf(user != null);
            case "/interface/carFactory.jsp":
                return carFactory(q);
            case "/scormService/scormService.jsp":
                return completeChapter(q.get("personId"), q.get("programId"));
            case "/app/api/user.jsp":
                return user == null ? "false" : userInfo(user);
            case "/app/help.jsp":
                return media("help/" + q.get("name") + ".html");
            default:
        }
        if (path.startsWith("/media/")) {
            return media(path.substring("/media/".length()));
        }
        if (!path.startsWith("/app/api/") && !path.startsWith("/service/rest/") && !path.startsWith("/interface/sgm/")) {
            return null;
        }
        if (user == null) {
            return NOT_LOGGED_IN;
        }
        String me = user.optString("personId");
        switch (path) {
            case "/interface/sgm/registerDevices.jsp":
                return registerDevice(q);
            case "/app/api/coursewares.jsp":
                return schedules(q, "coursewares");
            case "/app/api/voices.jsp":
                return schedules(q, "voices");
            case "/app/api/addLog.jsp":
                return addLog(me, q);
            case "/service/rest/dm.Action/lms.Program@selectProgram/invoke":
                return selectProgram(me, body);
            case "/service/rest/sgmels.ExamPaper/collection/getTestingExamPaper":
                return testingPaper(me, q.get("examId"));
            case "/app/api/examresults.jsp":
                return examResults(me);
            case "/app/api/blog/mission.jsp":
                return missions(me);
            default:
                Matcher rest = REST.matcher(path);
                if (rest.matches()) {
                    return restCall(me, rest.group(1), rest.group(2), rest.group(3), body);
                }
                return path.startsWith("/app/api/") ? list(new JSONArray()) : null;
        }
    }

    private File media(String relative) throws IOException {
        File root = new File(dir, "media").getCanonicalFile();
        File file = new File(root, relative).getCanonicalFile();
        return file.isFile() && file.toPath().startsWith(root.toPath()) ? file : null;
    }

    // ---- data helpers ----

    private JSONObject find(String collection, String key, String value) throws JSONException {
        JSONArray array = data.optJSONArray(collection);
        for (int i = 0; array != null && value != null && i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject program(String id) throws JSONException {
        return find("programs", "id", id);
    }

    private String abs(String path) throws JSONException {
        return path.startsWith("/") ? url() + path : path;
    }

    private static JSONObject ack(boolean success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    private static JSONObject code(int code, String description) throws JSONException {
        return new JSONObject().put("code", code).put("description", description);
    }

    private static JSONObject list(JSONArray items) throws JSONException {
        return new JSONObject().put("totalCount", items.length()).put("items", items);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static <K> int count(Map<K, Integer> map, K key) {
        return map.getOrDefault(key, 0);
    }

    // ---- login and user ----

    private Object login(HttpExchange ex, Map<String, String> q) throws JSONException {
        String account = q.getOrDefault("j_username", "").replaceFirst("#source#.*$", "");
        JSONObject user = find("users", "account", account);
        if (user == null || !user.getString("password").equals(q.get("j_password"))) {
            return "false";
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, account);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        return "true";
    }

    private JSONObject userInfo(JSONObject user) throws JSONException {
        JSONObject current = new JSONObject().put("id", user.getString("account"))
                .putOpt("personId", user.opt("personId")).put("name", user.getString("name"))
                .put("roles", user.getJSONArray("roles")).putOpt("avatar", user.has("avatar") ? abs(user.getString("avatar")) : null)
                .putOpt("certification", user.opt("certification")).putOpt("icon", user.opt("icon"));
        JSONObject properties = new JSONObject().put("name", user.getString("name")).put("weixin", user.optString("weixin"));
        JSONObject reply = new JSONObject().put("$currentUser", current);
        if ("employee".equals(user.optString("kind"))) {
            reply.put("$currentEmployee", new JSONObject().put("name", user.getString("name")).put("properties", properties)
                    .put("$displays", new JSONObject().put("position", user.optString("position"))
                            .put("dealer", user.optString("dealer"))));
        } else {
            reply.put("$currentStaff", new JSONObject().put("properties", properties)
                    .put("$displays", new JSONObject().put("department", user.optString("department"))
                            .put("organization", user.optString("organization"))));
        }
        return reply;
    }

    private JSONObject changePassword(String me, String personId, String body) throws JSONException {
        JSONObject user = find("users", "personId", personId);
        if (user == null || !personId.equals(me)) {
            return code(0, "无权修改该用户的密码");
        }
        JSONObject request = new JSONObject(body);
        if (!user.getString("password").equals(request.optString("oldPwd"))) {
            return code(0, "原密码错误");
        }
        if (request.optString("newPwd").isEmpty()) {
            return code(0, "新密码不能为空");
        }
        user.put("password", request.getString("newPwd"));
        return code(1, "密码修改成功");
    }

    private JSONObject registerDevice(Map<String, String> q) throws JSONException {
        if (find("users", "personId", q.get("personId")) == null) {
            return ack(false, "用户不存在");
        }
        devices.put(q.get("personId"), new JSONObject(q));
        return ack(true, "设备已登记");
    }

    // ---- courses ----

    private Object carFactory(Map<String, String> q) throws JSONException {
        String person = q.get("personId");
        String programId = q.get("programId");
        JSONObject program = program(programId);
        switch (q.getOrDefault("method", "")) {
            case "getProgram":
                if (program == null) {
                    return ack(false, "课程不存在");
                }
                return ack(true, "").put("data", new JSONObject().put("id", programId)
                        .put("scorm", program.has("chapters")).put("properties", new JSONObject()
                                .put("name", program.getString("name")).put("grade", program.optDouble("grade", 0))
                                .put("image1", abs(program.optString("image1")))
                                .put("supports", program.optJSONArray("supports"))));
            case "getScormProgram":
                return ack(program != null, "").put("data", chapters(person, program));
            case "getIsCanStudy":
            case "getIsCanTest":
                String refusal = studyRefusal(person, program);
                if (refusal == null && q.get("method").equals("getIsCanTest") && !completed(person, program)) {
                    refusal = "请先完成课程《" + program.getString("name") + "》的学习";
                }
                return new JSONObject().put("remark", refusal == null ? "OK" : refusal).put("detail", "");
            case "createLogForScorm":
                if (program == null || find("users", "personId", person) == null) {
                    return ack(false, "课程或用户不存在");
                }
                plays.merge(person + "|" + programId, 1, Integer::sum);
                return ack(true, String.valueOf(count(plays, person + "|" + programId)));
            case "getTrainPathByPersonId":
            case "getTrainPathSummary":
                return paths(person, q.get("method").equals("getTrainPathSummary"));
            case "getTrainPathDetailByPersonId":
                JSONObject path = find("paths", "id", q.get("categoryId"));
                if (path == null || !contains(path.optJSONArray("persons"), person)) {
                    return ack(false, "学习路径不存在");
                }
                JSONArray items = new JSONArray();
                JSONArray ids = path.getJSONArray("programs");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject p = program(ids.getString(i));
                    items.put(new JSONObject().put("programId", ids.getString(i)).put("name", p.getString("name"))
                            .put("status", status(person, p)));
                }
                return ack(true, "").put("data", items);
            default:
                return null;
        }
    }

    /** The SCORM chapters in order: each completion report finishes the next chapter. */
    private JSONArray chapters(String person, JSONObject program) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray chapters = program == null ? null : program.optJSONArray("chapters");
        String key = person + "|" + (program == null ? "" : program.getString("id"));
        int done = count(finished, key);
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject chapter = chapters.getJSONObject(i);
            String state = i < done ? "FINISHED" : i == done && count(plays, key) > done ? "INCOMPLETE" : "NOTSTART";
            boolean locked = program.optBoolean("sequential") && i > done;
            result.put(new JSONObject().put("name", chapter.getString("name")).put("status", state)
                    .put("allow", locked ? "NO" : "YES").put("androidUrl", abs(chapter.getString("url")))
                    .put("orientation", chapter.optInt("orientation", 3)));
        }
        return result;
    }

    private JSONObject completeChapter(String person, String programId) throws JSONException {
        JSONObject program = program(programId);
        if (program == null || !program.has("chapters") || find("users", "personId", person) == null) {
            return ack(false, "课程或用户不存在");
        }
        int total = program.getJSONArray("chapters").length();
        int done = Math.min(total, count(finished, person + "|" + programId) + 1);
        finished.put(person + "|" + programId, done);
        return ack(true, done + "/" + total);
    }

    /** Null when the person may study the program, else the refusal the app shows. */
    private String studyRefusal(String person, JSONObject program) throws JSONException {
        if (program == null) {
            return "课程不存在";
        }
        if (find("users", "personId", person) == null) {
            return "用户不存在";
        }
        if (program.has("students") && !contains(program.getJSONArray("students"), person)) {
            return "您未被安排学习该课程";
        }
        JSONObject before = program(program.optString("prerequisite", null));
        if (before != null && !completed(person, before)) {
            return "请先完成课程《" + before.getString("name") + "》";
        }
        return null;
    }

    /** SCORM: every chapter reported done; other courses: study time logged for every courseware and voice. */
    private boolean completed(String person, JSONObject program) throws JSONException {
        if (program.has("chapters")) {
            return count(finished, person + "|" + program.getString("id")) >= program.getJSONArray("chapters").length();
        }
        int parts = 0;
        for (String kind : new String[]{"coursewares", "voices"}) {
            for (JSONObject item : objects(program.optJSONArray(kind))) {
                parts++;
                if (studySeconds.getOrDefault(person + "|" + item.getString("id"), 0L) <= 0) {
                    return false;
                }
            }
        }
        return parts > 0;
    }

    private String status(String person, JSONObject program) throws JSONException {
        String key = person + "|" + program.getString("id");
        boolean started = chosen.contains(key) || count(plays, key) > 0;
        for (String k : studySeconds.keySet()) {
            started |= k.startsWith(person + "|") && schedule(k.substring(person.length() + 1)) == program;
        }
        return completed(person, program) ? "FINISHED" : started ? "STUDYING" : "NOTSTART";
    }

    private JSONObject paths(String person, boolean summary) throws JSONException {
        JSONArray items = new JSONArray();
        int programs = 0;
        int done = 0;
        for (JSONObject path : objects(data.getJSONArray("paths"))) {
            if (!contains(path.optJSONArray("persons"), person)) {
                continue;
            }
            int pathDone = 0;
            JSONArray ids = path.getJSONArray("programs");
            for (int i = 0; i < ids.length(); i++) {
                pathDone += completed(person, program(ids.getString(i))) ? 1 : 0;
            }
            programs += path.getJSONArray("programs").length();
            done += pathDone;
            items.put(new JSONObject().put("id", path.getString("id")).put("name", path.getString("name"))
                    .put("programCount", path.getJSONArray("programs").length()).put("finishedCount", pathDone));
        }
        if (!summary) {
            return ack(true, "").put("data", items);
        }
        long seconds = 0;
        for (Map.Entry<String, Long> e : studySeconds.entrySet()) {
            seconds += e.getKey().startsWith(person + "|") ? e.getValue() : 0;
        }
        return ack(true, "").put("data", new JSONObject().put("pathCount", items.length())
                .put("programCount", programs).put("finishedCount", done).put("studyMinutes", seconds / 60));
    }

    /** The program that holds a courseware or voice of this id, or null. */
    private JSONObject schedule(String scheduleId) throws JSONException {
        for (JSONObject program : objects(data.getJSONArray("programs"))) {
            for (String kind : new String[]{"coursewares", "voices"}) {
                for (JSONObject item : objects(program.optJSONArray(kind))) {
                    if (item.getString("id").equals(scheduleId)) {
                        return program;
                    }
                }
            }
        }
        return null;
    }

    /** coursewares.jsp / voices.jsp: the program's items with their order, as the study module parses them. */
    private JSONObject schedules(Map<String, String> q, String kind) throws JSONException {
        JSONObject program = program(q.get("parentId"));
        JSONArray source = program == null ? null : program.optJSONArray(kind);
        List<Object> items = new ArrayList<>();
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            JSONObject properties = new JSONObject().put("name", item.getString("name")).put("order", i + 1);
            if (kind.equals("voices")) {
                properties.put("url", abs(item.getString("url")));
            } else {
                properties.put("androidUrl", abs(item.getString("url"))).put("supports", item.optString("supports"))
                        .put("orientation", item.optString("orientation", "Portrait")).put("gamedSchedule", false);
                if (item.has("offlineUrl")) {
                    properties.put("offlineUrl", abs(item.getString("offlineUrl")));
                }
            }
            items.add(new JSONObject().put("id", item.getString("id")).put("parentId", program.getString("id"))
                    .put("properties", properties));
        }
        if ("desc".equalsIgnoreCase(q.get("dir"))) {
            Collections.reverse(items);
        }
        return list(new JSONArray(items));
    }

    private JSONObject addLog(String me, Map<String, String> q) throws JSONException {
        if (schedule(q.get("scheduleId")) == null) {
            return ack(false, "课件不存在");
        }
        long seconds;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            seconds = (format.parse(q.get("endDate")).getTime() - format.parse(q.get("startDate")).getTime()) / 1000;
        } catch (Exception e) {
            return ack(false, "时间格式错误");
        }
        String key = me + "|" + q.get("scheduleId");
        studySeconds.merge(key, Math.max(0, seconds), Long::sum);
        return ack(true, String.valueOf(studySeconds.get(key)));
    }

    private JSONObject selectProgram(String me, String body) throws JSONException {
        String programId = new JSONObject(body.isEmpty() ? "{}" : body).optString("entityId");
        if (program(programId) == null) {
            return ack(false, "课程不存在");
        }
        chosen.add(me + "|" + programId);
        return ack(true, "已加入我的课程");
    }

    // ---- exams ----

    /** The paper of this id and, under "exam", the exam holding it; or null. */
    private JSONObject paper(String paperId) throws JSONException {
        for (JSONObject exam : objects(data.getJSONArray("exams"))) {
            for (JSONObject paper : objects(exam.getJSONArray("papers"))) {
                if (paper.getString("id").equals(paperId)) {
                    return new JSONObject(paper.toString()).put("exam", exam);
                }
            }
        }
        return null;
    }

    private List<JSONObject> resultsOf(String person, String examId) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject r : results) {
            if (r.getString("personId").equals(person) && (examId == null || r.getString("examId").equals(examId))) {
                mine.add(0, r);
            }
        }
        return mine;
    }

    private JSONObject testingPaper(String me, String examId) throws JSONException {
        JSONObject exam = find("exams", "id", examId);
        if (exam == null) {
            return code(0, "考试不存在");
        }
        String today = LocalDate.now().toString();
        if (today.compareTo(exam.optString("startDate", "0000")) < 0) {
            return code(0, "考试尚未开始");
        }
        if (today.compareTo(exam.optString("endDate", "9999")) > 0) {
            return code(0, "考试已经结束");
        }
        if (exam.has("persons") && !contains(exam.getJSONArray("persons"), me)) {
            return code(0, "您不在本次考试的名单中");
        }
        JSONObject open = openPapers.get(me + "|" + examId);
        if (open != null) {
            return code(1, open.getString("paperId"));
        }
        int taken = resultsOf(me, examId).size();
        if (taken >= exam.optInt("maxAttempts", 1)) {
            return code(0, "您已参加过本次考试");
        }
        JSONArray papers = exam.getJSONArray("papers");
        String paperId = papers.getJSONObject(taken % papers.length()).getString("id");
        openPapers.put(me + "|" + examId, new JSONObject().put("paperId", paperId).put("answers", new JSONObject()));
        return code(1, paperId);
    }

    private Object restCall(String me, String entity, String id, String action, String body) throws JSONException {
        if (entity.equals("us.User")) {
            return action.equals("updateUserPassword") ? changePassword(me, id, body) : null;
        }
        JSONObject paper = paper(id);
        if (paper == null) {
            return "false";
        }
        JSONObject exam = paper.getJSONObject("exam");
        if (entity.equals("sgmels.Questionnaire")) {
            if (!action.equals("submitQnUpdatedTask")) {
                return null;
            }
            surveys.add(new JSONObject().put("personId", me).put("paperId", id).put("answers", new JSONObject(body)));
            return code(1, "感谢您的反馈");
        }
        switch (action) {
            case "retrieve":
                JSONArray parts = paper.getJSONArray("parts");
                for (JSONObject part : objects(parts)) {
                    for (JSONObject item : objects(part.getJSONArray("items"))) {
                        item.remove("answer");
                    }
                }
                return new JSONObject().put("id", id).put("examId", exam.getString("id"))
                        .put("name", exam.getString("name")).put("limitMinutes", exam.optInt("limitMinutes"))
                        .put("parts", parts);
            case "submitExamAnswer":
            case "submitExamPaper":
                JSONObject open = openPapers.get(me + "|" + exam.getString("id"));
                if (open == null || !open.getString("paperId").equals(id)) {
                    return code(0, "试卷未开始或已提交");
                }
                JSONObject sent = new JSONObject(body.isEmpty() ? "{}" : body);
                for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    open.getJSONObject("answers").put(key, sent.get(key));
                }
                if (action.equals("submitExamAnswer")) {
                    return code(1, "答案已保存");
                }
                openPapers.remove(me + "|" + exam.getString("id"));
                results.add(grade(me, exam, paper, open.getJSONObject("answers")));
                return code(1, "试卷已提交");
            default:
                return null;
        }
    }

    /** Each right answer earns its part's total divided by the part's item count; items without a key are not scored. */
    private JSONObject grade(String me, JSONObject exam, JSONObject paper, JSONObject answers) throws JSONException {
        int score = 0;
        int total = 0;
        for (JSONObject part : objects(paper.getJSONArray("parts"))) {
            JSONArray items = part.getJSONArray("items");
            total += part.getInt("totalScore");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.has("answer") && answers.has(item.getString("id"))
                        && normal(item.get("answer")).equals(normal(answers.get(item.getString("id"))))) {
                    score += part.getInt("totalScore") / items.length();
                }
            }
        }
        int passing = exam.optInt("passingScore");
        return new JSONObject().put("id", "R" + (results.size() + 1)).put("personId", me)
                .put("examId", exam.getString("id")).put("examName", exam.getString("name"))
                .put("paperId", paper.getString("id")).put("answers", answers).put("score", score)
                .put("totalScore", total).put("passingScore", passing).put("pass", score >= passing)
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    }

    /** Compares answers by value: a choice set ignores order, text ignores case and outer spaces. */
    private static String normal(Object answer) throws JSONException {
        if (answer instanceof JSONArray) {
            Set<String> set = new TreeSet<>();
            for (int i = 0; i < ((JSONArray) answer).length(); i++) {
                set.add(normal(((JSONArray) answer).get(i)));
            }
            return set.toString();
        }
        return String.valueOf(answer).trim().toLowerCase();
    }

    private JSONObject examResults(String me) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject r : resultsOf(me, null)) {
            boolean show = find("exams", "id", r.getString("examId")).optBoolean("showResult", true);
            items.put(new JSONObject().put("id", r.getString("id")).put("score", r.getInt("score"))
                    .put("totalScore", r.getInt("totalScore")).put("passingScore", r.getInt("passingScore"))
                    .put("pass", r.getBoolean("pass")).put("usePass", r.getInt("passingScore") > 0)
                    .put("viewPass", show ? String.valueOf(r.getBoolean("pass")) : "hide")
                    .put("viewScore", show ? String.valueOf(r.getInt("score")) : "未公布")
                    .put("$displays", new JSONObject().put("examId", r.getString("examName")).put("date", r.getString("date"))));
        }
        return list(items);
    }

    private JSONObject missions(String me) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject m : objects(data.getJSONArray("missions"))) {
            if (!m.has("persons") || contains(m.getJSONArray("persons"), me)) {
                mine.add(new JSONObject().put("id", m.getString("id")).put("content", m.getString("content"))
                        .put("endDate", m.getString("endDate")));
            }
        }
        mine.sort((a, b) -> a.optString("endDate").compareTo(b.optString("endDate")));
        return list(new JSONArray(mine));
    }
}
