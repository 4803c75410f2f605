/*
 * Entity counterpart of the block probe provider. It fills an NBT tag from the registry's entity
 * data providers when the player is an EntityPlayerMP, then runs the entity body providers against
 * a builder wrapping the probe panel.
 */
package ae2.integration.modules.theoneprobe;

import ae2.api.integrations.igtooltip.TooltipContext;
import ae2.api.integrations.theoneprobe.TopEntityContext;
import ae2.integration.modules.igtooltip.TooltipProviderRegistry;

import mcjty.theoneprobe.api.IProbeHitEntityData;
import mcjty.theoneprobe.api.IProbeInfo;
import mcjty.theoneprobe.api.IProbeInfoEntityProvider;
import mcjty.theoneprobe.api.ProbeMode;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public final class EntityInfoProvider implements IProbeInfoEntityProvider {
    private final TooltipProviderRegistry providers;

    public EntityInfoProvider(TooltipProviderRegistry providers) {
        this.providers = providers;
    }

    @Override
    public String getID() {
        return "ae2:entity";
    }

    @Override
    public void addProbeEntityInfo(
            ProbeMode mode,
            IProbeInfo probeInfo,
            EntityPlayer player,
            World world,
            Entity entity,
            IProbeHitEntityData hit) {
        var serverData = new NBTTagCompound();
        // For any other player the tag stays empty, yet body providers still run and read it.
        if (player instanceof EntityPlayerMP) {
            providers.collectEntityData(player, entity, serverData);
        }
        var context = new TooltipContext(serverData, hit.getHitVec(), player);
        // Wrapping the panel in a TopEntityContext lets body providers reach the probe mode, world
        // and hit data through the builder's extension lookup.
        var builder = new TopTooltipBuilder(new TopEntityContext(mode, probeInfo, player, world, entity, hit));
        providers.buildEntityBody(entity, context, builder);
    }
}
