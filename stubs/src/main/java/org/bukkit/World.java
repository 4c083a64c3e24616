// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {

  private final String name;
  /** The item entities lying on the ground, in the order they were dropped. */
  private final List<Item> items = new ArrayList<>();

  public World(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Item dropItemNaturally(Location location, ItemStack stack) {
    Item item = new Item(this, stack);
    items.add(item);
    return item;
  }

  /** The live list of items on the ground. */
  public List<Item> getItems() {
    return items;
  }
}
