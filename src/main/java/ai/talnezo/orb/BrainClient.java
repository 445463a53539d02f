package ai.talnezo.orb;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The phone's side of the link to the director on the user's Mac, over plain HTTP on the local
 * network. A pairing code reads talnezo://HOST:PORT/SECRET; pairing posts the one-time secret to
 * /pair and keeps the token the director answers with. Every other call carries that token as
 * "Authorization: Bearer TOKEN". GET /events is a long-lived stream of one JSON envelope a line.
 * Callbacks arrive off the main thread.
 */
final class BrainClient {
    interface Callback<T> { void done(T value, Exception error); }

    interface Events {
        void connection(boolean connected);
        void event(JSONObject envelope);
    }

    private final SharedPreferences pairing;
    // One thread, so requests reach the director in the order they were made.
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private volatile Thread stream;
    private HttpURLConnection streamConnection;

    BrainClient(Context context) {
        pairing = context.getSharedPreferences("director", Context.MODE_PRIVATE);
    }

    boolean paired() { return pairing.contains("token"); }

    String host() { return pairing.getString("host", ""); }

    void pair(String code, Callback<Boolean> callback) {
        URI uri;
        try { uri = new URI(code); } catch (Exception garbled) { uri = null; }
        if (uri == null || !"talnezo".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0
            || uri.getPath() == null || uri.getPath().length() < 2) {
            callback.done(false, new Exception("That code is not from Talnezo. Try again."));
            return;
        }
        String host = uri.getHost() + ":" + uri.getPort();
        String secret = uri.getPath().substring(1);
        requests.execute(() -> {
            try {
                JSONObject answer = post(host, "/pair", new JSONObject().put("secret", secret), null);
                pairing.edit().putString("host", host).putString("token", answer.getString("token")).apply();
                callback.done(true, null);
            } catch (Refused refused) {
                callback.done(false, new Exception("The director refused this code. Show a new code on your Mac."));
            } catch (Exception unreachable) {
                callback.done(false, new Exception("Can't reach the director at " + host + ". Is your phone on the Mac's network?"));
            }
        });
    }

    synchronized void startEvents(Events events) {
        stopEvents();
        stream = new Thread(() -> follow(events), "director-events");
        stream.start();
    }

    private void follow(Events events) {
        Thread self = Thread.currentThread();
        while (stream == self) {
            try {
                HttpURLConnection connection = open(host(), "/events", pairing.getString("token", null));
                connection.setReadTimeout(0);
                synchronized (this) { if (stream != self) return; streamConnection = connection; }
                if (connection.getResponseCode() != 200) throw new Refused(connection.getResponseCode());
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                events.connection(true);
                for (String line; (line = reader.readLine()) != null && stream == self; )
                    if (!line.trim().isEmpty()) events.event(new JSONObject(line));
            } catch (Exception dropped) {
                // Any failure is a dropped stream: report it and try again after a short pause.
            }
            if (stream != self) return;
            events.connection(false);
            try { Thread.sleep(1000); } catch (InterruptedException stopped) { return; }
        }
    }

    synchronized void stopEvents() {
        Thread old = stream;
        stream = null;
        if (old != null) old.interrupt();
        // Disconnecting unblocks a read that is waiting on the stream. It runs on a thread of its
        // own, since some HTTP stacks wait for that read to end before they let go.
        HttpURLConnection connection = streamConnection;
        streamConnection = null;
        if (connection != null) new Thread(connection::disconnect, "director-events-close").start();
    }

    void request(String path, JSONObject body, Callback<JSONObject> callback) {
        requests.execute(() -> {
            try {
                callback.done(post(host(), path, body, pairing.getString("token", null)), null);
            } catch (Exception error) {
                callback.done(null, error);
            }
        });
    }

    void close() {
        stopEvents();
        requests.shutdown();
    }

    private static HttpURLConnection open(String host, String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    private static JSONObject post(String host, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = open(host, path, token);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 != 2) throw new Refused(connection.getResponseCode());
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) text.append(line);
            }
            return text.toString().trim().isEmpty() ? new JSONObject() : new JSONObject(text.toString());
        } finally {
            connection.disconnect();
        }
    }

    /** The director answered with a status other than 2xx. */
    private static final class Refused extends IOException {
        Refused(int status) { super("The director answered " + status + "."); }
    }
}
