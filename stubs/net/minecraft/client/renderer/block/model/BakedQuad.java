// Stand-in for Minecraft 1.12.2's BakedQuad (host stand-in, written from the mod's calls): four
// vertices packed as ints in the item vertex layout, with a tint index and a face.
package net.minecraft.client.renderer.block.model;

import net.minecraft.util.EnumFacing;

public class BakedQuad {
    private final int[] vertexData;
    private final int tintIndex;
    private final EnumFacing face;

    public BakedQuad(int[] vertexData, int tintIndex, EnumFacing face) {
        this.vertexData = vertexData;
        this.tintIndex = tintIndex;
        this.face = face;
    }

    /** getVertexData */
    public int[] func_178209_a() {
        return this.vertexData;
    }

    /** getTintIndex */
    public int func_178211_c() {
        return this.tintIndex;
    }

    /** getFace */
    public EnumFacing func_178210_d() {
        return this.face;
    }
}
