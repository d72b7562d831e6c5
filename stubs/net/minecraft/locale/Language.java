// Stand-in of the host (Minecraft 1.21.1): the en_us translations of every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Unlike the game, where the client injects a language loaded from resource packs for the selected
 * code, this stub reads only en_us.json files found on the classpath, from every namespace, and
 * never swaps its instance.
 */
public class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> storage;

    protected Language(Map<String, String> storage) {
        this.storage = Collections.unmodifiableMap(storage);
    }

    /** Loaded on first use from the context class loader (or this class's loader). */
    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                language = instance;
                if (language == null) {
                    language = instance = loadDefault();
                }
            }
        }
        return language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String defaultValue) {
        String value = storage.get(key);
        return value != null ? value : defaultValue;
    }

    /** A new language from every assets/NAMESPACE/lang/en_us.json the class loader sees. */
    public static Language loadDefault() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        Map<String, String> storage = new HashMap<>();
        // The game's loadDefault reads only the minecraft namespace; here files from every
        // namespace share one map, so a later file overwrites an earlier file's duplicate keys.
        for (URL file : findLangFiles(loader)) {
            try (InputStream in = file.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        // Values are stored raw; the game also rewrites unsupported format
                        // patterns such as %d into %s.
                        storage.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                System.err.println("[lang] could not read " + file + ": " + e);
            }
        }
        return new Language(storage);
    }

    /** Walks each "assets" root, as a directory or inside a jar. */
    private static Set<URL> findLangFiles(ClassLoader loader) {
        Set<URL> files = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                try {
                    if ("file".equals(root.getProtocol())) {
                        collectFromDirectory(Path.of(root.toURI()), files);
                    } else if ("jar".equals(root.getProtocol())) {
                        collectFromJar(root, files);
                    }
                } catch (Exception e) {
                    System.err.println("[lang] could not scan " + root + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("[lang] could not list assets: " + e);
        }
        return files;
    }

    private static void collectFromDirectory(Path assets, Set<URL> files) throws IOException {
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path namespace : namespaces) {
                Path file = namespace.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    files.add(file.toUri().toURL());
                }
            }
        }
    }

    private static void collectFromJar(URL root, Set<URL> files) throws IOException {
        URLConnection connection = root.openConnection();
        if (!(connection instanceof JarURLConnection jarConnection)) {
            return;
        }
        jarConnection.setUseCaches(false);
        URL jarUrl = jarConnection.getJarFileURL();
        try (JarFile jar = jarConnection.getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (LANG_ENTRY.matcher(name).matches()) {
                    files.add(URI.create("jar:" + jarUrl + "!/" + name).toURL());
                }
            }
        }
    }
}
