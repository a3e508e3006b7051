package com.dragonminez.champions.entrada.client.tela;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Traduções da Entrada. Além do idioma atual, carrega o JSON de outro idioma
 * direto do ResourceManager, para mostrar textos num idioma ainda não aplicado.
 */
public final class EntradaTextos {

	private EntradaTextos() {
	}

	public static final String P = "screen.dragonminez.entrada.";
	/** Idioma pedido -> chaves carregadas do JSON dele. */
	private static final Map<String, Map<String, String>> OUTROS = new HashMap<>();

	/** Texto no idioma atual. */
	public static String tr(String chave, Object... args) {
		return Component.m_237110_(P + chave, args).getString();
	}

	/** Texto da chave completa, sem os códigos de formatação. */
	public static String dmz(String chaveCompleta, Object... args) {
		String texto = ChatFormatting.m_126649_(Component.m_237110_(chaveCompleta, args).getString());
		// If stripping the codes yields null, the key itself is shown instead.
		return texto == null ? chaveCompleta : texto;
	}

	public static boolean existe(String chaveCompleta) {
		return I18n.m_118936_(chaveCompleta);
	}

	/** Cor ARGB do primeiro código § do texto traduzido; sem ele, o padrão. */
	public static int corDe(String chaveCompleta, int padrao) {
		String texto = Component.m_237115_(chaveCompleta).getString();
		int i = texto.indexOf('\u00a7');
		// A trailing § with no code character after it is ignored, and the default is used.
		if (i >= 0 && i + 1 < texto.length()) {
			ChatFormatting fmt = ChatFormatting.m_126645_(texto.charAt(i + 1));
			if (fmt != null && fmt.m_126665_() != null) {
				// The formatting colour carries no alpha, so it is forced opaque. For example,
				// 0x00AA00 becomes 0xFF00AA00.
				return 0xFF000000 | fmt.m_126665_();
			}
		}
		return padrao;
	}

	/** Texto no idioma pedido; sem a chave nele, cai no idioma atual. */
	public static String em(String idioma, String chave) {
		// Each language is read once and kept in OUTROS until esquecer runs. A missing or
		// unreadable file leaves an empty map cached, so every key then falls back to tr until the
		// cache is cleared.
		Map<String, String> mapa = OUTROS.computeIfAbsent(idioma, EntradaTextos::carregar);
		String v = mapa.get(P + chave);
		// The raw JSON text is returned without argument formatting, so an escaped "%%" has to be
		// turned into "%" here. For example, "50%%" shows as "50%".
		return v != null ? v.replace("%%", "%") : tr(chave);
	}

	private static Map<String, String> carregar(String idioma) {
		Map<String, String> out = new HashMap<>();
		try {
			// Every resource found for the path is read in order. A later pack's value for the
			// same key replaces an earlier one.
			for (Resource recurso : Minecraft.m_91087_().m_91098_()
				.m_213829_(new ResourceLocation("dragonminez", "lang/" + idioma + ".json"))) {
				// A resource whose JSON fails to parse is skipped; the other resources still load.
				try (InputStreamReader leitor = new InputStreamReader(
					recurso.m_215507_(), StandardCharsets.UTF_8)) {
					JsonObject json = JsonParser.parseReader(leitor).getAsJsonObject();
					for (Map.Entry<String, JsonElement> entrada : json.entrySet()) {
						// Only keys under prefix P are kept, so other keys in the same language
						// file are never stored.
						if (entrada.getKey().startsWith(P)) {
							out.put(entrada.getKey(), entrada.getValue().getAsString());
						}
					}
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}
		return out;
	}

	/** Descarta os idiomas já carregados. */
	public static void esquecer() {
		OUTROS.clear();
	}
}
