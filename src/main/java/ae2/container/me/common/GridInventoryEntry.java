package ae2.container.me.common;

import ae2.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of a terminal's view of the network: the serial the server gave its key, the key
 * (null when the client does not know it yet), the amount stored and whether it can be crafted.
 * An entry with nothing stored and not craftable tells the client to drop it.
 */
public record GridInventoryEntry(long serial, @Nullable AEKey what, long storedAmount, boolean craftable) {
}
