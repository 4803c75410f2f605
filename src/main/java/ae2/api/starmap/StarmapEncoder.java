package ae2.api.starmap;

import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.GenericStack;
import ae2.client.gui.Icon;
import ae2.helpers.patternprovider.PatternContainer;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.jetbrains.annotations.Nullable;

/**
 * Encoders are keyed by id in StarmapEncoders; the id must be non-null and unique, or registration
 * throws.
 */
public interface StarmapEncoder {

    ResourceLocation id();

    /**
     * Client-only member, so server-side code must not call it.
     */
    @SideOnly(Side.CLIENT)
    Icon icon();

    /**
     * Reads a pattern into a starmap form, or returns null if this encoder does not handle it.
     */
    @Nullable
    StarmapPatternForm open(IPatternDetails details);

    /**
     * Creates the encoded pattern item for the given form.
     */
    ItemStack encode(World level, StarmapPatternForm form);

    /**
     * Whether this encoder applies to the given pattern in the given container.
     */
    boolean accepts(PatternContainer container, IPatternDetails details);

    /**
     * Converts an imported recipe into a starmap form. Returns null by default.
     */
    @Nullable
    default StarmapPatternForm importRecipe(String category, @Nullable ResourceLocation recipeId,
                                            List<List<GenericStack>> inputs,
                                            List<List<GenericStack>> outputs) {
        // Encoders that do not override this decline every imported recipe.
        return null;
    }
}
