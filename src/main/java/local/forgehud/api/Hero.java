/*
 * Keeps mutable combat state for one player bound to one ForgeClass. Every timer holds an absolute
 * game tick and is compared against the current tick the caller passes in. The resource is clamped
 * to the class cap times resourceMult, and pips to cls.pipMax().
 */
package local.forgehud.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Live per-player combat state. Class implementations can keep extra state
 * in the {@code data} map.
 */
public final class Hero {

    public final Player player;
    public final ForgeClass cls;

    public double resource;                 // current class resource
    public int pips;                        // finisher points
    public int busyUntil;                   // cast bar lockout (game ticks)
    public int stealthUntil;                // invisibility window
    public int ambushUntil;
    public int lastCombat = -1000;          // last time we hit or got hit
    public int lastSwing = -100;            // tick of the last swing
    public int toastUntil;                  // ability cast toast timer
    public boolean jumped;                  // double-jump guard
    public boolean skillMode;               // held the skill-mode keybind
    public String toast;

    // session stats
    public int casts, hits, kills;
    public double dealt, healed;

    /** skillId -> game tick when ready */
    public final Map<String, Integer> readyAt = new HashMap<>();
    /** free-form class state */
    public final Map<String, Object> data = new HashMap<>();
    /** talent ranks, keyed as "rank." + id */
    public final Map<String, Integer> talents = new HashMap<>();
    public int level = 1;
    public int xp;

    /** Augments that are currently active. */
    public final Set<String> activeAugments = new HashSet<>();

    public boolean aug(String id) { return activeAugments.contains(id); }
    /**
     * For example, rank("x") reads talents["rank.x"], and a missing key counts as rank 0.
     */
    public int rank(String id) { return talents.getOrDefault("rank." + id, 0); }
    /** Multiplier on the resource cap. */
    public double resourceMult = 1.0;

    public Hero(Player player, ForgeClass cls) {
        this.player = player;
        this.cls = cls;
    }

    public boolean ready(SkillDef skill, int tick) {
        // A skill absent from readyAt defaults to 0, so it is ready at any tick from 0 on. With
        // readyAt 200, tick 150 gives false.
        return readyAt.getOrDefault(skill.id(), 0) <= tick;
    }

    public int remaining(SkillDef skill, int tick) {
        // For example, readyAt 200 at tick 150 gives 50, and any tick past 200 gives 0.
        return Math.max(0, readyAt.getOrDefault(skill.id(), 0) - tick);
    }

    public boolean busy(int tick) { return busyUntil > tick; }

    public void addPips(int n) {
        // With pipMax 5 and 4 pips, addPips(3) gives 5. A negative n spends pips but never goes
        // below 0.
        pips = Math.max(0, Math.min(cls.pipMax(), pips + n));
    }

    public double max() { return cls.resource().max() * resourceMult; }

    public void gain(double amount) {
        // For example, a spec max of 100 with resourceMult 1.5 caps the resource at 150. A
        // negative amount spends resource down to 0.
        resource = Math.max(0, Math.min(max(), resource + amount));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T fallback) {
        Object o = data.get(key);
        // A missing or null value returns fallback. The cast is unchecked, so a stored value of
        // another type only fails where the caller uses it as T.
        return o == null ? fallback : (T) o;
    }
}
