// Stand-in for the game (Minecraft): reads NBT written as SNBT text, e.g. {name:"x",count:3b,list:[1,2],ids:[I;1,2]}.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
	private static final SimpleCommandExceptionType ERROR_TRAILING_DATA = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
	private static final SimpleCommandExceptionType ERROR_EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
	private static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
	private static final DynamicCommandExceptionType ERROR_INVALID_ARRAY = new DynamicCommandExceptionType(t -> new LiteralMessage("Invalid array type '" + t + "'"));
	private static final DynamicCommandExceptionType ERROR_MIXED = new DynamicCommandExceptionType(t -> new LiteralMessage("Can't insert " + t + " into a list of another type"));

	private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
	private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
	private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
	private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
	private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
	private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

	private final StringReader reader;

	public TagParser(StringReader reader) {
		this.reader = reader;
	}

	public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
		return new TagParser(new StringReader(text)).m_129373_();
	}

	/** One whole compound; fails on anything after it. */
	CompoundTag m_129373_() throws CommandSyntaxException {
		CompoundTag tag = m_129371_();
		reader.skipWhitespace();
		if (reader.canRead()) throw ERROR_TRAILING_DATA.createWithContext(reader);
		return tag;
	}

	public CompoundTag m_129371_() throws CommandSyntaxException {
		expect('{');
		CompoundTag tag = new CompoundTag();
		reader.skipWhitespace();
		while (reader.canRead() && reader.peek() != '}') {
			int start = reader.getCursor();
			String key = readKey();
			if (key.isEmpty()) {
				reader.setCursor(start);
				throw ERROR_EXPECTED_KEY.createWithContext(reader);
			}
			expect(':');
			tag.m_128365_(key, readValue());
			if (!hasElementSeparator()) break;
			if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
		}
		expect('}');
		return tag;
	}

	private String readKey() throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
		return reader.readString();
	}

	private Tag readValue() throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
		char c = reader.peek();
		if (c == '{') return m_129371_();
		if (c == '[') return readListOrArray();
		return readTypedValue();
	}

	private Tag readTypedValue() throws CommandSyntaxException {
		reader.skipWhitespace();
		int start = reader.getCursor();
		if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.m_129297_(reader.readQuotedString());
		String s = reader.readUnquotedString();
		if (s.isEmpty()) {
			reader.setCursor(start);
			throw ERROR_EXPECTED_VALUE.createWithContext(reader);
		}
		return type(s);
	}

	private Tag type(String s) {
		try {
			if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
			if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
			if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
			if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
			if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
			if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
			if (DOUBLE_NO_SUFFIX.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
			if ("true".equalsIgnoreCase(s)) return ByteTag.m_128273_(true);
			if ("false".equalsIgnoreCase(s)) return ByteTag.m_128273_(false);
		} catch (NumberFormatException ignored) {
			// out of range: kept as text
		}
		return StringTag.m_129297_(s);
	}

	private Tag readListOrArray() throws CommandSyntaxException {
		if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') return readArray();
		expect('[');
		reader.skipWhitespace();
		if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
		ListTag list = new ListTag();
		while (reader.peek() != ']') {
			int start = reader.getCursor();
			Tag value = readValue();
			if (!list.m_7614_(list.size(), value)) {
				reader.setCursor(start);
				// The message names only the value's class; the game's message names both the
				// value's tag type and the list's.
				throw ERROR_MIXED.createWithContext(reader, value.getClass().getSimpleName());
			}
			if (!hasElementSeparator()) break;
			if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
		}
		expect(']');
		return list;
	}

	/**
	 * Any numeric element is accepted here, so [I;1b,2L] and [L;1,2] parse; the game takes only
	 * values of the array's own type (1b for B, 1 for I, 1L for L) and fails on any other.
	 */
	private Tag readArray() throws CommandSyntaxException {
		expect('[');
		int start = reader.getCursor();
		char type = reader.read();
		reader.read();
		reader.skipWhitespace();
		if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
		List<Number> values = new ArrayList<>();
		while (reader.peek() != ']') {
			Tag value = readValue();
			// The cursor stays after the rejected value, where the game moves it back to the
			// value's start.
			if (!(value instanceof NumericTag n)) throw ERROR_MIXED.createWithContext(reader, value.getClass().getSimpleName());
			values.add(n.m_8103_());
			if (!hasElementSeparator()) break;
			if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
		}
		expect(']');
		switch (type) {
			case 'B': return new ByteArrayTag(values);
			case 'I': return new IntArrayTag(values);
			case 'L': return new LongArrayTag(values);
			default:
				reader.setCursor(start);
				throw ERROR_INVALID_ARRAY.createWithContext(reader, String.valueOf(type));
		}
	}

	private boolean hasElementSeparator() {
		reader.skipWhitespace();
		if (reader.canRead() && reader.peek() == ',') {
			reader.skip();
			reader.skipWhitespace();
			return true;
		}
		return false;
	}

	private void expect(char c) throws CommandSyntaxException {
		reader.skipWhitespace();
		reader.expect(c);
	}
}
