/*
 * Turns off TheOneProbe's chest-contents listing for blocks registered under the mod's namespace
 * and leaves the probe's settings alone for every other block and for entities.
 */
package ae2.integration.modules.theoneprobe;

import ae2.core.AppEng;

import mcjty.theoneprobe.api.IProbeConfig;
import mcjty.theoneprobe.api.IProbeConfigProvider;
import mcjty.theoneprobe.api.IProbeHitData;
import mcjty.theoneprobe.api.IProbeHitEntityData;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

/**
 * The mod's machines keep internal inventories (patterns, upgrades, cells in transit) that are not storage, and
 * its own providers describe the machine. So for the mod's blocks the probe does not list their inventory as a
 * chest's contents; everything else keeps the probe's defaults.
 */
public final class AEConfigProvider implements IProbeConfigProvider {
    @Override
    public void getProbeConfig(IProbeConfig config, EntityPlayer player, World world, Entity entity,
            IProbeHitEntityData data) {
        // The probe lists no contents for entities, so there is nothing here to turn off.
    }

    @Override
    public void getProbeConfig(IProbeConfig config, EntityPlayer player, World world, IBlockState state,
            IProbeHitData data) {
        // An unregistered block has no id and is not the mod's.
        ResourceLocation id = state.func_177230_c().getRegistryName();
        // The check uses only the namespace, so every block registered under the mod's id is
        // covered, whatever its path.
        if (id != null && AppEng.MOD_ID.equals(id.func_110624_b())) {
            // Only the chest-contents setting changes; every other setting stays as the probe set
            // it.
            config.showChestContents(IProbeConfig.ConfigMode.NOT);
        }
    }
}
