package com.ralvilia.quest;

/**
 * Cross-site request guard for the plugin's HTTP API. Only same-origin or
 * direct requests aimed at localhost or an IP address are allowed.
 */
public final class Origin {
    private Origin() {}

    /**
     * @param secFetchSite {@code Sec-Fetch-Site} header
     * @param origin {@code Origin} header (CSRF check)
     * @param host   {@code Host} header (DNS-rebinding check)
     */
    public static boolean allowed(String secFetchSite, String origin, String host) {
        // A missing Sec-Fetch-Site header passes. Only "same-origin" and "none" are accepted when
        // it is present.
        if (secFetchSite != null && !secFetchSite.equals("same-origin") && !secFetchSite.equals("none")) {
            return false;
        }
        // The literal "null" origin passes this check. Any other origin must name an allowed host.
        if (origin != null && !origin.equals("null") && !hostAllowed(origin)) return false;
        // A missing Host header passes.
        return host == null || hostAllowed(host);
    }

    /** @param hostOrOrigin a Host header or an Origin URL */
    public static boolean hostAllowed(String hostOrOrigin) {
        if (hostOrOrigin == null) return false;
        String h = hostOrOrigin.trim();
        int scheme = h.indexOf("://");
        // The scheme is dropped, so an Origin URL and a Host header parse the same way.
        if (scheme >= 0) h = h.substring(scheme + 3);
        int slash = h.indexOf('/');
        if (slash >= 0) h = h.substring(0, slash); // origin paths don't hide the host
        // Bracketed IPv6 keeps its colons: check the address inside the brackets,
        // since lastIndexOf(':') would cut into it.
        if (h.startsWith("[")) {
            int close = h.indexOf(']');
            // Only hex digits and colons are accepted inside the brackets.
            return close > 0 && h.substring(1, close).matches("[0-9a-fA-F:]+");
        }
        // The last colon separates the port. A bare IPv6 address without brackets therefore fails
        // the checks below.
        int colon = h.lastIndexOf(':'); // a port, if present
        if (colon >= 0) h = h.substring(0, colon);
        return h.equalsIgnoreCase("localhost")
                || h.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }
}
