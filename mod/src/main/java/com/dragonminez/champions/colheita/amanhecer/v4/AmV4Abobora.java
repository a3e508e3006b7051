package com.dragonminez.champions.colheita.amanhecer.v4;

import com.google.gson.JsonObject;

/**
 * A ponte v4 sobre a abobora: acesso a configuracao, chave de ativacao,
 * estado em JSON e linha de status.
 */
public final class AmV4Abobora {
	static final String P = "dragonminez.champions.amanhecer.v4.abobora";

	private AmV4Abobora() { }

	/**
	 * When the loaded config has no section, an empty one is created and stored in the shared
	 * config. Callers therefore never get null, and later edits land in that shared config.
	 */
	public static AmV4AboboraConfig cfg() {
		AmV4Config c = AmV4Servidor.cfg();
		if (c.abobora == null) c.abobora = new AmV4AboboraConfig();
		return c.abobora;
	}

	/** Vivo: a v4 ligada, a propria chave e a propriedade do sistema que nao a nega. */
	public static boolean ativo() {
		// Only the exact value "false", in any letter case, turns the bridge off through the
		// property. An absent property or any other value leaves it on.
		return AmV4Servidor.ligado()
				&& cfg().ativo
				&& !"false".equalsIgnoreCase(System.getProperty(P, "true"));
	}

	/** Escreve em {@code x} o objeto "abobora" com a chave viva e as fatias. */
	public static void estado(JsonObject x) {
		// A failure is logged at debug and leaves x without "abobora". The object is added only
		// once it is complete.
		try {
			AmV4AboboraConfig c = cfg();
			JsonObject o = new JsonObject();
			o.addProperty("ativo", ativo());
			o.addProperty("palco", c.palco);
			o.addProperty("tex", c.textura);
			o.addProperty("red", c.reduzido);
			o.addProperty("lan", c.lanterna);
			o.addProperty("causa", c.causa);
			x.add("abobora", o);
		} catch (RuntimeException | LinkageError f) {
			AmV4Servidor.LOG.debug("[Amanhecer/v4/abobora] state field failed: {}", f.toString());
		}
	}

	public static String status() {
		AmV4AboboraConfig c = cfg();
		return "abobora " + (ativo() ? "on" : "off")
				+ ": palco=" + c.palco + " textura=" + c.textura
				+ " reduzido=" + c.reduzido + " lanterna=" + c.lanterna
				+ " causa=" + c.causa;
	}
}
