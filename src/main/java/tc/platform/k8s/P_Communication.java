/*
 * Lists a Docker registry's repositories with their tags as one JSON string in a TCResult.
 * P_getImagesInfo fetches the catalog, then each repository's tag list, all through get, so N
 * repositories cost N+1 sequential GET requests.
 */
package tc.platform.k8s;

import cn.com.agree.afa.svc.javaengine.TCResult;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class P_Communication {
    /**
     * 获取镜像信息: every repository of the Docker registry at the system property image.registry, with its tags,
     * read through the registry's HTTP API V2, as the one output parameter {"images":[{"name":..,"tags":[..]}]}.
     */
    public static TCResult P_getImagesInfo() {
        // If the property is unset, the URLs begin with "null/v2", which URL rejects with a
        // MalformedURLException; that is an IOException, so the failure result below is returned.
        String registry = System.getProperty("image.registry");
        try {
            JsonArray images = new JsonArray();
            for (JsonElement name : get(registry + "/v2/_catalog").getAsJsonArray("repositories")) {
                JsonObject image = new JsonObject();
                image.add("name", name);
                image.add("tags", get(registry + "/v2/" + name.getAsString() + "/tags/list").get("tags"));
                images.add(image);
            }
            JsonObject result = new JsonObject();
            result.add("images", images);
            // The one output parameter is the serialized string, for example
            // {"images":[{"name":"afa/base","tags":["1.0","2.0"]}]}, with each tags element copied
            // as the registry sent it.
            return new TCResult(1, null, null, Collections.singletonList(result.toString()));
        } catch (IOException e) {
            // HTTP error statuses also end here, because getInputStream throws an IOException for
            // them.
            return new TCResult(0, "ACMP0E001", "镜像仓库访问失败 " + registry + ": " + e, null);
        }
    }

    private static JsonObject get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }
}
