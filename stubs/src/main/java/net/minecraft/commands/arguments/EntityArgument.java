// Stand-in for the game (Minecraft): a command argument naming entities or players by selector, name or UUID.
package net.minecraft.commands.arguments;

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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
	public static final SimpleCommandExceptionType f_91436_ = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
	public static final SimpleCommandExceptionType f_91437_ = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
	public static final SimpleCommandExceptionType f_91438_ = new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
	public static final SimpleCommandExceptionType f_91439_ = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
	public static final SimpleCommandExceptionType f_91440_ = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
	private static final SimpleCommandExceptionType ERROR_OPTIONS = new SimpleCommandExceptionType(new LiteralMessage("Selector options are not supported here"));
	private static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));
	private static final SimpleCommandExceptionType ERROR_INVALID_NAME = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));

	private final boolean single;
	private final boolean playersOnly;

	protected EntityArgument(boolean single, boolean playersOnly) {
		this.single = single;
		this.playersOnly = playersOnly;
	}

	public static EntityArgument m_91449_() {
		return new EntityArgument(true, false);
	}

	public static EntityArgument m_91460_() {
		return new EntityArgument(false, false);
	}

	public static EntityArgument m_91466_() {
		return new EntityArgument(true, true);
	}

	public static EntityArgument player() {
		return m_91466_();
	}

	public static EntityArgument m_91470_() {
		return new EntityArgument(false, true);
	}

	public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
	}

	public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		Collection<? extends Entity> found = m_91467_(context, name);
		if (found.isEmpty()) throw f_91439_.create();
		return found;
	}

	public static Collection<? extends Entity> m_91467_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, EntitySelector.class).m_121160_(context.getSource());
	}

	public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
	}

	public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return m_91474_(context, name);
	}

	public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
		if (found.isEmpty()) throw f_91440_.create();
		return found;
	}

	@Override
	public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		EntitySelector selector;
		if (reader.canRead() && reader.peek() == '@') {
			reader.skip();
			if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
			char c = reader.read();
			switch (c) {
				case 's': selector = new EntitySelector(EntitySelector.Kind.SELF, null, 1, true); break;
				case 'p': selector = new EntitySelector(EntitySelector.Kind.NEAREST_PLAYER, null, 1, false); break;
				case 'r': selector = new EntitySelector(EntitySelector.Kind.RANDOM_PLAYER, null, 1, false); break;
				case 'a': selector = new EntitySelector(EntitySelector.Kind.ALL_PLAYERS, null, Integer.MAX_VALUE, false); break;
				case 'e':
					if (playersOnly) {
						reader.setCursor(start);
						throw f_91438_.createWithContext(reader);
					}
					selector = new EntitySelector(EntitySelector.Kind.ALL_ENTITIES, null, Integer.MAX_VALUE, true);
					break;
				default:
					reader.setCursor(start);
					throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
			}
			if (reader.canRead() && reader.peek() == '[') throw ERROR_OPTIONS.createWithContext(reader);
		} else {
			String text = reader.readString();
			if (text.isEmpty()) throw ERROR_INVALID_NAME.createWithContext(reader);
			boolean uuid;
			try {
				UUID.fromString(text);
				uuid = text.length() > 16;
			} catch (IllegalArgumentException e) {
				uuid = false;
			}
			selector = uuid ? new EntitySelector(EntitySelector.Kind.UUID, text, 1, true) : new EntitySelector(EntitySelector.Kind.NAME, text, 1, false);
		}
		if (single && selector.m_121138_() > 1) {
			reader.setCursor(start);
			throw (playersOnly ? f_91437_ : f_91436_).createWithContext(reader);
		}
		return selector;
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		List<String> options = new ArrayList<>();
		if (context.getSource() instanceof SharedSuggestionProvider provider) options.addAll(provider.m_5982_());
		options.add("@p");
		options.add("@r");
		options.add("@s");
		if (!single) options.add("@a");
		if (!single && !playersOnly) options.add("@e");
		return SharedSuggestionProvider.m_82970_(options, builder);
	}
}
