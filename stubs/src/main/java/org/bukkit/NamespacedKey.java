// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

public final class NamespacedKey {

  private final String namespace;
  private final String key;

  public NamespacedKey(String namespace, String key) {
    this.namespace = namespace.toLowerCase(Locale.ROOT);
    this.key = key.toLowerCase(Locale.ROOT);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespace, key);
  }

  @Override
  public String toString() {
    return namespace + ":" + key;
  }
}
