/*
 * Lists replay files from three folders, newest first, as a paged column of row buttons, and acts
 * on the one selected. The folders are the recorder's own folder of .hsr files, replay_recordings
 * with .mcpr files, and flashback/replays with .zip files. scan() fills entries when the screen is
 * built and again after a rename or delete. method_25426 lays out every widget from the current
 * fields, and rebuild() clears the widgets and reruns it, so any change of page, selection, delete
 * arming or rename mode goes through rebuild(). updateButtons() then enables each action by the
 * selected entry's source and problem, while a static status message stays visible until its tick
 * counter reaches zero.
 */
package com.ralnobex.hindsight.client.replay;

import com.google.gson.JsonObject;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Flashback;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;
import com.ralnobex.hindsight.core.replay.Recording;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class ReplayListScreen extends class_437 {
	/**
	 * Where a replay was found; it decides which actions updateButtons allows and how renameReplay
	 * renames the replay.
	 */
	public enum Source {
		HINDSIGHT, REPLAYMOD, FLASHBACK
	}

	/**
	 * One scanned file. date is in epoch milliseconds and is 0 when unknown. durationMs is in
	 * milliseconds. problem is null when the replay can be played, otherwise a short reason that
	 * is shown in the row and disables watching and Flashback export.
	 */
	record Entry(Path path, Source source, String name, long date, int durationMs, long size, 
				 String version, String problem) {
	}

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm")
			.withZone(ZoneId.systemDefault());

	/**
	 * Static, so the message and its countdown are shared by every instance of this screen rather
	 * than reset when a new one is built.
	 */
	private static class_2561 status = class_2561.method_43473();
	private static int statusTicks;

	private final class_437 parent;
	private final List<Entry> entries = new ArrayList<>();
	private int page;
	/**
	 * Index into entries, or -1 for none. scan() reorders entries, so the code resets or reselects
	 * this index after every scan.
	 */
	private int selected = -1;
	/**
	 * Set by the first delete click and cleared by the second click or by picking a row, so
	 * deleting takes two clicks on the same entry.
	 */
	private boolean deleteArmed;
	private boolean renaming;
	private class_4185 watch;
	private class_4185 delete;
	private class_4185 toFlashback;
	private class_4185 toReplayMod;
	private class_4185 rename;
	private class_342 nameBox;

	public ReplayListScreen(class_437 parent) {
		super(class_2561.method_43471("hindsight.replays.title"));
		this.parent = parent;
		// Scanned here rather than in method_25426, so paging or selecting, which rebuild the
		// widgets, doesn't reread every file.
		scan();
	}

	public static void status(class_2561 message) {
		ReplayListScreen.status = message;
		// 200 ticks is ten seconds at the game's twenty ticks per second.
		statusTicks = 200;
	}

	private void scan() {
		entries.clear();
		Path game = class_310.method_1551().field_1697.toPath();
		add(SessionRecorder.folder(), Source.HINDSIGHT, ".hsr");
		add(game.resolve("replay_recordings"), Source.REPLAYMOD, ".mcpr");
		add(game.resolve("flashback").resolve("replays"), Source.FLASHBACK, ".zip");
		// Newest first; unreadable files carry date 0 and so sink to the end of the list.
		entries.sort(Comparator.comparingLong(Entry::date).reversed());
	}

	/**
	 * Adds one entry for each regular file in folder whose name ends in ext. A missing folder adds
	 * nothing, and a listing error ends this folder without a message.
	 */
	private void add(Path folder, Source source, String ext) {
		if (!Files.isDirectory(folder)) {
			return;
		}
		try (Stream<Path> files = Files.list(folder)) {
			for (Path p : files.toList()) {
				if (!p.getFileName().toString().endsWith(ext) || !Files.isRegularFile(p)) {
					continue;
				}
				String base = p.getFileName().toString();
				// Cuts the extension off, so "duel.hsr" with ".hsr" gives "duel".
				base = base.substring(0, base.length() - ext.length());
				long size = Files.size(p);
				try {
					if (source == Source.FLASHBACK) {
						try (Flashback.Archive archive = new Flashback.Archive(p)) {
							int protocol = archive.integer("protocol_version");
							String version = archive.string("version_string");
							// A protocol of 0 is accepted as unknown. Any other protocol that
							// differs from class_155.method_31372() sets the problem to the
							// recorded version string, which disables watching.
							String problem = (protocol == 0 || protocol == class_155.method_31372()) ? null
									: "Minecraft " + version;
							String name = archive.string("name") != null ? archive.string("name") : base;
							entries.add(new Entry(p, source, name, Files.getLastModifiedTime(p).toMillis(),
									archive.totalTicks() * 50, size, version, problem));
						}
					} else {
						// Hindsight and ReplayMod files share the Recording reader. Their date
						// comes from the recording, not from the file's modification time as for
						// Flashback.
						try (Recording recording = Recording.open(p)) {
							entries.add(new Entry(p, source, base, recording.date, recording.duration, size,
									recording.minecraft, ReplayViewer.problem(recording)));
						}
					}
				} catch (Exception e) {
					// A file that fails to open is still listed, so it can be seen and, if it is
					// an own recording, deleted. updateButtons checks for the "unreadable" text to
					// block renaming.
					entries.add(new Entry(p, source, base, 0, 0, size, "?", "unreadable"));
				}
			}
		} catch (IOException ignored) {
		}
	}

	private int rows() {
		// The height less 120 pixels, in 22-pixel row steps, with a minimum of 3; a height of 340
		// gives 10 rows.
		return Math.max(3, (field_22790 - 120) / 22);
	}

	@Override
	protected void method_25426() {
		int rows = rows();
		// With no entries, (0 - 1) / rows is 0 under Java integer division, so the page stays 0.
		// With 25 entries and 10 rows, the last page is 2.
		page = Math.max(0, Math.min(page, (entries.size() - 1) / rows));

		int w = Math.min(420, field_22789 - 20);
		int x = (field_22789 - w) / 2;
		int y = 32;
		for (int i = 0; i < rows; i++) {
			int index = page * rows + i;
			if (index >= entries.size()) {
				break;
			}
			Entry e = entries.get(index);
			// Each row's lambda captures its own index; clicking a row selects it and disarms
			// delete.
			class_4185 button = class_4185.method_46430(label(e, index == selected), btn -> {
				selected = index;
				deleteArmed = false;
				rebuild();
			}).method_46434(x, y + i * 22, w, 20).method_46431();
			method_37063(button);
		}

		int by = field_22790 - 52;
		// Five action buttons share the width with four 3-pixel gaps. With w at 420, bw is 81 and
		// delete takes the rest, 84, so integer-division leftovers land on delete.
		int bw = (w - 12) / 5;
		watch = method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.replays.watch"), b -> watch())
				.method_46434(x, by, bw, 20).method_46431());
		rename = method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.replays.rename"),
				b -> { renaming = true; rebuild(); })
				.method_46434(x + bw + 3, by, bw, 20).method_46431());
		toFlashback = method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.editor.flashback"),
				b -> exportFlashback())
				.method_46434(x + 2 * (bw + 3), by, bw, 20).method_46431());
		toReplayMod = method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.editor.replaymod"),
				b -> copyReplayMod())
				.method_46434(x + 3 * (bw + 3), by, bw, 20).method_46431());
		delete = method_37063(class_4185.method_46430(class_2561.method_43471(
				deleteArmed ? "hindsight.replays.delete_confirm" : "hindsight.replays.delete"), b -> delete())
				.method_46434(x + 4 * (bw + 3), by, w - 4 * (bw + 3), 20).method_46431());
		// If the selection has gone, renaming stays true but no box is built.
		if (renaming && selectedEntry() != null) {
			int ry = by - 24;
			nameBox = method_37063(new class_342(field_22793, x, ry, w - 126, 20,
					class_2561.method_43471("hindsight.replays.rename")));
			nameBox.method_1880(100);
			nameBox.method_1852(selectedEntry().name());
			method_25395(nameBox);
			method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.replays.rename_save"),
					b -> renameSelected(nameBox.method_1882()))
					.method_46434(x + w - 126 + 3, ry, 60, 20).method_46431());
			method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"),
					b -> { renaming = false; rebuild(); })
					.method_46434(x + w - 60, ry, 60, 20).method_46431());
		}

		by += 24;
		method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> { page = Math.max(0, page - 1); rebuild(); })
				.method_46434(x, by, 20, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
			// Moves forward only while a later page has entries; the back button stops at page 0.
			if ((page + 1) * rows() < entries.size()) {
				page++;
			}
			rebuild();
		}).method_46434(x + 23, by, 20, 20).method_46431());

		int backW = 50;
		int folderW = 76;
		// The two record toggles split what is left after the 46 pixels of paging buttons, the
		// back and folder buttons, and three 3-pixel gaps. With w at 420, each toggle is 119 wide.
		int sw = (w - 46 - backW - folderW - 9) / 2;
		int sx = x + 46;
		// Saves the config at once and rebuilds so the label shows the new state.
		method_37063(class_4185.method_46430(recordLabel("hindsight.replays.record_sp", ClientConfig.recordSingleplayer),
				b -> { ClientConfig.recordSingleplayer = !ClientConfig.recordSingleplayer; ClientConfig.save(); rebuild(); })
				.method_46434(sx, by, sw, 20).method_46431());
		method_37063(class_4185.method_46430(recordLabel("hindsight.replays.record_mp", ClientConfig.recordMultiplayer),
				b -> { ClientConfig.recordMultiplayer = !ClientConfig.recordMultiplayer; ClientConfig.save(); rebuild(); })
				.method_46434(sx + sw + 3, by, sw, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.replays.folder"),
				b -> McClient.openFolder(SessionRecorder.folder()))
				.method_46434(sx + 2 * (sw + 3), by, folderW, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), b -> method_25419())
				.method_46434(x + w - backW, by, backW, 20).method_46431());
		method_37063(class_4185.method_46430(
						class_2561.method_43469("hindsight.queue.open", ExportQueue.jobs().size()),
						b -> McClient.setScreen(new ExportQueueScreen(this)))
				.method_46434(field_22789 - 96, 6, 90, 20).method_46431());
		// Must run after the action buttons are assigned, because it sets their active state and
		// the watch label.
		updateButtons();
	}

	/** Selects the replay stored at {@code file} and turns to the page that shows it. */
	public void select(Path file) {
		// Matches on the whole path. When nothing matches, selected and page keep their values.
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).path().equals(file)) {
				selected = i;
				page = i / rows();
			}
		}
		rebuild();
	}

	private void rebuild() {
		method_37067();
		method_25426();
	}

	private void updateButtons() {
		Entry e = selectedEntry();
		// Flashback entries reuse the watch button as import, and an entry with any problem can't
		// be watched.
		watch.field_22763 = e != null && e.problem() == null;
		watch.method_25355(class_2561.method_43471(
				e != null && e.source() == Source.FLASHBACK ? "hindsight.replays.import" : "hindsight.replays.watch"));
		// Only own recordings can be deleted or copied to ReplayMod. Rename stays open to other
		// sources unless the file is unreadable.
		delete.field_22763 = e != null && e.source() == Source.HINDSIGHT;
		rename.field_22763 = e != null && !"unreadable".equals(e.problem());
		toFlashback.field_22763 = e != null && e.source() != Source.FLASHBACK && e.problem() == null;
		toReplayMod.field_22763 = e != null && e.source() == Source.HINDSIGHT;
	}

	private static class_2561 recordLabel(String key, boolean on) {
		return class_2561.method_43469(key, class_2561.method_43471(on ? "options.on" : "options.off"));
	}

	private Entry selectedEntry() {
		return selected >= 0 && selected < entries.size() ? entries.get(selected) : null;
	}

	private class_2561 label(Entry e, boolean sel) {
		String time = ReplayHud.time(e.durationMs());
		String when = e.date() > 0 ? DATE.format(Instant.ofEpochMilli(e.date())) : "";
		String from = switch (e.source()) {
			case HINDSIGHT -> "";
			case REPLAYMOD -> "  [ReplayMod]";
			case FLASHBACK -> "  [Flashback]";
		};
		String text = (sel ? "> " : "") + e.name() + "   " + time + "   " + when + from
				+ (e.problem() != null ? "   (" + e.problem() + ")" : "");
		// Allows six pixels per character, so at the full 420 width, text longer than 70
		// characters is cut to 69 plus an ellipsis.
		int max = Math.min(420, field_22789 - 20) / 6;
		if (text.length() > max) {
			text = text.substring(0, max - 1) + "…";
		}
		return class_2561.method_43470(text);
	}

	private void watch() {
		Entry e = selectedEntry();
		if (e == null) {
			return;
		}
		// Flashback archives go to ReplayConvert for import rather than being opened directly.
		if (e.source() == Source.FLASHBACK) {
			ReplayConvert.importAndWatch(e.path(), this);
			return;
		}
		try {
			ReplayViewer.open(e.path(), this);
		} catch (IOException ex) {
			status(class_2561.method_43470(ex.getMessage()));
		}
	}

	/** Starts a background export of the selected replay to Flashback. */
	private void exportFlashback() {
		Entry e = selectedEntry();
		if (e == null) {
			return;
		}
		// The recording is opened only to read its current camera timeline and markers; the
		// background export returns the message shown as status.
		try (Recording recording = Recording.open(e.path())) {
			CameraPath.Timelines timelines = recording.timelines();
			List<Markers.Marker> markers = recording.markers();
			status(ReplayConvert.toFlashbackInBackground(e.path(), timelines.current(), markers));
		} catch (Exception ex) {
			// String.valueOf turns a null exception message into "null" instead of failing.
			status(class_2561.method_43470(String.valueOf(ex.getMessage())));
		}
	}

	private void copyReplayMod() {
		Entry e = selectedEntry();
		if (e == null) {
			return;
		}
		try (Recording recording = Recording.open(e.path())) {
			CameraPath.Timelines timelines = recording.timelines();
			List<Markers.Marker> markers = recording.markers();
			recording.close();
			// Unlike the Flashback export, this passes every timeline, not just the current one.
			status(ReplayConvert.copyToReplayMod(e.path(), timelines, markers));
		} catch (Exception ex) {
			status(class_2561.method_43470(String.valueOf(ex.getMessage())));
		}
	}

	private void renameSelected(String wanted) {
		Entry e = selectedEntry();
		renaming = false;
		// Blank text, or the current name once stripped, only closes the box.
		if (e == null || wanted.isBlank() || wanted.strip().equals(e.name())) {
			rebuild();
			return;
		}
		// keep stays the old path when the name is taken or renaming fails, so the same replay is
		// reselected either way.
		Path keep = e.path();
		try {
			Path renamed = renameReplay(e.path(), e.source(), wanted);
			if (renamed == null) {
				status(class_2561.method_43469("hindsight.replays.rename_taken", wanted.strip()));
			} else {
				keep = renamed;
				status(class_2561.method_43469("hindsight.replays.renamed", wanted.strip()));
			}
		} catch (Exception ex) {
			status(class_2561.method_43470(String.valueOf(ex.getMessage())));
		}
		// Rescanning reorders entries, so the old index is dropped and the replay is found again
		// by path. select() also rebuilds the widgets.
		scan();
		selected = -1;
		select(keep);
	}

	/**
	 * Renames a replay: Flashback archives get the new name written into their
	 * metadata, other replays have their file renamed. Characters not allowed in
	 * file names are replaced with underscores. Returns the replay's path afterwards,
	 * or {@code null} when another file already has that name.
	 */
	public static Path renameReplay(Path path, Source source, String wanted) throws IOException {
		// Each of \ / : * ? " < > | becomes an underscore, so "a/b?" gives "a_b_".
		String clean = wanted.strip().replaceAll("[\\\\/:*?\"<>|]", "_");
		// Replacing never shortens the text, so this is reached only for blank input, and the
		// replay is left alone.
		if (clean.isEmpty()) {
			return path;
		}
		if (source == Source.FLASHBACK) {
			JsonObject meta;
			// The archive is closed before Hsr.update writes the new metadata.json back into the
			// same file.
			try (Flashback.Archive archive = new Flashback.Archive(path)) {
				meta = archive.meta.deepCopy();
			}
			meta.addProperty("name", clean);
			Hsr.update(path, Map.of("metadata.json", meta.toString().getBytes(StandardCharsets.UTF_8)));
			return path;
		}
		String ext = source == Source.HINDSIGHT ? ".hsr" : ".mcpr";
		Path target = path.resolveSibling(clean + ext);
		// A target that is the same file as path, such as a name differing only in letter case on
		// a file system that ignores case, is still moved onto.
		if (Files.exists(target) && !Files.isSameFile(path, target)) {
			return null;
		}
		Files.move(path, target, StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	private void delete() {
		Entry e = selectedEntry();
		if (e == null || e.source() != Source.HINDSIGHT) {
			return;
		}
		if (!deleteArmed) {
			deleteArmed = true;
			rebuild();
			return;
		}
		deleteArmed = false;
		try {
			// A file that is already gone is not treated as an error.
			Files.deleteIfExists(e.path());
			status(class_2561.method_43469("hindsight.replays.deleted", e.name()));
		} catch (IOException ex) {
			status(class_2561.method_43470(ex.getMessage()));
		}
		// The list is rescanned and the selection cleared even after a failed delete.
		selected = -1;
		scan();
		rebuild();
	}

	@Override
	public void method_25393() {
		if (statusTicks > 0) {
			statusTicks--;
		}
	}

	@Override
	public void method_25419() {
		McClient.setScreen(parent);
	}

	private void draw(Gfx g) {
		// Fills the whole screen with a translucent dark colour, then draws the title, an
		// empty-list hint, and the status line just above the action row.
		g.fill(0, 0, field_22789, field_22790, 0xC0101010);
		g.centered(field_22793, field_22785.getString(), field_22789 / 2, 12, 0xFFFFFFFF);
		if (entries.isEmpty()) {
			g.centered(field_22793, class_2561.method_43471("hindsight.replays.empty").getString(),
					field_22789 / 2, field_22790 / 2 - 20, 0xFFB0B0B0);
		}
		if (statusTicks > 0) {
			g.centered(field_22793, status.getString(), field_22789 / 2, field_22790 - 66, 0xFFFFD27A);
		}
	}

	@Override
	public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
		draw(new Gfx(g));
	}
}
