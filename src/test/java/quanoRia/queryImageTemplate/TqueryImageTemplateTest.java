/*
 * Runs TqueryImageTemplate the way the platform would and checks the HTTP packet it leaves in
 * __RSP__ under __SNDPCK__. One test pushes images into a live registry through push and send and
 * expects them in the JSON body. The other points the trade at a closed port and expects an empty
 * 200 answer. Each test sets image.registry before it runs, because the trade reads the registry
 * from that property.
 */
package quanoRia.queryImageTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.agree.afa.svc.javaengine.EndNode;
import cn.com.agree.afa.svc.javaengine.context.JavaDict;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The trade as the platform runs it, against the Docker registry at image.registry (default 127.0.0.1:5000). */
public class TqueryImageTemplateTest {
    /**
     * The property, when given, also names the registry that push writes to.
     */
    private static final String REGISTRY = System.getProperty("image.registry", "http://127.0.0.1:5000");

    @Test
    public void answersWithTheRegistrysImages() throws Exception {
        // The test needs a running registry at REGISTRY in which afa/base has no tags besides 1.0
        // and 2.0, because the assertion on that tag set is exact; other repositories are ignored.
        push("afa/base", "1.0");
        push("afa/base", "2.0");
        push("afa/query", "latest");
        System.setProperty("image.registry", REGISTRY);
        JavaDict __RSP__ = new JavaDict();

        assertEquals(EndNode.NORMAL_END, new TqueryImageTemplate(new JavaDict(), __RSP__).execute());

        // The packet is split at the first blank line only. packet[0] is then the head without its
        // final CRLF pair, so it ends with the Content-Length value, and packet[1] is the whole
        // body, whose UTF-8 byte count that value must equal.
        String[] packet = new String((byte[]) __RSP__.getItem("__SNDPCK__"), StandardCharsets.UTF_8).split("\r\n\r\n", 2);
        assertTrue(packet[0], packet[0].startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(packet[0], packet[0].contains("\r\ncontent-type: application/json\r\n"));
        assertTrue(packet[0], packet[0].endsWith("\r\nContent-Length: " + packet[1].getBytes(StandardCharsets.UTF_8).length));
        Map<String, Set<String>> tags = new HashMap<>();
        for (JsonElement image : JsonParser.parseString(packet[1]).getAsJsonObject().getAsJsonArray("images")) {
            Set<String> imageTags = new HashSet<>();
            image.getAsJsonObject().getAsJsonArray("tags").forEach(tag -> imageTags.add(tag.getAsString()));
            tags.put(image.getAsJsonObject().get("name").getAsString(), imageTags);
        }
        assertEquals(new HashSet<>(Arrays.asList("1.0", "2.0")), tags.get("afa/base"));
        assertEquals(Collections.singleton("latest"), tags.get("afa/query"));
    }

    @Test
    public void answersEmptyWhenTheRegistryIsDown() throws Exception {
        int port;
        // Binding port 0 takes a free port from the system, and closing the socket leaves no
        // server there, so the trade's registry calls cannot connect.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        System.setProperty("image.registry", "http://127.0.0.1:" + port);
        JavaDict __RSP__ = new JavaDict();

        assertEquals(EndNode.NORMAL_END, new TqueryImageTemplate(new JavaDict(), __RSP__).execute());

        assertFalse(__RSP__.containsKey("jsonStr"));
        String packet = new String((byte[]) __RSP__.getItem("__SNDPCK__"), StandardCharsets.UTF_8);
        assertTrue(packet, packet.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(packet, packet.endsWith("\r\nContent-Length: 0\r\n\r\n"));
    }

    /** Pushes an image with no layers through the registry's API: its config blob, then its schema 2 manifest. */
    private static void push(String name, String tag) throws Exception {
        // The tag is put into the config so that each tag gets different bytes and a different
        // digest. The digest is "sha256:" followed by 64 lowercase hex digits, two per byte.
        byte[] config = ("{\"architecture\":\"amd64\",\"os\":\"linux\",\"tag\":\"" + tag + "\"}").getBytes(StandardCharsets.UTF_8);
        StringBuilder digest = new StringBuilder("sha256:");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(config)) {
            digest.append(String.format("%02x", b));
        }
        URL uploads = new URL(REGISTRY + "/v2/" + name + "/blobs/uploads/");
        String location = send("POST", uploads, null, new byte[0], 202).getHeaderField("Location");
        // Location may be relative, so it is resolved against the uploads URL. The digest is
        // appended with & or ?, depending on whether Location already has a query, and this PUT
        // completes the upload in one request.
        URL upload = new URL(uploads, location + (location.contains("?") ? "&" : "?") + "digest=" + digest);
        send("PUT", upload, "application/octet-stream", config, 201);
        String manifest = "{\"schemaVersion\":2,\"mediaType\":\"application/vnd.docker.distribution.manifest.v2+json\","
            + "\"config\":{\"mediaType\":\"application/vnd.docker.container.image.v1+json\",\"size\":" + config.length
            + ",\"digest\":\"" + digest + "\"},\"layers\":[]}";
        send("PUT", new URL(REGISTRY + "/v2/" + name + "/manifests/" + tag),
            "application/vnd.docker.distribution.manifest.v2+json", manifest.getBytes(StandardCharsets.UTF_8), 201);
    }

    /**
     * Always writes a body, empty for the POST, and fails the test unless the status matches. It
     * returns the connection so that push can read the Location header.
     */
    private static HttpURLConnection send(String method, URL url, String contentType, byte[] body, int expected) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(method + " " + url, expected, connection.getResponseCode());
        return connection;
    }
}
