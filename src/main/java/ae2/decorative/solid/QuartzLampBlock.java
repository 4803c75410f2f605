/*
 * QuartzGlassBlock variant that calls func_149715_a with 1.0F in its constructor and, on the
 * client, spawns occasional Vibrant effects inside its block space when effects are enabled in
 * AEConfig.
 */
package ae2.decorative.solid;

import ae2.client.EffectType;
import ae2.core.AEConfig;
import ae2.core.AppEngBase;

import java.util.Random;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.jetbrains.annotations.NotNull;

public class QuartzLampBlock extends QuartzGlassBlock {
    public QuartzLampBlock() {
        this.func_149715_a(1.0F);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_180655_c(final @NotNull IBlockState state, final @NotNull World level, final @NotNull BlockPos pos, final @NotNull Random random) {
        if (!AEConfig.instance().isEnableEffects()) {
            return;
        }

        // The runtime decides from the given random whether this call adds a particle, so the
        // spawn rate is set there, not here.
        if (AppEngBase.runtime().shouldAddParticles(random)) {
            // Each offset is (r - 0.5) * 0.96 with r in [0, 1), so it lies in [-0.48, 0.48) around
            // the block centre; r = 0.9 gives 0.5 + 0.384 = 0.884 within the block.
            final double offsetX = (random.nextFloat() - 0.5F) * 0.96D;
            final double offsetY = (random.nextFloat() - 0.5F) * 0.96D;
            final double offsetZ = (random.nextFloat() - 0.5F) * 0.96D;

            AppEngBase.runtime().spawnEffect(EffectType.Vibrant, level, 0.5 + pos.func_177958_n() + offsetX,
                    0.5 + pos.func_177956_o() + offsetY, 0.5 + pos.func_177952_p() + offsetZ,
                    null);
        }
    }
}
