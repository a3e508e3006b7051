package com.dragonminez.champions.mundo.dia;

import com.dragonminez.champions.arquivos.ConfigDoDono;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoServico;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mirrors dia.json via Gson. The field initializers are the defaults for any key the file leaves
 * out.
 */
public final class DiaConfig {

	public static final class Pecas {
		public boolean dia = true;    // a casa (mundo/dia)
		public boolean rito = true;   // as obrigações
		public boolean hoje = true;   // o núcleo compacto
	}

	public static final class Rito {
		public int tarefasPorDia = 3;      // quantas tarefas por dia (0-6)
		public int meritoPorTarefa = 15;   // o prêmio de cumprir uma
		public int tetoSemana = 315;       // o teto de mérito por semana
		public int metaPlaneta = 15;       // meta do planeta
		// caminho -> tarefa -> peso do sorteio
		public Map<String, Map<String, Integer>> pools = padraoPools();
		public boolean planetaPorForca = true;
		public boolean setorPorForca = true;
		public double golpesPorAbate = 60.0;   // golpes que valem um abate
		// planeta -> limite
		public Map<String, Double> limitePorPlaneta = new LinkedHashMap<>();

		private static Map<String, Map<String, Integer>> padraoPools() {
			Map<String, Map<String, Integer>> m = new LinkedHashMap<>();
			m.put("hakaishin", mapa("chefe", 1, "fenda", 1, "fauna", 8, "setor", 10, "diaria", 1));
			m.put("anjo", mapa("suporte", 1, "treino", 1, "fenda", 1, "setor", 10, "diaria", 1));
			m.put("kaioshin", mapa("reparo", 1, "fenda", 1, "fauna", 8, "setor", 10, "diaria", 1));
			return m;
		}

		/**
		 * Reads key/value pairs. A trailing odd element is ignored, and a wrong type throws
		 * ClassCastException.
		 */
		private static Map<String, Integer> mapa(Object... kv) {
			Map<String, Integer> m = new LinkedHashMap<>();
			for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], (Integer) kv[i + 1]);
			return m;
		}
	}

	public static final class Hoje {
		public boolean chip = true;        // o chip compacto do seu caminho
		public boolean toastLote = true;   // avisos em lote
		public int loteSegundos = 3;       // janela do lote, em segundos (1-30)
		public Map<String, String> icones = new LinkedHashMap<>(Map.of(
				"operacao", "mv_operacao",
				"escaramuca", "mv_escaramuca",
				"sentenca", "mv_sentenca",
				"fenda_maior", "mv_fenda_maior"));
	}

	public Pecas pecas = new Pecas();

	// a Casa
	public int horaVirada = 6;                        // hora em que o dia vira (0-23)
	public String sal = "";                           // sal deste servidor
	public List<String> setores = new ArrayList<>();
	public int pontosQuentes = 3;                     // pontos quentes do dia (0-10)
	public List<String> planetas = new ArrayList<>(MapaDoDiaRegras.CORPOS_FIXOS);
	public int planetaSemRepetirDias = 5;             // o mesmo planeta não volta antes destes dias
	public double planetaMultiplicador = 1.5;
	public int universoEntreUltimos = 4;
	public double gloriaUniversoDoDia = 1.25;         // multiplicador de Glória do universo do dia
	public boolean chatNaVirada = true;
	public boolean toastNoLogin = true;

	public Rito rito = new Rito();
	public Hoje hoje = new Hoje();

	/* Configuração atual. */
	private static DiaConfig atual = new DiaConfig();
	private static Path arquivo;
	private static boolean invalido;
	private static volatile String ultimoErro = "";

	public static DiaConfig get() { return atual; }
	public static String ultimoErro() { return ultimoErro; }

	/* Lê o dia.json; se estiver inválido, a configuração atual é mantida e o erro fica guardado. */
	public static synchronized void carregar(Path configDir) {
		arquivo = configDir.resolve("dragonminez").resolve("mundo").resolve("dia.json");
		ConfigDoDono.Carga<DiaConfig> c = ConfigDoDono.carregar(arquivo, DiaConfig.class, DiaConfig::new, GSON);
		ultimoErro = c.erro();
		invalido = !c.ok();
		// On a failed load the previous configuration stays in use, and the error is kept in
		// ultimoErro.
		if (c.ok()) atual = normalizar(c.valor());
	}

	/**
	 * Fills sections the JSON left out or set to null, then clamps values into their documented
	 * ranges.
	 */
	static DiaConfig normalizar(DiaConfig d) {
		if (d.pecas == null) d.pecas = new Pecas();
		if (d.rito == null) d.rito = new Rito();
		if (d.hoje == null) d.hoje = new Hoje();
		if (d.rito.pools == null) d.rito.pools = new Rito().pools;
		for (String cam : new String[]{"hakaishin", "anjo", "kaioshin"}) {
			Map<String, Integer> p = d.rito.pools.get(cam);
			// A path pool without "diaria" gets it with weight 1. A path missing from the pools is
			// not added.
			if (p != null && !p.containsKey("diaria")) {
				p = new LinkedHashMap<>(p);
				p.put("diaria", 1);
				d.rito.pools.put(cam, p);
			}
		}
		if (d.hoje.icones == null) d.hoje.icones = new Hoje().icones;
		if (d.setores == null) d.setores = new ArrayList<>();
		if (d.planetas == null) d.planetas = new ArrayList<>(MapaDoDiaRegras.CORPOS_FIXOS);
		d.horaVirada = Math.max(0, Math.min(23, d.horaVirada));
		d.pontosQuentes = Math.max(0, Math.min(10, d.pontosQuentes));
		d.rito.tarefasPorDia = Math.max(0, Math.min(6, d.rito.tarefasPorDia));
		if (d.rito.limitePorPlaneta == null) d.rito.limitePorPlaneta = new LinkedHashMap<>();
		// NaN, infinity, zero and negative values all fall back to 60.
		if (!(d.rito.golpesPorAbate > 0) || !Double.isFinite(d.rito.golpesPorAbate)) d.rito.golpesPorAbate = 60.0;
		d.hoje.loteSegundos = Math.max(1, Math.min(30, d.hoje.loteSegundos));
		return d;
	}

	/* Escrita atômica do dia.json. Se o arquivo estava inválido, o original vai ao lado antes
	   de ser sobrescrito. */
	static synchronized boolean salvar() {
		// Nothing can be saved before carregar has set the path.
		if (arquivo == null) return false;
		if (invalido && Files.exists(arquivo)) {
			try {
				// If the copy fails, the warning is still logged and the flag is cleared, so the
				// backup is tried only once.
				Files.copy(arquivo, arquivo.resolveSibling("dia.json.ruim"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ignored) {}
			MundoServico.LOG.warn("[Dia] dia.json estava inválido; a versão do dono foi guardada em dia.json.ruim antes de gravar o comando");
			invalido = false;
		}
		// The normalized values are written, so the clamps become part of the file.
		return MundoArquivos.escreverAtomico(arquivo, GSON.toJson(atual));
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
}
