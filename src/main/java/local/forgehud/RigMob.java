/*
 * Wears a rig on a living mob in place of its own model: the mob is hidden but keeps its AI,
 * health and hitbox, and each tick the rig is posed at the mob's position and facing. The pose
 * is a walk cycle driven by how far the mob moved since the last tick, a head that follows the
 * mob's pitch and, after attack, a short wind-up and strike of the right arm. Bones are found by
 * name (body, head, right_arm, left_arm, right_leg, left_leg); a rig without one simply leaves it
 * at rest. ForgeCore.rig ticks it through fx and drops it from rigged when it ends.
 */
package local.forgehud;

import org.bukkit.Location;
import org.bukkit.entity.Mob;
import org.bukkit.util.Vector;

/** A rig animated on top of a living mob. */
public final class RigMob {
    /** Ticks an attack pose lasts: wind-up over the first third, strike and recovery after. */
    static final int SWING = 8;
    final Mob host; final Rig rig; final Rig.Pose pose, target;
    final int iBody, iHead, iRA, iLA, iRL, iLL;
    Vector last;
    /** walk is the cycle phase in radians, stride its eased amplitude from 0 (still) to 1. */
    double walk, stride;
    int age, swing = -1;

    public RigMob(Mob host, Rig rig) {
        this.host = host; this.rig = rig;
        pose = new Rig.Pose(rig.def.bones().size()); target = new Rig.Pose(rig.def.bones().size());
        iBody = rig.index("body"); iHead = rig.index("head"); iRA = rig.index("right_arm");
        iLA = rig.index("left_arm"); iRL = rig.index("right_leg"); iLL = rig.index("left_leg");
        host.setInvisible(true);
        last = host.getLocation().toVector();
    }

    /** @return false once the rig or its host is gone or dead, which ends the animation. */
    public boolean tick() {
        if (!rig.valid() || !host.isValid() || host.isDead()) return false;
        Location at = host.getLocation();
        // Horizontal distance moved this tick; a teleport's jump is capped so the legs don't spin.
        Vector moved = at.toVector().subtract(last).setY(0); last = at.toVector();
        double speed = Math.min(.5, Math.sqrt(moved.lengthSquared()));
        // A walking mob covers about 0.1-0.25 blocks a tick; stride eases in and out so starts
        // and stops blend, and the phase advances with the distance actually covered.
        stride += (Math.min(1, speed / .2) - stride) * .3;
        walk += speed * 2.6;
        double legs = Math.sin(walk) * 38 * stride;

        target.clear();
        target.set(iRL, legs, 0, 0); target.set(iLL, -legs, 0, 0);
        target.set(iRA, -legs * .8, 0, 0); target.set(iLA, legs * .8, 0, 0);
        // A slight bob on each footfall plus a slow idle breath so a still mob is not frozen.
        target.lift = (float) (Math.abs(Math.cos(walk)) * .04 * stride);
        target.set(iBody, Math.sin(age * .08) * 1.5, 0, 0);
        target.set(iHead, Math.max(-40, Math.min(40, at.getPitch())), 0, 0);
        if (swing >= 0) {
            // Wind-up raises the arm back over the first third, the strike brings it down past
            // the front, and the rest eases back to the walk pose.
            double t = swing / (double) SWING;
            double arm = t < 1 / 3.0 ? -150 * Rig.Pose.span(t, 0, 1 / 3.0)
                    : -150 + 180 * Rig.Pose.span(t, 1 / 3.0, .6) - 30 * Rig.Pose.span(t, .6, 1);
            target.set(iRA, arm, 0, t < .6 ? 12 : 0);
            target.add(iBody, t < 1 / 3.0 ? -6 : 10 * (1 - t), t < 1 / 3.0 ? 10 : -14 * (1 - t), 0);
            if (++swing > SWING) swing = -1;
        }
        // Strikes snap in fast; walking blends softly.
        pose.approach(target, swing >= 0 ? .7f : .4f);
        rig.apply(at, at.getYaw(), pose);
        age++;
        return true;
    }

    /** Starts the attack pose over, so a hit during a swing restarts it. */
    public void attack() { swing = 0; }

    /** Removes every rig part; a host that is still alive shows its own model again. */
    public void kill() {
        rig.remove();
        if (host.isValid() && !host.isDead()) host.setInvisible(false);
    }
}
