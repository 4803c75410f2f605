/*
 * Asks the server side of the open container to run a named action with its arguments. The window
 * id, the action name and an NBT compound of arguments travel in that order. On the server, the
 * call reaches the AEBaseContainer only when its window id matches. The action name is not checked
 * here; the container's receiveClientAction interprets it.
 */
package ae2.core.network.serverbound;

import ae2.container.AEBaseContainer;
import ae2.core.network.ServerboundPacket;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.ByteBufUtils;

/**
 * A named action with its arguments that a screen asks its container's server side to run.
 */
public final class ContainerActionPacket extends ServerboundPacket {
    private int windowId;
    private String action;
    /**
     * Required on receipt: read rejects a missing tag, so receiveClientAction always gets a
     * compound.
     */
    private NBTTagCompound args;

    public ContainerActionPacket() {
    }

    public ContainerActionPacket(int windowId, String action, NBTTagCompound args) {
        this.windowId = windowId;
        this.action = action;
        this.args = args;
    }

    @Override
    protected void read(ByteBuf data) {
        this.windowId = new PacketBuffer(data).func_150792_a();
        // The name is read as written, with no check against known actions.
        this.action = ByteBufUtils.readUTF8String(data);
        this.args = ByteBufUtils.readTag(data);
        if (this.args == null) {
            throw new IllegalArgumentException("Action " + this.action + " without arguments");
        }
    }

    @Override
    protected void write(ByteBuf data) {
        new PacketBuffer(data).func_150787_b(this.windowId);
        ByteBufUtils.writeUTF8String(data, this.action);
        ByteBufUtils.writeTag(data, this.args);
    }

    @Override
    public void handleServer(EntityPlayerMP player) {
        // Any AEBaseContainer may receive the action, but only for the window the client sent it
        // from.
        if (player.field_71070_bA instanceof AEBaseContainer container && container.field_75152_c == this.windowId) {
            container.receiveClientAction(this.action, this.args);
        }
    }
}
