// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A loaded YAML tree; a dotted path walks the nested sections. */
public abstract class FileConfiguration {

  protected Map<?, ?> root = Map.of();

  private Object get(String path) {
    Object node = root;
    for (String part : path.split("\\.")) {
      if (!(node instanceof Map<?, ?> section)) return null;
      node = section.get(part);
    }
    return node;
  }

  /** Any value as text; def only when the key is absent. */
  public String getString(String path, String def) {
    Object v = get(path);
    return v != null ? v.toString() : def;
  }

  public boolean getBoolean(String path, boolean def) {
    return get(path) instanceof Boolean b ? b : def;
  }

  public int getInt(String path, int def) {
    return get(path) instanceof Number n ? n.intValue() : def;
  }

  /** The entries of a list as text; an empty list when the key is absent. */
  public List<String> getStringList(String path) {
    List<String> out = new ArrayList<>();
    if (get(path) instanceof List<?> list) {
      for (Object o : list) {
        if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
      }
    }
    return out;
  }
}
