/* Stand-in for Paper's org.bukkit.entity.WanderingTrader: the members ForgeHUD calls. */
package org.bukkit.entity;

public interface WanderingTrader extends Mob {
}
