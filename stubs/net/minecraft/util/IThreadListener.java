// Stand-in for Minecraft 1.12.2's IThreadListener (host stand-in, written from the mod's calls): the
// game's main thread of one side, which runs tasks handed to it from other threads.
package net.minecraft.util;

import com.google.common.util.concurrent.ListenableFuture;

public interface IThreadListener {
    /** addScheduledTask: runs at once on the main thread, else at the main thread's next turn */
    ListenableFuture<Object> func_152344_a(Runnable task);
}
