// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

/** A player clicks, maybe on a block. */
public class PlayerInteractEvent extends Event {
    private final Player player;
    private final Action action;
    private final Block clickedBlock;
    private final EquipmentSlot hand;

    /** A click with the main hand. */
    public PlayerInteractEvent(Player player, Action action, Block clickedBlock) {
        this.player = player;
        this.action = action;
        this.clickedBlock = clickedBlock;
        // The hand is always the main hand here, while in Paper this event can also come for the
        // off hand.
        this.hand = EquipmentSlot.HAND;
    }

    public Player getPlayer() { return player; }
    public Action getAction() { return action; }
    public Block getClickedBlock() { return clickedBlock; }
    public EquipmentSlot getHand() { return hand; }
}
