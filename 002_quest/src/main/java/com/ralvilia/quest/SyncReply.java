/*
 * Turns a sync reply's JSON text, parsed by ProgJson, into typed values, keeping only the members
 * whose shape matches.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A sync server's reply, {"account":{"stars","starBalance"},"grants":[{"id","stars"}],"startLevels":{subj:lv}}.
 * Members that are missing or of the wrong kind are left out; an unreadable reply gives an empty one.
 */
record SyncReply(Account account, List<Grant> grants, Map<String, Integer> startLevels) {

    /** The account's ★ total and balance. */
    record Account(int stars, int starBalance) {}

    /** A ⭐ grant from the teacher, once per id. */
    record Grant(String id, int stars) {}

    static SyncReply parse(String json) {
        // account stays null unless both numbers are present, while grants and startLevels are
        // always non-null and are empty when absent.
        Account a = null;
        List<Grant> gs = new ArrayList<>();
        Map<String, Integer> lv = new LinkedHashMap<>();
        // A runtime failure returns whatever was gathered before it, which for text that does not
        // parse at all is nothing.
        try {
            if (ProgJson.parse(json) instanceof Map<?, ?> m) {
                if (m.get("account") instanceof Map<?, ?> am && am.get("stars") instanceof Number s
                        && am.get("starBalance") instanceof Number b) a = new Account(s.intValue(), b.intValue());
                // A grant needs a non-null id and numeric stars. The id is turned into a string,
                // so 7 becomes "7". intValue truncates, so 2.9 stars become 2.
                if (m.get("grants") instanceof List<?> l) for (Object o : l)
                    if (o instanceof Map<?, ?> g && g.get("id") != null && g.get("stars") instanceof Number n)
                        gs.add(new Grant(String.valueOf(g.get("id")), n.intValue()));
                if (m.get("startLevels") instanceof Map<?, ?> sl) for (Map.Entry<?, ?> e : sl.entrySet())
                    if (e.getValue() instanceof Number n) lv.put(String.valueOf(e.getKey()), n.intValue());
            }
        } catch (RuntimeException e) { /* unreadable: nothing to apply */ }
        return new SyncReply(a, gs, lv);
    }
}
