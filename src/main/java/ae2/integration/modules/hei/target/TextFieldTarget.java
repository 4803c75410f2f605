/*
 * Offers one text field of one screen as a drop target for HEI ghost drags; an accepted non-empty
 * item stack puts its name into the field.
 */
package ae2.integration.modules.hei.target;

import ae2.client.gui.widgets.AETextField;

import java.awt.Rectangle;

import mezz.jei.api.gui.IGhostIngredientHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * A text field of a screen as a drop target: a dropped item types its name into the field, the way
 * a search is started by hand.
 */
public record TextFieldTarget<T>(GuiScreen screen, AETextField field) implements IGhostIngredientHandler.Target<T> {
    /** The field's own bounds, in the coordinates its screen places it in. */
    @Override
    public @NotNull Rectangle getArea() {
        // Built fresh on every call from the field's current position and size, so a moved field
        // reports its new area.
        return new Rectangle(field.field_146209_f, field.field_146210_g, field.field_146218_h, field.field_146219_i);
    }

    @Override
    public void accept(@NotNull T ingredient) {
        // A drop that arrives after the field's screen was closed has nowhere to go.
        if (Minecraft.func_71410_x().field_71462_r != screen || !field.func_146176_q())
            return;
        // Non-item and empty ingredients leave the field as it was.
        if (ingredient instanceof ItemStack stack && !stack.func_190926_b())
            field.func_146180_a(stack.func_82833_r());
    }
}
