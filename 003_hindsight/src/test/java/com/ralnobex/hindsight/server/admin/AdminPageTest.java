/*
 * Exercises the admin web page. The /hindsight admin command writes admin.html and data.json under
 * the world's admin folder. When adminPort is set, an HTTP server on that port serves them only to
 * callers holding adminToken. The helpers send requests with java.net.http, either with an
 * optional cookie or as a form sign-in. The tests cover the sign-in cookie, path checks, the
 * lockout after repeated wrong tokens, the address allow list, the data written at stop, and HTTPS
 * from a PKCS12 keystore.
 */
package com.ralnobex.hindsight.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminPageTest {
    /**
     * Also used to check that the token itself never shows up in the sign-in cookie.
     */
    private static final String TOKEN = "0123456789abcdef";
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Binds port 0 so the system picks a free port, then frees it for the admin server to take.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * A null cookie sends no Cookie header.
     */
    private HttpResponse<String> get(String url, String cookie) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (cookie != null) b.header("Cookie", cookie);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> login(String base, String token) throws Exception {
        // Sends the token as a URL-encoded form body, token=<value>, to /login.
        return http.send(HttpRequest.newBuilder(URI.create(base + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("token=" + token)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void adminCommandWritesThePageAndThePortServesItBehindTheToken(@TempDir Path dir) throws Exception {
        int port = freePort();
        Game.settings(dir, "adminPort=" + port + "\nadminToken=" + TOKEN + "\n");
        try (Game game = Game.start(dir)) {
            String said = game.run("/hindsight admin");
            assertTrue(said.contains("Admin page written:"));
            assertTrue(said.contains("Also served at http://127.0.0.1:" + port));
            Path admin = game.world().resolve("admin");
            assertTrue(Files.readString(admin.resolve("admin.html")).contains("<canvas"));
            // The data has been filled into the page, so no __DATA__ marker is left.
            assertFalse(Files.readString(admin.resolve("admin.html")).contains("__DATA__"));
            assertTrue(Files.readString(admin.resolve("data.json")).contains("\"activity\""));

            String base = "http://127.0.0.1:" + port;
            // The token may come in the query string. Without it the data is refused with 401.
            assertEquals(200, get(base + "/data.json?token=" + TOKEN, null).statusCode());
            assertEquals(401, get(base + "/data.json", null).statusCode());
            HttpResponse<String> form = get(base + "/", null);
            // Without sign-in, the root shows the form and none of the page.
            assertTrue(form.body().contains("Sign in") && !form.body().contains("<canvas"));
            HttpResponse<String> signedIn = login(base, TOKEN);
            // Sign-in answers with a 303 redirect and sets a cookie. Only the name=value part
            // before the first semicolon is sent back.
            assertEquals(303, signedIn.statusCode());
            String cookie = signedIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            assertFalse(cookie.contains(TOKEN));
            assertTrue(get(base + "/", cookie).body().contains("<canvas"));
            // A path that climbs out of recordings with .. is answered 404, even when signed in.
            assertEquals(404, get(base + "/recordings/../admin/data.json", cookie).statusCode());
            HttpResponse<String> wrong = login(base, "nope");
            assertEquals(401, wrong.statusCode());
            assertTrue(wrong.body().contains("isn't the token"));
            int status = 0;
            // The failed sign-in above plus these five wrong query tokens make six in a row, so
            // the last one is answered 429.
            for (int i = 0; i < 5; i++) status = get(base + "/?token=wrong" + i, null).statusCode();
            assertEquals(429, status, "six wrong tokens in a row lock the address out");
            // The lockout is by address: the right token from the same address is refused too.
            assertEquals(429, get(base + "/?token=" + TOKEN, null).statusCode());
        }
    }

    @Test
    void theFinalPageAtStopHoldsTheLastChanges(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.run("place 3 -60 3 minecraft:stone", "place 4 -60 3 minecraft:stone");
        }
        // Stopping the game writes data.json once more, so it counts the two stones placed just
        // before.
        assertTrue(Files.readString(dir.resolve("world/hindsight/admin/data.json")).contains("\"changes\": 2"));
    }

    @Test
    void allowListRefusesOtherAddresses(@TempDir Path dir) throws Exception {
        int port = freePort();
        Game.settings(dir, "adminPort=" + port + "\nadminToken=" + TOKEN + "\nadminAllow=203.0.113.0/24\n");
        try (Game game = Game.start(dir)) {
            assertEquals(403, get("http://127.0.0.1:" + port + "/data.json?token=" + TOKEN, null).statusCode());
        }
    }

    @Test
    void keystoreServesHttps(@TempDir Path dir) throws Exception {
        Path keystore = dir.resolve("admin.p12");
        // keytool from the running JDK makes a self-signed RSA key for CN=localhost in a PKCS12
        // store. The password contains a backslash.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "sec\\ret1",
                "-alias", "admin", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        int port = freePort();
        // The backslash is doubled in the properties text, so the server reads the same password
        // keytool was given.
        Game.settings(dir, "adminPort=" + port + "\nadminToken=" + TOKEN + "\nadminKeystore=" + keystore
                + "\nadminKeystorePassword=sec\\\\ret1\n");
        try (Game first = Game.start(dir)) {
            // The settings are rewritten at each start; the second start reads the same password.
        }
        // This start reads the file as the first start rewrote it. The keystore only opens if that
        // rewrite kept the backslash escaped.
        try (Game game = Game.start(dir)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                store.load(in, "sec\\ret1".toCharArray());
            }
            Certificate cert = store.getCertificate("admin");
            // A trust store holding only the generated certificate lets the client accept the
            // server's self-signed one.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("admin", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpClient https = HttpClient.newBuilder().sslContext(ssl).build();
            HttpResponse<String> r = https.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port
                    + "/data.json?token=" + TOKEN)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, r.statusCode());
        }
    }
}
