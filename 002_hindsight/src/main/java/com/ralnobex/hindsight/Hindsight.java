package com.ralnobex.hindsight;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants shared across the mod: id, logger, version and target.
 */
public final class Hindsight {
    /**
     * Namespace of every identifier built by id().
     */
    public static final String MOD_ID = "tghindsight";
    public static final Logger LOGGER = LoggerFactory.getLogger("Hindsight");

    /** Mod version. */
    public static final String VERSION = "1.1.1";
    /** Minecraft version this jar targets. */
    public static final String MINECRAFT = "1.21.11";
    /** Loader this jar was built for. */
    public static final String LOADER = "neoforge";

    private Hindsight() {}

    public static void init() {
        LOGGER.info("Hindsight {} for Minecraft {}", VERSION, MINECRAFT);
    }

    /**
     * For example, id("x") gives the identifier tghindsight:x.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
