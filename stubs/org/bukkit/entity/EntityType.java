// Stand-in for Paper 1.21.1's org.bukkit.entity.EntityType.
package org.bukkit.entity;

public enum EntityType { ZOMBIE, CREEPER, PLAYER }
