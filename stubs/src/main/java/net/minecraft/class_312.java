// Stand-in for Minecraft's Mouse (class_312): whether the game holds the cursor.
package net.minecraft;

public class class_312 {
    private boolean locked;

    public void method_1612() { locked = true; }

    public void method_1610() { locked = false; }

    public boolean method_1613() { return locked; }
}
