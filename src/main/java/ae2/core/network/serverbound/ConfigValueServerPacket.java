/*
 * Sends a setting change from a screen to the server, where the matching ContainerMEStorage
 * applies it. The setting and its value travel as names, not ordinals. read turns them back into
 * objects through Settings.getByName and Setting.getValue, rejecting names it does not know.
 * handleServer applies the change only when the open container is a ContainerMEStorage with the
 * same window id.
 */
package ae2.core.network.serverbound;

import ae2.api.config.Setting;
import ae2.api.config.Settings;
import ae2.container.me.common.ContainerMEStorage;
import ae2.core.network.ServerboundPacket;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.ByteBufUtils;

/**
 * A setting the player changed in a screen: the server puts it into the open container's host.
 */
public final class ConfigValueServerPacket extends ServerboundPacket {
    private int windowId;
    private Setting<?> setting;
    private Enum<?> value;

    public ConfigValueServerPacket() {
    }

    /**
     * The type parameter ties the value's enum type to the setting's type when the packet is built
     * on the client.
     */
    public <T extends Enum<T>> ConfigValueServerPacket(int windowId, Setting<T> setting, T value) {
        this.windowId = windowId;
        this.setting = setting;
        this.value = value;
    }

    @Override
    protected void read(ByteBuf data) {
        this.windowId = new PacketBuffer(data).func_150792_a();
        String name = ByteBufUtils.readUTF8String(data);
        // A name that Settings does not know is rejected before the value is read, so the value
        // lookup always has a setting.
        this.setting = Settings.getByName(name);
        if (this.setting == null) {
            throw new IllegalArgumentException("Unknown setting " + name);
        }
        String valueName = ByteBufUtils.readUTF8String(data);
        // The value comes from the setting itself, so after read the value always belongs to that
        // setting's values.
        this.value = this.setting.getValue(valueName);
        if (this.value == null) {
            throw new IllegalArgumentException("Setting " + name + " has no value " + valueName);
        }
    }

    @Override
    protected void write(ByteBuf data) {
        new PacketBuffer(data).func_150787_b(this.windowId);
        ByteBufUtils.writeUTF8String(data, this.setting.getName());
        ByteBufUtils.writeUTF8String(data, this.value.name());
    }

    @Override
    public void handleServer(EntityPlayerMP player) {
        // A late packet for a window that has since closed or changed is dropped without effect.
        if (player.field_71070_bA instanceof ContainerMEStorage container && container.field_75152_c == this.windowId) {
            container.applySetting(this.setting, this.value);
        }
    }
}
