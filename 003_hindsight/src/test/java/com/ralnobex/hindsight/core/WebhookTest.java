package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebhookTest {

	private HttpServer server;
	private String base;
	private volatile String contentType;
	private volatile byte[] body;

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", ex -> {
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			body = ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.createContext("/bad", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] answer = "§c{\"message\": \"bad\nrequest\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(400, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void postSendsThePayloadThenOnePartPerFile() throws IOException {
		byte[] raw = new byte[256];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = (byte) i;
		}
		byte[] gif = "GIF89a\r\n--x".getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(Webhook.post(base + "/ok", "{\"content\":\"hi\"}", List.of(
				new Webhook.Attachment("build.png", raw, "image/png"),
				new Webhook.Attachment("a\"b.gif", gif, "image/gif"))).ok());

		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		String boundary = "--" + contentType.substring(contentType.indexOf('=') + 1);
		String all = new String(body, StandardCharsets.ISO_8859_1);
		assertTrue(all.startsWith(boundary + "\r\n") && all.endsWith(boundary + "--\r\n"));
		// Each part: headers, a blank line, the data, then CRLF before the next boundary.
		String[] parts = all.substring(0, all.length() - boundary.length() - 4).split(boundary + "\r\n", -1);
		assertEquals(4, parts.length);
		String[][] split = new String[3][];
		for (int i = 0; i < 3; i++) {
			assertTrue(parts[i + 1].endsWith("\r\n"));
			String p = parts[i + 1].substring(0, parts[i + 1].length() - 2);
			split[i] = new String[]{p.substring(0, p.indexOf("\r\n\r\n")), p.substring(p.indexOf("\r\n\r\n") + 4)};
		}
		assertTrue(split[0][0].contains("name=\"payload_json\""));
		assertEquals("{\"content\":\"hi\"}", split[0][1]);
		assertTrue(split[1][0].contains("filename=\"build.png\"\r\nContent-Type: image/png"));
		assertArrayEquals(raw, split[1][1].getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(split[2][0].contains("filename=\"a_b.gif\"\r\nContent-Type: image/gif"));
		assertArrayEquals(gif, split[2][1].getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void anAnswerOutside2xxComesBackAsAResult() throws IOException {
		Webhook.Result r = Webhook.post(base + "/bad", "{}", List.of());
		assertFalse(r.ok());
		assertEquals("HTTP 400: {\"message\": \"bad request\"}", r.summary());
	}

	@Test
	void usableTakesOnlyHttpAddressesWithAHost() {
		assertTrue(Webhook.usable("https://discord.com/api/webhooks/1/abc"));
		assertTrue(Webhook.usable(" HTTP://127.0.0.1:8080/x "));
		assertFalse(Webhook.usable(null));
		assertFalse(Webhook.usable("ftp://example.com/x"));
		assertFalse(Webhook.usable("https:///no-host"));
	}

	@Test
	void plainDropsColourCodesAndControlCharactersAndCutsToMax() {
		assertEquals("Built a tower in 5 min", Webhook.plain("§aBuilt §la\ttower\r\nin\u0000 5 min\n", 100));
		assertEquals("abcd…", Webhook.plain("abcdefghij", 5));
		assertEquals("abcdefghij", Webhook.plain("abcdefghij", 10));
		assertEquals("", Webhook.plain(null, 5));
	}
}
