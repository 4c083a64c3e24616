// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements Entity, OfflinePlayer, CommandSender {

  private final String name;
  /** The offline-mode id: the same name always gets the same UUID. */
  private final UUID uuid;
  private final PlayerInventory inventory = new PlayerInventory();
  private final PrintStream out;
  private final Predicate<String> permissions;
  private World world;

  public Player(String name, PrintStream out, Predicate<String> permissions) {
    this.name = name;
    this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    this.out = out;
    this.permissions = permissions;
  }

  @Override
  public UUID getUniqueId() {
    return uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void sendMessage(String message) {
    // Prints to the host's stream with the name in brackets, where Bukkit delivers the message to
    // the player's client.
    out.println("[" + name + "] " + message);
  }

  @Override
  public boolean hasPermission(String node) {
    return permissions.test(node);
  }

  public PlayerInventory getInventory() {
    return inventory;
  }

  public World getWorld() {
    return world;
  }

  public void setWorld(World world) {
    this.world = world;
  }

  public Location getLocation() {
    return new Location(world);
  }
}
