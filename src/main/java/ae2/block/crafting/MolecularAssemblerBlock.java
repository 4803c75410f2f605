/*
 * Defines the molecular assembler as an iron block with a tile entity and one boolean POWERED
 * state. The state is copied from the tile's isPowered and stored in metadata as 0 or 1. The block
 * draws in both the cutout and the translucent passes. A right-click that the base class does not
 * handle opens the assembler GUI on the server.
 */
package ae2.block.crafting;

import ae2.api.implementations.items.ICraftingPatternQuickMoveHost;
import ae2.block.AEBaseTileBlock;
import ae2.container.GuiIds;
import ae2.core.gui.GuiOpener;
import ae2.tile.crafting.TileMolecularAssembler;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.NotNull;

public class MolecularAssemblerBlock extends AEBaseTileBlock<TileMolecularAssembler> implements ICraftingPatternQuickMoveHost {
    /**
     * Block state flag that mirrors whether the tile entity reports itself powered. The base class
     * fills it in through updateBlockStateFromTileEntity.
     */
    public static final PropertyBool POWERED = PropertyBool.func_177716_a("powered");

    public MolecularAssemblerBlock() {
        super(Material.field_151573_f);
        func_149711_c(2.2F);
        func_149752_b(11.0f);
        setTileEntity(TileMolecularAssembler.class);
        setOpaque();
        setFullSize();
        // Blocks start unpowered until the tile entity pushes its real state.
        func_180632_j(field_176227_L.func_177621_b()
                .func_177226_a(POWERED, Boolean.FALSE));
    }

    @Override
    @NotNull
    protected BlockStateContainer func_180661_e() {
        return createBlockState(POWERED);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Only one bit of metadata is used: powered is 1, unpowered is 0.
        return state.func_177229_b(POWERED) ? 1 : 0;
    }

    @Override
    @NotNull
    public IBlockState func_176203_a(int meta) {
        // Any nonzero meta reads as powered, so a meta of 3 also gives POWERED=true, which keeps
        // the round trip with func_176201_c consistent for 0 and 1.
        return this.func_176223_P().func_177226_a(POWERED, meta != 0);
    }

    @Override
    protected IBlockState updateBlockStateFromTileEntity(IBlockState currentState, TileMolecularAssembler tileEntity) {
        // Keeps every other property of the current state and only overwrites POWERED from the
        // tile.
        return currentState.func_177226_a(POWERED, tileEntity.isPowered());
    }

    @NotNull
    @Override
    public BlockRenderLayer func_180664_k() {
        return BlockRenderLayer.CUTOUT;
    }

    @Override
    public boolean canRenderInLayer(@NotNull IBlockState state, @NotNull BlockRenderLayer layer) {
        // Claims both the cutout and translucent layers even though the default layer above is
        // cutout, so the model's translucent parts are drawn too.
        return layer == BlockRenderLayer.CUTOUT || layer == BlockRenderLayer.TRANSLUCENT;
    }

    @Override
    public boolean func_180639_a(World w, BlockPos pos, IBlockState state, EntityPlayer p, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        // The base class gets first refusal on the click; only when it declines does the assembler
        // open its GUI.
        if (super.func_180639_a(w, pos, state, p, hand, side, hitX, hitY, hitZ)) {
            return true;
        }

        TileMolecularAssembler tg = getTileEntity(w, pos);

        if (tg != null) {
            // The GUI is opened only on the server, but true is returned on both sides whenever
            // the tile exists, so the client also counts the click as handled.
            if (!w.field_72995_K) {
                GuiOpener.openGui(p, GuiIds.GuiKey.MOLECULAR_ASSEMBLER, tg);
            }
            return true;
        }
        return false;
    }
}
