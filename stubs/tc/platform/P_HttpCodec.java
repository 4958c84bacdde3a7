package tc.platform;

import cn.com.agree.afa.svc.javaengine.TCResult;
import cn.com.agree.afa.svc.javaengine.context.JavaDict;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the AFA platform's component P_HttpCodec: packs an HTTP/1.1 response.
 * Where statusMsg is null it gives the reason phrase of 200, the one status the trade sends, and none to others.
 */
public class P_HttpCodec {
    public static TCResult packResponse(String statusCode, JavaDict header, String body, String charset, String statusMsg) {
        byte[] content = (body == null ? "" : body).getBytes(Charset.forName(charset));
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(statusCode).append(' ')
            .append(statusMsg != null ? statusMsg : "200".equals(statusCode) ? "OK" : "").append("\r\n");
        for (Map.Entry<Object, Object> entry : header.entrySet()) {
            head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(content.length).append("\r\n\r\n");
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        byte[] headBytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
        packet.write(headBytes, 0, headBytes.length);
        packet.write(content, 0, content.length);
        return new TCResult(1, null, null, Collections.singletonList(packet.toByteArray()));
    }
}
