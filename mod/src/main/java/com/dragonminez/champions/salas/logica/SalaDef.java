/*
 * Holds one room's settings as public mutable fields with defaults, plus derived views such as
 * solo mode, player limit, reconnection milliseconds and marker lookup. normalizar is run after
 * the fields are filled: it trims and lower-cases the string choices and falls back to defaults
 * for unknown values. It also clamps the numbers to fixed ranges and reshapes every point to five
 * finite numbers. copia returns a copy whose maps and point arrays are independent of the
 * original, and mente and arena build preset rooms for the two stages.
 */
package com.dragonminez.champions.salas.logica;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SalaDef {

	public static final String MENTE = "mente";
	public static final String ARENA = "arena";
	public static final String SOLO = "solo";
	public static final String GRUPO = "grupo";
	public static final String SEM_VAGA_MUNDO = "mundo";
	public static final String SEM_VAGA_RECUSAR = "recusar";

	public boolean ativa = true;
	public String nome = "";
	public String palco = ARENA;

	public String modelo = "";

	public String schematic = "";

	public String modo = GRUPO;

	public int maxJogadores = 4;

	public Map<String, String> marcadores = new LinkedHashMap<>();

	/**
	 * After normalizar every array here has exactly five values, with missing trailing values
	 * filled by zero.
	 */
	public Map<String, double[]> pontos = new LinkedHashMap<>();

	public double reconexaoS = 90;

	public double saidaS = 1.5;

	public String semVaga = SEM_VAGA_MUNDO;

	public double preparoMaxS = 45;

	public double duracaoMaxS = 1800;

	public boolean pvp = false;

	public boolean koSemMorte = false;

	public boolean protecao = true;

	public boolean conter = true;

	public String visual = "";

	public boolean mente() { return MENTE.equals(palco); }

	public boolean solo() { return mente() || SOLO.equals(modo); }

	/**
	 * The mind stage forces solo, so limite is 1 even when maxJogadores is 4.
	 */
	public int limite() { return solo() ? 1 : maxJogadores; }

	public String modeloOu(String padrao) {
		return modelo != null && !modelo.isBlank() ? modelo : padrao;
	}

	public long reconexaoMs() {
		// Rounded seconds to milliseconds, e.g. 1.5 s gives 1500; mind rooms always give 0.
		return mente() ? 0L : Math.round(reconexaoS * 1000.0);
	}

	public String real(String marcador) {
		if (marcador == null) return "";
		String nome = marcadores == null ? null : marcadores.get(marcador);
		// Unmapped or blank-mapped markers return unchanged; in an arena preset "jogador" resolves
		// to "entrada.a.1".
		return nome == null || nome.isBlank() ? marcador : nome;
	}

	public SalaDef normalizar(String idPadrao) {
		if (nome == null || nome.isBlank()) nome = idPadrao;
		palco = palco == null ? ARENA : palco.trim().toLowerCase(Locale.ROOT);
		if (!MENTE.equals(palco) && !ARENA.equals(palco)) palco = ARENA;
		modelo = modelo == null ? "" : modelo.trim().toLowerCase(Locale.ROOT);
		schematic = schematic == null ? "" : schematic.trim();
		modo = modo == null ? GRUPO : modo.trim().toLowerCase(Locale.ROOT);
		if (!SOLO.equals(modo) && !GRUPO.equals(modo)) modo = GRUPO;
		// The mind stage overrides any configured mode, so a mind room with modo "grupo" becomes
		// solo.
		if (mente()) modo = SOLO;
		// Clamped to 1..16, e.g. 0 becomes 1 and 20 becomes 16.
		maxJogadores = Math.max(1, Math.min(16, maxJogadores));
		if (marcadores == null) marcadores = new LinkedHashMap<>();
		Map<String, double[]> limpos = new LinkedHashMap<>();
		if (pontos != null) {
			for (Map.Entry<String, double[]> ponto : pontos.entrySet()) {
				double[] valores = ponto.getValue();
				// A null key, a null array or fewer than three values drops the point entirely.
				if (ponto.getKey() == null || valores == null || valores.length < 3) continue;
				boolean ok = true;
				for (double numero : valores) {
					if (!Double.isFinite(numero)) {
						ok = false;
						break;
					}
				}
				if (!ok) continue;
				double[] formato5 = new double[5];
				// Pads with zeros or truncates: {1, 2, 3} becomes {1, 2, 3, 0, 0}, and a
				// seven-value array keeps its first five.
				System.arraycopy(valores, 0, formato5, 0, Math.min(5, valores.length));
				limpos.put(ponto.getKey(), formato5);
			}
		}
		pontos = limpos;
		// NaN or infinity falls back to the default before clamping, so NaN becomes 90 and 5000
		// becomes 3600.
		reconexaoS = finito(reconexaoS, 90, 0, 3600);
		if (mente()) reconexaoS = 0;
		saidaS = finito(saidaS, 1.5, 0, 120);
		preparoMaxS = finito(preparoMaxS, 45, 5, 600);
		duracaoMaxS = finito(duracaoMaxS, 1800, 30, 21600);
		// Only "recusar" in any case selects refusal; null, blank or any other text gives mundo.
		semVaga = SEM_VAGA_RECUSAR.equalsIgnoreCase(semVaga == null ? "" : semVaga.trim())
				? SEM_VAGA_RECUSAR : SEM_VAGA_MUNDO;
		visual = visual == null ? "" : visual.trim();
		return this;
	}

	private static double finito(double valor, double padrao, double minimo, double maximo) {
		if (!Double.isFinite(valor)) valor = padrao;
		return Math.max(minimo, Math.min(maximo, valor));
	}

	public SalaDef copia() {
		SalaDef copia = new SalaDef();
		copia.ativa = ativa;
		copia.nome = nome;
		copia.palco = palco;
		copia.modelo = modelo;
		copia.schematic = schematic;
		copia.modo = modo;
		copia.maxJogadores = maxJogadores;
		// Fresh maps and cloned point arrays keep later edits to the copy from reaching the
		// original.
		copia.marcadores = new LinkedHashMap<>(marcadores == null ? Map.of() : marcadores);
		copia.pontos = new LinkedHashMap<>();
		if (pontos != null) {
			for (Map.Entry<String, double[]> ponto : pontos.entrySet()) {
				copia.pontos.put(ponto.getKey(),
						ponto.getValue() == null ? null : ponto.getValue().clone());
			}
		}
		copia.reconexaoS = reconexaoS;
		copia.saidaS = saidaS;
		copia.semVaga = semVaga;
		copia.preparoMaxS = preparoMaxS;
		copia.duracaoMaxS = duracaoMaxS;
		copia.pvp = pvp;
		copia.koSemMorte = koSemMorte;
		copia.protecao = protecao;
		copia.conter = conter;
		copia.visual = visual;
		return copia;
	}

	/**
	 * Presets are not passed through normalizar; their values already sit inside the ranges it
	 * enforces.
	 */
	static SalaDef mente(String nome, String visual) {
		SalaDef sala = new SalaDef();
		sala.nome = nome;
		sala.palco = MENTE;
		sala.modo = SOLO;
		sala.visual = visual;
		sala.saidaS = 1.5;
		sala.pontos.put("jogador", new double[]{-3, 0, 0, -90, 0});
		sala.pontos.put("whis", new double[]{1, 0, 0, 90, 0});
		sala.pontos.put("centro", new double[]{0, 0, 0, 0, 0});
		sala.pontos.put("camera.aberta", new double[]{-11, 7, -9, -50, 25});
		return sala;
	}

	static SalaDef arena(String nome, String modelo, String visual) {
		SalaDef sala = new SalaDef();
		sala.nome = nome;
		sala.palco = ARENA;
		sala.modelo = modelo;
		sala.modo = GRUPO;
		sala.maxJogadores = 4;
		sala.visual = visual;
		sala.marcadores.put("jogador", "entrada.a.1");
		for (int i = 2; i <= 4; i++) sala.marcadores.put("jogador." + i, "entrada.a." + i);
		// real looks up exact keys only, so this entry is found only when "entrada." itself is
		// asked for.
		sala.marcadores.put("entrada.", "entrada.a.");
		return sala;
	}
}
