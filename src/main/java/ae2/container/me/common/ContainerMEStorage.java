/*
 * Keeps a terminal screen in step with the host it shows. On the server, broadcastChanges sends
 * the link state and each setting's ordinal as window properties, but only when they change.
 * sendStock then compares the network's stock and craftables with what was sent last and ships
 * only the differences, each keyed by a serial the server gives its key. On the client,
 * func_75137_b writes those properties into a private settings copy and a link flag, and
 * receiveInventoryUpdate keeps the entries by serial; both then run the gui callback. Clicks
 * travel the other way: a serial goes to the server, and doAction maps it back to its key through
 * keysBySerial.
 */
package ae2.container.me.common;

import ae2.api.config.Actionable;
import ae2.api.config.Setting;
import ae2.api.networking.IGrid;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.KeyCounter;
import ae2.api.storage.ILinkStatus;
import ae2.api.storage.ITerminalHost;
import ae2.api.util.IConfigManager;
import ae2.api.util.KeyTypeSelection;
import ae2.api.util.KeyTypeSelectionHost;
import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;
import ae2.container.SlotSemantics;
import ae2.core.localization.GuiText;
import ae2.core.network.InitNetwork;
import ae2.core.network.clientbound.MEInventoryUpdatePacket;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.helpers.InventoryAction;
import ae2.tile.grid.AENetworkedTile;
import ae2.util.inv.PlayerInternalInventory;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A terminal over a host's view of its network: the host's terminal settings and link state, kept
 * on the client in step with the server's, and clicks on terminal entries sent to the server.
 */
public abstract class ContainerMEStorage extends AEBaseContainer {
    /** Window property 0 carries the link state; property 1 + i the value of setting i. */
    private static final int LINK_PROPERTY = 0;

    /** Whether flow tracking runs for this terminal, for the flowing-items view. */
    public boolean flowTrackingActive;

    private final ITerminalHost host;
    /**
     * Client-side copy of the host's settings, built with refreshGui as its callback; after
     * construction it changes only through receiveSetting.
     */
    private final IConfigManager clientConfig;
    /**
     * Frozen order of the host's settings: entry i is window property 1 + i on both sides, so both
     * containers must see the settings in the same order.
     */
    private final List<Setting<?>> settings;
    private final KeyTypeSelection keyTypes;
    /** The values last sent to the listeners (server) or received (client), by property. */
    private final IntArrayList sent = new IntArrayList();
    /**
     * Client link flag, false until property 0 first arrives.
     */
    private boolean clientConnected;
    @Nullable
    private Runnable gui;
    /** Server: the serial of each key ever sent, both ways, and the entries the client has now. */
    private final Object2LongOpenHashMap<AEKey> serials = new Object2LongOpenHashMap<>();
    /**
     * Reverse of serials, so a serial sent back by a click resolves to its key; neither map is
     * ever pruned, so a serial keeps meaning the same key for the container's whole life.
     */
    private final Long2ObjectOpenHashMap<AEKey> keysBySerial = new Long2ObjectOpenHashMap<>();
    /**
     * Replaced wholesale by each sendStock's current map, and used to find keys that changed or
     * vanished since then.
     */
    private Map<AEKey, GridInventoryEntry> sentEntries = Map.of();
    /**
     * False until the first sendStock that had a listener; that call sends everything as a full
     * update.
     */
    private boolean stockSent;
    /** Client: the entries the server sent, by serial, and where they go on the screen. */
    private final Long2ObjectLinkedOpenHashMap<GridInventoryEntry> clientEntries = new Long2ObjectLinkedOpenHashMap<>();
    @Nullable
    private IClientRepo clientRepo;

    protected ContainerMEStorage(GuiIds.GuiKey key, InventoryPlayer playerInventory, ITerminalHost host,
                                 boolean bindInventory) {
        super(key, playerInventory, host);
        this.host = host;
        var hostConfig = host.getConfigManager();
        // Copied so the order, and with it the property ids, cannot shift under this container.
        this.settings = new ObjectArrayList<>(hostConfig.getSettings());
        // The client's copy starts from the host's values and follows the server's afterwards.
        var builder = IConfigManager.builder(this::refreshGui);
        for (var setting : this.settings) {
            copySetting(builder, setting, hostConfig);
        }
        this.clientConfig = builder.build();
        // Without a KeyTypeSelectionHost, the selection has a no-op change listener and admits
        // every key type; canConfigureTypeFilter reports false in that case.
        this.keyTypes = host instanceof KeyTypeSelectionHost selectionHost ? selectionHost.getKeyTypeSelection()
                : new KeyTypeSelection(() -> {
                }, type -> true);
        // One slot per property: index 0 for the link and 1..n for the settings, so three settings
        // give four slots. -1 is never sent (the link is 0 or 1 and ordinals are at least 0), so
        // the first broadcast sends every property.
        for (int i = 0; i <= this.settings.size(); i++) {
            this.sent.add(-1);
        }
        if (bindInventory) {
            this.createPlayerInventorySlots(playerInventory);
        }
    }

    /**
     * Generic helper that captures T, so the host's value and the setting agree in type for
     * registerSetting.
     */
    private static <T extends Enum<T>> void copySetting(IConfigManager.Builder builder, Setting<T> setting,
                                                        IConfigManager from) {
        builder.registerSetting(setting, from.getSetting(setting));
    }

    /** The host's settings on the server; on the client the copy the server keeps in step. */
    public IConfigManager getConfigManager() {
        return this.isServerSide() ? this.host.getConfigManager() : this.clientConfig;
    }

    public ILinkStatus getLinkStatus() {
        if (this.isServerSide()) {
            return this.host.getLinkStatus();
        }
        // Read into a local, so the returned status stays fixed even if a later property changes
        // clientConnected.
        boolean connected = this.clientConnected;
        return new ILinkStatus() {
            @Override
            public boolean connected() {
                return connected;
            }

            @Override
            @Nullable
            public ITextComponent statusDescription() {
                return connected ? null : GuiText.DeviceOffline.text();
            }
        };
    }

    public KeyTypeSelection getClientKeyTypeSelection() {
        return this.keyTypes;
    }

    public boolean canConfigureTypeFilter() {
        return this.host instanceof KeyTypeSelectionHost;
    }

    /** What the client's screen runs when the server's state changed. */
    public void setGui(@Nullable Runnable gui) {
        this.gui = gui;
    }

    private void refreshGui() {
        if (this.gui != null) {
            this.gui.run();
        }
    }

    /** A click on the terminal entry with the serial (-1 for an empty grid slot), sent to the server. */
    public void handleInteraction(long serial, InventoryAction action) {
        // The slot count is passed as the slot index, and doAction on the server treats exactly
        // that index as a click on the terminal itself.
        InitNetwork.sendToServer(new InventoryActionPacket(this.field_75152_c, action, this.field_75151_b.size(), serial));
    }

    /** A setting the client changed (ConfigValueServerPacket): the host takes it if it has it. */
    public <T extends Enum<T>> void applySetting(Setting<T> setting, Enum<?> value) {
        var config = this.host.getConfigManager();
        // A setting the host does not have is dropped without any reply.
        if (config.hasSetting(setting)) {
            config.putSetting(setting, setting.cast(value));
        }
    }

    @Override
    public void broadcastChanges() {
        // The base sync runs first; properties and stock follow only on the server, because the
        // client only receives them.
        super.broadcastChanges();
        if (this.isServerSide()) {
            this.sendProperty(LINK_PROPERTY, this.host.getLinkStatus().connected() ? 1 : 0);
            var config = this.host.getConfigManager();
            for (int i = 0; i < this.settings.size(); i++) {
                // Sent as an ordinal; receiveSetting on the client maps it back by matching
                // ordinals.
                this.sendProperty(1 + i, config.getSetting(this.settings.get(i)).ordinal());
            }
            this.sendStock();
        }
    }

    /**
     * Sends the entries of the network's stock and craftable keys that changed since the last
     * call (all of them the first time); a key gone from both is sent as an empty entry.
     */
    private void sendStock() {
        // Without an EntityPlayerMP player or any listener, nothing is computed or marked sent, so
        // the first full update waits until someone listens; the client side always returns here.
        if (!(this.getPlayer() instanceof EntityPlayerMP player) || this.field_75149_d.isEmpty()) {
            return;
        }
        var stock = new KeyCounter();
        var current = new Object2ObjectOpenHashMap<AEKey, GridInventoryEntry>();
        // When the host is disconnected, current stays empty, so every key sent before goes out
        // below as an empty entry.
        if (this.host.getLinkStatus().connected()) {
            this.host.getInventory().getAvailableStacks(stock);
            var grid = this.getGrid();
            if (grid != null) {
                // Craftables go in first with amount 0, so the stock pass below can find them and
                // keep the craftable flag.
                for (AEKey craftable : grid.getCraftingService().getCraftables(key -> true)) {
                    current.put(craftable, new GridInventoryEntry(this.serial(craftable), craftable, 0L, true));
                }
            }
            // A positive amount replaces the craftable entry and keeps its flag; for example, a
            // key stored 5 times that is also craftable becomes (serial, key, 5, true). Zero
            // amounts leave the craftable entry alone.
            stock.forEach((key, amount) -> {
                if (amount > 0) {
                    var craftable = current.get(key);
                    current.put(key, new GridInventoryEntry(this.serial(key), key, amount, craftable != null));
                }
            });
        }
        var changes = new ObjectArrayList<GridInventoryEntry>();
        for (var entry : current.values()) {
            // On the first send every entry counts as changed; after that, only entries unequal to
            // the record last sent for the key, where record equality compares serial, key, amount
            // and flag.
            if (!this.stockSent || !entry.equals(this.sentEntries.get(entry.what()))) {
                changes.add(entry);
            }
        }
        // A key present last time but absent now is sent with amount 0 and no craftable flag,
        // which the client reads as a removal.
        for (var gone : this.sentEntries.keySet()) {
            if (!current.containsKey(gone)) {
                changes.add(new GridInventoryEntry(this.serial(gone), gone, 0L, false));
            }
        }
        // The first call sends even an empty list, so the client clears and starts from nothing;
        // later calls skip empty diffs.
        if (!this.stockSent || !changes.isEmpty()) {
            InitNetwork.sendToClient(player, new MEInventoryUpdatePacket(this.field_75152_c, !this.stockSent, changes));
        }
        this.sentEntries = current;
        this.stockSent = true;
    }

    /**
     * Serials are dense and start at 0: because the map only grows, the n-th new key gets n. For
     * example, the first key is 0 and the second is 1, and a key seen again keeps its number.
     */
    private long serial(AEKey key) {
        if (!this.serials.containsKey(key)) {
            long serial = this.serials.size();
            this.serials.put(key, serial);
            this.keysBySerial.put(serial, key);
        }
        return this.serials.getLong(key);
    }

    @Nullable
    private IGrid getGrid() {
        // Only a networked tile with an active main node yields a grid; for any other host,
        // sendStock lists no craftables.
        return this.host instanceof AENetworkedTile tile && tile.getMainNode().isActive()
                ? tile.getMainNode().getGrid() : null;
    }

    /** Client: the store the screen shows, filled at once with the entries received so far. */
    public void setClientRepo(@Nullable IClientRepo repo) {
        this.clientRepo = repo;
        if (repo != null) {
            // Seeded with a full update built from a copy of the entries received so far, so a
            // screen attached late still sees earlier updates.
            repo.handleUpdate(true, new ObjectArrayList<>(this.clientEntries.values()));
        }
    }

    /** Client: entries the server sent (MEInventoryUpdatePacket). */
    public void receiveInventoryUpdate(boolean fullUpdate, List<GridInventoryEntry> entries) {
        if (fullUpdate) {
            // A full update first drops everything from the previous state.
            this.clientEntries.clear();
        }
        for (var entry : entries) {
            // Uses the same removal rule the entry record describes: nothing stored and not
            // craftable.
            if (entry.storedAmount() <= 0 && !entry.craftable()) {
                this.clientEntries.remove(entry.serial());
            } else {
                this.clientEntries.put(entry.serial(), entry);
            }
        }
        if (this.clientRepo != null) {
            // The repo gets the entries as sent, removal markers included, not the filtered map.
            this.clientRepo.handleUpdate(fullUpdate, entries);
        }
        this.refreshGui();
    }

    /**
     * A click one past the last slot is on the terminal: the entry's key (by key or serial) and
     * the cursor stack move between the network and the player.
     */
    @Override
    public void doAction(EntityPlayerMP player, InventoryAction action, int slot, int button, ItemStack stack,
                         @Nullable AEKey key, long serial) {
        // Every real slot index goes to the base handling; only the index equal to the slot count
        // means the terminal.
        if (slot != this.field_75151_b.size()) {
            super.doAction(player, action, slot, button, stack, key, serial);
            return;
        }
        if (this.host.getLinkStatus().connected()) {
            // A key sent with the packet wins; otherwise the serial is looked up, and a serial
            // never handed out, such as -1, gives null.
            this.terminalAction(player, action, key != null ? key : this.keysBySerial.get(serial));
        }
        // Runs even when the host is disconnected, so the client's view is corrected after a click
        // that did nothing.
        this.syncInventoryActionState(player);
    }

    private void terminalAction(EntityPlayerMP player, InventoryAction action, @Nullable AEKey what) {
        var inventory = player.field_71071_by;
        ItemStack cursor = inventory.func_70445_o();
        switch (action) {
            case PICKUP_OR_SET_DOWN, SPLIT_OR_PLACE_SINGLE -> {
                boolean whole = action == InventoryAction.PICKUP_OR_SET_DOWN;
                // When the cursor holds something, a left click inserts all of it and a right
                // click inserts one; the clicked entry plays no part.
                if (!cursor.func_190926_b()) {
                    this.insertFromCursor(inventory, whole ? cursor.func_190916_E() : 1);
                } else if (what instanceof AEItemKey item) {
                    // Simulating first finds how many of up to one stack of the item the network
                    // could give.
                    long available = this.extract(item, item.toStack().func_77976_d(), Actionable.SIMULATE);
                    // A right click takes half of what a left click would, rounded up.
                    long amount = whole ? available : (available + 1) / 2;
                    // The cursor is set from the modulated result, which may be smaller than the
                    // simulated amount.
                    inventory.func_70437_b(item.toStack((int) this.extract(item, amount, Actionable.MODULATE)));
                }
            }
            case SHIFT_CLICK -> {
                if (what instanceof AEItemKey item) {
                    // Takes up to one stack; whatever the player's inventory cannot hold is put
                    // back into the network.
                    var taken = item.toStack((int) this.extract(item, item.toStack().func_77976_d(), Actionable.MODULATE));
                    var rest = new PlayerInternalInventory(inventory).addItems(taken);
                    if (!rest.func_190926_b()) {
                        this.host.getInventory().insert(item, rest.func_190916_E(), Actionable.MODULATE, this.getActionSource());
                    }
                }
            }
            case ROLL_DOWN -> {
                // Takes one item onto an empty cursor, or onto a matching cursor stack that still
                // has room; the extraction sits last in the condition, so nothing is taken when
                // the cursor cannot accept it.
                if (what instanceof AEItemKey item && (cursor.func_190926_b()
                        || item.matches(cursor) && cursor.func_190916_E() < cursor.func_77976_d())
                        && this.extract(item, 1, Actionable.MODULATE) == 1) {
                    if (cursor.func_190926_b()) {
                        inventory.func_70437_b(item.toStack(1));
                    } else {
                        cursor.func_190917_f(1);
                    }
                }
            }
            case ROLL_UP -> {
                // Inserts one item from the cursor when no entry was clicked or when the clicked
                // entry is the cursor's item.
                if (!cursor.func_190926_b() && (what == null || what.equals(AEItemKey.of(cursor)))) {
                    this.insertFromCursor(inventory, 1);
                }
            }
            default -> {
                // Locating an item's flow needs flow tracking, which this terminal does not run
                // (flowTrackingActive stays false); the other actions are for slots.
            }
        }
    }

    /**
     * Shift-clicking a stack of the player's inventory puts it into the network, as far as the
     * network takes it (on the server; the client's slots follow).
     */
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        var slot = this.field_75151_b.get(index);
        if (this.isServerSide() && this.host.getLinkStatus().connected()
                && (this.getSlots(SlotSemantics.PLAYER_INVENTORY).contains(slot)
                || this.getSlots(SlotSemantics.PLAYER_HOTBAR).contains(slot))) {
            var key = AEItemKey.of(slot.func_75211_c());
            // When no key comes back for the slot's stack, the slot is left as it is.
            if (key != null) {
                long inserted = this.host.getInventory().insert(key, slot.func_75211_c().func_190916_E(),
                        Actionable.MODULATE, this.getActionSource());
                // Only the amount the network accepted leaves the slot, so a nearly full network
                // leaves the rest behind.
                slot.func_75209_a((int) inserted);
                slot.func_75218_e();
            }
        }
        // Nothing is handed back, so the host's quick move does not repeat.
        return ItemStack.field_190927_a;
    }

    private long extract(AEItemKey item, long amount, Actionable mode) {
        // Requests of zero or less return 0 without touching the inventory; for example, a right
        // click with 0 available asks for (0+1)/2 = 0.
        return amount <= 0 ? 0 : this.host.getInventory().extract(item, amount, mode, this.getActionSource());
    }

    private void insertFromCursor(InventoryPlayer inventory, int amount) {
        ItemStack cursor = inventory.func_70445_o();
        var key = AEItemKey.of(cursor);
        if (key == null) {
            return;
        }
        // Never offers more than the cursor holds: a cursor of 10 with an amount of 64 offers 10,
        // and if 6 are accepted, 4 stay on the cursor.
        long inserted = this.host.getInventory().insert(key, Math.min(amount, cursor.func_190916_E()),
                Actionable.MODULATE, this.getActionSource());
        cursor.func_190918_g((int) inserted);
        if (cursor.func_190926_b()) {
            inventory.func_70437_b(ItemStack.field_190927_a);
        }
    }

    private void sendProperty(int id, int value) {
        // Compares with the last value recorded for the id, so properties that did not change send
        // nothing each tick.
        if (this.sent.getInt(id) != value) {
            this.sent.set(id, value);
            for (IContainerListener listener : this.field_75149_d) {
                listener.func_71112_a(this, id, value);
            }
        }
    }

    @Override
    public void func_75137_b(int id, int data) {
        // Property 0 is the link flag, ids 1..n map to setting id - 1, and any other id is
        // ignored; with two settings, id 2 is the second setting and id 3 is dropped.
        if (id == LINK_PROPERTY) {
            this.clientConnected = data != 0;
            this.refreshGui();
        } else if (id > 0 && id <= this.settings.size()) {
            receiveSetting(this.settings.get(id - 1), data);
        }
    }

    private <T extends Enum<T>> void receiveSetting(Setting<T> setting, int ordinal) {
        // An ordinal that no value has leaves the setting unchanged.
        for (T value : setting.getValues()) {
            if (value.ordinal() == ordinal) {
                this.clientConfig.putSetting(setting, value);
            }
        }
    }
}
