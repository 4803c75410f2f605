/*
 * Runs the mod's start in two Forge phases. Pre-initialisation loads the config, registers items
 * and then blocks, pairs crafting blocks with their upgrades and, on the client, starts the
 * effects. Initialisation then sets up grid services, the packet channel, screen ids and the GUI
 * handler, followed by the client-only commands, screens and tooltip hooks. The upgrade pairs read
 * both definitions classes, so they come after both register calls.
 */
package ae2.core;

import ae2.client.commands.ClientCommands;
import ae2.client.gui.StackTooltipRenderer;
import ae2.client.gui.implementations.GuiMachine;
import ae2.client.gui.implementations.GuiNetworkStatus;
import ae2.client.gui.starmap.GuiStarmap;
import ae2.container.GuiIds;
import ae2.container.implementations.ContainerMachine;
import ae2.container.implementations.ContainerNetworkStatus;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.core.gui.GuiHandler;
import ae2.core.network.InitNetwork;
import ae2.core.registries.CraftingUnitTransformationRegistry;
import ae2.integration.modules.uie.UieTooltipCompat;
import ae2.me.InitGridServices;

import java.io.File;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLInterModComms;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;

/**
 * The mod's entry point: Forge constructs this class and calls its lifecycle handlers, which set
 * every part of the mod going.
 */
@Mod(modid = AppEng.MOD_ID)
public final class AppEng extends AppEngBase {
    public static final String MOD_ID = "ae2";

    /**
     * Ids live in the ae2 namespace, so makeId("io_port") gives ae2:io_port.
     */
    public static ResourceLocation makeId(String path) {
        return new ResourceLocation(MOD_ID, path);
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        AELog.info("Starting on the %s side", event.getSide());
        // The config is read before anything is registered, from ae2.cfg in the mod configuration
        // directory.
        AEConfig.load(new File(event.getModConfigurationDirectory(), MOD_ID + ".cfg"));
        AEItems.register();
        AEBlocks.register();
        var craftingUnits = CraftingUnitTransformationRegistry.getInstance();
        // Each pair names a crafting block and the stack registered as its upgrade; both
        // definitions already exist because their classes loaded on the register calls above.
        craftingUnits.registerUpgrade(AEBlocks.CRAFTING_ACCELERATOR.block(), AEItems.ENGINEERING_PROCESSOR.stack());
        craftingUnits.registerUpgrade(AEBlocks.CRAFTING_STORAGE_1K.block(), AEItems.CELL_COMPONENT_1K.stack());
        // Only the client gets effects; on a server clientEffects stays null and the effect calls
        // in AppEngBase do nothing.
        if (event.getSide().isClient()) {
            this.startClientEffects();
        }
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        InitGridServices.init();
        // The mod's packets and screens.
        InitNetwork.init();
        // Screen ids are set up before the GUI handler is registered and before the client screens
        // below are bound to their keys.
        GuiIds.init();
        NetworkRegistry.INSTANCE.registerGuiHandler(this, new GuiHandler());
        ContainerMachine.register();
        // TheOneProbe constructs the named module and hands it the probe's API.
        if (Loader.isModLoaded("theoneprobe")) {
            FMLInterModComms.sendFunctionMessage("theoneprobe", "getTheOneProbe",
                    "ae2.integration.modules.theoneprobe.TheOneProbeModule");
        }
        // Commands, screens and tooltip hooks are set up only on the client, so a dedicated server
        // skips them.
        if (event.getSide().isClient()) {
            ClientCommands.register();
            GuiMachine.register();
            GuiIds.registerScreen(GuiIds.GuiKey.NETWORK_STATUS, ContainerNetworkStatus.class, GuiNetworkStatus::new);
            GuiIds.registerScreen(GuiIds.GuiKey.PATTERN_STARMAP_DISPATCHER, ContainerStarmap.class, GuiStarmap::new);
            // Storage cell contents drawn over their reserved lines in item tooltips, or inline in
            // NeoFontRender UI Enhancements' tooltips when that is loaded.
            MinecraftForge.EVENT_BUS.register(StackTooltipRenderer.INSTANCE);
            UieTooltipCompat.init();
        }
    }
}
