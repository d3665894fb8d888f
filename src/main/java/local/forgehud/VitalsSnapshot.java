/*
 * Vitals record whose compact constructor clamps every field before the HUD payload is built;
 * non-finite numbers fall to the lower bound.
 */
package local.forgehud;

/** Vitals payload for the HUD client, with every field clamped to a safe range. */
record VitalsSnapshot(String name, int level, double hp, double maxHp, double shield, String resourceName,
                      double resource, double maxResource, int color, double xp) {
  VitalsSnapshot {
    name = DungeonHudSnapshot.clean(name, 40); resourceName = DungeonHudSnapshot.clean(resourceName, 20);
    level = Math.max(0, Math.min(10_000, level));
    // maxHp is bounded first so that it caps hp; for example, hp 30 with maxHp 20 becomes 20.
    maxHp = bound(maxHp, 1, 1_000_000); hp = bound(hp, 0, maxHp);
    shield = bound(shield, 0, 1_000_000);
    maxResource = bound(maxResource, 1, 1_000_000); resource = bound(resource, 0, maxResource);
    color &= 0xFFFFFF; xp = bound(xp, 0, 1);
  }
  static double bound(double v, double min, double max) { return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : min; }
}
