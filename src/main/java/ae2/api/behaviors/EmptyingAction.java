package ae2.api.behaviors;

import net.minecraft.util.text.ITextComponent;

/**
 * What emptying a carried container (such as a filled bucket) into a filter slot would set, named
 * for the slot's hint.
 */
public record EmptyingAction(ITextComponent description) {
}
