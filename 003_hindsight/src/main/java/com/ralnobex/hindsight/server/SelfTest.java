package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.core.Cause;
import com.ralnobex.hindsight.core.History;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.server.MinecraftServer;

/**
 * End-to-end self-test, run when the {@code hindsight.selftest} system property is set. It places credited and
 * uncaused blocks, sets off an explosion and lets a piston push a block in the overworld, then checks the recorded
 * history, the admin page, a rollback and the webhook posts, logs PASS or FAIL and stops the server.
 */
public final class SelfTest {

	/** Whether the self-test should run. */
	public static final boolean ENABLED = Boolean.getBoolean("hindsight.selftest");
	/** Skip the test and just stop the server after 40 ticks. */
	private static final boolean WORLD_ONLY = Boolean.getBoolean("hindsight.worldonly");

	private static final int BASE_Y = 200; // height the test blocks are placed at
	/**
	 * Starts at -1 so the first call makes it 0; the stages then run on the 2nd, 21st and 61st
	 * calls. Neither this counter nor the failures list is ever reset, so the test runs once per
	 * process.
	 */
	private static int tick = -1;
	private static final List<String> failures = new ArrayList<>();

	private SelfTest() {}

	public static void tick(MinecraftServer server) {
		if (!ENABLED) {
			return;
		}
		// The counter is bumped before the WORLD_ONLY check, so in that mode the server stops on
		// the 41st call.
		tick++;
		if (WORLD_ONLY) {
			if (tick == 40) {
				server.method_3747(false);
			}
			return;
		}
		var level = server.method_30002();
		try {
			switch (tick) {
				case 1 -> {
					// Keep the chunks the test uses loaded.
					level.method_17988(0, 0, true);
					// Chunk 1,0 covers x 16 to 31, where the piston column at x 20 stands; chunk
					// 0,0 covers the blocks at x 0 to 10.
					level.method_17988(1, 0, true);
					// Run the commands once at start-up; any that throws is a failure.
					for (String command : new String[] {"hindsight stats", "hindsight", "hindsight purge 36500"}) {
						try {
							server.method_3734().method_9235()
								.execute(command, server.method_3739());
						} catch (Exception e) {
							Hindsight.LOGGER.error("Self test: /{} failed", command, e);
							failures.add("/" + command + " failed at start-up: " + e);
						}
					}
				}
				case 20 -> setUp(level);
				case 60 -> check(server, level);
				default -> {
				}
			}
		} catch (Throwable t) {
			Hindsight.LOGGER.error("Hindsight self-test crashed", t);
			failures.add("crashed: " + t);
			finish(server);
		}
	}

	private static class_2338 at(int x, int y, int z) {
		return new class_2338(x, BASE_Y + y, z);
	}

	private static void setUp(net.minecraft.class_3218 level) throws Exception {
		// Load and initialise these block classes before the test uses them.
		for (Class<?> c : java.util.List.of(net.minecraft.class_3225.class, net.minecraft.class_2665.class)) {
			// Passing true forces each class's static initialisation now rather than during the
			// test.
			Class.forName(c.getName(), true, c.getClassLoader());
		}

		// Load the chunk at the origin.
		level.method_8497(0, 0);

		// Without a history manager nothing is recorded or wired up; check then notes the failure
		// and stops the server.
		var hm = HistoryManager.get();
		// Point the webhook at a stub, or at the real one named in webhook-url.txt.
		if (hm != null) {
			webhookSetUp(hm);
		}
		// Record one pose for the tester, to be read back later.
		if (hm != null) {
			hm.level(level).recordPose(new com.ralnobex.hindsight.core.Actor(new java.util.UUID(1L, 2L), "Tester"),
				0.5, BASE_Y, -2.5, 180f, 20f);
		}

		// Two changes credited to the tester: a stair facing east and a stone block beside it.
		Recorder.push(Cause.PLAYER, new com.ralnobex.hindsight.core.Actor(new java.util.UUID(1L, 2L), "Tester"));
		level.method_8652(at(0, 0, 0), net.minecraft.class_2246.field_10563.method_9564()
			.method_11657(net.minecraft.class_2510.field_11571, net.minecraft.class_2350.field_11034), 3);
		level.method_8652(at(1, 0, 0), net.minecraft.class_2246.field_10340.method_9564(), 3); // offset neighbour
		Recorder.pop();

		// A change with no cause, which must not be recorded.
		level.method_8652(at(2, 0, 0), net.minecraft.class_2246.field_10566.method_9564(), 3);

		// A patch of stone for the explosion to break, placed without a cause.
		for (int x = 8; x < 11; x++) {
			for (int z = 0; z < 3; z++) {
				level.method_8652(at(x, 0, z), net.minecraft.class_2246.field_10340.method_9564(), 3);
			}
		}

		// An explosion over the stone patch.
		level.method_8437(null, 9.5, BASE_Y + 1.0, 1.5, 4f,
			net.minecraft.class_1937.class_7867.field_40891);

		// A piston facing up with a gold block on it, powered from beside, so it pushes the gold block up one.
		int bx = 20;
		var piston = net.minecraft.class_2246.field_10560.method_9564()
				.method_11657(net.minecraft.class_2665.field_10927, net.minecraft.class_2350.field_11036);
		level.method_8652(at(bx, 0, 0), piston, 3); // base of the column (the piston block itself)
		level.method_8652(at(bx, 1, 0), net.minecraft.class_2246.field_10205.method_9564(), 3); // the block it pushes
		level.method_8652(at(bx + 1, 0, 0), net.minecraft.class_2246.field_10002.method_9564(), 3); // powers the piston
	}

	private static void check(MinecraftServer server, net.minecraft.class_3218 level) {
		var hm = HistoryManager.get();
		if (hm == null) {
			failures.add("history manager not running");
			finish(server);
			return;
		}
		hm.flushAll(); // drain the queue so the query sees everything
		Hindsight.LOGGER.info("Self-test piston column now: {} / {} / {}",
			level.method_8320(at(20, 0, 0)), level.method_8320(at(20, 1, 0)), level.method_8320(at(20, 2, 0)));
		// The box spans x -5 to 30, y BASE_Y ± 5 and z -5 to 5. It takes in the tester's blocks,
		// the stone patch at x 8 to 10 and the piston column at x 20 up to BASE_Y + 2.
		var area = new com.ralnobex.hindsight.core.Box(-5, BASE_Y - 5, -5, 30, BASE_Y + 5, 5);
		// MinecraftServer is an Executor, so passing it runs verify and adminCheck on the server
		// thread, whichever thread completed the query.
		hm.level(level).query(area, c -> true).thenAcceptAsync(q -> {
			verify(q);
			adminCheck(server, hm);
		}, server).exceptionally(e -> {
			failures.add("query failed: " + e);
			// This handler may run on any thread, so finish, which stops the server, is handed
			// back to the server thread.
			server.execute(() -> finish(server));
			return null;
		});
	}

	private static void verify(History.Query q) {
		var player = q.changes().stream().filter(c -> c.cause() == Cause.PLAYER).toList();
		var explosion = q.changes().stream().filter(c -> c.cause() == Cause.EXPLOSION).toList();
		var piston = q.changes().stream().filter(c -> c.cause() == Cause.PISTON).toList();

		// The tester's two changes are credited, and the uncaused dirt beside them isn't recorded at all.
		expect(player.size() == 2, "player changes: expected 2, got " + player.size());
		expect(q.changes().stream().noneMatch(c -> c.x() == 2 && c.y() == BASE_Y),
			"an uncaused change was recorded");
		expect(!explosion.isEmpty(), "no explosion changes recorded");
		expect(!piston.isEmpty(), "no piston changes recorded");
		// The pushed gold block is recorded, caused by the piston, where it landed one block up.
		boolean goldLanded = piston.stream().anyMatch(c ->
			c.x() == 20 && c.y() == BASE_Y + 2
			&& q.states().get(c.newState()).equals("minecraft:gold_block"));
		// The gold started at BASE_Y + 1, so a single push up leaves it at BASE_Y + 2.
		expect(goldLanded, "pushed gold block never landed in the history");

		// The tester's pose is read back with its name and position.
		expect(q.poses().size() == 1 && q.actors().get(q.poses().get(0).actor()).name().equals("Tester")
				&& Math.abs(q.poses().get(0).z() - -2.5) < 0.05,
			"builder pose not stored and read back: " + q.poses());

		// Spot-check the stair: right actor, and the state round-trips through String serialisation losslessly.
		if (!player.isEmpty()) {
			expect(q.actors().get(player.get(0).actor()).name().equals("Tester"), "player change not credited to the tester");
			String stairs = q.states().get(player.get(0).newState());
			var back = com.ralnobex.hindsight.compat.Mc.parseState(stairs);
			expect(back.method_27852(net.minecraft.class_2246.field_10563)
					&& back.method_11654(net.minecraft.class_2510.field_11571) == net.minecraft.class_2350.field_11034,
				"block state didn't survive a round trip: " + stairs);
			// The state must serialise back to exactly the stored string, not just to an equal
			// state.
			expect(net.minecraft.class_2259.method_9685(back).equals(stairs), "serialised state changed: " + stairs);
		}

		Hindsight.LOGGER.info("Hindsight self-test saw {} changes ({} player, {} explosion, {} piston)",
			q.changes().size(), player.size(), explosion.size(), piston.size());
	}

	/** Build the admin page, then read its data three ways: off disk, by HTTP with the token, and refused without one. */
	private static void adminCheck(MinecraftServer server, HistoryManager hm) {
		com.ralnobex.hindsight.server.admin.AdminPage.write(hm).thenAcceptAsync(page -> {
			try {
				expect(page != null && java.nio.file.Files.exists(page), "the admin page wasn't written");
				// Read the data back from disk, parsed.
				java.nio.file.Path json = com.ralnobex.hindsight.server.admin.AdminPage.folder(hm).resolve("data.json");
				var data = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(json)).getAsJsonObject();
				// Add up the last day's changes over all regions.
				long changes = 0;
				for (var region : data.getAsJsonArray("activity")) {
					changes += region.getAsJsonObject().get("changes24h").getAsLong();
				}
				Hindsight.LOGGER.info("Self test: admin data has {} dimensions, {} changes in the last day by region, {} recordings",
					data.getAsJsonArray("history").size(), changes,
					data.getAsJsonArray("recordings").size());
				expect(data.getAsJsonArray("history").size() >= 1, "the admin data lists no dimensions");
				// The lower bound 11 is the tester's 2 blocks plus the 9 stone blocks of the 3 by
				// 3 patch the explosion breaks.
				expect(changes >= 11, "the admin data's activity misses the self-test's changes: " + changes);
				// The page carries the data inline.
				expect(page != null && java.nio.file.Files.readString(page).contains("\"activity\""),
					"the admin page has no data inside it");
				// The busiest place has a 'before' picture.
				java.nio.file.Path before = com.ralnobex.hindsight.server.admin.AdminPage.folder(hm).resolve("place-1-before.png");
				expect(java.nio.file.Files.isRegularFile(before) && java.nio.file.Files.size(before) > 100,
					"the busiest place's 'before' picture wasn't written");

				if (hm.config().adminPort > 0) {
					// The HTTP requests run off the server thread; the rollback check then goes on back on it.
					java.util.concurrent.CompletableFuture.runAsync(() -> httpCheck(hm))
						.whenCompleteAsync((v, err) -> {
							if (err != null) {
								failures.add("admin page over HTTP failed: " + err);
							}
							rollbackCheck(server, hm);
						}, server);
					// Returning here stops rollbackCheck from also running at the end of this
					// method; the HTTP branch starts it itself once the requests are done.
					return;
				}
				// Without an admin port the run is marked failed, but it still goes on to the
				// rollback check.
				expect(false, "the self-test server has no adminPort, so the served page wasn't checked");
			} catch (Exception e) {
				failures.add("admin page check failed: " + e);
			}
			rollbackCheck(server, hm);
		}, server).exceptionally(e -> {
			failures.add("admin page failed: " + e);
			server.execute(() -> finish(server));
			return null;
		});
	}

	/** Roll the tester's changes back as another actor, then check the blocks, the record and that nothing is left to do. */
	private static void rollbackCheck(MinecraftServer server, HistoryManager hm) {
		net.minecraft.class_3218 level = server.method_30002();
		var area = new com.ralnobex.hindsight.core.Box(-5, BASE_Y - 5, -5, 30, BASE_Y + 5, 5);
		// Only changes from the last 3,600,000 ms, one hour, are planned.
		long since = System.currentTimeMillis() - 3_600_000L;
		Rollback.plan(hm, level, area, "Tester", since).thenAcceptAsync(plan -> {
			try {
				// The two blocks the tester set at 0,0 and 1,0 — the stone patch is uncaused and must not appear.
				expect(plan.entries().size() == 2, "the rollback plan has " + plan.entries().size() + " blocks, expected the tester's 2");
				var who = new com.ralnobex.hindsight.core.Actor(new java.util.UUID(9L, 9L), "Operator");
				// A limit of Integer.MAX_VALUE applies the whole plan in one call. result[0]
				// counts blocks put back and result[1] counts blocks left alone.
				int[] result = Rollback.apply(plan, who, plan.entries().iterator(), Integer.MAX_VALUE);
				Hindsight.LOGGER.info("Self test: rollback put back {} blocks, left {} alone", result[0], result[1]);
				expect(result[0] == 2 && result[1] == 0, "rollback put back " + result[0] + " and skipped " + result[1]);
				// Both blocks were placed onto air, so undoing them must leave air.
				expect(level.method_8320(at(0, 0, 0)).method_26215() && level.method_8320(at(1, 0, 0)).method_26215(),
					"the tester's blocks weren't put back to air");
				expect(level.method_8320(at(2, 0, 0)).method_27852(net.minecraft.class_2246.field_10566),
					"the uncaused dirt was touched by the rollback");
				// Flush, so the query sees the rollback's own changes.
				hm.flushAll();
				hm.level(level).query(area, c -> true).thenAcceptAsync(q -> {
					long byOperator = q.changes().stream()
						.filter(c -> q.actors().get(c.actor()).name().equals("Operator")).count();
					expect(byOperator == 2, "the rollback wasn't recorded as the operator's changes: " + byOperator);
					// Planning the same rollback again must find nothing left to do.
					Rollback.plan(hm, level, area, "Tester", since).thenAcceptAsync(again -> {
						// Once the rollback is done, a second plan over the same area and time
						// must be empty.
						expect(again.entries().isEmpty(),
							"rolling back again would touch " + again.entries().size() + " blocks");
						webhookCheck(server, hm, area);
					}, server).exceptionally(e -> {
						failures.add("second rollback plan failed: " + e);
						server.execute(() -> finish(server));
						return null;
					});
				}, server).exceptionally(e -> {
					failures.add("follow-up query failed: " + e);
					server.execute(() -> finish(server));
					return null;
				});
			} catch (Exception e) {
				// This is already on the server thread, so finish is called directly.
				failures.add("rollback check failed: " + e);
				finish(server);
			}
		}, server).exceptionally(e -> {
			failures.add("rollback plan failed: " + e);
			server.execute(() -> finish(server));
			return null;
		});
	}

	/** Fetch the admin page over HTTP: with and without the token, the sign-in form, the session cookie, a picture and the lock-out. */
	private static void httpCheck(HistoryManager hm) {
		try {
			HttpClient client = HttpClient.newHttpClient();
			String base = "http://127.0.0.1:" + hm.config().adminPort;
			HttpResponse<String> ok = client.send(HttpRequest.newBuilder(URI.create(base + "/data.json?token="
				+ hm.config().adminToken)).build(), HttpResponse.BodyHandlers.ofString());
			expect(ok.statusCode() == 200 && ok.body().contains("\"activity\""),
				"the served data.json came back " + ok.statusCode());
			HttpResponse<String> refused = client.send(HttpRequest.newBuilder(URI.create(base + "/data.json")).build(),
				HttpResponse.BodyHandlers.ofString());
			expect(refused.statusCode() == 401, "the admin data answered without a token: " + refused.statusCode());
			// Without a session the page is the sign-in form, not the dashboard.
			HttpResponse<String> form = client.send(HttpRequest.newBuilder(URI.create(base + "/")).build(),
				HttpResponse.BodyHandlers.ofString());
			expect(form.statusCode() == 200 && form.body().contains("Sign in") && !form.body().contains("<canvas"),
				"the page without a session isn't the sign-in form: " + form.statusCode());
			// A form body is URL-encoded, so the token is passed through URLEncoder.
			HttpResponse<String> posted = client.send(HttpRequest.newBuilder(URI.create(base + "/login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("token="
					+ URLEncoder.encode(hm.config().adminToken, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
			// A missing header becomes "", so the startsWith check fails instead of throwing.
			String formCookie = posted.headers().firstValue("Set-Cookie").orElse("");
			expect(posted.statusCode() == 303 && formCookie.startsWith("hindsight_session="),
				"the sign-in form didn't sign in: " + posted.statusCode());
			HttpResponse<String> wrongForm = client.send(HttpRequest.newBuilder(URI.create(base + "/login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("token=nope")).build(),
				HttpResponse.BodyHandlers.ofString());
			expect(wrongForm.statusCode() == 401 && wrongForm.body().contains("isn't the token"),
				"a wrong token on the form didn't say so: " + wrongForm.statusCode());
			// Signing in by the token in the address sets a session cookie that doesn't hold the token itself.
			HttpResponse<String> signIn = client.send(HttpRequest.newBuilder(URI.create(base + "/?token="
				+ hm.config().adminToken)).build(), HttpResponse.BodyHandlers.ofString());
			String cookie = signIn.headers().firstValue("Set-Cookie").orElse("");
			// The failure message swaps the cookie's value for <hidden>, so a session value never
			// reaches the log.
			expect(signIn.statusCode() == 303 && cookie.startsWith("hindsight_session=") && cookie.contains("HttpOnly")
					&& !cookie.contains(hm.config().adminToken),
				"signing in with the token didn't set the cookie and redirect: " + signIn.statusCode() + " "
					+ cookie.replaceFirst("=[^;]*", "=<hidden>"));
			// split(";")[0] sends back only name=value and drops attributes such as HttpOnly, as a
			// browser would.
			HttpResponse<String> pageOk = client.send(HttpRequest.newBuilder(URI.create(base + "/"))
				.header("Cookie", cookie.split(";")[0]).build(), HttpResponse.BodyHandlers.ofString());
			expect(pageOk.statusCode() == 200 && pageOk.body().contains("<canvas"),
				"the served page came back " + pageOk.statusCode() + " with the cookie");
			HttpResponse<String> wrongCookie = client.send(HttpRequest.newBuilder(URI.create(base + "/"))
				.header("Cookie", "hindsight_session=nope").build(), HttpResponse.BodyHandlers.ofString());
			expect(wrongCookie.statusCode() == 200 && wrongCookie.body().contains("Sign in")
					&& !wrongCookie.body().contains("<canvas"),
				"a wrong cookie didn't get the sign-in form: " + wrongCookie.statusCode());
			HttpResponse<String> wrongCookieData = client.send(HttpRequest.newBuilder(URI.create(base + "/data.json"))
				.header("Cookie", "hindsight_session=nope").build(), HttpResponse.BodyHandlers.ofString());
			expect(wrongCookieData.statusCode() == 401,
				"a wrong cookie was let at the data: " + wrongCookieData.statusCode());
			// The picture must be a PNG: bytes 1 to 3 spell "PNG".
			HttpResponse<byte[]> picture = client.send(HttpRequest.newBuilder(URI.create(base + "/place-1-after.png"))
				.header("Cookie", cookie.split(";")[0]).build(), HttpResponse.BodyHandlers.ofByteArray());
			// A PNG file opens with an 8-byte signature, so the length check guarantees bytes 1 to
			// 3 are there to read.
			expect(picture.statusCode() == 200 && picture.body().length > 8 && picture.body()[1] == 80
					&& picture.body()[2] == 78 && picture.body()[3] == 71,
				"the served 3D picture came back " + picture.statusCode() + " (" + picture.body().length + " bytes)");
			// Six wrong tokens in a row lock the address out.
			int status = 0;
			// This comes after every other request, since an address that is locked out would make
			// them fail too. The six tokens differ, and only the last status is checked.
			for (int i = 0; i < 6; i++) {
				status = client.send(HttpRequest.newBuilder(URI.create(base + "/?token=wrong" + i)).build(),
					HttpResponse.BodyHandlers.ofString()).statusCode();
			}
			expect(status == 429, "six wrong tokens didn't lock the address out: " + status);
			Hindsight.LOGGER.info("Self test: admin sign-in gives a session cookie, pictures are served, wrong tokens lock out ({} bytes of 3D view)",
				picture.body().length);
			Hindsight.LOGGER.info("Self test: admin page served ({} bytes), refused without the token",
				pageOk.body().length());
		} catch (Exception e) {
			failures.add("admin page over HTTP failed: " + e);
		}
	}

	/**
	 * Checks the webhook posts: the tester's two blocks are noticed as a build and posted, then a rollback post is
	 * sent. With a real webhook named in webhook-url.txt both posts must go through without failing; otherwise the
	 * stub's posts are checked for what they say. Nobody was filming, so the build post carries no GIF.
	 */
	private static void webhookCheck(MinecraftServer server, HistoryManager hm, com.ralnobex.hindsight.core.Box area) {
		if (!com.ralnobex.hindsight.core.Webhook.usable(hm.config().webhookUrl)) {
			failures.add("no webhook was set up, so posting wasn't checked");
			finish(server);
			return;
		}
		// Finish the open build now so its post goes out.
		BuildWatch.finishAll(hm);
		com.ralnobex.hindsight.server.Webhooks.rollback(
			hm, "Operator", "Tester", area, "minecraft:overworld", 2, 0);
		// Posting happens off the server thread; wait up to 30 seconds for both posts.
		java.util.concurrent.CompletableFuture.runAsync(() -> {
			// This is a 30,000 ms deadline, polled every 100 ms. If the wait is interrupted, the
			// interrupt flag is set again and the wait returns early; the checks below run either
			// way.
			long until = System.currentTimeMillis() + 30_000;
			// With a real webhook, failed posts count as well, so a failing webhook ends the wait
			// early instead of running out the 30 seconds.
			while (System.currentTimeMillis() < until
				&& (realWebhook ? com.ralnobex.hindsight.server.Webhooks.posted()
					+ com.ralnobex.hindsight.server.Webhooks.failed() : webhookPosts.size()) < 2) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}).whenCompleteAsync((v, err) -> {
			try {
				// This is read only after finishAll, so the tester's open build has been closed by
				// then.
				var build = BuildWatch.last;
				expect(build != null && build.who().name().equals("Tester") && build.blocks() == 2,
					"the tester's two blocks weren't noticed as a build: " + build);
				if (realWebhook) {
					// No stub to inspect: a healthy webhook shows two posts sent and none failed.
					expect(com.ralnobex.hindsight.server.Webhooks.posted() == 2
						&& com.ralnobex.hindsight.server.Webhooks.failed() == 0,
						"the real webhook took " + com.ralnobex.hindsight.server.Webhooks.posted() + " posts, "
						+ com.ralnobex.hindsight.server.Webhooks.failed() + " failed");
					Hindsight.LOGGER.info("Self test: {} posts went to the real Discord webhook",
						com.ralnobex.hindsight.server.Webhooks.posted());
				} else {
					expect(webhookPosts.size() == 2, "the webhook stub got " + webhookPosts.size() + " posts, expected the build and the rollback");
					String all = String.join("\n---\n", webhookPosts);
					expect(all.contains("multipart/form-data; boundary="), "the posts aren't multipart");
					expect(all.contains("name=\"payload_json\"") && all.contains("\"username\":\"Hindsight\""),
						"no payload_json from Hindsight");
					// The build post says what happened — and with nothing to film, says nothing about a GIF.
					expect(all.contains("Tester built something") && all.contains("2 blocks over"),
						"the build post doesn't describe the tester's build");
					expect(!all.contains("filename=\"build.gif\""), "the build post carries a GIF, but nobody filmed one");
					expect(all.contains("Operator rolled back Tester's changes")
						&& all.contains("2 blocks put back"),
						"the rollback post is missing or wrong");
					Hindsight.LOGGER.info("Self test: the webhook stub got the build post ({} bytes in all) and the rollback post",
						all.length());
				}
			} finally {
				// This is in a finally block, so the stub is stopped and the server shut down even
				// if a check above throws.
				if (webhookStub != null) {
					webhookStub.stop(0);
				}
				finish(server);
			}
		}, server);
	}

	// --- the webhookCheck stub ---
	private static final List<String> webhookPosts = java.util.Collections.synchronizedList(new ArrayList<>());
	// True when webhook-url.txt in the server's folder named a usable webhook, so the posts go there instead of the stub.
	private static boolean realWebhook;
	private static com.sun.net.httpserver.HttpServer webhookStub;

	private static void webhookSetUp(HistoryManager hm) {
		ServerConfig c = hm.config();
		try {
			// A real webhook can be named in webhook-url.txt in the server's folder; its posts show up in the channel.
			java.nio.file.Path named = hm.server().method_3831().resolve("webhook-url.txt");
			if (java.nio.file.Files.exists(named)) {
				// strip drops the trailing newline a text file usually ends with, which would
				// otherwise be part of the URL.
				c.webhookUrl = java.nio.file.Files.readString(named).strip();
				realWebhook = com.ralnobex.hindsight.core.Webhook.usable(c.webhookUrl);
			}
			if (!realWebhook) {
				// No real webhook wired in: post to a stub that records what arrived and inspects its shape.
				webhookStub = com.sun.net.httpserver.HttpServer.create(
					new java.net.InetSocketAddress("127.0.0.1", 0), 4);
				webhookStub.createContext("/hook", exchange -> {
					String type = exchange.getRequestHeaders().getFirst("Content-Type");
					byte[] body = exchange.getRequestBody().readAllBytes();
					// ISO-8859-1 maps every byte to one char, so binary parts of a multipart body
					// decode without error and the text parts can still be matched.
					webhookPosts.add(type + "\n" + new String(body, java.nio.charset.StandardCharsets.ISO_8859_1));
					// A length of -1 means the 204 reply has no body.
					exchange.sendResponseHeaders(204, -1);
					exchange.close();
				});
				webhookStub.start();
				// The stub was bound to port 0, so the system picked a free port; the URL uses the
				// port actually bound.
				c.webhookUrl = "http://127.0.0.1:" + webhookStub.getAddress().getPort() + "/hook";
			}
		} catch (java.io.IOException e) {
			failures.add("webhook stub couldn't start: " + e);
			return;
		}
		c.webhookBuilds = true;
		c.webhookBuildMinBlocks = 1; // two blocks is enough for the test
		c.webhookRollbacks = true;
		Hindsight.LOGGER.info("Self test: webhook posts go to {}",
			realWebhook ? "the real webhook named in webhook-url.txt" : "a stub");
	}

	/**
	 * A failed expectation is only recorded and never throws, so every later check still runs and
	 * all failures are reported together.
	 */
	private static void expect(boolean ok, String message) {
		if (!ok) {
			failures.add(message);
		}
	}

	/**
	 * This can be reached from several paths, including the crash handler. It logs every failure
	 * collected so far, then stops the server.
	 */
	private static void finish(MinecraftServer server) {
		if (failures.isEmpty()) {
			Hindsight.LOGGER.info("HINDSIGHT SELFTEST PASS");
		} else {
			for (String f : failures) {
				Hindsight.LOGGER.error("HINDSIGHT SELFTEST FAIL: {}", f);
			}
		}
		server.method_3747(false);
	}
}
