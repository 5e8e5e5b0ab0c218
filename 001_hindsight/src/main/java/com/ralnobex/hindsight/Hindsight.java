package com.ralnobex.hindsight;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Cross-loader constants. */
public final class Hindsight {

    /**
     * Namespace for every id made by id(); changing it renames all of them.
     */
    public static final String MOD_ID = "tghindsight";
    public static final Logger LOGGER = LoggerFactory.getLogger("Hindsight");

    /** Mod version. */
    public static final String VERSION = "1.1.1";

    public static final String MINECRAFT = "26.3";
    public static final String LOADER = "fabric";

    private Hindsight() {}

    /** Called from the loader entrypoint; announces the mod and its target version. */
    public static void init() {
        LOGGER.info("Hindsight {} for Minecraft {}", VERSION, MINECRAFT);
    }

    /** The mod's own namespaced registry/resource id, e.g. id("replay"). */
    public static Identifier id(String path) {
        // Every id built here shares the MOD_ID namespace, so id("replay") names
        // tghindsight:replay.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
