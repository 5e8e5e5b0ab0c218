/*
 * Builds a replay editing panel: a timeline slider above five weighted rows of buttons, whose
 * handlers read and edit the viewer's CameraPath and its edit* values (FOV, roll, follow target).
 * Each edit updates the viewer's current edit value and, when a keyframe is selected, that key
 * too, then calls markDirty. Selecting a key seeks the replay and parks the key's pose in
 * placeLater, which the per-tick method places only after seeking and loading finish. Slider drags
 * wait in pendingSeek until the slider has been still for three ticks. Messages go through say and
 * show on the status line for 100 ticks.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Markers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_3959;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_742;

/**
 * Replay editor: seek through the replay, set up camera keyframes (FOV, roll,
 * follow target, shake, interpolation), and preview or export the camera path.
 */
public final class ReplayEditorScreen extends class_437 {
	/**
	 * Source of the path, clock, markers and edit state; every handler reads or changes the replay
	 * through it.
	 */
	private final ReplayViewer viewer;
	/**
	 * Filled by layout and emptied at the start of each rebuild, so it holds only the current
	 * layout's buttons.
	 */
	private final List<class_4185> buttons = new ArrayList<>();
	private TimeSlider slider;
	/**
	 * Kept so their labels can be refreshed when the state they show changes.
	 */
	private class_4185 playButton, speedButton, interpButton, previewButton;
	private class_4185 fovButton, rollButton, followButton, recordButton, shakeButton, guidesButton;

	/**
	 * Index into path.camera, or -1 for none; select wraps it into range and deleteSelected clamps
	 * it after a removal.
	 */
	private int selected = -1; 
	private class_2561 status = class_2561.method_43473();
	/**
	 * Counts down once per tick; the status line is drawn only while it is positive.
	 */
	private int statusTicks;
	/**
	 * Pose waiting to be placed once the replay has finished seeking and loading; null when
	 * nothing is waiting.
	 */
	private CameraPath.Pose placeLater; 

	public ReplayEditorScreen(ReplayViewer viewer) {
		super(class_2561.method_43471("hindsight.editor.title"));
		this.viewer = viewer;
	}

	private static final int GAP = 3;

	/**
	 * Y of a button row counted up from the bottom: row 0 sits 24 px above the bottom edge and
	 * each higher row is 22 px further up, so with field_22790 at 240, row(0) is 216 and row(5) is
	 * 106.
	 */
	private int row(int fromBottom) {
		return field_22790 - 24 - 22 * fromBottom;
	}

	@Override
	protected void method_25426() {
		// Emptied before rebuilding so buttons does not keep widgets from an earlier layout.
		buttons.clear();

		// Top: the timeline (full width, click or drag to seek).
		slider = method_37063(new TimeSlider(6, row(5), field_22789 - 12));

		// Five rows of weighted buttons below the timeline.
		recordButton = class_4185.method_46430(recordLabel(), b -> toggleRecording()).method_46431();
		shakeButton = class_4185.method_46430(shakeLabel(), b -> cycleShake()).method_46431();
		// Flips the config flag, saves it right away and relabels the pressed button through b.
		guidesButton = class_4185.method_46430(guidesLabel(), b -> {
			ClientConfig.framingGuides = !ClientConfig.framingGuides;
			ClientConfig.save();
			b.method_25355(guidesLabel());
		}).method_46431();
		// Seven buttons whose weights sum to 39; the last one, guides, takes whatever width is
		// left.
		layout(row(4), new int[]{8, 3, 8, 3, 5, 6, 6},
				recordButton,
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.orbit"),
						b -> addOrbit()).method_46431(),
				shakeButton,
				class_4185.method_46430(class_2561.method_43471("hindsight.shots.button"),
						b -> McClient.setScreen(new ShotsScreen(this, viewer))).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.reel.button"),
						b -> McClient.setScreen(new HighlightReelScreen(this, viewer))).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.views.button"),
						b -> McClient.setScreen(new SyncedViewsScreen(this, viewer))).method_46431(),
				guidesButton);
		playButton = class_4185.method_46430(playLabel(), b -> viewer.togglePause()).method_46431();
		speedButton = class_4185.method_46430(speedLabel(), b -> {
			// Holding shift steps the speed down, otherwise it steps up.
			if (hasShift()) viewer.slower();
			else viewer.faster();
		}).method_46431();
		layout(row(3), new int[]{2, 3, 2, 5, 4, 4, 4},
				class_4185.method_46430(class_2561.method_43470("-5s"), b -> viewer.skip(-5000)).method_46431(),
				playButton,
				class_4185.method_46430(class_2561.method_43470("+5s"), b -> viewer.skip(5000)).method_46431(),
				speedButton,
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.marker"),
						b -> {
							// Adds a marker with no name; jumpMarker shows unnamed markers by
							// their time instead.
							viewer.addMarker(null);
							say(class_2561.method_43471("hindsight.replay.marked"));
						}).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.prev_marker"),
						b -> jumpMarker(-1)).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.next_marker"),
						b -> jumpMarker(1)).method_46431());
		// Clicking the FOV label resets it to NaN, which means the game's own FOV (see fovNow and
		// fovLabel).
		fovButton = class_4185.method_46430(fovLabel(), b -> setFov(Float.NaN)).method_46431();
		// Clicking the roll label resets roll to 0.
		rollButton = class_4185.method_46430(rollLabel(), b -> setRoll(0)).method_46431();
		followButton = class_4185.method_46430(followLabel(), b -> cycleFollow()).method_46431();
		// The -/+ buttons step FOV by 5 from fovNow, so the first press from game FOV starts at
		// the game's value.
		layout(row(2), new int[]{1, 5, 1, 1, 4, 1, 10},
				class_4185.method_46430(class_2561.method_43470("-"), b -> setFov(fovNow() - 5)).method_46431(),
				fovButton,
				class_4185.method_46430(class_2561.method_43470("+"), b -> setFov(fovNow() + 5)).method_46431(),
				class_4185.method_46430(class_2561.method_43470("<"), b -> setRoll(viewer.editRoll - 5)).method_46431(),
				rollButton,
				class_4185.method_46430(class_2561.method_43470(">"), b -> setRoll(viewer.editRoll + 5)).method_46431(),
				followButton);
		interpButton = class_4185.method_46430(interpLabel(), b -> cycleInterp()).method_46431();
		previewButton = class_4185.method_46430(previewLabel(), b -> togglePreview()).method_46431();
		// Faster multiplies the gap before the selected key by 0.8 and slower by 1.25.
		layout(row(1), new int[]{6, 2, 2, 2, 4, 4, 7, 4, 4},
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.add_key"),
						b -> addKeyframe()).method_46431(),
				class_4185.method_46430(class_2561.method_43470("<"), b -> select(selected - 1)).method_46431(),
				class_4185.method_46430(class_2561.method_43470(">"), b -> select(selected + 1)).method_46431(),
				class_4185.method_46430(class_2561.method_43470("x"), b -> deleteSelected()).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.faster"),
						b -> stretch(0.8)).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.slower"),
						b -> stretch(1.25)).method_46431(),
				interpButton,
				previewButton,
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.clear"),
						b -> clearPath()).method_46431());
		// The export settings screen receives this::export as its callback.
		layout(row(0), new int[]{7, 8, 4, 2, 3, 7},
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.export"),
						b -> export()).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.export.settings"),
						b -> McClient.setScreen(new ExportSettingsScreen(this, this::export, viewer))).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.visuals.title"),
						b -> McClient.setScreen(new VisualsScreen(this))).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.file.button"),
						b -> McClient.setScreen(new ReplayFileScreen(this, viewer))).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.photo.button"),
						b -> McClient.setScreen(new PhotoScreen(this,
								ReplayHud.photoName(viewer)))).method_46431(),
				class_4185.method_46430(class_2561.method_43471("hindsight.editor.leave"),
						b -> viewer.close(true)).method_46431());
	}

	/** Lay a row of buttons out by weight so they fill the screen width with a
	 *  uniform gap; the last button takes whatever width remains. */
	private void layout(int y, int[] weights, class_4185... row) {
		// Worked example: width 400 with seven buttons whose weights sum to 39 gives avail = 400 -
		// 12 - 18 = 370, and the first button, weight 8, gets 370 * 8 / 39 = 75.
		int total = 0;
		for (int w : weights) total += w;
		int avail = field_22789 - 12 - GAP * (row.length - 1);
		int x = 6;
		for (int i = 0; i < row.length; i++) {
			// Integer division loses a few pixels per button; giving the remainder to the last
			// button keeps the right edge exactly 6 px in.
			int w = i == row.length - 1 ? (field_22789 - 6) - x : avail * weights[i] / total;
			row[i].method_46421(x);
			row[i].method_46419(y);
			row[i].method_25358(w);
			// Each button is registered with method_37063 and also kept in buttons.
			method_37063(row[i]);
			buttons.add(row[i]);
			x += w + GAP;
		}
	}

	// --- keyframes ----------------------------------------------------------

	private CameraPath path() {
		return viewer.path();
	}

	/** New keyframe at the current moment and angle. Its video time continues
	 *  from the last time key at replay rate, or one second after it when the
	 *  replay clock hasn't moved past that key. */
	private void addKeyframe() {
		// Example: if the last time key is at replay 10000 and video 4000, a clock of 13000 gives
		// video 7000, while a clock of 9000 gives 5000.
		CameraPath path = path();
		int replay = viewer.clock();
		long video;
		if (path.time.isEmpty()) {
			video = 0;
		} else {
			CameraPath.TimeKey last = path.time.getLast();
			video = replay <= last.replay ? last.video + 1000
					: last.video + (replay - last.replay);
		}

		// Reuse the video time of a single time key already at this replay
		// moment; with several there, append past the end instead.
		CameraPath.TimeKey same = null;
		int matches = 0;
		for (CameraPath.TimeKey k : path.time) {
			if (k.replay != replay) continue;
			same = k;
			matches++;
		}
		if (same != null && matches == 1) {
			video = same.video;
		} else if (matches > 1) {
			video = path.length() + 1000;
		}
		CameraPath.Pose pose = viewer.cameraPose();
		// A time key and a camera key are written at the same video time.
		path.putTime(video, replay);
		CameraPath.CamKey k = path.putCamera(video, pose.x(), pose.y(), pose.z(),
				pose.yaw(), pose.pitch());
		k.spectate = pose.spectate();
		k.roll = viewer.editRoll;
		k.fov = viewer.editFov;
		// dayTime is -1 when Visuals.time is 0; otherwise it is looked up in Visuals.TIMES.
		k.dayTime = Visuals.time != 0 ? Visuals.TIMES[Visuals.time] : -1;
		// Must run after putCamera because it measures from k.x, k.y and k.z; when a target is
		// found it also overwrites the spectate value set above with -1.
		follow(k, viewer.editFollow, viewer.editFollowRelative);
		viewer.markDirty();
		// The new key's index is found by search rather than assumed to be the last one.
		selected = path.camera.indexOf(k);
		say(class_2561.method_43469("hindsight.editor.added", path.camera.size(),
				ReplayHud.time((int) path.length())));
	}

	private void select(int index) {
		CameraPath path = path();
		if (path.camera.isEmpty()) {
			selected = -1;
			return;
		}
		// floorMod wraps in both directions: with 5 keys, -1 becomes 4 and 5 becomes 0.
		selected = Math.floorMod(index, path.camera.size());
		CameraPath.CamKey k = path.camera.get(selected);
		// A negative replay time skips the seek.
		int replay = path.replayAt(k.video);
		if (replay >= 0) viewer.seek(replay);
		// Pausing keeps the replay at the key's moment while it is being edited.
		viewer.setPaused(true);
		CameraPath.Pose pose = path.cameraAt(k.video);
		// The pose is held until the tick loop sees the seek and load finish. A seek back closes
		// the editor, so the viewer puts the camera there once its world is rebuilt.
		if (pose != null) placeLater = pose; 
		// restoreCamera is only replaced when it is already set; a null value is left as it is.
		if (pose != null && viewer.restoreCamera != null) viewer.restoreCamera = pose;
		viewer.editFov = k.fov;
		viewer.editRoll = k.roll;
		viewer.editFollow = k.follow;
		viewer.editFollowRelative = k.followRelative;
		say(class_2561.method_43469("hindsight.editor.selected", selected + 1,
				path.camera.size(), ReplayHud.time((int) k.video)));
	}

	/** Slider position waiting to be sought to (-1 = none); it is applied once
	 *  the slider has been left alone for a few ticks. */
	private double pendingSeek = -1;
	/**
	 * Ticks since the slider last changed; reset to 0 on each change.
	 */
	private int pendingAge;

	/** First “Clear” press arms it; the second wipes the path. */
	private boolean clearArmed;

	private void deleteSelected() {
		CameraPath path = path();
		// With no key selected or an out-of-range index, nothing is removed.
		if (selected < 0 || selected >= path.camera.size()) return;
		long video = path.camera.get(selected).video;
		path.camera.remove(selected);
		// Removes every time key that shares the deleted camera key's video time.
		path.time.removeIf(k -> k.video == video);
		// Clamps to the new last index, which is -1 when the list is now empty.
		selected = Math.min(selected, path.camera.size() - 1);
		viewer.markDirty();
		say(class_2561.method_43471("hindsight.editor.deleted"));
	}

	/** Scale the video gap leading up to the selected keyframe, shifting every
	 *  later key along; a wider gap over the same replay time plays slower. */
	private void stretch(double factor) {
		CameraPath path = path();
		// Key 0 has no gap before it, so a selection at index 1 or later is needed.
		if (selected <= 0 || selected >= path.camera.size()) {
			say(class_2561.method_43471("hindsight.editor.select_first"));
			return;
		}
		long before = path.camera.get(selected - 1).video;
		long at = path.camera.get(selected).video;
		// Example: before 2000, at 5000 and factor 1.25 give a new gap of 3750 and a shift of
		// +750; factor 0.8 gives a gap of 2400 and a shift of -600. The gap never drops below 100
		// ms.
		long newGap = Math.max(100, Math.round((at - before) * factor));
		long shift = (before + newGap) - at;
		for (CameraPath.CamKey k : path.camera) if (k.video >= at) k.video += shift;
		for (CameraPath.TimeKey k : path.time) if (k.video >= at) k.video += shift;
		// Time keys strictly between before and at do not move, so a shrinking gap can carry later
		// keys past them; sorting restores video order.
		path.sort();
		viewer.markDirty();

		// Speed is replay milliseconds per video millisecond over the new gap, known only when
		// time keys sit exactly at both ends: replay 3000 over a gap of 3750 shows 0.80x.
		// Otherwise 1 is shown.
		CameraPath.TimeKey startKey = null, endKey = null;
		for (CameraPath.TimeKey k : path.time) {
			if (k.video == before) startKey = k;
			if (k.video == before + newGap) endKey = k;
		}
		double speed = startKey != null && endKey != null
				? (endKey.replay - startKey.replay) / (double) newGap : 1;
		say(class_2561.method_43469("hindsight.editor.speed",
				String.format("%.2fx", speed)));
	}

	// --- per-keyframe details ----------------------------------------------

	private CameraPath.CamKey selectedKey() {
		CameraPath path = path();
		return selected >= 0 && selected < path.camera.size()
				? path.camera.get(selected) : null;
	}

	private float fovNow() {
		// NaN means no override, so the value comes from the game's FOV option.
		if (!Float.isNaN(viewer.editFov)) return viewer.editFov;
		return class_310.method_1551().field_1690.method_41808().method_41753();
	}

	private void setFov(float fov) {
		// NaN is kept as "game FOV"; any other value is clamped to 10–150.
		viewer.editFov = Float.isNaN(fov) ? Float.NaN : Math.max(10, Math.min(150, fov));
		CameraPath.CamKey k = selectedKey();
		if (k != null) {
			k.fov = viewer.editFov;
			viewer.markDirty();
		}
		fovButton.method_25355(fovLabel());
	}

	private void setRoll(float roll) {
		// Roll is clamped to -90–90 degrees.
		viewer.editRoll = Math.max(-90, Math.min(90, roll));
		CameraPath.CamKey k = selectedKey();
		if (k != null) {
			k.roll = viewer.editRoll;
			viewer.markDirty();
		}
		rollButton.method_25355(rollLabel());
	}

	/** Cycle the camera's tie: free, then for each other player in ID order
	 *  following them and then watching them, then free again. */
	private void cycleFollow() {
		class_310 mc = class_310.method_1551();
		List<class_1657> players = new ArrayList<>();
		// Without a world the list stays empty, which makes the cycle land on free.
		if (mc.field_1687 != null) {
			for (class_742 p : mc.field_1687.method_18456()) {
				if (p != mc.field_1724) players.add(p);
			}
		}
		// Sorting by id gives the cycle a fixed order.
		players.sort(Comparator.comparingInt(class_1297::method_5628));

		int next = -1;
		boolean relative = false;
		// Example with players 5 and 9: free (-1) becomes follow 5, follow 5 becomes watch 5,
		// watch 5 becomes follow 9, then watch 9, and watch 9 finds no higher id and returns to
		// free.
		if (viewer.editFollow < 0 || viewer.editFollowRelative
				|| players.stream().noneMatch(p -> p.method_5628() == viewer.editFollow)) {
			for (class_1657 p : players) {
				if (p.method_5628() > viewer.editFollow) {
					next = p.method_5628();
					break;
				}
			}
		} else {
			next = viewer.editFollow;
			relative = true;
		}

		viewer.editFollow = next;
		viewer.editFollowRelative = relative;
		CameraPath.CamKey k = selectedKey();
		if (k != null) {
			follow(k, next, relative);
			viewer.markDirty();
		}
		followButton.method_25355(followLabel());
		// The record and shake labels are refreshed here as well.
		recordButton.method_25355(recordLabel());
		shakeButton.method_25355(shakeLabel());
	}

	/** Tie k to entity id (-1 = free), storing the camera as an offset from the
	 *  target. An unknown or unloaded entity leaves the keyframe free. */
	private void follow(CameraPath.CamKey k, int entity, boolean relative) {
		class_310 mc = class_310.method_1551();
		class_1297 e = entity >= 0 && mc.field_1687 != null
				? mc.field_1687.method_8469(entity) : null;
		if (e == null) {
			k.follow = -1;
			k.followRelative = false;
			return;
		}
		k.follow = entity;
		k.followRelative = relative;
		k.spectate = -1; // following replaces spectating
		// The vertical offset fy always stays in world terms; only the horizontal offset is
		// rotated when relative.
		double dx = k.x - e.method_23317(), dz = k.z - e.method_23321();
		k.fy = k.y - e.method_23318();
		if (relative) {
			// yaw-0 basis: forward (-sin,cos), right (-cos,-sin).
			double yaw = Math.toRadians(e.method_36454());
			double ax = -Math.sin(yaw), az = Math.cos(yaw);
			double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
			// Example: at yaw 0, fx = -dx and fz = dz; at yaw 90, fx = -dz and fz = -dx.
			k.fx = dx * rx + dz * rz; 
			k.fz = dx * ax + dz * az; 
		} else {
			k.fx = dx;
			k.fz = dz;
		}
	}

	private void cycleInterp() {
		CameraPath path = path();
		// Moves to the next interpolation mode, wrapping from the last back to the first.
		path.interp = CameraPath.Interp.values()[(path.interp.ordinal() + 1)
				% CameraPath.Interp.values().length];
		viewer.markDirty();
		interpButton.method_25355(interpLabel());
	}

	private void togglePreview() {
		if (viewer.previewing()) {
			viewer.stopPreview();
		} else if (path().camera.size() + path().time.size() < 2) {
			say(class_2561.method_43471("hindsight.editor.need_two"));
		} else {
			viewer.startPreview(0);
			// Close the editor so the preview can be watched.
			method_25419();
		}
	}

	/** Two-step: the first press arms the confirmation (the status line warns),
	 *  the second wipes the path. */
	private void clearPath() {
		if (!clearArmed) {
			clearArmed = true;
			say(class_2561.method_43471("hindsight.editor.clear_confirm"));
			return;
		}
		// Disarmed again after wiping, so the next clear needs two presses.
		clearArmed = false;
		path().time.clear();
		path().camera.clear();
		selected = -1;
		viewer.markDirty();
		say(class_2561.method_43471("hindsight.editor.cleared"));
	}

	private void jumpMarker(int dir) {
		int now = viewer.clock();
		Markers.Marker best = null;
		// The 500 ms margin skips a marker at the current time: with now at 10000, a forward jump
		// only takes markers after 10500.
		for (Markers.Marker m : viewer.markers) {
			if (dir > 0 && m.time() > now + 500
					&& (best == null || m.time() < best.time())) best = m;
			if (dir < 0 && m.time() < now - 500
					&& (best == null || m.time() > best.time())) best = m;
		}
		if (best != null) {
			viewer.seek(best.time());
			say(best.name() != null && !best.name().isEmpty()
					? class_2561.method_43470(best.name() + " (" + ReplayHud.time(best.time()) + ")")
					: class_2561.method_43469("hindsight.editor.at_marker",
							ReplayHud.time(best.time())));
		}
	}

	private void toggleRecording() {
		if (PathRecorder.recording()) {
			say(PathRecorder.stop());
			recordButton.method_25355(recordLabel());
		} else {
			class_2561 started = PathRecorder.start(viewer);
			// Close the editor while the path is being recorded.
			method_25419();
			// Reported in chat because the status line is gone once the screen is closed.
			McClient.chat(started);
		}
	}

	private void addOrbit() {
		say(orbit(viewer));
	}

	/** Walk the ray on from the hit point through solid blocks and return the
	 *  midpoint between the hit and the last solid point found, so the orbit
	 *  centers inside the object rather than on its surface. */
	private static class_243 throughTo(class_638 level, class_243 hit, class_243 look) {
		// Steps 0.5 blocks at a time, up to 48 blocks. A run of more than 12 empty samples ends
		// the walk, and so does a run of more than 6 solid samples. far ends at the last solid
		// sample seen.
		class_243 far = hit;
		int air = 0, solid = 0;
		for (double d = 0.5; d <= 48; d += 0.5) {
			class_243 p = hit.method_1019(look.method_1021(d));
			class_2338 bp = class_2338.method_49638(p);
			if (level.method_8320(bp).method_26220(level, bp).method_1110()) {
				solid = 0;
				if (++air > 12) break;
			} else {
				air = 0;
				if (++solid > 6) break;
				far = p;
			}
		}
		// Returns (hit + far) / 2.
		return hit.method_1019(far).method_1021(0.5);
	}

	/** Duration of one orbit in video milliseconds. */
	private static final int ORBIT_MS = 24000;

	/** Append a full circle of camera keyframes around the player in view, or
	 *  else around the point the camera looks at. */
	public static class_2561 orbit(ReplayViewer viewer) {
		class_310 mc = class_310.method_1551();
		CameraPath.Pose cam = viewer.cameraPose();
		// Refuses while spectating or when there is no world.
		if (cam.spectate() >= 0 || mc.field_1687 == null) return class_2561.method_43471("hindsight.editor.orbit_free");

		// Eye height above the camera position.
		final double EYE = 1.62;
		// Distance and aim are measured from the eye point, not from the camera position.
		double ex = cam.x(), ey = cam.y() + EYE, ez = cam.z();
		double cx, cy, cz;
		class_1297 target = PhotoMode.playerInView(mc);
		if (target != null) {
			cx = target.method_23317();
			// Aims at 60% of the target's height above its position.
			cy = target.method_23318() + target.method_17682() * 0.6;
			cz = target.method_23321();
		} else {
			class_243 eye = new class_243(ex, ey, ez);
			class_243 look = class_243.method_1030(cam.pitch(), cam.yaw());
			// Casts up to 96 blocks along the look direction; a miss uses the point 12 blocks
			// ahead instead.
			class_239 hit = mc.field_1687.method_17742(new class_3959(
					eye, eye.method_1019(look.method_1021(96)), class_3959.class_3960.field_17559,
					class_3959.class_242.field_1348, mc.field_1724));
			class_243 at = hit.method_17783() == class_239.class_240.field_1333
					? eye.method_1019(look.method_1021(12)) : hit.method_17784();
			// Center on the middle of the block run that was hit, not its face.
			if (hit.method_17783() != class_239.class_240.field_1333) {
				at = throughTo(mc.field_1687, at, look);
			}
			cx = at.field_1352;
			cy = at.field_1351;
			cz = at.field_1350;
		}

		// Only the horizontal distance counts; below 2 the orbit is refused.
		double radius = Math.hypot(ex - cx, ez - cz);
		if (radius < 2.0) return class_2561.method_43471("hindsight.editor.orbit_close");

		CameraPath path = viewer.path();
		// Appends 1 second after the current end, or starts at 0 on an empty path.
		long base = path.isEmpty() ? 0 : path.length() + 1000;
		int replay = viewer.clock();
		// The start angle is chosen so that step 0 lands on the camera's own x and z.
		double start = Math.atan2(ex - cx, ez - cz); 
		int steps = 12;
		// Places 13 keys, i = 0 to 12, 2000 ms apart (24000 / 12); the last one repeats the first,
		// closing the circle.
		for (int i = 0; i <= steps; i++) {
			double angle = start + 2 * Math.PI * i / steps;
			double x = cx + radius * Math.sin(angle);
			double z = cz + radius * Math.cos(angle);
			double dx = cx - x, dy = cy - ey, dz = cz - z;
			// Yaw and pitch aim each key at the center; height stays at cam.y, while pitch is
			// measured from eye height.
			float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
			float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
			long video = base + ORBIT_MS * i / steps;
			CameraPath.CamKey k = path.putCamera(video, x, cam.y(), z, yaw, pitch);
			k.fov = viewer.editFov;
			k.roll = viewer.editRoll;
		}
		path.putTime(base, replay);
		// The replay advances 24000 ms over the orbit when playing and stays frozen when paused.
		path.putTime(base + ORBIT_MS, replay + (viewer.paused() ? 0 : ORBIT_MS));
		viewer.markDirty();
		return class_2561.method_43469("hindsight.editor.orbit_added", Math.round(radius));
	}

	/** Cycle the camera shake for the whole path: off, light, strong. */
	private void cycleShake() {
		CameraPath path = path();
		// Cycles 0 (or less) to 0.5, below 1 to 1, and 1 or more to 0.
		path.shake = path.shake <= 0 ? 0.5 : path.shake < 1 ? 1 : 0;
		viewer.markDirty();
		shakeButton.method_25355(shakeLabel());
	}

	private void export() {
		// Refuses exactly one camera key; an empty path still goes on to the exporter.
		if (path().camera.size() == 1) {
			say(class_2561.method_43471("hindsight.editor.need_two"));
			return;
		}
		McClient.chat(VideoExporter.exportReplay(viewer));
	}

	// --- widget text --------------------------------------------------------

	private void say(class_2561 text) {
		status = text;
		statusTicks = 100;
	}

	private class_2561 playLabel() {
		return class_2561.method_43471(viewer.paused() ? "hindsight.play.play" : "hindsight.play.pause");
	}

	private class_2561 speedLabel() {
		return class_2561.method_43469("hindsight.editor.speed_button", ReplayHud.formatSpeed(viewer.speed()));
	}

	private class_2561 interpLabel() {
		return class_2561.method_43471("hindsight.editor.interp." + path().interp.name().toLowerCase());
	}

	private class_2561 fovLabel() {
		return Float.isNaN(viewer.editFov)
				? class_2561.method_43471("hindsight.editor.fov_game")
				: class_2561.method_43469("hindsight.editor.fov", Math.round(viewer.editFov));
	}

	private class_2561 rollLabel() {
		return class_2561.method_43469("hindsight.editor.roll", Math.round(viewer.editRoll));
	}

	private class_2561 followLabel() {
		class_310 mc = class_310.method_1551();
		class_1297 e = viewer.editFollow >= 0 && mc.field_1687 != null
				? mc.field_1687.method_8469(viewer.editFollow) : null;
		return e == null ? class_2561.method_43471("hindsight.editor.follow_off")
				: class_2561.method_43469(viewer.editFollowRelative
						? "hindsight.editor.watch" : "hindsight.editor.follow",
						e.method_5477().getString());
	}

	private class_2561 recordLabel() {
		return class_2561.method_43471(PathRecorder.recording()
				? "hindsight.editor.record_stop" : "hindsight.editor.record");
	}

	private class_2561 shakeLabel() {
		double s = path().shake;
		return class_2561.method_43469("hindsight.editor.shake", class_2561.method_43471(
				s <= 0 ? "options.off" : s < 1 ? "hindsight.editor.shake.light"
						: "hindsight.editor.shake.strong"));
	}

	private class_2561 guidesLabel() {
		return class_2561.method_43469("hindsight.editor.guides",
				class_2561.method_43471(ClientConfig.framingGuides ? "options.on" : "options.off"));
	}

	private class_2561 previewLabel() {
		return class_2561.method_43471(viewer.previewing()
				? "hindsight.editor.stop_preview" : "hindsight.editor.preview");
	}

	// --- lifecycle ----------------------------------------------------------

	@Override
	public void method_25393() {
		// Closes itself once this viewer is no longer the current one.
		if (ReplayViewer.current() != viewer) {
			method_25419();
			return;
		}
		// Apply a waiting keyframe pose only once the replay has finished
		// seeking and loading.
		if (placeLater != null && !viewer.seeking() && !viewer.loading()) {
			viewer.placeCamera(placeLater);
			placeLater = null;
		}
		if (statusTicks > 0) statusTicks--;
		// Seeks 3 ticks after the last slider change, turning the fraction into milliseconds of
		// the replay's duration.
		if (pendingSeek >= 0 && ++pendingAge >= 3) {
			viewer.seek((int) Math.round(pendingSeek * viewer.duration()));
			pendingSeek = -1;
		}
		// Follow time while no slider seek is pending.
		if (pendingSeek < 0) slider.follow();
		// Labels are refreshed every tick because the viewer's state can change outside these
		// handlers.
		playButton.method_25355(playLabel());
		speedButton.method_25355(speedLabel());
		previewButton.method_25355(previewLabel());
		fovButton.method_25355(fovLabel());
		rollButton.method_25355(rollLabel());
		followButton.method_25355(followLabel());
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private void draw(Gfx g) {
		// The dark panel starts 26 px above the timeline and runs to the bottom edge.
		int top = row(5) - 26;
		g.fill(0, top, field_22789, field_22790, 0x90000000);

		CameraPath path = path();
		// A length of at least 1 avoids dividing by zero on an empty path.
		long len = Math.max(path.length(), 1);
		int x0 = 6, w = field_22789 - 12;

		// Keyframe strip: orange ticks, the selected one white.
		int ty = top + 6;
		g.fill(x0, ty + 4, x0 + w, ty + 5, 0x60FFFFFF);
		for (int i = 0; i < path.camera.size(); i++) {
			// Example: with w 388 and length 24000, a key at 6000 is drawn at x = 6 + 97 = 103.
			int x = x0 + (int) (w * path.camera.get(i).video / len);
			g.fill(x - 2, ty, x + 2, ty + 9, i == selected ? 0xFFFFFFFF : 0xFFFF7A1A);
		}

		// Path summary on the left, replay clock on the right.
		String info = path.camera.isEmpty()
				? class_2561.method_43471("hindsight.editor.no_path").getString()
				: class_2561.method_43469("hindsight.editor.path", path.camera.size(),
						ReplayHud.time((int) path.length())).getString();
		g.text(field_22793, info, x0, top - 10, 0xFFE0E0E0);
		String now = ReplayHud.time(viewer.clock()) + " / " + ReplayHud.time(viewer.duration());
		g.text(field_22793, now, field_22789 - 6 - field_22793.method_1727(now), top - 10, 0xFFFFFFFF);

		// Replay markers: pips just under the strip.
		int my = row(5) - 4;
		for (Markers.Marker m : viewer.markers) {
			// The long cast keeps (w - 8) * time from overflowing int; the pips are inset by 4 px
			// on each side.
			int x = x0 + 4 + (int) ((long) (w - 8) * m.time() / viewer.duration());
			g.fill(x - 1, my, x + 1, my + 4, 0xFFFFD27A);
		}

		if (statusTicks > 0) {
			g.centered(field_22793, status.getString(), field_22789 / 2, top - 22, 0xFFFFD27A);
		}
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		draw(new Gfx(graphics));
	}

	private static boolean hasShift() {
		return class_437.method_25442();
	}

	/** Timeline slider; a moved slider seeks once it has been still a few ticks. */
	private final class TimeSlider extends class_357 {
		TimeSlider(int x, int y, int width) {
			// Starts at value 0; follow then sets it from the clock.
			super(x, y, width, 20, class_2561.method_43473(), 0);
			follow();
		}

		void follow() {
			// Slider value is the fraction clock / duration.
			this.field_22753 = (double) viewer.clock() / viewer.duration();
			method_25346();
		}

		@Override
		protected void method_25346() {
			method_25355(class_2561.method_43470(ReplayHud.time((int) Math.round(field_22753 * viewer.duration()))));
		}

		@Override
		protected void method_25344() {
			// Records the position instead of seeking, so a drag triggers one seek once it has
			// been still.
			pendingSeek = field_22753;
			pendingAge = 0;
		}
	}
}
