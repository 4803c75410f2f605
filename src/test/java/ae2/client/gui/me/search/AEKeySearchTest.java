/*
 * Checks AEKeySearch against a renamed item from the othermod namespace: plain terms must all
 * appear in the display name, ignoring case, and a term starting with "@" tests the mod id. Each
 * check uses a fresh matcher, so no search string carries over.
 */
package ae2.client.gui.me.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.stacks.AEItemKey;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.Test;

class AEKeySearchTest {
    static final Item ORE = new Item().setRegistryName("othermod", "ore");

    static {
        ForgeRegistries.ITEMS.register(ORE);
    }

    /**
     * The custom display name is the text that the plain terms are matched against.
     */
    private static AEItemKey named(String name) {
        var stack = new ItemStack(ORE);
        var display = new NBTTagCompound();
        display.func_74778_a("Name", name);
        var tag = new NBTTagCompound();
        tag.func_74782_a("display", display);
        stack.func_77982_d(tag);
        return AEItemKey.of(stack);
    }

    private static boolean matches(String search, AEItemKey key) {
        var matcher = new AEKeySearch();
        matcher.setSearchString(search);
        return matcher.matches(key);
    }

    @Test
    void everyTermMustBeInTheNameIgnoringCase() {
        var key = named("Certus Quartz Crystal");
        // An empty or blank search matches every key.
        assertTrue(matches("", key));
        assertTrue(matches("   ", key));
        assertTrue(matches("QUARTZ", key));
        // Each term is matched on its own, so their order doesn't matter.
        assertTrue(matches("crystal certus", key));
        assertFalse(matches("quartz dust", key));
        // Terms are matched as they stand; "certusquartz" isn't in the name because the name has a
        // space there.
        assertFalse(matches("certusquartz", key));
    }

    @Test
    void anAtTermLooksAtTheModIdOnly() {
        var key = named("Certus Quartz Crystal");
        // Part of the mod id is enough for a match.
        assertTrue(matches("@other", key));
        // An "@" term and a name term must both hold.
        assertTrue(matches("@othermod quartz", key));
        // "quartz" is in the name but not in the mod id, so as an "@" term it fails.
        assertFalse(matches("@quartz", key));
        assertFalse(matches("@minecraft", key));
        // A lone "@" narrows nothing while the mod id is still being typed.
        assertTrue(matches("@ quartz", key));
    }
}
