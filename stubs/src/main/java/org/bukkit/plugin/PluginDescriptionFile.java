// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** What a plug-in's {@code plugin.yml} says about it (its top-level {@code key: value} lines). */
public final class PluginDescriptionFile {
    private final Map<String, String> values = new HashMap<>();

    public PluginDescriptionFile(InputStream yml) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(yml, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith(" ") || line.startsWith("#")) continue;
                int c = line.indexOf(':');
                if (c <= 0) continue;
                String v = line.substring(c + 1).trim();
                if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\"")))
                    v = v.substring(1, v.length() - 1);
                values.put(line.substring(0, c).trim(), v);
            }
        }
        // Only the name is required here, and a missing one gives IOException; Bukkit requires
        // name, version and main and throws InvalidDescriptionException.
        if (!values.containsKey("name")) throw new IOException("plugin.yml has no name");
    }

    public String getName() { return values.get("name"); }
    public String getVersion() { return values.get("version"); }
    public String getMain() { return values.get("main"); }
}
