package com.solrazo.ncx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the web service stand-in (stubs/ws-server.js) once per test JVM on a free loopback port,
 * points the app at it through the ncx.ws.url setting, and keeps the lines it logs.
 */
public final class WsStub {

    private static final List<String> log = new ArrayList<String>();
    private static String url;

    private WsStub() {}

    public static synchronized String start() throws IOException {
        if (url == null) {
            File script = new File(System.getProperty("user.dir"), "stubs/ws-server.js");
            final Process server = new ProcessBuilder("node", script.getPath(), "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String first = out.readLine();
            if (first == null || !first.contains("http://")) {
                throw new IOException("ws-server did not start: " + first);
            }
            url = first.substring(first.indexOf("http://")).trim();
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (log) {
                            log.add(line);
                        }
                    }
                } catch (IOException ignored) {
                    // the server has stopped
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
        System.setProperty("ncx.ws.url", url);
        return url;
    }

    /** The lines the server logged so far that contain the given text. */
    public static List<String> logLines(String text) {
        List<String> lines = new ArrayList<String>();
        synchronized (log) {
            for (String line : log) {
                if (line.contains(text)) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }
}
