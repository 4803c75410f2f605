/*
 * Runs the client-only ae2client command the way the player types it and checks its replies, its
 * effect on AEConfig, its tab completion and its usage text. Each reply is read back as the newest
 * chat line. Config is shared global state: debugTools writes a temporary ae2.cfg and reloads it,
 * and reset reloads the run config and clears the dev-environment property after every test, so
 * one test's settings never reach the next.
 */
package ae2.client.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.PlayerActions;
import ae2.client.gui.starmap.GuiStarmap;
import ae2.core.AEConfig;
import ae2.core.definitions.AEBlocks;

import examplehost.ExampleHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ClientCommandHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCommandsTest {
    /**
     * The reply expected for a missing, unknown or extra argument, and for a subcommand whose
     * condition doesn't hold.
     */
    private static final String USAGE = "/ae2client <reload_screens|highlight_gui_areas>";

    /**
     * JUnit gives each test its own empty directory, so the ae2.cfg written here never touches the
     * run config.
     */
    @TempDir
    Path config;

    @AfterEach
    void reset() {
        // The reload test sets this property; clearing it keeps reload_screens refused for any
        // test that runs after it.
        System.clearProperty("fml.deobfuscatedEnvironment");
        AEConfig.load(new File("run/config/ae2.cfg"));
    }

    /** Types a line as the player and gives the last chat line it got back. */
    private static String type(String line) {
        var player = ExampleHost.CLIENT_PLAYER;
        ClientCommandHandler.instance.func_71556_a(player, line);
        // Only the newest line is read, so each call checks just the reply to the line it typed.
        return player.chat.getLast().func_150260_c();
    }

    private void debugTools(boolean on) throws IOException {
        File file = this.config.resolve("ae2.cfg").toFile();
        // The whole file is rewritten on each call, so the flag holds only the value from the
        // latest call.
        Files.writeString(file.toPath(), "debugTools=" + on + "\n");
        AEConfig.load(file);
    }

    /** The rectangles that one frame of the open screen draws. */
    private static int rectsDrawn() {
        // drawnRects is a running total, so the difference counts only the rectangles of this one
        // frame.
        int before = Gui.drawnRects();
        Minecraft.func_71410_x().drawFrame(0);
        return Gui.drawnRects() - before;
    }

    /**
     * The typed command toggles the overlays with debug tools on and tells the new state; the
     * open starmap outlines its slots and buttons while they are on.
     */
    @Test
    void highlightTogglesTheOverlaysOnlyWithDebugTools() throws IOException {
        ExampleHost.start();
        debugTools(true);
        var pos = PlayerActions.place(AEBlocks.PATTERN_STARMAP_DISPATCHER, new BlockPos(-6, 1, -3));
        PlayerActions.rightClick(pos);
        assertInstanceOf(GuiStarmap.class, Minecraft.func_71410_x().field_71462_r);
        // Baseline with the overlays off; the counts after each toggle are compared with it.
        int plain = rectsDrawn();
        assertEquals("GUI area overlays are on", type("/ae2client highlight_gui_areas"));
        assertTrue(AEConfig.instance().isShowDebugGuiOverlays());
        assertTrue(rectsDrawn() > plain);
        // The subcommand name is matched regardless of case, and a second use flips the overlays
        // back off.
        assertEquals("GUI area overlays are off", type("/ae2client HIGHLIGHT_GUI_AREAS"));
        // Once the overlays are off again, the frame draws exactly the baseline count, so nothing
        // of the overlay is left behind.
        assertEquals(plain, rectsDrawn());
        ExampleHost.PLAYER.func_71053_j();
        ExampleHost.SERVER_WORLD.func_175698_g(pos);
        // With debug tools on, completing an empty argument offers both subcommands in this order.
        assertEquals(List.of("reload_screens", "highlight_gui_areas"),
                ClientCommandHandler.instance.func_180524_a(ExampleHost.CLIENT_PLAYER, "/ae2client ", null));

        debugTools(false);
        // With debug tools off, the highlight subcommand gets the usage reply like an unknown word
        // and leaves the flag off.
        assertEquals(USAGE, type("/ae2client highlight_gui_areas"));
        assertFalse(AEConfig.instance().isShowDebugGuiOverlays());
        // The prefix "r" matches only reload_screens, and with debug tools off the highlight
        // subcommand isn't offered at all.
        assertEquals(List.of("reload_screens"),
                ClientCommandHandler.instance.func_180524_a(ExampleHost.CLIENT_PLAYER, "/ae2client r", null));
    }

    @Test
    void reloadNeedsADevEnvironmentAndAnythingElseGivesTheUsage() {
        ExampleHost.start();
        // Without the dev-environment property, reload_screens is refused with the usage.
        assertEquals(USAGE, type("/ae2client reload_screens"));
        System.setProperty("fml.deobfuscatedEnvironment", "true");
        // Only the start of the reply is fixed; the rest varies with what was reloaded.
        assertTrue(type("/ae2client reload_screens").startsWith("Reloaded "));
        assertEquals(USAGE, type("/ae2client"));
        // An extra word after a valid subcommand still counts as a bad command.
        assertEquals(USAGE, type("/ae2client reload_screens extra"));
        assertEquals(USAGE, type("/ae2client other"));
    }
}
