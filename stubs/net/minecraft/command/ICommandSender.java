// Stand-in for Minecraft 1.12.2's ICommandSender (host stand-in, written from the mod's calls):
// who runs a command and hears its answers.
package net.minecraft.command;

import net.minecraft.util.text.ITextComponent;

public interface ICommandSender {
    /** sendMessage */
    void func_145747_a(ITextComponent component);
}
