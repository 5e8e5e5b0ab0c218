// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): applies what the server sends to
// the client's world, player, chat and mods.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.networking.RegistrationPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class class_634 extends class_8673 implements class_2602 {
    private final GameProfile profile;
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();

    public class_634(class_310 client, class_2535 connection, GameProfile profile) {
        super(client, connection);
        this.profile = profile;
        playerList.put(profile.getId(), new class_640(profile));
    }

    public class_2535 method_48296() { return field_45589; }
    public class_640 method_2871(UUID id) { return playerList.get(id); }
    public Collection<class_640> method_2880() { return playerList.values(); }
    public Collection<class_640> method_45732() { return new ArrayList<>(playerList.values()); }
    /**
     * A new manager over the built-in registries is made on each call, unlike Minecraft, which
     * returns the registries the server synced.
     */
    public class_5455.class_6890 method_29091() { return class_5455.method_40302(class_7923.field_41167); }

    public void method_45730(String command) { method_52787(new class_3244.ChatCommand(command)); }

    /** A command the client sends itself: the client's commands first (as Fabric's client command API does), then the server's. */
    public boolean method_45731(String command) {
        if (!net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.execute(command)) method_45730(command);
        return true;
    }

    /** Everything the server sends is applied here, on the client's thread. */
    @Override
    public void handle(class_2596<?> packet) {
        if (!field_45588.method_18854()) {
            field_45588.execute(() -> handle(packet));
            return;
        }
        class_638 world = field_45588.field_1687;
        switch (packet) {
            case class_2678 join -> join(join);
            case class_2724 respawn -> enter(respawn.commonPlayerSpawnInfo().comp_1509(), field_45588.field_1724.method_5628());
            case class_2708 pos -> {
                class_746 p = field_45588.field_1724;
                // The position is set as absolute and no teleport confirmation is sent, unlike
                // Minecraft, which applies relative flags and confirms.
                if (p != null) p.method_5808(pos.method_11734(), pos.method_11735(), pos.method_11738(), pos.method_11736(), pos.method_11739());
            }
            case class_2626 update -> { if (world != null) world.method_41928(update.method_11309(), update.method_11308(), 19); }
            case class_2622 data -> { if (world != null && world.method_8321(data.method_11293()) instanceof class_2625 sign) sign.method_49840(data.text(), true); }
            case class_2761 time -> {
                if (world != null) {
                    world.time = time.time();
                    world.timeOfDay = time.timeOfDay();
                }
            }
            case class_2672 chunk -> {
                if (world == null) return;
                class_2818 c = world.method_2935().method_2857(chunk.method_11523(), chunk.method_11524(), class_2806.field_12803, true);
                for (Map.Entry<Long, class_2680> e : chunk.changes().entrySet()) c.method_12010(class_2338.method_10092(e.getKey()), e.getValue(), false);
                net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(world, c);
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(world, c));
            }
            case class_7439 chat -> field_45588.field_1705.method_1743().method_1812(chat.comp_763());
            // The chat line is formatted directly with no signature check, unlike Minecraft, which
            // passes it through the client's message handler.
            case class_7438 chat -> field_45588.field_1705.method_1743().method_1812(class_2561.method_43469("chat.type.text", chat.senderName(), chat.comp_1102().comp_1090()));
            case class_2703 list -> { for (class_2703.class_2705 e : list.entries()) if (e.comp_1107() != null) playerList.put(e.comp_1106(), new class_640(e.comp_1107())); }
            case class_5892 death -> {
                // The screen is never hardcore and immediate respawn isn't checked, unlike
                // Minecraft's handler.
                if (field_45588.field_1724 != null && death.playerId() == field_45588.field_1724.method_5628()) field_45588.method_1507(new class_418(death.message(), false));
            }
            case class_2658 custom -> {
                if (!ClientPlayNetworking.receive(custom.comp_1646())) PayloadRegistrar.receive(false, custom.comp_1646(), field_45588.field_1724, field_45588);
            }
            // An explosion is heard where it went off: the game plays its sound on this packet.
            case class_2664 boom -> {
                // Only the sound is played; Minecraft also shows particles and applies the
                // packet's knockback to the player.
                if (world != null) world.method_45446(class_2338.method_49637(boom.x(), boom.y(), boom.z()),
                        class_3414.method_47908(class_2960.method_60655("minecraft", "entity.generic.explode")), class_3419.field_15245, 4f, 1f, false);
            }
            case class_2604 spawn -> { if (world != null) spawn(world, spawn); }
            case class_2716 gone -> { if (world != null) for (int id : gone.method_36548()) world.method_2945(id, class_1297.class_5529.field_26999); }
            case class_2777 moved -> {
                class_1297 e = world == null ? null : world.method_8469(moved.method_11916());
                if (e != null) e.method_5808(moved.method_11917(), moved.method_11919(), moved.method_11918(),
                        moved.method_11920() * 360f / 256f, moved.method_11921() * 360f / 256f);
            }
            case class_2726 head -> {
                class_1297 e = world == null ? null : world.method_8469(head.id());
                if (e != null) e.method_5847(head.method_11787() * 360f / 256f);
            }
            // Other packets are dropped; Minecraft's handler has a method for every play packet.
            default -> { }
        }
    }

    private void join(class_2678 join) {
        enter(join.comp_1104().comp_1509(), join.comp_1102());
        RegistrationPayload.register();
        ArrayList<class_2960> channels = new ArrayList<>(ClientPlayNetworking.channels());
        channels.addAll(PayloadRegistrar.channels(false));
        method_52787(new class_2817(new RegistrationPayload(channels)));
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, field_45588);
    }

    /** A new client world for the dimension with a new local player in it, as joining and respawning make. */
    private void enter(String dimension, int playerId) {
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(dimension));
        class_2874 type = class_2874.REGISTRY.method_17966(key.method_29177()).orElse(class_2874.OVERWORLD);
        class_638 world = new class_638(key, type);
        class_746 player = new class_746(field_45588, world, this, profile);
        player.method_5838(playerId);
        world.method_53875(player);
        field_45588.joined(world, player, new class_636(field_45588, this));
    }

    private void spawn(class_638 world, class_2604 spawn) {
        class_1297 e;
        if (spawn.method_11169() == class_1299.field_6097) {
            class_640 entry = playerList.get(spawn.method_11164());
            e = new class_745(world, entry != null ? entry.method_2966() : new GameProfile(spawn.method_11164(), "Player"));
        } else if (spawn.method_11169().factory != null) {
            e = spawn.method_11169().factory.apply(world);
        } else {
            e = new class_6335(class_1299.field_33456, world);
        }
        e.method_5838(spawn.method_11167());
        e.method_5808(spawn.method_11175(), spawn.method_11174(), spawn.method_11176(), spawn.method_11168(), spawn.method_11171());
        world.method_53875(e);
    }


    public void disconnected() {
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, field_45588);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
    }

    /** NeoForge's: whether the server takes the payload type (the stand-in server takes every one it has a handler for). */
    public boolean hasChannel(class_8710.class_9154<?> type) { return PayloadRegistrar.channels(true).contains(type.comp_2242()); }
}
