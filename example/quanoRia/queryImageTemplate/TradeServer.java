package quanoRia.queryImageTemplate;

import cn.com.agree.afa.svc.javaengine.context.JavaDict;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Example: does the AFA platform's part of serving the trade over HTTP. For each caller on 127.0.0.1 it reads the
 * request's head, runs the trade with new __REQ__ and __RSP__, and writes back the trade's __SNDPCK__.
 */
public class TradeServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("server.port", 8080);
        // Binds only to the loopback address with a backlog of 50, so only callers on this machine
        // reach the trade.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("queryImageTemplate listening on http://127.0.0.1:" + port + "/");
            while (true) {
                try (Socket socket = server.accept()) {
                    // ISO-8859-1 maps every byte to one char, so any request head decodes without
                    // error.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads only up to the blank line that ends the head; the request is not
                    // otherwise used.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        continue;
                    }
                    // New dictionaries for each connection, so nothing from one request reaches
                    // the next.
                    JavaDict __REQ__ = new JavaDict();
                    JavaDict __RSP__ = new JavaDict();
                    new TqueryImageTemplate(__REQ__, __RSP__).execute();
                    // The socket closes when this block ends, so each connection gets exactly one
                    // response.
                    socket.getOutputStream().write((byte[]) __RSP__.getItem("__SNDPCK__"));
                }
            }
        }
    }
}
