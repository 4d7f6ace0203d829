// Stand-in of the Minecraft server that hosts the plug-in: one short example that does the host's part
// (a server with one world, the plug-in loaded from its jar, one player, the tick loop, a console) and no more.
package host;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@code java -jar quest-host.jar <plug-in jar>}: starts the stand-in server in the working folder with the
 * world {@code world} (seed from {@code EQ_SEED}, default 20261001), loads the plug-in named by the jar's
 * {@code plugin.yml}, joins the player {@code Steve} and runs the tick loop. Console lines: a plain line is
 * Steve's chat; {@code /place x y z MATERIAL}, {@code /break x y z}, {@code /click x y z} (right-click a block),
 * {@code /use NAME} (right-click the nearest entity of that type or name), {@code /hold MATERIAL}, {@code /sneak}
 * (crouch or stand up); {@code stop}
 * disables the plug-in and exits.
 */
public final class Host {
    public final Server server;
    public final World world;
    public final JavaPlugin plugin;
    public final Player player;

    private Host(Server server, World world, JavaPlugin plugin, Player player) {
        this.server = server;
        this.world = world;
        this.plugin = plugin;
        this.player = player;
    }

    /** Makes the server and world, creates the plug-in whose jar (plugin.yml) the loader holds, enables it, joins Steve. */
    public static Host start(File folder, ClassLoader loader, long seed) throws Exception {
        Server server = new Server(folder);
        World world = server.createWorld("world", seed);
        PluginDescriptionFile yml;
        try (var in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml in the plug-in jar");
            yml = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.onLoad();
        plugin.onEnable();
        Player player = server.addPlayer("Steve");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        return new Host(server, world, plugin, player);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar quest-host.jar <plug-in jar>");
            System.exit(2);
        }
        String s = System.getenv("EQ_SEED");
        long seed = s == null || s.isBlank() ? 20261001L : Long.parseLong(s.trim());
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Host.class.getClassLoader());
        Host host = start(new File("."), loader, seed);
        Thread console = new Thread(host::console, "console");
        console.setDaemon(true);
        console.start();
        host.server.run();
        host.server.getPluginManager().disablePlugin(host.plugin);
        System.exit(0);
    }

    /** Reads console lines until {@code stop}; at the end of input (no console) the server keeps running. */
    private void console() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String read; (read = in.readLine()) != null; ) {
                String line = read.strip();
                if (line.equals("stop")) {
                    server.shutdown();
                    return;
                }
                if (line.isEmpty()) continue;
                if (!line.startsWith("/")) {
                    server.getPluginManager().callEvent(new AsyncChatEvent(player, Component.text(line)));
                    continue;
                }
                String[] a = line.substring(1).split("\\s+");
                server.getScheduler().runTask(plugin, () -> {
                    try {
                        command(a);
                    } catch (RuntimeException e) {
                        System.out.println("[host] " + line + ": " + e);
                    }
                });
            }
        } catch (Exception e) {
            System.out.println("[host] console: " + e);
        }
    }

    /** What a player's client does, on the main thread. */
    void command(String[] a) {
        switch (a[0]) {
            case "place" -> {
                Block b = block(a);
                BlockState before = b.getState();
                ItemStack item = new ItemStack(material(a[4]));
                b.setType(item.getType(), true);
                BlockPlaceEvent e = new BlockPlaceEvent(b, before, item, player);
                server.getPluginManager().callEvent(e);
                if (e.isCancelled()) before.update(true, false);
            }
            case "break" -> {
                Block b = block(a);
                BlockBreakEvent e = new BlockBreakEvent(b, player);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) b.setType(Material.AIR, true);
            }
            case "click" -> server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(a)));
            case "use" -> {
                Entity target = world.getEntities().stream()
                        .filter(e -> e != player && (e.getType().name().equalsIgnoreCase(a[1]) || a[1].equalsIgnoreCase(e.getCustomName())))
                        .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(player.getLocation())))
                        .orElseThrow(() -> new IllegalArgumentException("no entity " + a[1]));
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
            }
            case "hold" -> player.getInventory().setItem(player.getInventory().getHeldItemSlot(), new ItemStack(material(a[1])));
            case "sneak" -> player.setSneaking(!player.isSneaking());
            default -> System.out.println("[host] commands: /place x y z M, /break x y z, /click x y z, /use NAME, /hold M, /sneak, stop");
        }
    }

    private Block block(String[] a) {
        return world.getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }
}
