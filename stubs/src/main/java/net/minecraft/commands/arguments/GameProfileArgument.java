// Stand-in for the game (Minecraft): a command argument naming players' profiles: a selector, or names of players
// online or once seen by the server.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gives no completions here, as listSuggestions is not overridden; the game suggests the names of
 * players online.
 */
public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
	public static final SimpleCommandExceptionType f_94580_ = new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));

	public static GameProfileArgument m_94584_() {
		return new GameProfileArgument();
	}

	public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, Result.class).m_6474_(context.getSource());
	}

	@Override
	public Result parse(StringReader reader) throws CommandSyntaxException {
		if (reader.canRead() && reader.peek() == '@') {
			EntitySelector selector = EntityArgument.m_91470_().parse(reader);
			return source -> {
				List<GameProfile> profiles = new ArrayList<>();
				for (ServerPlayer p : selector.m_121166_(source)) profiles.add(p.m_36316_());
				if (profiles.isEmpty()) throw EntityArgument.f_91440_.create();
				return profiles;
			};
		}
		int start = reader.getCursor();
		while (reader.canRead() && reader.peek() != ' ') reader.skip();
		String name = reader.getString().substring(start, reader.getCursor());
		return source -> {
			ServerPlayer online = source.m_81377_().m_6846_().m_11255_(name);
			if (online != null) return List.of(online.m_36316_());
			GameProfile known = source.m_81377_().m_129927_().m_10996_(name).orElseThrow(f_94580_::create);
			return List.of(known);
		};
	}

	@FunctionalInterface
	public interface Result {
		Collection<GameProfile> m_6474_(CommandSourceStack source) throws CommandSyntaxException;
	}
}
