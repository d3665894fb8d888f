/* Stand-in for Bukkit's org.bukkit.event.player.PlayerAnimationType. */
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING }
