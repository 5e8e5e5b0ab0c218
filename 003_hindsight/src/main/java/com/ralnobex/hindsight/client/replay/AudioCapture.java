package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.minecraft.class_310;
import net.minecraft.class_3419;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Captures the game's sound for a video export. Minecraft plays every sound through OpenAL, and OpenAL
 * can render into a buffer instead of an output, so {@linkplain #start() while a video is being made}
 * the game's device is swapped for a <em>loopback</em> device and the mix is pulled out of OpenAL
 * directly, one block of samples per {@link #render(int)} call.
 *
 * <p>Loopback is an OpenAL Soft extension; without it the capture stays off and the video is silent.
 */
public final class AudioCapture {

	/** The sample rate of the captured audio. */
	public static final int RATE = 48000;
	/** The captured audio is stereo. */
	public static final int CHANNELS = 2;

	/** Whether the next device the game opens should be the loopback device. */
	private static volatile boolean wanted;
	/** The loopback device while capturing, 0 otherwise. */
	private static volatile long device;
	/** The context created on the loopback device, 0 when the game's context is on another device. */
	private static volatile long context;
	/** Warn once that something else made another context current, not every frame it is put back. */
	private static boolean contextWarned;
	/** Scratch for {@link #render(int)}, reused and grown when too small. */
	private static java.nio.ByteBuffer buffer;
	/** Bumped whenever a context is created. */
	private static volatile int generation;

	private AudioCapture() {}

	/** True while the loopback device is in use. */
	public static boolean active() {
		return wanted && device != 0L;
	}

	/**
	 * Switch the capture on: the sound engine is reloaded so that the device it opens is the loopback
	 * device. Returns false, with sound reloaded as it was, when there is no loopback.
	 */
	public static boolean start() {
		try {
			// Asked of no device (0), so the check runs before anything is opened.
			if (!ALC10.alcIsExtensionPresent(0L, "ALC_SOFT_loopback")) {
				Hindsight.LOGGER.warn("Video export: OpenAL has no loopback device, the video will be silent");
				return false;
			}
		} catch (Throwable t) {
			// Any error from the query counts as no loopback, and sound is left as it was.
			return false;
		}
		// Armed before the reload, so the game's own re-open in it comes out as a loopback.
		wanted = true;
		device = 0L;
		class_310.method_1551().method_1483().method_38566();
		// Still 0: the loopback could not be opened, so reload again with wanted off to get a real
		// device back.
		if (device == 0L) {
			wanted = false;
			class_310.method_1551().method_1483().method_38566();
			return false;
		}
		class_310.method_1551().method_1483().method_4865(class_3419.field_15250, 1.0F);
		return true;
	}

	/** Off again: the sound engine is reloaded onto a real device and the scratch buffer is freed. */
	public static void stop() {
		// A no-op when the capture was never started.
		if (!wanted) return;
		wanted = false;
		device = 0L;
		class_310.method_1551().method_1483().method_38566();
		if (buffer != null) {
			MemoryUtil.memFree(buffer);
			buffer = null;
		}
	}

	/** Make the capture's context current again if anything has taken it away. */
	public static void keepContext() {
		// context is 0 when the game's context sits on a real device, and then there is nothing to
		// restore.
		if (!active() || context == 0L) return;
		long current = ALC10.alcGetCurrentContext();
		if (current == context) return;
		ALC10.alcMakeContextCurrent(context);
		// contextWarned is cleared each time createContext makes a new loopback context.
		if (!contextWarned) {
			contextWarned = true;
			Hindsight.LOGGER.info("Video export: another sound set-up took OpenAL's context; the game's is current again for the capture");
		}
	}

	/**
	 * The next {@code frames} sample frames of the mix: interleaved stereo, 16 bits, {@link #RATE}.
	 * All zeros when nothing is being captured.
	 */
	public static byte[] render(int frames) {
		keepContext();
		// Four bytes per frame (2 channels × 16 bits), e.g. 800 frames → 3200 bytes.
		byte[] out = new byte[frames * CHANNELS * 2];
		if (!active() || frames <= 0) return out;
		int bytes = out.length;
		// At least 64 KiB, so small blocks reuse one buffer instead of reallocating on every call.
		if (buffer == null || buffer.capacity() < bytes) {
			if (buffer != null) MemoryUtil.memFree(buffer);
			buffer = MemoryUtil.memAlloc(Math.max(bytes, 65536));
		}
		// Position back to 0, so rendering and the copy both start at the buffer's head.
		buffer.clear();
		SOFTLoopback.alcRenderSamplesSOFT(device, buffer, frames);
		buffer.get(out, 0, bytes);
		return out;
	}

	/** The game's device-open request, answered with the loopback while capturing -- otherwise with whatever was asked for. */
	public static long openDevice(CharSequence requested) {
		if (!wanted) return ALC10.alcOpenDevice(requested);
		// A null name asks for the default loopback device.
		long opened = SOFTLoopback.alcLoopbackOpenDeviceSOFT((CharSequence) null);
		if (opened == 0L) {
			Hindsight.LOGGER.warn("Video export: couldn't open OpenAL's loopback device");
			// device stays 0 here, which start() reads as failure.
			return ALC10.alcOpenDevice(requested);
		}
		device = opened;
		return opened;
	}

	/**
	 * Bumped on every createContext call, so a caller holding an older value can tell a new
	 * context was made since.
	 */
	public static int generation() {
		return generation;
	}

	/** On the loopback device the context gets the capture's fixed format; any other device gets the attributes it asked for. */
	public static long createContext(long dev, IntBuffer attributes) {
		generation++;
		// The dev != 0 test keeps a 0 device from matching device while device is also 0.
		if (dev != 0L && dev == device) {
			contextWarned = false;
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// Zero-terminated attribute list: stereo, 16-bit, RATE. This is the layout
				// render() returns and wavHeader describes.
				IntBuffer attrs = stack.ints(SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT, SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT, ALC10.ALC_FREQUENCY, RATE, 0);
				context = ALC10.alcCreateContext(dev, attrs);
				return context;
			}
		}
		// Not the loopback: keepContext will leave this context alone.
		context = 0L;
		return ALC10.alcCreateContext(dev, attributes);
	}

	/** A 44-byte 16-bit PCM WAV header; the lengths are clamped to what their 32-bit fields can hold. */
	public static byte[] wavHeader(long dataBytes) {
		return wavHeader(dataBytes, CHANNELS);
	}

	public static byte[] wavHeader(long dataBytes, int channels) {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is the data plus the 36 header bytes after the size field. Casting 0xFFFFFFFF
		// to int writes FF FF FF FF, the unsigned maximum.
		h.put("RIFF".getBytes()).putInt((int) Math.min(0xFFFFFFFFL, 36 + dataBytes)).put("WAVE".getBytes());
		// Byte rate and block align for 16-bit samples, e.g. stereo: 48000 × 2 × 2 = 192000
		// bytes/s, 4-byte blocks.
		h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(RATE).putInt(RATE * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
		h.put("data".getBytes()).putInt((int) Math.min(0xFFFFFFFFL, dataBytes));
		return h.array();
	}
}
