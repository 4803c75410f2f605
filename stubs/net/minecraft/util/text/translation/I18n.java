// Stand-in for Minecraft 1.12.2's server-side I18n and its LanguageMap (host stand-in, written
// from the mod's calls): English text by lang key, read once from every assets/<domain>/lang/
// en_us.lang on the class path, after a few of the host's own keys.
package net.minecraft.util.text.translation;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.stream.Stream;

public class I18n {
    /** canTranslate */
    public static boolean func_94522_b(String key) {
        return Table.TEXT.containsKey(key);
    }

    /** translateToLocal: the key itself when it has no text */
    public static String func_74838_a(String key) {
        return Table.TEXT.getOrDefault(key, key);
    }

    /** translateToLocalFormatted: String.format over the text, as the host does */
    public static String func_74837_a(String key, Object... args) {
        String text = func_74838_a(key);
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }

    // Read on first use, once, by the class loader's own lock.
    private static final class Table {
        static final Map<String, String> TEXT = load();
    }

    private static Map<String, String> load() {
        var map = new Object2ObjectOpenHashMap<String, String>();
        // The few vanilla keys the mod's screens use; the host's own lang file is not part of the
        // stand-in.
        map.put("gui.done", "Done");
        map.put("gui.cancel", "Cancel");
        try {
            Enumeration<URL> roots = I18n.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // The host runs from class folders (the build's and the tests'); jars on the class
                // path carry no lang files.
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> domains = Files.list(Path.of(root.toURI()))) {
                        for (Path domain : (Iterable<Path>) domains::iterator) {
                            Path lang = domain.resolve("lang/en_us.lang");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in, map);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** The lang form: key=value lines, # comments. */
    private static void read(InputStream in, Map<String, String> map) throws IOException {
        var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq > 0) {
                // Values are kept as written; Minecraft's LanguageMap rewrites %d and %f
                // conversions, with any index or width, to %s as it loads.
                map.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
    }
}
