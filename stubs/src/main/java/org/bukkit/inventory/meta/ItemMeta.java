// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** The name, lore, enchantments and stored data of an item. */
public class ItemMeta implements Cloneable {
    private static final Set<String> WEAR = Set.of("BOW", "SHIELD", "FISHING_ROD", "FLINT_AND_STEEL", "ELYTRA");

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Boolean glint;
    private PersistentDataContainer data = new PersistentDataContainer();

    /** Fresh meta data of the kind the material takes: fireworks and things that wear out have their own. */
    public static ItemMeta of(Material m) {
        if (m == Material.FIREWORK_ROCKET) return new FireworkMeta();
        // Only these tools, armour pieces and WEAR items get Damageable here, and only fireworks
        // get another kind; in Paper every item meta implements Damageable, and potions, books,
        // banners, heads and many other materials get their own meta kinds.
        if (m.getMaxStackSize() == 1 && (WEAR.contains(m.name()) || m.name().matches(".*_(AXE|PICKAXE|SHOVEL|HOE|SWORD|HELMET|CHESTPLATE|LEGGINGS|BOOTS)")))
            return new Damageable();
        return new ItemMeta();
    }

    public boolean hasDisplayName() { return displayName != null; }
    public void displayName(Component name) { displayName = name; }

    public String getDisplayName() {
        return displayName == null ? null : LegacyComponentSerializer.legacySection().serialize(displayName);
    }

    public void setDisplayName(String name) {
        displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lore) {
        if (lore == null) {
            this.lore = null;
            return;
        }
        this.lore = new ArrayList<>();
        for (String l : lore) this.lore.add(LegacyComponentSerializer.legacySection().deserialize(l));
    }

    /**
     * The restriction flag is ignored here, so any level is stored, whereas Bukkit returns false
     * and stores nothing for a level outside the enchantment's range when the flag is false.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(e, level), level);
    }

    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof ItemMeta m && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && Objects.equals(m.glint, glint)
                && m.data.equals(data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, glint, data); }
}
