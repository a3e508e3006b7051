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

/**
 * Gives no completions here, as listSuggestions is not overridden; the game suggests selectors and
 * online player names.
 */
public class EntityArgument implements ArgumentType<EntitySelector> {
	public static final SimpleCommandExceptionType f_91436_ = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
	public static final SimpleCommandExceptionType f_91437_ = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
	public static final SimpleCommandExceptionType f_91438_ = new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
	public static final SimpleCommandExceptionType f_91439_ = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
	public static final SimpleCommandExceptionType f_91440_ = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
	private static final SimpleCommandExceptionType ERROR_OPTION = new SimpleCommandExceptionType(new LiteralMessage("Unknown or invalid selector option"));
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
			if (reader.canRead() && reader.peek() == '[') selector = options(reader, selector);
		} else {
			String text = reader.readString();
			if (text.isEmpty()) throw ERROR_INVALID_NAME.createWithContext(reader);
			boolean uuid;
			try {
				UUID.fromString(text);
				// A text over 16 characters that is no UUID is kept as a name here; the game
				// refuses it as an invalid name.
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

	/** Reads "[key=value,...]": limit, sort, distance (a range such as "..5" or "2..8"), and type, name or tag (each may be negated with "!"). */
	private static EntitySelector options(StringReader reader, EntitySelector selector) throws CommandSyntaxException {
		reader.skip();
		java.util.function.Predicate<Entity> filter = e -> true;
		double min = 0.0, max = Double.MAX_VALUE;
		String sort = null;
		int limit = 0;
		reader.skipWhitespace();
		while (reader.canRead() && reader.peek() != ']') {
			int at = reader.getCursor();
			String key = reader.readUnquotedString();
			reader.skipWhitespace();
			reader.expect('=');
			reader.skipWhitespace();
			boolean not = reader.canRead() && reader.peek() == '!';
			if (not) reader.skip();
			String text = reader.canRead() && StringReader.isQuotedStringStart(reader.peek()) ? reader.readQuotedString() : readUntilEnd(reader);
			try {
				switch (key) {
					// A repeated limit, sort or distance overrides the earlier one here; the game
					// refuses such an option the second time.
					case "limit" -> limit = Integer.parseInt(text);
					case "sort" -> sort = List.of("nearest", "furthest", "random", "arbitrary").contains(text) ? text : null;
					case "distance" -> {
						int dots = text.indexOf("..");
						min = dots < 0 ? Double.parseDouble(text) : dots == 0 ? 0.0 : Double.parseDouble(text.substring(0, dots));
						max = dots < 0 ? min : dots + 2 == text.length() ? Double.MAX_VALUE : Double.parseDouble(text.substring(dots + 2));
					}
					case "type" -> {
						// Any valid id passes here, even one naming no entity type, and a type tag
						// such as #minecraft:skeletons fails; the game checks the registry and
						// accepts tags.
						String type = new net.minecraft.resources.ResourceLocation(text).toString();
						filter = filter.and(e -> not != type.equals(e.m_20078_()));
					}
					case "name" -> filter = filter.and(e -> not != e.m_7755_().getString().equals(text));
					case "tag" -> filter = filter.and(e -> not != (text.isEmpty() ? e.m_19880_().isEmpty() : e.m_19880_().contains(text)));
					// Keys besides these six, such as x, scores, nbt or gamemode, are refused
					// here; the game accepts them.
					default -> throw new IllegalArgumentException(key);
				}
			} catch (RuntimeException e) {
				reader.setCursor(at);
				throw ERROR_OPTION.createWithContext(reader);
			}
			if (key.equals("limit") && limit < 1 || key.equals("sort") && sort == null || key.equals("distance") && (min < 0.0 || max < min)) {
				reader.setCursor(at);
				throw ERROR_OPTION.createWithContext(reader);
			}
			reader.skipWhitespace();
			if (reader.canRead() && reader.peek() == ',') {
				reader.skip();
				reader.skipWhitespace();
			}
		}
		reader.expect(']');
		return selector.withOptions(filter, min, max, sort, limit);
	}

	private static String readUntilEnd(StringReader reader) {
		int start = reader.getCursor();
		while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
		return reader.getString().substring(start, reader.getCursor());
	}
}
