package ae2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;

import net.minecraftforge.fml.common.Loader;

import org.junit.jupiter.api.Test;

class AppEngStartTest {

    /** S1: the host constructs the mod and runs its lifecycle. */
    @Test
    void theHostLoadsTheMod() {
        ExampleHost.start();
        assertInstanceOf(AppEng.class, Loader.instance().getMods().get(AppEng.MOD_ID));
        assertEquals(AppEng.runtime(), Loader.instance().getMods().get(AppEng.MOD_ID));
        assertTrue(Loader.isModLoaded("jei"));
        assertEquals("ae2:textures/x.png", AppEng.makeId("textures/x.png").toString());
    }
}
