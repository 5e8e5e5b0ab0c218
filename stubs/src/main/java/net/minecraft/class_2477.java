// Stand-in for Minecraft's Language (class_2477): every assets/*/lang/en_us.json on the class path.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class class_2477 {
    private static class_2477 instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized class_2477 method_10517() {
        if (instance == null) {
            instance = new class_2477();
            instance.load();
        }
        return instance;
    }

    private void load() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = class_2477.class.getClassLoader();
            // Reads both namespaces' files from every class path entry and throws on failure,
            // where the game's default reads the vanilla file only and logs errors.
            for (String ns : new String[]{"minecraft", "tghindsight"}) {
                Enumeration<URL> urls = loader.getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (String k : o.keySet()) entries.put(k, o.get(k).getAsString());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read the language files", e);
        }
    }

    public String method_48307(String key, String fallback) { return entries.getOrDefault(key, fallback); }
}
