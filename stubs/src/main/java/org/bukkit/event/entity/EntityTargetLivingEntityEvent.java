/* Stand-in for Bukkit's org.bukkit.event.entity.EntityTargetLivingEntityEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * Not cancellable in this stub, unlike Bukkit's target events.
 */
public class EntityTargetLivingEntityEvent extends EntityEvent {
    private final LivingEntity target;
    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target) { super(entity); this.target = target; }
    public LivingEntity getTarget() { return target; }
}
