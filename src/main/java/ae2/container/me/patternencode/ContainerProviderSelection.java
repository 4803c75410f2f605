/*
 * Splits the provider chooser across client and server. On the client, the
 * IProviderSelectionEndpoint methods pack their arguments into NBT and send them as named client
 * actions. registerProviderSelectionActions maps each name back to a call on the server's
 * ProviderSelectionSession. The session answers through sendProviderSelectionPage, and
 * receiveProviderSelectionPage keeps the fields the client getters return, while the same getters
 * read the session directly on the server. initProviderSelection must therefore run before
 * registering the actions or using any server-side getter, since both read
 * providerSelectionSession.
 */
package ae2.container.me.patternencode;

import ae2.api.networking.IGrid;
import ae2.api.storage.ITerminalHost;
import ae2.container.GuiIds;
import ae2.container.me.common.ContainerMEStorage;
import ae2.core.network.InitNetwork;
import ae2.core.network.clientbound.ProviderSelectionPagePacket;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.me.service.ActivePatternProviderDirectory;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.jetbrains.annotations.Nullable;

/**
 * A terminal with a provider chooser: the player picks the provider a processing pattern is
 * uploaded to, and may bind the pattern's recipe type to it. The chooser's calls run on the
 * server (sent there from the client as container actions); its pages come back to the client
 * container and, through IProviderSelectionPageReceiver, to the screen's chooser.
 */
public abstract class ContainerProviderSelection extends ContainerMEStorage implements IProviderSelectionEndpoint {
    /**
     * Null until initProviderSelection runs; every server-side path reads it.
     */
    protected ProviderSelectionSession providerSelectionSession;
    /**
     * Stays -1 until a directory page arrives, so the client reports no known revision before
     * then.
     */
    private long clientDirectoryRevision = -1L;
    /**
     * Set only from an open page, together with clientSearch and clientMapping.
     */
    private int clientNonce;
    private String clientSearch = "";
    private String clientMapping = "";

    protected ContainerProviderSelection(GuiIds.GuiKey key, InventoryPlayer playerInventory, ITerminalHost host,
                                         boolean bindInventory) {
        super(key, playerInventory, host, bindInventory);
    }

    /**
     * What the chooser needs of the screen it serves: the providers it may offer, the pattern and
     * the upload itself.
     */
    public abstract static class ProviderHost {
        /** The chooser was opened (again) on the server; the client is to show it. */
        public abstract void syncProviderSelectionOverlay(ProviderSelectionSession.ProviderSelectionOverlayOpenRequest request);

        public abstract List<ActivePatternProviderDirectory.ProviderDescriptor> selectableProviders(
                ActivePatternProviderDirectory providers, boolean processing);

        public abstract PatternContainer resolveProvider(ActivePatternProviderDirectory providers,
                                                         ActivePatternProviderDirectory.ProviderKey key, boolean processing);

        public abstract ItemStack getEncodedPattern();

        /** Uploads to the provider, paying for the pattern itself. */
        public abstract PatternProviderUploadService.ProcessingPatternUploadResult uploadProcessingPattern(
                ItemStack pattern, IGrid grid, ActivePatternProviderDirectory.ProviderKey key);

        /** Finds the slot a bound upload goes into, without changing anything. */
        public abstract PatternProviderUploadService.ProcessingPatternUploadPreparation prepareProcessingPatternUpload(
                ItemStack pattern, IGrid grid, ActivePatternProviderDirectory.ProviderKey key);

        /** Pays for a bound upload; false when it cannot be paid. */
        public abstract boolean consumeUploadSource(ItemStack pattern);

        /** Gives back what consumeUploadSource took, when the pattern did not go in. */
        public abstract void restoreUploadSource();

        public abstract void boundUploadComplete();
    }

    protected void initProviderSelection(ProviderHost host) {
        // The session gets this container, to send pages back, and the host, for providers, the
        // pattern and the upload itself.
        this.providerSelectionSession = new ProviderSelectionSession(this, host);
    }

    /** The chooser's calls, run by the session on the server side. */
    protected void registerProviderSelectionActions() {
        // The session is read once here, so registering before initProviderSelection leaves every
        // action holding null.
        var session = this.providerSelectionSession;
        // The keys match those written by requestProviderDirectoryPage; focus is optional and is
        // read only when the key is present.
        this.registerClientAction("providerDirectoryPage", args -> session.sendDirectoryPage(
                new ProviderDirectoryPageRequest(args.func_74763_f("revision"), args.func_74779_i("search"),
                        args.func_74762_e("page"), args.func_74764_b("focus")
                        ? new ProviderDirectoryPageRequest.Focus(args.func_74763_f("focus")) : null)));
        // Pin and page are all that the mapping page request carries.
        this.registerClientAction("providerMappingPage", args -> session.sendMappingPage(args.func_74763_f("pin"),
                args.func_74762_e("page")));
        this.registerClientAction("providerUpload", args -> session.upload(args.func_74763_f("revision"),
                args.func_74763_f("pin")));
        // The upload flag is what separates bindAndUploadProcessingPatternToProvider from a plain
        // bind.
        this.registerClientAction("providerBind", args -> session.bind(args.func_74763_f("revision"),
                args.func_74763_f("pin"), args.func_74779_i("mapping"), args.func_74767_n("upload")));
        // A missing type key becomes null, which is what the two-argument unbindProviderMapping
        // sends.
        this.registerClientAction("providerUnbind", args -> session.unbind(args.func_74763_f("revision"),
                args.func_74763_f("pin"), args.func_74764_b("type") ? args.func_74779_i("type") : null));
        this.registerClientAction("providerRebuild", args -> session.rebuildMappings());
    }

    /** The grid the chooser works on now, or null when it may not be used. */
    @Nullable
    protected abstract IGrid getProviderSelectionGrid();

    /** As {@link #getProviderSelectionGrid()}, for an action that needs it. */
    @Nullable
    protected IGrid requireProviderSelectionGrid() {
        return this.getProviderSelectionGrid();
    }

    void sendProviderSelectionPage(NBTTagCompound page) {
        // Only a server player gets pages, so on the client this does nothing.
        if (this.getPlayer() instanceof EntityPlayerMP player) {
            InitNetwork.sendToClient(player, new ProviderSelectionPagePacket(this.field_75152_c, page));
        }
    }

    /** A page the server sent (ProviderSelectionPagePacket): the chooser's state on this side. */
    public void receiveProviderSelectionPage(NBTTagCompound page) {
        // Only open and directory pages change client state here; any other kind leaves it as it
        // is.
        switch (page.func_74779_i("kind")) {
            case "open" -> {
                this.clientNonce = page.func_74762_e("nonce");
                this.clientSearch = page.func_74779_i("search");
                this.clientMapping = page.func_74779_i("mapping");
            }
            case "directory" -> this.clientDirectoryRevision = page.func_74763_f("revision");
            default -> {
            }
        }
    }

    @Override
    public long getProviderDirectoryRevision() {
        // On the client this is -1 until the first directory page; on the server the session's
        // revision is used.
        return this.isClientSide() ? this.clientDirectoryRevision : this.providerSelectionSession.revision();
    }

    @Override
    public void requestProviderDirectoryPage(long revision, String search, int page,
                                             @Nullable ProviderDirectoryPageRequest.Focus focus) {
        var args = new NBTTagCompound();
        args.func_74772_a("revision", revision);
        args.func_74778_a("search", search);
        args.func_74768_a("page", page);
        // A null focus leaves the key out, so the server builds its request without one.
        if (focus != null) {
            args.func_74772_a("focus", focus.pinKey());
        }
        this.sendClientAction("providerDirectoryPage", args);
    }

    @Override
    public void requestProviderMappingPage(long providerDirectoryRevision, long mappingRevision, long pinKey, int page) {
        var args = new NBTTagCompound();
        args.func_74772_a("pin", pinKey);
        args.func_74768_a("page", page);
        this.sendClientAction("providerMappingPage", args);
    }

    @Override
    public void uploadProcessingPatternToProvider(long revision, long pinKey) {
        var args = new NBTTagCompound();
        args.func_74772_a("revision", revision);
        args.func_74772_a("pin", pinKey);
        this.sendClientAction("providerUpload", args);
    }

    @Override
    public void bindProviderMapping(long revision, long pinKey, String mappingText) {
        // Shares sendBind with the bind-and-upload call; only the upload flag differs.
        this.sendBind(revision, pinKey, mappingText, false);
    }

    @Override
    public void bindAndUploadProcessingPatternToProvider(long revision, long pinKey, String mappingText) {
        this.sendBind(revision, pinKey, mappingText, true);
    }

    private void sendBind(long revision, long pinKey, String mappingText, boolean upload) {
        var args = new NBTTagCompound();
        args.func_74772_a("revision", revision);
        args.func_74772_a("pin", pinKey);
        args.func_74778_a("mapping", mappingText);
        args.func_74757_a("upload", upload);
        this.sendClientAction("providerBind", args);
    }

    @Override
    public void unbindProviderMapping(long revision, long pinKey) {
        // A null type leaves the key out, and the server passes null on to the session.
        this.unbindProviderMapping(revision, pinKey, null);
    }

    @Override
    public void unbindProviderMapping(long revision, long pinKey, @Nullable String sourceRecipeTypeUid) {
        var args = new NBTTagCompound();
        args.func_74772_a("revision", revision);
        args.func_74772_a("pin", pinKey);
        if (sourceRecipeTypeUid != null) {
            args.func_74778_a("type", sourceRecipeTypeUid);
        }
        this.sendClientAction("providerUnbind", args);
    }

    @Override
    public void rebuildMappingsFromActiveProviders() {
        // Sends no arguments; the server rebuilds from its own session state.
        this.sendClientAction("providerRebuild", new NBTTagCompound());
    }

    @Override
    public int getProviderSelectionOverlayRequestNonce() {
        // Follows the same split as the other getters: fields filled from open pages on the
        // client, the session on the server.
        return this.isClientSide() ? this.clientNonce : this.providerSelectionSession.nonce();
    }

    @Override
    public String getProviderSelectionOverlaySearchText() {
        return this.isClientSide() ? this.clientSearch : this.providerSelectionSession.search();
    }

    @Override
    public String getProviderSelectionOverlayMappingText() {
        return this.isClientSide() ? this.clientMapping : this.providerSelectionSession.mappingText();
    }
}
