package com.dragonminez.champions.sagarof.lutas.cliente;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * A instrução que o medidor mostra às vezes fala em teclas. Se o JSON do medidor traz
 * {@code "pede"} e o arquivo de traduções conhece a chave correspondente ({@code "X_tecla"}),
 * grava em {@code "pedeTexto"} o texto traduzido com os nomes atuais das teclas. Se não conhece,
 * fica como está. Os nomes vêm dos atalhos e do idioma de quem joga – daí o vínculo cliente.
 */
public final class TeclaMedidor {

	private TeclaMedidor() {
	}

	public static final String SUFIXO = "_tecla";
	public static final String CAMPO = "pedeTexto";

	/** Ordem = a dos argumentos passados à tradução. */
	static final String[] TECLAS = {"key.dragonminez.ki_charge", "key.dragonminez.dash_key",
			"key.dragonminez.block_key", "key.dragonminez.action_key", "key.attack"};

	/**
	 * Changes the medidor object in place. It returns without change when there is no object
	 * "medidor" or it has no "pede". For example, "pede":"carga" is looked up as "carga_tecla".
	 */
	static void porTecla(JsonObject dados) {
		try {
			JsonElement medidor = dados.get("medidor");
			if (medidor == null || !medidor.isJsonObject()
					|| !medidor.getAsJsonObject().has("pede")) {
				return;
			}
			String pede = medidor.getAsJsonObject().get("pede").getAsString() + SUFIXO;
			// sem a chave nas traduções, o medidor fica como está
			if (!I18n.m_118936_(pede)) {
				return;
			}
			// Names are passed in TECLAS order, so the translated text's placeholders follow that
			// order; reordering TECLAS changes which key each placeholder names.
			Object[] nomes = new Object[TECLAS.length];
			for (int i = 0; i < nomes.length; i++) {
				nomes[i] = Component.m_237117_(TECLAS[i]).getString();
			}
			medidor.getAsJsonObject().addProperty(CAMPO, I18n.m_118938_(pede, nomes));
		} catch (RuntimeException ignorado) {
			// falha na tradução nunca barra o medidor
		}
	}
}
