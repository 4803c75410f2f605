/*
 * Delivers one provider-chooser page as an NBT compound to the ContainerProviderSelection with the
 * matching window id. read takes the window id and then the tag from the same buffer, in the order
 * write puts them there. A missing tag is rejected, so a received packet always has a page. On the
 * client, the container gets the page first, and then the chooser on the current screen gets it,
 * if the screen exposes one.
 */
package ae2.core.network.clientbound;

import ae2.container.me.patternencode.ContainerProviderSelection;
import ae2.core.network.ClientboundPacket;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * One page of a provider chooser (the opening request, a directory page or a mapping page) for the
 * client's open container of the window.
 */
public final class ProviderSelectionPagePacket extends ClientboundPacket {
    private int windowId;
    private NBTTagCompound page;

    public ProviderSelectionPagePacket() {
    }

    public ProviderSelectionPagePacket(int windowId, NBTTagCompound page) {
        this.windowId = windowId;
        this.page = page;
    }

    @Override
    protected void read(ByteBuf data) {
        // The PacketBuffer wraps the same ByteBuf, so the tag read below continues right after the
        // window id.
        this.windowId = new PacketBuffer(data).func_150792_a();
        this.page = ByteBufUtils.readTag(data);
        // Rejecting a null page here means handleClient and both receivers never see null.
        if (this.page == null) {
            throw new IllegalArgumentException("Provider page without content");
        }
    }

    @Override
    protected void write(ByteBuf data) {
        new PacketBuffer(data).func_150787_b(this.windowId);
        ByteBufUtils.writeTag(data, this.page);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void handleClient(Minecraft minecraft) {
        // Nothing is delivered unless the open container is a ContainerProviderSelection for this
        // window id. When it is not, even the screen's chooser is skipped.
        if (minecraft.field_71439_g != null
                && minecraft.field_71439_g.field_71070_bA instanceof ContainerProviderSelection container
                && container.field_75152_c == this.windowId) {
            container.receiveProviderSelectionPage(this.page);
            // The screen's chooser shows the page.
            if (minecraft.field_71462_r instanceof IProviderSelectionPageReceiver receiver
                    && receiver.getProviderSelectionOverlay() != null) {
                receiver.getProviderSelectionOverlay().receivePage(this.page);
            }
        }
    }
}
