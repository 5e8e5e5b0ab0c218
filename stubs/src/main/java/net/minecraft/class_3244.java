// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a player's play connection on the server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 implements class_2792 {
    public class_3222 field_14140;
    private final MinecraftServer server;
    private final class_2535 connection;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player) {
        this.server = server;
        this.connection = connection;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public class_2535 connection() { return connection; }

    public void method_14364(class_2596<?> packet) { connection.method_52906(packet, null, true); }

    /** Packets from the client are handled on the server thread. */
    @Override
    public void handle(class_2596<?> packet) {
        server.execute(() -> {
            if (packet instanceof class_2817 p) {
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.receive(field_14140, p.comp_1647());
            } else if (packet instanceof ChatCommand c) {
                server.method_3734().method_44252(field_14140.method_5671(), c.command());
            }
        });
    }

    /** The client running a command (the stand-in's form of the chat command packet). */
    public record ChatCommand(String command) implements class_2596<class_2792> {
        public static final class_9145<ChatCommand> TYPE = class_9145.c2s("chat_command");
        public static final class_9139<class_9129, ChatCommand> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10814(p.command), buf -> new ChatCommand(buf.method_19772()));

        @Override public class_9145<ChatCommand> method_65080() { return TYPE; }
    }
}
