// Stand-in for the game (Minecraft): reads and writes block states as text: "namespace:block[property=value,...]".
// Block data in braces is refused.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateParser {
	private static final DynamicCommandExceptionType UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> Component.m_237110_("argument.block.id.invalid", id));
	private static final Dynamic2CommandExceptionType UNKNOWN_PROPERTY = new Dynamic2CommandExceptionType((block, name) -> Component.m_237110_("argument.block.property.unknown", block, name));
	private static final Dynamic2CommandExceptionType DUPLICATE_PROPERTY = new Dynamic2CommandExceptionType((name, block) -> Component.m_237110_("argument.block.property.duplicate", name, block));
	private static final DynamicCommandExceptionType INVALID_VALUE = new DynamicCommandExceptionType(text -> Component.m_237110_("argument.block.property.invalid", text));
	private static final SimpleCommandExceptionType UNCLOSED = new SimpleCommandExceptionType(Component.m_237115_("argument.block.property.unclosed"));
	private static final SimpleCommandExceptionType NO_DATA = new SimpleCommandExceptionType(Component.m_237115_("argument.block.tag.disallowed"));

	private BlockStateParser() {
	}

	public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
		StringReader reader = new StringReader(text);
		int start = reader.getCursor();
		while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
		String name = text.substring(start, reader.getCursor());
		ResourceLocation id = ResourceLocation.tryParse(name);
		Optional<Holder.Reference<Block>> block = id == null ? Optional.empty() : blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
		if (block.isEmpty()) {
			reader.setCursor(start);
			throw UNKNOWN_BLOCK.createWithContext(reader, name);
		}
		BlockState state = block.get().m_203334_().m_49966_();
		if (reader.canRead() && reader.peek() == '[') {
			reader.skip();
			Set<String> seen = new HashSet<>();
			reader.skipWhitespace();
			while (reader.canRead() && reader.peek() != ']') {
				int at = reader.getCursor();
				String key = reader.readString();
				Property<?> property = block.get().m_203334_().m_49965_().m_61081_(key);
				if (property == null) {
					reader.setCursor(at);
					throw UNKNOWN_PROPERTY.createWithContext(reader, id.toString(), key);
				}
				if (!seen.add(key)) {
					reader.setCursor(at);
					throw DUPLICATE_PROPERTY.createWithContext(reader, key, id.toString());
				}
				reader.skipWhitespace();
				reader.expect('=');
				reader.skipWhitespace();
				int valueAt = reader.getCursor();
				String value = reader.readString();
				Optional<BlockState> with = withValue(state, property, value);
				if (with.isEmpty()) {
					reader.setCursor(valueAt);
					throw INVALID_VALUE.createWithContext(reader, id + "[" + key + "=" + value + "]");
				}
				state = with.get();
				reader.skipWhitespace();
				if (!reader.canRead()) break;
				if (reader.peek() == ',') {
					reader.skip();
					reader.skipWhitespace();
				} else if (reader.peek() != ']') {
					break;
				}
			}
			if (!reader.canRead() || reader.peek() != ']') throw UNCLOSED.createWithContext(reader);
			reader.skip();
		}
		// Refused even when allowNbt is true; the game then reads the braces as block entity data.
		if (reader.canRead() && reader.peek() == '{') throw NO_DATA.createWithContext(reader);
		if (reader.canRead()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
		// Only the state is kept; the game's result also carries the properties given and any
		// block entity data.
		return new BlockResult(state);
	}

	/** The state as text: the block's id, then its properties in brackets when it has any. */
	public static String m_116769_(BlockState state) {
		StringBuilder out = new StringBuilder(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
		Map<Property<?>, Comparable<?>> values = state.m_61148_();
		if (!values.isEmpty()) {
			out.append('[');
			out.append(values.entrySet().stream().map(e -> e.getKey().m_61708_() + "=" + valueName(e.getKey(), e.getValue())).collect(Collectors.joining(",")));
			out.append(']');
		}
		return out.toString();
	}

	private static boolean isIdChar(char c) {
		return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
	}

	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
		return property.m_6940_((T) value);
	}

	private static <T extends Comparable<T>> Optional<BlockState> withValue(BlockState state, Property<T> property, String value) {
		return property.m_6215_(value).map(v -> state.m_61124_(property, v));
	}

	/** A parsed block state. */
	public record BlockResult(BlockState f_234748_) {
	}
}
