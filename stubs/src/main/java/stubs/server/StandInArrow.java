/* Stand-in for an arrow (Paper's Projectile): an entity that only knows who shot it, for the
 * console's shoot line. */
package stubs.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;

public class StandInArrow extends StandInEntity implements Projectile {
    final Object shooter;
    StandInArrow(Location at, Object shooter) { super(EntityType.ARROW, at, 0.5, 0.5); this.shooter = shooter; }
    @Override public Object getShooter() { return shooter; }
}
