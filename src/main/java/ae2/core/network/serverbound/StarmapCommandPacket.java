/*
 * Carries starmap commands from the client to the server in the same frame form. send passes the
 * window id and compound to StarmapWindowMessage.send and sends each frame it hands back as its
 * own packet. On the server, handleServer feeds each frame to the player's open ContainerStarmap
 * when the window id matches. It runs handleCommand on any compound that accept returns.
 */
package ae2.core.network.serverbound;

import ae2.container.me.starmap.ContainerStarmap;
import ae2.core.network.InitNetwork;
import ae2.core.network.ServerboundPacket;
import ae2.core.network.StarmapWindowMessage;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

public final class StarmapCommandPacket extends ServerboundPacket {

    private StarmapWindowMessage message;

    public StarmapCommandPacket() {
    }

    private StarmapCommandPacket(StarmapWindowMessage message) {
        this.message = message;
    }

    public static void send(int windowId, NBTTagCompound compound) {
        StarmapWindowMessage.send(windowId, compound,
                frame -> InitNetwork.sendToServer(new StarmapCommandPacket(frame)));
    }

    @Override
    protected void read(ByteBuf data) {
        // Unlike the clientbound packet, a RuntimeException thrown while decoding is not caught
        // here.
        this.message = StarmapWindowMessage.read(data);
    }

    @Override
    protected void write(ByteBuf data) {
        this.message.write(data);
    }

    @Override
    public void handleServer(EntityPlayerMP player) {
        // The frame is ignored when the player has no starmap container open.
        if (!(player.field_71070_bA instanceof ContainerStarmap container)) {
            return;
        }
        if (container.field_75152_c != this.message.windowId()) {
            return;
        }
        // There is no try block here, so a RuntimeException from accept or handleCommand
        // propagates out of handleServer.
        NBTTagCompound assembled = container.incomingStarmap.accept(this.message);
        if (assembled != null) {
            container.handleCommand(assembled);
        }
    }
}
