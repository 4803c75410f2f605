// Stand-in for Forge 1.12.2's ClientCommandHandler (host stand-in, written from the mod's calls).
// It holds the client-side commands and does the host's part: a line typed in chat that names one
// of them runs locally, and its failures come back to the sender as red translated text.
package net.minecraftforge.client;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;

public class ClientCommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();

    private final Map<String, CommandBase> commands = new LinkedHashMap<>();

    /** registerCommand */
    public CommandBase func_71560_a(CommandBase command) {
        // Only the command's main name is mapped, so its aliases never run it here; Forge's
        // handler registers each alias as well.
        this.commands.put(command.func_71517_b(), command);
        return command;
    }

    /**
     * executeCommand: runs a typed line such as "/name arg". Gives 1 when a client command ran, 0
     * when the line is not one of them (it would go to the server) or the command failed.
     */
    public int func_71556_a(ICommandSender sender, String message) {
        String[] words = (message.startsWith("/") ? message.substring(1) : message).trim().split(" +");
        CommandBase command = this.commands.get(words[0]);
        if (command == null) {
            return 0;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            if (!command.func_184882_a(null, sender)) {
                throw new CommandException("commands.generic.permission");
            }
            command.func_184881_a(null, sender, args);
            return 1;
        } catch (CommandException e) {
            var error = new TextComponentTranslation(e.getMessage(), e.func_74844_a());
            error.func_150256_b().func_150238_a(TextFormatting.RED);
            sender.func_145747_a(error);
            // A failed command gives 0 here, the same as an unknown one; Forge's handler gives -1
            // for it and also posts a CommandEvent before running a command.
            return 0;
        }
    }

    /** getTabCompletions: the completions of a partly typed line, as the chat screen asks for them */
    public List<String> func_180524_a(ICommandSender sender, String message, BlockPos pos) {
        String[] words = (message.startsWith("/") ? message.substring(1) : message).split(" ", -1);
        CommandBase command = this.commands.get(words[0]);
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.func_184883_a(null, sender, Arrays.copyOfRange(words, 1, words.length), pos);
    }
}
