/*
 * Filters recorded packets by connection state during playback; returning null drops a packet. In
 * the login case, only login success passes, with its profile swapped for one named "Camera"
 * carrying viewer.cameraId. The two other handled states drop any instance of the DROP_CONFIG or
 * DROP_PLAY classes, and every other state drops all packets. Rewrites rebuild record packets
 * through reflection, changing the first component of a chosen type. The viewer's cameraPlaced
 * flag links packets across calls: class_2678 and class_2724 clear it, and only the first
 * class_2708 after that gets through.
 */
package com.ralnobex.hindsight.client.replay;

import com.mojang.authlib.GameProfile;
import com.ralnobex.hindsight.Hindsight;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.class_1934;
import net.minecraft.class_2539;
import net.minecraft.class_2596;
import net.minecraft.class_2617;
import net.minecraft.class_2645;
import net.minecraft.class_2648;
import net.minecraft.class_2649;
import net.minecraft.class_2651;
import net.minecraft.class_2653;
import net.minecraft.class_2656;
import net.minecraft.class_2661;
import net.minecraft.class_2668;
import net.minecraft.class_2670;
import net.minecraft.class_2678;
import net.minecraft.class_2693;
import net.minecraft.class_2695;
import net.minecraft.class_2696;
import net.minecraft.class_2707;
import net.minecraft.class_2708;
import net.minecraft.class_2720;
import net.minecraft.class_2724;
import net.minecraft.class_2729;
import net.minecraft.class_2734;
import net.minecraft.class_2735;
import net.minecraft.class_2748;
import net.minecraft.class_2749;
import net.minecraft.class_2779;
import net.minecraft.class_2901;
import net.minecraft.class_3895;
import net.minecraft.class_3943;
import net.minecraft.class_3944;
import net.minecraft.class_5892;
import net.minecraft.class_6373;
import net.minecraft.class_8589;
import net.minecraft.class_8913;
import net.minecraft.class_8914;
import net.minecraft.class_9088;
import net.minecraft.class_9150;
import net.minecraft.class_9151;

/**
 * Decides which recorded packets reach the client during playback, dropping some
 * and rewriting others so the viewer joins as a spectating camera.
 */
final class ReplayPackets {
	/** The entity id given to the camera in place of the recorded player's. */
	static final int CAMERA_ID = -1789435;

	/**
	 * Packet classes dropped in the class_2539.field_20591 state. Matching uses isInstance, so
	 * subclasses are dropped too.
	 */
	private static final List<Class<?>> DROP_PLAY = List.of(
			class_2749.class,
			class_2748.class,
			class_2696.class,
			class_2649.class,
			class_2653.class,
			class_2651.class,
			class_3944.class,
			class_2645.class,
			class_2693.class,
			class_3895.class,
			class_3943.class, class_2695.class, class_2617.class,
			class_2779.class,
			class_2729.class,
			class_2734.class,
			class_5892.class,
			class_2707.class,
			class_2656.class,
			class_8913.class,
			class_8914.class,
			class_2735.class,
			class_2648.class,
			class_2661.class,
			class_2670.class,
			class_6373.class,
			class_9151.class,
			class_9088.class,
			class_9150.class,
			class_2720.class);

	/**
	 * The last seven classes of DROP_PLAY, which are dropped in the class_2539.field_45671 state
	 * as well.
	 */
	private static final List<Class<?>> DROP_CONFIG = List.of(
			class_2661.class, class_2670.class, class_6373.class, class_9151.class,
			class_9088.class, class_9150.class, class_2720.class);

	private ReplayPackets() {
	}

	/** The packet to hand the client, or {@code null} to drop it. */
	static class_2596<?> filter(class_2596<?> packet, class_2539 state, ReplayViewer viewer) {
		switch (state) {
			case field_20593 -> {
				// Only the login success packet passes, carrying the camera's profile.
				if (!isLoginSuccess(packet)) {
					return null;
				}
				return replace(packet, GameProfile.class, ignored -> new GameProfile(viewer.cameraId, "Camera"));
			}
			case field_45671 -> {
				for (Class<?> c : DROP_CONFIG) {
					if (c.isInstance(packet)) {
						return null;
					}
				}
				return packet;
			}
			case field_20591 -> {
				// The drop list is checked first, so a listed class never reaches the rewriting
				// below.
				for (Class<?> c : DROP_PLAY) {
					if (c.isInstance(packet)) {
						return null;
					}
				}
				if (packet instanceof class_2668 e) {
					class_2668.class_5402 type = e.method_11491();
					// Drops these three event types of class_2668; every other type passes.
					if (type == class_2668.field_25648 || type == class_2668.field_25649 || type == class_2668.field_25650) {
						return null;
					}
				}
				if (packet instanceof class_2678 j) {
					// onJoin receives the recorded first int before it is overwritten with
					// CAMERA_ID.
					viewer.onJoin(firstInt(j));
					// Clearing the flag lets the next class_2708 through.
					viewer.cameraPlaced = false;
					var swapped = replaceFirstInt(j, CAMERA_ID);
					// Join as the camera entity, in spectator mode.
					return replace(swapped, class_8589.class, ReplayPackets::spectator);
				}
				if (packet instanceof class_2724 r) {
					// Clearing the flag lets the next class_2708 through, as after a join.
					viewer.cameraPlaced = false;
					return replace(r, class_8589.class, ReplayPackets::spectator);
				}
				if (packet instanceof class_2708) {
					// Only the first one after a join or respawn places the camera; later ones are dropped.
					if (viewer.cameraPlaced) {
						return null;
					}
					viewer.cameraPlaced = true;
					return packet;
				}
				return packet;
			}
			default -> {
				return null;
			}
		}
	}

	static boolean isLoginSuccess(class_2596<?> packet) {
		return packet instanceof class_2901;
	}

	/**
	 * Replaces the class_1934 component inside a class_8589 with class_1934.field_9219; used by
	 * both the class_2678 and class_2724 branches.
	 */
	private static Object spectator(Object common) {
		return replace(common, class_1934.class, m -> class_1934.field_9219);
	}

	/**
	 * Returns the first int component in declaration order. It returns 0 when there is none or
	 * reading fails, and that 0 then reaches viewer.onJoin.
	 */
	private static int firstInt(Object record) {
		try {
			for (var c : record.getClass().getRecordComponents()) {
				if (c.getType() == int.class) {
					return (int) c.getAccessor().invoke(record);
				}
			}
			return 0;
		} catch (ReflectiveOperationException e) {
			Hindsight.LOGGER.warn("Replay: couldn't read {}", record.getClass().getSimpleName(), e);
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T replaceFirstInt(T record, int value) {
		// Overwrites the first int component of the record, whatever it held.
		return (T) rebuild(record, int.class, i -> value);
	}

	@SuppressWarnings("unchecked")
	private static <T> T replace(T record, Class<?> type, UnaryOperator<Object> change) {
		return (T) rebuild(record, type, change);
	}

	/**
	 * Rebuilds {@code record} through its canonical constructor with the first
	 * component of the given type passed through {@code change}. Returns the record
	 * unchanged if it isn't a record or can't be rebuilt.
	 */
	private static Object rebuild(Object record, Class<?> type, UnaryOperator<Object> change) {
		Class<?> cls = record.getClass();
		if (!cls.isRecord()) {
			Hindsight.LOGGER.warn("Replay: {} isn't a record, left as it is", cls.getSimpleName());
			return record;
		}
		try {
			var parts = cls.getRecordComponents();
			Object[] values = new Object[parts.length];
			Class<?>[] types = new Class<?>[parts.length];
			boolean done = false;
			// Every component is read so the canonical constructor gets all values. Only the first
			// exact type match is changed: with int.class, a record of (int, int) changes only its
			// first int, and a subtype component never matches.
			for (int i = 0; i < parts.length; i++) {
				types[i] = parts[i].getType();
				values[i] = parts[i].getAccessor().invoke(record);
				if (!done && types[i] == type) {
					values[i] = change.apply(values[i]);
					done = true;
				}
			}
			// The component types, in order, form the canonical constructor's parameter list;
			// setAccessible allows it to be called when it isn't public.
			Constructor<?> ctor = cls.getDeclaredConstructor(types);
			ctor.setAccessible(true);
			return ctor.newInstance(values);
		} catch (ReflectiveOperationException | RuntimeException e) {
			Hindsight.LOGGER.warn("Replay: couldn't adjust {}", cls.getSimpleName(), e);
			return record;
		}
	}

	/** A fresh random UUID for the replay camera. */
	static UUID newCameraId() {
		return UUID.randomUUID();
	}
}
