/*
 * Tells the client that the server is about to open a screen identified by a GuiIds.GuiKey. The
 * key travels as its ordinal. The client handler only logs it and remembers the screen in
 * minecraft.field_71462_r at that moment. Screens that are closing call isServerGuiSwitchSource to
 * learn whether they are being replaced by the server's choice rather than closed by the player.
 */
package ae2.core.network.clientbound;

import ae2.container.GuiIds;
import ae2.core.AELog;
import ae2.core.network.ClientboundPacket;

import io.netty.buffer.ByteBuf;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Sent just before the server opens one of the mod's screens for the player. The screen the client
 * shows at that moment is about to be replaced by the server's choice, not closed by the player;
 * screens ask {@link #isServerGuiSwitchSource} when they close, so that such a switch keeps their
 * state for the way back.
 */
public final class OpenGuiPacket extends ClientboundPacket {
    /**
     * The ordinal is the wire format, so both sides must have the same GuiKey constants in the
     * same order.
     */
    private static final GuiIds.GuiKey[] KEYS = GuiIds.GuiKey.values();

    @SideOnly(Side.CLIENT)
    private static WeakReference<GuiScreen> switchSource = new WeakReference<>(null);

    private GuiIds.GuiKey key;

    public OpenGuiPacket() {
    }

    public OpenGuiPacket(GuiIds.GuiKey key) {
        this.key = key;
    }

    /** Whether the screen is the one a server-driven switch is replacing. */
    @SideOnly(Side.CLIENT)
    public static boolean isServerGuiSwitchSource(GuiScreen screen) {
        // The null check matters because an empty reference returns null. Without it, a null
        // screen would count as the switch source before any packet arrived.
        return screen != null && switchSource.get() == screen;
    }

    @Override
    protected void read(ByteBuf data) {
        int ordinal = new PacketBuffer(data).func_150792_a();
        // Rejects ordinals outside the enum before indexing, so a bad value ends in the
        // malformed-packet path instead of an array index error.
        if (ordinal < 0 || ordinal >= KEYS.length) {
            throw new IllegalArgumentException("Unknown GUI key " + ordinal);
        }
        this.key = KEYS[ordinal];
    }

    @Override
    protected void write(ByteBuf data) {
        new PacketBuffer(data).func_150787_b(this.key.ordinal());
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void handleClient(Minecraft minecraft) {
        AELog.debug("The server opens %s", this.key);
        // A fresh reference replaces the old one, so only the screen shown when the latest packet
        // arrived counts as the switch source.
        switchSource = new WeakReference<>(minecraft.field_71462_r);
    }
}
