// Stand-in for Minecraft's CommonPlayerSpawnInfo (class_8589): game mode and dimension. Written in
// the game's field order as far as readers of the join and respawn packets go (dimension type,
// dimension, seed, game mode); the type and the seed, which the stand-in doesn't keep, go as 0.
package net.minecraft;

public record class_8589(class_1934 comp_1508, String comp_1509) {
    void write(class_2540 buf) {
        // The game also writes previous game mode, flags, death location and portal cooldown after
        // this.
        buf.method_10804(0).method_10814(comp_1509).method_52974(0L).method_52997(comp_1508.ordinal());
    }

    static class_8589 read(class_2540 buf) {
        buf.method_10816();
        String dimension = buf.method_19772();
        buf.readLong();
        return new class_8589(class_1934.values()[buf.readByte()], dimension);
    }
}
