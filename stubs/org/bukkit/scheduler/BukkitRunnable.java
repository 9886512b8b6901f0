// Stand-in for Paper 1.21.1's org.bukkit.scheduler.BukkitRunnable: run by the stand-in Server on its ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    /** Runs after delay ticks, then every period ticks until cancelled. */
    public void runTaskTimer(Plugin plugin, long delay, long period) { Bukkit.getServer().schedule(this, delay, period); }

    public void runTaskLater(Plugin plugin, long delay) { Bukkit.getServer().schedule(this, delay, 0); }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
