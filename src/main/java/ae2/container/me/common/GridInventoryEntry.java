package ae2.container.me.common;

import ae2.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of a terminal's view of the network, as the client holds it: the serial the server
 * gave the key (clicks name the entry by it), the key, how much is stored and whether the network
 * can craft more.
 */
public record GridInventoryEntry(long serial, @Nullable AEKey what, long storedAmount, boolean craftable) {
}
