// Stand-in for Minecraft 1.12.2's EntityPlayerSP (host stand-in, written from the mod's calls): the
// client's player; closing its screen closes the open container and shows no screen.
package net.minecraft.client.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class EntityPlayerSP extends EntityPlayer {
    private final Minecraft mc;

    public EntityPlayerSP(Minecraft mc, World world, String name) {
        super(world, name);
        this.mc = mc;
    }

    /** closeScreen: drops back to the player's own container and closes the current screen */
    @Override
    public void func_71053_j() {
        this.field_71070_bA = this.field_71069_bz;
        this.mc.func_147108_a(null);
    }
}
