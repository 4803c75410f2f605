// Stand-in for Minecraft 1.12.2's WrongUsageException (host stand-in): a command typed with the
// wrong arguments; its message is the usage key.
package net.minecraft.command;

public class WrongUsageException extends CommandException {
    public WrongUsageException(String message, Object... replacements) {
        super(message, replacements);
    }
}
