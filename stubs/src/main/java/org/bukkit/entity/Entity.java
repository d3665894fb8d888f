/* Stand-in for Paper's org.bukkit.entity.Entity: the members ForgeHUD calls. */
package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean isValid();
    boolean isDead();
    void remove();
    boolean isOnGround();
    double getHeight();
    double getWidth();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    PersistentDataContainer getPersistentDataContainer();
    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean visible);
    void setGlowing(boolean glowing);
    void setPersistent(boolean persistent);
    void setSilent(boolean silent);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean invulnerable);
    void setFallDistance(float distance);
    int getFreezeTicks();
    List<Entity> getNearbyEntities(double x, double y, double z);
}
