// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

  UUID getUniqueId();

  String getName();
}
