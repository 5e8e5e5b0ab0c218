package com.ralnobex.hindsight.client.replay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.ClientConfig;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;

/**
 * Named export settings, kept in the game's config folder.
 */
public final class ExportPresets {

	/** One saved bundle: a name, the export settings behind it, and the timelapse overlay choice. */
	public record Preset(String name, ExportQueue.Settings settings, boolean overlay) {}

	/**
	 * Pretty-printed, so the file can be edited by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** In display order; null until first loaded. */
	private static List<Preset> presets;

	private ExportPresets() {}

	public static synchronized List<Preset> all() {
		if (presets == null) load();
		// An unmodifiable copy; changes go only through saveCurrent and delete.
		return List.copyOf(presets);
	}

	public static synchronized Preset find(String name) {
		// Names are compared ignoring case, and the first match wins.
		for (Preset p : all()) if (p.name().equalsIgnoreCase(name)) return p;
		return null;
	}

	/** The preset matching the current settings, if any. */
	public static Preset current() {
		ExportQueue.Settings now = ExportQueue.Settings.now();
		// The overlay choice must match too. The first match in display order is returned.
		for (Preset p : all()) if (p.settings().equals(now) && p.overlay() == ClientConfig.timelapseOverlay) return p;
		return null;
	}

	/** Apply a preset's settings and save the config. */
	public static void apply(Preset preset) {
		preset.settings().apply();
		ClientConfig.timelapseOverlay = preset.overlay();
		ClientConfig.save();
	}

	/** Capture the current settings under a name, replacing any preset of that name. */
	public static synchronized void saveCurrent(String name) {
		// Loads the list first, so presets is non-null below.
		all();
		// A replaced preset is added again at the end, so it moves to the end of the display
		// order.
		presets.removeIf(p -> p.name().equalsIgnoreCase(name));
		presets.add(new Preset(name.strip(), ExportQueue.Settings.now(), ClientConfig.timelapseOverlay));
		save();
	}

	public static synchronized boolean delete(String name) {
		all();
		boolean removed = presets.removeIf(p -> p.name().equalsIgnoreCase(name));
		if (removed) save();
		return removed;
	}

	/** Forget the loaded presets; the next call reads the file again. */
	public static synchronized void reload() {
		// Nothing is lost: every change has already been saved.
		presets = null;
	}

	private static Path file() {
		return class_310.method_1551().field_1697.toPath().resolve("config").resolve("hindsight-presets.json");
	}

	private static void load() {
		// When reading fails part way, the presets read so far stay (possibly none), and an entry
		// that can't be read is skipped. The file is then copied aside, since it is rewritten on
		// the next saveCurrent or delete.
		presets = new ArrayList<>();
		Path file = file();
		if (!Files.exists(file)) {
			// No file yet: write the starter presets.
			presets.addAll(starters());
			save();
			return;
		}
		boolean intact = true;
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
				try {
					Preset p = fromJson(e.getAsJsonObject());
					// Entries without a usable name are skipped.
					if (p != null) presets.add(p);
				} catch (RuntimeException ex) {
					intact = false;
					Hindsight.LOGGER.warn("Skipping an unreadable entry in {}", file, ex);
				}
			}
		} catch (Exception e) {
			intact = false;
			Hindsight.LOGGER.warn("Couldn't read {}", file, e);
		}
		if (!intact) keepCopy(file);
	}

	private static void keepCopy(Path file) {
		try {
			Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Hindsight.LOGGER.warn("Couldn't copy {}", file, e);
		}
	}

	private static void save() {
		JsonArray array = new JsonArray();
		for (Preset p : presets) array.add(toJson(p));
		try {
			// The config folder is created if absent.
			Files.createDirectories(file().getParent());
			try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
				GSON.toJson(array, w);
			}
		} catch (IOException e) {
			Hindsight.LOGGER.warn("Couldn't write {}", file(), e);
		}
	}

	/** The presets a fresh install starts with. */
	private static List<Preset> starters() {
		// The base for every starter. The others change only size, fps, format and sound.
		ExportQueue.Settings video = new ExportQueue.Settings(ExportSettings.Size.FULL_HD, 60, ExportSettings.Quality.HIGH, ExportSettings.Format.MP4, ExportSettings.Projection.NORMAL, ExportSettings.Background.NORMAL, true, false, true, ExportSettings.MotionBlur.OFF, ExportSettings.Encoder.AUTO, false);
		return List.of(
			new Preset("YouTube 1080p", video, true),
			new Preset("Shorts", with(video, ExportSettings.Size.VERTICAL, 30, ExportSettings.Format.MP4, true), true),
			new Preset("Discord GIF", with(video, ExportSettings.Size.SMALL, 12, ExportSettings.Format.GIF, false), true),
			new Preset("4K master", with(video, ExportSettings.Size.UHD, 60, ExportSettings.Format.MP4, true), true));
	}

	private static ExportQueue.Settings with(ExportQueue.Settings s, ExportSettings.Size size, int fps, ExportSettings.Format format, boolean sound) {
		return new ExportQueue.Settings(size, fps, s.quality(), format, s.projection(), s.background(), sound, s.voiceTracks(), s.subtitles(), s.blur(), s.encoder(), s.captions());
	}

	/** Every field is written, so the file can be read and edited by hand. */
	private static JsonObject toJson(Preset p) {
		JsonObject o = new JsonObject();
		ExportQueue.Settings s = p.settings();
		o.addProperty("name", p.name());
		// Enum names are lower-cased with Locale.ROOT, so the output does not depend on the user's
		// locale.
		o.addProperty("size", s.size().name().toLowerCase(Locale.ROOT));
		o.addProperty("fps", s.fps());
		o.addProperty("quality", s.quality().name().toLowerCase(Locale.ROOT));
		o.addProperty("format", s.format().name().toLowerCase(Locale.ROOT));
		o.addProperty("projection", s.projection().name().toLowerCase(Locale.ROOT));
		o.addProperty("background", s.background().name().toLowerCase(Locale.ROOT));
		o.addProperty("sound", s.sound());
		o.addProperty("voiceTracks", s.voiceTracks());
		o.addProperty("subtitles", s.subtitles());
		o.addProperty("blur", s.blur().name().toLowerCase(Locale.ROOT));
		o.addProperty("encoder", s.encoder().name().toLowerCase(Locale.ROOT));
		o.addProperty("captions", s.captions());
		o.addProperty("timelapseOverlay", p.overlay());
		return o;
	}

	private static Preset fromJson(JsonObject o) {
		// A missing or blank name drops the entry.
		if (!o.has("name") || o.get("name").getAsString().isBlank()) return null;
		// A field the file does not have takes its default.
		ExportQueue.Settings s = new ExportQueue.Settings(
			ExportSettings.parse(ExportSettings.Size.class, text(o, "size", "full_hd"), ExportSettings.Size.FULL_HD),
			o.has("fps") ? Math.max(1, Math.min(240, o.get("fps").getAsInt())) : 60,
			ExportSettings.parse(ExportSettings.Quality.class, text(o, "quality", "high"), ExportSettings.Quality.HIGH),
			ExportSettings.parse(ExportSettings.Format.class, text(o, "format", "mp4"), ExportSettings.Format.MP4),
			ExportSettings.parse(ExportSettings.Projection.class, text(o, "projection", "normal"), ExportSettings.Projection.NORMAL),
			ExportSettings.parse(ExportSettings.Background.class, text(o, "background", "normal"), ExportSettings.Background.NORMAL),
			!o.has("sound") || o.get("sound").getAsBoolean(),
			o.has("voiceTracks") && o.get("voiceTracks").getAsBoolean(),
			!o.has("subtitles") || o.get("subtitles").getAsBoolean(),
			ExportSettings.parse(ExportSettings.MotionBlur.class, text(o, "blur", "off"), ExportSettings.MotionBlur.OFF),
			ExportSettings.parse(ExportSettings.Encoder.class, text(o, "encoder", "auto"), ExportSettings.Encoder.AUTO),
			o.has("captions") && o.get("captions").getAsBoolean());
		// The overlay defaults to on when absent.
		return new Preset(o.get("name").getAsString().strip(), s, !o.has("timelapseOverlay") || o.get("timelapseOverlay").getAsBoolean());
	}

	/**
	 * A present key must hold a string; the fallback applies only when the key is absent.
	 */
	private static String text(JsonObject o, String key, String fallback) {
		return o.has(key) ? o.get(key).getAsString() : fallback;
	}
}
