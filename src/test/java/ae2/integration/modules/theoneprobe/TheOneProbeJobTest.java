/*
 * An end-to-end test of the probe integration on the example host. Starting the host registers the
 * mod's providers and the add-on below, which the test confirms by provider ID. It then places a
 * networked block and looks at it, once with default settings and once after loading a config file
 * with debugTools on. The config is reloaded in a finally block so the debug setting cannot
 * outlast a failed assertion. Finally it looks at an item entity, where only the add-on writes a
 * line.
 */
package ae2.integration.modules.theoneprobe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ae2.api.integrations.theoneprobe.TopIntegration;
import ae2.block.AEBaseTileBlock;
import ae2.core.AEConfig;
import ae2.core.AppEng;
import ae2.me.Grid;
import ae2.tile.grid.AENetworkedTile;

import examplehost.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mcjty.theoneprobe.TheOneProbe;
import mcjty.theoneprobe.api.IProbeConfig.ConfigMode;
import mcjty.theoneprobe.api.IProbeInfoEntityProvider;
import mcjty.theoneprobe.api.IProbeInfoProvider;
import mcjty.theoneprobe.api.ITheOneProbe;
import mcjty.theoneprobe.api.ProbeMode;

import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TheOneProbeJobTest {
    /** An add-on found by ServiceLoader (see the test resources' META-INF/services). */
    public static final class Addon implements TopIntegration {
        @Override
        public void register(ITheOneProbe api) {
            // Registered by the add-on, so the expected entity provider order shows it after the
            // mod's ae2:entity provider.
            api.registerEntityProvider(new IProbeInfoEntityProvider() {
                @Override
                public String getID() {
                    return "test:addon";
                }

                @Override
                public void addProbeEntityInfo(ProbeMode mode, mcjty.theoneprobe.api.IProbeInfo info,
                        net.minecraft.entity.player.EntityPlayer player, net.minecraft.world.World world,
                        net.minecraft.entity.Entity entity, mcjty.theoneprobe.api.IProbeHitEntityData data) {
                    info.text("addon");
                }
            });
        }
    }

    /** Public, because the block constructs it by reflection. */
    public static final class NodeTile extends AENetworkedTile {
        /**
         * A public no-argument constructor is what lets the block create this tile reflectively
         * when it is placed.
         */
        public NodeTile() {
        }
    }

    static final class NodeBlock extends AEBaseTileBlock<NodeTile> {
        NodeBlock() {
            super(Material.field_151573_f);
            // Binds the block to NodeTile, so setting the block state in the world gives a
            // NodeTile whose grid node the test reads later.
            setTileEntity(NodeTile.class);
            setRegistryName(AppEng.MOD_ID, "test_node");
        }
    }

    /** The mod registers by IMC; a look at a networked block and at an entity shows the providers' lines. */
    @Test
    void aLookAtANetworkedBlockAndAnEntityShowsTheRegisteredLines(@TempDir Path dir) throws IOException {
        // The host must be started before the probe instance is read, since the provider lists
        // checked next are filled during start.
        ExampleHost.start();
        var top = TheOneProbe.instance();
        assertEquals(List.of("ae2:block_entity"), top.getProviders().stream().map(IProbeInfoProvider::getID).toList());
        // The add-on runs after the mod's own providers.
        assertEquals(List.of("ae2:entity", "test:addon"),
                top.getEntityProviders().stream().map(IProbeInfoEntityProvider::getID).toList());

        var world = ExampleHost.SERVER_WORLD;
        var pos = new BlockPos(3, 64, 3);
        // Places the block at a fixed spot; the hit vector below is the centre of that block.
        world.func_175656_a(pos, new NodeBlock().func_176223_P());
        var hit = new Vec3d(3.5, 64.5, 3.5);
        var look = top.lookAtBlock(ProbeMode.NORMAL, ExampleHost.PLAYER, world, pos, hit);
        // Text is sent as a {*key*} localization marker, not as translated text.
        assertEquals(List.of("{*gui.ae2.DeviceOnline*}"), look.info().texts());
        // The look result also carries the probe config, and the test checks that it does not show
        // chest contents.
        assertEquals(ConfigMode.NOT, look.config().getShowChestContents());

        // With debug tools on, the network debug lines follow.
        Files.writeString(dir.resolve("ae2.cfg"), "debugTools=true\n");
        AEConfig.load(dir.resolve("ae2.cfg").toFile());
        try {
            // The cast to Grid gives access to the serial number, which the expected debug line
            // embeds.
            var grid = (Grid) ((NodeTile) world.func_175625_s(pos)).getMainNode().getGrid();
            look = top.lookAtBlock(ProbeMode.NORMAL, ExampleHost.PLAYER, world, pos, hit);
            // "1 nodes" because this block is the only node on its grid.
            assertEquals(List.of("{*gui.ae2.DeviceOnline*}", "Grid #" + grid.getSerialNumber() + ", 1 nodes",
                    "Node active"), look.info().texts());
        } finally {
            // Loads from a file that was never written in dir, so the debugTools setting from
            // above does not stay in effect, even if an assertion failed.
            AEConfig.load(dir.resolve("none.cfg").toFile());
        }

        // An empty-stack item entity; the mod's entity provider adds nothing for it, so the only
        // line comes from the add-on.
        var item = new EntityItem(world, 1, 64, 1, ItemStack.field_190927_a);
        look = top.lookAtEntity(ProbeMode.NORMAL, ExampleHost.PLAYER, world, item, new Vec3d(1, 64, 1));
        assertEquals(List.of("addon"), look.info().texts());
    }
}
