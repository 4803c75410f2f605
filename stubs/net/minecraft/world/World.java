// Stand-in for Minecraft 1.12.2's World (host stand-in, written from the mod's calls). The host
// is one process that is both the integrated server and the client; each side has its own world.
// A world holds block states and tiles by position, answers redstone power from the blocks
// around a position, tells neighbours of changes, and on the server side ticks: tile updates,
// then the end-of-tick listeners.
package net.minecraft.world;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;

public class World implements IBlockAccess {
    /**
     * Stands in for Forge's end-of-world-tick event (TickEvent.WorldTickEvent, phase END): run
     * after the tile updates of every server world tick, with the world that ticked.
     */
    private static final List<Consumer<World>> END_TICK_LISTENERS = new CopyOnWriteArrayList<>();

    /** provider */
    public final WorldProvider field_73011_w;
    /** isRemote: true on the client side */
    public final boolean field_72995_K;
    /** rand */
    public final Random field_73012_v = new Random();
    /** loadedEntityList */
    public final List<Entity> field_72996_f = new ObjectArrayList<>();
    /** playerEntities */
    public final List<EntityPlayer> field_73010_i = new ObjectArrayList<>();

    private final Map<BlockPos, IBlockState> states = new Object2ObjectOpenHashMap<>();
    // Linked so tiles update in the order they were placed.
    private final Map<BlockPos, TileEntity> tiles = new Object2ObjectLinkedOpenHashMap<>();
    private final Set<BlockPos> dirtyTiles = new ObjectOpenHashSet<>();
    private long totalTime;
    private World clientCopy;

    public World(DimensionType dimension, boolean remote) {
        this.field_73011_w = new WorldProvider(dimension);
        this.field_72995_K = remote;
    }

    /** Host hook for the end of each server world tick (see END_TICK_LISTENERS). */
    public static void addEndTickListener(Consumer<World> listener) {
        END_TICK_LISTENERS.add(listener);
    }

    /**
     * Host link: the client's copy of this server world. It gets this world's block changes and
     * tile data, standing in for the block-change and tile-update packets.
     */
    public void linkClientCopy(World clientCopy) {
        this.clientCopy = clientCopy;
    }

    @Override
    public IBlockState func_180495_p(BlockPos pos) {
        IBlockState state = this.states.get(pos);
        return state != null ? state : Blocks.field_150350_a.func_176223_P();
    }

    /** isAirBlock */
    public boolean func_175623_d(BlockPos pos) {
        return !this.states.containsKey(pos);
    }

    /**
     * setBlockState. Flag 1 tells the neighbours, flag 2 sends the change to the client. A
     * changed block drops the old tile; a block with a tile gets a new one.
     */
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        IBlockState old = this.func_180495_p(pos);
        if (old == state) {
            return false;
        }
        Block oldBlock = old.func_177230_c();
        Block newBlock = state.func_177230_c();
        if (oldBlock != newBlock) {
            // This runs on client worlds too, as do onBlockAdded and the flag 1 neighbour calls;
            // Minecraft makes these calls only on the server side.
            oldBlock.func_180663_b(this, pos, old);
        }
        TileEntity oldTile = this.tiles.get(pos);
        if (oldTile != null && (oldBlock != newBlock || !newBlock.hasTileEntity(state))) {
            this.func_175713_t(pos);
        }
        if (newBlock == Blocks.field_150350_a) {
            this.states.remove(pos);
        } else {
            this.states.put(pos, state);
        }
        if (oldBlock != newBlock) {
            newBlock.func_176213_c(this, pos, state);
        }
        if (newBlock.hasTileEntity(state) && !this.tiles.containsKey(pos)) {
            TileEntity tile = newBlock.createTileEntity(this, state);
            if (tile != null) {
                this.func_175690_a(pos, tile);
            }
        }
        if ((flags & 1) != 0) {
            this.func_175685_c(pos, newBlock, true);
        }
        if ((flags & 2) != 0) {
            this.sendToClient(pos);
        }
        return true;
    }

    private void sendToClient(BlockPos pos) {
        if (this.clientCopy == null) {
            return;
        }
        this.clientCopy.func_180501_a(pos, this.func_180495_p(pos), 3);
        TileEntity tile = this.func_175625_s(pos);
        TileEntity clientTile = this.clientCopy.func_175625_s(pos);
        // Only a tile registered under an id can be sent, as its data carries the id.
        if (tile != null && clientTile != null && TileEntity.func_190559_a(tile.getClass()) != null) {
            clientTile.handleUpdateTag(tile.func_189517_E_());
        }
    }

    /** setBlockState, telling the neighbours */
    public boolean func_175656_a(BlockPos pos, IBlockState state) {
        return this.func_180501_a(pos, state, 3);
    }

    /** setBlockToAir */
    public boolean func_175698_g(BlockPos pos) {
        return this.func_175656_a(pos, Blocks.field_150350_a.func_176223_P());
    }

    @Override
    public TileEntity func_175625_s(BlockPos pos) {
        TileEntity tile = this.tiles.get(pos);
        return tile == null || tile.func_145837_r() ? null : tile;
    }

    /** setTileEntity: replaces (and invalidates) any tile at the position, then loads the new one */
    public void func_175690_a(BlockPos pos, TileEntity tile) {
        // Any tile is kept whatever block stands at pos, and an invalidated one is made valid;
        // Minecraft keeps a tile only where the block has one and skips invalidated tiles.
        this.func_175713_t(pos);
        tile.func_145834_a(this);
        tile.func_174878_a(pos);
        tile.func_145829_t();
        this.tiles.put(pos, tile);
        tile.onLoad();
    }

    /** removeTileEntity */
    public void func_175713_t(BlockPos pos) {
        TileEntity tile = this.tiles.remove(pos);
        if (tile != null) {
            tile.func_145843_s();
        }
        this.dirtyTiles.remove(pos);
    }

    /** markChunkDirty: the tile at the position has unsaved changes */
    public void func_175646_b(BlockPos pos, TileEntity tile) {
        // Recorded only when tile is the one held at pos; Minecraft ignores the tile and marks the
        // chunk holding pos as unsaved.
        if (this.tiles.get(pos) == tile) {
            this.dirtyTiles.add(pos);
        }
    }

    /** The positions of tiles changed since the host last saved them (host save hook). */
    public Set<BlockPos> takeDirtyTiles() {
        Set<BlockPos> dirty = new ObjectOpenHashSet<>(this.dirtyTiles);
        this.dirtyTiles.clear();
        return dirty;
    }

    /** notifyNeighborsOfStateChange */
    public void func_175685_c(BlockPos pos, Block block, boolean updateObservers) {
        // Neighbours hear in EnumFacing.field_82609_l order and updateObservers is ignored;
        // Minecraft goes west, east, down, up, north, south, then tells observers when it is set.
        for (EnumFacing facing : EnumFacing.field_82609_l) {
            this.func_190524_a(pos.func_177972_a(facing), block, pos);
        }
    }

    /** neighborChanged: the block at pos hears that the block at fromPos changed */
    public void func_190524_a(BlockPos pos, Block blockIn, BlockPos fromPos) {
        IBlockState state = this.func_180495_p(pos);
        state.func_177230_c().func_189540_a(state, this, pos, blockIn, fromPos);
    }

    /** getRedstonePower: the power the block at pos gives towards the given side of it */
    public int func_175651_c(BlockPos pos, EnumFacing facing) {
        IBlockState state = this.func_180495_p(pos);
        // Only the block's weak power counts here; for a block that conducts, Minecraft's World
        // reads the strong power reaching it instead.
        return state.func_177230_c().func_180656_a(state, this, pos, facing);
    }

    /** isBlockPowered: some neighbour gives power into pos */
    public boolean func_175640_z(BlockPos pos) {
        return this.func_175687_A(pos) > 0;
    }

    /** isBlockIndirectlyGettingPowered: the strongest power a neighbour gives into pos */
    public int func_175687_A(BlockPos pos) {
        int power = 0;
        for (EnumFacing facing : EnumFacing.field_82609_l) {
            power = Math.max(power, this.func_175651_c(pos.func_177972_a(facing), facing));
        }
        return power;
    }

    /** spawnEntity */
    public boolean func_72838_d(Entity entity) {
        this.field_72996_f.add(entity);
        if (entity instanceof EntityPlayer player) {
            this.field_73010_i.add(player);
        }
        return true;
    }

    /**
     * doVoidFogParticles (the client world's display tick): every block within 32 of the
     * position gets its random display tick, as the client does for the blocks around the player.
     */
    public void func_73029_E(int x, int y, int z) {
        if (!this.field_72995_K) {
            return;
        }
        // Each stored block within 32 ticks once per call; Minecraft ticks 667 random spots within
        // 16 and 667 within 32, so a block may tick several times or not at all.
        for (Map.Entry<BlockPos, IBlockState> entry : new ObjectArrayList<>(this.states.entrySet())) {
            BlockPos pos = entry.getKey();
            if (Math.abs(pos.func_177958_n() - x) <= 32 && Math.abs(pos.func_177956_o() - y) <= 32
                    && Math.abs(pos.func_177952_p() - z) <= 32) {
                entry.getValue().func_177230_c().func_180655_c(entry.getValue(), this, pos, this.field_73012_v);
            }
        }
    }

    /** getTotalWorldTime */
    public long func_82737_E() {
        return this.totalTime;
    }

    /**
     * tick: on the server side the clock advances, every tickable tile updates, then the
     * end-of-tick listeners run. A client world only advances its clock.
     */
    public void func_72835_b() {
        ++this.totalTime;
        // Tickable tiles of a client world never update here, though Minecraft's client updates
        // them each tick too.
        if (this.field_72995_K) {
            return;
        }
        // A snapshot, so a tile may place or remove tiles while updating.
        for (TileEntity tile : new ObjectArrayList<>(this.tiles.values())) {
            if (tile instanceof ITickable tickable && !tile.func_145837_r() && tile.func_145831_w() == this) {
                tickable.func_73660_a();
            }
        }
        // The players' own updates (their open containers' sync) run with the world's tick.
        for (EntityPlayer player : new ObjectArrayList<>(this.field_73010_i)) {
            if (player instanceof EntityPlayerMP serverPlayer) {
                serverPlayer.func_71127_g();
            }
        }
        for (Consumer<World> listener : END_TICK_LISTENERS) {
            listener.accept(this);
        }
    }
}
