// Stand-in for Minecraft 1.12.2's MinecraftServer (host stand-in, written from the mod's calls): the
// integrated server with its worlds, which it ticks one after another.
package net.minecraft.server;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.util.IThreadListener;
import net.minecraft.util.ScheduledTasks;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.FMLCommonHandler;

import com.google.common.util.concurrent.ListenableFuture;

public class MinecraftServer implements IThreadListener {
    /** worlds: the server side's worlds */
    public final List<World> field_71305_c = new ObjectArrayList<>();

    private final ScheduledTasks scheduledTasks = new ScheduledTasks();

    /** The host's start of the integrated server, which Forge then knows as the running one. */
    public MinecraftServer() {
        FMLCommonHandler.instance().setMinecraftServerInstance(this);
    }

    /** tick: one server tick of every world */
    public void func_71217_p() {
        this.scheduledTasks.runAll();
        // The host's tick also autosaves and ticks the network and players, while this stub ticks
        // only the worlds.
        for (World world : this.field_71305_c) {
            world.func_72835_b();
        }
    }

    @Override
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        return this.scheduledTasks.schedule(task);
    }
}
