/*
 * Connects the mod to HEI through two calls from HEI. register wires up the screen handlers and
 * installs the facade and the starmap bridge. onRuntimeAvailable later stores the runtime that the
 * facade reads. Until then the facade is installed but still reports HEI as disabled, with empty
 * search text and no focus. GUI_HANDLER is both HEI's ghost handler for the mod's screens and the
 * facade's source for the dragged ingredient, so its current field is the drag state that screens
 * see.
 */
package ae2.integration.modules.hei;

import ae2.client.gui.AEBaseGui;
import ae2.client.gui.implementations.GuiCellTerminal;
import ae2.client.gui.starmap.GuiStarmap;
import ae2.client.gui.starmap.StarmapJeiBridge;
import ae2.container.slot.FakeSlot;
import ae2.integration.Integrations;
import ae2.integration.modules.hei.target.CellTerminalPartitionTarget;
import ae2.integration.modules.hei.target.FakeSlotTarget;
import ae2.integration.modules.hei.target.HeiGhostTargetSupport;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import mezz.jei.api.IJeiRuntime;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.IModRegistry;
import mezz.jei.api.JEIPlugin;
import mezz.jei.api.gui.IGhostIngredientHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The mod's HEI plugin, which HEI finds by its annotation and calls at its start: it registers the
 * mod's screen handlers and recipe transfer, keeps HEI's runtime for the screens, and installs the
 * facade through which the screens reach HEI and the starmap's overlay bridge.
 */
@JEIPlugin
public class HeiPlugin implements IModPlugin {
    /** Ghost drags onto the mod's screens; the starmap's own handler shares its drag state. */
    public static final GuiHandler GUI_HANDLER = new GuiHandler();
    /**
     * Static, so the facade and getRuntime share one runtime; null until HEI hands it over.
     */
    @Nullable
    private static IJeiRuntime runtime;

    @Nullable
    public static IJeiRuntime getRuntime() {
        return runtime;
    }

    @Override
    public void register(IModRegistry registry) {
        registry.addGhostIngredientHandler(AEBaseGui.class, GUI_HANDLER);
        // The starmap fills the screen: its own handler knows its panels, and HEI's overlays get
        // side strips it leaves free.
        var starmap = new StarmapJei();
        registry.addAdvancedGuiHandlers(starmap);
        registry.addGhostIngredientHandler(GuiStarmap.class, starmap);
        registry.addGuiScreenHandler(GuiStarmap.class, StarmapJei::properties);
        // Universal: the handler itself tells crafting, processing and pages that are no recipe.
        registry.getRecipeTransferRegistry().addUniversalRecipeTransferHandler(
                new StarmapRecipeTransferHandler(registry.getJeiHelpers().recipeTransferHandlerHelper()));
        // Installed during register, before any runtime exists; every facade method checks
        // runtime, so the facade stays inert until onRuntimeAvailable.
        Integrations.setHei(new Facade());
        // The bridge only forwards the starmap's background drawing and overlay hit tests to
        // StarmapJei's static methods.
        GuiStarmap.installJei(new StarmapJeiBridge() {
            @Override
            public void draw(GuiStarmap screen) {
                StarmapJei.drawBackground(screen);
            }

            @Override
            public boolean over(GuiStarmap screen, int x, int y) {
                return StarmapJei.overOverlay(screen, x, y);
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // A second call replaces the stored runtime.
        runtime = jeiRuntime;
    }

    /**
     * Drops onto the filter slots of any of the mod's screens and onto the cell terminal's
     * partition slots. It remembers the ingredient while a drag is on, so screens can preview it.
     */
    @SuppressWarnings("rawtypes")
    public static final class GuiHandler implements IGhostIngredientHandler<AEBaseGui> {
        /**
         * The ingredient of the drag in progress; set by a getTargets call with doStart, cleared
         * by onComplete and read by the facade.
         */
        @Nullable
        private Object current;

        private GuiHandler() {
        }

        public void beginGhost(Object ingredient) {
            this.current = ingredient;
        }

        @Override
        public void onComplete() {
            this.current = null;
        }

        @Override
        public @NotNull <I> List<Target<I>> getTargets(AEBaseGui gui, @NotNull I ingredient, boolean doStart) {
            // Only a call with doStart records the ingredient; other calls leave the remembered
            // one as it is.
            if (doStart)
                beginGhost(ingredient);
            // Filter targets are added first and partition targets after them, and HEI receives
            // them in that order.
            var targets = new ObjectArrayList<Target<I>>();
            // A filter slot is offered only for ingredients that can be sent as its filter.
            if (!HeiGhostTargetSupport.toPacketFilterStack(ingredient).func_190926_b())
                for (var slot : gui.getContainer().field_75151_b)
                    if (slot instanceof FakeSlot fake && fake.func_111238_b())
                        targets.add(new FakeSlotTarget<>(gui, fake));
            // The partition slots take the stack as it was when the drag started.
            var stack = GenericIngredientHelper.ingredientToStack(ingredient);
            // Only the cell terminal gets partition targets, one per partition slot, all built
            // from this same converted stack; an ingredient that is not an item gives none.
            if (gui instanceof GuiCellTerminal terminal && stack != null)
                for (int i = 0; i < GuiCellTerminal.PARTITION_SLOTS; i++)
                    targets.add(new CellTerminalPartitionTarget<>(terminal, i, terminal.partitionSlotArea(i), stack));
            // The list may be empty, and then the ingredient has no drop target on this screen.
            return targets;
        }
    }

    /** HEI as the screens see it, once HEI has called the plugin. */
    private static final class Facade implements Integrations.Hei {
        @Override
        public boolean isEnabled() {
            // Enabled means the runtime has arrived, not just that the plugin has registered.
            return runtime != null;
        }

        @Override
        public @Nullable Object getCurrentGhostIngredient() {
            // Null when no drag has started or the last drag has completed.
            return GUI_HANDLER.current;
        }

        @Override
        public String getSearchText() {
            // Empty text before the runtime exists, the same as NONE.
            return runtime == null ? "" : runtime.getIngredientFilter().getFilterText();
        }

        @Override
        public void setSearchText(String text) {
            if (runtime != null)
                runtime.getIngredientFilter().setFilterText(text);
        }

        @Override
        public boolean hasSearchFocus() {
            // No runtime means no focus, so screens keep their own key handling.
            return runtime != null && runtime.getIngredientListOverlay().hasKeyboardFocus();
        }
    }
}
