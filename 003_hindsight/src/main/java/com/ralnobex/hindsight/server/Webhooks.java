/*
 * Builds Discord embed JSON for finished builds, rollbacks and a connection test, then hands each
 * embed to post, which wraps it in a payload with mentions disabled and sends it through the
 * manager's io executor. Each public method returns a future that completes with null when the
 * webhook URL is not usable, and rollback also does so when rollback posts are switched off. The
 * posted and failed counters are static, so every call adds to the same totals.
 */
package com.ralnobex.hindsight.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.Webhook;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts build stories to the configured Discord webhook URL. A build webhook fires
 * when a build finishes, rollback webhooks only when configured, and the posting
 * itself runs through the manager's io executor.
 */
public final class Webhooks {


	private static final int GREEN = 0x5CB85C;
	private static final int ORANGE = 0xE8A33C;
	private static final int BLUE = 0x5865F2;
	private static final String STUDIO = "Example Studio";
	private static final String HOME = "https://studio.example/mods/hindsight/";

	/**
	 * Running totals of send outcomes, read through posted() and failed(). They are atomic because
	 * they are incremented inside the tasks handed to m.io.
	 */
	private static final AtomicInteger posted = new AtomicInteger();
	private static final AtomicInteger failed = new AtomicInteger();

	private Webhooks() {
	}

	public static boolean configured(HistoryManager m) {
		return Webhook.usable(m.config().webhookUrl);
	}

	public static int posted() {
		return posted.get();
	}

	public static int failed() {
		return failed.get();
	}

	/** The story of a build that just finished. */
	public static CompletableFuture<Webhook.Result> build(HistoryManager m, BuildWatch.Finished b) {
		Box box = b.box();
		JsonObject embed = embed(
			m,
			Webhook.plain(b.who().name(), 80) + " built something",
			GREEN
		);
		// Takes the box's centre by integer division, which truncates toward zero: minX 10 and
		// maxX 21 give 15, while -21 and -10 give -15.
		String where =
			dimensionName(b.dimension()) + ", around " +
			(box.minX() + box.maxX()) / 2 +
			", " +
			(box.minZ() + box.maxZ()) / 2;
		// Reads like "120 blocks over 3 hours 20 min in the Nether, around 15, -40 (12×8×30
		// blocks)". The time span is the gap between the first and the last change.
		embed.addProperty(
			"description",
			b.blocks() +
			" blocks over " +
			duration(b.lastMs() - b.firstMs()) +
			" in " +
			where +
			" (" +
			box.sizeX() +
			"×" +
			box.sizeY() +
			"×" +
			box.sizeZ() +
			" blocks). Stand there and open Hindsight to watch it go up."
		);
		List<Webhook.Attachment> files = List.of();
		if (b.picture() != null) {
			JsonObject image = new JsonObject();
			image.addProperty("url", "attachment://build.gif");
			embed.add("image", image);
			files = List.of(new Webhook.Attachment("build.gif", b.picture(), "image/gif"));
		}
		return post(m, embed, files);
	}

	/** A rollback that just finished its work. */
	public static CompletableFuture<Webhook.Result> rollback(
		HistoryManager m,
		String operator,
		String who,
		Box box,
		String dimension,
		int done,
		int skipped
	) {
		// With rollback posts disabled, returns a completed null future without building an embed.
		if (!m.config().webhookRollbacks) return CompletableFuture.completedFuture(null);
		JsonObject embed = embed(
			m,
			Webhook.plain(operator, 80) + " rolled back " + Webhook.plain(who, 80) + "'s changes",
			ORANGE
		);
		embed.addProperty(
			"description",
			done +
			" blocks put back" +
			(skipped > 0 ? ", " + skipped + " left alone (changed since)" : "") +
			" in " +
			dimensionName(dimension) +
			", " +
			box.minX() +
			" " +
			box.minY() +
			" " +
			box.minZ() +
			" to " +
			box.maxX() +
			" " +
			box.maxY() +
			" " +
			box.maxZ() +
			"."
		);
		return post(m, embed, List.of());
	}

	/** A test post confirming the webhook is connected. */
	public static CompletableFuture<Webhook.Result> test(HistoryManager m) {
		JsonObject embed = embed(m, "Hindsight is connected", BLUE);
		embed.addProperty(
			"description",
			"Builds on " +
			serverName(m) +
			" will be posted here as they finish" +
			(m.config().webhookRollbacks ? ", and rollbacks when they're done." : ".")
		);
		return post(m, embed, List.of());
	}

	private static JsonObject embed(HistoryManager m, String title, int color) {
		JsonObject e = new JsonObject();
		e.addProperty("title", title);
		e.addProperty("color", color);
		// Instant.toString gives an ISO-8601 UTC time, which is the form the embed timestamp field
		// takes.
		e.addProperty("timestamp", Instant.now().toString());
		JsonObject author = new JsonObject();
		author.addProperty("name", STUDIO);
		author.addProperty("url", HOME);
		e.add("author", author);
		JsonObject footer = new JsonObject();
		footer.addProperty("text", "Hindsight by " + STUDIO + " · " + serverName(m));
		e.add("footer", footer);
		return e;
	}

	private static CompletableFuture<Webhook.Result> post(
		HistoryManager m,
		JsonObject embed,
		List<Webhook.Attachment> files
	) {
		String url = m.config().webhookUrl;
		// Produces a null result rather than a Result, so callers of any public method must allow
		// for null.
		if (!Webhook.usable(url)) return CompletableFuture.completedFuture(null);
		JsonObject payload = new JsonObject();
		payload.addProperty("username", "Hindsight");
		JsonArray embeds = new JsonArray();
		embeds.add(embed);
		payload.add("embeds", embeds);
		JsonObject mentions = new JsonObject();
		// An empty parse list stops Discord from resolving any mention in the text.
		mentions.add("parse", new JsonArray()); // plain text must never ping anyone
		payload.add("allowed_mentions", mentions);
		// The payload is serialised on the calling thread, so the io task only carries the
		// finished string and the attachments.
		String json = payload.toString();
		return m
			.io(() -> {
				try {
					Webhook.Result r = Webhook.post(url, json, files);
					// A post that Discord refused still returns its Result, but it counts as
					// failed and is logged.
					if (r.ok()) posted.incrementAndGet();
					else {
						failed.incrementAndGet();
						Hindsight.LOGGER.warn("The Discord webhook refused a post: {}", r.summary());
					}
					return r;
				} catch (IOException | RuntimeException e) {
					failed.incrementAndGet();
					Hindsight.LOGGER.warn("Couldn't reach the Discord webhook: {}", e.toString());
					// Network and runtime errors become a Result with status 0, so the future
					// completes normally instead of exceptionally.
					return new Webhook.Result(0, e.toString());
				}
			});
	}

	static String serverName(HistoryManager m) {
		String motd = m.server().method_3818();
		// A null or empty MOTD, or one that ends up empty after trimming to 60 characters, falls
		// back to "this server".
		String name = motd == null ? "" : Webhook.plain(motd, 60);
		return name.isEmpty() ? "this server" : name;
	}

	static String dimensionName(String id) {
		return switch (id) {
			case "minecraft:overworld" -> "the Overworld";
			case "minecraft:the_nether" -> "the Nether";
			case "minecraft:the_end" -> "the End";
			// Any dimension id not listed here, such as a modded one, is shown as is.
			default -> id;
		};
	}

	/** "1 minute", "9 minutes", "1 hour", "3 hours 20 min". */
	static String duration(long ms) {
		// Rounds to the nearest minute, with a floor of 1. For example, 20,000 ms gives 1 minute
		// and 12,000,000 ms gives 200 minutes, which prints as "3 hours 20 min".
		long min = Math.max(1, Math.round(ms / 60000.0));
		if (min < 60) return min + (min == 1 ? " minute" : " minutes");
		long h = min / 60;
		long rest = min % 60;
		// Leftover minutes are left out when zero, so 7,200,000 ms prints as "2 hours".
		return h + (h == 1 ? " hour" : " hours") + (rest > 0 ? " " + rest + " min" : "");
	}
}
