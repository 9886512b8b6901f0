// Stand-in for Paper 1.21.1's org.bukkit.potion.PotionEffectType: the effects the plug-in gives.
package org.bukkit.potion;

public enum PotionEffectType { BLINDNESS, SLOWNESS, NAUSEA, SPEED }
