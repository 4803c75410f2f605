// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): lets a mod change
// what the probe's own default lines show for a looked-at entity or block.
package mcjty.theoneprobe.api;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public interface IProbeConfigProvider {
    void getProbeConfig(IProbeConfig config, EntityPlayer player, World world, Entity entity,
            IProbeHitEntityData data);

    void getProbeConfig(IProbeConfig config, EntityPlayer player, World world, IBlockState state,
            IProbeHitData data);
}
