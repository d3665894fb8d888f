/*
 * Animates a living entity as a wobbling training dummy: the entity is hidden and a rig of named
 * bones is posed each tick from two damped springs. A hit pushes the body spring away from the
 * attacker and briefly brightens the rig. Each tick integrates the body spring, feeds its change
 * in velocity into a second spring for the head and arms, and applies the pose at the entity's
 * position and yaw.
 */
package local.forgehud;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.util.Vector;

final class TrainingDummy implements Fx.Anim {
  static final String RIG = "training_dummy";
  /**
   * K pulls the tilt back toward zero, DAMP removes a share of velocity each tick, and MAX caps
   * the body tilt on both axes.
   */
  static final double K = .15, DAMP = .17, MAX = 34;
  final ForgeCore core; final LivingEntity mob; final Rig rig; final Rig.Pose pose;
  final int iPost, iBody, iHead, iRA, iLA;
  double ax, az, vx, vz, hx, hz, hvx, hvz;
  int age, flash = -1, lastSound = -10;

  TrainingDummy(ForgeCore core, LivingEntity mob, Rig rig) {
    this.core = core; this.mob = mob; this.rig = rig; pose = new Rig.Pose(rig.def.bones().size());
    iPost = rig.index("post"); iBody = rig.index("body"); iHead = rig.index("head");
    iRA = rig.index("right_arm"); iLA = rig.index("left_arm");
    mob.setInvisible(true);
    EntityEquipment equipment = mob.getEquipment();
    if (equipment != null) equipment.clear();
  }

  void hit(Location attacker, double amount) {
    Location at = mob.getLocation(); double yaw = Math.toRadians(at.getYaw());
    Vector flat = new Vector(-Math.sin(yaw), 0, Math.cos(yaw));
    Vector side = new Vector(-Math.cos(yaw), 0, -Math.sin(yaw));
    // Horizontal direction from the attacker to the dummy; with no attacker, or one standing on
    // the same spot, it falls back to the reverse of the dummy's facing.
    Vector ray = attacker == null ? flat.clone().multiply(-1) : at.toVector().subtract(attacker.toVector()).setY(0);
    if (ray.lengthSquared() < .0001) ray = flat.clone().multiply(-1);
    ray.normalize();

    // Impulse grows logarithmically with damage: 0 gives 2.2, 10 gives about 6.04, and it reaches
    // the cap of 9 near 69 damage.
    double impulse = Math.min(9, 2.2 + 1.6 * Math.log1p(Math.max(0, amount)));
    vx -= ray.dot(flat) * impulse; vz -= ray.dot(side) * impulse;
    flash = 0; rig.brightness(15);

    Location p = at.clone().add(0, 1.2 * rig.scale, 0);
    at.getWorld().spawnParticle(Particle.BLOCK, p, 4 + (int) Math.min(12, amount / 2), .25, .3, .25, 0,
        Material.HAY_BLOCK.createBlockData());
    // The sound plays at most once every 3 ticks of age, so rapid hits still spawn particles but
    // don't stack sounds.
    if (age - lastSound >= 3) {
      lastSound = age;
      at.getWorld().playSound(p, Sound.ENTITY_ARMOR_STAND_HIT, .7f, .85f + (float) Math.random() * .3f);
    }
  }

  @Override public boolean tick() {
    if (!rig.valid() || !mob.isValid() || mob.isDead()) return false;

    // Body spring first; the head spring is driven by the body's change in velocity.
    double px = vx, pz = vz;
    vx += -K * ax - DAMP * vx; vz += -K * az - DAMP * vz;
    ax = clamp(ax + vx); az = clamp(az + vz);
    double lax = vx - px, laz = vz - pz;
    hvx += -lax * 1.4 - .11 * hx - .13 * hvx;
    hvz += -laz * 1.4 - .11 * hz - .13 * hvz;
    hx = Math.max(-40, Math.min(40, hx + hvx)); hz = Math.max(-40, Math.min(40, hz + hvz));

    // flash is -1 when idle; a hit sets it to 0, and normal brightness returns on the third tick
    // after the hit.
    if (flash >= 0 && ++flash > 2) { flash = -1; rig.brightness(-1); }
    Rig.Pose pose = this.pose; pose.clear();
    // Idle sway with amplitude 0.8 and a period of about 140 ticks, added only to the post.
    double sway = Math.sin(age * .045) * .8;
    pose.set(iPost, ax, 0, az + sway);
    pose.set(iBody, ax * .25, az * .1, az * .2);
    pose.set(iHead, hx + ax * .15, -hz * .3, hz);
    pose.set(iRA, hx * .7, 0, -hz * .8 + hx * .3);
    pose.set(iLA, hx * .7, 0, -hz * .8 - hx * .3);
    rig.apply(mob.getLocation(), mob.getLocation().getYaw(), pose);
    age++;
    return true;
  }

  static double clamp(double v) { return Math.max(-MAX, Math.min(MAX, v)); }
  /**
   * Removes the rig and the dummy's entry, keyed by the entity's UUID, from the core's dummyRigs
   * map.
   */
  @Override public void kill() { rig.remove(); core.dummyRigs.remove(mob.getUniqueId()); }
}
