// Stand-in for Minecraft 1.12.2's VertexFormat (host stand-in, written from the mod's calls): a
// named vertex layout with its element count.
package net.minecraft.client.renderer.vertex;

public record VertexFormat(String name, int elements) {
}
