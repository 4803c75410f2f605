package ae2.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.config.Actionable;
import ae2.api.config.Settings;
import ae2.api.config.SortOrder;
import ae2.api.networking.security.IActionSource;
import ae2.api.stacks.AEItemKey;
import ae2.container.SlotSemantics;
import ae2.container.implementations.ContainerPatternModifier;
import ae2.container.me.common.GridInventoryEntry;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.container.slot.FakeSlot;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.core.network.clientbound.OpenGuiPacket;
import ae2.core.network.serverbound.ConfigValueServerPacket;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.helpers.InventoryAction;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import examplehost.ExampleHost;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * M1's opening and the mod's channel: the dispatcher opened by a right click on the host, then
 * packets of each kind sent by one side, read and handled by the other.
 */
class ModChannelTest {
    private static final BlockPos POS = new BlockPos(0, 1, 2);
    private static final int ID_CONFIG_VALUE = 1;

    private ContainerStarmap server;
    private ContainerStarmap client;
    private TilePatternStarmapDispatcher tile;

    @BeforeEach
    void open() {
        ExampleHost.start();
        var block = AEBlocks.PATTERN_STARMAP_DISPATCHER.block();
        // A new dispatcher each time, with its default settings.
        ExampleHost.SERVER_WORLD.func_175698_g(POS);
        ExampleHost.SERVER_WORLD.func_175656_a(POS, block.func_176223_P());
        this.tile = block.getTileEntity(ExampleHost.SERVER_WORLD, POS);
        var player = ExampleHost.PLAYER;
        assertTrue(block.func_180639_a(ExampleHost.SERVER_WORLD, POS, block.func_176223_P(), player,
                EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F));
        this.server = assertInstanceOf(ContainerStarmap.class, player.field_71070_bA);
        // The client's screen (GuiStarmap) makes the client's container its open one; until that
        // screen is registered the test opens the client's container as the screen would.
        if (!(ExampleHost.CLIENT_PLAYER.field_71070_bA instanceof ContainerStarmap)) {
            var clientTile = (TilePatternStarmapDispatcher) ExampleHost.CLIENT_WORLD.func_175625_s(POS);
            ExampleHost.CLIENT_PLAYER.field_71070_bA = new ContainerStarmap(ExampleHost.CLIENT_PLAYER.field_71071_by, clientTile);
            ExampleHost.CLIENT_PLAYER.field_71070_bA.field_75152_c = this.server.field_75152_c;
        }
        this.client = (ContainerStarmap) ExampleHost.CLIENT_PLAYER.field_71070_bA;
        ExampleHost.SERVER_WORLD.func_72835_b();
    }

    @Test
    void dispatcherOpensAndExchangesStarmapFrames() {
        assertTrue(this.server.isServerSide() && this.client.isClientSide());
        assertFalse(this.server.isReturnedFromSubScreen());
        // The first server tick started a session; its frames reached the client's container.
        assertTrue(this.client.takeNewSession());
        assertEquals(this.tile.identity(), this.client.deviceId());
        // The client's snapshot command goes back in frames; the server answers with rows.
        this.client.requestSnapshot(null, 0L, new int[0], false, 0L, false);
        for (int i = 0; i < 3; i++) {
            ExampleHost.SERVER_WORLD.func_72835_b();
        }
        assertTrue(this.client.snapshotComplete());

        // The way back from a sub-screen reopens the dispatcher, marked as a return.
        this.tile.returnToMainContainer(ExampleHost.PLAYER, null);
        var reopened = assertInstanceOf(ContainerStarmap.class, ExampleHost.PLAYER.field_71070_bA);
        assertTrue(reopened.isReturnedFromSubScreen());

        // Once the dispatcher is gone, the next tick closes the screen on both sides.
        ExampleHost.SERVER_WORLD.func_175698_g(POS);
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertSame(ExampleHost.PLAYER.field_71069_bz, ExampleHost.PLAYER.field_71070_bA);
        assertSame(ExampleHost.CLIENT_PLAYER.field_71069_bz, ExampleHost.CLIENT_PLAYER.field_71070_bA);
    }

    @Test
    void openGuiMarksTheReplacedScreen() {
        var shown = new GuiScreen();
        Minecraft.func_71410_x().field_71462_r = shown;
        InitNetwork.sendToClient(ExampleHost.PLAYER, new OpenGuiPacket(ae2.container.GuiIds.GuiKey.PATTERN_STARMAP_DISPATCHER));
        assertTrue(OpenGuiPacket.isServerGuiSwitchSource(shown));
        assertFalse(OpenGuiPacket.isServerGuiSwitchSource(new GuiScreen()));
        Minecraft.func_71410_x().field_71462_r = null;
    }

    @Test
    void settingChangeReachesTheHostAndTheServersValueComesBack() {
        this.client.getConfigManager().putSetting(Settings.SORT_BY, SortOrder.AMOUNT);
        InitNetwork.sendToServer(new ConfigValueServerPacket(this.client.field_75152_c, Settings.SORT_BY, SortOrder.AMOUNT));
        assertEquals(SortOrder.AMOUNT, this.tile.getConfigManager().getSetting(Settings.SORT_BY));

        // A change made on the server side reaches the client's copy with the next tick.
        this.tile.getConfigManager().putSetting(Settings.SORT_BY, SortOrder.MOD);
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(SortOrder.MOD, this.client.getConfigManager().getSetting(Settings.SORT_BY));

        // A packet for another window is dropped.
        InitNetwork.sendToServer(new ConfigValueServerPacket(this.client.field_75152_c + 1, Settings.SORT_BY, SortOrder.NAME));
        assertEquals(SortOrder.MOD, this.tile.getConfigManager().getSetting(Settings.SORT_BY));
    }

    @Test
    void inventoryActionSetsAFilterOnTheServerAndTheSlotComesBack() {
        var mark = (FakeSlot) this.server.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_TARGET).getFirst();
        var stack = AEItems.BLANK_PATTERN.stack(3);
        InitNetwork.sendToServer(new InventoryActionPacket(this.client.field_75152_c, InventoryAction.SET_FILTER,
                mark.field_75222_d, 0, stack));
        assertEquals(3, mark.getRawStack().func_190916_E());
        assertTrue(mark.getRawStack().func_77969_a(stack));
        // The player's cursor stack is not taken by a filter slot.
        assertTrue(ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190926_b());
        var clientMark = (FakeSlot) this.client.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_TARGET).getFirst();
        assertEquals(3, clientMark.getRawStack().func_190916_E());
    }

    @Test
    void terminalShowsTheNetworkStockAndClicksMoveItems() {
        var blank = AEItemKey.of(AEItems.BLANK_PATTERN.stack());
        this.tile.getInventory().insert(blank, 10, Actionable.MODULATE, IActionSource.empty());
        var shown = new Long2ObjectOpenHashMap<GridInventoryEntry>();
        this.client.setClientRepo((full, entries) -> {
            if (full) {
                shown.clear();
            }
            entries.forEach(entry -> shown.put(entry.serial(), entry));
        });
        ExampleHost.SERVER_WORLD.func_72835_b();
        var entry = shown.values().stream().filter(e -> blank.equals(e.what())).findFirst().orElseThrow();
        assertEquals(10, entry.storedAmount());

        // A left click takes the stack onto the cursor, on both sides; the entry empties.
        this.client.handleInteraction(entry.serial(), InventoryAction.PICKUP_OR_SET_DOWN);
        assertEquals(10, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());
        assertEquals(10, ExampleHost.CLIENT_PLAYER.field_71071_by.func_70445_o().func_190916_E());
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(0, shown.get(entry.serial()).storedAmount());

        // The wheel puts one back.
        this.client.handleInteraction(entry.serial(), InventoryAction.ROLL_UP);
        assertEquals(9, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(1, shown.get(entry.serial()).storedAmount());
        ExampleHost.PLAYER.field_71071_by.func_70437_b(ItemStack.field_190927_a);

        // A shift click on a stack of the player's inventory puts it into the network.
        var slot = this.server.getSlots(SlotSemantics.PLAYER_INVENTORY).getFirst();
        slot.func_75215_d(AEItems.BLANK_PATTERN.stack(5));
        Minecraft.func_71410_x().field_71442_b.func_187098_a(this.client.field_75152_c, slot.field_75222_d, 0,
                ClickType.QUICK_MOVE, ExampleHost.CLIENT_PLAYER);
        assertTrue(slot.func_75211_c().func_190926_b());
        assertEquals(6, this.tile.getInventory().extract(blank, 64, Actionable.SIMULATE, IActionSource.empty()));
    }

    @Test
    void malformedFramesAreRefused() {
        // An unknown packet id.
        sendRaw(frame(99));
        // A setting the mod does not have.
        var unknownSetting = frame(ID_CONFIG_VALUE);
        unknownSetting.func_150787_b(this.client.field_75152_c);
        ByteBufUtils.writeUTF8String(unknownSetting, "no_such_setting");
        ByteBufUtils.writeUTF8String(unknownSetting, "AMOUNT");
        sendRaw(unknownSetting);
        // A good packet with bytes left over.
        var trailing = frame(ID_CONFIG_VALUE);
        this.sortByAmount().write(trailing);
        trailing.writeByte(0);
        sendRaw(trailing);
        // A truncated body.
        var truncated = frame(ID_CONFIG_VALUE);
        truncated.func_150787_b(this.client.field_75152_c);
        truncated.func_150787_b(40);
        sendRaw(truncated);
        assertEquals(SortOrder.NAME, this.tile.getConfigManager().getSetting(Settings.SORT_BY));

        // The same frame without the extra byte is taken.
        var good = frame(ID_CONFIG_VALUE);
        this.sortByAmount().write(good);
        sendRaw(good);
        assertEquals(SortOrder.AMOUNT, this.tile.getConfigManager().getSetting(Settings.SORT_BY));
    }

    private ServerboundPacket sortByAmount() {
        return new ConfigValueServerPacket(this.client.field_75152_c, Settings.SORT_BY, SortOrder.AMOUNT);
    }

    private static PacketBuffer frame(int id) {
        var data = new PacketBuffer(Unpooled.buffer());
        data.func_150787_b(id);
        return data;
    }

    private static void sendRaw(PacketBuffer data) {
        InitNetwork.channel().sendToServer(new FMLProxyPacket(data, InitNetwork.CHANNEL));
    }
}
