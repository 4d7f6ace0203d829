/*
 * Builds the address an outside app is opened with. base maps an app name to its configured
 * address. ticket asks the sign-on server for a one-time ticket and appends it, falling back to
 * the plain address on any failure.
 */
package com.ralvilia.quest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Single sign-on into the outside apps. The sign-on server ({@code EQ_SSO_URL}) trades the sign-in
 * token for a one-time ticket, which is put on the app's address ({@code EQ_GALLERY_URL} for
 * work-gallery, {@code EQ_TUTOR_URL} for ai-tutor). An app whose address is unset is off.
 */
final class Sso {

    private Sso() {}

    /**
     * Read once when the class loads, so a changed setting only applies once the class is loaded
     * again.
     */
    private static final String SERVER = Auth.setting("EQ_SSO_URL", null);
    private static final String GALLERY = Auth.setting("EQ_GALLERY_URL", null);
    private static final String TUTOR = Auth.setting("EQ_TUTOR_URL", null);

    record Open(String url, boolean reachable) {}

    static boolean galleryOn() { return GALLERY != null; }

    static boolean tutorOn() { return TUTOR != null; }

    /** The configured address of a known app, else null (the route's base). */
    static String base(String app) {
        // Only these two names are known; any other name, or null, gives null.
        return "work-gallery".equals(app) ? GALLERY : "ai-tutor".equals(app) ? TUTOR : null;
    }

    /**
     * The address to open: base with a fresh ticket, or the plain base (reachable=false) when no
     * ticket could be had. Never throws, never null.
     */
    static Open ticket(String app, String base, String token, String loginId, String displayName) {
        String home = base == null ? "" : base;
        // With no sign-on server or no app address there is nothing to ask for; a null base
        // becomes "", so url is never null.
        if (SERVER == null || base == null) return new Open(home, false);
        try {
            Auth.Reply r = Auth.call("POST", SERVER + "/sso/ticket", token, "application/x-www-form-urlencoded",
                    Auth.form("app", app, "login_id", loginId, "display_name", displayName), 10_000);
            // Only a 200 reply with a "ticket" field yields a ticket; anything else falls through
            // to the plain address.
            String t = r.status() == 200 ? Auth.str(r.text(), "ticket") : null;
            if (t != null) {
                // The URL-encoded ticket is joined with "&" to an address that already has a query
                // and with "?" to any other, so a base ending in "/app?lang=ja" gets "&ticket=…".
                return new Open(home + (home.contains("?") ? "&" : "?") + "ticket="
                        + URLEncoder.encode(t, StandardCharsets.UTF_8), true);
            }
        } catch (Exception ignored) {}
        // Reached on a non-200 reply, a missing ticket or any exception.
        return new Open(home, false);
    }
}
