/*
 * Starts separate host.Host JVMs, each in its own temporary folder with switches passed as
 * environment variables. It then reads what they write: the site scan's JSON and the relaunch
 * probe's log. The scan process is started once before all tests and killed after all of them.
 * Because the tests run in method-name order, its check sorts last and its long wait overlaps the
 * others. The third test uses the shared in-process server instead: it moves the facilities' saved
 * files aside, restarts at a set spot and always puts the files back.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The developer switches: the site scan and the relaunch probe (the host example started with them set), the pre-build. */
@TestMethodOrder(MethodOrderer.MethodName.class)   // the scan's check last, so its wait overlaps the others
class DevSwitchTest {

    /**
     * Shared by startScan, the scan's check and stopScan; the check reads the output this folder
     * will hold.
     */
    static File scanDir;
    static Process scan;

    /** The host example started in its own folder with the plug-in and these settings (name, value, ...). */
    static Process host(File dir, String... env) throws Exception {
        // The folder or jar holding the compiled plug-in, handed to the host as its one argument.
        File classes = new File(QuestPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Reuses the running JVM's own executable when it is known, otherwise java from the path,
        // with this test run's class path.
        ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "host.Host", classes.getPath())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log"));
        // A free port is found and released at once, then given to the child as EQ_PORT so it does
        // not bind the port of the in-process server.
        try (ServerSocket free = new ServerSocket(0)) { pb.environment().put("EQ_PORT", "" + free.getLocalPort()); }
        // Further settings come as name, value pairs; an odd count fails on the last name.
        for (int i = 0; i < env.length; i += 2) pb.environment().put(env[i], env[i + 1]);
        return pb.start();
    }

    static String log(File dir) throws Exception { return Files.readString(new File(dir, "out.log").toPath(), StandardCharsets.UTF_8); }

    @BeforeAll
    static void startScan() throws Exception {   // the scan waits 200 ticks: it runs while the other tests do
        scanDir = Files.createTempDirectory("scan").toFile();
        scan = host(scanDir, "EQ_SITE_SCAN", "1", "EQ_SITE_SCAN_CELLS", "farm:-1024:0");
    }

    @AfterAll
    static void stopScan() { scan.destroyForcibly(); }

    @Test
    void theSiteScanMeasuresTheFarmsWindowAndWritesItDown() throws Exception {
        File out = new File(scanDir, "plugins/MinecraftEnglishQuest/site-scan.json");
        String json = null;
        // Up to 300 tries 100 ms apart, about 30 seconds; a file still being written fails to
        // parse, is set back to null and read again.
        for (int i = 0; i < 300 && json == null; i++) {   // written in place: read it once it is whole
            try { ProgJson.parse(json = Files.readString(out.toPath())); }
            catch (Exception notYet) { json = null; Thread.sleep(100); }
        }
        assertNotNull(json, "no whole site-scan.json");
        assertTrue(json.startsWith("{\"seed\":20261001,\"sea\":63,"), json);
        // one site, its window spawn + cell − 256, every one of the 25 × 25 spots on the flat ground dry
        assertTrue(json.contains("\"sites\":[{\"site\":\"farm\",\"cell\":[-1024,0],\"window\":[-1280,-256],\"box\":[-2,-2,43,47],\"ok\":625,"),
                json.substring(0, Math.min(400, json.length())));
    }

    @Test
    void theProbeLogsTheProcessAndExitsWhereItIsAsked() throws Exception {
        File dir = Files.createTempDirectory("probe").toFile();
        // Asks the probe to call exit once it reaches onEnable.
        Process p = host(dir, "EQ_RELAUNCH_PROBE", "exit", "EQ_RELAUNCH_PROBE_AT", "onEnable");
        try {
            // A child that is still running after 30 seconds fails the test; finally kills it in
            // every case.
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            String log = log(dir);
            // Both phase banners must be in the log, the onLoad one first.
            int load = log.indexOf("[relaunch-probe] ===== onLoad ====="), enable = log.indexOf("[relaunch-probe] ===== onEnable =====");
            assertTrue(load >= 0 && enable > load, log);
            // The logged pid must be the child's own; the trailing space stops pid 12 from
            // matching a log line for 123.
            assertTrue(log.contains("[relaunch-probe] pid=" + p.pid() + " "), log);
            // Each phase's line is looked for only in its own slice of the log, between or after
            // the banners.
            assertTrue(log.substring(load, enable).contains("info のみ"), log);
            assertTrue(log.substring(enable).contains("System.exit(0) を呼ぶ"), log);
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    void theFixedWorldsFacilitiesAreBuiltWhileNobodyIsIn() throws Exception {
        File data = new File(Started.DIR, "plugins/MinecraftEnglishQuest"), keep = Files.createTempDirectory("kept").toFile();
        // With these saved states moved away, the restart has to build the facilities afresh.
        String[] built = {"farm.dat", "progtown.dat", "shakai.dat"};
        for (String f : built)
            if (new File(data, f).isFile()) Files.move(new File(data, f).toPath(), new File(keep, f).toPath());
        try {
            Started.restart(new int[] {-32, 48}, () -> Started.host.command("leave"));   // he leaves before the ticks start, as (echo /leave; cat) does
            QuestPlugin qp = Started.qp;
            // Polls up to 300 times at 100 ms until the town, the farm and the map all exist.
            for (int i = 0; i < 300 && !Started.onMain(() -> qp.progTown.hasTown() && qp.farm.origin() != null
                    && qp.shakai.mapOrigin() != null); i++) Thread.sleep(100);
            assertTrue(Started.onMain(() -> qp.progTown.hasTown()));
            // at the fixed corners: the farm's entrance (its south fence's middle) on the farm's, the map on the map's
            Location farm = Started.onMain(() -> Started.qp.farm.origin()), map = Started.onMain(() -> Started.qp.shakai.mapOrigin());
            assertEquals(List.of(-1104, 72, -32), List.of(farm.getBlockX(), farm.getBlockY(), farm.getBlockZ()));
            assertEquals(List.of(1120, 88, -192), List.of(map.getBlockX(), map.getBlockY(), map.getBlockZ()));
        } finally {
            // Each saved file replaces the one just built; where none was saved, the new one is
            // deleted, so the folder ends as it began.
            for (String f : built) {
                File k = new File(keep, f);
                if (k.isFile()) Files.move(k.toPath(), new File(data, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
                else Files.deleteIfExists(new File(data, f).toPath());
            }
            // A last restart reloads the put-back files for the tests that follow.
            Started.restart();
        }
    }
}
