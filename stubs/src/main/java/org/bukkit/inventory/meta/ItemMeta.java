// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {

  private String displayName;
  private List<String> lore;
  private Integer customModelData;
  private final PersistentDataContainer data = new PersistentDataContainer();

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String name) {
    this.displayName = name;
  }

  public List<String> getLore() {
    return lore;
  }

  public void setLore(List<String> lore) {
    this.lore = lore == null ? null : new ArrayList<>(lore);
  }

  /** Null when none is set. */
  public Integer getCustomModelData() {
    return customModelData;
  }

  public void setCustomModelData(Integer data) {
    this.customModelData = data;
  }

  public PersistentDataContainer getPersistentDataContainer() {
    return data;
  }

  @Override
  public ItemMeta clone() {
    ItemMeta copy = new ItemMeta();
    copy.displayName = displayName;
    copy.setLore(lore);
    copy.customModelData = customModelData;
    data.copyTo(copy.data);
    return copy;
  }
}
