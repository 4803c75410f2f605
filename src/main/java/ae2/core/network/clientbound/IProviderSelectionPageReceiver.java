/*
 * Lets a packet handler reach the provider chooser on whatever screen is open, without knowing the
 * screen's class.
 */
package ae2.core.network.clientbound;

import ae2.client.gui.me.patternaccess.ProviderSelectionOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * A screen that hosts a provider chooser, so the chooser that shows the pages of
 * ProviderSelectionPagePacket can be reached from the screen.
 */
public interface IProviderSelectionPageReceiver {
    /**
     * Null when the screen has no chooser open; ProviderSelectionPagePacket then hands the page
     * only to the container.
     */
    @Nullable
    ProviderSelectionOverlay<?> getProviderSelectionOverlay();
}
