/*
 * Handles the /ce command and its tab completion. Each call must pass two gates: the sender is the
 * console or an operator, and it holds the customentity.command permission. It then dispatches on
 * the first argument, matched case-insensitively, to the spawn, reload, removeall or whitelist
 * handlers. Those handlers hand the real work to StalkerManager, the plugin config and SkinUtil.
 * Tab completion applies the same gates, so anyone who cannot run the command sees no suggestions.
 * It suggests subcommands first, then whitelist actions, then player names by prefix.
 */
package com.priviro.commands;

import com.priviro.Main;
import com.priviro.manager.StalkerManager;
import com.priviro.util.SkinUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor, TabCompleter {

    private final Main          plugin;
    private final StalkerManager stalkerManager;

    /**
     * Only tab completion reads this list; the dispatch switch in onCommand has its own literals,
     * so a new subcommand must be added in both places.
     */
    private static final List<String> SUBCOMMANDS        = Arrays.asList("spawn", "reload", "removeall", "whitelist");
    private static final List<String> WHITELIST_ACTIONS  = Arrays.asList("add", "remove", "list");

    public CommandHandler(Main plugin, StalkerManager stalkerManager) {
        this.plugin         = plugin;
        this.stalkerManager = stalkerManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console skips the operator check but still needs the permission. Returning true here
        // keeps Bukkit from also printing the plugin.yml usage text.
        if (!(sender instanceof ConsoleCommandSender) && !sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "Only server operators (OPs) may use Custom Entity commands.");
            return true;
        }
        if (!sender.hasPermission("customentity.command")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        // A bare /ce prints the usage list instead of failing.
        if (args.length == 0) { sendUsage(sender); return true; }

        // Lower-casing lets /ce SPAWN work too. Unknown words fall to the default branch, print
        // usage and still return true.
        switch (args[0].toLowerCase()) {
            case "spawn"      -> { return handleSpawn(sender);       }
            case "reload"     -> { return handleReload(sender);      }
            case "removeall"  -> { return handleRemoveAll(sender);   }
            case "whitelist"  -> { return handleWhitelist(sender, args); }
            default           -> sendUsage(sender);
        }
        return true;
    }

    // ── /ce whitelist <add|remove|list> [player] ──────────────────────────────

    private boolean handleWhitelist(CommandSender sender, String[] args) {
        // This catches /ce whitelist with no action at all.
        if (args.length < 2) {
            sendWhitelistUsage(sender);
            return true;
        }

        String action = args[1].toLowerCase();

        // list takes no player name, so it is handled before the three-argument check below.
        if (action.equals("list")) {
            List<String> safe = stalkerManager.getSafeWhitelist();
            if (safe.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "[Custom Entity] The safe-whitelist is empty.");
            } else {
                sender.sendMessage(ChatColor.GREEN + "[Custom Entity] Safe-whitelisted players (" + safe.size() + "):");
                // Names are joined with dark grey commas; for example ["Alex", "Sam"] shows as "
                // Alex, Sam".
                sender.sendMessage(ChatColor.GRAY + "  " + String.join(ChatColor.DARK_GRAY + ", " + ChatColor.GRAY, safe));
            }
            return true;
        }

        // add and remove need a player name. An unknown action typed without a name also ends up
        // here and gets usage.
        if (args.length < 3) {
            sendWhitelistUsage(sender);
            return true;
        }

        // The name is passed exactly as typed, not lower-cased, so any case handling is up to
        // StalkerManager.
        String name = args[2];

        switch (action) {
            case "add" -> {
                // A true result means the name was newly added; false means it was already listed,
                // and each case gets its own message.
                if (stalkerManager.addToSafeWhitelist(name)) {
                    sender.sendMessage(ChatColor.GREEN + "[Custom Entity] " + ChatColor.WHITE + name + ChatColor.GREEN + " is now safe from The Stalker.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "[Custom Entity] " + name + " is already on the safe-whitelist.");
                }
            }
            case "remove" -> {
                if (stalkerManager.removeFromSafeWhitelist(name)) {
                    sender.sendMessage(ChatColor.GREEN + "[Custom Entity] " + ChatColor.WHITE + name + ChatColor.GREEN + " is no longer protected — The Stalker may hunt them again.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "[Custom Entity] " + name + " was not on the safe-whitelist.");
                }
            }
            // An unknown action that has a name, such as "clear Alex", shows the whitelist usage.
            default -> sendWhitelistUsage(sender);
        }
        return true;
    }

    private void sendWhitelistUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_RED + "━━━ /ce whitelist ━━━");
        sender.sendMessage(ChatColor.RED + "/ce whitelist add <player>"    + ChatColor.GRAY + " — Protect a player");
        sender.sendMessage(ChatColor.RED + "/ce whitelist remove <player>" + ChatColor.GRAY + " — Un-protect a player");
        sender.sendMessage(ChatColor.RED + "/ce whitelist list"            + ChatColor.GRAY + " — Show protected players");
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private boolean handleSpawn(CommandSender sender) {
        // The spawn needs a player to act on, so the console is refused with a message.
        if (sender instanceof Player player) {
            stalkerManager.spawnStalker(player);
            player.sendMessage(ChatColor.DARK_RED + "The Stalker has been summoned...");
            return true;
        }
        sender.sendMessage(ChatColor.RED + "This command can only be used in-game.");
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        // The config is reloaded first. Clearing the skin cache then makes the next spawn take the
        // skin from the reloaded settings, as the message tells the sender. Cooldowns are reset as
        // well.
        plugin.reloadConfig();
        SkinUtil.clearCache();
        stalkerManager.resetCooldowns();
        sender.sendMessage(ChatColor.GREEN + "[Custom Entity] Config reloaded.");
        sender.sendMessage(ChatColor.GRAY  + "Skin cache cleared. New Dropbox URL will apply on next spawn.");
        return true;
    }

    private boolean handleRemoveAll(CommandSender sender) {
        // removeAll reports how many Stalkers it removed, and that count is echoed to the sender.
        int count = stalkerManager.removeAll();
        sender.sendMessage(ChatColor.GREEN + "[Custom Entity] Removed " + count + " Stalker(s) from the world.");
        return true;
    }

    // ── Tab completion ────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // These are the same two gates as in onCommand.
        if (!(sender instanceof ConsoleCommandSender) && !sender.isOp()) return Collections.emptyList();
        if (!sender.hasPermission("customentity.command")) return Collections.emptyList();

        // The first word is matched by prefix; for example "re" suggests reload and removeall.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return SUBCOMMANDS.stream().filter(sub -> sub.startsWith(partial)).toList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
            String partial = args[1].toLowerCase();
            return WHITELIST_ACTIONS.stream().filter(a -> a.startsWith(partial)).toList();
        }

        // For the third word, add suggests online players and remove suggests names already on the
        // whitelist. list and unknown actions get no suggestions.
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
            String action  = args[1].toLowerCase();
            String partial = args[2].toLowerCase();

            if (action.equals("add")) {
                // Suggest online players
                return plugin.getServer().getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(partial))
                        .collect(Collectors.toList());
            }
            if (action.equals("remove")) {
                return stalkerManager.getSafeWhitelist().stream()
                        .filter(n -> n.toLowerCase().startsWith(partial))
                        .collect(Collectors.toList());
            }
        }

        return Collections.emptyList();
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_RED + "━━━ Custom Entity v2.2 ━━━");
        sender.sendMessage(ChatColor.RED + "/ce spawn"               + ChatColor.GRAY + " — Spawn The Stalker");
        sender.sendMessage(ChatColor.RED + "/ce reload"              + ChatColor.GRAY + " — Reload config");
        sender.sendMessage(ChatColor.RED + "/ce removeall"           + ChatColor.GRAY + " — Remove all Stalkers");
        sender.sendMessage(ChatColor.RED + "/ce whitelist <add|remove|list> [player]" + ChatColor.GRAY + " — Manage safe-whitelist");
        sender.sendMessage(ChatColor.DARK_GRAY + "Made by " + ChatColor.RED + "PALE HOLLOW STUDIO");
    }
}
