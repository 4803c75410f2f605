// Stand-in for Minecraft 1.12.2's TextureManager (host stand-in, written from the mod's calls): it
// keeps the bound texture and checks that a mod texture exists among the resources.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

public class TextureManager {
    private ResourceLocation bound;

    /** bindTexture */
    public void func_110577_a(ResourceLocation location) {
        // A missing mod texture throws in this stub; Minecraft logs a warning and binds its
        // missing-texture image instead.
        if (!"minecraft".equals(location.func_110624_b()) && TextureManager.class.getResource(
                "/assets/" + location.func_110624_b() + "/" + location.func_110623_a()) == null) {
            throw new IllegalArgumentException("Missing texture " + location);
        }
        this.bound = location;
    }

    /** The bound texture (the host's view). */
    public ResourceLocation bound() {
        return this.bound;
    }
}
