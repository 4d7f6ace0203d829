/*
 * Parses JSON text with a recursive-descent reader in which every method shares the one text s and
 * the cursor i. parse makes an instance over the text and calls value. value skips whitespace and
 * picks object, array, string, word or number from the next character, and object and array call
 * value again for each member. Each reader starts with i on its first character and leaves i just
 * past what it consumed. ws and eat do the small steps, and every failure goes through bad so the
 * message carries the cursor position. After the top value, only whitespace may remain.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 小さな JSON の 読み取り。オブジェクトは 順番を 保つ LinkedHashMap、配列は List、
 * 数は 整数なら Integer（大きければ Long）・小数なら Double、ほかは String・Boolean・null。
 * 読めない 文字や 後ろに よけいな 文字が あれば IllegalArgumentException を 投げる。
 */
final class ProgJson {

    private final String s;
    /**
     * The cursor index into s, moved only forward by the readers.
     */
    private int i;

    private ProgJson(String s) {
        this.s = s;
    }

    /** JSON の 文字列を 読む。 */
    static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("JSON がありません");
        ProgJson p = new ProgJson(text);
        Object v = p.value();
        p.ws();
        // Trailing content is refused: for "1 2" the value 1 is read, ws stops at index 2, and
        // this throws.
        if (p.i < text.length()) throw p.bad("よけいな 文字");
        return v;
    }

    private Object value() {
        ws();
        // Empty or whitespace-only text, and text that ends where a value is expected, fails here.
        if (i >= s.length()) throw bad("とちゅうで おわった");
        char c = s.charAt(i);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': return word("true", Boolean.TRUE);
            case 'f': return word("false", Boolean.FALSE);
            case 'n': return word("null", null);
            // Anything that is not one of the openers above, such as a stray ']' or '}', goes to
            // number, which refuses it because it is not a digit.
            default: return number();
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Steps over the '{' that value already saw.
        i++;
        ws();
        // "{}" returns an empty map at once; otherwise the loop needs a member, so "{,}" fails at
        // the name check.
        if (eat('}')) return m;
        do {
            ws();
            if (i >= s.length() || s.charAt(i) != '"') throw bad("なまえが ない");
            String k = string();
            ws();
            if (!eat(':')) throw bad(": が ない");
            // A duplicate key replaces the earlier value but keeps its first place in the
            // LinkedHashMap.
            m.put(k, value());
            // The loop repeats only while a comma follows, so a trailing comma as in {"a":1,}
            // sends the next pass to the name check, which fails.
            ws();
        } while (eat(','));
        if (!eat('}')) throw bad("} が ない");
        return m;
    }

    private List<Object> array() {
        List<Object> l = new ArrayList<>();
        i++;
        ws();
        // "[]" returns an empty list; with a trailing comma as in "[1,]", value meets ']' and
        // number refuses it.
        if (eat(']')) return l;
        do {
            l.add(value());
            ws();
        } while (eat(','));
        if (!eat(']')) throw bad("] が ない");
        return l;
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++;
        while (i < s.length()) {
            // Post-increment, so i already points past c when the closing quote returns.
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            // Raw control characters such as a newline or tab inside a string are refused; they
            // must come as escapes.
            if (c < 0x20) throw bad("もじれつの 中に 改行");
            if (c != '\\') {
                b.append(c);
                continue;
            }
            // A backslash as the last character leaves the loop and ends in the unclosed-string
            // error below.
            if (i >= s.length()) break;
            char e = s.charAt(i++);
            switch (e) {
                case '"', '\\', '/' -> b.append(e);
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'n' -> b.append('\n');
                case 'r' -> b.append('\r');
                case 't' -> b.append('\t');
                case 'u' -> {
                    if (i + 4 > s.length()) throw bad("\\u が みじかい");
                    try {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw bad("\\u が よめない");
                    }
                    i += 4;
                }
                default -> throw bad("しらない \\" + e);
            }
        }
        throw bad("\" が とじていない");
    }

    private Object word(String w, Object v) {
        // The whole word must match at the cursor, so "tru" or "nul" fails here.
        if (!s.startsWith(w, i)) throw bad("よめない ことば");
        i += w.length();
        return v;
    }

    private Number number() {
        int st = i;
        if (i < s.length() && s.charAt(i) == '-') i++;
        // The loop below takes any run of digits, '.', 'e', 'E', '+' and '-', and leaves checking
        // the form to the parse calls.
        int digits = i;
        while (i < s.length() && "0123456789.eE+-".indexOf(s.charAt(i)) >= 0) i++;
        String t = s.substring(st, i);
        // At least one character must follow the optional minus, and it must be a digit, so "-" or
        // ".5" is refused.
        if (i == digits || !Character.isDigit(s.charAt(digits))) throw bad("よめない 文字");
        try {
            // Any '.' or exponent gives a Double, so "1e2" becomes 100.0.
            if (t.indexOf('.') >= 0 || t.indexOf('e') >= 0 || t.indexOf('E') >= 0) return Double.parseDouble(t);
            long l = Long.parseLong(t);
            // The number stays an Integer when it survives narrowing to int: 42 gives Integer 42,
            // while 3000000000 stays a Long; numbers past the long range throw and are reported
            // below.
            return l == (int) l ? (Number) (int) l : (Number) l;
        } catch (NumberFormatException ex) {
            throw bad("よめない 数 " + t);
        }
    }

    private boolean eat(char c) {
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private IllegalArgumentException bad(String why) {
        // The position is the cursor at the moment of failure, counted in chars of the text.
        return new IllegalArgumentException("JSON が よめません（" + why + "、" + i + " 文字め）");
    }
}
