// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package com.destroystokyo.paper.profile;

/** One signed property of a player's profile, like the skin textures. */
public record ProfileProperty(String getName, String getValue, String getSignature) {
}
