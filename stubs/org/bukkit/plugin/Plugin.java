// Stand-in for Paper 1.21.1's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
