// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit;

import java.util.Locale;

public enum Material {
  AIR, DIRT, STONE, COBBLESTONE, DIAMOND, EMERALD, GOLD_INGOT, GOLD_NUGGET, PAPER, SUNFLOWER;

  /** Null for an unknown name; a "minecraft:" prefix and any case are accepted. */
  public static Material matchMaterial(String name) {
    if (name == null) return null;
    String n = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
    try {
      return valueOf(n);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
