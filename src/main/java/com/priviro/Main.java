/*
 * Bukkit entry point that ties the stalker and sanity managers to the server's lifecycle. onEnable
 * runs in a fixed order: it publishes the static instance, writes the default config, builds both
 * managers, wires ce and the damage listener, and only then starts the repeating tasks. onDisable
 * asks both managers to remove what they spawned.
 */
package com.priviro;

import com.priviro.commands.CommandHandler;
import com.priviro.manager.SanityManager;
import com.priviro.manager.StalkerManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: saves the default config, creates the managers, registers /ce and starts the spawn, AI and
 * sanity tasks. It also listens for damage, so that a hallucination vanishes instead of hurting or being hurt.
 */
public class Main extends JavaPlugin implements Listener {

    /**
     * Set by onEnable, so getInstance returns null before the plug-in is enabled.
     */
    private static Main instance;

    private StalkerManager stalkerManager;
    private SanityManager  sanityManager;

    public static Main getInstance() { return instance; }

    public StalkerManager getStalkerManager() { return stalkerManager; }

    @Override
    public void onEnable() {
        instance = this;
        // Writes config.yml only when the data folder has none, so an edited file is kept; it runs
        // before either manager is built.
        saveDefaultConfig();

        stalkerManager = new StalkerManager(this);
        sanityManager  = new SanityManager(this);

        CommandHandler handler = new CommandHandler(this, stalkerManager);
        // getCommand finds ce only if plugin.yml declares it.
        PluginCommand ce = getCommand("ce");
        ce.setExecutor(handler);
        ce.setTabCompleter(handler);

        getServer().getPluginManager().registerEvents(this, this);

        stalkerManager.startTasks();
        sanityManager.startTask();
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an enable which stopped before the managers
        // were built.
        if (stalkerManager != null) stalkerManager.removeAll();
        if (sanityManager != null) sanityManager.removeAll();
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // A hallucination may be the victim or the attacker, so either case cancels the hit, and
        // both entities are handed to removeHallucination.
        if (sanityManager.isHallucination(event.getEntity()) || sanityManager.isHallucination(event.getDamager())) {
            event.setCancelled(true);
            sanityManager.removeHallucination(event.getEntity());
            sanityManager.removeHallucination(event.getDamager());
        }
    }
}
