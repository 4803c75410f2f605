/*
 * Reads a cell's stored stacks and upgrades from the stack's tag each time a tooltip image is
 * asked for, and reserves tooltip lines so the image has room. Stored entries that fail to read
 * and upgrades that read as empty are skipped, so only readable entries reach the image.
 */
package ae2.items.storage;

import ae2.api.stacks.GenericStack;
import ae2.api.storage.cells.IStackTooltipDataProvider;
import ae2.client.gui.StackTooltipRenderer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * A storage cell in its plainest form: the stack's tag holds what it stores ("items", a list of
 * generic stack tags) and its upgrades ("upgrades", a list of item stack tags), and its tooltip
 * shows them as an image.
 */
public class BasicStorageCellItem extends Item implements IStackTooltipDataProvider {
    /** The tooltip shows this many stored stacks; more are hinted by the "..." marker. */
    private static final int SHOWN_STACKS = 5;

    @Override
    public Optional<StorageCellTooltipComponent> getTooltipImage(ItemStack stack) {
        var tag = stack.func_77978_p();
        if (tag == null) {
            // A stack with no tag gives no image at all, not an empty image.
            return Optional.empty();
        }
        var content = new ObjectArrayList<GenericStack>();
        var items = tag.func_150295_c("items", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < items.func_74745_c(); i++) {
            var stored = GenericStack.readTag(items.func_150305_b(i));
            if (stored != null) {
                content.add(stored);
            }
        }
        var upgrades = new ObjectArrayList<ItemStack>();
        var upgradeTags = tag.func_150295_c("upgrades", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < upgradeTags.func_74745_c(); i++) {
            var upgrade = new ItemStack(upgradeTags.func_150305_b(i));
            if (!upgrade.func_190926_b()) {
                upgrades.add(upgrade);
            }
        }
        // Counted after unreadable entries are dropped: 7 readable stacks show the first 5 plus
        // the marker, while exactly 5 show all of them and no marker.
        boolean more = content.size() > SHOWN_STACKS;
        // copyOf keeps the shown list apart from the working list; this cell always asks for
        // amounts to be drawn.
        return Optional.of(new StorageCellTooltipComponent(upgrades,
                List.copyOf(content.subList(0, Math.min(SHOWN_STACKS, content.size()))), more, true));
    }

    /** The tooltip keeps blank room for the image, which the tooltip renderer draws over it. */
    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack stack, World world, List<String> lines, ITooltipFlag flag) {
        // The renderer decides the blank lines this item and stack need.
        StackTooltipRenderer.reserveTooltipLines(this, stack, lines);
    }
}
