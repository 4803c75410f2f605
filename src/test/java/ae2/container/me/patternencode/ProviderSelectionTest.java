package ae2.container.me.patternencode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.networking.IGrid;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.container.GuiIds;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.me.service.ActivePatternProviderDirectory;
import ae2.me.service.ActivePatternProviderDirectory.ProviderDescriptor;
import ae2.me.service.ActivePatternProviderDirectory.ProviderKey;
import ae2.tile.crafting.TilePatternProvider;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import examplehost.ExampleHost;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

/**
 * M7's provider chooser: opened on the server, its pages and actions travel between the sides;
 * an action on an old list of providers is refused, a bound upload pays once and binds the type.
 */
class ProviderSelectionTest {
    private static final BlockPos POS = new BlockPos(3, 1, 0);

    /** A chooser over the dispatcher offering every active provider, counting what it is asked. */
    private static final class Chooser extends ContainerProviderSelection {
        private final TilePatternStarmapDispatcher device;
        private final ItemStack pattern;
        private int uploads;
        private int paid;
        private int completed;

        Chooser(InventoryPlayer inventory, TilePatternStarmapDispatcher device, ItemStack pattern) {
            super(GuiIds.GuiKey.PATTERN_STARMAP_DISPATCHER, inventory, device, false);
            this.device = device;
            this.pattern = pattern;
            this.initProviderSelection(new ProviderHost() {
                @Override
                public void syncProviderSelectionOverlay(ProviderSelectionSession.ProviderSelectionOverlayOpenRequest request) {
                }

                @Override
                public List<ProviderDescriptor> selectableProviders(ActivePatternProviderDirectory providers, boolean processing) {
                    var result = new ObjectArrayList<ProviderDescriptor>();
                    for (var container : providers.getActiveProviders()) {
                        result.add(providers.describeActive(container));
                    }
                    return result;
                }

                @Override
                public PatternContainer resolveProvider(ActivePatternProviderDirectory providers, ProviderKey key, boolean processing) {
                    return providers.resolveActive(key);
                }

                @Override
                public ItemStack getEncodedPattern() {
                    return Chooser.this.pattern.func_77946_l();
                }

                @Override
                public PatternProviderUploadService.ProcessingPatternUploadResult uploadProcessingPattern(ItemStack pattern, IGrid grid, ProviderKey key) {
                    Chooser.this.uploads++;
                    return PatternProviderUploadService.ProcessingPatternUploadResult.SUCCESS;
                }

                @Override
                public PatternProviderUploadService.ProcessingPatternUploadPreparation prepareProcessingPatternUpload(ItemStack pattern, IGrid grid, ProviderKey key) {
                    var target = grid.getService(ActivePatternProviderDirectory.class).resolveActive(key);
                    return PatternProviderUploadService.ProcessingPatternUploadPreparation.ready(
                            target.getTerminalPatternInventory().getSlotInv(0), pattern);
                }

                @Override
                public boolean consumeUploadSource(ItemStack pattern) {
                    Chooser.this.paid++;
                    return true;
                }

                @Override
                public void restoreUploadSource() {
                    Chooser.this.paid--;
                }

                @Override
                public void boundUploadComplete() {
                    Chooser.this.completed++;
                }
            });
            this.registerProviderSelectionActions();
        }

        @Override
        @Nullable
        protected IGrid getProviderSelectionGrid() {
            return this.device.getMainNode().getGrid();
        }
    }

    @Test
    void chooserPagesAndActionsTravelBetweenTheSides() {
        ExampleHost.start();
        var world = ExampleHost.SERVER_WORLD;
        world.func_175698_g(POS);
        world.func_175656_a(POS, AEBlocks.PATTERN_STARMAP_DISPATCHER.block().func_176223_P());
        var device = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(world, POS);
        var provider = new TilePatternProvider();
        world.func_175690_a(POS.func_177972_a(EnumFacing.SOUTH), provider);
        var pattern = PatternDetailsHelper.encodeProcessingPattern(
                List.of(new GenericStack(AEItemKey.of(AEItems.BLANK_PATTERN.stack()), 1)),
                List.of(new GenericStack(AEItemKey.of(AEItems.STORAGE_CELL.stack()), 1)), "test:smelting");

        var server = new Chooser(ExampleHost.PLAYER.field_71071_by, device, pattern);
        var client = new Chooser(ExampleHost.CLIENT_PLAYER.field_71071_by,
                (TilePatternStarmapDispatcher) ExampleHost.CLIENT_WORLD.func_175625_s(POS), pattern);
        server.field_75152_c = client.field_75152_c = 77;
        ExampleHost.PLAYER.field_71070_bA = server;
        ExampleHost.CLIENT_PLAYER.field_71070_bA = client;

        server.providerSelectionSession.open("", "test:smelting", false);
        assertEquals("open", client.pollProviderSelectionPage().func_74779_i("kind"));
        assertEquals("test:smelting", client.getProviderSelectionOverlayMappingText());

        client.requestProviderDirectoryPage(client.getProviderDirectoryRevision(), "", 0, null);
        NBTTagCompound page = client.pollProviderSelectionPage();
        assertEquals("directory", page.func_74779_i("kind"));
        long revision = client.getProviderDirectoryRevision();
        long pin = page.func_150295_c("entries", 10).func_150305_b(0).func_74763_f("pin");

        // An upload against an older list of providers is refused; the current page comes back.
        client.uploadProcessingPatternToProvider(revision - 1, pin);
        assertEquals(0, server.uploads);
        assertEquals("directory", client.pollProviderSelectionPage().func_74779_i("kind"));

        // A bound upload binds the type, pays once, puts the pattern in and closes the chooser.
        client.bindAndUploadProcessingPatternToProvider(revision, pin, "test:smelting");
        assertEquals(1, server.paid);
        assertEquals(1, server.completed);
        assertEquals(0, server.uploads);
        assertTrue(AEItemKey.of(pattern).matches(provider.getTerminalPatternInventory().getStackInSlot(0)));
        assertFalse(server.providerSelectionSession.isOpen());
        assertEquals(List.of(provider), PatternProviderUploadService.processingUploadCandidates(
                device.getMainNode().getGrid(), world, "test:smelting").subList(0, 1));
        assertNotNull(client.pollProviderSelectionPage());
        ExampleHost.PLAYER.field_71070_bA = ExampleHost.PLAYER.field_71069_bz;
        ExampleHost.CLIENT_PLAYER.field_71070_bA = ExampleHost.CLIENT_PLAYER.field_71069_bz;
    }
}
