/*
 * Tracks, in one static set shared by every terminal on the client, the keys with a requested
 * craft. Requests add a key and its arrival in stock removes it. Because a set holds no
 * duplicates, a single arrival ends the key's pending state however many requests were made for
 * it.
 */
package ae2.client.gui.me.common;

import ae2.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Set;

/**
 * The keys this client has asked the network to craft and not yet seen arrive. The terminal
 * animates the crafting pin of such a key.
 */
public final class PendingCraftingJobs {
    private static final Set<AEKey> PENDING = new ObjectOpenHashSet<>();

    private PendingCraftingJobs() {
    }

    /** A craft of the key was requested from the terminal. */
    public static void jobStarted(AEKey what) {
        PENDING.add(what);
    }

    /** The key arrived in the network's stock, so its job has delivered. */
    public static void jobFinished(AEKey what) {
        PENDING.remove(what);
    }

    public static boolean hasPendingJob(AEKey what) {
        return PENDING.contains(what);
    }
}
