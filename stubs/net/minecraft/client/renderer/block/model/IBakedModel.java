// Stand-in for Minecraft 1.12.2's IBakedModel (host stand-in, written from the mod's calls).
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;

/**
 * Only two of Minecraft's IBakedModel methods are declared in this stub.
 */
public interface IBakedModel {
    /** getQuads: the quads facing side, or with side null those facing no side */
    List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand);

    /** isGui3d */
    boolean func_177556_c();
}
