/*
 * Turns a GUI id back into a key and a returning flag, finds the host at the given position and
 * builds that key's container. On the client it wraps the container in the key's screen. Both
 * sides take the same container path, so the screen and the server's container share one key.
 */
package ae2.core.gui;

import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.IGuiHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The GUI handler the mod registers with the host. An id is a key's ordinal shifted left by one,
 * with the low bit set when the screen is reopened on the way back from a sub-screen.
 */
public final class GuiHandler implements IGuiHandler {
    private static final GuiIds.GuiKey[] KEYS = GuiIds.GuiKey.values();

    static int encodeId(GuiIds.GuiKey key, boolean returning) {
        // Example: ordinal 3 with returning gives 3 << 1 | 1 = 7; decoding shifts 7 right by one
        // to get key 3 and reads the low bit 1 as returning.
        return key.ordinal() << 1 | (returning ? 1 : 0);
    }

    @Override
    public Object getServerGuiElement(int id, EntityPlayer player, World world, int x, int y, int z) {
        return createContainer(id, player, world, x, y, z);
    }

    @Override
    public Object getClientGuiElement(int id, EntityPlayer player, World world, int x, int y, int z) {
        var container = createContainer(id, player, world, x, y, z);
        return container == null ? null : GuiIds.createScreen(KEYS[id >> 1], container, player.field_71071_by);
    }

    @Nullable
    private static AEBaseContainer createContainer(int id, EntityPlayer player, World world, int x, int y, int z) {
        // Negative ids and ordinals past the last key give no container, so a stale or foreign id
        // opens nothing instead of throwing.
        if (id < 0 || id >> 1 >= KEYS.length) {
            return null;
        }
        var host = world.func_175625_s(new BlockPos(x, y, z));
        if (host == null) {
            return null;
        }
        var container = GuiIds.createContainer(KEYS[id >> 1], player.field_71071_by, host);
        if (container != null) {
            container.setReturnedFromSubScreen((id & 1) != 0);
        }
        return container;
    }
}
