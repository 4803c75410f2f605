// Stand-in for Minecraft 1.12.2's CommandBase (host stand-in, written from the mod's calls): a
// named command with usage, permission, execution and tab completion.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase {
    /** getName */
    public abstract String func_71517_b();

    /** getUsage */
    public abstract String func_71518_a(ICommandSender sender);

    /** getRequiredPermissionLevel */
    public int func_82362_a() {
        return 4;
    }

    /** checkPermission */
    public abstract boolean func_184882_a(MinecraftServer server, ICommandSender sender);

    /** execute */
    public abstract void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException;

    /** getTabCompletions */
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
            BlockPos targetPos) {
        return new ArrayList<>();
    }

    /** getListOfStringsMatchingLastWord: the candidates that start with the last argument */
    public static List<String> func_175762_a(String[] args, Collection<?> candidates) {
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        // No fallback in this stub; Minecraft, when nothing matches, also matches resource
        // location candidates by their path alone.
        for (Object candidate : candidates) {
            String text = String.valueOf(candidate);
            if (text.toLowerCase(Locale.ROOT).startsWith(last)) {
                matches.add(text);
            }
        }
        return matches;
    }
}
