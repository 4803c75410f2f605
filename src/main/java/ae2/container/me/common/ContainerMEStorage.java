package ae2.container.me.common;

import ae2.api.config.Setting;
import ae2.api.storage.ILinkStatus;
import ae2.api.storage.ITerminalHost;
import ae2.api.util.IConfigManager;
import ae2.api.util.KeyTypeSelection;
import ae2.api.util.KeyTypeSelectionHost;
import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;
import ae2.core.network.InitNetwork;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.helpers.InventoryAction;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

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
    private final IConfigManager clientConfig;
    private final List<Setting<?>> settings;
    private final KeyTypeSelection keyTypes;
    /** The values last sent to the listeners (server) or received (client), by property. */
    private final IntArrayList sent = new IntArrayList();
    private boolean clientConnected;
    @Nullable
    private Runnable gui;

    protected ContainerMEStorage(GuiIds.GuiKey key, InventoryPlayer playerInventory, ITerminalHost host,
                                 boolean bindInventory) {
        super(key, playerInventory, host);
        this.host = host;
        var hostConfig = host.getConfigManager();
        this.settings = new ObjectArrayList<>(hostConfig.getSettings());
        // The client's copy starts from the host's values and follows the server's afterwards.
        var builder = IConfigManager.builder(this::refreshGui);
        for (var setting : this.settings) {
            copySetting(builder, setting, hostConfig);
        }
        this.clientConfig = builder.build();
        this.keyTypes = host instanceof KeyTypeSelectionHost selectionHost ? selectionHost.getKeyTypeSelection()
                : new KeyTypeSelection(() -> {
                }, type -> true);
        for (int i = 0; i <= this.settings.size(); i++) {
            this.sent.add(-1);
        }
        if (bindInventory) {
            this.createPlayerInventorySlots(playerInventory);
        }
    }

    private static <T extends Enum<T>> void copySetting(IConfigManager.Builder builder, Setting<T> setting,
                                                        IConfigManager from) {
        builder.registerSetting(setting, from.getSetting(setting));
    }

    public ITerminalHost getHost() {
        return this.host;
    }

    /** The host's settings on the server; on the client the copy the server keeps in step. */
    public IConfigManager getConfigManager() {
        return this.isServerSide() ? this.host.getConfigManager() : this.clientConfig;
    }

    public ILinkStatus getLinkStatus() {
        if (this.isServerSide()) {
            return this.host.getLinkStatus();
        }
        boolean connected = this.clientConnected;
        return new ILinkStatus() {
            @Override
            public boolean connected() {
                return connected;
            }

            @Override
            @Nullable
            public ITextComponent statusDescription() {
                return connected ? null : new TextComponentTranslation("gui.ae2.DeviceOffline");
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
        InitNetwork.sendToServer(new InventoryActionPacket(this.field_75152_c, action, this.field_75151_b.size(), serial));
    }

    /** A setting the client changed (ConfigValueServerPacket): the host takes it if it has it. */
    public <T extends Enum<T>> void applySetting(Setting<T> setting, Enum<?> value) {
        var config = this.host.getConfigManager();
        if (config.hasSetting(setting)) {
            config.putSetting(setting, setting.cast(value));
        }
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (this.isServerSide()) {
            this.sendProperty(LINK_PROPERTY, this.host.getLinkStatus().connected() ? 1 : 0);
            var config = this.host.getConfigManager();
            for (int i = 0; i < this.settings.size(); i++) {
                this.sendProperty(1 + i, config.getSetting(this.settings.get(i)).ordinal());
            }
        }
    }

    private void sendProperty(int id, int value) {
        if (this.sent.getInt(id) != value) {
            this.sent.set(id, value);
            for (IContainerListener listener : this.field_75149_d) {
                listener.func_71112_a(this, id, value);
            }
        }
    }

    @Override
    public void func_75137_b(int id, int data) {
        if (id == LINK_PROPERTY) {
            this.clientConnected = data != 0;
            this.refreshGui();
        } else if (id > 0 && id <= this.settings.size()) {
            receiveSetting(this.settings.get(id - 1), data);
        }
    }

    private <T extends Enum<T>> void receiveSetting(Setting<T> setting, int ordinal) {
        for (T value : setting.getValues()) {
            if (value.ordinal() == ordinal) {
                this.clientConfig.putSetting(setting, value);
            }
        }
    }
}
