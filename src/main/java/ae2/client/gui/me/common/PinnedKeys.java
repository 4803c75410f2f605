/*
 * Keeps one static, ordered record of pin reasons by key, shared by all terminals. Adding a pin
 * never creates duplicates: a repeated pin can only raise a crafting pin to a hand pin. A full row
 * evicts a pin first.
 */
package ae2.client.gui.me.common;

import ae2.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Keys the player keeps on top of the terminal grid, oldest first: pinned by hand, or pinned
 * because the player asked the network to craft them. The pins are the client's own and last for
 * the session; at most one row of them is kept.
 */
public final class PinnedKeys {
    /** As many pins as one terminal row shows. */
    public static final int MAX_PINNED = 9;

    /**
     * The linked map keeps insertion order, so firstKey is the oldest pin. Replacing the value of
     * an existing key keeps its place in that order.
     */
    private static final Object2ObjectLinkedOpenHashMap<AEKey, PinReason> PINNED = new Object2ObjectLinkedOpenHashMap<>();

    private PinnedKeys() {
    }

    /**
     * Pins the key. A key pinned by hand stays a hand pin when it is also crafted. When the row is
     * full the oldest crafting pin makes room, or the oldest pin when all are hand pins.
     */
    public static void pinKey(AEKey what, PinReason reason) {
        var current = PINNED.get(what);
        if (current != null) {
            // Only a crafting pin is raised to a hand pin; a hand pin is never lowered to a
            // crafting one, and a repeated pin keeps its age.
            if (current == PinReason.CRAFTING && reason == PinReason.USER) {
                PINNED.put(what, reason);
            }
            return;
        }
        // For example, with 9 pins of which the third-oldest and fifth-oldest are crafting pins,
        // the third-oldest is removed. If all 9 are hand pins, the oldest hand pin goes.
        if (PINNED.size() >= MAX_PINNED) {
            AEKey drop = null;
            for (var entry : PINNED.object2ObjectEntrySet()) {
                if (entry.getValue() == PinReason.CRAFTING) {
                    drop = entry.getKey();
                    break;
                }
            }
            PINNED.remove(drop != null ? drop : PINNED.firstKey());
        }
        PINNED.put(what, reason);
    }

    public static void unpinKey(AEKey what) {
        PINNED.remove(what);
    }

    public static boolean isPinned(AEKey what) {
        return PINNED.containsKey(what);
    }

    @Nullable
    public static PinReason getPinReason(AEKey what) {
        return PINNED.get(what);
    }

    /** The pinned keys, oldest first. */
    public static Set<AEKey> getPinnedKeys() {
        // This is a live view of the map, so it reflects later pins and unpins, and it keeps the
        // oldest-first order.
        return PINNED.keySet();
    }

    public enum PinReason {
        /** Pinned by the player. */
        USER,
        /** Pinned when the player requested the key to be crafted. */
        CRAFTING
    }
}
