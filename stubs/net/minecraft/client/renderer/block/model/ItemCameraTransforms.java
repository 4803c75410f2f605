// Stand-in for Minecraft 1.12.2's ItemCameraTransforms (host stand-in, written from the mod's calls).
package net.minecraft.client.renderer.block.model;

public class ItemCameraTransforms {
    /**
     * Only GUI in this stub; Minecraft lists every view.
     */
    public enum TransformType {
        GUI
    }
}
