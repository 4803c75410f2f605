// Stand-in for Minecraft 1.12.2's BakedQuad (host stand-in, written from the mod's calls): four
// vertices packed as ints in the item vertex layout, with a tint index.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final int[] vertexData;
    private final int tintIndex;

    /**
     * The quad has no face or sprite in this stub, unlike Minecraft's BakedQuad, which carries
     * both.
     */
    public BakedQuad(int[] vertexData, int tintIndex) {
        this.vertexData = vertexData;
        this.tintIndex = tintIndex;
    }

    /** getVertexData */
    public int[] func_178209_a() {
        return this.vertexData;
    }

    /** getTintIndex */
    public int func_178211_c() {
        return this.tintIndex;
    }

}
