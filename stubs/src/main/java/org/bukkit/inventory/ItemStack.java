// Stand-in for Bukkit's ItemStack: a material, an amount and its meta, saved to YAML as plain
// fields.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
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

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta, or null for AIR. */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : meta == null ? new ItemMeta() : meta.clone();
    }

    /**
     * Answers true and keeps the meta even for AIR, unlike Bukkit, which answers false when the
     * meta does not fit the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** The same item but for the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.getItemMeta(), getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * Unlike Bukkit, which nests the meta under one key, this writes name and lore as flat fields
     * and drops the flags.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("type", type.name());
        fields.put("amount", amount);
        if (meta != null && meta.hasDisplayName()) {
            fields.put("display-name", meta.getDisplayName());
        }
        if (meta != null && meta.hasLore()) {
            fields.put("lore", meta.getLore());
        }
        return fields;
    }

    /** Reads what serialize wrote. An unknown type throws IllegalArgumentException. */
    public static ItemStack deserialize(Map<?, ?> fields) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(fields.get("type"))),
            fields.get("amount") instanceof Number number ? number.intValue() : 1);
        ItemMeta meta = new ItemMeta();
        if (fields.get("display-name") != null) {
            meta.setDisplayName(String.valueOf(fields.get("display-name")));
        }
        if (fields.get("lore") instanceof List<?> lore) {
            meta.setLore(lore.stream().map(String::valueOf).toList());
        }
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public String toString() {
        ItemMeta itemMeta = getItemMeta();
        return amount + " x " + type + (itemMeta != null && itemMeta.hasDisplayName()
            ? " \"" + itemMeta.getDisplayName() + "\"" : "");
    }
}
