// Stand-in for Minecraft's player Inventory: 36 slots, 0-8 the hotbar and 9-35 the main inventory.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public Inventory() {
        super(36);
    }

    // merges into matching stacks, then fills empty slots; what does not fit stays in the given stack
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
                ItemStack existing = getItem(slot);
                boolean fits = pass == 0 ? !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) : existing.isEmpty();
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - existing.getCount());
                if (fits && moved > 0) {
                    setItem(slot, stack.copyWithCount(existing.getCount() + moved));
                    stack.shrink(moved);
                }
            }
        }
        return stack.isEmpty();
    }
}
