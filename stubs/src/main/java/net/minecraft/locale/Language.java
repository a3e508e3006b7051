// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Translations by key; a key with no translation reads as itself. */
public class Language {
	public static final String f_177832_ = "en_us";
	private static volatile Language instance = new Language(new HashMap<>());

	private final Map<String, String> storage;

	protected Language() {
		this(new HashMap<>());
	}

	public Language(Map<String, String> storage) {
		this.storage = storage;
	}

	public static Language m_128107_() {
		return instance;
	}

	public static void m_128114_(Language language) {
		instance = language;
	}

	/** Reads a JSON object of key to text and hands each pair to the output. */
	public static void m_128108_(java.io.InputStream in, java.util.function.BiConsumer<String, String> output) {
		com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
		for (Map.Entry<String, com.google.gson.JsonElement> e : json.entrySet()) output.accept(e.getKey(), e.getValue().getAsString());
	}

	public String m_118919_(String key, String fallback) {
		return storage.getOrDefault(key, fallback);
	}

	public String m_6834_(String key) {
		return m_118919_(key, key);
	}

	public boolean m_6722_(String key) {
		return storage.containsKey(key);
	}

	public boolean m_6627_() {
		return false;
	}

	public FormattedCharSequence m_5536_(FormattedText text) {
		return FormattedCharSequence.m_13714_(text.getString(), Style.f_131099_);
	}

	public Map<String, String> getLanguageData() {
		return storage;
	}
}
