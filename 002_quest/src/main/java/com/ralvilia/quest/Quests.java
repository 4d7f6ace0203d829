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
}
