// Stand-in for the annotation scan HEI reads its plugins from (the recipe viewer's own part, with
// Forge's ASM data table folded in): the class files beside each loaded mod's class are read, and
// those whose bytes name the @JEIPlugin annotation are loaded and, when they carry it, constructed.
package mezz.jei.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JEIPlugin;

public final class PluginFinder {
    private static final byte[] DESCRIPTOR = ("L" + JEIPlugin.class.getName().replace('.', '/') + ";")
            .getBytes(StandardCharsets.UTF_8);

    private PluginFinder() {
    }

    public static List<IModPlugin> findPlugins(Collection<?> mods) {
        Set<String> classNames = new ObjectLinkedOpenHashSet<>();
        for (Object mod : mods) {
            var source = mod.getClass().getProtectionDomain().getCodeSource();
            if (source != null) {
                try {
                    scan(Path.of(source.getLocation().toURI()), classNames);
                } catch (URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        List<IModPlugin> plugins = new ObjectArrayList<>();
        for (String name : classNames) {
            try {
                Class<?> type = Class.forName(name, false, PluginFinder.class.getClassLoader());
                if (type.isAnnotationPresent(JEIPlugin.class) && IModPlugin.class.isAssignableFrom(type)) {
                    plugins.add((IModPlugin) type.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                // A plugin that fails to load or construct aborts the whole search here, unlike
                // HEI, which logs the failure and goes on with the other plugins.
                throw new IllegalStateException("Cannot construct plugin " + name, e);
            }
        }
        return plugins;
    }

    private static void scan(Path root, Set<String> classNames) {
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String relative = root.relativize(file).toString().replace('\\', '/');
                        if (relative.endsWith(".class") && names(Files.readAllBytes(file))) {
                            classNames.add(className(relative));
                        }
                    }
                }
            } else if (Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (var entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                        if (entry.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                if (names(in.readAllBytes())) {
                                    classNames.add(className(entry.getName()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    /** The annotation's descriptor sits in the class file's constant pool when the class uses it. */
    private static boolean names(byte[] bytes) {
        outer:
        for (int i = 0; i <= bytes.length - DESCRIPTOR.length; i++) {
            for (int j = 0; j < DESCRIPTOR.length; j++) {
                if (bytes[i + j] != DESCRIPTOR[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
