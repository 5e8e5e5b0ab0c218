// Stand-in for NeoForge's PermissionDynamicContext, written for Hindsight's stand-in game: a value a
// permission check is asked with (none here).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
    private PermissionDynamicContext() {}
}
