// Stand-in for Paper 1.21.1's org.bukkit.command.Command.
package org.bukkit.command;

public abstract class Command {}
