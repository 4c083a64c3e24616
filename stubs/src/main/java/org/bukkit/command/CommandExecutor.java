// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.command;

public interface CommandExecutor {

  /** False makes the server print the command's usage. */
  boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
