// Stand-in for the Bukkit API: a player's items, in the order they were given (an item joins a similar stack),
// and the slot held in the main hand (-1: none).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class PlayerInventory {
    private final List<ItemStack> slots = new ArrayList<ItemStack>();
    private int held = -1;

    public List<ItemStack> getContents() {
        return slots;
    }

    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int slot = firstSimilar(item);
            if (slot >= 0) {
                slots.get(slot).setAmount(slots.get(slot).getAmount() + item.getAmount());
            } else {
                slots.add(item);
            }
        }
    }

    /** Takes each item's amount from the first similar stack. */
    public void removeItem(ItemStack... items) {
        for (ItemStack item : items) {
            int slot = firstSimilar(item);
            if (slot >= 0) {
                slots.get(slot).setAmount(slots.get(slot).getAmount() - item.getAmount());
                if (slots.get(slot).getAmount() <= 0) {
                    slots.set(slot, null);
                }
            }
        }
    }

    /** The slot of the first stack similar to the item, or -1. */
    public int firstSimilar(ItemStack item) {
        for (int slot = 0; slot < slots.size(); slot++) {
            if (item.isSimilar(slots.get(slot))) {
                return slot;
            }
        }
        return -1;
    }

    public void setHeldItemSlot(int slot) {
        held = slot;
    }

    /** An AIR stack for an empty hand. */
    public ItemStack getItemInHand() {
        ItemStack item = held >= 0 && held < slots.size() ? slots.get(held) : null;
        return item != null ? item : new ItemStack(Material.AIR, 0, (short) 0);
    }
}
