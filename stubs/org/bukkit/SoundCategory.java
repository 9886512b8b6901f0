// Stand-in for Paper 1.21.1's org.bukkit.SoundCategory.
package org.bukkit;

public enum SoundCategory { MASTER, HOSTILE }
