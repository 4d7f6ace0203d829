/*
 * Sorts save files between a shared root folder and per-account folders at root/users/<key>. mine
 * and shared classify file names, key turns an external ID into a folder name, and owner and
 * rememberOwner keep the owner's key in owner.dat. On first use, migrateIfFirstTime creates
 * users/<key> and moves the root's per-account files into it, replacing any it finds there. Later,
 * adoptStrays moves leftover per-account files into the only account folder without overwriting.
 * hasRecord and hasLooseMine only inspect the folders.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.logging.Logger;

/**
 * アカウントごとの記録の置き場。1アカウント = root/users/<キー> のフォルダ。
 * アカウントごとに分ける記録（MINE）と、ルート直下で共有するファイル（SHARED）を分けて持つ。
 */
final class Accounts {
  private Accounts() {}

  static final String USERS = "users";

  /** アカウントフォルダ（root/users/<キー>）に分けて置く記録 */
  static final java.util.Set<String> MINE = java.util.Set.of(
      "progress.dat", "prog.dat", "quiz.dat", "rika.dat", "rewards.dat", "mathrewards.dat", "rikarewards.dat", "trophies.dat", "shop.dat", "enunits.dat", "mathunits.dat", "rikaunits.dat", "shakaiunits.dat", "endone.dat", "shakaiquest.dat", "mathforms.dat", "enwords.dat", "rikadex.dat", "shakaidex.dat",
      "fishdex.dat", "animaldex.dat", "talkwords.dat", "aitalkwords.dat", "talkpaid.dat", "talkpat.dat", "talktopic.dat", "ailevel.dat", "progdraft.dat", "proglib.dat", "progworks.dat", "rikainv.dat", "daily.dat", "attend.dat", "diary.dat", "opened.dat", "progday.dat", "diarypick.dat", "grants.dat",
"stars.log");
  /** アカウントによらずルート直下で共有するファイル */
  static final java.util.Set<String> SHARED = java.util.Set.of(
      "auth.bin", "settings.dat", "relaunch.dat", "updated.dat", "studycraft.pid", "launcher.log",
      "worn.dat", "owner.dat", "towns.dat", "entown.dat", "progtown.dat", "progmachi.dat", "mathtown.dat", "shakai.dat", "rikalab.dat", "farm.dat", "factory.dat", "builds.dat", "salt.dat", "rikapending.dat", "rikarecent.dat", "pets.dat", "petsbye.dat", "talk.dat", "talkcount.dat", "talkmoved.dat", "proghere.dat", "progworks-undo.dat", "progworld.dat", "magicundo.dat", "itemundo.dat", "shopundo.dat", "shopundo.meta");

  private static final String ISSUE_PREFIX = "report-";

  /** アカウントごとに分けるファイルか（MINE のほか report-*.dat も含む） */
  static boolean mine(String name) {
    // Null is checked first because sets made by Set.of throw NullPointerException on
    // contains(null).
    if (name == null) return false;
    if (MINE.contains(name)) return true;
    // Both ends are checked, so "report-a.dat" matches and "report-a.log" does not.
    return name.startsWith(ISSUE_PREFIX) && name.endsWith(".dat");
  }

  /** ルート直下で共有するファイルか */
  static boolean shared(String name) { return SHARED.contains(name); }

  /**
   * 外部IDからアカウントフォルダ名（キー）を作る。
   *   - 英数字と _ - だけの64文字以下ならそのまま使う
   *   - それ以外は SHA-256 の先頭8バイトを16進にして "x" の後ろに付ける（同じ値なら同じキーになる）
   */
  static String key(String externalId) {
    // Null becomes empty and surrounding spaces are dropped, so " ab12 " gives the key "ab12".
    String s = externalId == null ? "" : externalId.trim();
    // Only ASCII letters, digits, _ and - pass; an empty ID or one longer than 64 characters goes
    // to hashing.
    boolean safe = !s.isEmpty() && s.length() <= 64 && s.chars().allMatch(c ->
        (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '-');
    // A hashed key is "x" plus 16 hex digits, which passes this test, so running any key through
    // key() again returns it unchanged.
    if (safe) return s;
    try {
      byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
      StringBuilder b = new StringBuilder("x");
      // Only the first 8 of the 32 digest bytes are used, giving 16 lowercase hex digits after the
      // x.
      for (int i = 0; i < 8; i++) b.append(String.format("%02x", h[i]));
      return b.toString();
    } catch (Exception e) {
      return "x0"; // SHA-256 が使えないときの固定キー
    }
  }

  /** アカウントのフォルダ（= root/users/<key>）。作るのは呼び側 */
  static File dirFor(File root, String key) { return new File(new File(root, "users"), key); }

  /**
   * users/ の下が自分のフォルダ1つだけのとき、ルート直下に残っているアカウントごとの記録をそこへ移す。
   * 移し先に同名のファイルがあれば上書きしない。返すのは移した件数、対象外なら -1。
   */
  static int adoptStrays(File root, String key, Logger log) {
    // listFiles gives null when users/ is missing, so that case also returns -1, as do two folders
    // such as users/a and users/b.
    File[] dirs = new File(root, "users").listFiles(File::isDirectory);
    if (dirs == null || dirs.length != 1 || !dirs[0].getName().equals(key))
      return -1;                                    // users/ の下が自分のフォルダ1つだけのときに限る
    File[] files = root.listFiles();
    if (files == null) return -1;
    File dest = dirFor(root, key);
    int n = 0;
    for (File f : files) {
      if (!f.isFile() || !mine(f.getName())) continue;
      File to = new File(dest, f.getName());
      if (to.exists()) continue;                     // 移し先に同名があるものは触らない
      // Files.move without options fails if the target already exists; failed files are logged,
      // left at the root and not counted.
      try { java.nio.file.Files.move(f.toPath(), to.toPath()); n++; }
      catch (Exception e) { if (log != null) log.warning("[account] " + f.getName() + " を移せませんでした: " + e); }
    }
    if (n > 0 && log != null) log.info("[account] 分類が変わった " + n + " 件を users/" + key + "/ に移しました");
    return n;
  }

  /** アカウントフォルダにアカウントごとの記録が1つでもあるか */
  static boolean hasRecord(File root, String key) {
    // A missing account folder makes listFiles return null, which is reported as no record.
    File[] fs = dirFor(root, key).listFiles();
    if (fs == null) return false;
    for (File f : fs) if (f.isFile() && mine(f.getName())) return true;
    return false;
  }

  /** ルート直下にアカウントごとの記録（MINE）が1つでも残っているか */
  static boolean hasLooseMine(File root) {
    File[] fs = root.listFiles();
    if (fs == null) return false;
    for (File f : fs) if (f.isFile() && mine(f.getName())) return true;
    return false;
  }

  static final String OWNER = "owner.dat";

  /** owner.dat に記録された持ち主のキー（無い・空・読めないときは null） */
  static String owner(File root) {
    // A whitespace-only owner.dat counts as no owner; other content goes through key(), so a raw
    // ID and its key give the same result.
    try { File f = new File(root, OWNER); if (!f.exists()) return null;
          String s = java.nio.file.Files.readString(f.toPath()).trim(); return s.isEmpty() ? null : key(s); }
    catch (Exception e) { return null; }
  }

  /** 持ち主のキー（既に key 化された値）を owner.dat に書く */
  static void rememberOwner(File root, String key, Logger log) {
    // The root is created first so that writing owner.dat can succeed on a fresh install.
    try { if (!root.exists()) root.mkdirs();
          java.nio.file.Files.writeString(new File(root, OWNER).toPath(), key); }
    catch (Exception e) { if (log != null) log.warning("[account] owner.dat を書けませんでした: " + e); }
  }

  /**
   * users/ がまだ無いとき、ルート直下のアカウントごとの記録をすべて最初のアカウントのフォルダへ移す。
   * 返すのは移した件数、対象外やフォルダを作れないときは -1。
   */
  static int migrateIfFirstTime(File root, String key, Logger log) {
    File users = new File(root, "users");
    // Any existing users/ folder, even an empty one, stops the migration.
    if (users.exists()) return -1; // すでにアカウントフォルダがある
    File[] files = root.listFiles();
    if (files == null) return -1;
    File dest = dirFor(root, key);
    // mkdirs creates users/ and the key folder together; if that fails, the files stay at the
    // root.
    if (!dest.mkdirs()) { if (log != null) log.warning("[account] " + dest + " を作れませんでした（分けずに続けます）"); return -1; }
    int n = 0;
    for (File f : files) {
      if (!f.isFile() || !mine(f.getName())) continue;
      // Unlike adoptStrays, an existing file of the same name in the account folder is replaced.
      try { java.nio.file.Files.move(f.toPath(), new File(dest, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            n++; }
      catch (Exception e) { if (log != null) log.warning("[account] " + f.getName() + " を移せませんでした: " + e); }
    }
    // This line is logged even when n is 0.
    if (log != null) log.info("[account] いままでの記録 " + n + " 件を users/" + key + "/ に移しました（最初にログインした人のものにする）");
    return n;
  }
}
