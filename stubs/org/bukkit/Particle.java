// Stand-in for Paper 1.21.1's org.bukkit.Particle: the particles the plug-in shows.
package org.bukkit;

public enum Particle { SMOKE, POOF, SOUL }
