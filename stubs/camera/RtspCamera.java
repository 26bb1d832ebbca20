/*
 * RTSP camera stand-in (a device): a plain stand-in for the network cameras whose rtsp:// URLs the
 * app saves. It answers each DESCRIBE with a short SDP and streams nothing.
 *
 *   java stubs/camera/RtspCamera.java PORT [SECONDS] [USER:PASSWORD]
 *
 * Listens on loopback (PORT 0 takes a free port; the first line printed names it). For each
 * connection it reads one request up to its blank line. When USER:PASSWORD is given and the
 * request's Authorization doesn't carry it, it answers 401 with WWW-Authenticate and closes;
 * otherwise 200 with the SDP (a=x-dimensions:640,480) and keeps the connection open, closing it
 * after SECONDS when given.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RtspCamera {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String credentials = args.length > 2 ? args[2] : null;

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("camera listening on rtsp://127.0.0.1:" + server.getLocalPort() + "/stream");
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client, seconds, credentials)).start();
        }
    }

    static void serve(Socket client, int seconds, String credentials) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String line, cseq = "0", authorization = null;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("CSeq")) {
                        cseq = value;
                    } else if (name.equalsIgnoreCase("Authorization")) {
                        authorization = value;
                    }
                }
            }
            if (line == null) {
                return;
            }

            OutputStream out = socket.getOutputStream();
            if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
                out.write(("RTSP/1.0 401 Unauthorized\r\nCSeq: " + cseq
                        + "\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                System.out.println("401 for " + socket.getRemoteSocketAddress());
                return;
            }

            String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=camera\r\nm=video 0 RTP/AVP 96\r\na=x-dimensions:640,480\r\n";
            out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Type: application/sdp\r\nContent-Length: "
                    + sdp.length() + "\r\n\r\n" + sdp).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            System.out.println("streaming to " + socket.getRemoteSocketAddress());

            // open until the client closes, or until SECONDS have passed
            socket.setSoTimeout(seconds * 1000);
            try {
                while (in.read() >= 0) {
                }
            } catch (SocketTimeoutException e) {
                System.out.println("stream ended after " + seconds + " s");
            }
        } catch (IOException e) {
            System.out.println(e);
        }
    }
}
