// Stand-in for the app's backend (not part of the app): a small HTTP server on 127.0.0.1 that
// answers every endpoint of the Retrofit interfaces in api/service/, from the made-up zone data in
// stubs/data and from state it keeps in memory (users, trips, reports, votes, vehicle positions).
// Run alone: java -cp <test class path> stubserver.StubServer [port] [dataDir]; the app's base URL
// is then http://127.0.0.1:<port>/ (system property api.base.url).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

public class StubServer {

    static final double BUS_SPEED = 7, SUBWAY_SPEED = 12, WALK_SPEED = 1.2;
    static final long EVENT_LIFETIME = 30 * 60_000L, POSE_LIFETIME = 2 * 60_000L;
    static final String[][] LEVELS = {
            {"0", "500", "Pasajero"}, {"500", "2000", "Viajero frecuente"}, {"2000", "5000", "Conocedor"},
            {"5000", "15000", "Experto"}, {"15000", "1000000", "Leyenda"}};

    /** A vehicle: simulated on a line, or known only by the plate a rider typed. */
    static class Machine {
        String id, plate;
        ZoneData.Line line;
        double offset;
        boolean electric;
        double[] pose;
        String route, direction;
        User rider;
    }

    static class User {
        String id = UUID.randomUUID().toString(), nickname = "", photoUri = "", smartCard = "", lastReport = "";
        long score;
        int votes, reports, busAvatarId, userAvatarId;
        boolean showAvatar;
    }

    static class Trip {
        String token, phoneId;
        Machine machine;
        User user;
        boolean open = true;
        int poses;
        String evaluation, purgeCause, destination;
    }

    static class Report {
        String code, name;
        long created, lastConfirm;
        List<Object[]> confirms = new ArrayList<>(), declines = new ArrayList<>();
        int creatorIndex = -1;
    }

    private static final Gson GSON = new Gson();
    private final Map<String, ZoneData> zones = new LinkedHashMap<>();
    private final Map<String, List<Machine>> machines = new HashMap<>();
    private final Map<String, List<String[]>> alerts = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>(), accounts = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Trip> trips = new HashMap<>();
    private final Map<String, JsonObject> metroTrips = new HashMap<>();
    private final Map<String, List<Report>> reports = new HashMap<>();
    private final List<Map<String, String>> registeredReports = new ArrayList<>();
    private final Map<String, String> devices = new HashMap<>(), phoneZones = new HashMap<>();
    private final Map<String, Integer> alertViews = new HashMap<>();
    private final Map<String, String> eventNames = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private LongSupplier clock = System::currentTimeMillis;
    private HttpServer http;

    public StubServer() throws IOException {
        this(new File(System.getProperty("stubserver.data", "stubs/data")));
    }

    public StubServer(File dataDir) throws IOException {
        for (String[] row : ZoneData.rows(new File(dataDir, "zones.csv"), ";")) {
            ZoneData zone = new ZoneData(row, new File(dataDir, row[0]));
            zones.put(zone.id, zone);
            List<Machine> fleet = new ArrayList<>();
            for (ZoneData.Line line : zone.lines) {
                if (line.mode == 1) continue; // metro trains are not tracked
                int count = Math.max(2, (int) Math.ceil(line.length() / 1500));
                for (int i = 0; i < count; i++) {
                    Machine m = new Machine();
                    m.id = UUID.nameUUIDFromBytes((zone.id + line.code + line.direction + i).getBytes()).toString();
                    m.plate = plate(machines.values().stream().mapToInt(List::size).sum() + fleet.size());
                    m.line = line;
                    m.route = line.code;
                    m.direction = line.direction;
                    m.offset = line.length() * i / count;
                    m.electric = fleet.size() % 3 == 2;
                    fleet.add(m);
                }
            }
            machines.put(zone.id, fleet);
        }
        for (String[] a : ZoneData.rows(new File(dataDir, "alerts.csv"), ";")) {
            alerts.computeIfAbsent(a[0] + "|" + a[1], k -> new ArrayList<>()).add(a);
        }
        for (String[] e : ZoneData.rows(new File(dataDir, "events.csv"), ";")) eventNames.put(e[0], e[1]);
    }

    private static String plate(int n) {
        String letters = "BCDFGHJKLPRSTVWXYZ";
        return "BJ" + letters.charAt(n / letters.length() % letters.length()) + letters.charAt(n % letters.length())
                + String.format("%02d", 10 + n % 90);
    }

    /** Replaces the server's clock (milliseconds), so tests can move the vehicles. */
    public void setClock(LongSupplier clock) {
        this.clock = clock;
    }

    /** Parameters of each request received on a path (zone endpoints without the zone, e.g. "requestToken"). */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = args.length > 1 ? new StubServer(new File(args[1])) : new StubServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in backend at " + server.baseUrl());
    }

    // ---- HTTP plumbing -------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Object answer;
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/(v\\d+/phone/)?", "");
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                answer = route(path, p);
            }
            if (answer == null) {
                code = 404;
                answer = obj("status", 404);
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = obj("status", 400, "error", String.valueOf(e));
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/zip" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private Object route(String path, Map<String, String> p) throws IOException {
        int slash = path.indexOf('/');
        ZoneData zone = slash < 0 ? null : zones.get(path.substring(0, slash));
        received.computeIfAbsent(zone == null ? path : path.substring(slash + 1), k -> new ArrayList<>()).add(p);
        if (zone != null) return zoneRoute(zone, path.substring(slash + 1), p);
        switch (path) {
            case "zones": {
                JsonArray list = new JsonArray();
                for (ZoneData z : zones.values()) list.add(region(z));
                return list;
            }
            case "zones/search": {
                double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
                for (ZoneData z : zones.values()) if (z.contains(lat, lon)) return region(z);
                return obj("id", "", "name", "", "status", 404);
            }
            case "push/registerDevice":
                devices.put(p.get("phoneId"), p.get("registrationId"));
                return obj("status", 200);
            case "user/signIn":
                return signIn(p);
            case "user/login": {
                User u = sessions.get(p.get("userToken"));
                return u == null ? obj("status", 401) : userReply(u, null);
            }
            case "user/logout":
                return obj("status", sessions.remove(p.get("sessionToken")) == null ? 401 : 200);
            case "user/ranking":
                return ranking(sessions.get(p.get("sessionToken")));
            case "user/setting":
                return setting(p);
        }
        return null;
    }

    private Object zoneRoute(ZoneData zone, String path, Map<String, String> p) throws IOException {
        long now = clock.getAsLong();
        switch (path) {
            case "gtfs/version/1":
                return obj("version", zone.version());
            case "gtfs/download/1":
                return zone.zip();
            case "push/associateZone":
                phoneZones.put(p.get("phoneId"), zone.id);
                return obj("status", 200);
            case "alert/metro": {
                JsonObject map = new JsonObject();
                for (ZoneData.Stop s : zone.stops.values()) {
                    if (s.mode == 1 && alerts.containsKey(zone.id + "|" + s.code)) map.add(s.code, alertList(zone, s.code));
                }
                return map;
            }
            case "alert/statistic":
                return obj("status", 200, "views", alertViews.merge(p.get("externalId") + "|" + p.get("type"), 1, Integer::sum));
            case "stopInfo":
                return stopInfo(zone, p.get("stopCode"), now);
            case "synoptic/machines":
                return synoptic(zone, p.get("route"), p.get("direction"), now);
            case "machine":
                return obj("uuid", machineByPlate(zone, p.get("licensePlate")).id);
            case "requestEventsForBus": {
                Machine m = machine(zone, p.get("machineId"));
                return m == null ? null : obj("registrationPlate", m.plate, "machineId", m.id, "events", events(zone, "bus|" + m.id, now));
            }
            case "requestToken":
                return requestToken(zone, p);
            case "setDirection":
            case "endRoute":
            case "evaluateTrip":
            case "sendTrajectory":
                return trip(path, p, now);
            case "reportEventBusStop":
                return vote(zone, "stop|" + p.get("stopCode"), p, now);
            case "reportEventBus":
                return vote(zone, "bus|" + p.get("machineId"), p, now);
            case "registerReport": {
                User u = sessions.get(p.get("sessionToken"));
                Map<String, String> report = new HashMap<>(p);
                report.put("zone", zone.id);
                registeredReports.add(report);
                if (u != null) {
                    u.reports++;
                    award(u, 20, now);
                }
                long count = registeredReports.stream().filter(r -> r.get("phoneId").equals(p.get("phoneId"))).count();
                return obj("status", 200, "reports", count, "gamificationData", gamification(p));
            }
            case "metro/trip": {
                JsonObject trip = obj("carrier", p.get("a1"), "destination", p.get("a2"), "phoneId", p.get("a4"),
                        "device", p.get("a6"), "predictions", JsonParser.parseString(p.getOrDefault("a5", "[]")));
                metroTrips.put(p.get("a3"), trip);
                return obj("status", 200);
            }
            case "metro/trip/evaluation": {
                JsonObject trip = metroTrips.get(p.get("token"));
                if (trip == null || trip.has("evaluation")) return obj("status", trip == null ? 404 : 409);
                trip.addProperty("evaluation", p.get("evaluation"));
                award(sessions.get(p.get("sessionToken")), 10, now);
                return gamification(p);
            }
            case "routeplanner/calculate":
                return plan(zone, p.get("origin"), p.get("destination"), now);
        }
        return null;
    }

    // ---- zones, alerts ---------------------------------------------------------------------------

    private JsonObject region(ZoneData z) {
        return obj("id", z.id, "name", z.name, "latitude", z.lat, "longitude", z.lon,
                "lower_left_latitude", z.lowerLat, "lower_left_longitude", z.lowerLon,
                "upper_right_latitude", z.upperLat, "upper_right_longitude", z.upperLon, "status", 200);
    }

    private JsonArray alertList(ZoneData zone, String stopCode) {
        JsonArray list = new JsonArray();
        for (String[] a : alerts.getOrDefault(zone.id + "|" + stopCode, List.of())) {
            list.add(obj("id", Integer.parseInt(a[2]), "externalId", a[3], "name", a[4], "message", a[5], "imageUrl", a[6]));
        }
        return list;
    }

    // ---- vehicles and arrivals -------------------------------------------------------------------

    private Machine machine(ZoneData zone, String id) {
        for (Machine m : machines.get(zone.id)) if (m.id.equals(id)) return m;
        return null;
    }

    private Machine machineByPlate(ZoneData zone, String plate) {
        String wanted = plate.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        for (Machine m : machines.get(zone.id)) if (m.plate.equals(wanted)) return m;
        Machine m = new Machine();
        m.id = UUID.randomUUID().toString();
        m.plate = wanted;
        machines.get(zone.id).add(m);
        return m;
    }

    /** The line a vehicle runs on: its own, or the one its rider named. */
    private ZoneData.Line lineOf(ZoneData zone, Machine m) {
        if (m.line != null) return m.line;
        for (ZoneData.Line l : zone.lines) if (l.code.equals(m.route) && l.direction.equals(m.direction)) return l;
        return null;
    }

    /** {lat, lon, bearing, along[, 1 when timetabled]}: the last position a rider sent, else the timetable's. */
    private double[] position(ZoneData zone, Machine m, long now) {
        ZoneData.Line line = lineOf(zone, m);
        if (m.pose != null && now - m.pose[2] < POSE_LIFETIME) {
            return new double[]{m.pose[0], m.pose[1], 0, line == null ? -1 : line.project(m.pose[0], m.pose[1])};
        }
        if (m.line == null) return null;
        double along = (m.offset + BUS_SPEED * now / 1000.0) % m.line.length();
        double[] at = m.line.pointAt(along);
        return new double[]{at[0], at[1], at[2], along, 1};
    }

    /** Vehicles still before the stop on the line, nearest first: {machine, metres to go, position}. */
    private List<Object[]> approaching(ZoneData zone, ZoneData.Line line, ZoneData.Stop stop, long now) {
        double stopAlong = line.project(stop.lat, stop.lon);
        List<Object[]> result = new ArrayList<>();
        for (Machine m : machines.get(zone.id)) {
            if (lineOf(zone, m) != line) continue;
            double[] pos = position(zone, m, now);
            if (pos == null || pos[3] < 0) continue;
            // a timetabled vehicle past the stop comes round again on its next run
            double ahead = pos.length > 4 ? (stopAlong - pos[3] + line.length()) % line.length() : stopAlong - pos[3];
            if (ahead >= -15) result.add(new Object[]{m, Math.max(0, ahead), pos});
        }
        result.sort(Comparator.comparingDouble(a -> (Double) a[1]));
        return result;
    }

    private static String timeLabel(double meters) {
        long minutes = Math.round(meters / BUS_SPEED / 60);
        return minutes < 1 ? "Llegando" : minutes + " min";
    }

    private JsonObject stopInfo(ZoneData zone, String code, long now) {
        ZoneData.Stop stop = zone.stops.get(code);
        if (stop == null) return null;
        JsonArray predictions = new JsonArray(), routeInfo = new JsonArray();
        for (ZoneData.Line line : zone.linesServing(code)) {
            if (line.mode == 1) continue;
            List<Object[]> buses = approaching(zone, line, stop, now);
            if (buses.isEmpty()) routeInfo.add(obj("servicio", line.code, "msg", "Sin buses en camino hacia " + line.headsign));
            for (Object[] a : buses.subList(0, Math.min(2, buses.size()))) {
                Machine m = (Machine) a[0];
                double meters = (Double) a[1];
                double[] pos = (double[]) a[2];
                predictions.add(obj("route", line.code, "routeId", line.code + line.direction, "direction", line.direction,
                        "timeLabel", timeLabel(meters), "distanceLabel", Math.round(meters) + " m", "distance", meters,
                        "epochTime", now + (long) (meters / BUS_SPEED * 1000), "machineId", m.id, "licensePlate", m.plate,
                        "resourceId", line.resourceId, "latitude", pos[0], "longitude", pos[1], "bearing", pos[2],
                        "realtime", true, "avatarId", m.rider == null ? 0 : m.rider.busAvatarId,
                        "isElectric", m.electric ? 1 : 0, "events", events(zone, "bus|" + m.id, now)));
            }
        }
        return obj("predictions", predictions, "events", events(zone, "stop|" + code, now),
                "alerts", alertList(zone, code), "routeInfo", routeInfo);
    }

    private JsonObject synoptic(ZoneData zone, String route, String direction, long now) {
        ZoneData.Line line = null;
        for (ZoneData.Line l : zone.lines) {
            if (l.code.equals(route) && (l.direction.equals(direction) || l.headsign.equalsIgnoreCase(direction))) line = l;
        }
        if (line == null) return null;
        JsonArray machinesJson = new JsonArray(), stops = new JsonArray();
        for (Machine m : machines.get(zone.id)) {
            double[] pos = lineOf(zone, m) == line ? position(zone, m, now) : null;
            if (pos == null) continue;
            machinesJson.add(obj("machineId", m.id, "licensePlate", m.plate, "resourceId", line.resourceId,
                    "isElectric", m.electric ? 1 : 0, "avatarId", m.rider == null ? 0 : m.rider.busAvatarId,
                    "latitude", pos[0], "longitude", pos[1], "bearing", (int) pos[2],
                    "eventNumber", events(zone, "bus|" + m.id, now).size()));
        }
        for (String code : line.stops) {
            ZoneData.Stop stop = zone.stops.get(code);
            if (stop == null) continue;
            JsonArray labels = new JsonArray();
            for (Object[] a : approaching(zone, line, stop, now)) labels.add(timeLabel((Double) a[1]));
            stops.add(obj("code", code, "predictions", labels, "eventNumber", events(zone, "stop|" + code, now).size(),
                    "alertNumber", alertList(zone, code).size()));
        }
        return obj("machines", machinesJson, "stops", stops);
    }

    // ---- bus trips --------------------------------------------------------------------------------

    private JsonObject requestToken(ZoneData zone, Map<String, String> p) {
        Machine m = machine(zone, p.get("machineId"));
        if (m == null) return obj("status", 404);
        Trip trip = new Trip();
        trip.token = UUID.randomUUID().toString().replace("-", "");
        trip.phoneId = p.get("phoneId");
        trip.machine = m;
        trip.user = sessions.get(p.get("sessionToken"));
        if (m.line == null) m.route = p.get("route");
        m.rider = trip.user;
        trips.put(trip.token, trip);
        return obj("token", trip.token, "status", 200);
    }

    private JsonObject trip(String action, Map<String, String> p, long now) {
        Trip trip = trips.get(p.get("token"));
        if (trip == null) return obj("status", 404);
        if (!trip.open && !action.equals("evaluateTrip")) return obj("status", 410, "gamificationData", gamification(p));
        switch (action) {
            case "setDirection":
                if (trip.machine.line == null) trip.machine.direction = p.get("direction");
                return obj("status", 200);
            case "endRoute":
                trip.open = false;
                trip.purgeCause = p.get("purgeCause");
                trip.destination = p.get("destination");
                if (trip.machine.rider == trip.user) trip.machine.rider = null;
                return obj("status", 200);
            case "evaluateTrip":
                if (trip.evaluation != null) return obj("status", 409);
                trip.evaluation = p.get("evaluation");
                award(trip.user, 5, now);
                return gamification(p);
            default: {
                JsonArray poses = JsonParser.parseString(p.get("trajectory")).getAsJsonObject().getAsJsonArray("poses");
                for (JsonElement e : poses) {
                    JsonObject pose = e.getAsJsonObject();
                    long at = now + pose.get("timeDelay").getAsLong();
                    if (trip.machine.pose == null || at >= trip.machine.pose[2]) {
                        trip.machine.pose = new double[]{pose.get("latitude").getAsDouble(), pose.get("longitude").getAsDouble(), at};
                    }
                }
                trip.poses += poses.size();
                award(trip.user, poses.size(), now);
                return obj("status", 200, "gamificationData", gamification(p));
            }
        }
    }

    // ---- reports and votes ------------------------------------------------------------------------

    private List<Report> active(ZoneData zone, String key, long now) {
        List<Report> list = reports.computeIfAbsent(zone.id + "|" + key, k -> new ArrayList<>());
        list.removeIf(r -> now - r.lastConfirm > EVENT_LIFETIME || r.declines.size() > r.confirms.size());
        return list;
    }

    private JsonArray events(ZoneData zone, String key, long now) {
        JsonArray list = new JsonArray();
        for (Report r : active(zone, key, now)) {
            JsonArray confirmed = new JsonArray(), declined = new JsonArray();
            for (Object[] v : r.confirms) if (v[1] != null) confirmed.add(profile((User) v[1]));
            for (Object[] v : r.declines) if (v[1] != null) declined.add(profile((User) v[1]));
            String created = new java.text.SimpleDateFormat("dd/MM HH:mm").format(new java.util.Date(r.created));
            list.add(obj("eventcode", r.code, "name", r.name, "description", "", "timeCreation", created, "timeStamp", created,
                    "eventConfirm", r.confirms.size(), "eventDecline", r.declines.size(), "creatorIndex", r.creatorIndex,
                    "confirmedVoteList", confirmed, "declinedVoteList", declined));
        }
        return list;
    }

    private JsonObject vote(ZoneData zone, String key, Map<String, String> p, long now) {
        User u = sessions.get(p.get("sessionToken"));
        String code = p.get("eventId");
        boolean confirm = !"decline".equals(p.get("vote"));
        Report report = null;
        for (Report r : active(zone, key, now)) if (r.code.equals(code)) report = r;
        if (report == null && confirm) {
            report = new Report();
            report.code = code;
            report.name = eventNames.getOrDefault(code, code);
            report.created = now;
            report.creatorIndex = u == null ? -1 : 0;
            reports.get(zone.id + "|" + key).add(report);
            award(u, 10, now);
        } else if (report != null) {
            award(u, 5, now);
        }
        if (report != null) {
            report.confirms.removeIf(v -> v[0].equals(p.get("phoneId")));
            report.declines.removeIf(v -> v[0].equals(p.get("phoneId")));
            (confirm ? report.confirms : report.declines).add(new Object[]{p.get("phoneId"), u});
            if (confirm) report.lastConfirm = now;
            if (u != null) u.votes++;
        }
        return obj("gamificationData", gamification(p), "events", events(zone, key, now));
    }

    // ---- users, scores, levels ---------------------------------------------------------------------

    private void award(User u, int points, long now) {
        if (u == null) return;
        u.score += points;
        u.lastReport = String.valueOf(now);
    }

    private String[] level(User u) {
        for (String[] l : LEVELS) if (u.score < Long.parseLong(l[1])) return l;
        return LEVELS[LEVELS.length - 1];
    }

    private int position(User u) {
        int position = 1;
        for (User other : users) if (other.score > u.score) position++;
        return position;
    }

    private JsonObject userData(User u) {
        String[] l = level(u);
        return obj("score", u.score, "id", u.id, "nickname", u.nickname,
                "level", obj("minScore", Long.parseLong(l[0]), "maxScore", Long.parseLong(l[1]), "name", l[2],
                        "position", Arrays.asList(LEVELS).indexOf(l) + 1),
                "ranking", obj("globalPosition", position(u)));
    }

    private JsonObject profile(User u) {
        String[] l = level(u);
        return obj("id", u.id, "nickname", u.nickname, "globalScore", u.score, "levelName", l[2],
                "levelPosition", Arrays.asList(LEVELS).indexOf(l) + 1, "showAvatar", u.showAvatar,
                "userAvatarId", u.userAvatarId, "photoURI", u.photoUri, "votes", u.votes,
                "lastReportTimestamp", u.lastReport, "ranking", obj("globalPosition", position(u)));
    }

    /** The score part of a reply: the user's data when a valid session came with the request. */
    private JsonObject gamification(Map<String, String> p) {
        if (!p.containsKey("sessionToken")) return obj("status", 200);
        User u = sessions.get(p.get("sessionToken"));
        return u == null ? obj("status", 401) : obj("status", 200, "userData", userData(u));
    }

    private JsonObject userReply(User u, String token) {
        JsonObject reply = obj("status", 200,
                "userSettings", obj("busAvatarId", u.busAvatarId, "showAvatar", u.showAvatar,
                        "userAvatarId", u.userAvatarId, "smartCardNumber", u.smartCard),
                "userData", userData(u));
        if (token != null) reply.addProperty("userToken", token);
        return reply;
    }

    private JsonObject signIn(Map<String, String> p) {
        if (p.getOrDefault("accessToken", "").isEmpty() || p.getOrDefault("userId", "").isEmpty()) return obj("status", 401);
        User u = accounts.get(p.get("accountType") + "|" + p.get("userId"));
        if (u == null) {
            u = new User();
            u.nickname = p.getOrDefault("nickname", "");
            u.photoUri = p.getOrDefault("photoURI", "");
            accounts.put(p.get("accountType") + "|" + p.get("userId"), u);
            users.add(u);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        return userReply(u, token);
    }

    private JsonObject setting(Map<String, String> p) {
        User u = sessions.get(p.get("sessionToken"));
        if (u == null) return obj("status", 401);
        u.nickname = p.getOrDefault("nickname", u.nickname);
        u.userAvatarId = Integer.parseInt(p.getOrDefault("userAvatarId", "" + u.userAvatarId));
        u.busAvatarId = Integer.parseInt(p.getOrDefault("busAvatarId", "" + u.busAvatarId));
        u.showAvatar = Boolean.parseBoolean(p.getOrDefault("showAvatar", "" + u.showAvatar));
        u.smartCard = p.getOrDefault("smartCardNumber", u.smartCard);
        return obj("status", 200);
    }

    private JsonObject ranking(User u) {
        if (u == null) return obj("status", 401);
        List<User> sorted = new ArrayList<>(users);
        sorted.sort(Comparator.comparingLong((User x) -> x.score).reversed());
        JsonArray top = new JsonArray(), near = new JsonArray();
        for (User x : sorted.subList(0, Math.min(10, sorted.size()))) top.add(profile(x));
        int at = sorted.indexOf(u);
        for (User x : sorted.subList(Math.max(0, at - 2), Math.min(sorted.size(), at + 3))) near.add(profile(x));
        return obj("status", 200, "ranking", obj("top", top, "near", near));
    }

    // ---- trip planner ------------------------------------------------------------------------------

    private JsonArray plan(ZoneData zone, String origin, String destination, long now) {
        double[] o = Arrays.stream(origin.split(",")).mapToDouble(Double::parseDouble).toArray();
        double[] d = Arrays.stream(destination.split(",")).mapToDouble(Double::parseDouble).toArray();
        JsonObject from = place("Origin", o[0], o[1], null), to = place("Destination", d[0], d[1], null);
        List<JsonObject> plans = new ArrayList<>();
        plans.add(itinerary(List.of(walk(from, to, now))));
        for (ZoneData.Line line : zone.lines) {
            ZoneData.Stop board = null, alight = null;
            double best = 1000 * 2;
            for (int i = 0; i < line.stops.size(); i++) {
                for (int j = i + 1; j < line.stops.size(); j++) {
                    ZoneData.Stop a = zone.stops.get(line.stops.get(i)), b = zone.stops.get(line.stops.get(j));
                    double wa = ZoneData.meters(o[0], o[1], a.lat, a.lon), wb = ZoneData.meters(b.lat, b.lon, d[0], d[1]);
                    if (wa <= 1000 && wb <= 1000 && wa + wb < best) {
                        best = wa + wb;
                        board = a;
                        alight = b;
                    }
                }
            }
            if (board == null) continue;
            double start = line.project(board.lat, board.lon), end = line.project(alight.lat, alight.lon);
            if (end <= start) continue;
            JsonObject boardPlace = place(board.name, board.lat, board.lon, board.code);
            JsonObject alightPlace = place(alight.name, alight.lat, alight.lon, alight.code);
            JsonObject walkIn = walk(from, boardPlace, now);
            long reach = walkIn.get("endTime").getAsLong();
            boolean subway = line.mode == 1;
            double speed = subway ? SUBWAY_SPEED : BUS_SPEED;
            long departure = subway ? reach + 180_000 : -1;
            if (!subway) {
                // wait for the first vehicle that reaches the stop after the rider does
                for (Object[] a : approaching(zone, line, board, now)) {
                    long at = now + (long) ((Double) a[1] / BUS_SPEED * 1000);
                    if (at >= reach) {
                        departure = at;
                        break;
                    }
                }
                if (departure < 0) continue;
            }
            long arrival = departure + (long) ((end - start) / speed * 1000);
            JsonObject ride = leg(subway ? "SUBWAY" : "BUS", boardPlace, alightPlace, line.slice(start, end), departure, arrival);
            ride.addProperty("route", line.code);
            ride.addProperty("routeColor", line.color.replace("#", ""));
            ride.addProperty("realTime", !subway);
            plans.add(itinerary(List.of(walkIn, ride, walk(alightPlace, to, arrival))));
        }
        plans.sort(Comparator.comparingInt(i -> i.get("duration").getAsInt()));
        JsonArray result = new JsonArray();
        plans.forEach(result::add);
        return result;
    }

    private static JsonObject place(String name, double lat, double lon, String code) {
        return obj("name", name, "lat", lat, "lon", lon, "stopId", code == null ? "" : code,
                "stopCode", code == null ? "" : code, "resourceId", code == null ? -1 : 0);
    }

    private static JsonObject walk(JsonObject from, JsonObject to, long start) {
        double[] a = {from.get("lat").getAsDouble(), from.get("lon").getAsDouble()};
        double[] b = {to.get("lat").getAsDouble(), to.get("lon").getAsDouble()};
        long millis = (long) (ZoneData.meters(a[0], a[1], b[0], b[1]) * 1.3 / WALK_SPEED * 1000);
        return leg("WALK", from, to, List.of(a, b), start, start + millis);
    }

    private static JsonObject leg(String mode, JsonObject from, JsonObject to, List<double[]> points, long start, long end) {
        return obj("mode", mode, "from", from, "to", to, "startTime", start, "endTime", end,
                "duration", (int) ((end - start) / 1000), "realTime", false,
                "legGeometry", obj("points", polyline(points), "length", points.size()));
    }

    private static JsonObject itinerary(List<JsonObject> legs) {
        JsonArray array = new JsonArray();
        legs.forEach(array::add);
        long start = legs.get(0).get("startTime").getAsLong(), end = legs.get(legs.size() - 1).get("endTime").getAsLong();
        return obj("duration", (int) ((end - start) / 1000), "legs", array);
    }

    /** Encoded polyline (precision 5), the usual format of a leg's geometry. */
    static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lon - lastLon}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }
}
