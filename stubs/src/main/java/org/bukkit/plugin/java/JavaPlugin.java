// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The base of a plug-in. A new instance belongs to the current {@link Bukkit#getServer() server}, reads its
 * description from the {@code plugin.yml} on its class path and keeps its files in {@code plugins/<name>/}.
 */
public abstract class JavaPlugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;

    protected JavaPlugin() {
        server = Bukkit.getServer();
        try (InputStream yml = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (yml == null) throw new IllegalStateException("plugin.yml is not on the class path");
            description = new PluginDescriptionFile(yml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataFolder = new File(new File(server.getWorldContainer(), "plugins"), description.getName());
        logger = Server.logger(description.getName());
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public String getName() { return description.getName(); }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
}
