/*
 * Checks the backup routes over real HTTP against the started plug-in. It covers the progress-only
 * zip export and import, and a full backup that is listed, downloaded and deleted. It also covers
 * a restore that is only staged and applied at the next start, plus the refusals of bad methods,
 * names and zips. The helpers send raw bytes with the JDK client, read and build zips in memory,
 * and touch blocks only on the server's main thread through Started.onMain. Each test uses its own
 * far-off marker coordinates so their blocks never meet.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The progress zip, the full world backup and its restore at the next start, through the real routes. */
class BackupTest {
    /**
     * The plug-in's data folder inside the started server's directory; backups and the staged
     * restore live under its backups folder.
     */
    static final File DATA = new File(Started.DIR, "plugins/MinecraftEnglishQuest");

    /** The bytes answered to path (GET, or POST of body). */
    static HttpResponse<byte[]> bytes(String path, byte[] body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + QuestPlugin.PORT + path));
        // A null body leaves the builder's default GET; any array, even an empty one, makes it a
        // POST.
        if (body != null) b.POST(HttpRequest.BodyPublishers.ofByteArray(body));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The zip's entries and their text. */
    static Map<String, String> entries(byte[] zip) throws Exception {
        Map<String, String> m = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is read to its end before the next one is opened, so every name maps to
            // its full UTF-8 text; a repeated name keeps the last text.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) m.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return m;
    }

    /**
     * Builds a zip in memory from alternating name and text arguments, so zip("a", "x", "b", "")
     * gives entry a holding x and an empty entry b; an odd count fails on the last name.
     */
    static byte[] zip(String... nameText) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < nameText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameText[i]));
                z.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * World reads go through onMain so they run on the server's main thread.
     */
    static Material at(int x, int y, int z) { return Started.onMain(() -> Started.host.world.getBlockAt(x, y, z).getType()); }

    static void place(int x, int y, int z, Material m) {
        // The console's place command takes every argument as text, the material by its enum name.
        Started.onMain(() -> { Started.host.command("place", "" + x, "" + y, "" + z, m.name()); return true; });
    }

    /** POST /api/backup-full: the name of the backup made. */
    static String fullBackup() throws Exception {
        String made = Started.post("/api/backup-full", "");
        // The made backup's name must match backup-, eight digits, a dash, four digits and .zip;
        // with no match the assertion fails with the whole reply.
        Matcher m = Pattern.compile("\"name\":\"(backup-\\d{8}-\\d{4}\\.zip)\"").matcher(made);
        assertTrue(m.find(), made);
        return m.group(1);
    }

    @Test
    void anImportedProgressZipIsInMemoryAndSurvivesTheRestart() throws Exception {
        Started.post("/api/subject", "prog");   // a reload, like a start, opens on programming: its level is the one read back
        Started.post("/api/level", "3");
        HttpResponse<byte[]> out = bytes("/api/backup-progress", null);
        Map<String, String> got = entries(out.body());
        assertTrue(got.containsKey("progress/users/taro/progress.dat"), got.keySet().toString());
        // Only .dat files may be in the progress zip, so no world file is exported with it.
        assertTrue(got.keySet().stream().allMatch(n -> n.endsWith(".dat")), got.keySet().toString());
        // The level is moved to 5 after the export, so the import has something to undo: the zip
        // still holds 3.
        assertEquals("{\"level\":5}", Started.post("/api/level", "5"));

        String in = new String(bytes("/api/backup-progress", out.body()).body(), StandardCharsets.UTF_8);
        // The reply's file count must equal the number of entries exported, and it asks for a
        // restart.
        assertTrue(in.matches("\\{\"ok\":true,\"files\":" + got.size() + ",\"restart\":true}"), in);
        // The level is already back to 3 in memory before any restart.
        Started.await(() -> Started.onMain(() -> Started.qp.level) == 3);
        Started.restart();
        // It is still 3 once the plug-in has reloaded from disk.
        assertEquals(3, (int) Started.onMain(() -> Started.qp.level));
    }

    @Test
    void aFullBackupHoldsTheWorldAndProgressAndIsListedDownloadedAndDeleted() throws Exception {
        place(7001, 90, 7001, Material.GOLD_BLOCK);
        String name = fullBackup();
        // The small test world rounds down to 0 MB in the listing.
        assertTrue(Started.get("/api/backup-list").contains("{\"name\":\"" + name + "\",\"mb\":0}"));

        HttpResponse<byte[]> file = bytes("/api/backup-file?name=" + name, null);
        assertEquals(200, file.statusCode());
        Map<String, String> got = entries(file.body());
        // Blocks are kept as text lines of x, y, z and id, so the gold marker placed above must be
        // a line of the world entry.
        assertTrue(got.getOrDefault("world/world/blocks.txt", "").contains("7001 90 7001 minecraft:gold_block"), got.keySet().toString());
        assertTrue(got.containsKey("progress/users/taro/progress.dat"), got.keySet().toString());

        // The delete route takes the bare name as its POST body, and the file must be gone from
        // disk and from the list.
        assertEquals("{\"ok\":true}", Started.post("/api/backup-delete", name));
        assertFalse(new File(DATA, "backups/" + name).exists());
        assertFalse(Started.get("/api/backup-list").contains(name));
    }

    @Test
    void aRestoredBackupIsPutBackAtTheNextStart() throws Exception {
        place(7011, 90, 7011, Material.DIAMOND_BLOCK);
        String name = fullBackup();
        byte[] zip = bytes("/api/backup-file?name=" + name, null).body();
        // The marker is broken after the backup, so only the restore can bring it back.
        Started.onMain(() -> { Started.host.command("break", "7011", "90", "7011"); return true; });
        assertEquals(Material.AIR, at(7011, 90, 7011));

        assertEquals("{\"ok\":true}", new String(bytes("/api/backup-restore", zip).body(), StandardCharsets.UTF_8));
        // The restore is only staged; the listing reports it as pending until the next start.
        assertTrue(Started.get("/api/backup-list").contains("\"pending\":true"));
        Started.restart();
        assertEquals(Material.DIAMOND_BLOCK, at(7011, 90, 7011));
        // After the start the staged zip has been used up, and the world it replaced is kept under
        // the もどす前 folder.
        assertFalse(new File(DATA, "backups/pending-restore.zip").exists());
        assertTrue(new File(DATA, "backups/もどす前/world/blocks.txt").isFile());
    }

    @Test
    void backupRoutesRefuseWrongMethodsNamesAndZips() throws Exception {
        assertEquals(405, Started.call("/api/backup-full", null).statusCode());
        assertEquals(405, Started.call("/api/backup-restore", null).statusCode());
        // A backup that does not exist and a name climbing out of the backups folder both get 404,
        // not the file.
        assertEquals(404, Started.call("/api/backup-file?name=backup-19990101-0000.zip", null).statusCode());
        assertEquals(404, Started.call("/api/backup-file?name=../../accounts.txt", null).statusCode());
        assertEquals(404, Started.call("/api/backup-delete", "backup-19990101-0000.zip").statusCode());

        // a restore must hold the world and the progress, and nothing outside them
        String world = "world/world/blocks.txt", dat = "progress/users/taro/progress.dat";
        // Three bad zips: only the world, only the progress, and both plus a file outside them;
        // each must be refused with 400 and an error JSON.
        for (byte[] bad : new byte[][] {zip(world, ""), zip(dat, ""), zip(world, "", dat, "", "world/plugins/x.jar", "")}) {
            HttpResponse<byte[]> r = bytes("/api/backup-restore", bad);
            assertEquals(400, r.statusCode());
            assertTrue(new String(r.body(), StandardCharsets.UTF_8).startsWith("{\"ok\":false,\"error\":"));
        }
        // None of the refused zips left a restore pending.
        assertTrue(Started.get("/api/backup-list").contains("\"pending\":false"));

        // a progress import writes only progress files, never into the world
        String in = new String(bytes("/api/backup-progress", zip("world/world/blocks.txt", "1 1 1 minecraft:stone")).body(), StandardCharsets.UTF_8);
        // A world file sent to the progress import counts as zero files written.
        assertTrue(in.startsWith("{\"ok\":true,\"files\":0,"), in);
    }
}
