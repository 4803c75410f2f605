/*
 * Runs the example host's start command and checks that the mod was loaded and printed its
 * registrations. Output is captured in a buffer, and the finally block restores the original
 * stream, so a throwing main still leaves the console intact for later tests.
 */
package ae2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraftforge.fml.common.Loader;

import org.junit.jupiter.api.Test;

class AppEngStartTest {

    /** The start command constructs the mod, runs its lifecycle and prints what it registered. */
    @Test
    void theHostLoadsTheModAndPrintsItsParts() {
        var out = new ByteArrayOutputStream();
        var console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ExampleHost.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // The mod under the mod id must be an AppEng and equal to what runtime returns.
        assertInstanceOf(AppEng.class, Loader.instance().getMods().get(AppEng.MOD_ID));
        assertEquals(AppEng.runtime(), Loader.instance().getMods().get(AppEng.MOD_ID));
        var printed = out.toString();
        for (var part : new String[] {"Block: ae2:pattern_starmap_dispatcher with tile", "ae2:blank_pattern",
                "StarmapCommandPacket", "PATTERN_STARMAP_DISPATCHER", "StarmapGrid", "ae2:block_entity",
                "ae2.integration.modules.hei.HeiPlugin"}) {
            // The message carries the full output so a missing part is easy to spot.
            assertTrue(printed.contains(part), part + " in " + printed);
        }
    }
}
