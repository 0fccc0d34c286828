// Stand-in for the Oblevan school-bus backend (BASE_URL, the attendance URL and the three api.fleetapp.example URLs),
// working on its own data from backend/data.json. See /work/notes/backend.md.
package com.oblevan.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class BackendServer {
    static final long START = System.currentTimeMillis();
    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();
    static final Map<String, String> TOKENS = new HashMap<>();   // token -> phone
    static final Map<String, String> OTPS = new HashMap<>();     // phone -> code
    static final Map<String, Long> OTP_UNTIL = new HashMap<>();  // phone -> expiry
    static final Map<String, byte[]> PHOTOS = new HashMap<>();   // "photo/C201", "guardian/photo/G1"
    static JsonObject db;
    static HttpServer http;
    static HttpsServer https;
    static int guardianSeq = 100;

    public static void main(String[] args) throws Exception {
        System.out.println("Backend listening on http://127.0.0.1:" + start(Integer.parseInt(args[0])) + "/");
        for (int i = 1; i + 1 < args.length; i++)
            if (args[i].equals("--https")) System.out.println("Backend listening on https://127.0.0.1:" + startHttps(Integer.parseInt(args[i + 1])) + "/");
    }

    /** Starts the server once per JVM (0 = any free port) and answers its port. */
    public static synchronized int start(int port) throws IOException {
        if (http == null) {
            load();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            serve(http);
        }
        return http.getAddress().getPort();
    }

    /** The same handlers over TLS with backend/localhost.p12 (CN / SAN api.fleetapp.example, 127.0.0.1). */
    public static synchronized int startHttps(int port) throws Exception {
        if (https == null) {
            load();
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = BackendServer.class.getResourceAsStream("/backend/localhost.p12")) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(https);
        }
        return https.getAddress().getPort();
    }

    /** The code last sent to a number (what the console shows), for tests. */
    public static String lastOtp(String mobileNumber) {
        synchronized (LOCK) { return OTPS.get(mobileNumber); }
    }

    static void serve(HttpServer s) {
        s.createContext("/", BackendServer::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    static synchronized void load() {
        if (db != null) return;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data.json")) {
            db = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) { throw new RuntimeException(e); }
        Fleet.step = db.get("stepSeconds").getAsLong() * 1000;
    }

    // ---- plumbing ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject ok(String message, JsonElement data) {
        JsonObject o = obj("status", "success", "code", 200);
        if (!message.isEmpty()) o.addProperty("message", message); // ParentMainActivity toasts any message on success
        if (data != null) o.add("data", data);
        return o;
    }

    /** No data: the Gson models that parse failures too (RouteTrack, History, Attendance...) expect an array there. */
    static JsonObject fail(String message) { return obj("status", "fail", "message", message); }

    /** For login / otp / passcode: their callers read data (org.json getJSONObject) before looking at the status. */
    static JsonObject failData(String message) { JsonObject o = fail(message); o.add("data", new JsonObject()); return o; }

    /** A refused upload or guardian change: HTTP 400, as the app's upload only looks at the response code. */
    static JsonObject upload(String message) { JsonObject o = fail(message); o.addProperty("code", 400); return o; }

    static void handle(HttpExchange ex) {
        try {
            byte[] raw = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String p : query.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            Object res;
            synchronized (LOCK) { res = route(ex, ex.getRequestMethod(), path, q, raw); }
            if (res instanceof byte[]) {
                byte[] b = (byte[]) res;
                send(ex, 200, b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png" : "image/jpeg", b);
            } else {
                JsonObject o = (JsonObject) res;
                JsonElement c = o.get("code");
                int code = c != null && c.getAsJsonPrimitive().isNumber() ? c.getAsInt() : 200;
                send(ex, code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "application/json", GSON.toJson(fail("Server error: " + e)).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static JsonObject json(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        return s.startsWith("{") ? JsonParser.parseString(s).getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    static boolean flag(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }

    static JsonObject find(String list, String key, String value) {
        for (JsonElement e : db.getAsJsonArray(list)) if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    static List<JsonObject> all(String list, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(list)) if (str(e.getAsJsonObject(), key).equals(value)) out.add(e.getAsJsonObject());
        return out;
    }

    static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) out.add(e.getAsString());
        return out;
    }

    /** The file part of the app's multipart upload (one part, any boundary). */
    static byte[] filePart(byte[] raw, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) return raw;
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int s = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (s < 0) return new byte[0];
        int e = indexOf(raw, boundary, s);
        return Arrays.copyOfRange(raw, s + 4, e < 0 ? raw.length : e);
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A plain coloured square for anyone who has no uploaded photo yet. */
    static byte[] avatar(String id) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, (x - 48) * (x - 48) + (y - 40) * (y - 40) < 400 || (y > 66 && Math.abs(x - 48) < 34) ? Color.WHITE.getRGB() : c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- the API ----

    static Object route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] raw) throws IOException {
        JsonObject body = raw.length > 0 && !path.startsWith("photo/") && !path.startsWith("user/guardian") ? json(raw) : new JsonObject();
        switch (path) {
            case "otp": return otp(str(body, "mobileNumber"));
            case "login": return login(body, true);
            case "login/phone": return login(body, false);
            case "contactus": return contactUs(q.get("timeZone"));
        }
        String token = ex.getRequestHeaders().getFirst("Authorization");
        token = token == null ? "" : token.replaceFirst("^Bearer ", "");
        JsonObject user = TOKENS.containsKey(token) ? find("users", "phone", TOKENS.get(token)) : null;
        if (user == null) return obj("code", 401, "status", "fail", "message", "Session expired. Please login again.");
        boolean admin = flag(user, "admin");
        String[] seg = path.split("/");
        switch (path) {
            case "logout": TOKENS.remove(token); return ok("Logged out successfully.", null);
            case "user/profile": return ok("", obj("userMetaDetails", profile(user)));
            case "user/profile/update": return updateProfile(user, body);
            case "user/password/change":
                if (!checkOtp(str(user, "phone"), str(body, "otp"))) return fail("Invalid OTP. Please try again.");
                user.addProperty("password", str(body, "password"));
                return ok("Password changed successfully.", null);
            case "passcode": return ok("", user.has("passCode") ? obj("passCode", str(user, "passCode")) : new JsonObject());
            case "passcode/generate":
                if (admin) return failData("Passcodes are for parents only.");
                user.addProperty("passCode", String.valueOf(100000 + RANDOM.nextInt(900000)));
                return ok("A new passcode has been generated.", obj("passCode", str(user, "passCode")));
            case "user/track/new": case "admin/track/new": return track(user, token, body, path.startsWith("admin"));
            case "route/reference": {
                String ref = str(body, "refRouteId").isEmpty() ? str(body, "routeId") : str(body, "refRouteId");
                JsonObject v = ref.contains("-") ? find("vehicles", "id", ref.substring(0, ref.lastIndexOf('-'))) : null;
                if (v == null || !canSee(user, v)) return fail("Route not found.");
                int type = Integer.parseInt(ref.substring(ref.lastIndexOf('-') + 1));
                JsonArray points = Fleet.route(v, type), stops = new JsonArray(); // stops: the riders' boarding points on the route
                for (JsonElement c : db.getAsJsonArray("children"))
                    if (strings(c.getAsJsonObject(), "vehicles").contains(str(v, "id"))) stops.add(points.get(Fleet.nearest(Fleet.geom(v, type), Fleet.bp(c.getAsJsonObject(), type))));
                return ok("", obj("refRouteId", ref, "refRouteDetails", points, "stops", stops));
            }
            case "vehicle/history": {
                JsonObject v = find("vehicles", "id", str(body, "clientId"));
                if (v == null || !canSee(user, v)) return fail("Vehicle not found.");
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    return ok("", Fleet.history(v, f.parse(str(body, "fromDate")).getTime(), f.parse(str(body, "toDate")).getTime()));
                } catch (java.text.ParseException e) { return fail("Invalid date range."); }
            }
            case "user/bp/route": case "user/bp": {
                JsonObject child = child(user, str(body, "userid"));
                int type = body.has("type") ? body.get("type").getAsInt() : 0;
                if (child == null || (type != 1 && type != 2)) return fail("Please select a valid child and route.");
                JsonObject v = find("vehicles", "id", strings(child, "vehicles").get(0));
                if (path.equals("user/bp/route")) return ok("", obj("refRouteDetails", Fleet.route(v, type)));
                JsonObject l = body.getAsJsonObject("location");
                child.add("bp" + type, GSON.toJsonTree(new double[]{l.get("lat").getAsDouble(), l.get("lon").getAsDouble()}));
                return ok("Boarding point saved successfully.", null);
            }
            case "user/notification": return ok("", notifications(user));
            case "attendance": case "api_v2/transport/attendance.php": return attendance(user, body, path.startsWith("api"));
            case "api_v2/transport/inform_to_transport.php": {
                JsonArray out = new JsonArray();
                for (JsonObject n : all("notifications", "user", str(user, "phone"))) {
                    if (!n.has("students")) continue;
                    JsonArray users = new JsonArray();
                    for (String id : strings(n, "students")) {
                        JsonObject c = find("children", "id", id);
                        users.add(obj("userid", id, "name", str(c, "name"), "cls", str(c, "classStd")));
                    }
                    out.add(obj("notification_id", str(n, "id"), "users", users));
                }
                return ok("", out);
            }
            case "api_v2/usertermsconditions/createusertermscondition.php":
                user.addProperty("termsAccepted", str(body, "status").equals("1"));
                return ok("Thank you for accepting the terms and conditions.", null);
            case "user/guardian":
                if (method.equals("GET")) {
                    if (admin) return fail("Guardians belong to parents' accounts.");
                    JsonArray out = new JsonArray();
                    for (JsonObject g : all("guardians", "parent", str(user, "phone"))) out.add(obj("id", str(g, "id"), "name", str(g, "name")));
                    return ok("", out);
                }
                if (admin || q.getOrDefault("name", "").trim().isEmpty()) return upload("Please enter the guardian's name.");
                JsonObject g = obj("id", "G" + (++guardianSeq), "parent", str(user, "phone"), "name", q.get("name").trim());
                db.getAsJsonArray("guardians").add(g);
                PHOTOS.put("guardian/photo/" + str(g, "id"), filePart(raw, ex.getRequestHeaders().getFirst("Content-Type")));
                return ok("Guardian added successfully.", obj("id", str(g, "id"), "name", str(g, "name")));
        }
        if (seg.length == 3 && path.startsWith("admin/dashboard/")) {
            JsonObject school = find("schools", "id", seg[2]);
            if (school == null || !strings(user, "schools").contains(seg[2])) return fail("School not found.");
            JsonArray out = new JsonArray();
            for (JsonObject v : all("vehicles", "school", seg[2])) out.add(Fleet.dashboard(v, unread(user)));
            if (out.size() == 0) return obj("status", "fail", "code", "404", "message", "No vehicle here");
            return ok("", out);
        }
        if (path.startsWith("user/guardian/")) {
            JsonObject g = find("guardians", "id", seg[seg.length - 1]);
            if (g == null || !str(g, "parent").equals(str(user, "phone"))) return upload("Guardian not found.");
            if (seg.length == 4 && seg[2].equals("remove")) {
                db.getAsJsonArray("guardians").remove(g);
                PHOTOS.remove("guardian/photo/" + str(g, "id"));
                return ok("Guardian removed successfully.", null);
            }
            if (!q.getOrDefault("name", "").trim().isEmpty()) g.addProperty("name", q.get("name").trim());
            PHOTOS.put("guardian/photo/" + str(g, "id"), filePart(raw, ex.getRequestHeaders().getFirst("Content-Type")));
            return ok("Guardian updated successfully.", null);
        }
        if (seg.length == 3 && path.startsWith("guardian/photo/") || seg.length == 2 && seg[0].equals("photo")) {
            if (!method.equals("GET")) {
                if (child(user, seg[1]) == null) return upload("Child not found.");
                byte[] img = filePart(raw, ex.getRequestHeaders().getFirst("Content-Type"));
                if (img.length == 0) return upload("Select an image.");
                PHOTOS.put(path, img);
                return ok("Image uploaded successfully.", null);
            }
            byte[] img = PHOTOS.get(path);
            return img != null && img.length > 0 ? img : avatar(seg[seg.length - 1]);
        }
        return obj("code", 404, "status", "fail", "message", "Not found: " + path);
    }

    static JsonObject otp(String phone) {
        JsonObject u = find("users", "phone", phone);
        if (u == null) return failData("This mobile number is not registered with us.");
        if (flag(u, "unpaid")) return unpaid();
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        OTPS.put(phone, code);
        OTP_UNTIL.put(phone, System.currentTimeMillis() + 5 * 60_000L);
        System.out.println("OTP for " + phone + ": " + code);
        return ok("OTP sent to your mobile number.", null);
    }

    static JsonObject unpaid() {
        return obj("status", "fail", "message", "Your subscription is due. Please make the payment to continue.", "data", obj("doPayment", true));
    }

    static boolean checkOtp(String phone, String code) {
        boolean good = !code.isEmpty() && code.equals(OTPS.get(phone)) && System.currentTimeMillis() < OTP_UNTIL.get(phone);
        if (good) OTPS.remove(phone);
        return good;
    }

    static JsonObject login(JsonObject body, boolean withOtp) {
        String phone = str(body, "mobileNumber");
        JsonObject u = find("users", "phone", phone);
        if (u == null) return failData("This mobile number is not registered with us.");
        if (flag(u, "unpaid")) return unpaid();
        if (withOtp ? !checkOtp(phone, str(body, "otp")) : !str(body, "password").equals(str(u, "password")))
            return failData(withOtp ? "Invalid OTP. Please try again." : "Invalid mobile number or password.");
        String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        TOKENS.put(token, phone);
        return ok("Login successful.", obj("token", token, "admin", flag(u, "admin")));
    }

    static JsonObject contactUs(String timeZone) {
        JsonObject pick = null;
        for (JsonElement e : db.getAsJsonArray("contacts")) {
            List<String> zones = strings(e.getAsJsonObject(), "timeZones");
            if (zones.contains(timeZone) || zones.isEmpty() && pick == null) pick = e.getAsJsonObject();
        }
        JsonObject data = pick.deepCopy();
        data.remove("timeZones");
        return ok("", data);
    }

    static JsonObject child(JsonObject user, String id) {
        return strings(user, "children").contains(id) ? find("children", "id", id) : null;
    }

    static boolean canSee(JsonObject user, JsonObject v) {
        if (flag(user, "admin")) return strings(user, "schools").contains(str(v, "school"));
        for (String c : strings(user, "children")) if (strings(find("children", "id", c), "vehicles").contains(str(v, "id"))) return true;
        return false;
    }

    static JsonObject schoolDetails(JsonObject user, JsonObject school) {
        JsonObject d = school.getAsJsonObject("details").deepCopy();
        d.addProperty("name", str(school, "name"));
        d.addProperty("showTerms", flag(d, "showTerms") && !flag(user, "termsAccepted"));
        return d;
    }

    static JsonArray trackers(List<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) out.add(obj("clientId", id, "name", str(find("vehicles", "id", id), "name")));
        return out;
    }

    /** UserMeta details: one entry per child for a parent, one per school for an admin. */
    static JsonArray profile(JsonObject u) {
        JsonArray out = new JsonArray();
        if (flag(u, "admin")) {
            for (String sid : strings(u, "schools")) {
                JsonObject s = find("schools", "id", sid);
                List<String> ids = new ArrayList<>();
                for (JsonObject v : all("vehicles", "school", sid)) ids.add(str(v, "id"));
                out.add(obj("userProfile", obj("userid", sid, "name", str(s, "name"), "parentName", str(u, "name"), "phone", str(u, "phone"),
                        "address", str(s, "address"), "countryCode", str(s, "countryCode"), "type", "2"),
                        "schoolDetails", schoolDetails(u, s), "trackerDetails", trackers(ids)));
            }
            return out;
        }
        for (String cid : strings(u, "children")) {
            JsonObject c = find("children", "id", cid), s = find("schools", "id", str(c, "school"));
            JsonArray bps = new JsonArray();
            for (int type = 1; type <= 2; type++) {
                double[] p = Fleet.bp(c, type);
                bps.add(obj("lat", p[0], "lon", p[1])); // Location.type is the app's enum: left out
            }
            out.add(obj("userProfile", obj("userid", cid, "name", str(c, "name"), "parentName", str(u, "name"), "classStd", str(c, "classStd"),
                    "phone", str(u, "phone"), "address", str(u, "address"), "countryCode", str(s, "countryCode"), "type", "1"),
                    "schoolDetails", schoolDetails(u, s), "trackerDetails", trackers(strings(c, "vehicles")), "boardingPoints", bps));
        }
        return out;
    }

    /** Applies the children's names and classes found anywhere in the body (objects with a userid), once the OTP checks out. */
    static JsonObject updateProfile(JsonObject user, JsonObject body) {
        if (!checkOtp(str(user, "phone"), str(body, "otp"))) return fail("Invalid OTP. Please try again.");
        List<JsonObject> found = new ArrayList<>();
        collect(body, found);
        for (JsonObject o : found) {
            JsonObject c = child(user, str(o, "userid"));
            if (c == null) continue;
            if (!str(o, "name").trim().isEmpty()) c.addProperty("name", str(o, "name").trim());
            if (o.has("classStd")) c.addProperty("classStd", str(o, "classStd").trim());
        }
        return ok("Profile updated successfully.", null);
    }

    static void collect(JsonElement e, List<JsonObject> out) {
        if (e.isJsonObject()) {
            if (e.getAsJsonObject().has("userid")) out.add(e.getAsJsonObject());
            for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) collect(kv.getValue(), out);
        } else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) collect(x, out);
    }

    static int unread(JsonObject user) {
        int n = 0;
        for (JsonObject o : all("notifications", "user", str(user, "phone"))) if (!flag(o, "read")) n++;
        return n;
    }

    static JsonObject track(JsonObject user, String token, JsonObject body, boolean adminCall) {
        String vid = str(body, "vehicleId").isEmpty() ? str(body, "clientId") : str(body, "vehicleId"), uid = str(body, "userid");
        JsonObject v = find("vehicles", "id", vid), child = adminCall ? null : child(user, uid);
        if (v == null || adminCall != flag(user, "admin") || !canSee(user, v) || (!adminCall && (child == null || !strings(child, "vehicles").contains(vid))))
            return fail("Vehicle not found.");
        String school = str(find("schools", "id", str(v, "school")), "name");
        JsonObject rt = Fleet.track(v, child, school, body, token + "|" + vid + "|" + uid, unread(user));
        JsonArray rts = new JsonArray(), arr = new JsonArray();
        rts.add(rt);
        JsonObject data = obj("userid", uid, "routeTrackings", rts);
        arr.add(data);
        return ok("", adminCall ? data : arr);
    }

    /** The user's notifications, oldest first: the stored ones and the messages of the children's trips in the last 3 hours. */
    static JsonArray notifications(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : all("notifications", "user", str(user, "phone")))
            list.add(obj("id", str(n, "id"), "msg", str(n, "msg"), "time", "" + (START - n.get("minutesAgo").getAsLong() * 60_000L), "read", flag(n, "read")));
        long now = System.currentTimeMillis();
        for (String cid : strings(user, "children")) {
            JsonObject c = find("children", "id", cid);
            String school = str(find("schools", "id", str(c, "school")), "name");
            for (String vid : strings(c, "vehicles"))
                for (Fleet.Trip t : Fleet.trips(find("vehicles", "id", vid), now - 3 * Fleet.HOUR, now))
                    for (JsonElement e : Fleet.events(t, c, school, now)) list.add(e.getAsJsonObject());
        }
        list.sort((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()));
        return GSON.toJsonTree(list).getAsJsonArray();
    }

    /** School days in [from, to] (at most 92, none after today) per child: present / absent, or the bus times. */
    static JsonObject attendance(JsonObject user, JsonObject body, boolean bus) {
        long now = System.currentTimeMillis();
        LocalDate today = Fleet.date(now), to = Fleet.date(body.get("to").getAsLong()), from = Fleet.date(body.get("from").getAsLong());
        if (to.isAfter(today)) to = today;
        if (from.isBefore(to.minusDays(91))) from = to.minusDays(91);
        JsonArray out = new JsonArray();
        for (String cid : strings(user, "children")) {
            JsonObject c = find("children", "id", cid);
            JsonArray days = new JsonArray();
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
                long day = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                boolean absent = strings(c, "absent").contains(String.valueOf(ChronoUnit.DAYS.between(d, today)));
                if (!bus) { days.add(obj("date", day, "status", absent ? "Absent" : "Present")); continue; }
                Fleet.Trip m = null, e = null;
                for (String vid : strings(c, "vehicles")) { // the day's first trips that pass within 1 km of the child's stop
                    Fleet.Trip m2 = Fleet.firstOfDay(find("vehicles", "id", vid), 1, day), e2 = Fleet.firstOfDay(find("vehicles", "id", vid), 2, day);
                    if (m2 != null && Fleet.dist(m2.g[Fleet.nearest(m2.g, Fleet.bp(c, 1))], Fleet.bp(c, 1)) < 1000 && (m == null || m2.start < m.start)) m = m2;
                    if (e2 != null && Fleet.dist(e2.g[Fleet.nearest(e2.g, Fleet.bp(c, 2))], Fleet.bp(c, 2)) < 1000 && (e == null || e2.start < e.start)) e = e2;
                }
                long[] times = {m == null ? 0 : m.ti(Fleet.nearest(m.g, Fleet.bp(c, 1))), m == null ? 0 : m.end(),
                        e == null ? 0 : e.start, e == null ? 0 : e.ti(Fleet.nearest(e.g, Fleet.bp(c, 2)))};
                String[] s = new String[4];
                for (int i = 0; i < 4; i++) s[i] = absent ? "-" : times[i] == 0 || times[i] > now ? "0" : "" + times[i];
                days.add(obj("date", "" + day, "onwardPickup", s[0], "onwardDrop", s[1], "returnPickup", s[2], "returnDrop", s[3]));
            }
            out.add(obj("name", str(c, "name"), "attendance", days));
        }
        if (out.size() == 0) return fail("No attendance records found.");
        return ok("", out);
    }
}
