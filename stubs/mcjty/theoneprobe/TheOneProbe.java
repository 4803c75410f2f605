// Stand-in for TheOneProbe (the other mod's part, written from the mod's calls). It takes the IMC
// function messages sent to it under "getTheOneProbe" and applies each to its API, which records
// the providers registered; when a player looks at a block or an entity, it lets the config
// providers adjust the look's config and then calls every registered provider, in registration
// order, collecting the elements they add.
package mcjty.theoneprobe;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import mcjty.theoneprobe.api.IProbeConfigProvider;
import mcjty.theoneprobe.api.IProbeHitData;
import mcjty.theoneprobe.api.IProbeHitEntityData;
import mcjty.theoneprobe.api.IProbeInfoEntityProvider;
import mcjty.theoneprobe.api.IProbeInfoProvider;
import mcjty.theoneprobe.api.ITheOneProbe;
import mcjty.theoneprobe.api.ProbeMode;
import mcjty.theoneprobe.apiimpl.ProbeConfig;
import mcjty.theoneprobe.apiimpl.ProbeInfo;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.event.FMLInterModComms;

public final class TheOneProbe implements ITheOneProbe {
    public static final String MODID = "theoneprobe";
    private static final TheOneProbe INSTANCE = new TheOneProbe();

    private final List<IProbeInfoProvider> providers = new ObjectArrayList<>();
    private final List<IProbeInfoEntityProvider> entityProviders = new ObjectArrayList<>();
    private final List<IProbeConfigProvider> configProviders = new ObjectArrayList<>();

    private TheOneProbe() {
    }

    public static TheOneProbe instance() {
        return INSTANCE;
    }

    /** The mod's IMC handling: applies each "getTheOneProbe" function sent to it to this API. */
    public void receiveImc() {
        for (FMLInterModComms.IMCMessage message : FMLInterModComms.takeMessages(MODID)) {
            if ("getTheOneProbe".equalsIgnoreCase(message.key) && message.isFunctionMessage()) {
                message.getFunctionValue(ITheOneProbe.class, Void.class).ifPresent(f -> f.apply(this));
            }
        }
    }

    @Override
    public void registerProvider(IProbeInfoProvider provider) {
        this.providers.add(provider);
    }

    @Override
    public void registerEntityProvider(IProbeInfoEntityProvider provider) {
        this.entityProviders.add(provider);
    }

    @Override
    public void registerProbeConfigProvider(IProbeConfigProvider provider) {
        this.configProviders.add(provider);
    }

    public List<IProbeInfoProvider> getProviders() {
        return this.providers;
    }

    public List<IProbeInfoEntityProvider> getEntityProviders() {
        return this.entityProviders;
    }

    /** A player looks at the block at pos, hitting it at hitVec. */
    public Look lookAtBlock(ProbeMode mode, EntityPlayer player, World world, BlockPos pos, Vec3d hitVec) {
        var state = world.func_180495_p(pos);
        IProbeHitData hit = new IProbeHitData() {
            @Override
            public BlockPos getPos() {
                return pos;
            }

            @Override
            public Vec3d getHitVec() {
                return hitVec;
            }
        };
        var look = new Look(new ProbeConfig(), new ProbeInfo());
        for (IProbeConfigProvider configProvider : this.configProviders) {
            configProvider.getProbeConfig(look.config(), player, world, state, hit);
        }
        // Only providers that mods registered run here; the real TheOneProbe also registers its
        // own built-in providers, which add default lines such as the block's name and mod.
        for (IProbeInfoProvider provider : this.providers) {
            provider.addProbeInfo(mode, look.info(), player, world, state, hit);
        }
        return look;
    }

    /** A player looks at an entity, hitting it at hitVec. */
    public Look lookAtEntity(ProbeMode mode, EntityPlayer player, World world, Entity entity, Vec3d hitVec) {
        IProbeHitEntityData hit = () -> hitVec;
        var look = new Look(new ProbeConfig(), new ProbeInfo());
        for (IProbeConfigProvider configProvider : this.configProviders) {
            configProvider.getProbeConfig(look.config(), player, world, entity, hit);
        }
        // As with blocks, no built-in entity provider is registered here, unlike the real
        // TheOneProbe, so a look shows only what registered entity providers add.
        for (IProbeInfoEntityProvider provider : this.entityProviders) {
            provider.addProbeEntityInfo(mode, look.info(), player, world, entity, hit);
        }
        return look;
    }

    /** What one look showed: the config after the config providers, and the panel's elements. */
    public record Look(ProbeConfig config, ProbeInfo info) {
    }
}
