/*
 * Holds an immutable colour and shape palette for the silhouette aura, either plain or backed by
 * divine data. The constructors normalise every input: colours are padded to four entries, the
 * numeric groups are split into named fields with per-entry defaults, the spark count is clamped
 * and the shape name is normalised. divina maps divine data onto the plain slots. mistura blends
 * two palettes into a new one, and the inputs are never changed.
 */
package com.dragonminez.champions.client.aura.silhueta;

import java.util.Locale;

import javax.annotation.Nullable;

public final class AuraSilhuetaPaleta {
	public static final String ENVELOPE = "envelope";
	public static final String PONTA = "ponta";
	public static final String COLUNA = "coluna";
	public static final String TIPO_SILHUETA = "silhueta";
	public static final String TIPO_DIVINA = "divina";

	public final String id;
	public final float[] fundo;
	public final float[] meio;
	public final float[] nucleo;
	public final float[] contorno;
	public final float[] aro;
	public final float[] vasto;
	public final float[] franja;
	public final float alcance;
	public final float largura;
	public final float velocidade;
	public final float estrias;
	public final float celulas;
	public final float instabilidade;
	public final float sobre;
	public final float campoLargura;
	public final float campoAltura;
	public final float calor;
	public final float brilhoCorpo;
	public final float cabelo;
	public final float motas;
	public final float poca;
	public final float[] faisca;
	public final int faiscas;
	public final String formato;
	public final String tipo;
	@Nullable public final AuraSilhuetaDivina divina;

	/**
	 * This public constructor passes null for the divine data, so it always yields a non-divine
	 * palette whose tipo is TIPO_SILHUETA.
	 */
	public AuraSilhuetaPaleta(String id, float[] fundo, float[] meio, float[] nucleo,
							float[] contorno, float[] aro, float[] vasto, float[] franja,
							float[] alcance, float[] estrias, float[] campo,
							float calor, float brilhoCorpo, float cabelo,
							float motas, float poca, float[] faisca, int faiscas,
							String formato) {
		this(id, fundo, meio, nucleo, contorno, aro, vasto, franja, alcance, estrias, campo,
			calor, brilhoCorpo, cabelo, motas, poca, faisca, faiscas, formato, null);
	}

	private AuraSilhuetaPaleta(String id, float[] fundo, float[] meio, float[] nucleo,
							float[] contorno, float[] aro, float[] vasto, float[] franja,
							float[] alcance, float[] estrias, float[] campo,
							float calor, float brilhoCorpo, float cabelo,
							float motas, float poca, float[] faisca, int faiscas,
							String formato, @Nullable AuraSilhuetaDivina divina) {
		this.id = id;
		// Each colour goes through quatro, so every colour field has exactly four entries, and
		// missing or non-finite entries become 1. For example, {0.2, NaN} becomes {0.2, 1, 1, 1}.
		this.fundo = quatro(fundo);
		this.meio = quatro(meio);
		this.nucleo = quatro(nucleo);
		this.contorno = quatro(contorno);
		this.aro = quatro(aro);
		this.vasto = quatro(vasto);
		this.franja = quatro(franja);
		// The flame, style and field arrays fall back to their defaults one entry at a time, and
		// entries past the expected size are ignored. For example, alcance {0.5} alone keeps
		// largura at 0.21 and velocidade at 0.55.
		float[] chama = ajustar(alcance, 3, new float[]{0.34f, 0.21f, 0.55f});
		float[] estilo = ajustar(estrias, 4, new float[]{1f, 0.6f, 0.2f, 0.5f});
		float[] area = ajustar(campo, 2, new float[]{0.75f, 0.62f});
		this.alcance = chama[0];
		this.largura = chama[1];
		this.velocidade = chama[2];
		this.estrias = estilo[0];
		this.celulas = estilo[1];
		this.instabilidade = estilo[2];
		this.sobre = estilo[3];
		this.campoLargura = area[0];
		this.campoAltura = area[1];
		this.calor = calor;
		this.brilhoCorpo = brilhoCorpo;
		this.cabelo = cabelo;
		this.motas = motas;
		this.poca = poca;
		// Only the first three spark entries are copied, and a null or shorter array gives white.
		this.faisca = faisca != null && faisca.length >= 3
			? new float[]{faisca[0], faisca[1], faisca[2]} : new float[]{1f, 1f, 1f};
		// The spark count is clamped to 0..96, so 200 becomes 96 and -3 becomes 0.
		this.faiscas = Math.max(0, Math.min(96, faiscas));
		this.formato = normalizarFormato(formato, ENVELOPE);
		this.divina = divina;
		// tipo depends only on whether divine data is present, so it always agrees with ehDivina.
		this.tipo = divina != null ? TIPO_DIVINA : TIPO_SILHUETA;
	}

	/**
	 * The second rampa row with zero alpha fills both fundo and meio, and the first row becomes
	 * nucleo. brilho with zero alpha fills vasto and franja, and lingua supplies alcance, largura
	 * and velocidade. Stripes and motas are zero, and a null formato falls back to ENVELOPE inside
	 * the constructor.
	 */
	public static AuraSilhuetaPaleta divina(String id, AuraSilhuetaDivina divina, @Nullable String formato) {
		float[] meio = new float[]{divina.rampa[1][0], divina.rampa[1][1], divina.rampa[1][2], 0f};
		float[] vasto = new float[]{divina.brilho[0], divina.brilho[1], divina.brilho[2], 0f};
		return new AuraSilhuetaPaleta(id, meio, meio, divina.rampa[0], divina.contorno, divina.aro, vasto, vasto,
			new float[]{divina.lingua[0], divina.lingua[1], divina.lingua[2]},
			new float[]{0f, 0f, 0f, 0f}, divina.campo, divina.calor, divina.brilhoCorpo,
			divina.cabelo, 0f, divina.poca, divina.faisca, divina.faiscas, formato, divina);
	}

	public boolean ehDivina() {
		return this.divina != null;
	}

	/**
	 * Matching uses the trimmed, lower-case text, so "Pillar" or "column" give COLUNA and "pointy"
	 * gives PONTA. Only null or blank input returns padrao, and any other unknown text yields
	 * ENVELOPE, not padrao.
	 */
	public static String normalizarFormato(@Nullable String formato, String padrao) {
		if (formato == null || formato.isBlank()) return padrao;
		String id = formato.trim().toLowerCase(Locale.ROOT);
		if (id.equals(COLUNA) || id.startsWith("colum") || id.startsWith("pillar")) return COLUNA;
		if (id.equals(PONTA) || id.startsWith("point")) return PONTA;
		return ENVELOPE;
	}

	private static float[] quatro(float[] valores) {
		float[] resultado = new float[]{1f, 1f, 1f, 1f};
		if (valores != null) for (int i = 0; i < Math.min(4, valores.length); i++) {
			resultado[i] = Float.isFinite(valores[i]) ? valores[i] : resultado[i];
		}
		return resultado;
	}

	private static float[] ajustar(float[] valores, int tamanho, float[] padrao) {
		float[] resultado = padrao.clone();
		if (valores != null) for (int i = 0; i < Math.min(tamanho, valores.length); i++) {
			if (Float.isFinite(valores[i])) resultado[i] = valores[i];
		}
		return resultado;
	}

	/**
	 * The endpoints themselves are returned when t is at or below 0 or at or above 1. A divine
	 * palette and a non-divine one are never blended: the result snaps to the nearer side and
	 * switches at t = 0.5. Two divine palettes blend their divine data and are rebuilt through
	 * divina. The result always takes id and formato from destino.
	 */
	public static AuraSilhuetaPaleta mistura(AuraSilhuetaPaleta origem, AuraSilhuetaPaleta destino, float t) {
		if (t <= 0f) return origem;
		if (t >= 1f) return destino;
		if (origem.ehDivina() != destino.ehDivina()) return t < 0.5f ? origem : destino;
		if (origem.ehDivina()) return divina(destino.id,
			AuraSilhuetaDivina.mistura(origem.divina, destino.divina, t), destino.formato);
		// Every number is interpolated, and the spark count is rounded. For example, 10 to 20 at t
		// = 0.25 gives 12.5, which rounds to 13.
		return new AuraSilhuetaPaleta(destino.id, mix(origem.fundo, destino.fundo, t),
			mix(origem.meio, destino.meio, t), mix(origem.nucleo, destino.nucleo, t),
			mix(origem.contorno, destino.contorno, t), mix(origem.aro, destino.aro, t),
			mix(origem.vasto, destino.vasto, t), mix(origem.franja, destino.franja, t),
			new float[]{lerp(origem.alcance, destino.alcance, t), lerp(origem.largura, destino.largura, t),
				lerp(origem.velocidade, destino.velocidade, t)},
			new float[]{lerp(origem.estrias, destino.estrias, t), lerp(origem.celulas, destino.celulas, t),
				lerp(origem.instabilidade, destino.instabilidade, t),
				lerp(origem.sobre, destino.sobre, t)},
			new float[]{lerp(origem.campoLargura, destino.campoLargura, t),
				lerp(origem.campoAltura, destino.campoAltura, t)},
			lerp(origem.calor, destino.calor, t),
			lerp(origem.brilhoCorpo, destino.brilhoCorpo, t),
			lerp(origem.cabelo, destino.cabelo, t), lerp(origem.motas, destino.motas, t),
			lerp(origem.poca, destino.poca, t), mix(origem.faisca, destino.faisca, t),
			Math.round(lerp(origem.faiscas, destino.faiscas, t)), destino.formato);
	}

	private static float lerp(float inicio, float fim, float t) { return inicio + (fim - inicio) * t; }

	private static float[] mix(float[] inicio, float[] fim, float t) {
		// The result has the length of the shorter input. Palette colours always have four entries
		// and faisca three, so the lengths match in mistura.
		float[] resultado = new float[Math.min(inicio.length, fim.length)];
		for (int i = 0; i < resultado.length; i++) resultado[i] = lerp(inicio[i], fim[i], t);
		return resultado;
	}
}
