// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

/** The kinds of tree a world can grow. */
public enum TreeType {
    TREE
}
