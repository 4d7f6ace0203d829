package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** 수학 객관식 문제 — 소(小)단원(unit) 단위 관리. */
public final class MathQuiz {

    public record Q(String prompt, String answer, List<String> choices, String unitKey) {}
    @FunctionalInterface interface Gen { Q make(Random r); }
    /** grade: 1~6 / domain: 영역 / key: 단원 키 / name: 소단원명 */
    public record Unit(int grade, String domain, String key, String name, Gen gen) {}

    private static final List<Unit> UNITS = new ArrayList<>();
    private static final Map<String, Unit> BY_KEY = new LinkedHashMap<>();
    /**
     * A repeated key replaces the earlier unit in BY_KEY, but UNITS keeps both entries.
     */
    private static void u(int grade, String domain, String key, String name, Gen gen) {
        Unit u = new Unit(grade, domain, key, name, gen);
        UNITS.add(u); BY_KEY.put(key, u);
    }

    private MathQuiz() {}

    /** 학년이 1~6 밖이면 임의 학년에서 출제한다. */
    public static Q gen(int grade, Random r) {
        final int g = (grade >= 1 && grade <= 6) ? grade : 1 + r.nextInt(6);
        List<Unit> pool = new ArrayList<>();
        for (Unit u : UNITS) if (u.grade() == g) pool.add(u);
        // If no unit is registered for grade g, the pool is empty and nextInt(0) throws
        // IllegalArgumentException.
        Unit u = pool.get(r.nextInt(pool.size()));
        Q base = u.gen().make(r);
        // The choice helpers leave unitKey null, so the unit's key is stamped on here. draw does
        // the same.
        return new Q(base.prompt(), base.answer(), base.choices(), u.key());
    }

    /** 전 소단원 목록(읽기 전용). */
    public static List<Unit> units() { return Collections.unmodifiableList(UNITS); }
    /** 키로 소단원 조회. */
    public static Unit unit(String key) { return BY_KEY.get(key); }
    /** 특정 소단원에서 한 문항 출제. */
    public static Q draw(Unit u, Random r) {
        Q base = u.gen().make(r);
        return new Q(base.prompt(), base.answer(), base.choices(), u.key());
    }

    // ---------- 보기 생성자 ----------
    private static int ri(Random r, int lo, int hi) { return lo + r.nextInt(hi - lo + 1); }
    private static int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

    private static Q q(int ans, String prompt, Random r) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>(); set.add(ans);
        // The spread grows with the answer, with a minimum of 2. For example, ans 40 gives
        // round(6.0) = 6, and ans 5 gives 2.
        int delta = Math.max(2, Math.round(Math.abs(ans) * 0.15f));
        int guard = 0;
        // Random tries stop after 60 attempts. The fill on the next line then adds ans+1, ans+2
        // and so on until there are four choices.
        while (set.size() < 4 && guard++ < 60) {
            int c = ri(r, -delta, delta); if (c == 0) continue;
            int v = ans + c; if (v >= 0) set.add(v);
        }
        int cur = ans + 1; while (set.size() < 4) { if (cur >= 0) set.add(cur); cur++; }
        List<String> cs = new ArrayList<>(); for (int v : set) cs.add(String.valueOf(v));
        Collections.shuffle(cs, r); return new Q(prompt, String.valueOf(ans), cs, null);
    }
    /** step 간격의 distractor 만 만든다 — 간격 규칙을 깬 보기가 끼지 않는다. */
    private static Q qStep(int ans, int step, String prompt, Random r) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>(); set.add(ans);
        int guard = 0;
        while (set.size() < 4 && guard++ < 60) {
            int c = ri(r, -3, 3); if (c == 0) continue;
            int v = ans + c * step; if (v > 0) set.add(v);
        }
        // step must be positive. With step 0 no new value is ever added and this loop never ends.
        int cur = ans + step; while (set.size() < 4) { set.add(cur); cur += step; }
        List<String> cs = new ArrayList<>(); for (int v : set) cs.add(String.valueOf(v));
        Collections.shuffle(cs, r); return new Q(prompt, String.valueOf(ans), cs, null);
    }
    /** tenths(×10) 값의 소수 1자리 표기 — 12.0→"12" 금지. */
    private static String dec1(int t) { return (t / 10) + "." + (t % 10); }
    private static Q decChoices(Random r, String prompt, int ansT) {
        LinkedHashSet<String> set = new LinkedHashSet<>(); set.add(dec1(ansT));
        for (int d : new int[]{1, -1, 2, -2, 3, -3}) {
            // Multiples of 10 are skipped, so no distractor ends in ".0". For example, 125
            // ("12.5") yields "12.6", "12.4", "12.7".
            int v = ansT + d; if (v > 0 && v % 10 != 0) set.add(dec1(v));
            if (set.size() >= 4) break;
        }
        if (set.size() < 4) set.add(String.valueOf(ansT)); // 소수점을 뺀 값(×10)을 보기로 추가
        List<String> cs = new ArrayList<>(set);
        Collections.shuffle(cs, r); return new Q(prompt, dec1(ansT), cs, null);
    }
    private static Q digitShift(Random r, String prompt, int ans) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>(); set.add(ans);
        // Integer division can drop a candidate. For example, ans 7 gives 7/10 = 0, which is left
        // out.
        for (int v : new int[]{ans * 10, ans / 10, ans + 10, ans * 100}) {
            if (v > 0) set.add(v);
            if (set.size() >= 4) break;
        }
        int cur = ans + 1; while (set.size() < 4) { set.add(cur); cur++; }
        List<String> cs = new ArrayList<>(); for (int v : set) cs.add(String.valueOf(v));
        Collections.shuffle(cs, r); return new Q(prompt, String.valueOf(ans), cs, null);
    }
    private static Q fixed(Random r, String prompt, String ans, String... wrong) {
        LinkedHashSet<String> set = new LinkedHashSet<>(); set.add(ans);
        // Duplicates collapse, so fewer than four choices remain if a wrong value repeats ans or
        // another wrong value.
        for (String w : wrong) set.add(w);
        List<String> cs = new ArrayList<>(set); Collections.shuffle(cs, r);
        return new Q(prompt, ans, cs, null);
    }
    // 단위(접미사)가 붙은 값의 보기 생성기 — 자릿수를 옮긴 값을 distractor 로 쓴다.
    private static Q unitQ(Random r,String prompt,long ans,String unit){LinkedHashSet<String> set=new LinkedHashSet<>();set.add(ans+unit);for(long v:new long[]{ans*10,ans/10,ans*100,ans/100,ans+1}){if(v>0)set.add(v+unit);if(set.size()>=4)break;}long cur=ans+2;while(set.size()<4){set.add(cur+unit);cur++;}List<String> cs=new ArrayList<>(set);Collections.shuffle(cs,r);return new Q(prompt,ans+unit,cs,null);}

    // 약분된 분수 표기("3/2" / "-3/2" / "4" — 분모가 1이면 정수).
    private static String frac(int n, int d) {
        if (d == 0) return "0";
        if (n == 0) return "0";
        // Example: frac(6, -4) gives "-3/2".
        int sign = ((n < 0) != (d < 0)) ? -1 : 1;
        int an = Math.abs(n), ad = Math.abs(d);
        int g = Math.max(1, gcd(an, ad));
        an /= g; ad /= g;
        return ad == 1 ? String.valueOf(sign * an) : (sign < 0 ? "-" : "") + an + "/" + ad;
    }
    /** 주어진 후보로 보기 4개를 채우고, 모자라면 1/k 꼴로 채운다. */
    private static Q fracPick(Random r, String prompt, String ans, String... extra) {
        LinkedHashSet<String> set = new LinkedHashSet<>(); set.add(ans);
        for (String e : extra) { if (set.size() >= 4) break; set.add(e); }
        int k = 2;
        // Any 1/k already present is skipped, but k still advances.
        while (set.size() < 4) { set.add("1/" + k++); }
        List<String> cs = new ArrayList<>(set); Collections.shuffle(cs, r);
        return new Q(prompt, ans, cs, null);
    }

}
