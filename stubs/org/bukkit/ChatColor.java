// Stand-in for Paper 1.21.1's org.bukkit.ChatColor: legacy colour codes for chat text.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'), DARK_GRAY('8'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f'), GRAY('7');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    /** The text with its colour codes taken out. */
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("\u00a7[0-9a-fk-or]", ""); }
}
