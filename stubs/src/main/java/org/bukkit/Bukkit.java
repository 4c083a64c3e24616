// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Predicate;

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

  private static Player first(Collection<Player> players, Predicate<Player> match) {
    return players.stream().filter(match).findFirst().orElse(null);
  }

  /** Online players only. */
  public static Player getPlayer(UUID id) {
    return first(host.onlinePlayers(), p -> p.getUniqueId().equals(id));
  }

  /** Online players only; the name compares case-insensitively. */
  public static Player getPlayerExact(String name) {
    return first(host.onlinePlayers(), p -> p.getName().equalsIgnoreCase(name));
  }

  /** Any player who has joined since the server started, online or not. */
  public static OfflinePlayer getOfflinePlayerIfCached(String name) {
    return first(host.knownPlayers(), p -> p.getName().equalsIgnoreCase(name));
  }

  /** Never null: a player who never joined has no name. */
  public static OfflinePlayer getOfflinePlayer(UUID id) {
    OfflinePlayer known = first(host.knownPlayers(), p -> p.getUniqueId().equals(id));
    return known != null ? known : new OfflinePlayer() {
      public UUID getUniqueId() { return id; }
      public String getName() { return null; }
    };
  }
}
