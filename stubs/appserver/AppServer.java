/*
 * Stand-in for the app's server that TwillioWorker talks to, on a free loopback port of this
 * machine. It creates a room and an access token for an appointment, and records the rooms whose
 * caller connected, the call ends with their room data and the uploaded logs with their
 * reference id. A run or a test starts it and points the worker's address setting at url().
 */
package appserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final AtomicInteger roomCount = new AtomicInteger();
    /** The latest room made for each appointment. */
    public final Map<String, String> roomsByAppointment = new ConcurrentHashMap<>();
    public final List<String> connectedRooms = new CopyOnWriteArrayList<>();
    public final List<Map<?, ?>> callEnds = new CopyOnWriteArrayList<>();
    public final List<Map<?, ?>> uploadedLogs = new CopyOnWriteArrayList<>();

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/create_room", exchange -> {
            Object appointmentId = body(exchange).get("appointmentId");
            if (appointmentId == null || appointmentId.toString().isEmpty()) {
                answer(exchange, 400, "appointmentId is required");
                return;
            }
            String roomId = "appointment-" + appointmentId + "-room-" + roomCount.incrementAndGet();
            roomsByAppointment.put(appointmentId.toString(), roomId);
            answer(exchange, 200, GSON.toJson(Map.of("roomId", roomId,
                    "token", accessToken("caller-" + appointmentId, roomId))));
        });
        server.createContext("/room_connected", exchange -> {
            Object roomId = body(exchange).get("roomId");
            if (roomId == null) {
                answer(exchange, 400, "roomId is required");
            } else {
                connectedRooms.add(roomId.toString());
                answer(exchange, 200, "{}");
            }
        });
        server.createContext("/call_end", exchange -> {
            callEnds.add(body(exchange));
            answer(exchange, 200, "{}");
        });
        server.createContext("/upload_logs", exchange -> {
            uploadedLogs.add(body(exchange));
            answer(exchange, 200, "{}");
        });
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A token for identity in roomName, shaped as an access token: header.payload.signature. */
    public String accessToken(String identity, String roomName) {
        Map<String, Object> payload = Map.of("grants", Map.of("identity", identity, "video", Map.of("room", roomName)));
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static Map<?, ?> body(HttpExchange exchange) throws IOException {
        Map<?, ?> body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        return body != null ? body : Map.of();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
