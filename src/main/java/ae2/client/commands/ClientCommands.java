/*
 * Registers a single client-side `ae2client` command that takes exactly one argument and runs it
 * locally. `reload_screens` reloads GUI styles, but only when `Platform.isDev()` holds.
 * `highlight_gui_areas` flips the debug-overlay flag in `AEConfig` and tells the sender the new
 * state, but only when debug tools are enabled. Tab completion builds its candidate list from the
 * two name lists.
 */
package ae2.client.commands;

import ae2.client.gui.style.GuiStyleReloader;
import ae2.core.AEConfig;
import ae2.core.localization.PlayerMessages;
import ae2.util.Platform;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ClientCommandHandler;

import org.jetbrains.annotations.NotNull;

/**
 * This handler handles registration of client-side commands.
 */
public final class ClientCommands {

    /**
     * Completion uses these lists, but execution compares its own string literals, so a renamed
     * action must be changed in both places.
     */
    private static final List<String> DEBUG_COMMANDS = ObjectLists.singleton("highlight_gui_areas");
    private static final List<String> RELOAD_COMMANDS = ObjectLists.singleton("reload_screens");

    private ClientCommands() {
    }

    public static void register() {
        // The command object keeps no state of its own, so one instance serves every invocation.
        ClientCommandHandler.instance.func_71560_a(new AE2ClientCommand());
    }

    private static final class AE2ClientCommand extends CommandBase {
        @NotNull
        @Override
        public String func_71517_b() {
            return "ae2client";
        }

        @NotNull
        @Override
        public String func_71518_a(@NotNull ICommandSender sender) {
            // The same value is passed to every `WrongUsageException` thrown below.
            return "commands.ae2client.usage";
        }

        @Override
        public int func_82362_a() {
            return 0;
        }

        @Override
        public boolean func_184882_a(@NotNull MinecraftServer server, @NotNull ICommandSender sender) {
            // Returns true for any server and sender, so nothing is gated here; each action is
            // gated inside `func_184881_a` instead.
            return true;
        }

        @Override
        public void func_184881_a(@NotNull MinecraftServer server, @NotNull ICommandSender sender, String[] args) throws CommandException {
            // Zero arguments, or extras such as `reload_screens now`, fail before any action is
            // looked at.
            if (args.length != 1) {
                throw new WrongUsageException(this.func_71518_a(sender));
            }

            // `Locale.ROOT` keeps the lowercasing the same in every locale, so `RELOAD_SCREENS`
            // matches under a Turkish locale too.
            var action = args[0].toLowerCase(Locale.ROOT);
            // A matching name whose gate is false falls through to the final else, so a disabled
            // action gives the same usage error as an unknown one.
            if ("reload_screens".equals(action) && Platform.isDev()) {
                GuiStyleReloader.reloadAll(sender);
            } else if ("highlight_gui_areas".equals(action) && AEConfig.instance().isDebugToolsEnabled()) {
                // Client command not passed up to server, do locally
                boolean enabled = !AEConfig.instance().isShowDebugGuiOverlays();
                AEConfig.instance().setShowDebugGuiOverlays(enabled);
                // The message follows the new value: overlays off, so `enabled` is true, the flag
                // is set true, and `GuiOverlaysEnabled` is sent.
                sender.func_145747_a((enabled ? PlayerMessages.GuiOverlaysEnabled : PlayerMessages.GuiOverlaysDisabled).text());
            } else {
                throw new WrongUsageException(this.func_71518_a(sender));
            }
        }

        @NotNull
        @Override
        public List<String> func_184883_a(@NotNull MinecraftServer server, @NotNull ICommandSender sender, String[] args, BlockPos targetPos) {
            if (args.length != 1) {
                return Collections.emptyList();
            }
            // Copied into a mutable list because `addAll` is not supported on the singleton list
            // itself.
            List<String> commands = new ObjectArrayList<>(RELOAD_COMMANDS);
            if (AEConfig.instance().isDebugToolsEnabled()) {
                commands.addAll(DEBUG_COMMANDS);
            }
            return func_175762_a(args, commands);
        }
    }
}
