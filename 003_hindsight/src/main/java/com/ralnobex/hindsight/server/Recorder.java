package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.Cause;

import java.util.ArrayDeque;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Knows why a block is about to change, and who is responsible, as a per-thread
 * stack of causes and actors.
 */
public final class Recorder {
    private record Context(Cause cause, Actor actor) {}

    /**
     * Each thread has its own stack, so a cause pushed on one thread never labels a change on
     * another.
     */
    private static final ThreadLocal<ArrayDeque<Context>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    private Recorder() {}

    public static void push(Cause cause, Actor actor) {
        STACK.get().push(new Context(cause, actor));
    }

    public static void pop() {
        ArrayDeque<Context> stack = STACK.get();
        // An extra pop is ignored rather than throwing.
        if (!stack.isEmpty()) stack.pop();
    }

    /** Forget any causes still on the stack. Called once per tick. */
    public static void clear() {
        STACK.get().clear();
    }

    public static void pushPlayer(class_1657 player) {
        push(Cause.PLAYER, actor(player));
    }

    public static void pushExplosion(class_1297 indirectSource) {
        Actor actor = Actor.NONE;
        if (indirectSource instanceof class_1657 p) {
            // A charge the player lit assigns the damage to them.
            actor = actor(p);
        } else {
            // Otherwise inherit from whatever explosion we are already inside, so a
            // chain reaction keeps its original player.
            Context outer = STACK.get().peek();
            // The innermost context may have any cause. With an empty stack the actor stays
            // Actor.NONE.
            if (outer != null) actor = outer.actor();
        }
        push(Cause.EXPLOSION, actor);
    }

    public static Actor actor(class_1657 player) {
        return new Actor(player.method_5667(), player.method_5820());
    }

    /** Decides whether to keep or drop a block change. */
    public static void onBlockChanged(class_3218 level, class_2338 pos, class_2680 oldState, class_2680 newState) {
        HistoryManager manager = HistoryManager.get();
        // The same state object means there is nothing to record.
        if (manager == null || oldState == newState) return;
        // Only changes made on the server thread are recorded.
        if (!manager.server().method_18854()) return;
        ServerConfig config = manager.config();
        // Strictly below: a change at exactly ignoreBelowY is kept.
        if (pos.method_10264() < config.ignoreBelowY) return;

        Context ctx = STACK.get().peek();
        // Changes with nothing on the stack count as OTHER.
        Cause cause = ctx == null ? Cause.OTHER : ctx.cause();

        // No default: adding a Cause constant requires a case here.
        boolean wanted = switch (cause) {
            case PLAYER -> config.recordPlayers;
            case EXPLOSION -> config.recordExplosions;
            case PISTON -> config.recordPistons;
            case OTHER -> config.recordOther;
            case MACHINE -> config.recordMachines;
        };
        if (!wanted) return;

        Actor actor = ctx == null ? Actor.NONE : ctx.actor();
        manager.level(level).record(pos, oldState, newState, cause, actor);
        // Actor.NONE never enters lastBuilt or the build watch.
        if (cause == Cause.PLAYER && !actor.isNone()) {
            // A player placed or broke this: mark them as building so their poses are
            // recorded, and tell the build watch.
            manager.markBuilding(actor.id());
            BuildWatch.changed(manager, level, pos.method_10263(), pos.method_10264(),
                    pos.method_10260(), actor);
        }
    }
}
