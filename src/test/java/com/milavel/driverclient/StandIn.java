package com.milavel.driverclient;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in servers of stubs/servers, started once per test JVM on loopback, with their control
 * endpoint: events to send, and what each driver sent.
 */
public class StandIn {
    private static StandIn instance;
    private static final ObjectMapper JSON = new ObjectMapper();

    public final int catalogPort;
    public final int dispatchPort;
    private final int controlPort;

    private StandIn(String ports) {
        String[] parts = ports.split(" ");
        catalogPort = Integer.parseInt(parts[0].split("=")[1]);
        dispatchPort = Integer.parseInt(parts[1].split("=")[1]);
        controlPort = Integer.parseInt(parts[2].split("=")[1]);
    }

    public static synchronized StandIn get() throws Exception {
        if (instance == null) {
            final Process process = new ProcessBuilder("python3", "stubs/servers/stand_in.py")
                    .redirectError(ProcessBuilder.Redirect.appendTo(new java.io.File("target/stand-in.log"))).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            instance = new StandIn(out.readLine());
            System.setProperty("catalog.url", "http://127.0.0.1:" + instance.catalogPort + "/servers.json");
        }
        return instance;
    }

    /** Drops every connection and reloads the stand-in's data, so each test starts afresh. */
    public void reset() throws Exception {
        post("/reset", "");
    }

    /** Makes the catalog answer, or drop its requests unanswered. */
    public void catalogUp(boolean up) throws Exception {
        post("/catalog", "{\"up\":" + up + "}");
    }

    /** Sends an event; single quotes in the JSON stand for double ones. */
    public JsonNode event(String json) throws Exception {
        return post("/event", json);
    }

    private JsonNode post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + controlPort + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        return JSON.readTree(c.getInputStream());
    }

    public JsonNode log(String driver) throws Exception {
        return JSON.readTree(new URL("http://127.0.0.1:" + controlPort + "/log?driver=" + driver).openStream());
    }

    public JsonNode state() throws Exception {
        return JSON.readTree(new URL("http://127.0.0.1:" + controlPort + "/state").openStream());
    }
}
