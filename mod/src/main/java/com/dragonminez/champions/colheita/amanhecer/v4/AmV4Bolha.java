package com.dragonminez.champions.colheita.amanhecer.v4;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * A ponte v4 sobre a bolha: acesso a configuracao, chave de ativacao,
 * estado em JSON e linha de status.
 */
public final class AmV4Bolha {
	static final String P = "dragonminez.champions.amanhecer.v4.bolha";

	private AmV4Bolha() { }

	/**
	 * A missing section is created and stored in the shared config, so this never returns null.
	 */
	public static AmV4BolhaConfig cfg() {
		AmV4Config c = AmV4Servidor.cfg();
		if (c.bolha == null) c.bolha = new AmV4BolhaConfig();
		return c.bolha;
	}

	/** Vivo: a v4 ligada, a propria chave e a propriedade do sistema que nao a nega. */
	public static boolean ativo() {
		// Only "false", in any letter case, disables the bridge through the property. Any other
		// value keeps it on.
		return AmV4Servidor.ligado()
				&& cfg().ativo
				&& !"false".equalsIgnoreCase(System.getProperty(P, "true"));
	}

	/** Marca a chave viva em {@code pecas} (se houver) e escreve em {@code x} o objeto "bolha". */
	public static void estado(JsonObject x, JsonObject pecas) {
		try {
			AmV4BolhaConfig c = cfg();
			// This is written before the object is built. A failure below can leave pecas marked
			// while x lacks "bolha".
			if (pecas != null) pecas.addProperty("bolha", ativo());
			JsonObject o = new JsonObject();
			o.addProperty("res", c.reserva);
			o.addProperty("simp", c.simples);
			o.addProperty("velas", c.velas);
			o.addProperty("ecl", c.eclipse);
			o.addProperty("dens", r3(c.densidade));
			o.addProperty("gu", r3(c.guarda));
			o.addProperty("guLim", r3(c.guardaLimiar));
			o.addProperty("halo", r3(c.halo));
			o.addProperty("exp", r3(c.exposicao));
			o.addProperty("simpMs", r3(c.simplesMs));
			o.addProperty("resp", r3(c.respira));
			x.add("bolha", o);
		} catch (RuntimeException | LinkageError f) {
			AmV4Servidor.LOG.debug("[Amanhecer/v4/bolha] state field failed: {}", f.toString());
		}
	}

	/** Arredonda para tres casas decimais. */
	static double r3(double v) {
		// Example: 0.83333 becomes 0.833. NaN becomes 0.0, since Math.round(NaN) is 0.
		return Math.round(v * 1000.0) / 1000.0;
	}

	public static String status() {
		AmV4BolhaConfig c = cfg();
		// Locale.ROOT keeps a dot as the decimal separator whatever the server locale. %.0f prints
		// simplesMs 34.0 as "34".
		return String.format(Locale.ROOT,
				"bolha %s: reserva=%s simples=%s (auto > %.0f ms) velas=%s eclipse=%s "
						+ "densidade x%.2f guarda %.2f (de %.2f) halo %.2f exposicao %.2f respira %.2f",
				ativo() ? "on" : "off", c.reserva, c.simples, c.simplesMs, c.velas, c.eclipse,
				c.densidade, c.guarda, c.guardaLimiar, c.halo, c.exposicao, c.respira);
	}
}
