package com.dragonminez.champions.divino.visual.solar;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * O bloco solar do JSON da raça, como dado puro: o cliente empurra estes números nos uniformes
 * da silhueta solar.
 *
 * <pre>
 * "solar": {
 *   "programa": "golden" | "laranja",
 *   "cores": { miolo, corpo, meio, ponta, traco, sopro, filete, fagulha } — "#RRGGBB" ou ["#RRGGBB", alfa]
 *   "forma": [4 números], "corte": [...], "ritmo": [...], "momento": [...], "luz": [...], "parte": [...],
 *   "corpo": 1.75
 * }
 * </pre>
 * Cada bloco tem 4 números; os uniformes ({@link #UNIFORMES}) saem na ordem cores, depois blocos.
 * Valores ausentes ou fora da faixa viram {@link #problemas()}.
 */
public final class SolarDef
{
	/**
	 * programa must equal one of these after the merge; anything else makes ler return null.
	 */
	public static final String GOLDEN = "golden";
	public static final String LARANJA = "laranja";

	/** As cores da aura, na ordem do JSON e dos uniformes {@code SolCor0..7}. */
	public static final String[] CORES = {"miolo", "corpo", "meio", "ponta", "traco", "sopro", "filete", "fagulha"};

	private static final String[] BLOCOS = {"forma", "corte", "ritmo", "momento", "luz", "parte"};

	/** Os uniformes, na ordem das cores e depois dos blocos. */
	public static final String[] UNIFORMES = {
		"SolCor0", "SolCor1", "SolCor2", "SolCor3", "SolCor4", "SolCor5", "SolCor6", "SolCor7",
		"SolForma", "SolCorte", "SolRitmo", "SolMomento", "SolLuz", "SolParte"
	};

	/** A faixa válida de cada número de cada bloco. */
	private static final double[][][] FAIXAS = {
		{{0.2, 3}, {0.05, 1.2}, {0, 1.5}, {0.4, 2.0}},   // forma
		{{0, 1}, {0, 2.0}, {0, 1.0}, {0, 1.0}},          // corte
		{{0, 3.0}, {0, 5.0}, {0.8, 8.0}, {0, 0.4}},      // ritmo
		{{0, 1.0}, {0.5, 3.0}, {0.3, 2.0}, {0.5, 2.5}},  // momento
		{{0, 2}, {0, 2}, {0, 2}, {0, 2}},                // luz
		{{0, 2}, {0, 2}, {0, 2}, {0, 2}},                // parte
	};

	public final String programa;
	/** O corpo base, em blocos — a régua da escala. */
	public final float corpo;
	/** [i][0..3] = uniforme i (cores, depois blocos). */
	private final float[][] valores;
	private final List<String> fora;

	private SolarDef(String programa, float corpo, float[][] valores, List<String> fora)
	{
		this.programa = programa;
		this.corpo = corpo;
		this.valores = valores;
		this.fora = fora;
	}

	/**
	 * Lê o bloco {@code solar} do JSON da raça, com a variante ({@code variantes/<nome>/solar})
	 * fundida por cima da base, campo a campo.
	 *
	 * @param variante {@code null} ou vazio: só a base
	 * @return {@code null} sem bloco {@code solar} ou com programa desconhecido
	 */
	@Nullable
	public static SolarDef ler(@Nullable JsonObject raca, @Nullable String variante)
	{
		// A solar key that is not an object is treated the same as a missing one.
		if (raca == null || !raca.has("solar") || !raca.get("solar").isJsonObject()) return null;
		JsonObject solar = raca.getAsJsonObject("solar");
		if (variante != null && !variante.isEmpty())
		{
			JsonObject deltaV = VisualArquivos.obj(VisualArquivos.obj(VisualArquivos.obj(
				raca, "variantes"), variante), "solar");
			if (deltaV.size() > 0) solar = fundir(solar, deltaV);
		}
		String programa = VisualArquivos.texto(solar, "programa", "");
		// The check runs after the merge, so a variant may change the program. graus then rejects
		// ends whose programs differ.
		if (!GOLDEN.equals(programa) && !LARANJA.equals(programa)) return null;

		List<String> fora = new ArrayList<>();
		// [UNIFORME i][valor j] — cores primeiro, depois os blocos.
		float[][] valores = new float[UNIFORMES.length][4];
		// Cor ausente ou inválida fica branca e é anotada nos problemas.
		JsonObject cores = VisualArquivos.obj(solar, "cores");
		for (int i = 0; i < CORES.length; i++)
		{
			var el = cores.get(CORES[i]);
			// The default is opaque white.
			int rgb = 0xFFFFFF;
			float alfa = 1f;
			if (el == null) fora.add("solar.cores." + CORES[i] + " falta");
			else
			{
				try
				{
					// The array form is [hex, alpha]. If only the alpha is missing or bad, the
					// parsed rgb is kept with alpha 1.
					if (el.isJsonArray()) {rgb = Cor.hex(el.getAsJsonArray().get(0).getAsString()); alfa = el.getAsJsonArray().get(1).getAsFloat();}
					else rgb = Cor.hex(el.getAsString());
				}
				catch (RuntimeException corRuim) {fora.add("solar.cores." + CORES[i] + " não é cor: " + el);}
			}
			// Unpacks 0xRRGGBB into 0..1 channels; for example #FF8000 gives 1, 0.502, 0.
			valores[i][0] = ((rgb >> 16) & 0xFF) / 255f;
			valores[i][1] = ((rgb >> 8) & 0xFF) / 255f;
			valores[i][2] = (rgb & 0xFF) / 255f;
			// Alfa limitado a 0..2.
			valores[i][3] = Math.max(0f, Math.min(2f, alfa));
		}

		for (int i = 0; i < BLOCOS.length; i++)
		{
			JsonArray vetor = solar.has(BLOCOS[i]) && solar.get(BLOCOS[i]).isJsonArray()
				? solar.getAsJsonArray(BLOCOS[i]) : null;
			// A wrong length is noted once, but each of the 4 numbers is still read where present
			// or otherwise defaulted.
			if (vetor == null || vetor.size() != 4) fora.add("solar." + BLOCOS[i] + " precisa de 4 números");
			for (int j = 0; j < 4; j++)
			{
				double[] faixa = FAIXAS[i][j];
				double v = faixa[0];
				// Número ausente ou de tipo ruim fica no mínimo da faixa.
				try {if (vetor != null && vetor.size() > j) v = vetor.get(j).getAsDouble();}
				catch (RuntimeException tipoRuim) {fora.add("solar." + BLOCOS[i] + "[" + j + "] não é número: " + vetor.get(j));}
				// The 1e-6 slack keeps values sitting right on a bound from being reported.
				if (v < faixa[0] - 1e-6 || v > faixa[1] + 1e-6)
					fora.add("solar." + BLOCOS[i] + "[" + j + "] = " + v + " (" + faixa[0] + ".." + faixa[1] + ")");
				// Fora da faixa é anotado e depois limitado à faixa.
				valores[CORES.length + i][j] = (float) Math.max(faixa[0], Math.min(faixa[1], v));
			}
		}
		return new SolarDef(programa, (float) VisualArquivos.num(solar, "corpo", 1.75, 0.5, 6),
			valores, List.copyOf(fora));
	}

	/**
	 * Funde o delta sobre uma cópia da base: objeto sobre objeto mescla; o resto substitui.
	 */
	private static JsonObject fundir(JsonObject base, JsonObject delta)
	{
		// The deep copy leaves the base JSON untouched. For example, a delta cores holding only
		// ponta replaces just ponta.
		JsonObject miolo = base.deepCopy();
		for (String chave : delta.keySet())
		{
			JsonElement sobre = delta.get(chave);
			if (sobre.isJsonObject() && miolo.has(chave) && miolo.get(chave).isJsonObject())
				miolo.add(chave, fundir(miolo.getAsJsonObject(chave), sobre.getAsJsonObject()));
			else
				miolo.add(chave, sobre.deepCopy());
		}
		return miolo;
	}

	/**
	 * Interpolação linear campo a campo de a para b em t; programa e corpo ficam os de a, e os
	 * problemas das duas pontas se somam.
	 */
	public static SolarDef mistura(SolarDef a, SolarDef b, float t)
	{
		// At the ends the same instance is returned, with no new arrays.
		if (t <= 0f) return a;
		if (t >= 1f) return b;
		float[][] mio = new float[UNIFORMES.length][4];
		for (int i = 0; i < mio.length; i++)
			for (int j = 0; j < 4; j++)
				mio[i][j] = a.valores[i][j] + (b.valores[i][j] - a.valores[i][j]) * t;
		// Each mix carries the problems of both ends, which is why montar logs only the ends.
		List<String> problemas = new ArrayList<>(a.fora);
		problemas.addAll(b.fora);
		return new SolarDef(a.programa, a.corpo, mio, problemas);
	}

	/**
	 * Os 4 graus: a base, duas misturas (⅓ e ⅔) e a variante {@code lapidada}.
	 *
	 * @return os 4 graus, ou {@code null} se falta uma das pontas ou os programas diferem
	 */
	@Nullable
	public static SolarDef[] graus(@Nullable JsonObject raca)
	{
		SolarDef gota = ler(raca, null);
		SolarDef suspiro = ler(raca, "lapidada");
		if (gota == null || suspiro == null || !gota.programa.equals(suspiro.programa)) return null;
		// The ramp is base, ⅓, ⅔, then the lapidada variant; its length is always 4.
		return new SolarDef[] {gota, mistura(gota, suspiro, 1f / 3f), mistura(gota, suspiro, 2f / 3f), suspiro};
	}

	/** {@code true} = programa laranja; {@code false} = golden. */
	public boolean laranja()
	{
		return LARANJA.equals(programa);
	}

	/** O valor do uniforme {@code i} ({@link #UNIFORMES}) — {@code [x,y,z,w]}. */
	public float[] valor(int i)
	{
		return valores[i];
	}

	/** O segundo número do bloco {@code forma}. */
	public float largura()
	{
		return valores[CORES.length][1];
	}

	/** Problemas da leitura (vazio = nenhum). */
	public List<String> problemas()
	{
		return fora;
	}
}
