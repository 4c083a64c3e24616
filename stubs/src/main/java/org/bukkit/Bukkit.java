// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import standin.ConsoleHost;

public final class Bukkit {

  private static ConsoleHost host;

  private Bukkit() {}

  public static void setHost(ConsoleHost server) {
    host = server;
  }

  public static PluginManager getPluginManager() {
    return host.getPluginManager();
  }

  /** Online players only. */
  public static Player getPlayer(UUID id) {
    return host.onlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
  }

  /** Online players only; the name compares case-insensitively. */
  public static Player getPlayerExact(String name) {
    return host.onlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
  }

  /** Any player who has joined since the server started, online or not. */
  public static OfflinePlayer getOfflinePlayerIfCached(String name) {
    return host.knownPlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
  }

  /** Never null: a player who never joined has no name. */
  public static OfflinePlayer getOfflinePlayer(UUID id) {
    OfflinePlayer known = host.knownPlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    return known != null ? known : new OfflinePlayer() {
      public UUID getUniqueId() { return id; }
      public String getName() { return null; }
    };
  }
}
