// Stand-in for Minecraft 1.12.2's Item (host stand-in, written from the mod's calls): an item kind
// with its registry name, translation key, stack limit and subtype flag.
package net.minecraft.item;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.translation.I18n;
import net.minecraft.world.World;
import net.minecraftforge.registries.IForgeRegistryEntry;

import org.jetbrains.annotations.Nullable;

public class Item extends IForgeRegistryEntry.Impl<Item> {
    /** BLOCK_TO_ITEM: each block's item, set when its ItemBlock is made */
    static final Map<Block, Item> BLOCK_TO_ITEM = new Object2ObjectOpenHashMap<>();

    /** maxStackSize */
    protected int field_77777_bU = 64;
    private String translationKey;
    /** containerItem: what a crafting slot keeps of this item after a craft */
    @Nullable
    private Item field_77700_c;

    private final Map<String, Integer> toolClasses = new Object2ObjectOpenHashMap<>();

    /** Forge: the item is a tool of the class (pickaxe, wrench, ...) at the harvest level; below 0 removes it */
    public void setHarvestLevel(String toolClass, int level) {
        if (level < 0) {
            this.toolClasses.remove(toolClass);
        } else {
            this.toolClasses.put(toolClass, level);
        }
    }

    /** Forge: the tool classes of the stack */
    public Set<String> getToolClasses(ItemStack stack) {
        return this.toolClasses.keySet();
    }

    /** getItemFromBlock: the block's item, or null (no item, as air) */
    @Nullable
    public static Item func_150898_a(Block block) {
        // Gives null for a block with no item, unlike Minecraft, which gives the air item in that
        // case.
        return BLOCK_TO_ITEM.get(block);
    }

    /** onItemRightClick: a plain item does nothing and leaves the held stack as it is */
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        return new ActionResult<>(EnumActionResult.PASS, player.func_184586_b(hand));
    }

    /** onItemUse: used on the side of a block; a plain item does nothing */
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        return EnumActionResult.PASS;
    }

    /** setMaxStackSize */
    public Item func_77625_d(int maxStackSize) {
        this.field_77777_bU = maxStackSize;
        return this;
    }

    /** getItemStackLimit */
    public int func_77639_j() {
        return this.field_77777_bU;
    }

    /** setContainerItem */
    public Item func_77642_a(Item containerItem) {
        this.field_77700_c = containerItem;
        return this;
    }

    /** Forge's getContainerItem: one of the container item, or empty when there is none */
    public ItemStack getContainerItem(ItemStack stack) {
        return this.field_77700_c == null ? ItemStack.field_190927_a : new ItemStack(this.field_77700_c);
    }

    /** setTranslationKey: the key is kept with the "item." prefix */
    public Item func_77655_b(String key) {
        this.translationKey = key;
        return this;
    }

    /** getTranslationKey(stack): the same key for every stack unless a subclass tells them apart */
    public String func_77667_c(ItemStack stack) {
        return "item." + this.translationKey;
    }

    /** getItemStackDisplayName: the stack's key plus ".name", through the lang files */
    public String func_77653_i(ItemStack stack) {
        return I18n.func_74838_a(func_77667_c(stack) + ".name").trim();
    }

    /** addInformation: the lines an item adds below its name in its tooltip; a plain item adds none */
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip, ITooltipFlag flag) {
    }

    @Override
    public String toString() {
        var name = getRegistryName();
        return name != null ? name.toString() : super.toString();
    }
}
