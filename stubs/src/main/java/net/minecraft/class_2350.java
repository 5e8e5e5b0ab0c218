// Stand-in for Minecraft's Direction (class_2350), written for Hindsight's stand-in game.
package net.minecraft;

public enum class_2350 {
    field_11033("down", 0, -1, 0),
    field_11036("up", 0, 1, 0),
    field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1),
    field_11039("west", -1, 0, 0),
    field_11034("east", 1, 0, 0);

    final String id;
    final int dx, dy, dz;

    class_2350(String id, int dx, int dy, int dz) {
        this.id = id;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int method_10146() { return ordinal(); }

    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036;
            case field_11036 -> field_11033;
            case field_11043 -> field_11035;
            case field_11035 -> field_11043;
            case field_11039 -> field_11034;
            case field_11034 -> field_11039;
        };
    }

    @Override public String toString() { return id; }
}
