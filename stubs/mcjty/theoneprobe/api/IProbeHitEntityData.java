// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): where the probe
// hit an entity.
package mcjty.theoneprobe.api;

import net.minecraft.util.math.Vec3d;

public interface IProbeHitEntityData {
    Vec3d getHitVec();
}
