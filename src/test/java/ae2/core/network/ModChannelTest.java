/*
 * Drives the mod's network channel end to end on the example host. Before every test, open()
 * places a fresh pattern starmap dispatcher and right-clicks it, which leaves matching starmap
 * containers open on the server player and the client player. Each test then sends one kind of
 * packet from one side and checks the result on the other: on the tile's config manager, on a
 * slot, or on the screens. The frame() and sendRaw() helpers build frames byte by byte and hand
 * them straight to the channel, so malformed bodies reach the reader exactly as written.
 */
package ae2.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.PlayerActions;
import ae2.api.config.Settings;
import ae2.api.config.SortOrder;
import ae2.client.gui.starmap.GuiStarmap;
import ae2.container.implementations.ContainerPatternModifier;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mod's channel: the dispatcher opened by a right click on the host, then
 * packets of each kind sent by one side, read and handled by the other.
 */
class ModChannelTest {
    /**
     * One fixed position shared by every test, so open() clears it first and each test starts with
     * a newly placed dispatcher rather than the last test's.
     */
    private static final BlockPos POS = new BlockPos(0, 1, 2);
    /**
     * The id that frame() writes ahead of a config value body. The last frame in
     * malformedFramesAreRefused is accepted, which only holds while this matches the id
     * ConfigValueServerPacket is read under.
     */
    private static final int ID_CONFIG_VALUE = 1;

    /**
     * The server and client containers are separate objects. Each assertion reads the side whose
     * state it means to check.
     */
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
        // Settings are checked on this tile, the host, rather than on either container, because
        // the host is where a setting sent from the client must end up.
        this.tile = block.getTileEntity(ExampleHost.SERVER_WORLD, POS);
        // Every field below depends on this click opening the container. If it fails, the test
        // stops here instead of failing later on a null container.
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(POS));
        // assertInstanceOf returns its argument already cast, so the field is set and its type
        // checked in a single step.
        this.server = assertInstanceOf(ContainerStarmap.class, ExampleHost.PLAYER.field_71070_bA);
        assertInstanceOf(GuiStarmap.class, Minecraft.func_71410_x().field_71462_r);
        this.client = assertInstanceOf(ContainerStarmap.class, ExampleHost.CLIENT_PLAYER.field_71070_bA);
        ExampleHost.SERVER_WORLD.func_72835_b();
    }

    /** The right click opened both sides (see open()); the session's frames are ContainerStarmapTest's. */
    @Test
    void dispatcherOpensReopensAsAReturnAndClosesWhenGone() {
        // Guards against the two fields being swapped, which would make every later "client"
        // assertion read the server's copy.
        assertTrue(this.server.isServerSide() && this.client.isClientSide());
        assertFalse(this.server.isReturnedFromSubScreen());

        // The way back from a sub-screen reopens the dispatcher, marked as a return.
        this.tile.returnToMainContainer(ExampleHost.PLAYER, null);
        var reopened = assertInstanceOf(ContainerStarmap.class, ExampleHost.PLAYER.field_71070_bA);
        assertTrue(reopened.isReturnedFromSubScreen());

        // Once the dispatcher is gone, the next tick closes the screen on both sides.
        ExampleHost.SERVER_WORLD.func_175698_g(POS);
        ExampleHost.SERVER_WORLD.func_72835_b();
        // Closed here means each player's open-container field holds the same object as its other
        // container field, checked on the server and client player alike.
        assertSame(ExampleHost.PLAYER.field_71069_bz, ExampleHost.PLAYER.field_71070_bA);
        assertSame(ExampleHost.CLIENT_PLAYER.field_71069_bz, ExampleHost.CLIENT_PLAYER.field_71070_bA);
    }

    @Test
    void openGuiMarksTheReplacedScreen() {
        // A plain screen stands in as the one being replaced, so the mark can be checked on a
        // known object.
        var shown = new GuiScreen();
        Minecraft.func_71410_x().field_71462_r = shown;
        InitNetwork.sendToClient(ExampleHost.PLAYER, new OpenGuiPacket(ae2.container.GuiIds.GuiKey.PATTERN_STARMAP_DISPATCHER));
        assertTrue(OpenGuiPacket.isServerGuiSwitchSource(shown));
        // A screen that was never replaced must not carry the mark; this shows the mark is tied to
        // the shown screen and not set on every screen.
        assertFalse(OpenGuiPacket.isServerGuiSwitchSource(new GuiScreen()));
        // Clears the screen so that later tests do not start with this one shown.
        Minecraft.func_71410_x().field_71462_r = null;
    }

    @Test
    void settingChangeReachesTheHostAndTheServersValueComesBack() {
        // The client's copy is set first, as its own screen would set it, and the packet then
        // carries the same change to the server.
        this.client.getConfigManager().putSetting(Settings.SORT_BY, SortOrder.AMOUNT);
        InitNetwork.sendToServer(new ConfigValueServerPacket(this.client.field_75152_c, Settings.SORT_BY, SortOrder.AMOUNT));
        // The window id matches the open container, so the server applies the value to the host's
        // config.
        assertEquals(SortOrder.AMOUNT, this.tile.getConfigManager().getSetting(Settings.SORT_BY));

        // A change made on the server side reaches the client's copy with the next tick.
        this.tile.getConfigManager().putSetting(Settings.SORT_BY, SortOrder.MOD);
        // No packet is sent here; the change on the tile reaches the client only through the
        // server's own update.
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(SortOrder.MOD, this.client.getConfigManager().getSetting(Settings.SORT_BY));

        // A packet for another window is dropped.
        InitNetwork.sendToServer(new ConfigValueServerPacket(this.client.field_75152_c + 1, Settings.SORT_BY, SortOrder.NAME));
        assertEquals(SortOrder.MOD, this.tile.getConfigManager().getSetting(Settings.SORT_BY));
    }

    @Test
    void inventoryActionSetsAFilterOnTheServerAndTheSlotComesBack() {
        // The test uses the first slot of the replace-target group, which is a FakeSlot that holds
        // a filter and not a real item.
        var mark = (FakeSlot) this.server.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_TARGET).getFirst();
        var stack = AEItems.BLANK_PATTERN.stack(3);
        // The packet names the slot by its number field and carries the full three-item stack that
        // the filter should take.
        InitNetwork.sendToServer(new InventoryActionPacket(this.client.field_75152_c, InventoryAction.SET_FILTER,
                mark.field_75222_d, 0, stack));
        // The count survives as 3, so the filter keeps the whole stack sent and does not reduce it
        // to one item.
        assertEquals(3, mark.getRawStack().func_190916_E());
        assertTrue(mark.getRawStack().func_77969_a(stack));
        // The player's cursor stack is not taken by a filter slot.
        assertTrue(ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190926_b());
        // The client's matching slot ends up with the same count, so the server sends the filter
        // back to the client.
        var clientMark = (FakeSlot) this.client.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_TARGET).getFirst();
        assertEquals(3, clientMark.getRawStack().func_190916_E());
    }

    @Test
    void malformedFramesAreRefused() {
        // An unknown packet id.
        sendRaw(frame(99));
        // A setting the mod does not have.
        var unknownSetting = frame(ID_CONFIG_VALUE);
        // The same body layout as a config value packet: window id, then the setting's name and
        // the value's name as UTF-8 strings. Only the setting name is unknown.
        unknownSetting.func_150787_b(this.client.field_75152_c);
        ByteBufUtils.writeUTF8String(unknownSetting, "no_such_setting");
        ByteBufUtils.writeUTF8String(unknownSetting, "AMOUNT");
        sendRaw(unknownSetting);
        // A good packet with bytes left over.
        var trailing = frame(ID_CONFIG_VALUE);
        // sortByAmount() writes a complete valid body after the id, so the extra byte after it is
        // the only fault in this frame.
        this.sortByAmount().write(trailing);
        trailing.writeByte(0);
        sendRaw(trailing);
        // A truncated body.
        var truncated = frame(ID_CONFIG_VALUE);
        // After the window id, 40 is written where the setting name's length prefix belongs. The
        // reader would then expect 40 bytes of string, but the frame ends there.
        truncated.func_150787_b(this.client.field_75152_c);
        truncated.func_150787_b(40);
        sendRaw(truncated);
        // A freshly placed dispatcher has NAME, so this shows that none of the four frames above
        // changed the host.
        assertEquals(SortOrder.NAME, this.tile.getConfigManager().getSetting(Settings.SORT_BY));

        // The same frame without the extra byte is taken.
        var good = frame(ID_CONFIG_VALUE);
        // Byte for byte the same as the trailing frame, minus the last byte, so the acceptance
        // below is due only to the exact length.
        this.sortByAmount().write(good);
        sendRaw(good);
        assertEquals(SortOrder.AMOUNT, this.tile.getConfigManager().getSetting(Settings.SORT_BY));
    }

    /**
     * The one valid config value body reused by the byte-level frames: sort by amount for the open
     * window.
     */
    private ServerboundPacket sortByAmount() {
        return new ConfigValueServerPacket(this.client.field_75152_c, Settings.SORT_BY, SortOrder.AMOUNT);
    }

    /**
     * Writes only the packet id as a varint; callers append the body after it.
     */
    private static PacketBuffer frame(int id) {
        var data = new PacketBuffer(Unpooled.buffer());
        data.func_150787_b(id);
        return data;
    }

    /**
     * The bytes go out unchanged, wrapped as a proxy packet on the mod's channel name, so no
     * packet class checks or fixes them first.
     */
    private static void sendRaw(PacketBuffer data) {
        InitNetwork.channel().sendToServer(new FMLProxyPacket(data, InitNetwork.CHANNEL));
    }
}
