// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): where the probe
// hit a block.
package mcjty.theoneprobe.api;

import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

public interface IProbeHitData {
    BlockPos getPos();

    Vec3d getHitVec();
}
