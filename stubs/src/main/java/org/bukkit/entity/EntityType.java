// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

/** The kinds of entities the plug-in names, with the entity interface each kind has. */
public enum EntityType {
    /**
     * Only these kinds exist here, each tied to the entity interfaces its proxy implements; Paper
     * lists every kind with one entity class.
     */
    AXOLOTL(Ageable.class), BEE(Ageable.class), CAT(Tameable.class, Sittable.class), CHICKEN(Ageable.class),
    COD(Fish.class), COW(Ageable.class), DOLPHIN(Mob.class), ENDER_DRAGON(Mob.class), FOX(Ageable.class, Sittable.class),
    FROG(Ageable.class), GIANT(Mob.class), GOAT(Ageable.class), HORSE(AbstractHorse.class), LLAMA(AbstractHorse.class),
    PANDA(Ageable.class), PIG(Ageable.class), PUFFERFISH(Fish.class), RABBIT(Ageable.class), SALMON(Fish.class),
    SHEEP(Ageable.class), SQUID(Mob.class), TROPICAL_FISH(Fish.class), TURTLE(Ageable.class), VILLAGER(Villager.class),
    WOLF(Tameable.class, Sittable.class),
    // named in the plug-in's data (animal and fish keys, program tasks)
    ARMADILLO(Ageable.class), BAT(Mob.class), CAMEL(AbstractHorse.class), DONKEY(AbstractHorse.class),
    GLOW_SQUID(Mob.class), MOOSHROOM(Ageable.class), OCELOT(Ageable.class), PARROT(Tameable.class, Sittable.class),
    POLAR_BEAR(Ageable.class),
    // the kinds of the entities the plug-in spawns by class, and of players
    BLOCK_DISPLAY(BlockDisplay.class), FIREWORK_ROCKET(Firework.class), ITEM(Item.class), ITEM_FRAME(ItemFrame.class),
    PAINTING(Painting.class), PLAYER(Player.class), TEXT_DISPLAY(TextDisplay.class), TNT(TNTPrimed.class);

    private final Class<? extends Entity> kind;
    private final Class<?>[] also;

    EntityType(Class<? extends Entity> kind, Class<?>... also) {
        this.kind = kind;
        this.also = also;
    }

    /** The entity interface of this kind (stand-in helper). */
    public Class<? extends Entity> kind() { return kind; }

    /** Further interfaces of this kind (stand-in helper). */
    public Class<?>[] also() { return also.clone(); }

    /** The kind whose entities have that interface (stand-in helper). */
    public static EntityType of(Class<? extends Entity> kind) {
        // Gives the first kind declared with that main interface, so Ageable.class yields AXOLOTL,
        // never ARMADILLO.
        for (EntityType t : values()) if (t.kind == kind) return t;
        throw new IllegalArgumentException("No entity kind for " + kind.getName());
    }
}
