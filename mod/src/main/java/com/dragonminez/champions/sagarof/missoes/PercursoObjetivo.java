/*
 * Holds the parameters of a timed ring-of-markers objective: marker count, ring and marker radii,
 * time limit, fall distance, fallback, style and clock rule. The constructor clamps every number
 * into a fixed range. deJson reads each key leniently, falling back to a default on any missing or
 * malformed value. escrever writes the values back and leaves out style and clock when they hold
 * their defaults; deJson restores those defaults, so a written object reads back with the same
 * settings. The style only chooses which translation keys chaveTexto and chaveObjetivo return.
 */
package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.common.quest.QuestObjective;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * O objetivo Percurso: marcos num anel, contra o relógio.
 *
 * <p><b>Estilos.</b> {@link #VOLTA} (padrão) ou {@link #RASTRO}; o estilo escolhe as chaves de
 * texto e do objetivo.
 *
 * <p><b>Relógio.</b> Em regra o tempo corre desde o primeiro marco. Com
 * {@code "relogio":"inicio"} ele corre desde o início.
 */
public final class PercursoObjetivo extends QuestObjective {

	public static final Set<String> CHAVES = Set.of("type", "marcos", "required", "raioVolta", "raioMarco",
			"tempoS", "queda", "fallback", "estilo", "relogio");

	public static final String VOLTA = "volta";
	public static final String RASTRO = "rastro";

	/** {@code "relogio":"inicio"} no JSON da missão liga o relógio desde o início, não no primeiro marco. */
	public static final String RELOGIO = "relogio";
	public static final String RELOGIO_INICIO = "inicio";

	private final int marcos;
	private final double raioVolta;
	private final double raioMarco;
	private final int tempoS;
	private final double queda;
	private final String fallback;
	private final String estilo;
	/**
	 * Starts true, so the clock waits for the first marker. Only deJson can turn it off, and only
	 * when "relogio" is exactly "inicio".
	 */
	private boolean relogioNoPrimeiro = true;

	public PercursoObjetivo(int marcos, double raioVolta, double raioMarco, int tempoS, double queda,
							String fallback) {
		this(marcos, raioVolta, raioMarco, tempoS, queda, fallback, VOLTA);
	}

	public PercursoObjetivo(int marcos, double raioVolta, double raioMarco, int tempoS, double queda,
							String fallback, String estilo) {
		// The count given to QuestObjective uses the same 1..64 clamp as the marcos field, so both
		// always agree: 100 becomes 64 and 0 becomes 1.
		super(ObjectiveType.PERCURSO, Math.max(1, Math.min(64, marcos)));
		this.marcos = Math.max(1, Math.min(64, marcos));
		// NaN/infinito caem no padrão, a faixa segura o resto
		this.raioVolta = faixa(raioVolta, 4.0, 512.0, 40.0);
		this.raioMarco = faixa(raioMarco, 1.0, 32.0, 4.0);
		// Clamps to 10..3600 seconds, so 5 becomes 10.
		this.tempoS = Math.max(10, Math.min(3600, tempoS));
		this.queda = faixa(queda, 2.0, 256.0, 12.0);
		this.fallback = fallback == null || fallback.isBlank()
				? "complete" : fallback.trim();
		// Any value other than exactly "rastro" becomes VOLTA, including null and "Rastro".
		this.estilo = RASTRO.equals(estilo) ? RASTRO : VOLTA;
	}

	private static double faixa(double valor, double min, double max, double padrao) {
		return Double.isFinite(valor) ? Math.max(min, Math.min(max, valor)) : padrao;
	}

	public static PercursoObjetivo deJson(JsonObject json) {
		// "marcos" wins over "required". When neither key can be read, the count is 8.
		PercursoObjetivo p = new PercursoObjetivo(
				inteiro(json, "marcos", inteiro(json, "required", 8)),
				real(json, "raioVolta", 40.0),
				real(json, "raioMarco", 4.0),
				inteiro(json, "tempoS", 150),
				real(json, "queda", 12.0),
				texto(json, "fallback"),
				texto(json, "estilo"));
		p.relogioNoPrimeiro = !RELOGIO_INICIO.equals(texto(json, RELOGIO));
		return p;
	}

	public void escrever(JsonObject json) {
		json.addProperty("marcos", marcos);
		json.addProperty("raioVolta", raioVolta);
		json.addProperty("raioMarco", raioMarco);
		json.addProperty("tempoS", tempoS);
		json.addProperty("queda", queda);
		json.addProperty("fallback", fallback);
		// Style and clock are written only when they differ from their defaults, which keeps the
		// default JSON shorter.
		if (rastro()) {
			json.addProperty("estilo", estilo);
		}
		if (!relogioNoPrimeiro) {
			json.addProperty(RELOGIO, RELOGIO_INICIO);
		}
	}

	private static String texto(JsonObject json, String chave) {
		try {
			return json != null && json.has(chave) && json.get(chave).isJsonPrimitive()
					? json.get(chave).getAsString() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Returns the default for a null object, a missing key, a non-primitive value, or text that
	 * fails to parse as an int; the parse error is caught here. CenaObjetivo calls it too.
	 */
	static int inteiro(JsonObject json, String chave, int padrao) {
		try {
			return json != null && json.has(chave) && json.get(chave).isJsonPrimitive()
					? json.get(chave).getAsInt() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	static double real(JsonObject json, String chave, double padrao) {
		try {
			return json != null && json.has(chave) && json.get(chave).isJsonPrimitive()
					? json.get(chave).getAsDouble() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	@Override
	public boolean checkProgress(Object... context) {
		return false;
	}

	public int getMarcos() {
		return marcos;
	}

	public double getRaioVolta() {
		return raioVolta;
	}

	public double getRaioMarco() {
		return raioMarco;
	}

	public int getTempoS() {
		return tempoS;
	}

	public double getQueda() {
		return queda;
	}

	public String getFallback() {
		return fallback;
	}

	public String getEstilo() {
		return estilo;
	}

	public boolean relogioNoPrimeiro() {
		return relogioNoPrimeiro;
	}

	public boolean rastro() {
		return RASTRO.equals(estilo);
	}

	/** Chave de texto conforme o estilo. */
	public String chaveTexto(String sufixo) {
		// With sufixo "x", the VOLTA style gives "dmz_saga_rof.percurso.x" and RASTRO gives
		// "dmz_saga_rof.rastro.x".
		return "dmz_saga_rof." + (rastro() ? "rastro." : "percurso.") + sufixo;
	}

	/** Chave do texto do objetivo conforme o estilo. */
	public String chaveObjetivo() {
		return rastro() ? "dmz.quest.rastro.obj" : "dmz.quest.percurso.obj";
	}
}
