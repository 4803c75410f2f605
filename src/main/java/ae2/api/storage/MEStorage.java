package ae2.api.storage;

import ae2.api.config.Actionable;
import ae2.api.networking.security.IActionSource;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.KeyCounter;

/**
 * An inventory of keys with amounts, such as the network's stock.
 */
public interface MEStorage {
    /** Puts up to amount in; returns how much went in (or would, when simulating). */
    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Takes up to amount out; returns how much came out (or would, when simulating). */
    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Adds everything stored to out. */
    void getAvailableStacks(KeyCounter out);
}
