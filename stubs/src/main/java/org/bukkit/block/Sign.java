// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A snapshot of a sign with its text. */
public class Sign extends BlockState {
    private final SignSide front;
    private boolean waxed;

    Sign(Block block) {
        super(block);
        front = kept().copy();
    }

    private SignSide kept() {
        Block b = getBlock();
        return b.getWorld().tileAt(b.getX(), b.getY(), b.getZ(), SignSide.class, SignSide::new);
    }

    /**
     * The side is ignored; Paper keeps separate front and back text.
     */
    public SignSide getSide(Side side) { return front; }
    public void setWaxed(boolean waxed) { this.waxed = waxed; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        kept().set(front);
        return true;
    }
}
