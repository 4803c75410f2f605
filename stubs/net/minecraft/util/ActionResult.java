// Stand-in for Minecraft 1.12.2's ActionResult (host stand-in, written from the mod's calls): the
// outcome of a use with the value it leaves, such as the held stack after a right-click.
package net.minecraft.util;

public class ActionResult<T> {
    private final EnumActionResult type;
    private final T result;

    public ActionResult(EnumActionResult type, T result) {
        this.type = type;
        this.result = result;
    }

    /** getType */
    public EnumActionResult func_188397_a() {
        return this.type;
    }

    /** getResult */
    public T func_188398_b() {
        return this.result;
    }
}
