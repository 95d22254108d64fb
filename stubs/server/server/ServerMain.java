/*
 * Starts the stand-ins for the app's servers on this machine: the HTTP API (ApiServer, default port 8080) and the
 * socket.io race server (RaceServer, default port 8222, the app's MHttpUrl.SOCKET_PORT), sharing one State seeded
 * from stubs/server/seed.json (or the system property treadmill.seed).
 * Run: java server.ServerMain [httpPort [socketPort]] (on 127.0.0.1); or ServerMain.start / stop from the same JVM.
 */
package server;

import java.io.IOException;

public class ServerMain {

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8222;
        start("127.0.0.1", httpPort, socketPort);
        Thread.currentThread().join();
    }

    public static synchronized void start(String host, int httpPort, int socketPort) throws IOException {
        State.load(System.getProperty("treadmill.seed", State.SEED), host, httpPort);
        ApiServer.start(host, httpPort);
        RaceServer.start(host, socketPort);
        System.out.println("HTTP API listening on http://" + host + ":" + httpPort
                + ", race server (socket.io) on http://" + host + ":" + socketPort);
    }

    public static synchronized void stop() {
        ApiServer.stop();
        RaceServer.stop();
    }
}
