// Stand-in for the director, the program on the user's Mac (an LLM agent, which can't be had here).
// A small HTTP server on 127.0.0.1 that speaks BrainClient's protocol, written from BrainClient's
// side: it prints a pairing code, trades its secret once for a token, refuses calls without the
// token, streams event envelopes, answers each turn by repeating its text back as speech_delta
// events, and records the turns, interrupts and played reports it gets.
package director;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class Director {
    public final List<JSONObject> turns = new CopyOnWriteArrayList<>();
    public final List<JSONObject> interrupts = new CopyOnWriteArrayList<>();
    public final List<JSONObject> played = new CopyOnWriteArrayList<>();
    /** False keeps each turn waiting, as a Mac still working on it would, until a test sends. */
    public volatile boolean replies = true;
    private final Set<String> interrupted = ConcurrentHashMap.newKeySet();
    private final List<OutputStream> streams = new CopyOnWriteArrayList<>();
    private final String secret = UUID.randomUUID().toString();
    private final HttpServer server;
    private String token;

    /** Starts on 127.0.0.1 at the given port; 0 takes any free one. */
    public Director(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String code() { return "talnezo://127.0.0.1:" + server.getAddress().getPort() + "/" + secret; }

    /** Sends an envelope, as the Mac would, to every open event stream. */
    public void send(String kind, JSONObject data) throws JSONException {
        broadcast(new JSONObject().put("kind", kind).put("data", data).toString());
    }

    /** Drops every open event stream, as a Mac that went to sleep would. */
    public void drop() {
        for (OutputStream out : streams) {
            try { out.close(); } catch (IOException ignored) {}
        }
        streams.clear();
    }

    public void stop() {
        drop();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/pair")) {
                String given = body(exchange).optString("secret");
                String answer;
                synchronized (this) {
                    // The secret is good for one pairing only.
                    if (token != null || !secret.equals(given)) { answer(exchange, 403, "{}"); return; }
                    token = UUID.randomUUID().toString();
                    answer = new JSONObject().put("token", token).toString();
                }
                answer(exchange, 200, answer);
                return;
            }
            synchronized (this) {
                if (token == null || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "{}");
                    return;
                }
            }
            switch (path) {
                case "/events":
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().flush();
                    streams.add(exchange.getResponseBody());
                    return;
                case "/turn":
                    JSONObject turn = body(exchange);
                    turns.add(turn);
                    answer(exchange, 200, "{\"accepted\":true}");
                    if (replies) new Thread(() -> reply(turn)).start();
                    return;
                case "/interrupt":
                    JSONObject interrupt = body(exchange);
                    interrupted.add(interrupt.optString("turnId"));
                    interrupts.add(interrupt);
                    answer(exchange, 200, "{}");
                    return;
                case "/played":
                    played.add(body(exchange));
                    answer(exchange, 200, "{}");
                    return;
                default:
                    answer(exchange, 404, "{}");
            }
        } catch (JSONException malformed) {
            answer(exchange, 400, "{}");
        }
    }

    /** Repeats the turn back a word at a time, then says it is done, unless it was interrupted. */
    private void reply(JSONObject turn) {
        String id = turn.optString("id");
        String[] words = ("You said: " + turn.optString("text") + ". Mode: " + turn.optString("mode") + ".").split(" ");
        try {
            for (int i = 0; i < words.length; i++) {
                Thread.sleep(20);
                if (interrupted.contains(id)) return;
                send("speech_delta", new JSONObject().put("turnId", id).put("text", words[i] + (i < words.length - 1 ? " " : "")));
            }
            if (!interrupted.contains(id)) send("speech_done", new JSONObject().put("turnId", id));
        } catch (InterruptedException | JSONException stopped) {
            // The reply ends here.
        }
    }

    private void broadcast(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : streams) {
            synchronized (out) {
                try { out.write(bytes); out.flush(); } catch (IOException gone) { streams.remove(out); }
            }
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) text.append(line);
        return new JSONObject(text.toString());
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Serves on the port given (8765 by default); each line typed is an envelope to send. */
    public static void main(String[] args) throws IOException {
        Director director = new Director(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Pairing code: " + director.code());
        System.out.println("Type an envelope to send, e.g. {\"kind\":\"follow_up\",\"data\":{\"text\":\"Done.\"}}");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) if (!line.trim().isEmpty()) director.broadcast(line.trim());
        director.stop();
    }
}
