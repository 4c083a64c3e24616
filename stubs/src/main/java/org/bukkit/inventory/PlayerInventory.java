// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.inventory;

import java.util.HashMap;

/** The 36 storage slots of a player, with no stacking of like items. */
public class PlayerInventory {

  private final ItemStack[] slots = new ItemStack[36];

  /** The first empty slot, or -1 when every slot is filled. */
  public int firstEmpty() {
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == null) return i;
    }
    return -1;
  }

  /** Puts each stack into the first empty slot; those that do not fit come back by argument index. */
  public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
    HashMap<Integer, ItemStack> left = new HashMap<>();
    for (int i = 0; i < items.length; i++) {
      int slot = firstEmpty();
      if (slot < 0) left.put(i, items[i]);
      else slots[slot] = items[i];
    }
    return left;
  }

  public ItemStack[] getContents() {
    return slots.clone();
  }

  public ItemStack getItem(int slot) {
    return slots[slot];
  }

  public void setItem(int slot, ItemStack item) {
    slots[slot] = item;
  }
}
