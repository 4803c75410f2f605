/*
 * Reads each style document once, parses its JSON sections into a GuiStyle and caches it by path;
 * reloadAll rereads every cached path. Lookups and reloads are synchronized on the class, so the
 * cache map is only touched under that lock. Read and parse failures surface as
 * IllegalArgumentException naming the path, and a failed load is not cached, so the next request
 * tries again.
 */
package ae2.client.gui.style;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import net.minecraft.util.text.TextComponentTranslation;

import org.jetbrains.annotations.Nullable;

/**
 * Loads screen style documents from the mod's assets ({@code /screens/...} is read from
 * {@code assets/ae2/screens/...}) and keeps each loaded one until the styles are reloaded.
 */
public final class GuiStyleManager {
    /**
     * Prepended to the requested path; the leading slash makes the class lookup start at the
     * classpath root.
     */
    private static final String ASSET_ROOT = "/assets/ae2";
    /**
     * Keyed by the path string exactly as callers pass it, so two spellings of one file are cached
     * twice.
     */
    private static final Map<String, GuiStyle> CACHE = new Object2ObjectOpenHashMap<>();

    private GuiStyleManager() {
    }

    public static synchronized GuiStyle loadStyleDoc(String path) {
        var cached = CACHE.get(path);
        if (cached == null) {
            cached = read(path);
            CACHE.put(path, cached);
        }
        return cached;
    }

    /** Forgets the loaded documents and reads them again; answers how many were read. */
    static synchronized int reloadAll() {
        // The keys are copied out first because clearing the map also empties its key set view.
        var paths = CACHE.keySet().toArray(new String[0]);
        CACHE.clear();
        for (var path : paths) {
            // An exception here stops the loop, leaving the remaining paths out of the cache until
            // something loads them again.
            loadStyleDoc(path);
        }
        return paths.length;
    }

    private static GuiStyle read(String path) {
        var stream = GuiStyleManager.class.getResourceAsStream(ASSET_ROOT + path);
        // getResourceAsStream gives null for a missing resource.
        if (stream == null) {
            throw new IllegalArgumentException("Missing screen style " + path);
        }
        // try-with-resources closes the reader, and with it the stream.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return parse(new JsonParser().parse(reader).getAsJsonObject());
        } catch (IOException | JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("Invalid screen style " + path + ": " + e.getMessage(), e);
        }
    }

    private static GuiStyle parse(JsonObject doc) {
        Map<PaletteColor, Color> palette = new Object2ObjectOpenHashMap<>();
        // Absent sections read as empty, so a document may leave any of them out.
        for (var entry : object(doc, "palette").entrySet()) {
            // Palette keys must be PaletteColor constant names exactly; valueOf throws on anything
            // else.
            palette.put(PaletteColor.valueOf(entry.getKey()), Color.parse(entry.getValue().getAsString()));
        }
        Map<String, SlotPosition> slots = new Object2ObjectOpenHashMap<>();
        for (var entry : object(doc, "slots").entrySet()) {
            var slot = entry.getValue().getAsJsonObject();
            // Unset edges stay null rather than 0; columns defaults to 1.
            slots.put(entry.getKey(), new SlotPosition(edge(slot, "left"), edge(slot, "top"), edge(slot, "right"),
                    edge(slot, "bottom"), slot.has("columns") ? slot.get("columns").getAsInt() : 1));
        }
        Map<String, WidgetStyle> widgets = new Object2ObjectOpenHashMap<>();
        for (var entry : object(doc, "widgets").entrySet()) {
            var widget = entry.getValue().getAsJsonObject();
            // Width and height default to 0 when absent.
            widgets.put(entry.getKey(), new WidgetStyle(edge(widget, "left"), edge(widget, "top"),
                    edge(widget, "right"), edge(widget, "bottom"), size(widget, "width"), size(widget, "height")));
        }
        Map<String, Text> text = new Object2ObjectOpenHashMap<>();
        for (var entry : object(doc, "text").entrySet()) {
            var item = entry.getValue().getAsJsonObject();
            var position = item.getAsJsonObject("position");
            // The text value is a translation key, resolved when the component is shown.
            text.put(entry.getKey(), new Text(new TextComponentTranslation(item.get("text").getAsString()),
                    new Position(edge(position, "left"), edge(position, "top"), edge(position, "right"),
                            edge(position, "bottom")),
                    item.has("color") ? PaletteColor.valueOf(item.get("color").getAsString())
                            : PaletteColor.DEFAULT_TEXT_COLOR));
        }
        TerminalStyle terminal = null;
        if (doc.has("terminalStyle")) {
            var style = doc.getAsJsonObject("terminalStyle");
            // Once the section exists, all five sprites and slotsPerRow are required.
            terminal = new TerminalStyle(blitter(style, "header"), blitter(style, "firstRow"), blitter(style, "row"),
                    blitter(style, "lastRow"), blitter(style, "bottom"), style.get("slotsPerRow").getAsInt());
        }
        return new GuiStyle(palette, slots, widgets, text, terminal);
    }

    private static JsonObject object(JsonObject doc, String key) {
        return doc.has(key) ? doc.getAsJsonObject(key) : new JsonObject();
    }

    @Nullable
    private static Integer edge(JsonObject object, String key) {
        // Null marks an absent edge, so callers can tell it from an explicit 0.
        return object.has(key) ? object.get(key).getAsInt() : null;
    }

    private static int size(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }

    /** A sprite: {"texture": "guis/terminal.png", "srcRect": [x, y, width, height]}. */
    private static Blitter blitter(JsonObject style, String key) {
        var sprite = style.getAsJsonObject(key);
        // getAsJsonObject yields null for an absent member, which becomes this error.
        if (sprite == null) {
            throw new IllegalStateException("terminalStyle needs " + key);
        }
        JsonArray rect = sprite.getAsJsonArray("srcRect");
        // Each sprite gets its own blitter on a 256 px sheet, with the srcRect's four numbers as
        // x, y, width and height.
        return Blitter.texture(sprite.get("texture").getAsString()).src(rect.get(0).getAsInt(), rect.get(1).getAsInt(),
                rect.get(2).getAsInt(), rect.get(3).getAsInt());
    }
}
