package ae2.api.integrations.theoneprobe;

import mcjty.theoneprobe.api.IProbeHitData;
import mcjty.theoneprobe.api.IProbeInfo;
import mcjty.theoneprobe.api.ProbeMode;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/**
 * Wraps the arguments of a probe query for a block.
 */
public record TopBlockContext(ProbeMode mode,
                              IProbeInfo info,
                              EntityPlayer player,
                              World world,
                              IBlockState state,
                              IProbeHitData hit) {}
