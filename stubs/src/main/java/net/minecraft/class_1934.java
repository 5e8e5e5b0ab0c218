// Stand-in for Minecraft's GameMode (class_1934), written for Hindsight's stand-in game.
package net.minecraft;

public enum class_1934 {
    field_9215("survival"),
    field_9220("creative"),
    field_9216("adventure"),
    field_9219("spectator");

    private final String name;

    class_1934(String name) { this.name = name; }


    public String method_8381() { return name; }

    public static class_1934 method_8378(String name, class_1934 fallback) {
        for (class_1934 m : values()) if (m.name.equals(name)) return m;
        return fallback;
    }
}
