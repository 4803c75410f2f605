/*
 * Feeds block tooltip data to the probe. For a probed position it builds a BlockTooltipTarget and,
 * on the server side only, fills an NBT tag from the registry's block data providers and the
 * network debug provider. It then runs the registry's block body providers, followed by the
 * network debug output, against a builder that wraps the probe's info panel.
 */
package ae2.integration.modules.theoneprobe;

import ae2.api.integrations.igtooltip.BlockTooltipTarget;
import ae2.api.integrations.igtooltip.TooltipContext;
import ae2.api.integrations.theoneprobe.TopBlockContext;
import ae2.integration.modules.igtooltip.NetworkDebugProvider;
import ae2.integration.modules.igtooltip.TooltipProviderRegistry;

import mcjty.theoneprobe.api.IProbeHitData;
import mcjty.theoneprobe.api.IProbeInfo;
import mcjty.theoneprobe.api.IProbeInfoProvider;
import mcjty.theoneprobe.api.ProbeMode;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public final class BlockEntityInfoProvider implements IProbeInfoProvider {
    private final TooltipProviderRegistry providers;

    public BlockEntityInfoProvider() {
        // Builds a private registry with both data and body providers loaded, instead of sharing
        // one.
        this(new TooltipProviderRegistry(true, true));
    }

    public BlockEntityInfoProvider(TooltipProviderRegistry providers) {
        this.providers = providers;
    }

    @Override
    public String getID() {
        return "ae2:block_entity";
    }

    @Override
    public void addProbeInfo(
            ProbeMode mode,
            IProbeInfo probeInfo,
            EntityPlayer player,
            World world,
            IBlockState state,
            IProbeHitData hit) {
        var target = new BlockTooltipTarget(world, hit.getPos(), state, world.func_175625_s(hit.getPos()));
        var serverData = new NBTTagCompound();

        // Server data is only gathered for an EntityPlayerMP. Otherwise serverData stays an empty
        // tag, yet the body providers below still run and read from it.
        if (player instanceof EntityPlayerMP) {
            providers.collectBlockData(player, target, serverData);
            if (target.blockEntity() != null) {
                // Runs after the registry providers and writes into the same tag, so its keys can
                // overwrite theirs.
                NetworkDebugProvider.provideServerData(player, target.blockEntity(), serverData);
            }
        }

        var context = new TooltipContext(serverData, hit.getHitVec(), player);
        var builder = new TopTooltipBuilder(new TopBlockContext(mode, probeInfo, player, world, state, hit));
        // Body providers see the same serverData tag filled above through the context.
        providers.buildBlockBody(target, context, builder);
        if (target.blockEntity() != null) {
            NetworkDebugProvider.addProbeInfoFromServerData(target.blockEntity(), hit.getHitVec(), serverData, builder);
        }
    }
}
