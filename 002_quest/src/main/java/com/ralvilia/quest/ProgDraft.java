package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** プログラミング広場の「組みかけ」を 課題ごとに サーバの ファイルに 覚える。
 *  `!seeded` は「別の課題からの複写は一度きり」の印。 */
final class ProgDraft {
  /**
   * Measured in characters of the trimmed JSON.
   */
  private static final int MAX_CHARS = 200_000; // これより長い組みかけは 保存しない

  private final Set<String> seeded = new LinkedHashSet<>(); // 複写を 済ませた課題id

  /** 組みかけが まだ無い課題を、別の課題の組みかけで 一度だけ 埋める。 */
  void seed(String task, String from) {
    // A task that was seeded once is never seeded again, even after its draft is cleared with
    // "[]".
    if (task == null || from == null || seeded.contains(task) || drafts.containsKey(task)) return;
    String src = drafts.get(from);
    if (src == null) return; // 複写元が無い＝何もしない
    // The mark is saved together with the copy, so seeding stays one-time across restarts.
    seeded.add(task);
    drafts.put(task, src);
    save();
  }
  private final QuestPlugin plugin;
  private final File file;
  private final Map<String, String> drafts = new LinkedHashMap<>(); // 課題id → JSON文字列
  private static final String SEEDED_KEY = "!seeded"; // 複写済みの印を 保存する行の キー

  ProgDraft(QuestPlugin plugin, File file) {
    this.plugin = plugin;
    this.file = file;
    load();
  }

  /** 端末から来た 組みかけを サーバに 残す（値は JSON の 文字列）。
   *  空/[] なら 消す。長すぎるものや 括弧の 閉じていないものは 捨てる。 */
  void put(String task, String json) {
    if (task == null || task.isEmpty() || json == null) return;
    // JSON allows line breaks only as whitespace, so they become spaces to keep one line per draft.
    String j = json.trim().replace('\r', ' ').replace('\n', ' ');
    if (j.isEmpty() || j.equals("[]")) drafts.remove(task);
    else { if (j.length() > MAX_CHARS || !closes(j)) return; drafts.put(task, j); } // 崩れたJSONは保存しない
    save();
  }

  private static boolean closes(String j) { // 先頭と末尾が [ ] か { } で 対になっているか
    // j is non-empty here because put removes empty input first. Only the two end characters are
    // checked: "[1,2" is rejected, "[1]" is kept.
    char a = j.charAt(0), z = j.charAt(j.length() - 1);
    return (a == '[' && z == ']') || (a == '{' && z == '}');
  }

  /** 課題の組みかけ（無ければ null）。 */
  String get(String task) { return task == null ? null : drafts.get(task); }

  /**
   * Rewrites the whole file on every change. Each key and value must stay on one line, because
   * load splits on '\n' and on the first tab.
   */
  private void save() { // 全行を id\tJSON\n で書き戻す
    try {
      if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (var e : drafts.entrySet()) sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
      if (!seeded.isEmpty()) sb.append(SEEDED_KEY).append('\t').append(String.join(" ", seeded)).append('\n');
      Files.writeString(file.toPath(), sb.toString());
    } catch (Exception e) { plugin.getLogger().warning("could not save programming drafts: " + e); }
  }

  private void load() { // 無ければ 静かに 白紙（初回）
    try {
      // A missing file leaves both maps empty. After a read error, whatever was loaded before the
      // failure is kept.
      if (!file.exists()) return;
      drafts.clear();
      seeded.clear();
      for (String line : Files.readString(file.toPath()).split("\n")) {
        int tab = line.indexOf('\t');
        // Skips lines with no tab and lines with an empty key.
        if (tab <= 0) continue;
        String k = line.substring(0, tab), v = line.substring(tab + 1);
        // Seeded ids are separated by spaces, and blank pieces are dropped.
        if (SEEDED_KEY.equals(k)) { for (String id : v.split(" ")) if (!id.isBlank()) seeded.add(id); }
        else drafts.put(k, v);
      }
    } catch (Exception e) { plugin.getLogger().warning("could not load programming drafts: " + e); }
  }
}
