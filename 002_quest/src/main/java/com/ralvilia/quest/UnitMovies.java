/*
 * Lists the movie files packed under web/movies/ in the plug-in's own jar, grouped by unit folder,
 * and writes one unit's list as a JSON fragment. scan reads the jar on the first json call and
 * caches the map in byUnit. Later calls reuse it, even when it is the empty map left by a failed
 * read.
 */
package com.ralvilia.quest;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 単元ごとの動画。プラグインの jar の /web/movies/＜単元キー＞/ にあるファイルを一覧にする
 * （ページからは base() の下で見る）。無ければ空。
 */
public final class UnitMovies {
    private UnitMovies() {}

    /** 単元キー → base() から見たファイル名（"4A-magnet/1.mp4"）。 */
    private static Map<String, List<String>> byUnit;

    /** ページから見た動画の置き場所。 */
    public static String base() { return "/web/movies/"; }

    /** 単元の動画の JSON 片（先頭にカンマ）: ,"movies":[…] */
    public static String json(String unitKey) {
        StringBuilder sb = new StringBuilder(",\"movies\":[");
        // An unknown unit key gives an empty list and so the fragment ,"movies":[].
        List<String> list = scan().getOrDefault(unitKey, List.of());
        for (int i = 0; i < list.size(); i++)
            sb.append(i > 0 ? "," : "").append('"').append(QuestPlugin.esc(list.get(i))).append('"');
        return sb.append(']').toString();
    }

    /** jar の web/movies/ を一度だけ読む。 */
    private static synchronized Map<String, List<String>> scan() {
        // synchronized, so only one thread opens the jar; every later call returns the cached map.
        if (byUnit != null) return byUnit;
        Map<String, List<String>> m = new TreeMap<>();
        // The class's code-source location is opened as a zip file. When that location is not a
        // jar, opening fails and the empty map is kept.
        try (ZipFile z = new ZipFile(new File(UnitMovies.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                // substring(11) drops the eleven characters of "web/movies/". Other entries become
                // "" and are skipped, because indexOf then gives -1.
                String rest = e.getName().startsWith("web/movies/") ? e.getName().substring(11) : "";
                int cut = rest.indexOf('/');
                // only files one folder down: web/movies/<unit>/<file>
                if (e.isDirectory() || cut <= 0 || rest.indexOf('/', cut + 1) >= 0) continue;
                // The stored name keeps its unit folder so that it resolves under base(). TreeMap
                // keeps the units sorted by key.
                m.computeIfAbsent(rest.substring(0, cut), k -> new ArrayList<>()).add(rest);
            }
            // Names are sorted as text, so "10.mp4" comes before "2.mp4".
            m.values().forEach(java.util.Collections::sort);
        } catch (Exception e) {
            // not run from a jar: no movies
        }
        return byUnit = m;
    }
}
