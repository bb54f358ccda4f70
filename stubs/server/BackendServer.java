// Stand-in for the app's backend server (the "<script>.php" endpoints under R.string.server_name),
// which can't be had. A plain JDK HTTP server: one handler per script, keeping in memory what it
// is sent and answering from it in the formats the app parses. First rows come from
// stubs/server/seed.txt, read from the working directory. Run alone: main [port].
package server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

public class BackendServer {
    public static final int PORT = 8089;
    static final String SEED = "stubs/server/seed.txt";
    static final JsonFactory JSON = new JsonFactory();

    private final HttpServer http;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();          // device id -> FCM token
    private final Map<String, double[]> positions = new HashMap<>();     // device id -> lat, lon
    private final Map<String, Map<String, String>> subscriptions = new HashMap<>(); // device id -> purchase
    private final List<Map<String, Object>> ranking = new ArrayList<>(); // ni, co, de
    private final List<Map<String, Object>> blocks = new ArrayList<>();  // nick, uID, nick_to, user_code_to
    private final List<Map<String, Object>> news = new ArrayList<>();    // postfix + the fields the app reads
    private final Map<String, byte[]> pictures = new HashMap<>();        // nick -> JPEG
    private int nextDevice = 1;
    private int nextNews = 1;

    private BackendServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("rank")) {
                ranking.add(row("ni", f[1], "co", Integer.valueOf(f[2]), "de", Integer.valueOf(f[3])));
            } else if (f[0].equals("block")) {
                blocks.add(row("nick", f[1], "uID", f[2], "nick_to", f[3], "user_code_to", Integer.valueOf(f[4])));
            } else if (f[0].equals("news")) {
                news.add(row("postfix", f[1], "prev", Integer.valueOf(f[2]), "date", f[3], "title", f[4],
                        "des", f[5], "auth", f[6], "link", f[7], "imlink", f[8], "ID", nextNews++));
            }
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        handle("distquake_upload_gcm_regid2.php", p -> {
            if (p.getOrDefault("r_id", "").isEmpty()) return "nok";
            String id = "0".equals(p.get("u_id")) ? Integer.toString(nextDevice++) : p.get("u_id");
            tokens.put(id, p.get("r_id"));
            return id;
        });
        handle("distquake_upload_gcm_regid.php", p -> {
            tokens.put(p.get("u_id"), p.get("r_id"));
            return "ok";
        });
        handle("distquake_upload_gcm_latlon.php", p -> {
            positions.put(p.get("u_id"), new double[] {Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon"))});
            return tokens.containsKey(p.get("u_id")) ? "ok" : "reg";
        });
        // The settings and the reported events are kept in the received log.
        handle("distquake_upload_settings9.php", p -> "ok");
        handle("distquake_upload_settings5.php", p -> "ok");
        handle("distquake_upload4.php", p -> tokens.containsKey(p.get("u_id")) ? "ok" : "reg");
        handle("distquake_upload_alert_time2.php", p -> {
            try (JsonParser parser = JSON.createParser(p.getOrDefault("json_string", ""))) {
                if (parser.nextToken() == null) return "nok";
                while (parser.nextToken() != null) { }
                return "ok";
            } catch (IOException e) {
                return "nok";
            }
        });
        handle("distquake_download_news.php", p -> {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> item : news) {
                if (item.get("postfix").equals(p.get("postfix"))) items.add(item);
            }
            return json(items, "postfix");
        });
        handle("distquake_upload_news.php", p -> {
            String link = p.getOrDefault("link", "");
            if (!link.toLowerCase().matches("https?://.+")) return "no_page";
            SimpleDateFormat paris = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            news.add(row("postfix", p.get("postfix"), "prev", 1, "date", paris.format(new Date()), "title", link,
                    "des", "", "auth", p.get("nick"), "link", link, "imlink", "", "ID", nextNews++));
            return "ok";
        });
        handle("distquake_upload_news_publish.php", p -> {
            Map<String, Object> item = newsItem(p);
            if (item == null) return "no_news";
            item.put("prev", 0);
            return "ok";
        });
        handle("distquake_upload_news_delete.php", p -> news.remove(newsItem(p)) ? "ok" : "no_news");
        handle("distquake_upload_profile_picture2.php", p -> {
            try {
                pictures.put(p.get("nick"), Base64.getMimeDecoder().decode(p.getOrDefault("picture", "")));
                return "ok";
            } catch (IllegalArgumentException e) {
                return "nok";
            }
        });
        handle("distquake_upload_profile_picture_delete.php", p -> {
            pictures.remove(p.get("nick"));
            return "ok";
        });
        handle("distquake_download_ranking.php", p -> {
            ranking.sort((a, b) -> (Integer) b.get("de") - (Integer) a.get("de"));
            return json(ranking);
        });
        handle("distquake_download_ban_personal.php", p -> {
            List<Map<String, Object>> own = new ArrayList<>();
            for (Map<String, Object> block : blocks) {
                if (owns(block, p)) own.add(block);
            }
            return own.isEmpty() ? "no_banned" : json(own, "nick", "uID");
        });
        handle("distquake_upload_ban_personal_remove2.php", p ->
                blocks.removeIf(b -> owns(b, p) && b.get("user_code_to").toString().equals(p.get("user_code_to"))) ? "ok" : "nok");
        handle("distquake_upload_subscription.php", p -> {
            subscriptions.put(p.get("u_id"), p);
            return "ok";
        });
        // Devices are alerted nearest first: qs counts the stored devices nearer to the sent point
        // than "dis" km (only subscribed ones when the asker owns a top tier, as those go first),
        // eqs the devices farther away, alerted after the asker.
        handle("distquake_download_alertposition.php", p -> {
            if (positions.isEmpty()) return "wait";
            double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
            boolean top = "1".equals(p.get("top10k")) || "1".equals(p.get("top100k"));
            int qs = 0, eqs = 0;
            for (Map.Entry<String, double[]> e : positions.entrySet()) {
                if (distanceKm(lat, lon, e.getValue()[0], e.getValue()[1]) >= Double.parseDouble(p.get("dis"))) eqs++;
                else if (!top || subscriptions.containsKey(e.getKey())) qs++;
            }
            return qs + "#" + eqs;
        });
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The decoded form parameters of every request the script got, oldest first. */
    public synchronized List<Map<String, String>> received(String script) {
        return new ArrayList<>(received.getOrDefault(script, new ArrayList<>()));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Backend stand-in on http://localhost:" + port + "/");
    }

    private void handle(String script, Function<Map<String, String>, String> reply) {
        http.createContext("/" + script, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            String answer;
            synchronized (this) {
                received.computeIfAbsent(script, s -> new ArrayList<>()).add(params);
                answer = reply.apply(params);
            }
            send(exchange, answer);
        });
    }

    private static void send(HttpExchange exchange, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // Each request gets its own connection, so none is left over when a test restarts the server.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }

    /** The stored news item with the sent ID and postfix, or null. */
    private Map<String, Object> newsItem(Map<String, String> p) {
        for (Map<String, Object> item : news) {
            if (item.get("ID").toString().equals(p.get("ID")) && item.get("postfix").equals(p.get("postfix"))) return item;
        }
        return null;
    }

    /** A block belongs to the asker when the asker's uID or nick is the one stored with it. */
    private static boolean owns(Map<String, Object> block, Map<String, String> p) {
        String uid = p.getOrDefault("uID", ""), nick = p.getOrDefault("nick", "");
        return !uid.isEmpty() && uid.equals(block.get("uID")) || !nick.isEmpty() && nick.equalsIgnoreCase((String) block.get("nick"));
    }

    /** A JSON array of the rows, without the fields named in hidden. */
    private static String json(List<Map<String, Object>> rows, String... hidden) {
        StringWriter out = new StringWriter();
        try (JsonGenerator gen = JSON.createGenerator(out)) {
            gen.writeStartArray();
            for (Map<String, Object> row : rows) {
                gen.writeStartObject();
                for (Map.Entry<String, Object> field : row.entrySet()) {
                    if (!List.of(hidden).contains(field.getKey())) gen.writeObjectField(field.getKey(), field.getValue());
                }
                gen.writeEndObject();
            }
            gen.writeEndArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
