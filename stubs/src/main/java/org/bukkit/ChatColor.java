/* Stand-in for Bukkit's org.bukkit.ChatColor: the colour ForgeHUD names; stripColor takes out every legacy § code. */
package org.bukkit;

public enum ChatColor {
    DARK_PURPLE('5');

    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "§" + code; }
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("(?i)§[0-9a-fk-orx]", ""); }
}
