// Stand-in for Minecraft 1.12.2's ITextComponent (host stand-in, written from the mod's calls): a
// piece of chat text with a style and following siblings.
package net.minecraft.util.text;

import java.util.List;

public interface ITextComponent extends Iterable<ITextComponent> {
    /** setStyle */
    ITextComponent func_150255_a(Style style);

    /** getStyle */
    Style func_150256_b();

    /** appendSibling */
    ITextComponent func_150257_a(ITextComponent component);

    /** getUnformattedComponentText: this component's own text, without siblings */
    String func_150261_e();

    /** getUnformattedText: with the siblings, without formatting codes */
    String func_150260_c();

    /** getFormattedText: with the siblings and the formatting codes */
    String func_150254_d();

    /** createCopy: a deep copy */
    ITextComponent func_150259_f();
}
