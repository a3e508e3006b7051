// Stand-in for Forge's client commands: the client's own command dispatcher (filled by RegisterClientCommandsEvent),
// tried first for each command the player types; what it does not know goes to the server.
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class ClientCommandHandler {

	private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

	private ClientCommandHandler() {
	}

	public static CommandDispatcher<CommandSourceStack> getDispatcher() {
		return DISPATCHER;
	}

	/** The source client commands run as: the client's player, replying in the client's chat. */
	public static ClientCommandSourceStack getSource() {
		return new ClientCommandSourceStack(Minecraft.m_91087_());
	}

	/**
	 * Runs the command (without its "/") if it is a client command: false when its first word names none, so that it
	 * goes to the server; errors are shown in the chat.
	 */
	public static boolean runCommand(String command) {
		ParseResults<CommandSourceStack> parse = DISPATCHER.parse(command, getSource());
		if (parse.getContext().getNodes().isEmpty()) {
			return false;
		}
		try {
			DISPATCHER.execute(parse);
		} catch (CommandSyntaxException e) {
			Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(Component.m_237113_(e.getMessage()).m_130940_(ChatFormatting.RED));
		} catch (RuntimeException e) {
			Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(
					Component.m_237113_("An unexpected error occurred trying to execute that command: " + e).m_130940_(ChatFormatting.RED));
		}
		return true;
	}
}
