/*
 * Checks MSocketManager against a real ServerSocket owned by the test. setUp binds that socket
 * before the manager connects, waits for the manager's status 1, then accepts the manager's own
 * connection as the peer. The first test checks three things: posted messages reach the peer in
 * posting order, text written by the peer reaches the message listener, and heartbeats fire. The
 * second test checks that the peer hanging up is reported as status 0 once. Statuses, messages and
 * heartbeats arrive through queue- and latch-backed listeners, so the test thread can wait on each
 * with a timeout.
 */
package com.miritix.treadmill.pub.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The test plays the TCP server at the treadmill.tcp address, port 8222 (real sockets, real timers). */
@RunWith(RobolectricTestRunner.class)
public class MSocketManagerTest {
    private ServerSocket server;
    private Socket peer;
    private final MSocketManager manager = new MSocketManager();
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Counts down once per heartbeat; the first test needs two of them within its five-second
     * wait.
     */
    private final CountDownLatch hearts = new CountDownLatch(2);

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket();
        server.setReuseAddress(true);
        // setReuseAddress only takes effect if set before bind; it lets each test rebind port 8222
        // right after the previous test closed it.
        server.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("treadmill.tcp")), 8222));
        server.setSoTimeout(5000);
        manager.attach(RuntimeEnvironment.getApplication(), messages::add);
        manager.setConnectStatusListener(statuses::add);
        manager.setHeartListener(hearts::countDown);
        // Set through reflection before initSocket is called, so the shortened heartbeat period is
        // already in place when the connection starts.
        ReflectionHelpers.setField(manager, "heartTime", 100);
        // Posted before initSocket: the first test expects the peer to read exactly
        // "speed:5hello", so this message must never reach the socket.
        manager.post("dropped while not connected");
        manager.initSocket();
        assertEquals(Integer.valueOf(1), statuses.poll(5, TimeUnit.SECONDS));
        // the manager's own connection, not a race test's socket.io client retrying this port
        Socket own = ReflectionHelpers.getField(manager, "socket");
        // Other clients may be connecting to the same port, so connections are accepted and closed
        // until one comes from the manager socket's local port.
        while ((peer = server.accept()).getPort() != own.getLocalPort()) {
            peer.close();
        }
        peer.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        manager.closeSocket();
        peer.close();
        server.close();
    }

    @Test
    public void sendsQueuedMessagesInOrderReceivesTextBeatsAndCloses() throws Exception {
        // post(key, value) goes out as key:value, and messages follow each other with no
        // separator, as the expected string shows.
        manager.post("speed", "5");
        manager.post("hello");
        String expected = "speed:5hello";
        byte[] buf = new byte[64];
        int got = 0;
        InputStream in = peer.getInputStream();
        while (got < expected.length()) {
            // read may return fewer bytes than asked, so the loop keeps reading until all 12 bytes
            // of "speed:5hello" are in the buffer.
            got += in.read(buf, got, buf.length - got);
        }
        assertEquals(expected, new String(buf, 0, got, StandardCharsets.UTF_8));

        peer.getOutputStream().write("run:1".getBytes(StandardCharsets.UTF_8));
        assertEquals("run:1", messages.poll(5, TimeUnit.SECONDS));
        assertTrue(hearts.await(5, TimeUnit.SECONDS));

        // the read loop ends either way; status 0 comes only when it was waiting in a read (see the next test)
        manager.closeSocket();
        // -1 means end of stream, which shows the manager closed its end of the connection.
        assertEquals(-1, in.read());
    }

    @Test
    public void serverHangingUpIsReportedAsDisconnected() throws Exception {
        peer.close();
        assertEquals(Integer.valueOf(0), statuses.poll(5, TimeUnit.SECONDS));
        // No second status within 300 ms shows that the hang-up is reported only once.
        assertNull(statuses.poll(300, TimeUnit.MILLISECONDS));
    }
}
