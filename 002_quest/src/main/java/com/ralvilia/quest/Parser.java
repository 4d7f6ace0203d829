/*
 * Turns a typed English sentence into one Action. It lowercases the sentence, cuts it into words,
 * and sorts each word into the first word class that claims it. The static tables are filled once
 * from the other catalogues, and IS_STRUCTURE caches which folded words Templates can build. parse
 * then picks the verb by a fixed priority (go to a place, change a build, feeling, move, weather,
 * creature, food, item, build or plant, bare colour), so a sentence naming several things yields
 * only the first that matches. The list getters hand out the vocabularies for display.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Typed English spells → {@link Action}: what to build, plant, change, spawn, give, where to go, the
 * weather, a feeling or a move. Word classes come from the project's own lists: colours from
 * {@link Palette}, foods from {@link Foods}, items from {@link Items}, buildings from {@link Templates}
 * (spaced names from {@link EnUnits}), weather words from {@link Grammar}.
 */
public final class Parser {
    private Parser() {}

    /**
     * One parsed spell. verb is build, plant, modify, weather, emote, spawn, move, food, item, goto or
     * unknown (never null). structure is the structure id (build, plant, goto), the weather kind, or
     * the food or item key. For modify, color is the new colour, part is "whole" or "roof", and
     * targetStructure/targetColor name the build to change. count is 1 unless a number is said.
     */
    public record Action(String verb, String structure, String color, String size, String part, String shape,
            boolean bigger, boolean taller, boolean longer, boolean flag,
            String character, String emotion, String move, String targetStructure, String targetColor,
            int count, int floors) {}

    /** Number words; the index is the value. */
    private static final List<String> NUMBERS = List.of("zero", "one", "two", "three", "four", "five",
            "six", "seven", "eight", "nine", "ten");
    /** The creatures QuestPlugin.spawnChar knows; "buddy" is its default follower. */
    private static final List<String> CHARACTERS = List.of("dog", "cat", "cow", "horse", "pig", "sheep",
            "salmon", "cod", "tropical fish", "pufferfish", "axolotl", "squid", "dolphin", "turtle", "frog",
            "bee", "chicken", "rabbit", "goat", "fox", "panda", "llama", "buddy");
    /** The feelings QuestPlugin.emoteShow shows. */
    private static final List<String> EMOTIONS = List.of("happy", "laugh", "love", "sad", "cry", "angry",
            "surprised", "sleepy");
    /** The moves QuestPlugin.moveChar knows. */
    private static final List<String> MOVES = List.of("jump", "come", "left", "right", "stop", "back", "forward");

    /** Spoken weather word (and the kind itself) → weather kind: sunny → clear. */
    private static final Map<String, String> WEATHER = new LinkedHashMap<>();
    /** A folded phrase → its spaced form: policestation → police station. */
    private static final Map<String, String> SPACED = new LinkedHashMap<>();
    static {
        Grammar.WEATHER_SAY.forEach((kind, said) -> { WEATHER.put(said, kind); WEATHER.put(kind, kind); });
        // Unit words keep the first spaced form for a folded key. The creature names come after
        // and use put, so a creature's spacing wins any clash.
        for (EnUnits.Unit u : EnUnits.units())
            for (String w : u.words()) if (w.contains(" ")) SPACED.putIfAbsent(w.replace(" ", ""), w);
        for (String c : CHARACTERS) if (c.contains(" ")) SPACED.put(c.replace(" ", ""), c);
    }

    /** Which words name a structure: those Templates has a shape for. */
    private static final Map<String, Boolean> IS_STRUCTURE = new ConcurrentHashMap<>();
    private static boolean isStructure(String id) {
        // An empty id is refused before the cache. Every other id asks Templates once, and the
        // answer is cached even when no shape exists.
        return !id.isEmpty() && IS_STRUCTURE.computeIfAbsent(id, k -> !Templates.get(k, false).isEmpty());
    }

    public static List<String> characters() { return CHARACTERS; }
    public static List<String> numbers() { return NUMBERS; }
    public static List<String> emotions() { return EMOTIONS; }
    public static List<String> moves() { return MOVES; }
    /**
     * A sorted copy without duplicates, so callers may change it.
     */
    public static List<String> colors() { return new ArrayList<>(new TreeSet<>(Palette.colors())); }
    /**
     * Spoken weather words, ordered by the name of their kind.
     */
    public static List<String> weathers() { return new ArrayList<>(new java.util.TreeMap<>(Grammar.WEATHER_SAY).values()); }
    public static List<String> items() {
        List<String> out = new ArrayList<>();
        for (Items.Item it : Items.ALL) out.add(it.key());
        return out;
    }
    /** The place and nature words of {@link EnUnits} that name a structure, spaced as spoken. */
    public static List<String> buildings() {
        List<String> out = new ArrayList<>();
        for (String key : new String[] {"en-place", "en-nature"})
            for (String w : EnUnits.unit(key).words()) if (isStructure(w.replace(" ", ""))) out.add(w);
        return out;
    }

    /** A spelled-out number (zero..ten). */
    public static boolean isNumberWord(String w) { return NUMBERS.contains(w); }

    /** 3 → "three"; outside zero..ten, the digits. */
    public static String numberWord(int n) { return n >= 0 && n < NUMBERS.size() ? NUMBERS.get(n) : String.valueOf(n); }

    /** A word key as stored: a folded phrase gets its spaces back (policestation → police station); "" when blank. */
    public static String unfold(String word) {
        String w = word == null ? "" : word.trim();
        // Blank or null gives "". A word with no folded entry comes back trimmed but otherwise
        // unchanged.
        return SPACED.getOrDefault(w, w);
    }

    /** The key a word names in a word class, also from its plural (-s, -es, -ies); null if none. */
    private static String noun(String w, Predicate<String> known) {
        if (w.isEmpty()) return null;
        if (known.test(w)) return w;
        // The endings are tried in the order -s, -es, -ies, and the first known form wins: boxes
        // is tried as boxe before box, and ponies gives pony when pony is known.
        if (w.endsWith("s") && known.test(w.substring(0, w.length() - 1))) return w.substring(0, w.length() - 1);
        if (w.endsWith("es") && known.test(w.substring(0, w.length() - 2))) return w.substring(0, w.length() - 2);
        if (w.endsWith("ies") && known.test(w.substring(0, w.length() - 3) + "y")) return w.substring(0, w.length() - 3) + "y";
        return null;
    }

    /** Read a typed sentence. Unrecognised text gives verb "unknown". */
    public static Action parse(String text) {
        // Every run of characters other than a-z and 0-9 becomes one space, so "Build 2 red
        // houses!" gives build, 2, red, houses. Empty text gives a single empty word.
        String[] t = (text == null ? "" : text).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim().split(" ");
        Set<String> words = new HashSet<>(Arrays.asList(t));
        // Rebuilt on each call from Items.ALL.
        Set<String> itemSet = new HashSet<>(items());
        String structure = null, character = null, food = null, item = null, emotion = null, move = null, weather = null;
        // stAt is the word index of the structure and is used to split colours into before and
        // after. count stays -1 until a number is seen.
        int stAt = -1, count = -1, floors = 0;
        List<Integer> colorAt = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            // Each word goes to the first class in this chain that takes it, and each named class
            // keeps only its first match; colour positions are all kept. Two-word names are tried
            // first on the joined pair, so "police station" is read as one structure and the
            // second word is skipped.
            String w = t[i], k;
            // two-word names first: "police station", "tropical fish"
            if (i + 1 < t.length && structure == null && (k = noun(w + t[i + 1], Parser::isStructure)) != null) { structure = k; stAt = i++; }
            else if (i + 1 < t.length && character == null && (k = noun(w + " " + t[i + 1], CHARACTERS::contains)) != null) { character = k; i++; }
            else if (Palette.colors().contains(w)) colorAt.add(i);
            else if (w.matches("\\d{1,3}") || isNumberWord(w)) {
                // At most three digits count; a longer number falls through to the word classes
                // below. Example: "build 2 houses with 3 floors" sets count to 2 and floors to 3.
                int n = isNumberWord(w) ? NUMBERS.indexOf(w) : Integer.parseInt(w);
                // "five floors", "a 3 story apartment" set the floors, not the count
                if (i + 1 < t.length && t[i + 1].matches("floors?|story|stories")) floors = n;
                else if (count < 0) count = n;
            }
            else if (structure == null && (k = noun(w, Parser::isStructure)) != null) { structure = k; stAt = i; }
            else if (character == null && (k = noun(w, CHARACTERS::contains)) != null) character = k;
            else if (food == null && (k = noun(w, f -> Foods.get(f) != null)) != null) food = k;
            else if (item == null && (k = noun(w, itemSet::contains)) != null) item = k;
            else if (emotion == null && EMOTIONS.contains(w)) emotion = w;
            else if (move == null && MOVES.contains(w)) move = w;
            else if (weather == null && WEATHER.containsKey(w)) weather = WEATHER.get(w);
        }
        // No number said means one.
        int n = count < 0 ? 1 : count;
        // A colour before the named build picks that build ("the red house"); one after it, or with no
        // build named, is the colour asked for.
        String before = null, after = null;
        // Example, given that house names a structure: in "change the red house to blue", red
        // comes before house and blue after it, so before is red and after is blue. Only the first
        // colour on each side counts.
        for (int i : colorAt) {
            if (structure != null && i < stAt) { if (before == null) before = t[i]; }
            else if (after == null) after = t[i];
        }
        // These are looked up in the whole word set, not by position.
        boolean roof = words.contains("roof"), flag = words.contains("flag");
        boolean bigger = words.contains("bigger"), taller = words.contains("taller"), longer = words.contains("longer");
        String shape = words.contains("flat") ? "flat" : words.contains("pointy") ? "pointy" : null;
        // Saying build or plant keeps a sentence from being read as a change, even with roof,
        // bigger, or a colour after the build.
        boolean buildVerb = words.contains("build") || words.contains("plant");
        // A named place with go or goto always gives a move there, whatever else the sentence
        // says; the count still rides along.
        if (structure != null && (words.contains("go") || words.contains("goto")))
            return new Action("goto", structure, null, null, null, null, false, false, false, false, character, null, null, null, null, n, 0);
        // "change the red house to blue", "make the house taller", "make the roof flat", "give the house a red flag"
        if (!buildVerb && (roof || flag || bigger || taller || longer || (structure != null && after != null)
                || (words.contains("change") && !colorAt.isEmpty()))) {
            // part is roof when roof is said, whole for a new colour without flag, and null
            // otherwise, as for a flag or a size change. The red-to-blue example gives colour
            // blue, part whole, target house and target colour red.
            String part = roof ? "roof" : after != null && !flag ? "whole" : null;
            return new Action("modify", null, after, null, part, shape, bigger, taller, longer, flag, null, null, null,
                    structure, structure != null ? before : null, 1, 0);
        }
        if (emotion != null) return new Action("emote", null, null, null, null, null, false, false, false, false, character, emotion, null, null, null, n, 0);
        if (move != null) return new Action("move", null, null, null, null, null, false, false, false, false, character, null, move, null, null, n, 0);
        // A weather word next to a structure falls through to building, so the structure wins.
        if (weather != null && structure == null) return new Action("weather", weather, null, null, null, null, false, false, false, false, null, null, null, null, null, 1, 0);
        if (character != null) return new Action("spawn", null, null, null, null, null, false, false, false, false, character, null, null, null, null, n, 0);
        if (food != null) return new Action("food", food, null, null, null, null, false, false, false, false, null, null, null, null, null, n, 0);
        if (item != null) return new Action("item", item, null, null, null, null, false, false, false, false, null, null, null, null, null, n, 0);
        if (structure != null) {
            // trees and flowers are planted
            boolean plant = words.contains("plant") || "tree".equals(structure) || "flower".equals(structure);
            // The colour before the build is preferred: "build a red house" takes red from before,
            // and after is used only when no colour comes first.
            return new Action(plant ? "plant" : "build", structure, before != null ? before : after, words.contains("big") ? "big" : null,
                    null, shape, false, false, false, false, null, null, null, null, null, n, floors);
        }
        // a colour alone ("I like blue."): paint the build being looked at
        if (after != null) return new Action("modify", null, after, null, "whole", null, false, false, false, false, null, null, null, null, null, 1, 0);
        // Also reached for empty text, since the empty word matches no class.
        return new Action("unknown", null, null, null, null, null, false, false, false, false, null, null, null, null, null, 1, 0);
    }
}
