// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

  /** Null makes the server offer the online players' names. */
  List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
