// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A player's id, name and properties. */
public final class PlayerProfile implements Cloneable {
    private final UUID id;
    private final String name;
    private Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    /**
     * A public constructor here; Paper's PlayerProfile is an interface, obtained from
     * Bukkit.createProfile.
     */
    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setProperty(ProfileProperty p) { properties.put(p.getName(), p); }

    @Override
    public PlayerProfile clone() {
        try {
            PlayerProfile c = (PlayerProfile) super.clone();
            c.properties = new LinkedHashMap<>(properties);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() { return "PlayerProfile{" + id + "," + name + "," + properties.keySet() + "}"; }
}
