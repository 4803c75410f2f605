// The example host: a short program standing in for the game, which does the host's part and no
// more. It loads the mod the way Forge does, with the other mods present, and prints what the
// mod registered.
package examplehost;

import java.io.File;
import java.util.List;
import java.util.Set;

import ae2.core.AppEng;

import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;

public final class ExampleHost {
    /** The other mods the host loads beside this one. */
    public static final Set<String> OTHER_MODS = Set.of("jei", "theoneprobe", "neofontrender",
            "neofontrender_ui_enhancements");

    private static boolean started;

    private ExampleHost() {
    }

    /** Loads the mod as Forge does, once for the process; tests and runs start here. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Loader.instance().loadMods(Side.CLIENT, new File("run/config"), List.of(AppEng.class), OTHER_MODS);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Mods: " + Loader.instance().getMods().keySet() + " with " + OTHER_MODS);
    }
}
