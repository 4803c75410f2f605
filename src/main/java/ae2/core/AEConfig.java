package ae2.core;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The mod's settings, read from its config file at start and written back when the game changes
 * one.
 */
public final class AEConfig {
    private static final String DEBUG_TOOLS = "debugTools";
    private static final String SHOW_DEBUG_GUI_OVERLAYS = "showDebugGuiOverlays";
    private static final String ENABLE_EFFECTS = "enableEffects";
    private static final String USE_LARGE_FONTS = "useLargeFonts";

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
        return Boolean.parseBoolean(this.values.getProperty(key, Boolean.toString(defaultValue)));
    }

    private void set(String key, boolean value) {
        this.values.setProperty(key, Boolean.toString(value));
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

    /** Terminal amounts in the larger font (fewer characters fit). */
    public boolean isUseLargeFonts() {
        return this.get(USE_LARGE_FONTS, false);
    }
}
