/*
 * Keeps the server's state for one provider chooser and answers the client with NBT pages, each
 * tagged with a kind (open, close, directory or mapping) and sent through the owner container.
 * open resets what was last shown and moves a nonce forward, so the client and the host can each
 * match the open request. sendDirectoryPage remembers its request, so that onBroadcastChanges,
 * actionGrid and rebuildMappings can send it again later. offered() refreshes the offered key list
 * and its revision lazily, so any call to revision() may move the revision forward. upload, bind
 * and unbind carry the revision the client saw, are refused on a mismatch, and only act on pin
 * keys found in the offered list.
 */
package ae2.container.me.patternencode;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.networking.IGrid;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.me.service.ActivePatternProviderDirectory;
import ae2.me.service.ActivePatternProviderDirectory.ProviderDescriptor;
import ae2.me.service.ActivePatternProviderDirectory.ProviderKey;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * The server side of one provider chooser: whether it is open and for what, the providers it
 * offers (numbered by a revision that changes with them), the pages it sends, and the uploads and
 * bindings it performs for the client.
 */
public final class ProviderSelectionSession {
    /**
     * Entries per page, for both directory and mapping pages; 20 matches give (20 + 7) / 8 = 3
     * pages.
     */
    static final int PAGE_SIZE = 8;

    private final ContainerProviderSelection owner;
    private final ContainerProviderSelection.ProviderHost host;
    private boolean open;
    private boolean crafting;
    private String search = "";
    private String mappingText = "";
    /**
     * Raised on every open and never reset, so each open request carries a new number.
     */
    private int nonce;
    /**
     * Counts changes of the offered key list; it starts at 0 and only grows.
     */
    private long revision;
    /**
     * The keys from the last offered() call, compared by list equality, so a reordering alone also
     * counts as a change.
     */
    private List<ProviderKey> offered = List.of();
    @Nullable
    private ProviderDirectoryPageRequest lastRequest;
    /**
     * The revision of the last directory page sent; -1 can never equal a revision, since revisions
     * start at 0.
     */
    private long sentRevision = -1L;

    ProviderSelectionSession(ContainerProviderSelection owner, ContainerProviderSelection.ProviderHost host) {
        this.owner = owner;
        this.host = host;
    }

    /** What the client is asked to show when the chooser opens. */
    public record ProviderSelectionOverlayOpenRequest(int nonce, String search, String mappingText, boolean crafting) {
    }

    public boolean isOpen() {
        return this.open;
    }

    int nonce() {
        return this.nonce;
    }

    String search() {
        return this.search;
    }

    String mappingText() {
        return this.mappingText;
    }

    /** Opens (or reopens) the chooser; mappingText is the recipe type a binding would be for. */
    public void open(String search, @Nullable String mappingText, boolean crafting) {
        this.open = true;
        this.search = search;
        this.mappingText = mappingText == null ? "" : mappingText;
        this.crafting = crafting;
        // Forgetting the previous directory keeps onBroadcastChanges quiet until the client asks
        // for a page again.
        this.lastRequest = null;
        this.sentRevision = -1L;
        // Pre-increment, so the first open sends nonce 1.
        var request = new ProviderSelectionOverlayOpenRequest(++this.nonce, this.search, this.mappingText, crafting);
        var page = page("open");
        page.func_74768_a("nonce", request.nonce());
        page.func_74778_a("search", request.search());
        page.func_74778_a("mapping", request.mappingText());
        page.func_74757_a("crafting", crafting);
        // The client gets the open page and the host gets the request; both carry the same nonce.
        this.owner.sendProviderSelectionPage(page);
        this.host.syncProviderSelectionOverlay(request);
    }

    public void close() {
        // Only an open chooser sends a close page, so closing twice sends one.
        if (this.open) {
            this.open = false;
            this.lastRequest = null;
            this.owner.sendProviderSelectionPage(page("close"));
        }
    }

    /** The server's tick: a shown directory page whose providers changed is sent again. */
    public void onBroadcastChanges() {
        // revision() refreshes the offered list first, so a change is found on the next tick; a
        // page goes out at most once per revision, because sendDirectoryPage records sentRevision.
        if (this.open && this.lastRequest != null && this.revision() != this.sentRevision) {
            this.sendDirectoryPage(this.lastRequest);
        }
    }

    /** The revision of the providers on offer now. */
    long revision() {
        // Called for its side effect: the refresh may move the revision forward.
        this.offered();
        return this.revision;
    }

    /** The providers on offer now; the revision moves on when they differ from the last ones. */
    private List<ProviderDescriptor> offered() {
        IGrid grid = this.owner.getProviderSelectionGrid();
        // With no grid the list is empty, which moves the revision once if providers were on offer
        // before; the host receives !crafting as its second argument.
        List<ProviderDescriptor> providers = grid == null ? List.of()
                : this.host.selectableProviders(grid.getService(ActivePatternProviderDirectory.class), !this.crafting);
        var keys = new ObjectArrayList<ProviderKey>(providers.size());
        for (var provider : providers) {
            keys.add(provider.key());
        }
        if (!keys.equals(this.offered)) {
            this.offered = keys;
            this.revision++;
        }
        return providers;
    }

    void sendDirectoryPage(ProviderDirectoryPageRequest request) {
        if (!this.open) {
            return;
        }
        // Remembered so that a later change can resend the same search and page.
        this.lastRequest = request;
        // Matching is a case-insensitive substring test; an empty search matches every provider.
        String filter = request.search().toLowerCase(Locale.ROOT);
        var matching = new ObjectArrayList<ProviderDescriptor>();
        for (var provider : this.offered()) {
            if (provider.name().func_150260_c().toLowerCase(Locale.ROOT).contains(filter)) {
                matching.add(provider);
            }
        }
        // There is always at least one page, even with no matches; 9 matches give (9 + 7) / 8 = 2
        // pages.
        int pages = Math.max(1, (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // An out-of-range page is clamped; page 5 of 2 pages becomes page 1, and -3 becomes 0.
        int index = Math.clamp(request.page(), 0, pages - 1);
        // A focus found among the matches overrides the requested page; if its pin key is not
        // among the matches, the clamped page stays. The loop does not stop, so with duplicate pin
        // keys the last match decides.
        if (request.focus() != null) {
            for (int i = 0; i < matching.size(); i++) {
                if (matching.get(i).key().pinKey() == request.focus().pinKey()) {
                    index = i / PAGE_SIZE;
                }
            }
        }
        var entries = new NBTTagList();
        // Entries run from index * 8 up to the match count, so the last page may be short.
        for (int i = index * PAGE_SIZE; i < Math.min(matching.size(), (index + 1) * PAGE_SIZE); i++) {
            var provider = matching.get(i);
            var entry = new NBTTagCompound();
            entry.func_74772_a("pin", provider.key().pinKey());
            entry.func_74778_a("name", provider.name().func_150254_d());
            // Where it is, so that providers of one name can be told apart.
            var pos = provider.key().pos();
            entry.func_74778_a("location",
                    "[" + pos.func_177958_n() + ", " + pos.func_177956_o() + ", " + pos.func_177952_p() + "]");
            // Each entry also lists the recipe types bound to that provider.
            entry.func_74782_a("types", types(this.world(), provider.key()));
            entries.func_74742_a(entry);
        }
        var page = page("directory");
        page.func_74772_a("revision", this.revision);
        page.func_74778_a("search", request.search());
        page.func_74768_a("page", index);
        page.func_74768_a("pages", pages);
        page.func_74782_a("entries", entries);
        // this.revision is current here because offered() ran above; recording it keeps
        // onBroadcastChanges quiet until the list changes again.
        this.sentRevision = this.revision;
        this.owner.sendProviderSelectionPage(page);
    }

    /** The recipe types bound to one offered provider, a page of them. */
    void sendMappingPage(long pinKey, int pageIndex) {
        // offeredKey reads the list from the last refresh, so a pin key that is no longer offered
        // gets no page.
        var key = this.offeredKey(pinKey);
        if (!this.open || key == null) {
            return;
        }
        var types = PatternProviderUploadService.boundTypes(this.world(), key);
        int pages = Math.max(1, (types.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int index = Math.clamp(pageIndex, 0, pages - 1);
        var page = page("mapping");
        // This page carries the upload service's mapping revision, not the session's provider
        // revision.
        page.func_74772_a("revision", PatternProviderUploadService.mappingRevision(this.world()));
        page.func_74772_a("pin", pinKey);
        page.func_74768_a("page", index);
        page.func_74768_a("pages", pages);
        // The clamped index keeps the slice start within range; with 0 types, start and end are
        // both 0.
        page.func_74782_a("types", toList(types.subList(index * PAGE_SIZE, Math.min(types.size(), (index + 1) * PAGE_SIZE))));
        this.owner.sendProviderSelectionPage(page);
    }

    /** Uploads the host's pattern to the chosen provider, which pays for it; closes on success. */
    void upload(long revision, long pinKey) {
        // A closed chooser, an unusable grid or a stale revision ends here; in the stale case
        // actionGrid has already resent the directory page.
        var grid = this.actionGrid(revision);
        var key = grid == null ? null : this.offeredKey(pinKey);
        if (key == null) {
            return;
        }
        var result = this.host.uploadProcessingPattern(this.host.getEncodedPattern(), grid, key);
        // On any other result the chooser stays open.
        if (result == PatternProviderUploadService.ProcessingPatternUploadResult.SUCCESS) {
            this.close();
        }
    }

    /**
     * Binds the chooser's recipe type to the provider; with upload, the pattern also goes into the
     * slot the host prepared, paid through consumeUploadSource and given back if it does not fit.
     */
    void bind(long revision, long pinKey, String mapping, boolean upload) {
        var grid = this.actionGrid(revision);
        var key = grid == null ? null : this.offeredKey(pinKey);
        // An empty mapping binds nothing.
        if (key == null || mapping.isEmpty()) {
            return;
        }
        // The binding is made before any upload is tried, so it stays even if the upload later
        // fails.
        PatternProviderUploadService.bind(this.world(), mapping, key);
        if (!upload) {
            // Without an upload, the client gets the provider's first mapping page, which shows
            // the new binding.
            this.sendMappingPage(pinKey, 0);
            return;
        }
        var pattern = this.host.getEncodedPattern();
        var preparation = this.host.prepareProcessingPatternUpload(pattern, grid, key);
        // The source is consumed only after preparation succeeds and yields a slot, so a failed
        // preparation costs nothing.
        if (preparation.result() != PatternProviderUploadService.ProcessingPatternUploadResult.SUCCESS
                || preparation.slotInventory() == null || !this.host.consumeUploadSource(pattern)) {
            return;
        }
        // insertItem runs for real (simulate false) and returns the remainder; an empty remainder
        // means the pattern went in whole. Otherwise the paid source is given back and the chooser
        // stays open.
        if (preparation.slotInventory().insertItem(0, preparation.pattern().func_77946_l(), false).func_190926_b()) {
            this.host.boundUploadComplete();
            this.close();
        } else {
            this.host.restoreUploadSource();
        }
    }

    /** Removes a binding of the provider: the given recipe type, or the chooser's own. */
    void unbind(long revision, long pinKey, @Nullable String recipeType) {
        // Only the revision check is needed here; the grid itself is not used.
        var key = this.actionGrid(revision) == null ? null : this.offeredKey(pinKey);
        // A null recipeType falls back to the chooser's own mapping; if that is empty too, nothing
        // is removed.
        String type = recipeType != null ? recipeType : this.mappingText;
        if (key != null && !type.isEmpty()) {
            PatternProviderUploadService.unbind(this.world(), type, key);
            this.sendMappingPage(pinKey, 0);
        }
    }

    /** Binds each active provider to the recipe types of the processing patterns it holds now. */
    void rebuildMappings() {
        // No revision is checked, so the rebuild runs against whatever providers are active now.
        var grid = this.owner.requireProviderSelectionGrid();
        if (!this.open || grid == null) {
            return;
        }
        var world = this.world();
        var directory = grid.getService(ActivePatternProviderDirectory.class);
        // Every binding is cleared first, so only types backed by a pattern held now survive.
        PatternProviderUploadService.clear(world);
        for (var container : directory.getActiveProviders()) {
            var descriptor = directory.describeActive(container);
            // A provider the directory cannot describe is skipped and gets no bindings.
            if (descriptor == null) {
                continue;
            }
            for (var stack : container.getTerminalPatternInventory()) {
                // Only processing patterns with a non-empty recipe type bind; several patterns may
                // bind the same type.
                if (PatternDetailsHelper.decodePattern(stack, world) instanceof AEProcessingPattern processing
                        && processing.getRecipeTypeUid() != null && !processing.getRecipeTypeUid().isEmpty()) {
                    PatternProviderUploadService.bind(world, processing.getRecipeTypeUid(), descriptor.key());
                }
            }
        }
        // Resent so that each entry's types list shows the rebuilt bindings.
        if (this.lastRequest != null) {
            this.sendDirectoryPage(this.lastRequest);
        }
    }

    /**
     * The grid for an action of the client, or null when the chooser is closed, the grid may not
     * be used, or the client acted on an older list of providers (it then gets the current page).
     */
    @Nullable
    private IGrid actionGrid(long revision) {
        if (!this.open) {
            return null;
        }
        var grid = this.owner.requireProviderSelectionGrid();
        // revision() refreshes the offered list that offeredKey reads next. A null grid returns
        // null without resending anything.
        if (grid != null && this.revision() != revision) {
            if (this.lastRequest != null) {
                this.sendDirectoryPage(this.lastRequest);
            }
            return null;
        }
        return grid;
    }

    /**
     * A linear search of the last offered keys by pin key; null when none matches.
     */
    @Nullable
    private ProviderKey offeredKey(long pinKey) {
        for (var key : this.offered) {
            if (key.pinKey() == pinKey) {
                return key;
            }
        }
        return null;
    }

    private World world() {
        return this.owner.getPlayer().field_70170_p;
    }

    private static NBTTagList types(World world, ProviderKey key) {
        return toList(PatternProviderUploadService.boundTypes(world, key));
    }

    private static NBTTagList toList(List<String> strings) {
        var list = new NBTTagList();
        for (var string : strings) {
            list.func_74742_a(new NBTTagString(string));
        }
        return list;
    }

    /**
     * Every message starts with its kind, so the client can tell pages apart.
     */
    private static NBTTagCompound page(String kind) {
        var page = new NBTTagCompound();
        page.func_74778_a("kind", kind);
        return page;
    }
}
