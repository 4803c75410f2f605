// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): adds the lines for
// a looked-at entity.
package mcjty.theoneprobe.api;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public interface IProbeInfoEntityProvider {
    String getID();

    void addProbeEntityInfo(ProbeMode mode, IProbeInfo probeInfo, EntityPlayer player, World world, Entity entity,
            IProbeHitEntityData data);
}
