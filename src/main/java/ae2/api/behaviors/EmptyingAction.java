package ae2.api.behaviors;

import ae2.api.stacks.AEKey;

import net.minecraft.util.text.ITextComponent;

/**
 * What emptying a carried container (such as a filled bucket) into a filter slot would set: the
 * key it holds, how much, and how to name it.
 */
public record EmptyingAction(ITextComponent description, AEKey what, long maxAmount) {
}
