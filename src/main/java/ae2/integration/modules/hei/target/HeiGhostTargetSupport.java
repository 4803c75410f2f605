/*
 * Turns an ingredient dropped from HEI into the stack a filter slot or a terminal pin takes, and
 * finds which mouse button made the drop.
 */
package ae2.integration.modules.hei.target;

import ae2.api.stacks.GenericStack;

import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.input.Mouse;

/**
 * What an ingredient dropped from HEI becomes on the mod's ghost targets.
 */
public final class HeiGhostTargetSupport {
    private HeiGhostTargetSupport() {
    }

    /**
     * The stack a filter slot is set to through the server. Only item stacks fill filter slots;
     * anything else gives the empty stack, which sends nothing.
     */
    public static ItemStack toPacketFilterStack(Object ingredient) {
        // Non-item and empty ingredients both give the shared empty stack, which HeiPlugin's ghost
        // handler takes to mean that no filter target is offered.
        return ingredient instanceof ItemStack stack && !stack.func_190926_b() ? stack.func_77946_l()
                : ItemStack.field_190927_a;
    }

    /**
     * The stack a terminal pin takes. A pin is made by a left-button drop; the other buttons leave
     * the drop to the slot underneath.
     */
    @Nullable
    public static GenericStack toManualPinStack(Object ingredient, int mouseButton) {
        // A right or middle button, or an ingredient that is not an item, gives no pin.
        if (mouseButton != 0 || !(ingredient instanceof ItemStack stack))
            return null;
        var generic = GenericStack.fromItemStack(stack);
        // The amount is always set to 1, so a dropped stack of 64 pins as 1 of that key.
        return generic == null ? null : new GenericStack(generic.what(), 1);
    }

    /**
     * The button of the mouse event that drops the ingredient, or else the first button held; a
     * drop with no button at all counts as the left button.
     */
    public static int getActiveMouseButton() {
        // A negative value means the current mouse event carries no button.
        int button = Mouse.getEventButton();
        if (button >= 0)
            return button;
        // Checks buttons 0, 1 and 2 in that order, so with left and right both held the left
        // button wins.
        for (int i = 0; i < 3; i++)
            if (Mouse.isButtonDown(i))
                return i;
        return 0;
    }
}
