package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Quest scenes: the goal and scene records, the scene-list helpers, the
 * English wording of build tasks, and the matching of player actions
 * against a goal.
 */
public final class Quests {

    /** What condition on a command counts as satisfying this scene. */
    public record Goal(String kind, String structure, String color, String size,
                       String part, String shape,
                       boolean bigger, boolean taller, boolean longer, boolean flag,
                       int count, String emotion, String move) {
    }

    /** One scene: episode membership, its level, the prompt texts, and the goal. */
    public record Scene(int level, int ep, String title,
                        String guide, String en, String ja, Goal goal) {
    }

    private static final List<Scene> LIST = new ArrayList<>();
    private static int curLv, curEp;
    private static String curTitle;
    // Number words and structure wording, filled in by the class's static initialisation.
    private static final String[] NUMW;
    private static final Map<String, String> EN_WORDS;

    /**
     * Sets the level, episode and title that every following add() stamps on its scene, so each
     * ep() call must come before the scenes it owns.
     */
    private static void ep(int lv, int e, String title) { curLv = lv; curEp = e; curTitle = title; }

    private static void add(String guide, String en, String ja, Goal g) {
        LIST.add(new Scene(curLv, curEp, curTitle, guide, en, ja, g));
    }

    private Quests() {}

    /* ---------- the plain-English word for a structure id, or the id itself ---------- */
    public static String enWords(String id) { return EN_WORDS.getOrDefault(id, id); }

    /** The English wording of a scene's task, scaled to the scene's level. */
    public static String taskEn(Scene s) {
        Goal g = s.goal();
        if ("build".equals(g.kind()) && g.structure() != null) {
            boolean plant = "tree".equals(g.structure()) || "flower".equals(g.structure());
            String p;
            if (g.count() > 1) {
                // Count indexes NUMW directly, so it must lie within that array's bounds. The
                // plural is formed only by appending "s".
                p = NUMW[g.count()] + " " + enWords(g.structure()) + "s";
                // From level 5 the task becomes an imperative, with "plant" for trees and flowers
                // and "build" for everything else.
                if (s.level() >= 5) p = (plant ? "plant " : "build ") + p;
            } else {
                // White is left out of the wording, but matches() still requires the action's
                // colour to equal it.
                String col = (g.color() != null && !"white".equals(g.color())) ? g.color() + " " : "";
                p = col + enWords(g.structure());
                // The article follows the first letter after the colour is added, so a colour of
                // "orange" always gives "an". Only lowercase vowels are checked.
                if (s.level() >= 3) p = ("aeiou".indexOf(p.charAt(0)) >= 0 ? "an " : "a ") + p;
                if (s.level() >= 5) p = (plant ? "plant " : "build ") + p;
            }
            return p.substring(0, 1).toUpperCase() + p.substring(1);
        }
        return s.en();
    }

    /** Does the player's resolved action satisfy this goal? */
    public static boolean matches(Goal g, Parser.Action a) {
        return switch (g.kind()) {
            // A "plant" action also satisfies a build goal.
            case "build" -> (("build".equals(a.verb()) || "plant".equals(a.verb()))
                    && (g.structure() == null || g.structure().equals(a.structure()))
                    && (g.color() == null || g.color().equals(a.color()))
                    && (g.count() <= 0 || a.count() == g.count()));
            case "spawn" -> "spawn".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.character()));
            case "move" -> "move".equals(a.verb()) && (g.move() == null || g.move().equals(a.move()));
            case "weather" -> "weather".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.structure()));
            case "food" -> "food".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.structure()));
            case "emote" -> "emote".equals(a.verb()) && (g.emotion() == null || g.emotion().equals(a.emotion()));
            case "item" -> "item".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.structure()));
            case "modify" -> ("modify".equals(a.verb())
                    && (g.part() == null || g.part().equals(a.part()))
                    && (g.color() == null || g.color().equals(a.color()))
                    && (g.shape() == null || g.shape().equals(a.shape()))
                    && (!g.bigger() || a.bigger()) && (!g.taller() || a.taller())
                    && (!g.longer() || a.longer()) && (!g.flag() || a.flag()));
            case "goto" -> "goto".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.structure()));
            case "any" -> true;
            // Goals of an unlisted kind never match.
            default -> false;
        };
    }
}
