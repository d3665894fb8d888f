/*
 * Holds the state of one boss bar as public fields that callers set directly. Viewers are stored
 * as player UUIDs, not Player objects. An alert carries its own absolute expiry tick. Removal is a
 * flag that callers check, with the viewer set emptied at the same time.
 */
package local.forgehud.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.entity.Player;

/** A boss bar shown to its set of viewers. */
public final class BossDisplay {

    public enum Style { RAID, MINI }

    public final String id;
    public Style style = Style.RAID;
    public String crest = "skull";
    public String castName;
    public double cast;
    public Color castColor = Color.fromRGB(255, 196, 70);
    public String name = "Boss";
    public String subtitle = "";
    public double health = 1, max = 1;
    public double poise, poiseMax;
    public boolean staggered;
    public boolean shielded;
    public double[] markers = new double[0];
    public Color color = Color.fromRGB(235, 40, 50);
    public Color glow = null;
    public boolean pulse;
    public String status = "";
    public String alert;
    public int alertUntil;

    /** -1 = none. */
    public double trail = -1;
    public int lastHit;
    public final Set<UUID> viewers = new LinkedHashSet<>();
    public boolean removed;

    public BossDisplay(String id) { this.id = id; }

    /** Shows {@code text} until {@code gameTick + durationTicks}. */
    public void alert(String text, int durationTicks, int gameTick) {
        alert = text;
        // The expiry is absolute, not relative: at gameTick 100 with durationTicks 40, alertUntil
        // becomes 140.
        alertUntil = gameTick + durationTicks;
    }

    public void viewers(Collection<? extends Player> players) {
        // Replaces the viewers rather than merging, so an empty collection leaves no viewers. The
        // LinkedHashSet keeps insertion order and ignores duplicate IDs.
        viewers.clear();
        for (Player p : players) viewers.add(p.getUniqueId());
    }

    public void remove() {
        // Only the flag and the viewer set change; id, name, health and the other fields keep
        // their values.
        removed = true;
        viewers.clear();
    }
}
