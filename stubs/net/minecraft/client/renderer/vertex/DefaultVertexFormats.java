// Stand-in for Minecraft 1.12.2's DefaultVertexFormats (host stand-in, written from the mod's calls).
package net.minecraft.client.renderer.vertex;

public final class DefaultVertexFormats {
    /** ITEM: position, colour, texture, normal */
    public static final VertexFormat field_176599_b = new VertexFormat("ITEM", 4);
    /** POSITION_COLOR */
    public static final VertexFormat field_181706_f = new VertexFormat("POSITION_COLOR", 2);
    /** POSITION_TEX_COLOR */
    public static final VertexFormat field_181709_i = new VertexFormat("POSITION_TEX_COLOR", 3);

    private DefaultVertexFormats() {
    }
}
