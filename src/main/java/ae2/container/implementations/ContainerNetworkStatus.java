/*
 * Server and client use different fields of the same object. The server counts revisions per
 * container and tags each page with the grid's serial number. The client builds snapshots on that
 * pair, so a new grid or a newer revision throws away partial pages, while the last complete
 * status stays visible until the next set is whole.
 */
package ae2.container.implementations;

import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;
import ae2.container.networking.NetworkStatus;
import ae2.core.AEConfig;
import ae2.core.network.InitNetwork;
import ae2.core.network.clientbound.NetworkStatusPacket;
import ae2.me.Grid;
import ae2.tile.grid.AENetworkedTile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Shows the grid of the device it was opened on. The server builds the grid's status once a
 * second and, when it changed, sends it in pages; the client puts the pages of the newest
 * snapshot together and shows the status once all have come.
 */
public class ContainerNetworkStatus extends AEBaseContainer {
    static final int GROUPS_PER_PAGE = 32;
    /** A status of more pages than this is not sent; the client is told it is oversize. */
    static final int MAX_PAGES = 16;
    private static final int UPDATE_TICKS = 20;

    private final AENetworkedTile host;

    // Server side: what was last sent.
    private int delay;
    /**
     * Raised once per changed status, and every page of one snapshot carries the same value.
     */
    private long revision;
    @Nullable
    private NetworkStatus sent;

    // Client side: the snapshot being put together and the last complete one.
    private long generation = -1;
    private long snapshotRevision = -1;
    @Nullable
    private NetworkStatus[] pages;
    @Nullable
    private NetworkStatus status;
    private boolean oversize;

    public ContainerNetworkStatus(InventoryPlayer playerInventory, AENetworkedTile host) {
        super(GuiIds.GuiKey.NETWORK_STATUS, playerInventory, host);
        this.host = host;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // delay starts at 0, so the first tick sends at once; after that a send is tried every 20
        // ticks.
        if (this.isServerSide() && --this.delay <= 0) {
            this.delay = UPDATE_TICKS;
            this.sendStatus();
        }
    }

    private void sendStatus() {
        // With no grid or no server-side player nothing is sent and the cached status is kept.
        if (!(this.host.getMainNode().getGrid() instanceof Grid grid)
                || !(this.getPlayer() instanceof EntityPlayerMP player)) {
            return;
        }
        var current = NetworkStatus.fromGrid(grid);
        // An unchanged status sends no packets and takes no new revision.
        if (current.equals(this.sent)) {
            return;
        }
        this.sent = current;
        this.revision++;
        boolean canExport = AEConfig.instance().isDebugToolsEnabled();
        var statusPages = current.pages(GROUPS_PER_PAGE);
        if (statusPages.size() > MAX_PAGES) {
            // The oversize notice is a single page, index 0 of 1, with no status, which the client
            // accepts only because oversize is true.
            InitNetwork.sendToClient(player, new NetworkStatusPacket(this.field_75152_c, grid.getSerialNumber(),
                    this.revision, 0, 1, true, null, canExport));
            return;
        }
        for (int i = 0; i < statusPages.size(); i++) {
            InitNetwork.sendToClient(player, new NetworkStatusPacket(this.field_75152_c, grid.getSerialNumber(),
                    this.revision, i, statusPages.size(), false, statusPages.get(i), canExport));
        }
    }

    /**
     * Takes one page on the client. Pages of another window, out of range, without a status
     * (unless oversize), or of an older snapshot of the same grid are refused; a page of a newer
     * snapshot or another grid starts over.
     */
    public void acceptStatusPage(int windowId, long sourceGeneration, long snapshotRevision, int pageIndex,
            int pageCount, boolean oversize, @Nullable NetworkStatus status, boolean canExportGrid) {
        // oversize must match a missing status: a normal page without a status, or an oversize
        // page carrying one, is dropped.
        if (windowId != this.field_75152_c || pageCount <= 0 || pageIndex < 0 || pageIndex >= pageCount
                || oversize != (status == null)) {
            return;
        }
        // Only older revisions of the same grid are refused; a page from another grid is taken
        // whatever its revision, because revisions are counted per container.
        if (sourceGeneration == this.generation && snapshotRevision < this.snapshotRevision) {
            return;
        }
        // Example: pages of revision 5 with count 3 arrive as 1, 0, 2; the first allocates three
        // empty slots, and the status is joined only after the third. A page with a different
        // count also restarts the set.
        if (sourceGeneration != this.generation || snapshotRevision != this.snapshotRevision
                || this.pages == null || this.pages.length != pageCount) {
            this.generation = sourceGeneration;
            this.snapshotRevision = snapshotRevision;
            this.pages = new NetworkStatus[pageCount];
        }
        if (oversize) {
            this.oversize = true;
            this.status = null;
            return;
        }
        this.pages[pageIndex] = status;
        for (var page : this.pages) {
            if (page == null) {
                return;
            }
        }
        // A complete set clears the oversize flag, even when an earlier snapshot set it.
        this.oversize = false;
        this.status = NetworkStatus.join(this.pages);
    }

    /** The last complete status, or null before one has come or when it is oversize. */
    @Nullable
    public NetworkStatus getStatus() {
        return this.status;
    }

    public boolean isOversize() {
        return this.oversize;
    }
}
