package org.bukkit.util;

/** Stand-in for Paper's API: a mutable 3D vector. */
public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector subtract(Vector other) { x -= other.x; y -= other.y; z -= other.z; return this; }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public Vector normalize() {
        double length = Math.sqrt(lengthSquared());
        x /= length; y /= length; z /= length;
        return this;
    }

    public float angle(Vector other) {
        double dot = (x * other.x + y * other.y + z * other.z) / Math.sqrt(lengthSquared() * other.lengthSquared());
        return (float) Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
    }
}
