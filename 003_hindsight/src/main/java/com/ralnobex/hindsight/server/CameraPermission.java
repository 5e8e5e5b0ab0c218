package com.ralnobex.hindsight.server;

import net.minecraft.class_3222;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * The permission gate for watching a player off the server. It defaults to
 * operators; a permission mod can hand it to other players. See
 * {@link RemoteCamera#byOpLevel(class_3222)} for the fallback when no
 * permission mod is installed.
 */
public final class CameraPermission {

    /**
     * A plain {@link PermissionNode}; offline players are never granted it.
     */
    public static final PermissionNode<Boolean> NODE = new PermissionNode<>(
            "tghindsight", "camera", PermissionTypes.BOOLEAN,
            (player, id, context) -> player != null && RemoteCamera.byOpLevel(player));

    private CameraPermission() {}

    /**
     * Hook this to the node-gathering event. Permission handlers only know nodes added there, so
     * without it every check of the camera node fails.
     */
    public static void gather(PermissionGatherEvent.Nodes e) {
        e.addNodes(NODE);
    }
}
