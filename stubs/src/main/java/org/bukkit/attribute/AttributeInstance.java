package org.bukkit.attribute;

/** Stand-in for Paper's API: an attribute's value. */
public class AttributeInstance {
    private final double value;

    public AttributeInstance(double value) { this.value = value; }

    public double getValue() { return value; }
}
