// Stand-in for the Bukkit API: a stack of items of one material.
package org.bukkit.inventory;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    /**
     * The damage argument is ignored here, whereas Bukkit's constructor applies it as durability.
     */
    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount, (short) 0);
        // The copy shares this same ItemMeta object; Bukkit's clone copies the meta.
        copy.setItemMeta(meta);
        return copy;
    }

    public List<String> getLore() {
        return meta.getLore();
    }

    /** The same material, name and lore, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta.getDisplayName(), other.meta.getDisplayName())
                && Objects.equals(getLore(), other.getLore());
    }
}
