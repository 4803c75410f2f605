/*
 * Lets the HEI overlay share the starmap screen and lets players drag ingredients onto its text
 * fields and slots. properties reserves two side strips for the overlay lists. drawBackground
 * paints behind the visible lists and counts drawn frames, and getTargets uses that count to limit
 * how often slot areas are measured. overOverlay gives the screen's exclusion rectangles priority
 * over the overlay areas. Ghost drops go first to replacement marks, then to manual pins, and
 * finally to plain ghost placement.
 */
package ae2.integration.modules.hei;

import ae2.api.stacks.GenericStack;
import ae2.client.gui.starmap.GuiStarmap;
import ae2.client.gui.style.Blitter;
import ae2.integration.modules.hei.target.FakeSlotTarget;
import ae2.integration.modules.hei.target.HeiGhostTargetSupport;
import ae2.integration.modules.hei.target.TextFieldTarget;
import ae2.mixins.hei.AccessorOverlayArea;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.util.List;

import mezz.jei.api.gui.IAdvancedGuiHandler;
import mezz.jei.api.gui.IGhostIngredientHandler;
import mezz.jei.api.gui.IGuiProperties;
import mezz.jei.gui.overlay.IngredientListOverlay;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StarmapJei implements IAdvancedGuiHandler<GuiStarmap>, IGhostIngredientHandler<GuiStarmap> {
    private static final Blitter BACKGROUND = Blitter.texture("guis/starmap/jei_background.png", 1, 1).src(0, 0, 1, 1);
    /**
     * Frame counter advanced by drawBackground; ghost targets compare against it to detect a newly
     * drawn frame.
     */
    private static long frame;

    @Nullable
    static IGuiProperties properties(GuiStarmap screen) {
        // Null means HEI gets no layout for this screen, which covers a disabled integration or an
        // unsized screen.
        if (!screen.jeiEnabled() || screen.field_146294_l <= 0 || screen.field_146295_m <= 0)
            return null;
        // Side strip width is 15% of the screen width, clamped between 90 and a third of the
        // width; for a width of 800, round(120) = 120.
        int sideWidth = Math.clamp(Math.round(screen.field_146294_l * .15F), 90, screen.field_146294_l / 3);
        return new OverlaySpace(sideWidth, screen.field_146294_l, screen.field_146295_m);
    }

    public static void drawBackground(GuiStarmap screen) {
        // Counted before the enabled check, so the frame count advances on every draw even when
        // HEI is off.
        frame++;
        var runtime = HeiPlugin.getRuntime();
        if (!screen.jeiEnabled() || runtime == null)
            return;
        if (runtime.getIngredientListOverlay() instanceof IngredientListOverlay items) {
            // Refreshes the list overlay for this screen before isListDisplayed and the display
            // area are read, so the background matches the current layout.
            items.updateScreen(screen, false);
            if (items.isListDisplayed())
                drawArea(area(items));
        }
        if (runtime.getBookmarkOverlay() instanceof BookmarkOverlay bookmarks && bookmarks.isListDisplayed())
            drawArea(area(bookmarks));
    }

    public static boolean overOverlay(GuiStarmap screen, int x, int y) {
        var runtime = HeiPlugin.getRuntime();
        if (!screen.jeiEnabled() || runtime == null)
            return false;
        // A point inside any exclusion rectangle is never treated as over the overlay, even if an
        // overlay area also covers it.
        for (var excluded : screen.jeiExclusions())
            if (excluded.contains(x, y))
                return false;
        // && binds tighter than ||: the ingredient list uses its own hover test, while bookmarks
        // count only when displayed and the point is inside their display area.
        return runtime.getIngredientListOverlay() instanceof IngredientListOverlay items
                && items.isMouseOver(x, y)
                || runtime.getBookmarkOverlay() instanceof BookmarkOverlay bookmarks
                && bookmarks.isListDisplayed()
                && area(bookmarks).contains(x, y);
    }

    private static Rectangle area(Object overlay) {
        // Relies on the mixin accessor being present on both overlay types; the cast fails
        // otherwise.
        return ((AccessorOverlayArea) overlay).ae2$getDisplayArea();
    }

    private static void drawArea(Rectangle area) {
        if (!area.isEmpty())
            BACKGROUND.dest(area.x, area.y, area.width, area.height).blit();
    }

    @Override
    public @NotNull Class<GuiStarmap> getGuiContainerClass() {
        return GuiStarmap.class;
    }

    @Override
    public List<Rectangle> getGuiExtraAreas(GuiStarmap screen) {
        return screen.jeiEnabled() ? screen.jeiExclusions() : ObjectLists.emptyList();
    }

    @Override
    public @Nullable Object getIngredientUnderMouse(@NotNull GuiStarmap screen, int mouseX, int mouseY) {
        // Returns nothing over the overlay, so the screen does not report its own ingredient from
        // under the lists.
        if (overOverlay(screen, mouseX, mouseY))
            return null;
        var stack = screen.ingredientAt(mouseX, mouseY);
        return stack == null ? null : GenericIngredientHelper.stackToIngredient(stack);
    }

    @Override
    public @NotNull <I> List<IGhostIngredientHandler.Target<I>> getTargets(GuiStarmap screen, @NotNull I ingredient,
            boolean doStart) {
        if (!screen.jeiEnabled())
            return ObjectLists.emptyList();
        // The ghost drag is registered with the shared GUI handler only when the drag starts, not
        // on repeated target queries.
        if (doStart)
            HeiPlugin.GUI_HANDLER.beginGhost(ingredient);
        var targets = new ObjectArrayList<IGhostIngredientHandler.Target<I>>();
        for (var field : screen.getTextFields()) {
            if (!field.func_146176_q())
                continue;
            var target = new TextFieldTarget<>(screen, field);
            targets.add(new IGhostIngredientHandler.Target<>() {
                @Override
                public @NotNull Rectangle getArea() {
                    // The field's area is passed through the screen's textFieldBounds on every
                    // query rather than cached.
                    return screen.textFieldBounds(target.getArea());
                }

                @Override
                public void accept(@NotNull I dropped) {
                    target.accept(dropped);
                }
            });
        }
        var stack = GenericIngredientHelper.ingredientToStack(ingredient);
        // Ingredients that cannot become a GenericStack get text field targets only.
        if (stack == null)
            return targets;
        // Ghost areas are re-measured at most once per drawn frame.
        var bounds = new Object() {
            // Anonymous holder shared by every slot target, so they all see the same measurement
            // for the current frame.
            private long measured = frame;
            private List<Rectangle> slots = screen.ghostAreas(stack);

            Rectangle get(int index) {
                if (measured != frame) {
                    slots = screen.ghostAreas(stack);
                    measured = frame;
                }
                // If a later measurement returns fewer areas, stale indices get an empty
                // rectangle, which accept then ignores.
                return index < slots.size() ? slots.get(index) : new Rectangle();
            }
        };
        // The number of slot targets is fixed by the first measurement, taken when this method
        // runs.
        for (int i = 0; i < bounds.slots.size(); i++) {
            int index = i;
            targets.add(new IGhostIngredientHandler.Target<>() {
                @Override
                public @NotNull Rectangle getArea() {
                    return bounds.get(index);
                }

                @Override
                public void accept(@NotNull I dropped) {
                    GenericStack value = GenericIngredientHelper.ingredientToStack(dropped);
                    var slot = getArea();
                    if (!screen.jeiEnabled() || value == null || slot.isEmpty())
                        return;
                    // Drops land at the area's centre; a slot at (10, 20) sized 18×18 resolves to
                    // (19, 29).
                    int x = slot.x + slot.width / 2;
                    int y = slot.y + slot.height / 2;
                    // A replacement mark at the centre takes the drop; otherwise a manual pin is
                    // tried, based on the active mouse button, before falling back to acceptGhost.
                    var mark = screen.replacementMarkAt(x, y);
                    if (mark != null)
                        new FakeSlotTarget<>(screen, mark).accept(dropped);
                    else {
                        var pin = HeiGhostTargetSupport.toManualPinStack(dropped,
                                HeiGhostTargetSupport.getActiveMouseButton());
                        if (pin == null || !screen.acceptTerminalPin(x, y, pin))
                            screen.acceptGhost(x, y, value);
                    }
                }
            });
        }
        return targets;
    }

    @Override
    public void onComplete() {
        HeiPlugin.GUI_HANDLER.onComplete();
    }

    /**
     * Layout handed to HEI: the screen width and height, with the central region between the two
     * side strips as the GUI; at width 800 with side 120, the GUI spans x 120 to 680.
     */
    private record OverlaySpace(int sideWidth, int screenWidth, int screenHeight) implements IGuiProperties {
        @Override
        public @NotNull Class<GuiStarmap> getGuiClass() {
            return GuiStarmap.class;
        }

        @Override
        public int getGuiLeft() {
            return sideWidth;
        }

        @Override
        public int getGuiTop() {
            return 0;
        }

        @Override
        public int getGuiXSize() {
            return screenWidth - 2 * sideWidth;
        }

        @Override
        public int getGuiYSize() {
            return screenHeight;
        }

        @Override
        public int getScreenWidth() {
            return screenWidth;
        }

        @Override
        public int getScreenHeight() {
            return screenHeight;
        }
    }
}
