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
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.StandIn;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fish;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MemEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@code java -jar quest-host.jar <plug-in jar>}: starts the stand-in server in the working folder with the
 * world {@code world} (seed from {@code EQ_SEED}, default 20261001; spawn x, z from {@code EQ_SPAWN=x,z}, default
 * 0.5, 0.5; the blocks saved in {@code world/} are read back), loads the plug-in named by the jar's
 * {@code plugin.yml}, joins the player {@code Steve} and runs the tick loop. Console lines: a plain line is
 * Steve's chat; {@code /place x y z [MATERIAL]} (without a material: the item in Steve's hand), {@code /break x y z},
 * {@code /click x y z} (right-click a block), {@code /use NAME} (right-click the nearest entity of that type or
 * name; holding shears it shears a sheep, holding a water bucket it scoops a fish), {@code /empty x y z} (the fish
 * scooped last is let out of the bucket there), {@code /hold MATERIAL},
 * {@code /sneak} (crouch or stand up), {@code /fish NAME} (the fishing rod catches the fish item NAME, or hooks the
 * nearest entity of that type or name), {@code /trample x y z} (farmland trampled), {@code /spawn TYPE x y z} (a
 * creature spawns naturally), {@code /look x y z} (the block and the entities there), {@code /leave} and
 * {@code /join} (Steve quits and comes back); {@code stop} disables the plug-in, saves the worlds and exits.
 */
public final class Host {
    public final Server server;
    public final World world;
    public final JavaPlugin plugin;
    public final Player player;
    private EntityType inBucket;

    private Host(Server server, World world, JavaPlugin plugin, Player player) {
        this.server = server;
        this.world = world;
        this.plugin = plugin;
        this.player = player;
    }

    /** Makes the server and world, creates the plug-in whose jar (plugin.yml) the loader holds, enables it, joins Steve. */
    public static Host start(File folder, ClassLoader loader, long seed) throws Exception {
        return start(folder, loader, seed, null);
    }

    /**
     * The same with the world's spawn at x, z ({@code spawn}, null: 0.5, 0.5). As a real server, it loads the
     * plug-in before it reads the world (a restored backup is put back then) and enables it after.
     */
    public static Host start(File folder, ClassLoader loader, long seed, int[] spawn) throws Exception {
        Server server = new Server(folder);
        PluginDescriptionFile yml;
        try (var in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml in the plug-in jar");
            yml = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.onLoad();
        World world = server.createWorld("world", seed);
        if (spawn != null) world.setSpawnLocation(spawn[0], world.getHighestBlockYAt(spawn[0], spawn[1]) + 1, spawn[1]);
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
        String at = System.getenv("EQ_SPAWN");
        int[] spawn = at == null || at.isBlank() ? null
                : Arrays.stream(at.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Host.class.getClassLoader());
        Host host = start(new File("."), loader, seed, spawn);
        Thread console = new Thread(host::console, "console");
        console.setDaemon(true);
        console.start();
        host.server.run();
        host.stopped();
        System.exit(0);
    }

    /** Once the tick loop has ended: disables the plug-in, then saves the worlds, as a real server stops. */
    public void stopped() {
        server.getPluginManager().disablePlugin(plugin);
        for (World w : server.getWorlds()) w.save();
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
                // A plain console line becomes Steve's chat here, whereas on a real server's
                // console such a line is run as a server command.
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
    public void command(String... a) {
        switch (a[0]) {
            case "place" -> {
                Block b = block(a);
                BlockState before = b.getState();
                ItemStack item = a.length > 4 ? new ItemStack(material(a[4])) : player.getInventory().getItemInMainHand();
                if (!item.getType().isBlock() || item.getType().isAir()) throw new IllegalArgumentException("not a block: " + item.getType());
                b.setType(item.getType(), true);
                BlockPlaceEvent e = new BlockPlaceEvent(b, before, item, player);
                server.getPluginManager().callEvent(e);
                if (e.isCancelled()) before.update(true, false);
                else if (a.length == 4 && item.getAmount() > 1) item.setAmount(item.getAmount() - 1);
                else if (a.length == 4) player.getInventory().setItem(player.getInventory().getHeldItemSlot(), null);
            }
            case "break" -> {
                Block b = block(a);
                BlockBreakEvent e = new BlockBreakEvent(b, player);
                server.getPluginManager().callEvent(e);
                // The block turns to air with no items dropped, whereas a real survival server
                // also drops the broken block's items.
                if (!e.isCancelled()) b.setType(Material.AIR, true);
            }
            case "click" -> server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(a)));
            case "use" -> {
                Entity target = nearest(a[1]);
                PlayerInteractEntityEvent e = new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND);
                server.getPluginManager().callEvent(e);
                Material held = player.getInventory().getItemInMainHand().getType();
                if (e.isCancelled()) return;
                if (held == Material.SHEARS && target.getType() == EntityType.SHEEP)
                    server.getPluginManager().callEvent(new PlayerShearEntityEvent(player, target));
                else if (held == Material.WATER_BUCKET && target instanceof Fish) {
                    PlayerBucketEntityEvent scoop = new PlayerBucketEntityEvent(player, target);
                    server.getPluginManager().callEvent(scoop);
                    if (!scoop.isCancelled()) {
                        target.remove();
                        inBucket = target.getType();
                    }
                }
            }
            case "empty" -> {
                if (inBucket == null) throw new IllegalStateException("no fish in the bucket");
                Entity fish = MemEntity.create(inBucket, block(a).getLocation().add(0.5, 0, 0.5));
                ((MemEntity) StandIn.unwrap(fish)).setFromBucket(true);
                world.add(fish);
                inBucket = null;
            }
            case "fish" -> {
                Material fish = Material.matchMaterial(a[1]);
                Entity caught = fish != null && fish.isItem() ? world.dropItem(player.getLocation(), new ItemStack(fish)) : nearest(a[1]);
                PlayerFishEvent e = new PlayerFishEvent(player, caught,
                        caught instanceof Item ? PlayerFishEvent.State.CAUGHT_FISH : PlayerFishEvent.State.CAUGHT_ENTITY);
                server.getPluginManager().callEvent(e);
                // The caught item goes straight into the inventory, whereas a real server launches
                // the item entity toward the player, who then picks it up.
                if (caught instanceof Item it) {
                    if (!e.isCancelled()) player.getInventory().addItem(it.getItemStack());
                    it.remove();
                }
            }
            case "trample" -> {
                Block b = block(a);
                if (b.getType() != Material.FARMLAND) throw new IllegalArgumentException("not farmland: " + b.getType());
                // Only this event is fired, whereas a real server first fires a
                // PlayerInteractEvent with Action.PHYSICAL for a player who tramples farmland, and
                // cancelling that one also keeps the farmland.
                EntityChangeBlockEvent e = new EntityChangeBlockEvent(b, Material.DIRT);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) b.setType(Material.DIRT, true);
            }
            case "spawn" -> {
                LivingEntity e = (LivingEntity) MemEntity.create(EntityType.valueOf(a[1].toUpperCase()),
                        new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
                CreatureSpawnEvent spawn = new CreatureSpawnEvent(e, CreatureSpawnEvent.SpawnReason.NATURAL);
                server.getPluginManager().callEvent(spawn);
                if (!spawn.isCancelled()) world.add(e);
            }
            case "look" -> {
                Block b = block(a);
                System.out.println("[host] " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + b.getBlockData().getAsString()
                        + world.getEntities().stream().filter(e -> e.getLocation().getBlock().equals(b))
                                .map(e -> " " + e.getType() + (e.getCustomName() == null ? "" : " \"" + e.getCustomName() + "\""))
                                .collect(Collectors.joining(",")));
            }
            case "leave" -> server.removePlayer(player);
            case "join" -> {
                if (server.getOnlinePlayers().contains(player)) throw new IllegalStateException("Steve is in the game");
                server.rejoin(player);
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "hold" -> player.getInventory().setItem(player.getInventory().getHeldItemSlot(), new ItemStack(material(a[1])));
            case "sneak" -> player.setSneaking(!player.isSneaking());
            default -> System.out.println("[host] commands: /place x y z [M], /break x y z, /click x y z, /use NAME, /empty x y z, /hold M, /sneak,"
                    + " /fish NAME, /trample x y z, /spawn TYPE x y z, /look x y z, /leave, /join, stop");
        }
    }

    /** The entity of that type or name nearest to Steve. */
    private Entity nearest(String name) {
        return world.getEntities().stream()
                .filter(e -> e != player && (e.getType().name().equalsIgnoreCase(name) || name.equalsIgnoreCase(e.getCustomName())))
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(player.getLocation())))
                .orElseThrow(() -> new IllegalArgumentException("no entity " + name));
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
