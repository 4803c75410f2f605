/*
 * Holds the mod's settings as string properties in one static instance, created by load and
 * returned by instance(), which is null until load has run. Getters parse the stored text on every
 * call and fall back to a default, so a missing or malformed entry never fails. Every setter
 * stores its value and rewrites the whole file.
 */
package ae2.core;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import ae2.api.config.PinDisplayMode;
import ae2.api.config.TerminalStyle;

/**
 * The mod's settings, read from its config file at start and written back when the game changes
 * one.
 */
public final class AEConfig {
    /**
     * The property names used in the file; renaming one makes existing files lose that setting.
     */
    private static final String DEBUG_TOOLS = "debugTools";
    private static final String SHOW_DEBUG_GUI_OVERLAYS = "showDebugGuiOverlays";
    private static final String ENABLE_EFFECTS = "enableEffects";
    private static final String TERMINAL_STYLE = "terminalStyle";
    private static final String PIN_DISPLAY_MODE = "pinDisplayMode";
    private static final String TERMINAL_DISPLAY_FROZEN = "terminalDisplayFrozen";
    private static final String SEARCH_HISTORY = "searchHistory";
    private static final String REMEMBER_LAST_SEARCH = "rememberLastSearch";
    private static final String AUTO_FOCUS_SEARCH = "autoFocusSearch";
    private static final String USE_EXTERNAL_SEARCH = "useExternalSearch";
    private static final String SYNC_WITH_EXTERNAL_SEARCH = "syncWithExternalSearch";
    private static final String USE_LARGE_FONTS = "useLargeFonts";

    /**
     * Replaced as a whole by each load; null before the first one.
     */
    private static AEConfig instance;

    private final File file;
    private final Properties values = new Properties();

    private AEConfig(File file) {
        this.file = file;
    }

    public static AEConfig instance() {
        return instance;
    }

    /**
     * Reads the config file; a missing file or setting keeps its default.
     */
    public static void load(File file) {
        var config = new AEConfig(file);
        // A missing file, or a path that is not a regular file, leaves the properties empty, so
        // every getter returns its default.
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config.values.load(reader);
            } catch (IOException e) {
                AELog.warn(e, "Unable to read the config file %s", file);
            }
        }
        instance = config;
    }

    private boolean get(String key, boolean defaultValue) {
        // parseBoolean gives true only for "true" in any case, so a mistyped value reads as false
        // even where the default is true.
        return Boolean.parseBoolean(this.values.getProperty(key, Boolean.toString(defaultValue)));
    }

    /** A setting's constant by name; an unknown name keeps the default. */
    private <T extends Enum<T>> T get(String key, T defaultValue) {
        // A missing property gives null, which matches no constant; names must match exactly, case
        // included.
        String name = this.values.getProperty(key);
        // getDeclaringClass still finds the enum when a constant has its own body.
        for (T value : defaultValue.getDeclaringClass().getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return defaultValue;
    }

    private void set(String key, boolean value) {
        this.set(key, Boolean.toString(value));
    }

    private void set(String key, String value) {
        // Every set writes all the properties, not just the one that changed.
        this.values.setProperty(key, value);
        try {
            Files.createDirectories(this.file.toPath().getParent());
            try (Writer writer = Files.newBufferedWriter(this.file.toPath(), StandardCharsets.UTF_8)) {
                this.values.store(writer, "ae2");
            }
        } catch (IOException e) {
            AELog.warn(e, "Unable to write the config file %s", this.file);
        }
    }

    public boolean isDebugToolsEnabled() {
        return this.get(DEBUG_TOOLS, false);
    }

    public boolean isShowDebugGuiOverlays() {
        return this.get(SHOW_DEBUG_GUI_OVERLAYS, false);
    }

    public void setShowDebugGuiOverlays(boolean enabled) {
        this.set(SHOW_DEBUG_GUI_OVERLAYS, enabled);
    }

    public boolean isEnableEffects() {
        return this.get(ENABLE_EFFECTS, true);
    }

    public TerminalStyle getTerminalStyle() {
        // A missing or unknown style name gives TALL.
        return this.get(TERMINAL_STYLE, TerminalStyle.TALL);
    }

    public void setTerminalStyle(TerminalStyle style) {
        this.set(TERMINAL_STYLE, style.name());
    }

    public PinDisplayMode getPinDisplayMode() {
        // A missing or unknown mode name gives SORT_TOP.
        return this.get(PIN_DISPLAY_MODE, PinDisplayMode.SORT_TOP);
    }

    /** While frozen, a terminal keeps its entries in place instead of resorting them. */
    public boolean isTerminalDisplayFrozen() {
        return this.get(TERMINAL_DISPLAY_FROZEN, false);
    }

    public void setTerminalDisplayFrozen(boolean frozen) {
        this.set(TERMINAL_DISPLAY_FROZEN, frozen);
    }

    public boolean isSearchHistoryEnabled() {
        return this.get(SEARCH_HISTORY, true);
    }

    public boolean isRememberLastSearch() {
        return this.get(REMEMBER_LAST_SEARCH, true);
    }

    public boolean isAutoFocusSearch() {
        return this.get(AUTO_FOCUS_SEARCH, false);
    }

    /** Whether terminals search with the item list mod's search field. */
    public boolean isUseExternalSearch() {
        return this.get(USE_EXTERNAL_SEARCH, false);
    }

    public boolean isSyncWithExternalSearch() {
        // Defaults to true, while the external search it goes with defaults to false.
        return this.get(SYNC_WITH_EXTERNAL_SEARCH, true);
    }

    /** Terminal amounts in the larger font (fewer characters fit). */
    public boolean isUseLargeFonts() {
        return this.get(USE_LARGE_FONTS, false);
    }
}
