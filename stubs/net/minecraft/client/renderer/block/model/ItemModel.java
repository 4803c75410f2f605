// Stand-in for the host's generated item model (host stand-in, not a Minecraft class name): the
// flat 16x16 item every stack is drawn with, a front and a back quad in the 7-int item vertex layout
// (position, colour, texture, normal), untinted.
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;

public final class ItemModel implements IBakedModel {
    private final List<BakedQuad> quads = List.of(quad(0.53125f, 0x7f),
            quad(0.46875f, 0x81));

    private static BakedQuad quad(float z, int normalZ) {
        float[][] corners = { { 0, 1 }, { 0, 0 }, { 1, 0 }, { 1, 1 } };
        int[] data = new int[28];
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * 7;
            data[offset] = Float.floatToRawIntBits(corners[vertex][0]);
            data[offset + 1] = Float.floatToRawIntBits(corners[vertex][1]);
            data[offset + 2] = Float.floatToRawIntBits(z);
            data[offset + 3] = -1;
            data[offset + 4] = Float.floatToRawIntBits(corners[vertex][0]);
            data[offset + 5] = Float.floatToRawIntBits(1 - corners[vertex][1]);
            // Packed signed bytes x, y, z of the normal: (0, 0, 1) or (0, 0, -1) in the z byte.
            data[offset + 6] = normalZ << 16;
        }
        return new BakedQuad(data, -1);
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
        // Flat item quads belong to no side.
        return side == null ? this.quads : List.of();
    }

    @Override
    public boolean func_177556_c() {
        return false;
    }
}
