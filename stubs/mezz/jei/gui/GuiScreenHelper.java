// Stand-in for HEI's GuiScreenHelper (the recipe viewer's own part): asks the handlers the plugins
// registered about the open screen: where its GUI sits, which areas the overlays keep clear of,
// the ingredient it shows under the mouse, and which ghost ingredient handler takes drags.
package mezz.jei.gui;

import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import mezz.jei.api.gui.IAdvancedGuiHandler;
import mezz.jei.api.gui.IGhostIngredientHandler;
import mezz.jei.api.gui.IGuiProperties;
import mezz.jei.api.gui.IGuiScreenHandler;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;

import org.jetbrains.annotations.Nullable;

public class GuiScreenHelper {
    private final List<IAdvancedGuiHandler<?>> advancedGuiHandlers = new ObjectArrayList<>();
    private final Map<Class<?>, IGhostIngredientHandler<?>> ghostIngredientHandlers = new Object2ObjectLinkedOpenHashMap<>();
    private final Map<Class<?>, IGuiScreenHandler<?>> guiScreenHandlers = new Object2ObjectLinkedOpenHashMap<>();

    public void addAdvancedGuiHandler(IAdvancedGuiHandler<?> handler) {
        this.advancedGuiHandlers.add(handler);
    }

    public void addGhostIngredientHandler(Class<?> guiClass, IGhostIngredientHandler<?> handler) {
        this.ghostIngredientHandlers.put(guiClass, handler);
    }

    public void addGuiScreenHandler(Class<?> guiClass, IGuiScreenHandler<?> handler) {
        this.guiScreenHandlers.put(guiClass, handler);
    }

    /** The handler registered for the screen's own class or else its nearest superclass. */
    @Nullable
    private static <H> H mostSpecific(Map<Class<?>, H> handlers, GuiScreen screen) {
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            H handler = handlers.get(type);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    /**
     * A screen handler decides for its screens (null: no overlays); a container screen without one
     * is its centred GUI; any other screen has none.
     */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public IGuiProperties getGuiProperties(GuiScreen screen) {
        IGuiScreenHandler handler = mostSpecific(this.guiScreenHandlers, screen);
        if (handler != null) {
            return handler.apply(screen);
        }
        if (screen instanceof GuiContainer container) {
            return new IGuiProperties() {
                @Override
                public Class<? extends GuiScreen> getGuiClass() {
                    return container.getClass();
                }

                @Override
                public int getGuiLeft() {
                    return container.getGuiLeft();
                }

                @Override
                public int getGuiTop() {
                    return container.getGuiTop();
                }

                @Override
                public int getGuiXSize() {
                    return container.getXSize();
                }

                @Override
                public int getGuiYSize() {
                    return container.getYSize();
                }

                @Override
                public int getScreenWidth() {
                    return container.field_146294_l;
                }

                @Override
                public int getScreenHeight() {
                    return container.field_146295_m;
                }
            };
        }
        return null;
    }

    /** Every advanced handler for the screen's class adds its extra areas. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Rectangle> getGuiExclusionAreas(GuiScreen screen) {
        List<Rectangle> areas = new ObjectArrayList<>();
        for (IAdvancedGuiHandler handler : this.advancedGuiHandlers) {
            if (handler.getGuiContainerClass().isInstance(screen)) {
                List<Rectangle> extra = handler.getGuiExtraAreas((GuiContainer) screen);
                if (extra != null) {
                    areas.addAll(extra);
                }
            }
        }
        return areas;
    }

    /** The first advanced handler for the screen's class that names an ingredient there. */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object getIngredientUnderMouse(GuiScreen screen, int mouseX, int mouseY) {
        for (IAdvancedGuiHandler handler : this.advancedGuiHandlers) {
            if (handler.getGuiContainerClass().isInstance(screen)) {
                Object ingredient = handler.getIngredientUnderMouse((GuiContainer) screen, mouseX, mouseY);
                if (ingredient != null) {
                    return ingredient;
                }
            }
        }
        return null;
    }

    @Nullable
    public IGhostIngredientHandler<?> getGhostIngredientHandler(GuiScreen screen) {
        return mostSpecific(this.ghostIngredientHandlers, screen);
    }
}
