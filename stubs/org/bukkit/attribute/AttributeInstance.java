// Stand-in for Paper 1.21.1's org.bukkit.attribute.AttributeInstance: an attribute's base value (no modifiers).
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(double base) { this.base = base; }

    public void setBaseValue(double value) { base = value; }

    public double getValue() { return base; }
}
