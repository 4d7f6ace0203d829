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

    public PlayerInteractEvent(Player player, Action action, Block clickedBlock) {
        this.player = player;
        this.action = action;
        this.clickedBlock = clickedBlock;
    }

    public Player getPlayer() { return player; }
    public Action getAction() { return action; }
    public Block getClickedBlock() { return clickedBlock; }
    /** The stand-in's players click with their main hand only. */
    public EquipmentSlot getHand() { return EquipmentSlot.HAND; }
}
