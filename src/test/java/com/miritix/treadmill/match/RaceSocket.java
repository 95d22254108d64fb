package com.miritix.treadmill.match;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miritix.treadmill.pub.connect.MHttpUrl;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' race server: socket.io (netty-socketio) at MHttpUrl.SOCKET_ADDRESS:SOCKET_PORT. It
 * records each connection and each event the app emits, and sends what the test says.
 */
class RaceSocket {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** "connect", or the event's name, a space and its data as JSON text. */
    final List<String> heard = new CopyOnWriteArrayList<>();
    private final SocketIOServer server;

    RaceSocket() {
        Configuration config = new Configuration();
        config.setHostname(URI.create(MHttpUrl.SOCKET_ADDRESS).getHost());
        config.setPort(MHttpUrl.SOCKET_PORT);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> heard.add("connect"));
        for (String event : new String[]{"join", "kickout", "leave", "datasave"}) {
            server.addEventListener(event, Object.class,
                    (client, data, ack) -> heard.add(event + " " + JSON.writeValueAsString(data)));
        }
        server.start();
    }

    /** Sends the event to every client, its data given as JSON text. */
    void send(String event, String json) throws IOException {
        server.getBroadcastOperations().sendEvent(event, JSON.readValue(json.replace('\'', '"'), Object.class));
    }

    /** The data of the last such event heard, or null. */
    String last(String event) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).startsWith(event)) {
                return heard.get(i).substring(event.length()).trim();
            }
        }
        return null;
    }

    void stop() {
        server.stop();
    }
}
