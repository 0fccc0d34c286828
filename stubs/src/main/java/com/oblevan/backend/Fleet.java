// Stand-in for the buses' GPS units behind the Oblevan backend: replays each vehicle's trips from data.json against the clock.
package com.oblevan.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.oblevan.backend.BackendServer.START;
import static com.oblevan.backend.BackendServer.obj;

final class Fleet {
    static final long HOUR = 3600_000L;
    static long step = 20_000L;
    private static final Map<String, double[][]> GEOMS = new HashMap<>();
    private static final Map<String, Integer> STATES = new HashMap<>();

    /** One run of a vehicle's route: point k is reached at start + k * step. */
    static final class Trip {
        final JsonObject v; final int type; final long start; final double[][] g;
        Trip(JsonObject v, int type, long start) { this.v = v; this.type = type; this.start = start; this.g = geom(v, type); }
        long ti(int k) { return start + k * step; }
        long end() { return ti(g.length - 1); }
        int passed(long now) { return now < start ? 0 : (int) Math.min(g.length, (now - start) / step + 1); }
        String id() { return v.get("id").getAsString(); }
        String name() { return v.get("name").getAsString(); }
    }

    /** The route as points every step along the path (reversed for the evening trip), the pace varying along the way. */
    static double[][] geom(JsonObject v, int type) {
        String key = v.get("id").getAsString() + "-" + type;
        double[][] cached = GEOMS.get(key);
        if (cached != null) return cached;
        List<double[]> w = new ArrayList<>();
        for (JsonElement p : v.getAsJsonArray("path")) w.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
        if (type == 2) Collections.reverse(w);
        double[] cum = new double[w.size()];
        for (int i = 1; i < w.size(); i++) cum[i] = cum[i - 1] + dist(w.get(i - 1), w.get(i));
        int n = (int) (v.get("minutes").getAsInt() * 60_000L / step) + 1;
        double[][] g = new double[n][];
        for (int k = 0, s = 1; k < n; k++) {
            double u = k / (double) (n - 1), d = cum[cum.length - 1] * (u - 0.6 * Math.sin(6 * Math.PI * u) / (6 * Math.PI));
            while (s < cum.length - 1 && cum[s] < d) s++;
            double f = cum[s] == cum[s - 1] ? 0 : Math.max(0, Math.min(1, (d - cum[s - 1]) / (cum[s] - cum[s - 1])));
            double[] a = w.get(s - 1), b = w.get(s);
            g[k] = new double[]{round(a[0] + f * (b[0] - a[0])), round(a[1] + f * (b[1] - a[1]))};
        }
        GEOMS.put(key, g);
        return g;
    }

    static double round(double x) { return Math.round(x * 1e6) / 1e6; }

    static double dist(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static int bearing(double[] a, double[] b) {
        double la = Math.toRadians(a[0]), lb = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(lb), x = Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dl);
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /** A point as the app's Location: ti (ms), lat, lon, sp (km/h), di (metres from the previous point), co (course). */
    static JsonObject loc(double[][] g, int k, long ti) {
        double di = k == 0 ? 0 : dist(g[k - 1], g[k]);
        int co = g.length < 2 ? 0 : k == 0 ? bearing(g[0], g[1]) : bearing(g[k - 1], g[k]);
        return obj("ti", ti, "lat", g[k][0], "lon", g[k][1], "sp", Math.round(di * 3600 / step), "di", Math.round(di * 10) / 10.0, "co", co);
    }

    static long minutes(String s) {
        String t = s.replace("+", "").replace("-", "");
        long m = Long.parseLong(t.split(":")[0]) * 60 + Long.parseLong(t.split(":")[1]);
        return s.startsWith("-") ? -m : m;
    }

    static long midnight(long t, int plusDays) {
        ZoneId z = ZoneId.systemDefault();
        return Instant.ofEpochMilli(t).atZone(z).toLocalDate().plusDays(plusDays).atStartOfDay(z).toInstant().toEpochMilli();
    }

    /** The vehicle's trips overlapping [a, b], by start: times of day ("07:00"), or relative to the server's start ("+2:00", "-0:05"), optionally repeating from then on ("every"). */
    static List<Trip> trips(JsonObject v, long a, long b) {
        List<Trip> out = new ArrayList<>();
        for (JsonElement te : v.getAsJsonArray("trips")) {
            JsonObject t = te.getAsJsonObject();
            int type = t.get("type").getAsInt();
            String s = t.get("start").getAsString();
            long dur = (geom(v, type).length - 1) * step;
            List<Long> starts = new ArrayList<>();
            if (s.startsWith("+") || s.startsWith("-")) {
                long base = START + minutes(s) * 60_000L, every = t.has("every") ? minutes(t.get("every").getAsString()) * 60_000L : 0;
                if (every == 0) starts.add(base);
                else for (long k = Math.max(0, Math.floorDiv(a - dur - base, every)); base + k * every <= b; k++) starts.add(base + k * every);
            } else {
                for (long day = midnight(a, -1); day <= b; day = midnight(day, 1)) starts.add(day + minutes(s) * 60_000L);
            }
            for (long st : starts) if (st <= b && st + dur >= a) out.add(new Trip(v, type, st));
        }
        out.sort((x, y) -> Long.compare(x.start, y.start));
        return out;
    }

    static Trip running(JsonObject v, long now) {
        Trip r = null;
        for (Trip t : trips(v, now, now)) if (t.start <= now && now <= t.end()) r = t;
        return r;
    }

    /** The day the dashboard and the off-trip track look at: the local day, widened to at least 3 hours either side of now. */
    static long dayFrom(long now) { return Math.min(midnight(now, 0), now - 3 * HOUR); }
    static long dayTo(long now) { return Math.max(midnight(now, 1), now + 3 * HOUR); }

    /** 1 on trip, 2 off trip (between trips), 3 yet to start, 4 completed. */
    static int status(JsonObject v, long now) {
        List<Trip> day = trips(v, dayFrom(now), dayTo(now));
        if (running(v, now) != null) return 1;
        boolean started = false, left = false;
        for (Trip t : day) { started |= t.start <= now; left |= t.end() >= now; }
        return day.isEmpty() ? 2 : !started ? 3 : !left ? 4 : 2;
    }

    static Trip firstOfDay(JsonObject v, int type, long dayStart) {
        for (Trip t : trips(v, dayStart, midnight(dayStart, 1))) if (t.type == type && t.start >= dayStart) return t;
        return null;
    }

    static double[] bp(JsonObject child, int type) {
        JsonArray p = child.has("bp" + type) ? child.getAsJsonArray("bp" + type) : child.getAsJsonArray("home");
        return new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()};
    }

    static int nearest(double[][] g, double[] p) {
        int best = 0;
        for (int k = 1; k < g.length; k++) if (dist(g[k], p) < dist(g[best], p)) best = k;
        return best;
    }

    static String pct(double x) { return String.format(Locale.ROOT, "%.1f", Math.max(0, Math.min(100, x))); }
    static String clock(long t) { return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(t)); }

    /** ETA legs: to the child's stop, then to the trip's end (one leg to the end when there is no child). */
    static JsonArray eta(Trip t, JsonObject child, long now) {
        int n = t.g.length, i = Math.max(0, t.passed(now) - 1);
        JsonArray legs = new JsonArray();
        if (child == null) { legs.add(obj("covered", pct(100.0 * i / (n - 1)), "time", "" + t.end())); return legs; }
        int b = nearest(t.g, bp(child, t.type));
        legs.add(obj("covered", pct(b == 0 ? 100 : 100.0 * i / b), "time", "" + t.ti(b)));
        legs.add(obj("covered", pct(i <= b ? 0 : b == n - 1 ? 100 : 100.0 * (i - b) / (n - 1 - b)), "time", "" + t.end()));
        return legs;
    }

    /** The trip's messages for a child that have happened by now. */
    static JsonArray events(Trip t, JsonObject child, String school, long now) {
        int n = t.g.length, b = nearest(t.g, bp(child, t.type));
        String bus = t.name().split(" - ")[0], kid = child.get("name").getAsString().split(" ")[0], trip = t.type == 1 ? "morning" : "evening";
        Object[] ev = {0, bus + " has started the " + trip + " trip.",
                b - (int) (300_000 / step), bus + " is about 5 minutes away from " + kid + "'s stop.",
                b, t.type == 1 ? bus + " has reached " + kid + "'s stop." : bus + " has dropped " + kid + " at the stop.",
                n - 1, t.type == 1 ? bus + " has reached " + school + "." : bus + " has completed the evening trip."};
        JsonArray out = new JsonArray();
        for (int e = 0; e < ev.length; e += 2) {
            int k = (Integer) ev[e];
            if (k >= 0 && (e == 0 || k > 0) && t.ti(k) <= now)
                out.add(obj("id", t.id() + "-" + t.start + "-" + k, "msg", ev[e + 1], "time", "" + t.ti(k), "read", false));
        }
        return out;
    }

    /** RouteTracking of one vehicle: on trip with the points after returnBackKey, or off trip with the day's points. */
    static JsonObject track(JsonObject v, JsonObject child, String school, JsonObject req, String session, int badge) {
        long now = System.currentTimeMillis();
        long key = req.has("returnBackKey") ? req.get("returnBackKey").getAsLong() : -1;
        boolean offTrip = req.has("offTrip") && req.get("offTrip").getAsBoolean();
        Trip run = running(v, now);
        int status = run != null && !offTrip ? 1 : 2;
        Integer prev = STATES.put(session, status);
        long from = status == 1 ? run.start : dayFrom(now);
        boolean full = prev == null || prev != status || key < from;
        List<Trip> src = new ArrayList<>();
        if (status == 1) src.add(run);
        else for (Trip t : trips(v, from, now)) if (t.start <= now) src.add(t);
        JsonArray locs = new JsonArray();
        long last = key;
        for (Trip t : src)
            for (int k = 0; k < t.passed(now); k++) {
                if (full || t.ti(k) > key) locs.add(loc(t.g, k, t.ti(k)));
                last = Math.max(last, t.ti(k));
            }
        String clear = "" + (full && key > 0);
        boolean offline = v.has("offline") && v.get("offline").getAsBoolean();
        JsonObject rt = obj("clientId", v.get("id").getAsString(), "status", "" + status, "returnBackKey", last, "doRefresh", "false",
                "lastContactTime", Math.max(last, 0), "offline", offline, "hasOnTrip", run != null, "badgeCount", badge);
        String userMsg = "", statusMsg = "", etaMsg = "", banner = "", etaPanel = "";
        if (status == 1) {
            JsonObject on = obj("type", run.type, "clearRouteData", clear, "refRouteId", run.id() + "-" + run.type,
                    "startTime", "" + run.start, "locations", locs, "eta", eta(run, child, now));
            int i = Math.max(0, run.passed(now) - 1), b = child == null ? run.g.length - 1 : nearest(run.g, bp(child, run.type));
            long target = i < b ? run.ti(b) : run.end();
            etaMsg = Math.max(0, (target - now + 59_999) / 60_000) + " min";
            userMsg = (i < b ? "Reaching the stop by " : "Reaching the destination by ") + clock(target);
            if (child != null) {
                double[] p = bp(child, run.type);
                on.add("notifications", events(run, child, school, now));
                on.add("boardingPoint", obj("loc", obj("lat", p[0], "lon", p[1])));
            }
            rt.add("onTripData", on);
        } else {
            rt.add("offTripData", obj("clearRouteData", clear, "locations", locs));
            Trip next = null;
            for (Trip t : trips(v, now, dayTo(now))) if (t.start > now && next == null) next = t;
            statusMsg = next != null ? "Next trip at " + clock(next.start) : "No more trips today";
            banner = run != null ? "Showing the whole day's track." : "The vehicle is off trip now.";
            etaPanel = "The ETA shows when the trip starts.";
        }
        rt.addProperty("userMessage", userMsg);
        rt.addProperty("vehicleStatusMsg", statusMsg);
        rt.addProperty("nextTripMessage", statusMsg);
        rt.addProperty("etaMessage", etaMsg);
        rt.add("bannerPanel", obj("message", banner));
        rt.add("etaPanel", obj("message", etaPanel));
        return rt;
    }

    /** The admin dashboard's entry for a vehicle. */
    static JsonObject dashboard(JsonObject v, int badge) {
        long now = System.currentTimeMillis();
        int status = status(v, now);
        JsonObject last = null;
        double distance = 0;
        for (Trip t : trips(v, dayFrom(now), now))
            for (int k = 0; k < t.passed(now); k++) { last = loc(t.g, k, t.ti(k)); distance += last.get("di").getAsDouble(); }
        if (last == null) last = loc(geom(v, 1), 0, 0);
        if (status != 1) last.addProperty("sp", 0);
        Trip run = running(v, now);
        JsonObject onTrip = run == null ? new JsonObject() : obj("eta", eta(run, null, now).get(0));
        boolean offline = v.has("offline") && v.get("offline").getAsBoolean();
        return obj("clientId", v.get("id").getAsString(), "name", v.get("name").getAsString(), "status", "" + status,
                "distance", String.format(Locale.ROOT, "%.1f", distance), "offline", "" + offline, "stationary", "false",
                "driverNumber", v.get("driver").getAsString(), "badgeCount", badge, "doRefresh", false, "location", last, "onTripData", onTrip);
    }

    /** The driven points in [a, b] (at most 7 days), none after now. */
    static JsonArray history(JsonObject v, long a, long b) {
        long now = System.currentTimeMillis();
        b = Math.min(Math.min(b, now), a + 7 * 24 * HOUR);
        JsonArray out = new JsonArray();
        for (Trip t : trips(v, a, b))
            for (int k = 0; k < t.g.length; k++) if (t.ti(k) >= a && t.ti(k) <= b) out.add(loc(t.g, k, t.ti(k)));
        return out;
    }

    /** The planned route of a trip type, timed by today's run of it. */
    static JsonArray route(JsonObject v, int type) {
        Trip t = firstOfDay(v, type, midnight(System.currentTimeMillis(), 0));
        double[][] g = geom(v, type);
        JsonArray out = new JsonArray();
        for (int k = 0; k < g.length; k++) out.add(loc(g, k, t == null ? k * step : t.ti(k)));
        return out;
    }

    static LocalDate date(long t) { return Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate(); }
}
