/*
 * Drives a TcpJsonClient against a TcpServer on loopback. Setup starts the server on a free port,
 * connects the client, keeps the server's channel for that client as peer, and turns every client
 * handler call into a line in atClient while each server read lands in atServer. Tests then write
 * raw JSON from the server side and check which handler calls follow and in what order, covering
 * framing across reads, escaped braces, split UTF-8, port release, checkalive and closing. The
 * queues are filled on network threads and drained with timed polls, so a missing callback fails
 * instead of hanging.
 */
package com.caltalin.vurexlib;

import static com.galmenia.dxplayer.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpJsonClientTest {
    TcpServer server = new TcpServer();
    TcpJsonClient client = new TcpJsonClient();
    final BlockingQueue<SocketChannel> connected = new LinkedBlockingQueue<>();
    final BlockingQueue<String> atServer = new LinkedBlockingQueue<>();
    final BlockingQueue<String> atClient = new LinkedBlockingQueue<>();
    SocketChannel peer;
    int port;

    @Before
    public void connect() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed at once so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Each server read becomes one string in atServer, so tests see writes as they were read,
        // not as whole messages.
        assertTrue(server.startServer(port, new TcpServer.ReceiveEventHandler() {
            public void onReceived(SocketChannel client, ByteBuffer buf, int size) {
                byte[] bytes = new byte[size];
                buf.get(bytes);
                atServer.add(new String(bytes, StandardCharsets.UTF_8));
            }

            public void onClientConnected(SocketChannel client) {
                connected.add(client);
            }

            public void onClientDisconnected(SocketChannel client) {
            }
        }));
        assertTrue(client.connect("127.0.0.1", (short) port, 2000));
        // peer is the server's own channel to this client, the one answer writes to and later
        // tests watch.
        peer = connected.poll(5, TimeUnit.SECONDS);
        // Each handler renders its arguments as one prefixed line, so tests check content and
        // order with plain string equality.
        client.setLoginResHandler(result -> atClient.add("login " + result));
        client.setGroupInfoResHandler(group -> atClient.add("group " + group));
        client.setDeviceInfoResHandler(device -> atClient.add("device " + device));
        client.setSessionInfoResHandler((name, type, vPort, vSession, aSession, aPort) ->
                atClient.add("session " + name + "," + type + "," + vPort + "," + vSession + "," + aSession + "," + aPort));
        client.setClosedHandler(() -> atClient.add("closed"));
    }

    @After
    public void stop() {
        client.close();
        server.stopServer();
    }

    void answer(String text) {
        assertTrue(server.send(peer, ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * The payload is pasted in as raw JSON: response("response_login", "{\"result\":\"ok\"}")
     * gives {"header":{"name":"response_login","sender":"server"},"payload":{"result":"ok"}}.
     */
    static String response(String name, String payload) {
        return "{\"header\":{\"name\":\"" + name + "\",\"sender\":\"server\"},\"payload\":" + payload + "}";
    }

    String next(BlockingQueue<String> queue) throws InterruptedException {
        // Returns null after five seconds, so a missing message fails the assert instead of
        // hanging the test.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void requestsReachTheServerAndResponsesReachTheirHandlers() throws Exception {
        assertTrue(client.sendGroupInfoRequest());
        JSONObject request = new JSONObject(next(atServer));
        assertEquals("request_group_info", request.getJSONObject("header").getString("name"));
        assertEquals("mobile-client", request.getJSONObject("header").getString("sender"));
        assertEquals(0, request.getJSONObject("payload").length());

        // One group handler call per list entry, in list order.
        answer(response("response_group_info", "{\"group list\":[\"lobby\",\"garage\"]}"));
        assertEquals("group lobby", next(atClient));
        assertEquals("group garage", next(atClient));

        answer(response("response_device_info", "{\"device list\":[{\"device type\":\"camera\",\"device name\":\"cam1\","
                + "\"ip address\":\"127.0.0.1\",\"port\":80,\"group name\":\"lobby\",\"username\":\"u\",\"password\":\"p\","
                + "\"live\":1,\"record\":0,\"session\":[{\"stream\":1,\"port\":8554,\"session\":\"live\","
                + "\"server session\":\"audio\",\"server port\":9000}]}]}"));
        // The device line holds type, name, address, port, group, username, password, live and
        // record in that order; the session entry then gives one call mapping stream 1 to type,
        // 8554 to vPort, "live" to vSession, "audio" to aSession and 9000 to aPort.
        assertEquals("device camera,cam1,127.0.0.1,80,lobby,u,p,1,0", next(atClient));
        assertEquals("session cam1,1,8554,live,audio,9000", next(atClient));

        answer(response("response_login", "{\"result\":\"ok\"}"));
        assertEquals("login ok", next(atClient));
    }

    @Test
    public void anObjectSplitOverTwoWritesAndTwoObjectsInOneAreEachDispatchedOnce() throws Exception {
        String login = response("response_login", "{\"result\":\"split\"}");
        // The first 20 characters end inside the name value, at {"header":{"name":"r, and the
        // pause makes the rest a separate read, so exactly one dispatch must follow the second
        // part.
        answer(login.substring(0, 20));
        Thread.sleep(200);
        answer(login.substring(20));
        assertEquals("login split", next(atClient));

        // Two objects in one write must give two calls, and the 300 ms poll then checks that no
        // third follows.
        answer(response("response_login", "{\"result\":\"a\"}") + "\n" + response("response_login", "{\"result\":\"b\"}"));
        assertEquals("login a", next(atClient));
        assertEquals("login b", next(atClient));
        assertNull(atClient.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aBraceAfterAnEscapedQuoteInsideAStringIsNotCounted() throws Exception {
        // The group name is a quote then a brace; counting that brace would leave the first object
        // open and swallow the login response written right after it.
        answer(response("response_group_info", "{\"group list\":[\"\\\"{\"]}") + response("response_login", "{\"result\":\"ok\"}"));
        assertEquals("group \"{", next(atClient));
        assertEquals("login ok", next(atClient));
    }

    @Test
    public void aCharacterSplitAcrossReadsIsDecodedWholeAndDispatchingGoesOn() throws Exception {
        String group = response("response_group_info", "{\"group list\":[\"주차장\"]}");
        byte[] bytes = group.getBytes(StandardCharsets.UTF_8);
        // The split falls one byte into the first non-ASCII character, so the first read ends
        // partway through its UTF-8 bytes.
        int split = group.substring(0, group.indexOf('주')).getBytes(StandardCharsets.UTF_8).length + 1;
        assertTrue(server.send(peer, ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, split))));
        Thread.sleep(200);
        assertTrue(server.send(peer, ByteBuffer.wrap(Arrays.copyOfRange(bytes, split, bytes.length))));
        assertEquals("group 주차장", next(atClient));

        answer(response("response_login", "{\"result\":\"ok\"}"));
        assertEquals("login ok", next(atClient));
    }

    @Test
    public void aServerThatFailedToStartOrStoppedLetsItsPortGo() throws Exception {
        TcpServer other = new TcpServer();
        // server already holds port, so this start fails; the same object then starting on port 0
        // shows the failure left it usable.
        assertFalse(other.startServer(port, null));
        assertTrue(other.startServer(0, null));
        other.stopServer();

        // Once stopped, the first server's port is free for a new one.
        server.stopServer();
        TcpServer again = new TcpServer();
        assertTrue(again.startServer(port, null));
        again.stopServer();
    }

    @Test
    public void aLeavingClientIsClosedAndStopServerEndsWhileAPeerKeepsItsSideOpen() throws Exception {
        client.close();
        // Closing the client must make the server close its side of that connection.
        waitFor(() -> !peer.isOpen(), 5000);

        try (Socket idle = new Socket("127.0.0.1", port)) {
            SocketChannel held = connected.poll(5, TimeUnit.SECONDS);
            // stopServer runs on its own thread so that, if it hung on the idle socket, the test
            // fails after 10 seconds instead of blocking.
            Thread stopping = new Thread(server::stopServer);
            stopping.start();
            stopping.join(10000);
            assertFalse(stopping.isAlive());
            assertFalse(held.isOpen());
        }
    }

    @Test
    public void aHandlerThatThrowsOnceLeavesTheServerServing() throws Exception {
        TcpServer other = new TcpServer();
        AtomicInteger connects = new AtomicInteger();
        assertTrue(other.startServer(0, new TcpServer.ReceiveEventHandler() {
            public void onReceived(SocketChannel client, ByteBuffer buf, int size) {
                atServer.add(new String(buf.array(), 0, size, StandardCharsets.UTF_8));
            }

            public void onClientConnected(SocketChannel client) {
                // Only the first connection's handler throws; the second client's bytes arriving
                // shows the server went on serving.
                if (connects.getAndIncrement() == 0) {
                    throw new IllegalStateException("first client refused by its handler");
                }
            }

            public void onClientDisconnected(SocketChannel client) {
            }
        }));
        // mChannel is reachable from the same package and gives the port the system chose for port
        // 0.
        int otherPort = other.mChannel.socket().getLocalPort();
        try (Socket first = new Socket("127.0.0.1", otherPort); Socket second = new Socket("127.0.0.1", otherPort)) {
            second.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
            assertEquals("hello", next(atServer));
        }
        finally {
            other.stopServer();
        }
    }

    @Test
    public void checkaliveIsSentWhenEnabled() throws Exception {
        client.setSendCheckAliveEnable(true);
        // No sleep is needed: the 5-second poll passes only if the first checkalive goes out
        // within that time.
        JSONObject message = new JSONObject(next(atServer));
        assertEquals("checkalive", message.getJSONObject("header").getString("name"));
    }

    @Test
    public void theClosedHandlerFiresWhenTheServerStops() throws Exception {
        // Stopping the server ends the connection, which must reach the closed handler and leave
        // isConnected false.
        server.stopServer();
        assertEquals("closed", next(atClient));
        assertTrue(!client.isConnected());
    }
}
