/*
 * Serves a local HTTP API for the tests: each request's multipart form fields are parsed into a
 * map, stored in requests under a call name, and answered with the bytes set through file, else
 * the JSON set through answer, else a fixed unknown reply. Tests set answers before driving the
 * app, then read requests or last to check what was sent. Requests are handled on the server's
 * threads while tests read on their own, hence the concurrent collections. The static helpers run
 * the Robolectric main looper, feed a slow vertical drag to a view and read view texts.
 */
package com.miritix.treadmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The tests' own HTTP API at MHttpUrl.HOST_NAME (surefire points it at this machine): each test
 * says what a call (its api_name, or its path when it has none) answers, and reads the form fields
 * that the app sent.
 */
public class FakeApi {
    /**
     * Group 1 is the field name; group 3 is the file name, present only for file parts.
     */
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
    /**
     * Keyed by call: api_name, or the request path when there is none.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Read by the tests while the server thread adds to it.
     */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public FakeApi() throws IOException {
        URI host = URI.create(MHttpUrl.HOST_NAME);
        // Binds to the host and port of MHttpUrl.HOST_NAME; backlog 0 leaves the queue size to the
        // system.
        server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        // One context for "/" takes every path.
        server.createContext("/", this::handle);
        server.start();
    }

    public FakeApi answer(String call, String json) {
        answers.put(call, json);
        return this;
    }

    /** Serves these bytes as the body for a request of that path (a file to download). */
    public FakeApi file(String path, byte[] bytes) {
        files.put(path, bytes);
        return this;
    }

    /** The fields of the last request of that call, or null. */
    public Map<String, String> last(String call) {
        // Searches from the end, so the latest matching request wins.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (call.equals(requests.get(i).get("call"))) {
                return requests.get(i);
            }
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // ISO-8859-1 maps each byte to one char, so splitting keeps the bytes intact; text fields
        // are decoded again as UTF-8 below.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        if (type != null && type.contains("boundary=")) {
            // For "multipart/form-data; boundary=abc" the separator is "--abc"; quotes around the
            // boundary are removed.
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(Pattern.quote(boundary))) {
                // A blank line separates a part's headers from its value; parts without one, such
                // as the preamble, are skipped.
                int split = part.indexOf("\r\n\r\n");
                Matcher m = NAME.matcher(part);
                if (split > 0 && m.find()) {
                    // Drops the CRLF before the next boundary; Math.max keeps the range valid for
                    // a part shorter than that.
                    String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                    // File parts record only "file:" and the file name, not their contents.
                    fields.put(m.group(1), m.group(3) != null ? "file:" + m.group(3) : new String(
                            value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        // An api_name field takes precedence over the path as the call name.
        fields.put("call", fields.containsKey("api_name") ? fields.get("api_name") : exchange.getRequestURI().getPath());
        // The list of Cookie headers as text, or "null" when none was sent.
        fields.put("cookie", String.valueOf(exchange.getRequestHeaders().get("Cookie")));
        requests.add(fields);
        String answer = answers.get(fields.get("call"));
        // A file set for the call wins over its answer; a call with neither gets
        // {"code":0,"msg":"unknown"}.
        byte[] out = files.containsKey(fields.get("call")) ? files.get(fields.get("call")) : (answer == null ? "{\"code\":0,\"msg\":\"unknown\"}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // Status 200 with the exact body length.
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until the stream reports no more bytes.
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper while worker threads (xUtils, sockets) finish, until cond holds. */
    public static boolean idleUntil(BooleanSupplier cond) {
        // At most 500 rounds with a 10 ms sleep each, about 5 s plus looper time, before giving up
        // with false.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait ends the polling and reports false.
                return false;
            }
        }
        return false;
    }

    /** A finger moving slowly (no fling) dy pixels down the view after passing the touch slop. */
    public static void drag(View view, float dy) {
        // One step just past the touch slop in the direction of dy, e.g. slop 8 and dy -300 give
        // -9, so the view starts scrolling before the real move.
        float slop = Math.signum(dy) * (ViewConfiguration.get(view.getContext()).getScaledTouchSlop() + 1);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves are 100,000 ms apart, so the measured speed is near zero and the lift does not
        // fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100_000, MotionEvent.ACTION_MOVE, x, y + slop, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200_000, MotionEvent.ACTION_MOVE, x, y + slop + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300_000, MotionEvent.ACTION_UP, x, y + slop + dy, 0));
        // Runs what the gesture posted on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int... ids) {
        return text(a.getWindow().getDecorView(), ids);
    }

    /** The texts of the views, joined by spaces. */
    public static String text(View v, int... ids) {
        // Each id must name a TextView; the texts are joined by single spaces in the order of ids.
        return Arrays.stream(ids).mapToObj(id -> ((TextView) v.findViewById(id)).getText()).collect(Collectors.joining(" "));
    }
}
