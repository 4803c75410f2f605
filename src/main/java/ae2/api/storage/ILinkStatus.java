/*
 * Lets terminal screens ask a host whether it reaches its network; ofManagedNode ties the answer
 * to a managed grid node.
 */
package ae2.api.storage;

import ae2.api.networking.IManagedGridNode;
import ae2.core.localization.GuiText;

import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a terminal host reaches its network right now, and if not, why.
 */
public interface ILinkStatus {
    boolean connected();

    /** Why the host is not connected, or null when it is. */
    @Nullable
    ITextComponent statusDescription();

    /**
     * The live status of a managed node: asked again on every call, so it follows the node.
     */
    static ILinkStatus ofManagedNode(IManagedGridNode node) {
        return new ILinkStatus() {
            @Override
            public boolean connected() {
                // Nothing is cached, so the node going offline or online shows on the next call.
                return node.isActive();
            }

            @Override
            @Nullable
            public ITextComponent statusDescription() {
                // Reads the node again, separately from connected(), so a change between the two
                // calls can make them disagree.
                return node.isActive() ? null : GuiText.DeviceOffline.text();
            }
        };
    }
}
