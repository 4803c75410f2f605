// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): adds the lines for
// a looked-at block.
package mcjty.theoneprobe.api;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public interface IProbeInfoProvider {
    String getID();

    void addProbeInfo(ProbeMode mode, IProbeInfo probeInfo, EntityPlayer player, World world, IBlockState state,
            IProbeHitData data);
}
