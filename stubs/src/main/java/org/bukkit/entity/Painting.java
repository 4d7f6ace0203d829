// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

/** A painting. */
public interface Painting extends Hanging {
}
