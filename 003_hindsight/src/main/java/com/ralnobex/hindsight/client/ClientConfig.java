/*
 * Keeps the client's settings in public static fields that any caller can read or change, and
 * stores them in a properties file under a config folder. load parses each key with a default,
 * clamps a few numbers into range and then calls save, which rewrites the whole file with a
 * comment above each setting. Until load runs, every field holds its initializer value. A call to
 * save after changing a field is what makes the change last, because nothing else writes the file.
 */
package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.replay.ExportSettings;
import com.ralnobex.hindsight.client.replay.PhotoMode;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.class_310;

/**
 * The client's own settings, in {@code config/hindsight-client.properties}.
 */
public final class ClientConfig {

    /** Whether timelapses other players share are accepted. */
    public static boolean acceptShared = true;

    /** Default timelapse length in seconds. */
    public static int lengthSeconds = 60;

    /** Whether singleplayer sessions are recorded for replays. */
    public static boolean recordSingleplayer = true;

    /** Whether sessions on servers are recorded. */
    public static boolean recordMultiplayer = true;

    /** Frames per second for video export. */
    public static int exportFps = 60;

    /** An x264 CRF for video export; 0 leaves the quality level in charge. */
    public static int exportCrf = 0;

    /** Where to find FFmpeg, if it isn't on the PATH. */
    public static String ffmpeg = "";

    /**
     * The export and photo fields below are written by save as their enum names in lower case,
     * such as FULL_HD as full_hd, and read back through ExportSettings.parse.
     */
    public static ExportSettings.Size exportSize = ExportSettings.Size.WINDOW;
    public static ExportSettings.Quality exportQuality = ExportSettings.Quality.HIGH;
    public static ExportSettings.Format exportFormat = ExportSettings.Format.MP4;
    public static ExportSettings.Projection exportProjection = ExportSettings.Projection.NORMAL;
    public static ExportSettings.Background exportBackground = ExportSettings.Background.NORMAL;
    public static boolean exportSound = true;
    /**
     * Write each speaker's voice chat as its own WAV beside the video, instead of mixing
     * it into the sound track.
     */
    public static boolean exportVoiceTracks = false;
    /** Write the replay's chat to an .srt subtitle file beside the video. */
    public static boolean exportSubtitles = true;
    /**
     * Draws chat and titles into the exported video itself, apart from the .srt file that
     * exportSubtitles controls.
     */
    public static boolean exportCaptions = false;
    public static ExportSettings.MotionBlur exportMotionBlur = ExportSettings.MotionBlur.OFF;
    public static ExportSettings.Encoder exportEncoder = ExportSettings.Encoder.AUTO;
    /** The rule-of-thirds guides over a replay. */
    public static boolean framingGuides = false;
    /** The date and a progress line in timelapse videos. */
    public static boolean timelapseOverlay = true;
    /** Dust and sound where a timelapse places blocks. Off by default: in a sped-up replay the dust looks like noise. */
    public static boolean placeEffects = false;
    /**
     * How many seconds back the save clip key reaches; load raises any stored value below 10 to
     * 10, but sets no upper limit.
     */
    public static int clipSeconds = 120;
    /**
     * Adds markers for deaths, kills, advancements, boss fights and explosions while recording.
     */
    public static boolean autoMarkers = true;
    /**
     * Comma separated chat words that also add a marker; save doubles its backslashes so
     * Properties reads the same text back.
     */
    public static String highlightWords = "";
    /** Save a clip automatically after a moment worth keeping. */
    public static boolean autoClips = true;
    /** The comma separated moments that trigger it: died, kill, advancement, boss. */
    public static String autoClipEvents = "died,kill,advancement,boss";
    /**
     * Seconds an automatic clip reaches back; load keeps it between 5 and 600.
     */
    public static int autoClipSeconds = 30;
    /** A Discord webhook URL. */
    public static String webhookUrl = "";
    /** The largest file, in megabytes, a webhook post will send. */
    public static int webhookMaxMb = 10;
    /**
     * The photo mode picture size and what the photo shows, parsed with the same helper as the
     * export enums.
     */
    public static PhotoMode.Size photoSize = PhotoMode.Size.UHD;
    public static PhotoMode.Subject photoSubject = PhotoMode.Subject.EVERYTHING;

    /**
     * Holds no instance state; the class is only used through its static members.
     */
    private ClientConfig() {
    }

    /**
     * Resolved again on every call rather than cached, to hindsight-client.properties in a config
     * folder under the directory held by field_1697.
     */
    private static Path file() {
        return class_310.method_1551().field_1697.toPath().resolve("config")
                .resolve("hindsight-client.properties");
    }

    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * A missing key turns the fallback into text and parses that, so it returns the fallback
     * unchanged. Surrounding spaces are trimmed, so " 60 " reads as 60. Text such as "sixty" or
     * "1.5" logs a warning and returns the fallback. Only NumberFormatException is caught here;
     * other failures reach the caller.
     */
    private static int number(Properties p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException e) {
            Hindsight.LOGGER.warn("Hindsight settings: {} isn't a number, using {}", key, fallback);
            return fallback;
        }
    }

    /** Loads the file, then writes it back out so every setting and its comment are present. */
    public static void load() {
        // Properties starts empty, so when the file is missing none of the reads run and the
        // fields keep their current values.
        Path file = file();
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Each default passed to getProperty matches the field's initializer. A key
                // missing from an existing file therefore resets that field to its default, even
                // if it held another value before this call.
                p.load(r);
                // Boolean.parseBoolean gives true only for "true" in any case. So "yes" or "1"
                // becomes false, even for settings that default to true.
                acceptShared = Boolean.parseBoolean(p.getProperty("acceptShared", "true").trim());
                lengthSeconds = number(p, "lengthSeconds", 60);
                recordSingleplayer = Boolean.parseBoolean(p.getProperty("recordSingleplayer", "true").trim());
                recordMultiplayer = Boolean.parseBoolean(p.getProperty("recordMultiplayer", "true").trim());
                exportFps = number(p, "exportFps", 60);
                exportCrf = number(p, "exportCrf", 0);
                // Strings are trimmed, so stray spaces around a path or URL in the file are
                // dropped.
                ffmpeg = p.getProperty("ffmpeg", "").trim();
                exportSize = ExportSettings.parse(ExportSettings.Size.class, p.getProperty("exportSize", "window"), ExportSettings.Size.WINDOW);
                exportQuality = ExportSettings.parse(ExportSettings.Quality.class, p.getProperty("exportQuality", "high"), ExportSettings.Quality.HIGH);
                // Older files had an exportFrames flag instead of exportFormat
                boolean frames = Boolean.parseBoolean(p.getProperty("exportFrames", "false").trim());
                // An explicit exportFormat always wins. Only when that key is absent does the old
                // flag pick the default: exportFrames=true gives "png", and anything else gives
                // "mp4".
                exportFormat = ExportSettings.parse(ExportSettings.Format.class, p.getProperty("exportFormat", frames ? "png" : "mp4"), ExportSettings.Format.MP4);
                exportProjection = ExportSettings.parse(ExportSettings.Projection.class, p.getProperty("exportProjection", "normal"), ExportSettings.Projection.NORMAL);
                exportBackground = ExportSettings.parse(ExportSettings.Background.class, p.getProperty("exportBackground", "normal"), ExportSettings.Background.NORMAL);
                exportSound = Boolean.parseBoolean(p.getProperty("exportSound", "true").trim());
                exportVoiceTracks = Boolean.parseBoolean(p.getProperty("exportVoiceTracks", "false").trim());
                exportSubtitles = Boolean.parseBoolean(p.getProperty("exportSubtitles", "true").trim());
                exportCaptions = Boolean.parseBoolean(p.getProperty("exportCaptions", "false").trim());
                exportMotionBlur = ExportSettings.parse(ExportSettings.MotionBlur.class, p.getProperty("exportMotionBlur", "off"), ExportSettings.MotionBlur.OFF);
                exportEncoder = ExportSettings.parse(ExportSettings.Encoder.class, p.getProperty("exportEncoder", "auto"), ExportSettings.Encoder.AUTO);
                framingGuides = Boolean.parseBoolean(p.getProperty("framingGuides", "false").trim());
                timelapseOverlay = Boolean.parseBoolean(p.getProperty("timelapseOverlay", "true").trim());
                placeEffects = Boolean.parseBoolean(p.getProperty("placeEffects", "false").trim());
                // Example: clipSeconds=3 becomes 10, and a non-number becomes 120.
                clipSeconds = Math.max(10, number(p, "clipSeconds", 120));
                autoMarkers = Boolean.parseBoolean(p.getProperty("autoMarkers", "true").trim());
                highlightWords = p.getProperty("highlightWords", "").trim();
                autoClips = Boolean.parseBoolean(p.getProperty("autoClips", "true").trim());
                autoClipEvents = p.getProperty("autoClipEvents", "died,kill,advancement,boss").trim();
                // The value is clamped between 5 and 600. Example: 1000 becomes 600, 2 becomes 5,
                // and a bad value becomes 30, which is already in range.
                autoClipSeconds = Math.max(5, Math.min(600, number(p, "autoClipSeconds", 30)));
                webhookUrl = p.getProperty("webhookUrl", "").trim();
                // The value is clamped between 1 and 500 megabytes. Example: 0 becomes 1, and 900
                // becomes 500.
                webhookMaxMb = Math.max(1, Math.min(500, number(p, "webhookMaxMb", 10)));
                // The photo enums belong to PhotoMode but are parsed with the same ExportSettings
                // helper as the export enums.
                photoSize = ExportSettings.parse(PhotoMode.Size.class, p.getProperty("photoSize", "uhd"), PhotoMode.Size.UHD);
                photoSubject = ExportSettings.parse(PhotoMode.Subject.class, p.getProperty("photoSubject", "everything"), PhotoMode.Subject.EVERYTHING);
            } catch (Exception e) {
                // Settings parsed before the failing line keep their new values, and the rest keep
                // what they held before. The file is left as it is, so the user's text is not lost.
                Hindsight.LOGGER.warn("Could not read {}", file, e);
                // Returning here skips save, which would otherwise overwrite the file with the
                // values that were half loaded.
                return;
            }
        }
        // This runs whether or not the file existed, unless reading it failed, so the first start
        // creates it with the defaults. Every later load rewrites it in the current key order.
        save();
    }

    /**
     * Writes every field in a fixed order, each under a comment line that Properties ignores on
     * load. Because the file is rewritten from the fields alone, any keys or comments the user
     * added are not kept.
     */
    public static void save() {
        Path file = file();
        try {
            // Creates the config folder first, so the very first save does not fail because the
            // folder is missing.
            Files.createDirectories(file.getParent());
            // With no open options given, newBufferedWriter creates the file or empties an
            // existing one before writing.
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                w.write("# Hindsight client settings\n");
                w.write("# Watch timelapses that other players share with everyone nearby\n");
                w.write("acceptShared=" + acceptShared + "\n");
                w.write("# Default timelapse length in seconds\n");
                w.write("lengthSeconds=" + lengthSeconds + "\n");
                w.write("# Record sessions for replays (saved in hindsight/replays as .hsr files)\n");
                w.write("recordSingleplayer=" + recordSingleplayer + "\n");
                w.write("recordMultiplayer=" + recordMultiplayer + "\n");
                w.write("# Video export (also set from the Export settings screen)\n");
                w.write("# Picture size: window, hd, full_hd, qhd, uhd, vertical or square\n");
                w.write("exportSize=" + lower(exportSize) + "\n");
                w.write("# Frames per second\n");
                w.write("exportFps=" + exportFps + "\n");
                w.write("# Quality when FFmpeg encodes: high, balanced or small\n");
                w.write("exportQuality=" + lower(exportQuality) + "\n");
                w.write("# File: mp4, webm (keeps transparency; needs FFmpeg) or png (a numbered picture sequence)\n");
                w.write("exportFormat=" + lower(exportFormat) + "\n");
                w.write("# normal, or equirectangular for 360 degree video\n");
                w.write("exportProjection=" + lower(exportProjection) + "\n");
                w.write("# Sky: normal, transparent (webm or png) or green (for keying out)\n");
                w.write("exportBackground=" + lower(exportBackground) + "\n");
                w.write("# Record the game's sound into the video\n");
                w.write("exportSound=" + exportSound + "\n");
                w.write("# Voice chat as a separate WAV per speaker beside the video, instead of mixed in\n");
                w.write("exportVoiceTracks=" + exportVoiceTracks + "\n");
                w.write("# The replay's chat as a subtitle file (.srt) beside the video\n");
                w.write("exportSubtitles=" + exportSubtitles + "\n");
                w.write("# Chat and titles drawn into the video itself\n");
                w.write("exportCaptions=" + exportCaptions + "\n");
                w.write("# Motion blur: off, light or strong (each frame is drawn several times, so exports take longer)\n");
                w.write("exportMotionBlur=" + lower(exportMotionBlur) + "\n");
                w.write("# With FFmpeg: auto (the graphics card's encoder when there is one) or cpu\n");
                w.write("exportEncoder=" + lower(exportEncoder) + "\n");
                w.write("# Rule-of-thirds lines and the exported picture's frame over replays\n");
                w.write("framingGuides=" + framingGuides + "\n");
                w.write("# Timelapse videos: the date and a progress line in the picture\n");
                w.write("timelapseOverlay=" + timelapseOverlay + "\n");
                w.write("# Timelapses: a puff of dust and the block's sound as blocks go in (off: in a sped-up replay the dust looks like noise)\n");
                w.write("placeEffects=" + placeEffects + "\n");
                w.write("# Save clip key: how many seconds back a clip goes\n");
                w.write("clipSeconds=" + clipSeconds + "\n");
                w.write("# Mark deaths, kills, advancements, boss fights and explosions while recording\n");
                w.write("autoMarkers=" + autoMarkers + "\n");
                w.write("# Chat words that also add a marker, separated by commas (e.g. gg,clip,wow)\n");
                // Properties.load reads a backslash as the start of an escape, so each one is
                // doubled here to come back unchanged.
                w.write("highlightWords=" + highlightWords.replace("\\", "\\\\") + "\n");
                w.write("# Save a clip on its own a few seconds after a moment worth keeping, and how many seconds back it goes\n");
                w.write("autoClips=" + autoClips + "\n");
                w.write("# Which moments: died, kill, advancement, boss (separated by commas)\n");
                w.write("autoClipEvents=" + autoClipEvents + "\n");
                w.write("autoClipSeconds=" + autoClipSeconds + "\n");
                w.write("# A Discord webhook URL: saved videos, GIFs and photos get a \"Share to Discord\" link in chat that posts them to it\n");
                w.write("webhookUrl=" + webhookUrl + "\n");
                w.write("# The biggest file to post, in MB (Discord takes 10 unless the server is boosted)\n");
                w.write("webhookMaxMb=" + webhookMaxMb + "\n");
                w.write("# Photo mode: screen, full_hd, uhd, eight_k, vertical or square; everything, no_sky, one_player or build_only\n");
                w.write("photoSize=" + lower(photoSize) + "\n");
                w.write("photoSubject=" + lower(photoSubject) + "\n");
                // The advanced settings are written last, after the ordinary ones, even though
                // load reads them near the top.
                w.write("# Advanced: an x264 CRF to use instead of exportQuality (0 = use exportQuality)\n");
                w.write("exportCrf=" + exportCrf + "\n");
                w.write("# Full path to ffmpeg if it isn't on your PATH. Optional: without it the built-in encoder makes the MP4\n");
                // A Windows path such as C:\tools\ffmpeg.exe is written as C:\\tools\\ffmpeg.exe,
                // and load turns it back into the original path.
                w.write("ffmpeg=" + ffmpeg.replace("\\", "\\\\") + "\n");
            }
        } catch (Exception e) {
            // The failure is only logged; callers get no exception, and the fields keep the values
            // they held.
            Hindsight.LOGGER.warn("Could not write {}", file, e);
        }
    }
}
