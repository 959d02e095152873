package com.selnotia;

import java.awt.Color;

/**
 * A color that is also its own cache key (see AbstractSwingView.colorOf). The key values are set
 * apart from the color, so one instance can serve as a reusable lookup key.
 */
class ArgbColor extends Color {
    private int r, g, b, a;

    ArgbColor() {
        super(0, 0, 0, 0);
    }

    ArgbColor(int r, int g, int b, int a) {
        super(r, g, b, a);
        set(r, g, b, a);
    }

    void set(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /** Takes the key values of another instance. */
    void assign(ArgbColor key) {
        set(key.r, key.g, key.b, key.a);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ArgbColor))
            return false;
        ArgbColor o = (ArgbColor) obj;
        return r == o.r && g == o.g && b == o.b && a == o.a;
    }

    public int hashCode() {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
