// Stand-in for the Bukkit API: a player has placed a block; cancelling takes it back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event {
    private final Block placed;
    private final ItemStack itemInHand;
    private final Player player;
    private final boolean canBuild;

    /**
     * Bukkit's constructor also takes the replaced block state, the block placed against and the
     * hand; this one omits them.
     */
    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player, boolean canBuild) {
        this.placed = placed;
        this.itemInHand = itemInHand;
        this.player = player;
        this.canBuild = canBuild;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean canBuild() {
        return canBuild;
    }
}
