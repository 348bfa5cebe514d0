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
            ItemStack same = slots.stream().filter(item::isSimilar).findFirst().orElse(null);
            if (same != null) {
                same.setAmount(same.getAmount() + item.getAmount());
            } else {
                slots.add(item);
            }
        }
    }

    /** Takes each item's amount from the first similar stack. */
    public void removeItem(ItemStack... items) {
        for (ItemStack item : items) {
            for (int i = 0; i < slots.size(); i++) {
                ItemStack slot = slots.get(i);
                if (slot != null && slot.isSimilar(item)) {
                    slot.setAmount(slot.getAmount() - item.getAmount());
                    if (slot.getAmount() <= 0) {
                        slots.set(i, null);
                    }
                    break;
                }
            }
        }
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
