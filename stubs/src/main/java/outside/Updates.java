// Stand-in of the update server (see the class comment).
package outside;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for the update server. The newest jar (by time) named &lt;name&gt;-&lt;version&gt;.jar in the folder
 * given on the command line is the latest release: GET /update/latest → {"version":"…","oneBoot":true},
 * GET /update/jar → that jar. 404 while the folder holds none.
 */
final class Updates {

    private Updates() {}

    static void install(HttpServer http, File dir) {
        http.createContext("/update/latest", ex -> {
            File jar = newest(dir);
            if (jar == null) { Services.json(ex, 404, "{\"error\":\"no_release\"}"); return; }
            String n = jar.getName();
            Services.json(ex, 200, "{\"version\":" + Json.q(n.substring(n.lastIndexOf('-') + 1, n.length() - 4)) + ",\"oneBoot\":true}");
        });
        http.createContext("/update/jar", ex -> {
            File jar = newest(dir);
            if (jar == null) Services.json(ex, 404, "{\"error\":\"no_release\"}");
            else Services.send(ex, 200, "application/java-archive", Files.readAllBytes(jar.toPath()));
        });
    }

    private static File newest(File dir) {
        File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar") && n.contains("-"));
        return jars == null ? null : Arrays.stream(jars).max(Comparator.comparingLong(File::lastModified)).orElse(null);
    }
}
