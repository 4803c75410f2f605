/*
 * Tests the key and amount layer: when AEItemKey values are equal, and how keys and GenericStack
 * survive tags and a compressed stream. It also covers drop splitting, short amount text, the
 * overflow rules of KeyCounter and KeyAmounts, and the AEKey2LongMap variants. A test item is
 * registered once in the static block, and gem builds keys that differ by damage and by an
 * optional label tag.
 */
package ae2.api.stacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.Test;

class StacksTest {
    static final Item GEM = new Item().func_77625_d(16).setRegistryName("stackstest", "gem");

    static {
        ForgeRegistries.ITEMS.register(GEM);
    }

    /**
     * The stack size of 5 is not part of the key: gem(0, null) equals the key made from the bare
     * item.
     */
    private static AEItemKey gem(int damage, String label) {
        var stack = new ItemStack(GEM, 5, damage);
        if (label != null) {
            var tag = new NBTTagCompound();
            tag.func_74778_a("label", label);
            tag.func_74768_a("n", 1);
            stack.func_77982_d(tag);
        }
        return AEItemKey.of(stack);
    }

    @Test
    void keysCompareByValueAndSurviveTheirTagsInBinaryForm() throws Exception {
        assertEquals(gem(2, "a"), gem(2, "a"));
        assertEquals(gem(2, "a").hashCode(), gem(2, "a").hashCode());
        assertNotEquals(gem(2, "a"), gem(3, "a"));
        assertNotEquals(gem(2, "a"), gem(2, "b"));
        assertEquals(AEItemKey.of(GEM), gem(0, null));
        assertNull(AEItemKey.of(ItemStack.field_190927_a));
        // matches also compares damage and tag. An untagged stack at damage 2 misses the labelled
        // key, while an untagged key matches a stack of any size.
        assertFalse(gem(2, "a").matches(new ItemStack(GEM, 64, 2)));
        assertTrue(gem(0, null).matches(new ItemStack(GEM, 64)));

        // An amount past the int range checks that a long survives. The tag goes through a
        // compressed stream and back under an NBTSizeTracker of 1 << 20.
        var stack = new GenericStack(gem(2, "a"), 1234567890123L);
        var tag = GenericStack.writeTag(stack);
        var bytes = new ByteArrayOutputStream();
        CompressedStreamTools.func_74800_a(tag, new DataOutputStream(bytes));
        var read = CompressedStreamTools.func_152456_a(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new NBTSizeTracker(1 << 20));
        assertEquals(tag, read);
        assertEquals(stack, GenericStack.readTag(read));
        assertEquals(gem(2, "a"), AEKey.fromTagGeneric(gem(2, "a").toTagGeneric()));
        // Equal keys write equal tags, which is what makes their references stable.
        assertEquals(gem(2, "a").toTag(), gem(2, "a").toTag());

        // Null and empty inputs give an empty tag or null instead of throwing, and an id with no
        // registered item reads as null.
        assertTrue(GenericStack.writeTag(null).func_82582_d());
        assertNull(GenericStack.readTag(new NBTTagCompound()));
        var unknown = new NBTTagCompound();
        unknown.func_74778_a("id", "stackstest:nothing");
        assertNull(AEItemKey.fromTag(unknown));
        assertEquals(new GenericStack(gem(0, null), 3), GenericStack.fromItemStack(new ItemStack(GEM, 3)));
        assertNull(GenericStack.fromItemStack(ItemStack.field_190927_a));
    }

    @Test
    void amountsDropInStackSizedPiecesAndFormatShortForSlots() {
        var drops = new ArrayList<ItemStack>();
        // 40 gems come out as two stacks of 16 and one of 8.
        gem(0, null).addDrops(40, drops, null, null);
        assertEquals(List.of(16, 16, 8), drops.stream().map(ItemStack::func_190916_E).toList());
        assertEquals("1.2M", gem(0, null).formatAmount(1_234_567, AmountFormat.SLOT));
        assertEquals("12k", gem(0, null).formatAmount(12_345, AmountFormat.SLOT_LARGE_FONT));
        assertEquals("999", gem(0, null).formatAmount(999, AmountFormat.SLOT_LARGE_FONT));
    }

    @Test
    void checkedCountersThrowOnOverflowWhilePlainOnesReadZeroAndWriteThrough() {
        var a = gem(1, null);
        var b = gem(2, null);
        var checked = KeyCounter.checked();
        checked.add(a, Long.MAX_VALUE);
        // The failed add leaves the amount at Long.MAX_VALUE, and the exception is also an
        // ArithmeticException.
        var overflow = assertThrows(AmountOverflowException.class, () -> checked.add(a, 1));
        assertInstanceOf(ArithmeticException.class, overflow);
        assertEquals(Long.MAX_VALUE, checked.get(a));
        // a returns to 0 and b goes to -5. The checked counter keeps zero and negative entries, as
        // the copy below shows.
        checked.add(a, -Long.MAX_VALUE);
        checked.add(b, -5);

        var plain = new KeyCounter();
        assertEquals(0, plain.get(a));
        // The copy gives a at 0 and b at -5, and adding 2 brings b to -3.
        plain.addAll(checked);
        plain.add(b, 2);
        var seen = new HashMap<AEKey, Long>();
        plain.forEach((key, amount) -> seen.put(key, amount));
        assertEquals(Map.of(a, 0L, b, -3L), seen);
        // Setting a value on an iterated entry writes through, taking b from -3 to -30.
        for (Object2LongMap.Entry<AEKey> entry : plain) {
            entry.setValue(entry.getLongValue() * 10);
        }
        assertEquals(-30, plain.get(b));

        assertEquals(-7, KeyAmounts.subtract(a, 0, 7));
        assertEquals(-21, KeyAmounts.multiply(a, -7, 3));
        // Long.MIN_VALUE times -1 and Long.MIN_VALUE minus 1 both fall outside the long range, so
        // both throw.
        assertThrows(AmountOverflowException.class, () -> KeyAmounts.multiply(null, Long.MIN_VALUE, -1));
        assertThrows(AmountOverflowException.class, () -> KeyAmounts.subtract(a, Long.MIN_VALUE, 1));
    }

    @Test
    void mapVariantsAddOverRehashesAndKeepTheirRules() {
        var checked = new AEKey2LongMap.CheckedOpenHashMap();
        var open = new AEKey2LongMap.OpenHashMap();
        // Enough keys to make both tables grow past their first size.
        for (int i = 0; i < 100; i++) {
            // Key i ends at i - 49 in the checked map and i - 50 in the open one. So the checked
            // sum is 4950 - 4900 = 50 and gem 0 holds -49. In the open map only i from 51 to 99,
            // 49 keys, are positive.
            checked.addTo(gem(i, null), i - 50);
            checked.addTo(gem(i, null), 1);
            open.addTo(gem(i, null), i - 50);
        }
        long[] sum = {0};
        checked.forEachEntry((key, amount) -> sum[0] += amount);
        assertEquals(50, sum[0]);
        assertEquals(49, open.countPositive());
        assertEquals(49, open.copyPositive(open.countPositive()).size());
        assertEquals(-49, checked.getLong(gem(0, null)));

        var saturating = new AEKey2LongMap.SaturatingOpenHashMap();
        saturating.addTo(gem(0, null), Long.MAX_VALUE);
        // Adding past Long.MAX_VALUE clamps there rather than wrapping or throwing.
        saturating.addTo(gem(0, null), 5);
        assertEquals(Long.MAX_VALUE, saturating.getLong(gem(0, null)));
        assertThrows(UnsupportedOperationException.class,
                () -> new AEKey2LongMap.UnmodifiableMap(open).addTo(gem(0, null), 1));
    }
}
