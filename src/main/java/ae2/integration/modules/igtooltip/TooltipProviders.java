/*
 * Registers one piece of server data and one tooltip body under the same id. The server stores the
 * main node's active flag under NODE_ONLINE, and the client shows online or offline text from it.
 */
package ae2.integration.modules.igtooltip;

import ae2.api.integrations.igtooltip.ClientRegistration;
import ae2.api.integrations.igtooltip.CommonRegistration;
import ae2.block.AEBaseTileBlock;
import ae2.core.AppEng;
import ae2.core.localization.GuiText;
import ae2.tile.grid.AENetworkedTile;

/**
 * The mod's own tooltip providers. Only the server has grids (a client's copy of a tile has no node), so the data
 * half reads the node and the body half shows what it wrote.
 */
public final class TooltipProviders {
    /**
     * The key shared by the data writer and the body reader; the line appears only if both use it.
     */
    private static final String NODE_ONLINE = "gridNodeOnline";

    private TooltipProviders() {
    }

    static void loadCommon(CommonRegistration registration) {
        registration.addBlockEntityData(AppEng.makeId("grid_node_state"), AENetworkedTile.class,
                // A node not created yet, or already gone, is not active either.
                (player, tile, data) -> data.func_74757_a(NODE_ONLINE, tile.getMainNode().isActive()));
    }

    static void loadClient(ClientRegistration registration) {
        registration.addBlockEntityBody(AENetworkedTile.class, AEBaseTileBlock.class, AppEng.makeId("grid_node_state"),
                (tile, context, tooltip) -> {
                    var data = context.serverData();
                    // When no flag was sent, for example because the server half did not run for
                    // this tile, no line is added rather than showing offline.
                    if (data.func_74764_b(NODE_ONLINE)) {
                        tooltip.addLine(data.func_74767_n(NODE_ONLINE) ? GuiText.DeviceOnline : GuiText.DeviceOffline);
                    }
                });
    }
}
