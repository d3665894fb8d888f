/* Stand-in for Bukkit's org.bukkit.FluidCollisionMode. */
package org.bukkit;

public enum FluidCollisionMode { NEVER }
