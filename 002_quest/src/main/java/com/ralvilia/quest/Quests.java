package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Quests {

    /**
     * One flat record serves every goal kind; fields a kind does not use are left null, false or
     * 0, so kind decides which fields mean anything.
     */
    public record Goal(String kind, String structure, String color, String size, String part, String shape,
            boolean bigger, boolean taller, boolean longer, boolean flag, int count, String emotion, String move) {}
    public record Scene(int level, int ep, String title, String guide, String en, String ja, Goal goal) {}

    // ---- Goal constructors ----
    // build/modify of an exact structure/color; part mods take a color or a shape to aim at.
    private static Goal b(String structure, String color) {
        return new Goal("build", structure, color, null, null, null, false, false, false, false, 0, null, null);
    }
    // build N of a kind, any color
    private static Goal bn(String structure, int n) {
        return new Goal("build", structure, null, null, null, null, false, false, false, false, n, null, null);
    }
    /**
     * The deflated argument is stored in the record's generic flag slot, and structure stays null;
     * modify goals identify their target by part, color and shape.
     */
    private static Goal m(String part, String color, String shape, boolean bigger, boolean taller, boolean longer, boolean deflated) {
        return new Goal("modify", null, color, null, part, shape, bigger, taller, longer, deflated, 0, null, null);
    }

    /**
     * Weather, food, item, spawn and goto goals reuse the structure field for their target name,
     * so read it only after checking kind.
     */
    private static Goal w(String kind) {      return new Goal("weather", kind, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal fd(String food) {     return new Goal("food", food, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal it(String item) {     return new Goal("item", item, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal sp(String ch) {       return new Goal("spawn", ch, null, null, null, null, false, false, false, false, 0, null, null); }
    /**
     * Among these constructors, only em and mv fill the emotion and move fields.
     */
    private static Goal em(String emote) {    return new Goal("emote", null, null, null, null, null, false, false, false, false, 0, emote, null); }
    private static Goal mv(String movement) { return new Goal("move", null, null, null, null, null, false, false, false, false, 0, null, movement); }
    private static Goal gt(String place) {    return new Goal("goto", place, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal bAny() {              return new Goal("build", null, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal wAny() {              return new Goal("weather", null, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal any() {               return new Goal("any", null, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal discover() {          return new Goal("discover", null, null, null, null, null, false, false, false, false, 0, null, null); }
    /**
     * Collect shares the count field with bn, but leaves structure null.
     */
    private static Goal collect(int n) {      return new Goal("collect", null, null, null, null, null, false, false, false, false, n, null, null); }

    // ---- Scenes ----
    private static final List<Scene> LIST = new ArrayList<>();
    private static int curLv, curEp; private static String curTitle;

    public static final List<Scene> SCENES;

    private static final String[] NUMW;

    public static final Map<String, String> EN_WORDS;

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
