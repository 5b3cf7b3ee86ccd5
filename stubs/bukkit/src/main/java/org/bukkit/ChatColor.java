package org.bukkit;

/** Stand-in of Bukkit's chat colours: the one colour the plug-in uses. */
public enum ChatColor {
    RED;

    @Override
    public String toString() {
        return "\u00a7c";
    }
}
