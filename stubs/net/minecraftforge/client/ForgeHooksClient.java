// Stand-in for Forge's ForgeHooksClient (host stand-in, written from the mod's calls): the model's
// camera transform is a matrix change, which draws nothing, so the model itself is returned.
package net.minecraftforge.client;

import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;

public final class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    public static IBakedModel handleCameraTransforms(IBakedModel model,
            ItemCameraTransforms.TransformType cameraTransformType, boolean leftHandHackery) {
        return model;
    }
}
