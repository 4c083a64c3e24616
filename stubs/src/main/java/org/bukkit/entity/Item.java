// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** An item stack lying on the ground of a world. */
public class Item implements Entity {

  private final World world;
  private final ItemStack stack;

  public Item(World world, ItemStack stack) {
    this.world = world;
    this.stack = stack;
  }

  public ItemStack getItemStack() {
    return stack;
  }

  public void remove() {
    world.getItems().remove(this);
  }
}
