// Stand-in for Minecraft's EntityPassengersSetS2CPacket (class_2752), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.List;

public class class_2752 implements class_2596<class_2602> {
    public static final class_9145<class_2752> TYPE = class_9145.s2c("set_passengers");
    public static final class_9139<class_9129, class_2752> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.vehicle).method_10804(p.passengers.length);
                for (int id : p.passengers) buf.method_10804(id);
            },
            buf -> {
                int vehicle = buf.method_10816();
                int[] passengers = new int[buf.method_10816()];
                for (int i = 0; i < passengers.length; i++) passengers[i] = buf.method_10816();
                return new class_2752(vehicle, passengers);
            });
    private final int vehicle;
    private final int[] passengers;

    public class_2752(class_1297 vehicle) {
        this(vehicle.method_5628(), ids(vehicle.method_5685()));
    }

    private class_2752(int vehicle, int[] passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers;
    }

    private static int[] ids(List<class_1297> riders) {
        return riders.stream().mapToInt(class_1297::method_5628).toArray();
    }


    @Override public class_9145<class_2752> method_65080() { return TYPE; }
    @Override public String toString() { return "SetPassengers " + vehicle + " " + java.util.Arrays.toString(passengers); }
}
