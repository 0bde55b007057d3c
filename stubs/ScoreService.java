/*
 * Stand-in for the RumbleX high-score web service (http://scores.example/api.php), which cannot be
 * had. It answers the POST that unnamed.HttpRequester sends, in the form HttpRequester and
 * norrador.ResultPoller read: a 3-digit result code, a space, then the message, followed by
 * "SELECT" (ResultPoller shows only the text before it).
 *
 * Run: java stubs/ScoreService.java PORT [SCORE_FILE]
 * It listens on 127.0.0.1:PORT. The game keeps its URL and reaches this server as its HTTP proxy
 * (java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the request line is in proxy form
 * ("POST http://scores.example/api.php HTTP/1.1"); every path is answered.
 * Scores are kept in memory, and in SCORE_FILE (one "score<TAB>pid<TAB>scp" line each) when given.
 *
 * Form fields: pid (player name), score, scp (e-mail), gid, cid, cpw, rxv, req=scoreadd, and
 * optional sgd, dump. Result codes:
 *   000 score kept; the message gives the score's place among the kept scores
 *   100 no game id (gid missing)
 *   101 no company id (cid missing or not a known company)
 *   102 no company password (cpw missing or wrong)
 *   103 wrong game code (gid is not a game of this company)
 *   104 missing field (pid, score, scp, rxv or req missing, score not a number)
 *   105 unknown request (req other than scoreadd)
 * The game shows strings 100, 98, 99, 101 and 102 for codes 100-104, and 96 for others.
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
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreService {

    /** The company the game's HttpRequester sends (setChannelId) and its password (the JAD's). */
    static final String COMPANY_ID = "8";
    static final String COMPANY_PASSWORD = "rumblex8";
    /** The game id HttpRequester sends (setGameId). */
    static final String GAME_ID = "31";

    private final List<Long> scores = new ArrayList<>();
    private final Path file;

    ScoreService(Path file) throws IOException {
        this.file = file;
        if (file != null && Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    scores.add(Long.parseLong(line.split("\t", 2)[0]));
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ScoreService service = new ScoreService(args.length > 1 ? Path.of(args[1]) : null);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("ScoreService listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String answer = answer(parse(body));
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    synchronized String answer(Map<String, String> f) throws IOException {
        if (!COMPANY_ID.equals(f.get("cid"))) {
            return "101 No company id SELECT";
        }
        if (!COMPANY_PASSWORD.equals(f.get("cpw"))) {
            return "102 No company password SELECT";
        }
        if (f.get("gid") == null) {
            return "100 No game id SELECT";
        }
        if (!GAME_ID.equals(f.get("gid"))) {
            return "103 Wrong game code SELECT";
        }
        for (String name : new String[] {"pid", "score", "scp", "rxv", "req"}) {
            if (f.get(name) == null || f.get(name).isEmpty()) {
                return "104 Missing field " + name + " SELECT";
            }
        }
        if (!"scoreadd".equals(f.get("req"))) {
            return "105 Unknown request SELECT";
        }
        long score;
        try {
            score = Long.parseLong(f.get("score"));
        } catch (NumberFormatException e) {
            return "104 Missing field score SELECT";
        }
        scores.add(score);
        if (file != null) {
            Files.writeString(file, score + "\t" + f.get("pid") + "\t" + f.get("scp") + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        int place = 1;
        for (long kept : scores) {
            if (kept > score) {
                place++;
            }
        }
        return "000 " + f.get("pid") + ": score " + score + " is number " + place + " of "
                + scores.size() + " scores.SELECT";
    }
}
