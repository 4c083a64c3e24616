// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity is about to pick up an item from the ground; cancelled, the item stays there. */
public class EntityPickupItemEvent extends Event implements Cancellable {

  private final Entity entity;
  private final Item item;
  private boolean cancelled;

  public EntityPickupItemEvent(Entity entity, Item item) {
    this.entity = entity;
    this.item = item;
  }

  public Entity getEntity() {
    return entity;
  }

  public Item getItem() {
    return item;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancel) {
    this.cancelled = cancel;
  }
}
