// Stand-in for the game (Minecraft): chat text as contents, a style and sibling parts; it reads as a plain string.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.jetbrains.annotations.Nullable;

public interface Component extends com.mojang.brigadier.Message, FormattedText {
	Style m_7383_();

	ComponentContents m_214077_();

	List<Component> m_7360_();

	default Style getStyle() {
		return m_7383_();
	}

	/** The whole text: these contents, then every sibling's text. */
	@Override
	default String getString() {
		StringBuilder sb = new StringBuilder(m_214077_().text());
		for (Component sibling : m_7360_()) sb.append(sibling.getString());
		return sb.toString();
	}

	/** Visits these contents with this style over {@code parent}, then every sibling with that style as its parent. */
	@Override
	default <T> java.util.Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
		Style style = m_7383_().m_131146_(parent);
		java.util.Optional<T> found = consumer.m_7164_(style, m_214077_().text());
		if (found.isPresent()) return found;
		for (Component sibling : m_7360_()) {
			found = sibling.m_7451_(consumer, style);
			if (found.isPresent()) return found;
		}
		return java.util.Optional.empty();
	}

	/** The text as characters in display order, each with its style. */
	default net.minecraft.util.FormattedCharSequence m_7532_() {
		List<net.minecraft.util.FormattedCharSequence> parts = new ArrayList<>();
		m_7451_((style, text) -> {
			parts.add(net.minecraft.util.FormattedCharSequence.m_13714_(text, style));
			return java.util.Optional.empty();
		}, Style.f_131099_);
		// Parts come out in logical order with no bidirectional reordering, unlike the game, which
		// passes the text through the current language's visual ordering.
		return net.minecraft.util.FormattedCharSequence.m_13722_(parts);
	}

	default MutableComponent m_6881_() {
		MutableComponent copy = MutableComponent.m_237204_(m_214077_());
		copy.m_6270_(m_7383_());
		for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
		return copy;
	}

	default MutableComponent copy() {
		return m_6881_();
	}

	static MutableComponent m_237113_(String text) {
		return MutableComponent.m_237204_(new LiteralContents(text));
	}

	static MutableComponent literal(String text) {
		return m_237113_(text);
	}

	static MutableComponent m_237115_(String key) {
		return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0]));
	}

	static MutableComponent translatable(String key) {
		return m_237115_(key);
	}

	static MutableComponent m_237110_(String key, Object... args) {
		return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
	}

	static MutableComponent translatable(String key, Object... args) {
		return m_237110_(key, args);
	}

	static MutableComponent m_264568_(String key, @Nullable String fallback) {
		return MutableComponent.m_237204_(new TranslatableContents(key, fallback, new Object[0]));
	}

	static MutableComponent m_264642_(String key, @Nullable String fallback, Object... args) {
		return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
	}

	static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
		return m_264568_(key, fallback);
	}

	static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
		return m_264642_(key, fallback, args);
	}

	static MutableComponent m_237119_() {
		return MutableComponent.m_237204_(ComponentContents.EMPTY);
	}

	static MutableComponent empty() {
		return m_237119_();
	}

	static MutableComponent m_237117_(String keyName) {
		return MutableComponent.m_237204_(new KeybindContents(keyName));
	}

	/** Text as JSON and back: {"text"|"translate"+"with"|"keybind", "color", "bold", "italic", "underlined", "extra"}. */
	class Serializer {
		private static final Gson GSON = new Gson();

		private Serializer() {
		}

		public static String m_130703_(Component component) {
			return GSON.toJson(toJson(component));
		}

		@Nullable
		public static MutableComponent m_130701_(String json) {
			if (json == null) return null;
			try {
				return fromJson(JsonParser.parseString(json));
			} catch (RuntimeException e) {
				// Malformed JSON gives null in this stub, where the game's deserializer throws a
				// JsonParseException.
				return null;
			}
		}

		private static JsonElement toJson(Component c) {
			JsonObject o = new JsonObject();
			ComponentContents contents = c.m_214077_();
			if (contents instanceof TranslatableContents t) {
				o.addProperty("translate", t.m_237508_());
				if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
				if (t.m_237523_().length > 0) {
					JsonArray with = new JsonArray();
					for (Object a : t.m_237523_()) with.add(a instanceof Component ac ? toJson(ac) : new com.google.gson.JsonPrimitive(String.valueOf(a)));
					o.add("with", with);
				}
			} else if (contents instanceof KeybindContents k) {
				o.addProperty("keybind", k.name());
			} else {
				o.addProperty("text", contents.text());
			}
			// Only the fields read below are written, and the same few are read back; the game's
			// serializer also writes and reads click and hover events, insertion and font.
			Style s = c.m_7383_();
			if (s.color != null) o.addProperty("color", s.color.toString());
			if (s.bold != null) o.addProperty("bold", s.bold);
			if (s.italic != null) o.addProperty("italic", s.italic);
			if (s.underlined != null) o.addProperty("underlined", s.underlined);
			if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
			if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
			if (!c.m_7360_().isEmpty()) {
				JsonArray extra = new JsonArray();
				for (Component sibling : c.m_7360_()) extra.add(toJson(sibling));
				o.add("extra", extra);
			}
			return o;
		}

		private static MutableComponent fromJson(JsonElement e) {
			if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
			if (e.isJsonArray()) {
				// An array becomes an empty component with every element as a sibling, so an empty
				// array gives empty text; the game instead starts from the first element and
				// rejects an empty array.
				MutableComponent all = m_237119_();
				for (JsonElement part : e.getAsJsonArray()) all.m_7220_(fromJson(part));
				return all;
			}
			JsonObject o = e.getAsJsonObject();
			MutableComponent c;
			if (o.has("translate")) {
				List<Object> args = new ArrayList<>();
				if (o.has("with")) for (JsonElement a : o.getAsJsonArray("with")) args.add(fromJson(a));
				String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
				c = m_264642_(o.get("translate").getAsString(), fallback, args.toArray());
			} else if (o.has("keybind")) {
				c = m_237117_(o.get("keybind").getAsString());
			} else {
				c = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
			}
			Style s = Style.EMPTY;
			if (o.has("color")) {
				String color = o.get("color").getAsString();
				if (color.startsWith("#")) {
					s = s.m_178520_(Integer.parseInt(color.substring(1), 16));
				} else {
					net.minecraft.ChatFormatting f = net.minecraft.ChatFormatting.getByName(color);
					if (f != null) s = s.m_131140_(f);
				}
			}
			if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
			if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
			if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
			if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
			if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
			c.m_6270_(s);
			if (o.has("extra")) for (JsonElement part : o.getAsJsonArray("extra")) c.m_7220_(fromJson(part));
			return c;
		}
	}
}
