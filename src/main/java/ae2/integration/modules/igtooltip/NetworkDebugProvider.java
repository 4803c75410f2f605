/*
 * Splits grid debug info between a server half, which writes a small compound under one key, and a
 * client half, which turns that compound into tooltip lines. The server writes the tag only when
 * debug tools are on and the tile has a node. When the tag is missing, the client half adds
 * nothing.
 */
package ae2.integration.modules.igtooltip;

import ae2.api.integrations.igtooltip.TooltipBuilder;
import ae2.core.AEConfig;
import ae2.me.Grid;
import ae2.tile.grid.AENetworkedTile;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.common.util.Constants;

/**
 * With debug tools on, a look at a networked block tells which grid its node is on, how many nodes that grid has
 * and whether the node is active. Only the server knows the grid, so the values travel in the server data tag.
 * The lines are for debugging and stay untranslated.
 */
public final class NetworkDebugProvider {
    private static final String TAG = "networkDebug";

    private NetworkDebugProvider() {
    }

    public static void provideServerData(EntityPlayer player, TileEntity blockEntity, NBTTagCompound serverData) {
        // The config switch and the tile type are both checked first; when either fails, no tag is
        // written.
        if (!AEConfig.instance().isDebugToolsEnabled() || !(blockEntity instanceof AENetworkedTile networked)) {
            return;
        }
        var node = networked.getMainNode().getNode();
        // A networked tile with no node yet writes nothing at all, not an inactive state.
        if (node == null) {
            return;
        }
        var debug = new NBTTagCompound();
        // The active flag is written for every node; grid and nodes are added below only for the
        // mod's own grid.
        debug.func_74757_a("active", node.isActive());
        // Only the mod's own grid tells its serial number and node count.
        if (node.getGrid() instanceof Grid grid) {
            debug.func_74768_a("grid", grid.getSerialNumber());
            debug.func_74768_a("nodes", grid.getNodes().size());
        }
        serverData.func_74782_a(TAG, debug);
    }

    /**
     * Reads only the tag, so a call without server data adds nothing. The hit is not needed: a block has one node.
     */
    public static void addProbeInfoFromServerData(TileEntity blockEntity, Vec3d hitVec, NBTTagCompound serverData,
            TooltipBuilder builder) {
        if (!serverData.func_150297_b(TAG, Constants.NBT.TAG_COMPOUND)) {
            return;
        }
        var debug = serverData.func_74775_l(TAG);
        // Grid and nodes are always written together, so testing for grid is enough; serial 7 with
        // 12 nodes reads "Grid #7, 12 nodes".
        if (debug.func_74764_b("grid")) {
            builder.addLine("Grid #" + debug.func_74762_e("grid") + ", " + debug.func_74762_e("nodes") + " nodes");
        }
        // The node line is added whenever the tag exists, after the grid line if there is one.
        builder.addLine("Node " + (debug.func_74767_n("active") ? "active" : "inactive"));
    }
}
