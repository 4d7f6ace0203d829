package com.ralvilia.quest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** English grammar gating. Depending on the player's grammar level, a gated
 * command must include an article, an action verb, "to" for whole color
 * changes, and "make it" for weather. Returns a model sentence to show, or
 * null when fine. */
public final class Grammar {

    private static final Set<String> VERBS = Set.of("build","make","plant","change","give");
    private static final Set<String> NUMS = Set.of("one","two","three","four","five","six","seven","eight","nine","ten");
    static final Map<String,String> WEATHER_SAY = Map.of("clear","sunny","rain","rainy",
        "day","day","night","night");

    public static boolean gated(String verb) {
        return "build".equals(verb) || "plant".equals(verb)
            || "modify".equals(verb) || "weather".equals(verb);
    }

    /** Model line to show, or null if acceptable. level = player grammar level. */
    public static String check(int level, String text, Parser.Action a) {
        if (!gated(a.verb())) return null;
        // Levels 1-2 pass everything, and weather is checked only from level 5.
        if (level <= 2) return null;                         // low levels are not checked
        // Every non-letter becomes a space, so "house!" counts as "house". Digits are stripped
        // too, so "3 houses" has no article; only spelled-out numbers count. Blank text leaves
        // only an empty word, which passes none of the checks.
        Set<String> w = new HashSet<>(Arrays.asList(
            text.toLowerCase().replaceAll("[^a-z\\s]"," ").trim().split("\\s+")));
        if ("weather".equals(a.verb())) {
            if (level < 5) return null;
            return (w.contains("make") && w.contains("it")) ? null
                : model(level, a);
        }
        boolean article = w.contains("a") || w.contains("an") || w.contains("the")
            || w.stream().anyMatch(NUMS::contains);
        boolean verb = w.stream().anyMatch(VERBS::contains);
        boolean colorChange = "modify".equals(a.verb()) && "whole".equals(a.part())
            && a.color() != null;
        boolean ok;
        // Level 3-4 needs an article; level 5 also a verb; level 6 and up also "to" in whole-color
        // changes.
        if (level <= 4) ok = article;
        else if (level == 5) ok = article && verb;
        else ok = article && verb && (!colorChange || w.contains("to"));
        // Passing what the player already said lets a level below 5 see the verb form once they
        // have used a verb.
        return ok ? null : model(level, a, verb, w.contains("to"));
    }

    /** Pattern-as-helper: show the model form for this command. */
    public static String model(int level, Parser.Action a) {
        return model(level, a, false, false);
    }
    /** Level-aware model: from level 5 it includes the verb; below that only
     * once the player has used a verb themselves. */
    public static String model(int level, Parser.Action a, boolean saidVerb, boolean saidTo) {
        boolean useVerb = level >= 5 || saidVerb;
        if ("weather".equals(a.verb()))
            return "make it " + WEATHER_SAY.getOrDefault(a.structure(),"sunny");
        if ("modify".equals(a.verb())) {
            String target = a.targetColor() != null ? a.targetColor()+" "+a.targetStructure()
                : (a.targetStructure() != null ? a.targetStructure() : "house");
            // Whole-color changes read "change the T (to) COLOR"; "to" is shown
            // from level 6 on or once the player has said it.
            boolean colorWhole = "whole".equals(a.part()) && a.color() != null && !a.flag();
            String change;
            if (a.flag()) change = (a.color()!=null?a.color()+" ":"")+"flag";
            else if (a.taller()) change = "taller";
            else if (a.longer()) change = "longer";
            else if (a.bigger()) change = "bigger";
            else if ("roof".equals(a.part())&&a.shape()!=null) change = a.shape()+" roof";
            else if ("roof".equals(a.part())&&a.color()!=null) change = a.color()+" roof";
            else change = a.color()!=null?a.color():"";
            // trim drops the trailing space when change is empty, e.g. "the house " becomes "the
            // house".
            if (!useVerb) { return ("the " + target + " " + change).trim(); }
            if (a.flag()) return "give the " + target + " a " + change;
            if ("roof".equals(a.part())&&(a.shape()!=null||a.color()!=null))
                return "make the roof " + (a.shape()!=null?a.shape():a.color());
            // Example: below level 6 without "to" this gives "change the house red"; otherwise
            // "change the house to red".
            if (colorWhole) return level < 6 && !saidTo
                ? "change the " + target + " " + a.color()
                : "change the " + target + " to " + a.color();
            return "make the " + target + " " + change;
        }
        // White is the default and is left out of the model line.
        String col = a.color()!=null && !"white".equals(a.color()) ? a.color()+" " : "";
        String rest = col + a.structure();
        // Only a lowercase first vowel picks "an", e.g. "orange house" becomes "an orange house".
        String base = ("aeiou".indexOf(rest.charAt(0)) >= 0 ? "an " : "a ") + rest;
        if (!useVerb) return base;
        return ("plant".equals(a.verb()) ? "plant " : "build ") + base;
    }
}
