/*
 * Keeps a list of named saved programs, each with a name, a day string and its program JSON, and
 * mirrors it to a text file with one tab-separated entry per line. The constructor loads the file
 * once, and put and remove change the in-memory list and then rewrite the whole file. json lists
 * only positions, names and days, and those positions are the same indices that get and remove
 * take. items hands out the live list, so callers see later changes.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class ProgLib {

    /**
     * Upper bound on stored entries; put checks it only when adding a new name, so overwriting an
     * existing name still works with all 30 slots filled.
     */
    private static final int MAX_ITEMS = 30;
    /**
     * Checked after line breaks are replaced, so the limit counts the single-line form that is
     * actually written.
     */
    private static final int MAX_CHARS = 200_000;

    /**
     * One saved program; day is stored and returned as given and never parsed here.
     */
    record Item(String name, String day, String json) {}

    private final QuestPlugin plugin;
    private final File file;
    private final List<Item> items = new ArrayList<>();

    ProgLib(QuestPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        load();
    }

    List<Item> items() {
        return items;
    }

    /** @return エラー文（null なら成功）。同名なら上書き。 */
    String put(String name, String json, String day) {
        // Validation runs in this order and stops at the first failing check, returning its
        // message; null means the entry was stored.
        if (name == null || name.isBlank()) return "なまえを つけてください";
        if (json == null || json.isBlank() || json.equals("[]")) return "まだ めいれいが ありません";
        // JSON allows line breaks only as whitespace, so they become spaces to keep one line per entry.
        String j = json.trim().replace('\r', ' ').replace('\n', ' ');
        if (j.length() > MAX_CHARS) return "おおきすぎて ほぞんできません";
        // j is non-blank after trimming here, so closes can read its first and last characters.
        if (!closes(j)) return "プログラムの かたちが こわれています";
        // Tabs and newlines are the file's field and entry separators, so they are replaced in the
        // name before it is stored.
        String nm = name.trim().replace('\t', ' ').replace('\n', ' ');
        if (nm.length() > 24) nm = nm.substring(0, 24);
        // Names are compared after trimming and truncation, so two inputs that agree in their
        // first 24 characters replace each other, keeping the old position.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name().equals(nm)) {
                items.set(i, new Item(nm, day, j));
                save();
                return null;
            }
        }
        if (items.size() >= MAX_ITEMS) return "ほぞんできるのは " + MAX_ITEMS + "こ までです。いらない ものを 🗑️ で けしてください";
        items.add(new Item(nm, day, j));
        save();
        return null;
    }

    Item get(int i) {
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    /**
     * Removing shifts every later entry down one index, so indices from an earlier json() call go
     * stale.
     */
    boolean remove(int i) {
        if (i < 0 || i >= items.size()) return false;
        items.remove(i);
        save();
        return true;
    }

    /** プログラムは [ か { で始まり対応する文字で終わっていることだけ確認。 */
    private static boolean closes(String j) {
        // Only the outer pair is checked, e.g. "[1,2" fails but "[}]" passes.
        char a = j.charAt(0);
        char b = j.charAt(j.length() - 1);
        return (a == '[' && b == ']') || (a == '{' && b == '}');
    }

    /** 名前一覧の JSON（プログラム本文は除く）。 */
    String json() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            // Each entry becomes {"i":0,"name":"...","day":"..."}; the program text itself is left
            // out.
            sb.append("{\"i\":").append(i)
                    .append(",\"name\":\"").append(quote(items.get(i).name())).append('"')
                    .append(",\"day\":\"").append(quote(items.get(i).day())).append("\"}");
        }
        return sb.append(']').toString();
    }

    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for a quote would itself be doubled.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Rewrites the whole file from the list; a failure is only logged, so memory and file can
     * differ until the next successful save.
     */
    private void save() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Item it : items) {
                sb.append(it.name()).append('\t').append(it.day()).append('\t').append(it.json()).append('\n');
            }
            Files.writeString(file.toPath(), sb.toString());
        } catch (Exception e) {
            plugin.getLogger().warning("could not save program library: " + e);
        }
    }

    private void load() {
        try {
            if (!file.exists()) return;
            items.clear();
            // Lines without three tab-separated fields or with an empty name are skipped; the
            // limit of 3 keeps any further tabs inside the JSON field.
            for (String line : Files.readString(file.toPath()).split("\n")) {
                String[] p = line.split("\t", 3);
                if (p.length < 3 || p[0].isEmpty()) continue;
                items.add(new Item(p[0], p[1], p[2]));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("could not load program library: " + e);
        }
    }
}
