package ae2.api.integrations.igtooltip.providers;

import ae2.api.integrations.igtooltip.TooltipBuilder;
import ae2.api.integrations.igtooltip.TooltipContext;

/**
 * Adds the lines of a looked-at object to its tooltip.
 */
@FunctionalInterface
public interface BodyProvider<T> {
    void buildTooltip(T object, TooltipContext context, TooltipBuilder tooltip);
}
