/*
 * A networked block entity that keeps an ordered set of draft pattern keys, lazily builds and
 * caches one display row per pattern, and acts as a terminal host exposing grid storage, sort
 * settings and key-type selection. Draft edits go through replaceDraft, replaceDrafts or
 * reconcile, which all funnel into changedDrafts to prune the row cache, bump the version counter
 * and save. The draft set, identity, settings and key types persist in NBT, while cached rows are
 * never saved and are rebuilt on demand.
 */
package ae2.tile.crafting;

import ae2.api.config.Settings;
import ae2.api.config.SortDir;
import ae2.api.config.SortOrder;
import ae2.api.config.ViewItems;
import ae2.api.crafting.IPatternDetails;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.networking.GridFlags;
import ae2.api.networking.IGrid;
import ae2.api.networking.storage.IStorageService;
import ae2.api.orientation.BlockOrientation;
import ae2.api.orientation.RelativeSide;
import ae2.api.stacks.AEItemKey;
import ae2.api.storage.ILinkStatus;
import ae2.api.storage.ITerminalHost;
import ae2.api.storage.MEStorage;
import ae2.api.storage.SupplierStorage;
import ae2.api.util.IConfigManager;
import ae2.api.util.KeyTypeSelection;
import ae2.api.util.KeyTypeSelectionHost;
import ae2.container.GuiIds;
import ae2.container.ISubGui;
import ae2.core.definitions.AEBlocks;
import ae2.core.gui.GuiOpener;
import ae2.starmap.StarmapGrid;
import ae2.tile.grid.AENetworkedTile;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSets;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;

public final class TilePatternStarmapDispatcher extends AENetworkedTile implements ITerminalHost, KeyTypeSelectionHost {
    private final KeyTypeSelection keyTypes = new KeyTypeSelection(this::saveChanges, type -> true);
    /**
     * Linked set, so iteration and the saved list follow insertion order; adding a key already
     * present changes nothing.
     */
    private final ObjectLinkedOpenHashSet<AEItemKey> drafts = new ObjectLinkedOpenHashSet<>();
    /**
     * Live read-only view handed out by drafts(), so callers see later edits without a fresh call.
     */
    private final Set<AEItemKey> readOnlyDrafts = ObjectSets.unmodifiable(drafts);
    private final IConfigManager settings = IConfigManager.builder(this::saveChanges)
            .registerSetting(Settings.SORT_BY, SortOrder.NAME)
            .registerSetting(Settings.SORT_DIRECTION, SortDir.ASCENDING)
            .registerSetting(Settings.VIEW_MODE, ViewItems.ALL)
            .build();

    /**
     * Row cache keyed by pattern; entries whose key has left the draft set are dropped in
     * changedDrafts.
     */
    private final Object2ObjectOpenHashMap<AEItemKey, NBTTagCompound> draftRows = new Object2ObjectOpenHashMap<>();
    private UUID identity = UUID.randomUUID();
    /**
     * Seeded randomly and only ever incremented, on each draft change and each load, so readers
     * detect changes by comparing values.
     */
    private long draftVersion = ThreadLocalRandom.current().nextLong();
    /**
     * Pre-decremented before use, so the first rows built get ids -1, -2 and so on; it is not
     * persisted and restarts at zero in a new instance.
     */
    private int nextDraftId;

    public TilePatternStarmapDispatcher() {
        this.getMainNode().setFlags(GridFlags.REQUIRE_CHANNEL).setIdlePowerUsage(0.0);
    }

    @Nullable
    public NBTTagCompound draftRow(AEItemKey pattern) {
        var row = this.draftRows.get(pattern);
        if (row == null) {
            IPatternDetails details = PatternDetailsHelper.decodePattern(pattern, this.func_145831_w());
            // An undecodable pattern returns null and caches nothing, so a later call tries
            // decoding again.
            if (details == null) return null;
            row = StarmapGrid.row(details, true);
            row.func_74768_a("id", --this.nextDraftId);
            this.draftRows.put(pattern, row);
        }
        return row;
    }

    @Override
    public EnumSet<EnumFacing> getGridConnectableSides(BlockOrientation orientation) {
        // Only the back and bottom faces, resolved through the current orientation, accept grid
        // connections.
        return EnumSet.of(orientation.getSide(RelativeSide.BACK), orientation.getSide(RelativeSide.BOTTOM));
    }

    public UUID identity() { return this.identity; }

    public long draftVersion() { return this.draftVersion; }

    public Set<AEItemKey> drafts() { return this.readOnlyDrafts; }

    public void replaceDraft(@Nullable AEItemKey previous, @Nullable AEItemKey next) {
        // A null previous skips removal; if previous equals next and is present, it is removed
        // then re-added, counting as a change and moving the key to the end of the order.
        boolean changed = previous != null && this.drafts.remove(previous);
        if (next != null) changed |= this.drafts.add(next);
        if (changed) this.changedDrafts();
    }

    public void replaceDrafts(Set<AEItemKey> removed, Set<AEItemKey> added) {
        // Removals run before additions, so a key in both sets ends up present, placed last.
        boolean changed = this.drafts.removeAll(removed);
        changed |= this.drafts.addAll(added);
        if (changed) this.changedDrafts();
    }

    public void reconcile(IGrid grid) {
        // Drafts the grid's crafting service already knows as patterns are dropped; the empty
        // check skips that lookup when there is nothing to remove.
        if (!this.drafts.isEmpty()
                && this.drafts.removeIf(grid.getCraftingService()::isKnownPattern))
            this.changedDrafts();
    }

    private void changedDrafts() {
        this.draftRows.keySet().retainAll(this.drafts);
        ++this.draftVersion;
        this.saveChanges();
    }

    @Override
    public void loadTag(NBTTagCompound tag) {
        super.loadTag(tag);
        // Tags without a stored id keep the random identity assigned at construction.
        if (tag.func_186855_b("starmapId"))
            this.identity = tag.func_186857_a("starmapId");
        this.settings.readFromNBT(tag);
        this.keyTypes.readFromNBT(tag);
        // Clearing first makes loading replace state instead of merging; entries that fail to
        // decode are skipped.
        this.drafts.clear();
        this.draftRows.clear();
        var list = tag.func_150295_c("starmapDrafts", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < list.func_74745_c(); ++i) {
            var draft = AEItemKey.fromTag(list.func_150305_b(i));
            if (draft != null) this.drafts.add(draft);
        }
        // Version advances without saveChanges, since the data just came from the tag.
        ++this.draftVersion;
    }

    @Override
    public void saveAdditional(NBTTagCompound tag) {
        super.saveAdditional(tag);
        tag.func_186854_a("starmapId", this.identity);
        this.settings.writeToNBT(tag);
        this.keyTypes.writeToNBT(tag);
        var list = new NBTTagList();
        for (var draft : this.drafts) list.func_74742_a(draft.toTag());
        tag.func_74782_a("starmapDrafts", list);
    }

    @Override
    public KeyTypeSelection getKeyTypeSelection() { return this.keyTypes; }

    @Override
    public IConfigManager getConfigManager() { return this.settings; }

    @Override
    @Nullable
    public IStorageService getGridStorageService() {
        var grid = this.getMainNode().getGrid();
        // Null when there is no grid or the node is inactive.
        return grid != null && this.getMainNode().isActive() ? grid.getStorageService() : null;
    }

    @Override
    public MEStorage getInventory() {
        // The supplier looks up the storage service on every access, so the returned storage
        // follows the node's current grid and yields null while unavailable.
        return new SupplierStorage(() -> {
            var storage = this.getGridStorageService();
            return storage == null ? null : storage.getInventory();
        });
    }

    @Override
    public ILinkStatus getLinkStatus() { return ILinkStatus.ofManagedNode(this.getMainNode()); }

    @Override
    public void returnToMainContainer(EntityPlayer player, ISubGui subGui) {
        // Reopens this host's main dispatcher screen for the player when leaving a sub-screen.
        GuiOpener.openGui(player, GuiIds.GuiKey.PATTERN_STARMAP_DISPATCHER, this, true);
    }

    @Override
    public ItemStack getMainContainerIcon() { return AEBlocks.PATTERN_STARMAP_DISPATCHER.stack(); }
}
