/* Stand-in for Bukkit's org.bukkit.event.entity.EntityChangeBlockEvent (a falling block landing). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityChangeBlockEvent extends EntityEvent {
    public EntityChangeBlockEvent(Entity entity) { super(entity); }
}
