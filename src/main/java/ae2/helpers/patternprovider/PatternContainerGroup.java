package ae2.helpers.patternprovider;

import net.minecraft.util.text.ITextComponent;

/**
 * The name under which pattern containers are grouped in terminals.
 */
public record PatternContainerGroup(ITextComponent name) {
}
