package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The English quiz: pure helpers over the {@link Quests} scenes and the {@link Vocab}
 * words that build the deck of English/Japanese cards.
 */
public final class EnQuiz {
    private EnQuiz() {
    }

    // =====================================================================
    // A quiz card: the {@code en|ja} pair one card is scored on.
    // =====================================================================

    /**
     * Quiz card data: the English text, the Japanese text shown with it and the level
     * band.
     */
    public record Item(String en, String ja, int level) {
    }

    // =====================================================================
    // Scene helpers.
    // =====================================================================

    public static boolean eligible(Quests.Scene s) {
        // Only build cards and food/spawn cards that name an object qualify; every other goal kind
        // is left out of the deck.
        String k = s.goal().kind();
        if ("build".equals(k)) {
            return s.goal().structure() != null;
        }
        // A spawn/food card teaches a countable object ("an apple"). The follow card
        // ("buddy") is not an object: skip it.
        return ("food".equals(k) || "spawn".equals(k)) && s.goal().structure() != null
                && !"buddy".equalsIgnoreCase(s.goal().structure());
    }

    /**
     * The English text for a card. Non food/spawn cards use the scene's task text, and food/spawn
     * cards become an object phrase such as "apple" → "An apple", or null for the follow card.
     */
    public static String en(Quests.Scene s) {
        String k = s.goal().kind();
        if (!"food".equals(k) && !"spawn".equals(k)) {
            return Quests.taskEn(s);
        }
        String n = s.goal().structure();
        if (n == null || "buddy".equalsIgnoreCase(n)) {
            return null;                           // the follow card has no object
        }
        // Bread, milk and water take "some". Otherwise the first letter alone picks the article: a
        // vowel letter gives "an", anything else gives "a".
        String art = "bread".equals(n) || "milk".equals(n) || "water".equals(n) ? "some "
                : ("aeiou".indexOf(Character.toLowerCase(n.charAt(0))) >= 0 ? "an " : "a ");
        String p = art + n;
        return Character.toUpperCase(p.charAt(0)) + p.substring(1);
    }

    /**
     * A scene card's Japanese text; for build/plant cards whose text lacks the verb,
     * "を 作る" / "を 植える" is inserted before any trailing punctuation.
     */
    public static String ja(Quests.Scene s) {
        String ja = s.ja();
        String en = en(s);
        String verb = en == null ? null
                : en.startsWith("Build ") ? "｜作《つく》る"
                : en.startsWith("Plant ") ? "｜植《う》える" : null;
        // Ruby markers are stripped so the verb check sees both the base text and its reading,
        // e.g. "｜作《つく》" → "作つく".
        String plain = ja.replace("｜", "").replaceAll("《[^》]*》", "");
        // The verb is inserted only when neither its kanji nor its kana reading is already there,
        // so it is never added twice.
        if (verb == null || plain.contains("つく") || plain.contains("うえ")
                || plain.contains("作") || plain.contains("植")) {
            return ja;
        }
        // Trailing punctuation is stepped over by code point so a surrogate pair is never split.
        // The walk stops at a closing 》 so an annotation at the end stays whole.
        int end = ja.length();
        while (end > 0) {
            int cp = ja.codePointBefore(end);
            if (Character.isLetterOrDigit(cp) || cp == '》') {
                break;
            }
            end -= Character.charCount(cp);
        }
        String head = ja.substring(0, end);
        String tail = ja.substring(end);
        // "を" is added only when the text lacks one. Example: "家！" → "家を ｜作《つく》る！".
        return head + (plain.contains("を") ? " " : "を ") + verb + tail;
    }

    /** The English text without its leading article, capitalised — "Apple" from "An apple". */
    static String bare(String en) {
        if (en == null) {
            return null;
        }
        // The match ignores case and needs whitespace after the article. If nothing would remain,
        // the text is returned unchanged.
        String t = en.replaceFirst("^(?i)(a|an|some)\\s+", "");
        return t.isEmpty() ? en : Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    // =====================================================================
    // The quiz deck.
    // =====================================================================

    /** 0 = every level; otherwise only that level's band. Deduplicated by English and by Japanese. */
    public static List<Item> pool(int level, boolean withVocab) {
        List<Item> out = new ArrayList<>();
        Set<String> seenEn = new HashSet<>();
        Set<String> seenJa = new HashSet<>();
        for (Quests.Scene s : Quests.SCENES) {
            // Any level of zero or below means every level.
            if (!(level <= 0 || s.level() == level) || !eligible(s)) {
                continue;
            }
            // With vocabulary on, scene cards use the bare form so they collide with vocabulary
            // entries of the same English word.
            String en = withVocab ? bare(en(s)) : en(s);
            if (en == null || seenEn.contains(en)) {
                continue;
            }
            // A card skipped for repeated Japanese does not record its English, so a later card
            // with the same English can still be taken.
            String ja = ja(s);
            // Skip a card whose Japanese text repeats an earlier card's.
            if (!seenJa.add(ja)) {
                continue;
            }
            seenEn.add(en);
            out.add(new Item(en, ja, s.level()));
        }
        if (withVocab) {
            // Vocabulary comes after the scenes, so a scene card wins any English or Japanese
            // clash.
            for (Vocab.Word v : Vocab.LIST) {
                // Thanks to short-circuiting, a word rejected for its level or its English never
                // reserves its Japanese text.
                if (!(level <= 0 || v.level() == level) || seenEn.contains(v.en())
                        || !seenJa.add(v.ja())) {
                    continue;
                }
                seenEn.add(v.en());
                out.add(new Item(v.en(), v.ja(), v.level()));
            }
        }
        return out;
    }
}
