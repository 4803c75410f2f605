// Stand-in for HEI's start (the recipe viewer's own part, written from the mod's calls): when the
// host has loaded the mods, it finds the @JEIPlugin classes, lets each register, builds the runtime
// with every registered item in its ingredient list, and hands each plugin the runtime.
package mezz.jei;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import mezz.jei.api.IModPlugin;
import mezz.jei.gui.overlay.IngredientListOverlay;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;
import mezz.jei.ingredients.IngredientFilter;
import mezz.jei.runtime.JeiRuntime;
import mezz.jei.startup.ModRegistry;
import mezz.jei.startup.PluginFinder;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class JustEnoughItems {
    public static final String MODID = "jei";

    private static final List<IModPlugin> PLUGINS = new ObjectArrayList<>();
    @Nullable
    private static JeiRuntime runtime;

    private JustEnoughItems() {
    }

    public static synchronized void start() {
        if (runtime != null) {
            return;
        }
        PLUGINS.addAll(PluginFinder.findPlugins(Loader.instance().getMods().values()));
        var registry = new ModRegistry();
        // A throwing plugin aborts the start and leaves the runtime null; HEI instead catches and
        // logs each plugin's failure and goes on.
        for (IModPlugin plugin : PLUGINS) {
            plugin.register(registry);
        }
        List<Object> ingredients = new ObjectArrayList<>();
        // One damage-0 stack per item, while HEI lists each item's subtypes.
        for (Item item : ForgeRegistries.ITEMS) {
            ingredients.add(new ItemStack(item));
        }
        var bookmarks = new BookmarkOverlay();
        var helper = registry.getGuiScreenHelper();
        runtime = new JeiRuntime(helper, new IngredientListOverlay(helper, bookmarks, ingredients), bookmarks,
                new IngredientFilter(), registry.getRecipeTransferRegistry());
        for (IModPlugin plugin : PLUGINS) {
            plugin.onRuntimeAvailable(runtime);
        }
    }

    public static List<IModPlugin> getPlugins() {
        return PLUGINS;
    }

    @Nullable
    public static JeiRuntime getRuntime() {
        return runtime;
    }
}
