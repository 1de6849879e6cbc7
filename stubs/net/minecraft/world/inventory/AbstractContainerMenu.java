// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack and the PICKUP click rules.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    // the menu type and the id matter only to a client, which the console does not have
    protected AbstractContainerMenu(MenuType menuType, int containerId) {
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    // the 27 main inventory slots (9-35), then the 9 hotbar slots (0-8)
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int slot = 9; slot < 36; slot++) {
            addSlot(new Slot(inventory, slot, left + slot % 9 * 18, top + (slot / 9 - 1) * 18));
        }
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(inventory, slot, left + slot * 18, top + 58));
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    public abstract boolean stillValid(Player player);

    // a real server sends changed slots to the client; the console prints the menu after each line instead
    public void broadcastChanges() {
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input != ContainerInput.PICKUP || button != 0 && button != 1) {
            return;
        }
        if (slotId == -999) {
            if (!carried.isEmpty()) {
                player.drop(carried.split(button == 0 ? carried.getCount() : 1), true);
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                place(slot, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                carried = inSlot.split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                slot.set(inSlot);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    place(slot, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    slot.set(carried);
                    carried = inSlot;
                }
            }
        }
    }

    private void place(Slot slot, int amount) {
        int inSlot = slot.getItem().getCount();
        int moved = Math.min(amount, slot.getMaxStackSize(carried) - inSlot);
        if (moved > 0) {
            slot.set(carried.copyWithCount(inSlot + moved));
            carried.shrink(moved);
        }
    }

    // gives the carried stack back to the player, dropping what does not fit
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            if (!carried.isEmpty()) {
                player.drop(carried, false);
            }
        }
        carried = ItemStack.EMPTY;
    }
}
