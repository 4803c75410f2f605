// Stand-in for Minecraft 1.12.2's EntityPlayerSP (host stand-in, written from the mod's calls): the
// client's player. In this one-process host it is linked directly to the same person's server
// player, standing in for the packets the client sends (window clicks, closing the window).
package net.minecraft.client.entity;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public class EntityPlayerSP extends EntityPlayer implements ICommandSender {
    private final Minecraft mc;
    private EntityPlayerMP serverPlayer;
    /** The chat lines this player has been shown, oldest first. */
    public final List<ITextComponent> chat = new ObjectArrayList<>();

    public EntityPlayerSP(Minecraft mc, World world, String name) {
        super(world, name);
        this.mc = mc;
    }

    /** sendMessage: shown in the chat */
    @Override
    public void func_145747_a(ITextComponent component) {
        // Kept in a list here; Minecraft prints it to the in-game chat window.
        this.chat.add(component);
    }

    /** Host link: the server side's player of the same person. */
    public void setServerPlayer(EntityPlayerMP serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** Host link: the server side's player, or null when none is linked. */
    public EntityPlayerMP serverPlayer() {
        return this.serverPlayer;
    }

    /**
     * closeScreen: the server closes the window (the close-window packet's closeContainer, which
     * does not echo back), the client drops back to the player's own container and shows no
     * screen (which closes the screen's container on this side).
     */
    @Override
    public void func_71053_j() {
        if (this.serverPlayer != null) {
            // As the close-window packet does: the server closes its container only.
            this.serverPlayer.func_71128_l();
        }
        this.func_175159_q();
    }

    /** closeScreenAndDropStack: the client's own part of a close the server asked for */
    public void func_175159_q() {
        // Minecraft also empties the stack held on the cursor at this point; this stub resets only
        // the container and the screen.
        this.field_71070_bA = this.field_71069_bz;
        this.mc.func_147108_a(null);
    }
}
