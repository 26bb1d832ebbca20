/*
 * Starts the RTSP camera script as a child Java process on a free port, reads its first printed
 * line to learn the stream URL, then drains the rest of its output on a background thread. Callers
 * use url while it runs; close destroys the process.
 */
package com.galmenia.dxplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the RTSP camera stand-in of stubs/camera as a process on a free loopback port. */
public class Camera implements AutoCloseable {
    public final String url;
    private final Process process;

    /** args: [SECONDS] [USER:PASSWORD], as the camera takes them */
    public Camera(String... args) throws IOException {
        // The java launcher of the running JVM runs the source file directly; port 0 asks the
        // camera for a free port.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/camera/RtspCamera.java", "0"));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        url = line.substring(line.indexOf("rtsp://"));
        // Reading out the remaining output keeps the child from blocking on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (IOException e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
