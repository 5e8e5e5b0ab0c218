// Stand-in for NeoForge's PermissionType, written for Hindsight's stand-in game: the kind of value a
// permission node has.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    PermissionType() {}
}
