// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.persistence;

public final class PersistentDataType<T> {

  public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
  public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

  private final Class<T> type;

  private PersistentDataType(Class<T> type) {
    this.type = type;
  }

  public Class<T> getComplexType() {
    return type;
  }
}
