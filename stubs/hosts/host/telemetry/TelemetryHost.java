package host.telemetry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the two services behind utm4j's analytics: the telemetry collector that
 * EventServiceImpl posts to, and the online-settings service that AnalysisCollector asks which
 * collectors to use. It listens over HTTP on 127.0.0.1 only; the app finds it through the system
 * properties utm4j.telemetry.baseurl ({@link #baseUrl()}) and utm4j.settings.url
 * ({@link #settingsUrl()}).
 * <ul>
 * <li>POST /api/SuiteMessage/AddSingleMessage with a JSON EventBundle body {subtitle, country, language,
 * phone_identity, content: [event, ...]}: keeps the body, in order of arrival ({@link #messages()}),
 * and answers the ResponseInfo the client reads: {"code": 0, "message": "OK", "data": the message's
 * number}. A body that is not a JSON object answers 400 with {"code": 400, "message": text}.</li>
 * <li>GET /api/setting/application: {"nero_utm_event": N}, N as set by {@link #setEventType(int)}
 * (0 unless set, which leaves every collector on; 1 asks for Firebase only, 2 for the telemetry
 * collector only).</li>
 * </ul>
 * Any other request answers 404.
 */
public class TelemetryHost {

    public static final String MESSAGE_PATH = "/api/SuiteMessage/AddSingleMessage";
    public static final String SETTINGS_PATH = "/api/setting/application";

    private static TelemetryHost sShared;

    private final HttpServer mServer;
    private final List<JsonObject> mMessages = new ArrayList<>();
    private volatile int mEventType;

    /**
     * Starts listening on 127.0.0.1 at the port (0 takes a free one).
     */
    public TelemetryHost(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The one stand-in of this process, started on a free port when first asked for.
     */
    public static synchronized TelemetryHost getInstance() {
        if (sShared == null) {
            try {
                sShared = new TelemetryHost(0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on 127.0.0.1", e);
            }
        }
        return sShared;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The collector's base URL, ending in "/" as Retrofit needs. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The full URL of the online settings. */
    public String settingsUrl() {
        return "http://127.0.0.1:" + getPort() + SETTINGS_PATH;
    }

    public void setEventType(int eventType) {
        mEventType = eventType;
    }

    /** Every message body received so far, oldest first. */
    public List<JsonObject> messages() {
        synchronized (mMessages) {
            return Collections.unmodifiableList(new ArrayList<>(mMessages));
        }
    }

    /**
     * Waits until at least count messages have arrived in all, or the time is up, and returns what
     * has arrived.
     */
    public List<JsonObject> awaitMessages(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (mMessages) {
            while (mMessages.size() < count && System.currentTimeMillis() < end) {
                mMessages.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return messages();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && MESSAGE_PATH.equals(path)) {
                receiveMessage(exchange);
            } else if ("GET".equals(method) && SETTINGS_PATH.equals(path)) {
                JsonObject settings = new JsonObject();
                settings.addProperty("nero_utm_event", mEventType);
                reply(exchange, 200, settings);
            } else {
                reply(exchange, 404, answer(404, "no such call: " + method + " " + path, null));
            }
        } finally {
            exchange.close();
        }
    }

    private void receiveMessage(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject message;
        try {
            message = JsonParser.parseString(body).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            reply(exchange, 400, answer(400, "not a JSON object: " + e.getMessage(), null));
            return;
        }
        int number;
        synchronized (mMessages) {
            mMessages.add(message);
            number = mMessages.size();
            mMessages.notifyAll();
        }
        reply(exchange, 200, answer(0, "OK", String.valueOf(number)));
    }

    private static JsonObject answer(int code, String message, String data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.addProperty("data", data);
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
