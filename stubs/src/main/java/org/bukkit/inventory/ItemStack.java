// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.inventory;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private int amount;
    private Meta meta = new Meta();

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
        // Always 64 here; in Bukkit it depends on the material, down to 1 for items that do not
        // stack.
        return 64;
    }

    /** A copy: changes count only once handed back through {@link #setItemMeta}. */
    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = ((Meta) itemMeta).copy();
        // Always true here; Bukkit returns false when the meta does not suit the item's material.
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.copy();
        return copy;
    }

    private static final class Meta implements ItemMeta {

        private Component name;
        private List<Component> lore;

        @Override
        public Component displayName() {
            return name;
        }

        @Override
        public void displayName(Component name) {
            this.name = name;
        }

        @Override
        public List<Component> lore() {
            return lore;
        }

        @Override
        public void lore(List<? extends Component> lore) {
            this.lore = lore == null ? null : List.copyOf(lore);
        }

        Meta copy() {
            Meta copy = new Meta();
            copy.name = name;
            copy.lore = lore;
            return copy;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Meta that && Objects.equals(name, that.name)
                    && Objects.equals(lore, that.lore);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, lore);
        }
    }
}
