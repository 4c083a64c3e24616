// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

  private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

  public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
    values.put(key, type.getComplexType().cast(value));
  }

  /** Null when the key is absent or holds a value of another type. */
  public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
    Object v = values.get(key);
    return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
  }

  /** Copies every entry into the other container, replacing what it held under the same keys. */
  public void copyTo(PersistentDataContainer other) {
    other.values.putAll(values);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
