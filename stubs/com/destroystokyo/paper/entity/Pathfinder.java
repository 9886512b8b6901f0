// Stand-in for Paper 1.21.1's com.destroystokyo.paper.entity.Pathfinder: the stand-in's mobs never path by themselves.
package com.destroystokyo.paper.entity;

public class Pathfinder {
    public void stopPathfinding() {}
}
