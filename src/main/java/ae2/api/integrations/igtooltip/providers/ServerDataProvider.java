package ae2.api.integrations.igtooltip.providers;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Writes what only the server knows about a looked-at object into the tag that its body providers read.
 */
@FunctionalInterface
public interface ServerDataProvider<T> {
    void provideServerData(EntityPlayer player, T object, NBTTagCompound serverData);
}
