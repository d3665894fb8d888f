/*
 * Holds one player's run summary, with every field sanitised by the compact constructor. Text is
 * stripped and cut to a code-point limit. Counts are clamped to 0..10000 with cleared never above
 * rooms. Times are capped at 31536000, and any negative remaining becomes -1.
 */
package local.forgehud;

import java.util.Locale;

/** Sanitized, immutable data supplied to the optional client HUD. */
record DungeonHudSnapshot(String run, String name, String state, String room, String objective,
                          int cleared, int rooms, int enemies, int secrets, int deaths,
                          long elapsed, long remaining) {
    DungeonHudSnapshot {
        run = clean(run, 64);
        name = clean(name, 48);
        state = clean(state, 24);
        room = clean(room, 48);
        objective = clean(objective, 96);
        rooms = bound(rooms);
        cleared = Math.min(rooms, bound(cleared));
        enemies = bound(enemies);
        secrets = bound(secrets);
        deaths = bound(deaths);
        elapsed = Math.max(0L, Math.min(31_536_000L, elapsed));
        remaining = remaining < 0L ? -1L : Math.min(31_536_000L, remaining);
    }

    static int bound(int value) {
        return Math.max(0, Math.min(10_000, value));
    }

    static String clean(String value, int limit) {
        if (value == null) return "";
        // Each § and the character after it are dropped first, then control characters become
        // spaces. The limit counts code points, so surrogate pairs are never split.
        String plain = value.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", " ");
        return plain.codePoints().limit(limit).collect(StringBuilder::new, StringBuilder::appendCodePoint,
                StringBuilder::append).toString();
    }

    static String clock(long seconds) {
        long value = Math.max(0L, seconds);
        // Minutes never wrap into hours: 475 gives "07:55" and 3700 gives "61:40".
        return String.format(Locale.ROOT, "%02d:%02d", value / 60L, value % 60L);
    }

    String fallback() {
        // Shows the remaining time when it is known, otherwise the elapsed time.
        return "§6" + name + " §8| §f" + cleared + "/" + rooms + " rooms §8| §e"
                + clock(remaining >= 0L ? remaining : elapsed);
    }
}
