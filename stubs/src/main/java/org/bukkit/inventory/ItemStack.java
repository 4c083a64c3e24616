// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

  private final Material type;
  private final int amount;
  private ItemMeta meta;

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

  /** A copy, which changes nothing until it is set back; null for AIR. */
  public ItemMeta getItemMeta() {
    if (type == Material.AIR) return null;
    return meta == null ? new ItemMeta() : meta.clone();
  }

  /** Stores a copy of the given meta. */
  public boolean setItemMeta(ItemMeta itemMeta) {
    this.meta = itemMeta == null ? null : itemMeta.clone();
    return true;
  }
}
