/*
 * Stand-in for the two servers the app talks to, which can't be had here: the TV platform's API
 * server (channels, programme guide, node parameters, users, event slider, event log, images) and
 * the CalmeTec account server (session, TV permissions, under /calmetec). It runs on the JDK alone:
 *
 *     java stubs/TvStandIn.java [port]      (port 18080 by default, on 127.0.0.1)
 *
 * The schedule's times are Paris times, as the platform's are: "now" is taken in Europe/Paris.
 * Every answer is computed from the request, the clock and the files in stubs/data/; the users it
 * creates, the IPs it is sent and the event-log lines it is posted are kept in memory, and a GET on
 * the path they were posted to reads them back.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvStandIn {

    private static final Path DATA = Paths.get(System.getProperty("standin.data", "stubs/data"));
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String ADMIN_TOKEN = "stand-in-admin-token";
    private static final int VIDEO_TTL = 3600;

    /** login -> user: password, token, status, id, offer, expiry, API key, permissions */
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> IPS = new ConcurrentHashMap<>();
    private static final List<String> LOG_LINES = new CopyOnWriteArrayList<>();

    static class User {
        String login, password, token, status, id, offer, apiKey, permissions;
        LocalDateTime expiry;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        for (String[] row : rows("users.tsv")) {
            User user = new User();
            user.login = row[0];
            user.password = row[1];
            user.token = row[2];
            user.status = row[3];
            user.id = row[4];
            user.offer = row[5];
            user.expiry = LocalDateTime.now().plusDays(Long.parseLong(row[6]));
            user.apiKey = row[7];
            user.permissions = row[8];
            USERS.put(user.login, user);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TvStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("TV stand-in on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "{\"error\":" + q(String.valueOf(e)) + "}");
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> form = post ? params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : params(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Matcher m;
        if (path.equals("/channel/list")) {
            send(ex, 200, channelList(base));
        } else if ((m = match("/epg/searchajax/channel/([^/]+)/date/(\\d{8})/filter/false", path)) != null) {
            LocalDate day = LocalDate.parse(m.group(2), DAY);
            send(ex, 200, "{" + q(m.group(1)) + ":{\"programs\":" + programs(base, m.group(1), day, false) + "}}");
        } else if ((m = match("/epg/runningprogramajax/channel/([^/]+)", path)) != null) {
            send(ex, 200, programs(base, m.group(1), LocalDate.now(PARIS), true));
        } else if (path.equals("/api/nodeparameters")) {
            send(ex, 200, "{\"nodeparameters\":{\"data\":{\"client_ip\":" + q(ex.getRemoteAddress().getAddress().getHostAddress())
                    + ",\"video_ttl\":" + VIDEO_TTL + ",\"node_host_name\":" + q(base) + "}}}");
        } else if ((m = match("/api/user/login/([^/]+)/password/([^/]+)", path)) != null) {
            send(ex, 200, login(m.group(1), m.group(2)));
        } else if ((m = match("/api/user/create/token/([^/]+)", path)) != null && post) {
            createUser(ex, m.group(1), form);
        } else if ((m = match("/api/user/edit/token/([^/]+)/id/([^/]+)", path)) != null) {
            String token = m.group(1), id = m.group(2);
            User user = USERS.values().stream().filter(u -> u.token.equals(token) && u.id.equals(id)).findFirst().orElse(null);
            if (user == null) {
                send(ex, 403, "{\"response\":false}");
            } else {
                if (post) IPS.put(user.id, form.getOrDefault("ip", ""));
                send(ex, 200, "{\"response\":true,\"ip\":" + q(IPS.get(user.id)) + "}");
            }
        } else if (path.equals("/api/eventslider")) {
            List<String> urls = new ArrayList<>();
            for (String[] row : rows("slider.tsv")) urls.add(q(base + "/public/gallery/programs/" + row[0]));
            send(ex, 200, "[" + String.join(",", urls) + "]");
        } else if (path.startsWith("/clientlog/logevents/")) {
            if (post) LOG_LINES.add(form.getOrDefault("lines", ""));
            List<String> lines = new ArrayList<>();
            for (String line : LOG_LINES) lines.add(q(line));
            send(ex, 200, "[" + String.join(",", lines) + "]");
        } else if (path.equals("/calmetec/api/session") && post) {
            User user = USERS.get(form.getOrDefault("session[username]", ""));
            if (user == null || !user.password.equals(form.get("session[password]")) || user.apiKey.equals("-")) {
                send(ex, 401, "{\"error\":\"invalid username or password\"}");
            } else {
                send(ex, 200, "{\"api_key\":" + q(user.apiKey) + ",\"username\":" + q(user.login) + "}");
            }
        } else if (path.equals("/calmetec/api/permissions/tv")) {
            User user = USERS.values().stream().filter(u -> u.apiKey.equals(form.get("api_key")) && !u.apiKey.equals("-")).findFirst().orElse(null);
            if (user == null) {
                send(ex, 401, "{\"error\":\"invalid api key\"}");
            } else {
                List<String> permissions = new ArrayList<>();
                for (String permission : user.permissions.split(",")) permissions.add(q(permission));
                send(ex, 200, "{\"permissions\":[" + String.join(",", permissions) + "]}");
            }
        } else if ((m = match("/public/gallery/(?:channels|programs)/([\\w.-]+\\.png)", path)) != null
                && Files.isRegularFile(DATA.resolve("images").resolve(m.group(1)))) {
            byte[] image = Files.readAllBytes(DATA.resolve("images").resolve(m.group(1)));
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, image.length);
            ex.getResponseBody().write(image);
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static String channelList(String base) throws IOException {
        List<String> channels = new ArrayList<>();
        for (String[] row : rows("channels.tsv")) {
            String source = row[3].equals("file") ? ",\"device\":" + q(base + row[4]) : ",\"server\":" + q(row[4]);
            channels.add("{\"name\":" + q(row[0]) + ",\"label\":" + q(row[1]) + ",\"logo\":" + q(row[2])
                    + ",\"provider\":" + q(row[3]) + source + "}");
        }
        return "[" + String.join(",", channels) + "]";
    }

    /** The channel's programmes on that day, or only the one on now. */
    private static String programs(String base, String channel, LocalDate day, boolean onNowOnly) throws IOException {
        LocalDateTime now = LocalDateTime.now(PARIS);
        List<String> programs = new ArrayList<>();
        for (String[] row : rows("schedule.tsv")) {
            if (!row[0].equals(channel)) continue;
            LocalDateTime start = day.atTime(LocalTime.parse(row[1], TIME));
            LocalDateTime stop = day.atTime(LocalTime.parse(row[2], TIME));
            if (!stop.isAfter(start)) stop = stop.plusDays(1);
            if (onNowOnly && (now.isBefore(start) || !now.isBefore(stop))) continue;
            programs.add("{\"start\":" + q(STAMP.format(start)) + ",\"stop\":" + q(STAMP.format(stop))
                    + ",\"title\":" + q(row[3]) + ",\"description\":" + q(row[4])
                    + ",\"icon\":" + q(base + "/public/gallery/programs/" + row[5]) + ",\"isFuture\":" + start.isAfter(now) + "}");
        }
        return "[" + String.join(",", programs) + "]";
    }

    private static String login(String login, String password) {
        User user = USERS.get(login);
        if (user == null || !user.password.equals(password)) {
            return "{\"userauth\":{\"response\":false}}";
        }
        return "{\"userauth\":{\"response\":true,\"data\":{\"login\":" + q(user.login) + ",\"password\":" + q(user.password)
                + ",\"token\":" + q(user.token) + ",\"status\":" + q(user.status) + ",\"id\":" + q(user.id)
                + ",\"offer\":" + q(user.offer) + ",\"dateexp\":" + q(EXPIRY.format(user.expiry)) + "}}}";
    }

    private static void createUser(HttpExchange ex, String token, Map<String, String> form) throws IOException {
        String login = form.get("login");
        if (!ADMIN_TOKEN.equals(token)) {
            send(ex, 403, "{\"response\":false,\"error\":\"wrong admin token\"}");
        } else if (login == null || login.isEmpty() || USERS.containsKey(login)) {
            send(ex, 409, "{\"response\":false,\"error\":\"login missing or taken\"}");
        } else {
            User user = new User();
            user.login = login;
            user.password = form.getOrDefault("password", "");
            user.token = "token-" + login;
            user.status = form.getOrDefault("status", "waiting");
            user.id = Integer.toString(100 + USERS.size() + 1);
            user.offer = form.getOrDefault("offer", "demo");
            user.expiry = LocalDateTime.parse(form.get("dateexp"), EXPIRY);
            user.apiKey = "-";
            user.permissions = "-";
            USERS.put(login, user);
            send(ex, 200, "{\"response\":true,\"data\":{\"id\":" + q(user.id) + ",\"login\":" + q(login) + "}}");
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** The data file's rows, split on tabs, without comments. */
    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(file))) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String q(String text) {
        if (text == null) return "null";
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
    }
}
