/*
 * Describes one immutable ability; slot 6 marks the ultimate, which ultimate() tests.
 */
package local.forgehud.api;

import java.util.List;

import org.bukkit.Material;

/** An ability. Slot 6 is the ultimate. */
public record SkillDef(String id, String name, String icon, Material material,
                       int slot, int cost, int cooldownTicks,
                       String color, List<String> lore) {

    public boolean ultimate() { return slot == 6; }
}
