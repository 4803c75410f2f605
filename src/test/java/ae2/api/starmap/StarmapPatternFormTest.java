/*
 * Checks the rules StarmapPatternForm applies to its slot lists. Empty slots at the end are
 * trimmed while gaps between filled ones are kept, at most 256 slots remain, and every stack needs
 * an amount above zero. Save and read give back an equal form.
 */
package ae2.api.starmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.Test;

class StarmapPatternFormTest {
    static final Item DUST = new Item().setRegistryName("formtest", "dust");
    private static final ResourceLocation PROCESSING = new ResourceLocation("ae2", "processing");

    static {
        ForgeRegistries.ITEMS.register(DUST);
    }

    private static GenericStack dust(long amount) {
        return new GenericStack(AEItemKey.of(DUST), amount);
    }

    @Test
    void slotsAreTrimmedCappedAndNeedAPositiveAmount() {
        var options = new NBTTagCompound();
        options.func_74778_a("category", "minecraft.smelting");
        // Inputs 2, empty, 3, empty, empty become 2, empty, 3, and outputs of only empty slots
        // become an empty list.
        var form = new StarmapPatternForm(PROCESSING, Arrays.asList(dust(2), null, dust(3), null, null),
                Arrays.asList(null, null), options);
        assertEquals(Arrays.asList(dust(2), null, dust(3)), form.inputs());
        assertEquals(List.of(), form.outputs());
        // Interior empty slots keep their place through the tag form.
        assertEquals(form, StarmapPatternForm.read(form.save()));

        var long256 = new ArrayList<GenericStack>(Collections.nCopies(256, dust(1)));
        long256.addAll(Collections.nCopies(10, null));
        // 256 filled slots and 10 empty ones pass, since the empty tail is trimmed before the cap
        // applies. One more filled slot keeps all 267 and throws.
        assertEquals(256, new StarmapPatternForm(PROCESSING, long256, List.of(), options).inputs().size());
        long256.add(dust(1));
        assertThrows(IllegalArgumentException.class, () -> new StarmapPatternForm(PROCESSING, long256, List.of(), options));
        // A zero amount is refused too.
        assertThrows(IllegalArgumentException.class,
                () -> new StarmapPatternForm(PROCESSING, List.of(dust(0)), List.of(), options));
    }
}
