/*
 * Holds nine pattern slots whose contents are decoded into the list offered to the grid as
 * crafting patterns. Any slot change re-decodes the slots, marks the tile dirty and asks the node
 * to refresh its crafting patterns; so does a load from NBT once the world is known. Decoding
 * needs the world, so patterns read before the tile had one are decoded in onReady. onReady also
 * hands the block's push direction and the redstone state to the shared PatternProviderLogic.
 * Terminals read and edit the same inventory directly and sort providers by position.
 */
package ae2.tile.crafting;

import ae2.api.crafting.IPatternDetails;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.implementations.items.ICraftingPatternQuickMoveHost;
import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.api.networking.crafting.ICraftingProvider;
import ae2.api.stacks.KeyCounter;
import ae2.block.crafting.PatternProviderBlock;
import ae2.container.GuiIds;
import ae2.core.gui.GuiOpener;
import ae2.core.gui.locator.GuiHostLocator;
import ae2.block.crafting.PushDirection;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.helpers.patternprovider.PatternContainerGroup;
import ae2.helpers.patternprovider.PatternProviderLogic;
import ae2.tile.grid.AENetworkedTile;
import ae2.util.inv.AppEngInternalInventory;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.TextComponentTranslation;

import org.jetbrains.annotations.Nullable;

/**
 * A pattern provider: an inventory of encoded patterns that it offers to its grid as a crafting
 * provider, and that terminals and the starmap show and edit as a pattern container.
 */
public class TilePatternProvider extends AENetworkedTile implements PatternContainer, ICraftingProvider {
    public static final int PATTERN_SLOTS = 9;

    /**
     * The filter accepts only encoded patterns, and a slot limit of 1 keeps one pattern per slot.
     * Every change runs onPatternsChanged.
     */
    private final AppEngInternalInventory patternInventory = new AppEngInternalInventory(this::onPatternsChanged, PATTERN_SLOTS, 1)
            .setFilter(PatternDetailsHelper::isEncodedPattern);
    /**
     * Decoded view of the slots, rebuilt from scratch each time. It can be shorter than the slot
     * count because slots that do not decode are skipped. getAvailablePatterns returns this list
     * itself, not a copy.
     */
    private final ObjectArrayList<IPatternDetails> patterns = new ObjectArrayList<>();
    private final PatternProviderLogic logic = new PatternProviderLogic(this);

    public TilePatternProvider() {
        // Registers this tile as the ICraftingProvider service of its main node.
        this.getMainNode().addService(ICraftingProvider.class, this);
    }

    @Override
    public void onReady() {
        // Patterns loaded before the tile had a world could not be decoded yet.
        this.decodePatterns();
        // The push direction is read here because the block state can only be reached once the
        // tile has its world.
        this.onPushDirectionChanged();
        this.logic.updateRedstoneState();
        // super.onReady runs last, so the grid node is created only after the patterns and the
        // push direction are in place.
        super.onReady();
    }

    public PatternProviderLogic getLogic() {
        return this.logic;
    }

    /** Opens the provider's screen, with its pattern slots, for the player. */
    public void openGui(EntityPlayer player, GuiHostLocator locator) {
        GuiOpener.openGui(player, GuiIds.GuiKey.PATTERN_PROVIDER, locator, false);
    }

    /** The block's push direction changed (or was read for the first time): the logic follows it. */
    public void onPushDirectionChanged() {
        // If the block at this position is not a pattern provider block, the logic pushes to all
        // sides.
        var state = this.field_145850_b.func_180495_p(this.func_174877_v());
        this.logic.setPushDirection(state.func_177230_c() instanceof PatternProviderBlock
                ? state.func_177229_b(PatternProviderBlock.PUSH_DIRECTION)
                : PushDirection.ALL);
    }

    private void onPatternsChanged() {
        this.decodePatterns();
        this.saveChanges();
        // The order matters: the list is rebuilt before the grid is asked to read it again.
        ICraftingProvider.requestUpdate(this.getMainNode());
    }

    /** Decodes every slot; a slot that does not decode in this world offers nothing. */
    private void decodePatterns() {
        this.patterns.clear();
        // Without a world the list stays empty; onReady decodes the slots again later.
        if (this.field_145850_b == null) {
            return;
        }
        for (var stack : this.patternInventory) {
            var details = PatternDetailsHelper.decodePattern(stack, this.field_145850_b);
            if (details != null) {
                this.patterns.add(details);
            }
        }
    }

    @Override
    public List<? extends IPatternDetails> getAvailablePatterns() {
        return this.patterns;
    }

    @Override
    public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputHolder, int multiplier) {
        // Handing inputs to adjacent machines is the provider logic's part; this inventory alone
        // has no machine to push to.
        return false;
    }

    @Override
    public boolean isBusy() {
        // Never busy, since pushPattern never accepts a push.
        return false;
    }

    @Override
    @Nullable
    public IGrid getGrid() {
        return this.getMainNode().getGrid();
    }

    @Override
    public InternalInventory getTerminalPatternInventory() {
        return this.patternInventory;
    }

    /** A provider that pushes to a block whose machines take crafting patterns runs crafting patterns. */
    @Override
    public boolean isAssemblerPatternContainer() {
        for (var target : this.logic.getTargets()) {
            // One target whose block implements the quick-move host interface is enough.
            if (target.func_145838_q() instanceof ICraftingPatternQuickMoveHost) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PatternContainerGroup getTerminalGroup() {
        return new PatternContainerGroup(new TextComponentTranslation("tile.ae2.pattern_provider.name"));
    }

    @Override
    public long getTerminalSortOrder() {
        // Sorted by position: y, then x, then z.
        var pos = this.func_174877_v();
        // y is shifted to bit 52 and above. x is offset by 2^25 to make it non-negative and
        // shifted into bits 26 to 51, and z, offset the same way, fills the low 26 bits. The sum
        // therefore orders by y, then x, then z. Example: position (0, 1, 0) gives 2^52 + 2^51 +
        // 2^25.
        return ((long) pos.func_177956_o() << 52) + ((long) (pos.func_177958_n() + (1 << 25)) << 26) + (pos.func_177952_p() + (1 << 25));
    }

    @Override
    public void loadTag(NBTTagCompound tag) {
        super.loadTag(tag);
        // readFromNBT empties every slot first, so a slot missing from the tag ends up empty
        // instead of keeping its old pattern.
        this.patternInventory.readFromNBT(tag, "patterns");
        // Without a world, decoding is left to onReady. With one, the patterns are decoded and the
        // grid is told at once.
        if (this.field_145850_b != null) {
            this.onPatternsChanged();
        }
    }

    @Override
    public void saveAdditional(NBTTagCompound tag) {
        super.saveAdditional(tag);
        this.patternInventory.writeToNBT(tag, "patterns");
    }
}
