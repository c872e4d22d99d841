package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

/**
 * Stand-in for the Bukkit API: a player's 36 slots, slot 0 being the main hand.
 */
public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    /**
     * Fills partial stacks of the same item first, then empty slots, up to the material's stack
     * size. What does not fit is returned keyed by argument index: the very stack passed in, its
     * amount cut to the rest.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int rest = stack.getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < getSize() && rest > 0; slot++) {
                    ItemStack here = getItem(slot);
                    if (pass == 0 ? here == null || !here.isSimilar(stack) : here != null) {
                        continue;
                    }
                    if (here == null) {
                        here = stack.clone();
                        here.setAmount(0);
                    }
                    int put = Math.min(rest, stack.getType().getMaxStackSize() - here.getAmount());
                    if (put > 0) {
                        here.setAmount(here.getAmount() + put);
                        setItem(slot, here);
                        rest -= put;
                    }
                }
            }
            if (rest > 0) {
                stack.setAmount(rest);
                leftover.put(i, stack);
            }
        }
        return leftover;
    }

    /** AIR when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
