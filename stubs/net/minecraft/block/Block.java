// Stand-in for Minecraft 1.12.2's Block (host stand-in, written from the mod's calls): a kind of
// block with its properties and states, and the hooks the host world calls (activation,
// neighbour changes, redstone, tiles, drops).
package net.minecraft.block;

import java.util.Random;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.registries.IForgeRegistryEntry;

public class Block extends IForgeRegistryEntry.Impl<Block> {
    /** blockState: built once by createBlockState */
    protected final BlockStateContainer field_176227_L;
    /** useNeighborBrightness */
    protected boolean field_149783_u;
    /** blockMaterial */
    protected final Material field_149764_J;
    /** blockMapColor */
    protected final MapColor field_181083_K;
    /** blockHardness */
    protected float field_149782_v;
    /** blockResistance */
    protected float field_149781_w;
    /** lightValue */
    protected int field_149784_t;
    /** blockSoundType */
    protected SoundType field_149762_H = SoundType.field_185851_d;

    private IBlockState defaultState;
    private String translationKey;

    /**
     * Unlike Minecraft, whose constructor also derives the full-block flag and light opacity from
     * the default state and translucency from the material, this stub only stores the material and
     * map colour and builds the state container and default state.
     */
    public Block(Material material, MapColor mapColor) {
        this.field_149764_J = material;
        this.field_181083_K = mapColor;
        this.field_176227_L = this.func_180661_e();
        this.defaultState = this.field_176227_L.func_177621_b();
    }

    public Block(Material material) {
        this(material, material.func_151565_r());
    }

    /** createBlockState: a block without properties has one state */
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this);
    }

    /** setDefaultState */
    protected final void func_180632_j(IBlockState state) {
        this.defaultState = state;
    }

    /** getDefaultState */
    public final IBlockState func_176223_P() {
        return this.defaultState;
    }

    /** getMetaFromState: a block whose states need metadata must override this */
    public int func_176201_c(IBlockState state) {
        if (!state.func_177228_b().isEmpty()) {
            throw new IllegalArgumentException("Don't know how to convert " + state + " back into data...");
        }
        return 0;
    }

    /** getStateFromMeta */
    public IBlockState func_176203_a(int meta) {
        return this.func_176223_P();
    }

    /** getActualState: the stored state as shown at the position */
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return state;
    }

    /** setHardness */
    public Block func_149711_c(float hardness) {
        // Only the hardness is stored in this stub, whereas Minecraft also raises the explosion
        // resistance to at least five times the hardness.
        this.field_149782_v = hardness;
        return this;
    }

    /** setResistance: against explosions */
    public Block func_149752_b(float resistance) {
        // The value is stored as given in this stub, whereas Minecraft stores three times the
        // argument.
        this.field_149781_w = resistance;
        return this;
    }

    /** setLightLevel: 0..1 of full light 15 */
    public Block func_149715_a(float value) {
        this.field_149784_t = (int) (15.0F * value);
        return this;
    }

    /** getLightValue */
    public int func_149750_m(IBlockState state) {
        return this.field_149784_t;
    }

    /** setSoundType */
    public Block func_149672_a(SoundType sound) {
        this.field_149762_H = sound;
        return this;
    }

    /** setTranslationKey */
    public Block func_149663_c(String key) {
        this.translationKey = key;
        return this;
    }

    /** getTranslationKey */
    public String func_149739_a() {
        return "tile." + this.translationKey;
    }

    /** isOpaqueCube */
    public boolean func_149662_c(IBlockState state) {
        return true;
    }

    /** isFullCube */
    public boolean func_149686_d(IBlockState state) {
        return true;
    }

    /** getRenderLayer */
    public BlockRenderLayer func_180664_k() {
        return BlockRenderLayer.SOLID;
    }

    /** Forge: whether the block draws in the given pass */
    public boolean canRenderInLayer(IBlockState state, BlockRenderLayer layer) {
        return this.func_180664_k() == layer;
    }

    /** onBlockActivated: true when the click was used */
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        return false;
    }

    /** neighborChanged: a block next to this one changed */
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block blockIn, BlockPos fromPos) {
    }

    /** getStateForPlacement: the state a placed item's metadata gives */
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ,
            int meta, EntityLivingBase placer) {
        return this.func_176203_a(meta);
    }

    /** onBlockPlacedBy: a player placed this block from the stack */
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
    }

    /** onBlockAdded: the world placed this block */
    public void func_176213_c(World world, BlockPos pos, IBlockState state) {
    }

    /** breakBlock: the world is removing this block */
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
    }

    /** randomDisplayTick: client effects; plain blocks show none */
    public void func_180655_c(IBlockState state, World world, BlockPos pos, Random rand) {
    }

    /** getWeakPower: the power this block gives the neighbour on the given side of it */
    public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return 0;
    }

    /** Forge: whether the state has a tile */
    public boolean hasTileEntity(IBlockState state) {
        return false;
    }

    /** Forge: a new tile for the state, or null */
    public TileEntity createTileEntity(World world, IBlockState state) {
        return null;
    }

    /** getSubBlocks: the stacks the creative tab lists for this block */
    public void func_149666_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        items.add(new ItemStack(this));
    }

    /** getItemDropped */
    public Item func_180660_a(IBlockState state, Random rand, int fortune) {
        return Item.func_150898_a(this);
    }

    /** getItem: the stack a middle click picks */
    public ItemStack func_185473_a(World world, BlockPos pos, IBlockState state) {
        // The stack here ignores the state, whereas Minecraft uses the state's dropped damage
        // value as the item metadata, so blocks whose states map to metadata pick a different
        // stack there.
        return new ItemStack(this);
    }

    /** quantityDropped */
    public int func_149745_a(Random random) {
        return 1;
    }

    @Override
    public String toString() {
        // Falls back to the translation key when there is no registry name, whereas Minecraft
        // always prints the registry lookup, which is null for a block that is not registered.
        return "Block{" + (this.getRegistryName() != null ? this.getRegistryName() : this.translationKey) + "}";
    }
}
