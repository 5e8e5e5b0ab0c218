/*
 * Converts marker lists to and from a nested JSON layout, where each element holds realTimestamp
 * and a value object with an optional name and a position of x, y, z, yaw, pitch and roll. read
 * rebuilds Marker records sorted by time, and write emits the same layout through Mcpr.GSON,
 * always with a full position. Unlike Hsr.readMarkers and writeMarkers, roll survives the round
 * trip.
 */
package com.ralnobex.hindsight.core.replay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Markers in the markers.json shape ReplayMod uses.
 */
public final class Markers {

    private Markers() {
    }

    /** Reserved marker names: paired markers that act as cut boundaries. */
    public static final String START_CUT = "_RM_START_CUT";
    public static final String END_CUT = "_RM_END_CUT";

    public record Marker(int time, String name, double x, double y, double z, float yaw, float pitch, float roll) {
    }

    public static List<Marker> read(byte[] json) {
        List<Marker> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        JsonArray array = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement el : array) {
            JsonObject m = el.getAsJsonObject();
            // realTimestamp and value are required; a missing position is replaced by an empty
            // object so every coordinate reads as 0.
            JsonObject value = m.getAsJsonObject("value");
            JsonObject pos = value.has("position") ? value.getAsJsonObject("position") : new JsonObject();
            list.add(new Marker(
                    m.get("realTimestamp").getAsInt(),
                    value.has("name") ? value.get("name").getAsString() : null,
                    num(pos, "x"), num(pos, "y"), num(pos, "z"),
                    (float) num(pos, "yaw"), (float) num(pos, "pitch"), (float) num(pos, "roll")));
        }
        // Sorted by time whatever order the file holds; write keeps the list in the order it is
        // given.
        list.sort(Comparator.comparingInt(Marker::time));
        return list;
    }

    public static byte[] write(List<Marker> markers) {
        JsonArray array = new JsonArray();
        for (Marker mk : markers) {
            JsonObject pos = new JsonObject();
            pos.addProperty("x", mk.x());
            pos.addProperty("y", mk.y());
            pos.addProperty("z", mk.z());
            pos.addProperty("yaw", mk.yaw());
            pos.addProperty("pitch", mk.pitch());
            pos.addProperty("roll", mk.roll());

            JsonObject value = new JsonObject();
            // A null name is left out and reads back as null.
            if (mk.name() != null) {
                value.addProperty("name", mk.name());
            }
            value.add("position", pos);

            JsonObject m = new JsonObject();
            m.addProperty("realTimestamp", mk.time());
            m.add("value", value);
            array.add(m);
        }
        return Mcpr.GSON.toJson(array).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An absent key reads as 0.0, so an empty position gives all zeros.
     */
    private static double num(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsDouble() : 0.0;
    }
}
