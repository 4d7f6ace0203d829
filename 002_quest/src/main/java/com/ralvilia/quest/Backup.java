/*
 * Builds and restores zip backups of the plugin's quest progress and of the server worlds.
 * Progress zips hold .dat files under "progress/": the shared ones plus per-user folders under
 * "progress/users/<key>". Full backups add each world folder under "world/<folder>" and are zipped
 * on an async task while world autosave is paused. A full restore takes two steps: stageRestore
 * checks an uploaded zip and saves it as pending-restore.zip, then applyPendingRestore moves the
 * current worlds and progress into backups/もどす前/ and extracts the zip. Both extraction paths map
 * entry names through destOf, which rejects names failing nameOk or landing outside their allowed
 * folder.
 */
package com.ralvilia.quest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * バックアップ。プレイヤー進捗の zip と、ワールド全体の全バックアップ。
 * 復元は今のものを backups/もどす前/ に退避してから、次の起動時に上書きする。
 */
final class Backup {
    private final QuestPlugin plugin;

    Backup(QuestPlugin plugin) { this.plugin = plugin; }

    File dir() {
        // Called by every method that needs the backups folder, so the folder is created on
        // demand; the result of mkdirs is not checked.
        File d = new File(plugin.getDataFolder(), "backups");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 進捗（共用分＋プレイヤー別の .dat）を zip に詰める */
    private void addProgress(ZipOutputStream zip) throws IOException {
        // Shared progress files in the data folder root become entries like "progress/main.dat".
        addDats(zip, plugin.getDataFolder(), "progress");
        File users = new File(plugin.getDataFolder(), "users");
        File[] dirs = users.listFiles();
        if (dirs != null) for (File d : dirs) {
            // Only folders whose name already equals its Accounts.key form are zipped; nameOk
            // applies the same test on restore, so every zipped user path can be restored.
            if (!d.isDirectory() || !d.getName().equals(Accounts.key(d.getName()))) continue;
            addDats(zip, d, "progress/users/" + d.getName());
        }
    }

    private void addDats(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Not recursive: only regular .dat files directly in dir are added.
            if (!f.isFile() || !f.getName().endsWith(".dat")) continue;
            zip.putNextEntry(new ZipEntry(prefix + "/" + f.getName()));
            Files.copy(f.toPath(), zip);
            zip.closeEntry();
        }
    }

    /** 進捗の zip を out に書き出す */
    void writeProgressZip(OutputStream out) throws IOException {
        // Closing the ZipOutputStream finishes the archive and also closes out.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            addProgress(zip);
        }
    }

    /** zip の進捗を上書きで復元し、書いたファイル数を返す */
    int restoreProgressZip(byte[] zipBytes) throws IOException {
        int n = 0;
        try (ZipInputStream zin = new ZipInputStream(new java.io.ByteArrayInputStream(zipBytes))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // The data folder is passed as both roots, so a world entry would map inside the
                // data folder; the prefix test on the next line skips those entries. For example,
                // "progress/users/abc/q.dat" is written to dataFolder/users/abc/q.dat.
                File dest = destOf(e.getName(), plugin.getDataFolder(), plugin.getDataFolder());
                if (dest == null || !e.getName().startsWith("progress/")) continue;
                dest.getParentFile().mkdirs();
                // Reads only the current entry's bytes from zin, then the loop moves to the next
                // entry.
                Files.copy(zin, dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        return n;
    }

    /** ワールド全体。autosave を一時停止→非同期で zip→再開。完了後 done に zip を渡す（失敗時は null） */
    void fullBackupAsync(java.util.function.Consumer<File> done) {
        // Runs on the calling thread: each world is saved and autosave is switched off, so the
        // files stay unchanged while the async task copies them.
        for (World w : Bukkit.getWorlds()) { w.setAutoSave(false); w.save(); }
        // The stamp has minute resolution, so two backups started in the same minute get the same
        // file name.
        File out = new File(dir(), "backup-" + stamp() + ".zip");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            File result = null;
            try {
                try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
                    // Each world lands under its folder name, e.g. "world/world_nether/level.dat",
                    // which is the layout nameOk accepts on restore.
                    for (World w : Bukkit.getWorlds())
                        addTree(zip, w.getWorldFolder(), "world/" + w.getWorldFolder().getName());
                    addProgress(zip);
                }
                result = out;
                // Integer division, so a 5,500,000-byte zip is logged as 5MB.
                plugin.getLogger().info("[backup] 控えを作った: " + out.getName()
                        + "（" + out.length() / 1024 / 1024 + "MB）");
            } catch (Exception ex) {
                plugin.getLogger().warning("[backup] 控えに失敗: " + ex);
                // Removes the partial zip so list() does not offer it.
                out.delete();
            } finally {
                File r = result;
                // Back on the main thread, autosave is re-enabled whether or not zipping
                // succeeded, and done receives the file or null.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (World w : Bukkit.getWorlds()) w.setAutoSave(true);
                    if (done != null) done.accept(r);
                });
            }
        });
    }

    /** session.lock は除外する */
    private void addTree(ZipOutputStream zip, File root, String prefix) throws IOException {
        File[] kids = root.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            // Skipped here and in copyTree.
            if (f.getName().equals("session.lock")) continue;
            String name = prefix + "/" + f.getName();
            if (f.isDirectory()) addTree(zip, f, name);
            else { // 読めないファイルがあれば控え全体を失敗にする
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(f.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    // --- 復元 ---
    File pendingFile() { return new File(dir(), "pending-restore.zip"); }

    /** zip を検査して「次の起動で もどす」に予約。問題があれば理由を返す（成功は null） */
    String stageRestore(byte[] zipBytes) {
        // Every entry is scanned; only the first bad name is kept for the message.
        boolean hasWorld = false, hasProgress = false;
        String bad = null;
        try (ZipInputStream zin = new ZipInputStream(new java.io.ByteArrayInputStream(zipBytes))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (bad == null && !nameOk(n)) bad = n;
                if (n.startsWith("world/")) hasWorld = true;
                else if (n.startsWith("progress/") && n.endsWith(".dat")) hasProgress = true;
            }
        } catch (Exception ex) {
            return "ファイルを ひらけませんでした";
        }
        if (bad != null) {
            plugin.getLogger().warning("[backup] 🚨 世界の外に置こうとする控えを ことわった: " + bad);
            // The offending name is cut to 60 characters for the message.
            return "この 控えには、世界と 記録の ほかの ものが 入っています（"
                    + bad.substring(0, Math.min(60, bad.length())) + "）。もどしません";
        }
        // A staged zip must contain at least one world entry and at least one progress .dat.
        if (!hasWorld || !hasProgress)
            return "バックアップの ファイルでは ないようです（世界と記録が そろっていません）";
        try {
            // Overwrites any zip staged earlier, so only the latest one is applied.
            Files.write(pendingFile().toPath(), zipBytes);
        } catch (IOException ex) {
            return "ほぞんに 失敗しました: " + ex.getMessage();
        }
        plugin.getLogger().info("[backup] 次の起動でもどす控えを預かった: " + zipBytes.length + " bytes");
        return null;
    }

    /**
     * 今の世界・記録を backups/もどす前/ に退避してから、予約された zip を上書きする。
     */
    void applyPendingRestore(File worldContainer) {
        File pending = pendingFile();
        // Without a staged zip there is nothing to do.
        if (!pending.isFile()) return;
        try {
            File keep = new File(dir(), "もどす前");
            // Only the most recent pre-restore state is kept; older contents of もどす前 are deleted
            // first.
            if (keep.exists()) deleteTree(keep);
            keep.mkdirs();
            // These are the same folder names that WORLD_DIRS allows, so every folder the zip may
            // write into is moved aside first.
            for (String w : new String[]{"world", "world_nether", "world_the_end"}) {
                File src = new File(worldContainer, w);
                if (src.isDirectory()) moveTree(src, new File(keep, w));
            }
            File progKeep = new File(keep, "progress");
            progKeep.mkdirs();
            // Only .dat files directly in the data folder are moved; per-user folders follow
            // below.
            File[] dats = plugin.getDataFolder().listFiles((d, n) -> n.endsWith(".dat"));
            if (dats != null) for (File f : dats)
                Files.move(f.toPath(), progKeep.toPath().resolve(f.getName()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            File users = new File(plugin.getDataFolder(), "users");
            if (users.isDirectory()) moveTree(users, new File(progKeep, "users"));
            // zip を展開。restoreProgressZip と同じく、書き込み先を検査してから（細工ファイルの防止）
            int n = 0;
            try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(pending)))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    // Unlike restoreProgressZip, world entries go to worldContainer and progress
                    // entries to the data folder.
                    File dest = destOf(e.getName(), worldContainer, plugin.getDataFolder());
                    if (dest == null) continue;
                    dest.getParentFile().mkdirs();
                    Files.copy(zin, dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    n++;
                }
            }
            // Deleted after extraction so the restore runs only once.
            pending.delete();
            plugin.getLogger().info("[backup] 控えから もどした: " + n + "ファイル（前のものは backups/もどす前/ にある）");
        } catch (Exception ex) {
            plugin.getLogger().severe("[backup] もどすのに失敗した: " + ex);
            // Also deleted on failure, so a failed restore is not retried; files already moved
            // remain in もどす前.
            pending.delete();
        }
    }

    /** 展開してよいワールドフォルダ */
    private static final java.util.Set<String> WORLD_DIRS = java.util.Set.of(
            "world", "world_nether", "world_the_end");

    /** zip のエントリ名が ワールドフォルダ配下か 記録の .dat だけを指すか */
    static boolean nameOk(String name) {
        // Empty names, ".." anywhere and backslashes are rejected before any path is built.
        if (name == null || name.isEmpty() || name.contains("..") || name.contains("\\")) return false;
        if (name.startsWith("world/")) {
            String rest = name.substring("world/".length());
            int slash = rest.indexOf('/');
            // Needs a non-empty folder and a path below it: "world/level.dat" has no slash after
            // the folder and is rejected, while "world/world_nether/region/r.0.0.mca" passes with
            // "world_nether".
            if (slash <= 0) return false;
            return WORLD_DIRS.contains(rest.substring(0, slash));
        }
        if (name.startsWith("progress/") && name.endsWith(".dat")) {
            String rest = name.substring("progress/".length());
            // Rejects "progress/.dat", whose remaining name is only the extension.
            if (rest.length() <= ".dat".length()) return false;
            int slash = rest.indexOf('/');
            if (slash < 0) return true; // 記録の直下
            if (!rest.startsWith("users/")) return false;
            // Strips "users/": for "progress/users/abc/q.dat" the tail is "abc/q.dat", giving key
            // "abc" and file "q.dat".
            String tail = rest.substring("users".length() + 1);
            int slash2 = tail.indexOf('/');
            // Rejects an empty key ("users//x.dat") and a file placed directly in users.
            if (slash2 <= 0) return false;
            String key = tail.substring(0, slash2);
            if (!key.equals(Accounts.key(key))) return false; // 細工されたディレクトリ名は拒む
            String file = tail.substring(slash2 + 1);
            // The file must sit directly in the key folder and have a name before ".dat".
            return file.indexOf('/') < 0 && file.length() > ".dat".length();
        }
        return false;
    }

    /** エントリ名を展開先に変える。不正な名前や、書き出し先が外なら null */
    static File destOf(String name, File worldContainer, File dataFolder) {
        if (!nameOk(name)) return null;
        if (name.startsWith("world/")) {
            String rest = name.substring("world/".length());
            // nameOk guarantees rest contains a slash, so indexOf cannot return -1 here.
            String top = rest.substring(0, rest.indexOf('/'));
            File dest = new File(worldContainer, rest);
            // Canonical paths are compared, so a symlink resolving outside the world folder is
            // refused as well.
            return inside(dest, new File(worldContainer, top)) ? dest : null;
        }
        File dest = new File(dataFolder, name.substring("progress/".length()));
        // Shared files in the progress root are only checked by nameOk, which allows no slash
        // there.
        if (name.startsWith("progress/users/") && !inside(dest, new File(dataFolder, "users")))
            return null;
        return dest;
    }

    private static boolean inside(File child, File parent) {
        try {
            // The separator is appended so that "world2" does not count as inside "world", and a
            // path equal to the parent is not counted as inside. If canonicalisation fails, the
            // answer is false.
            return child.getCanonicalPath().startsWith(parent.getCanonicalPath() + java.io.File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    static void moveTree(File src, File dst) throws IOException {
        // Moves by rename where possible; if rename fails, for example across file systems, it
        // copies and then deletes. session.lock is not copied but is still deleted.
        if (!src.renameTo(dst)) { copyTree(src, dst); deleteTree(src); }
    }

    static void copyTree(File src, File dst) throws IOException {
        if (src.getName().equals("session.lock")) return;
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] kids = src.listFiles();
            if (kids != null) for (File f : kids) copyTree(f, new File(dst, f.getName()));
        } else Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes children before their directory; failures are ignored.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    List<File> list() {
        // The staged pending-restore.zip lives in the same folder and also matches this filter.
        File[] fs = dir().listFiles((d, n) -> n.endsWith(".zip"));
        if (fs == null) return List.of();
        List<File> out = new ArrayList<>(Arrays.asList(fs));
        // Sorted by modification time, newest first.
        out.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified())); // 新しい順
        return out;
    }

    private static String stamp() {
        // Uses the default time zone; the minute-level format is what makes backups in the same
        // minute share a name.
        return new java.text.SimpleDateFormat("yyyyMMdd-HHmm").format(new java.util.Date());
    }
}
