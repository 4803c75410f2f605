// The example host: a short program standing in for the game, which does the host's part and no
// more. It loads the mod the way Forge does, with the other mods present, and prints what the
// mod registered.
package examplehost;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import ae2.api.networking.GridServices;
import ae2.container.GuiIds;
import ae2.core.AppEng;
import ae2.core.network.InitNetwork;
import ae2.core.definitions.AEBlocks;

import mcjty.theoneprobe.TheOneProbe;
import mezz.jei.JustEnoughItems;
import mcjty.theoneprobe.api.IProbeInfoEntityProvider;
import mcjty.theoneprobe.api.IProbeInfoProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;
import neofontrender.api.client.tooltip.NfrTooltipApi;
import neofontrender.api.text.StructuredTextApi;
import neofontrender.api.text.route.TextRenderRouteApi;

import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;

public final class ExampleHost {
    /** The other mods the host loads beside this one. */
    public static final Set<String> OTHER_MODS = Set.of("jei", "theoneprobe", "neofontrender",
            "neofontrender_ui_enhancements");

    /** The integrated server, which ticks its worlds. */
    public static final MinecraftServer SERVER = new MinecraftServer();
    /** The overworld on the server side and the client's copy of it. */
    public static final World SERVER_WORLD = new World(DimensionType.OVERWORLD, false);
    public static final World CLIENT_WORLD = new World(DimensionType.OVERWORLD, true);
    /** The one player, on the server side and on the client side. */
    public static final EntityPlayerMP PLAYER = new EntityPlayerMP(SERVER_WORLD, "Player");
    /** The same player on the client side, linked to the server's as the connection would. */
    public static final EntityPlayerSP CLIENT_PLAYER = new EntityPlayerSP(Minecraft.func_71410_x(), CLIENT_WORLD, "Player");

    private static boolean started;

    private ExampleHost() {
    }

    /** Loads the mod as Forge does, once for the process; tests and runs start here. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Loader.instance().loadMods(Side.CLIENT, new File("run/config"), List.of(AppEng.class), OTHER_MODS);
            // The other mods take the IMC messages sent to them during the start.
            TheOneProbe.instance().receiveImc();
            // HEI finds the mods' plugins and starts its runtime once the mods are loaded.
            JustEnoughItems.start();
            // Opens the integrated world with its player.
            SERVER.field_71305_c.add(SERVER_WORLD);
            SERVER_WORLD.linkClientCopy(CLIENT_WORLD);
            SERVER_WORLD.func_72838_d(PLAYER);
            // The client joins it: its world and player, linked to the server's player.
            CLIENT_WORLD.func_72838_d(CLIENT_PLAYER);
            CLIENT_PLAYER.setServerPlayer(PLAYER);
            PLAYER.setClientPlayer(CLIENT_PLAYER);
            Minecraft.func_71410_x().field_71441_e = CLIENT_WORLD;
            Minecraft.func_71410_x().field_71439_g = CLIENT_PLAYER;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Mods: " + Loader.instance().getMods().keySet() + " with " + OTHER_MODS);
        System.out.println("Items: " + ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> id.func_110624_b().equals(AppEng.MOD_ID)).toList());
        System.out.println("World: " + SERVER_WORLD.field_73011_w.func_186058_p() + " with player "
                + PLAYER.func_70005_c_());
        System.out.println("TheOneProbe providers: "
                + TheOneProbe.instance().getProviders().stream().map(IProbeInfoProvider::getID).toList()
                + ", entity providers: "
                + TheOneProbe.instance().getEntityProviders().stream().map(IProbeInfoEntityProvider::getID).toList());
        System.out.println("HEI plugins: " + JustEnoughItems.getPlugins().stream()
                .map(plugin -> plugin.getClass().getName()).toList());
        System.out.println("NeoFontRender: text plugins " + StructuredTextApi.pluginIds() + ", routes "
                + TextRenderRouteApi.routeIds() + ", tooltip document hooks " + NfrTooltipApi.registrations());
        for (var block : AEBlocks.getBlocks()) {
            System.out.println("Block: " + block.id() + (block.tileClass() == null ? "" : " with tile " + block.tileClass().getSimpleName()));
        }
        System.out.println("Packets on channel " + InitNetwork.CHANNEL + ": " + InitNetwork.registeredPackets());
        System.out.println("GUI keys: " + Arrays.toString(GuiIds.GuiKey.values()));
        System.out.println("Grid services: " + GridServices.types().stream().map(Class::getSimpleName).toList());
    }
}
