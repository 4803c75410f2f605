package ae2.api.integrations.igtooltip;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.Vec3d;

/**
 * What a body provider gets besides its target.
 *
 * @param serverData  The data the server providers wrote for this look. Empty when the tooltip is built without a
 *                    server player, so readers must allow for missing keys.
 * @param hitLocation Where the player's look hit the target.
 * @param player      The player looking.
 */
public record TooltipContext(NBTTagCompound serverData, Vec3d hitLocation, EntityPlayer player) {
}
