// Stand-in for Paper 1.21.1's org.bukkit.command.ConsoleCommandSender: the server console, an op holding every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) { Bukkit.getServer().log("[to console] " + message); }

    @Override
    public boolean isOp() { return true; }

    @Override
    public boolean hasPermission(String permission) { return true; }
}
