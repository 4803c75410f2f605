/*
 * Tests StarmapEncoders, the registry that maps a form type id to an encoder that turns a
 * StarmapPatternForm into an encoded pattern stack and opens a decoded pattern back into a form.
 * roundTrip encodes with the encoder named by the form's type, decodes the stack with
 * PatternDetailsHelper, and reopens it through StarmapEncoders.open, which picks the encoder
 * itself, so an equal result shows both directions and the choice agree. encodes reads the
 * encoder's returned stack as a pass or a refusal, and the limit checks use it to probe sizes and
 * layouts. Items and recipes come from PatternsTest and are registered once before any test.
 */
package ae2.starmap;

import static ae2.crafting.pattern.PatternsTest.WORLD;
import static ae2.crafting.pattern.PatternsTest.birch;
import static ae2.crafting.pattern.PatternsTest.oak;
import static ae2.crafting.pattern.PatternsTest.stick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.crafting.IPatternDetails;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapEncoder;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.client.gui.Icon;
import ae2.crafting.pattern.PatternsTest;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.helpers.patternprovider.PatternContainerGroup;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The encoder registry and the built-in crafting and processing encoders. */
class StarmapEncodersTest {
    /**
     * One oak as a GenericStack, used as the default slot content; it is built in setUp because
     * AEItemKey.of needs the items registered first.
     */
    static GenericStack oak1;

    @BeforeAll
    static void setUp() {
        PatternsTest.registerItemsAndRecipes();
        oak1 = new GenericStack(AEItemKey.of(oak), 1);
    }

    static StarmapPatternForm roundTrip(StarmapPatternForm form) {
        var encoded = StarmapEncoders.get(form.type()).encode(WORLD, form);
        return StarmapEncoders.open(PatternDetailsHelper.decodePattern(encoded, WORLD));
    }

    /**
     * A false answer is how the limit checks below detect that an encoder refused a form.
     */
    static boolean encodes(StarmapPatternForm form) {
        return !StarmapEncoders.get(form.type()).encode(WORLD, form).func_190926_b();
    }

    /** Another mod registers an encoder; it comes after the built-ins and opens what they do not. */
    @Test
    void anotherModRegistersAnEncoder() {
        var id = new ResourceLocation("othermod", "machine");
        var form = new StarmapPatternForm(id, List.of(oak1), List.of(oak1), new NBTTagCompound());
        // A local encoder that opens every pattern into the fixed form and accepts every
        // container; its encode is never called in this test.
        class Encoder implements StarmapEncoder {
            public ResourceLocation id() {
                return id;
            }

            public Icon icon() {
                return Icon.TAB_PROCESSING;
            }

            public StarmapPatternForm open(IPatternDetails details) {
                return form;
            }

            public ItemStack encode(World level, StarmapPatternForm f) {
                return ItemStack.field_190927_a;
            }

            public boolean accepts(PatternContainer container, IPatternDetails details) {
                return true;
            }
        }
        var encoder = new Encoder();
        StarmapEncoders.register(encoder);
        // A second encoder with the same id is refused with IllegalStateException, and the first
        // one stays registered, as get(id) then shows.
        assertThrows(IllegalStateException.class, () -> StarmapEncoders.register(new Encoder()));
        assertSame(encoder, StarmapEncoders.get(id));
        var all = StarmapEncoders.all();
        // The built-in crafting and processing encoders always lead the list, and a newly
        // registered encoder is appended after them.
        assertEquals(List.of(StarmapEncoders.CRAFTING, StarmapEncoders.PROCESSING),
                all.subList(0, 2).stream().map(StarmapEncoder::id).toList());
        assertSame(encoder, all.getLast());

        // A pattern of the mod's own kinds opens with a built-in; any other with the new encoder.
        var processing = new StarmapPatternForm(StarmapEncoders.PROCESSING, List.of(oak1), List.of(oak1),
                new NBTTagCompound());
        // A processing pattern still opens through the built-in encoder even though the new
        // encoder's open would take anything, so built-ins are tried first.
        assertEquals(processing, roundTrip(processing));
        // Every method of this proxy returns null, so no built-in encoder recognises it and open
        // falls through to the registered encoder, which returns its fixed form.
        var foreign = (IPatternDetails) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IPatternDetails.class }, (proxy, method, args) -> null);
        assertSame(form, StarmapEncoders.open(foreign));
    }

    @Test
    void craftingEncoderRoundTripAndLimits() {
        var options = new NBTTagCompound();
        options.func_74778_a("recipe", "ae2test:cake");
        options.func_74757_a("substitute", true);
        // Oak in slots 0 and 3 with nulls between; the outputs are left empty so that the encoder
        // has to work them out from the recipe it finds.
        var form = new StarmapPatternForm(StarmapEncoders.CRAFTING, Arrays.asList(oak1, null, null, oak1),
                List.of(), options);
        // The stored recipe does not match the grid, so the encoder finds the one that does.
        var reopened = roundTrip(form);
        assertEquals(form.inputs(), reopened.inputs());
        // The output comes from the matching recipe, four sticks, and the options are rewritten to
        // that recipe's id; substitute survives, and the unset fluids flag reads false.
        assertEquals(List.of(new GenericStack(AEItemKey.of(stick), 4)), reopened.outputs());
        assertEquals("ae2test:sticks", reopened.options().func_74779_i("recipe"));
        assertTrue(reopened.options().func_74767_n("substitute"));
        assertFalse(reopened.options().func_74767_n("fluids"));
        // Encoding the reopened form again gives the same form, so it is a fixed point of the
        // round trip.
        assertEquals(reopened, roundTrip(reopened));

        // Three refusals: ten inputs, an amount of 2 in one slot, and the two oak in slots 0 and 1
        // instead of 0 and 3, which matches no recipe.
        var ten = Collections.nCopies(10, oak1);
        assertFalse(encodes(new StarmapPatternForm(StarmapEncoders.CRAFTING, ten, List.of(), options)));
        var two = Arrays.asList(new GenericStack(AEItemKey.of(oak), 2), null, null, oak1);
        assertFalse(encodes(new StarmapPatternForm(StarmapEncoders.CRAFTING, two, List.of(), options)));
        var sideBySide = List.of(oak1, oak1);
        assertFalse(encodes(new StarmapPatternForm(StarmapEncoders.CRAFTING, sideBySide, List.of(), options)));
    }

    @Test
    void processingEncoderRoundTripAndLimits() {
        var options = new NBTTagCompound();
        options.func_74778_a("category", "minecraft.smelting");
        // Processing forms keep null gaps in place and keep amounts such as 2 oak and 5 sticks;
        // the category option survives the round trip.
        var form = new StarmapPatternForm(StarmapEncoders.PROCESSING,
                Arrays.asList(new GenericStack(AEItemKey.of(oak), 2), null, new GenericStack(AEItemKey.of(birch), 1)),
                Arrays.asList(new GenericStack(AEItemKey.of(stick), 5), null, oak1), options);
        assertEquals(form, roundTrip(form));
        var uncategorized = new StarmapPatternForm(StarmapEncoders.PROCESSING, List.of(oak1), List.of(oak1),
                new NBTTagCompound());
        // A form with empty options also comes back equal, so a category is not required.
        assertEquals(uncategorized, roundTrip(uncategorized));

        // The bounds are 81 inputs and 27 outputs: one more on either side is refused, and so is
        // zero inputs or zero outputs.
        assertTrue(encodes(processing(81, 27)));
        assertFalse(encodes(processing(82, 1)));
        assertFalse(encodes(processing(1, 28)));
        assertFalse(encodes(processing(1, 0)));
        assertFalse(encodes(processing(0, 1)));
        // The first output slot must be set; a later set output does not make up for it.
        var firstOutputUnset = new StarmapPatternForm(StarmapEncoders.PROCESSING, List.of(oak1),
                Arrays.asList(null, oak1), new NBTTagCompound());
        assertFalse(encodes(firstOutputUnset));
    }

    /**
     * Builds a processing form of the given counts, each slot one oak, with empty options.
     */
    static StarmapPatternForm processing(int inputs, int outputs) {
        return new StarmapPatternForm(StarmapEncoders.PROCESSING, Collections.nCopies(inputs, oak1),
                Collections.nCopies(outputs, oak1), new NBTTagCompound());
    }

    /** Only the kind matters to accepts(), so the rest of the container is left out. */
    static PatternContainer container(boolean assembler) {
        // Every member other than isAssemblerPatternContainer returns null or 0, so these
        // containers are only usable where nothing but that flag is read.
        return new PatternContainer() {
            public IGrid getGrid() {
                return null;
            }

            public InternalInventory getTerminalPatternInventory() {
                return null;
            }

            public PatternContainerGroup getTerminalGroup() {
                return null;
            }

            public long getTerminalSortOrder() {
                return 0;
            }

            public boolean isAssemblerPatternContainer() {
                return assembler;
            }
        };
    }

    @Test
    void craftingPatternsGoOnlyToAssemblerContainers() {
        var assembler = container(true);
        var provider = container(false);
        var crafting = StarmapEncoders.get(StarmapEncoders.CRAFTING);
        var processing = StarmapEncoders.get(StarmapEncoders.PROCESSING);
        // The same crafting pattern goes to the crafting encoder and the processing encoder; which
        // one accepts it depends only on the container kind: crafting only into assembler
        // containers, processing only into the others.
        var pattern = PatternDetailsHelper.decodePattern(crafting.encode(WORLD,
                new StarmapPatternForm(StarmapEncoders.CRAFTING, Arrays.asList(oak1, null, null, oak1), List.of(),
                        new NBTTagCompound())), WORLD);
        assertTrue(crafting.accepts(assembler, pattern));
        assertFalse(crafting.accepts(provider, pattern));
        assertTrue(processing.accepts(provider, pattern));
        assertFalse(processing.accepts(assembler, pattern));
    }
}
