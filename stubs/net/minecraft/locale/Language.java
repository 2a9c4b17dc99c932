// Stand-in for Minecraft's net.minecraft.locale.Language: every assets/*/lang/en_us.json on the class path, read once.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Language {
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    /**
     * No other language can be set in this stub, unlike Minecraft, where Language.inject replaces
     * the instance.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(load());
        }
        return instance;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        try {
            for (URL assets : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                List<Path> namespaces;
                try (var listing = Files.list(pathOf(assets.toURI()))) {
                    namespaces = listing.toList();
                }
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            json.entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException unreadable) {
            throw new UncheckedIOException(new IOException("could not read the language files", unreadable));
        }
        return entries;
    }

    /** A folder on the class path, or a folder inside a jar on it. */
    private static Path pathOf(URI uri) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException alreadyOpen) {
                // opened by an earlier lookup
            }
        }
        return Path.of(uri);
    }
}
