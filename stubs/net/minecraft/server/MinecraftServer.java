// Stand-in for Minecraft 1.12.2's MinecraftServer (host stand-in, written from the mod's calls): the
// integrated server with its worlds, which it ticks one after another.
package net.minecraft.server;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.World;

public class MinecraftServer {
    /** worlds: the server side's worlds */
    public final List<World> field_71305_c = new ObjectArrayList<>();

    private int tickCounter;

    /** tick: one server tick of every world */
    public void func_71217_p() {
        ++this.tickCounter;
        for (World world : this.field_71305_c) {
            world.func_72835_b();
        }
    }

    /** getTickCounter */
    public int func_71259_af() {
        return this.tickCounter;
    }
}
