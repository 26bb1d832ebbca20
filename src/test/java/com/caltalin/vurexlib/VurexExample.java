/*
 * Runs one round trip on loopback: a TcpServer answers any read that mentions request_group_info
 * with a fixed two-name group list, and a TcpJsonClient sends that request and waits for one
 * handler call per name.
 */
package com.caltalin.vurexlib;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's example (README: mvn test -Dtest=VurexExample). */
@RunWith(RobolectricTestRunner.class)
public class VurexExample {

    @Test
    public void groupInfo() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves it
        // for the server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }

        TcpServer server = new TcpServer();
        server.startServer(port, new TcpServer.ReceiveEventHandler() {
            public void onReceived(SocketChannel client, ByteBuffer buf, int size) {
                byte[] bytes = new byte[size];
                buf.get(bytes);
                // The check looks at a single read, so the reply goes out only when the request
                // name arrives whole in one read.
                if (new String(bytes, StandardCharsets.UTF_8).contains("\"request_group_info\"")) {
                    String reply = "{\"header\":{\"name\":\"response_group_info\"},\"payload\":{\"group list\":[\"lobby\",\"garage\"]}}";
                    server.send(client, ByteBuffer.wrap(reply.getBytes(StandardCharsets.UTF_8)));
                }
            }

            public void onClientConnected(SocketChannel client) {
            }

            public void onClientDisconnected(SocketChannel client) {
            }
        });

        TcpJsonClient client = new TcpJsonClient();
        // The count of two matches the two names in the reply, one per handler call.
        CountDownLatch groups = new CountDownLatch(2);
        client.setGroupInfoResHandler(groupName -> {
            System.out.println("group: " + groupName);
            groups.countDown();
        });
        client.connect("127.0.0.1", (short) port, 2000);
        client.sendGroupInfoRequest();
        // await's result is ignored, so a missing reply delays the example by five seconds rather
        // than failing it.
        groups.await(5, TimeUnit.SECONDS);

        client.close();
        server.stopServer();
    }
}
