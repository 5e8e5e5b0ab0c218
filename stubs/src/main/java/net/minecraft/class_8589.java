// Stand-in for Minecraft's CommonPlayerSpawnInfo (class_8589): game mode and dimension.
package net.minecraft;

public record class_8589(class_1934 comp_1508, String comp_1509) {
    void write(class_2540 buf) {
        buf.method_10804(comp_1508.ordinal()).method_10814(comp_1509);
    }

    static class_8589 read(class_2540 buf) {
        return new class_8589(class_1934.values()[buf.method_10816()], buf.method_19772());
    }
}
