package ae2.api.behaviors;

import ae2.api.stacks.AEKey;

/**
 * What a carried container would put into a filter slot instead of itself: the key it holds and
 * how much of it at most.
 */
public record EmptyingAction(AEKey what, long maxAmount) {
}
