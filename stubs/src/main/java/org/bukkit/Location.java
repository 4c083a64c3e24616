// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit;

public class Location {

  /** Where an item is dropped: this stand-in keeps only the world. */
  private final World world;

  public Location(World world) {
    this.world = world;
  }
}
