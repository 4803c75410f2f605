/*
 * Declares what a pattern encoding terminal's upload button calls, on top of the provider chooser
 * it inherits; subclasses decide where a pattern goes and how the tooltip names that target.
 */
package ae2.container.me.patternencode;

import ae2.api.storage.ITerminalHost;
import ae2.container.GuiIds;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.util.text.ITextComponent;

/**
 * The pattern encoding terminal's container, as its upload button sees it: the encoded pattern
 * can be uploaded to the provider the terminal resolves for it, or to one the player picks in the
 * provider chooser.
 */
public abstract class ContainerPatternEncodingTerm extends ContainerProviderSelection {
    protected ContainerPatternEncodingTerm(GuiIds.GuiKey key, InventoryPlayer playerInventory, ITerminalHost host,
            boolean bindInventory) {
        super(key, playerInventory, host, bindInventory);
    }

    /** Uploads the encoded pattern: to the resolved provider, or through the provider chooser. */
    public abstract void uploadPattern(boolean chooseProvider);

    /** The tooltip line naming where an upload would go now. */
    public abstract ITextComponent uploadTargetTooltip();
}
