/*
 * Keeps each player's patrol account in a concurrent map keyed by UUID, along with a per-month key
 * counter and a dirty flag that decides whether anything gets written. conta() is the single entry
 * point: it creates missing accounts, rolls the weekly counters forward and repairs null
 * collections. Every mutation sets the flag, either directly or through marcar(). carregar()
 * replaces all in-memory state from contas.json, and salvar() writes a full snapshot only when the
 * flag (or forcar) asks for it.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoServico;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PatrulhaContas {
	/**
	 * HTML escaping is off, so characters like < or & in names are stored literally in
	 * contas.json.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * The São Paulo zone sets both the week boundary in semanaAtual and the month boundary in the
	 * key counter.
	 */
	static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");

	/**
	 * A queued entry deduplicated by chave in pendente(); desde is the creation time in epoch
	 * milliseconds.
	 */
	public static final class Pendente {
		public String chave = "";
		public int qtd;
		public String motivo = "";
		public long desde;
		public Pendente() {}
		Pendente(String chave, int qtd, String motivo) {
			this.chave = chave;
			this.qtd = qtd;
			this.motivo = motivo;
			this.desde = System.currentTimeMillis();
		}
	}

	public static final class Adiado {
		public String tipo = "", fonte = "";
		public int qtd;
		public Adiado() {}
		Adiado(String tipo, String fonte, int qtd) {
			this.tipo = tipo;
			this.fonte = fonte;
			this.qtd = qtd;
		}
	}

	/**
	 * Serialized whole by Gson; the field initializers give defaults for keys missing from the
	 * JSON.
	 */
	public static final class Conta {
		public String nome = "";
		public int merito;
		public String patente = "cadete";
		public String semana = "";
		public int fragSemana;
		public long fragTotal;
		public Map<String, Integer> contratos = new LinkedHashMap<>();
		public Set<String> contratosPagos = new LinkedHashSet<>();
		public int fendas, vitorias, ecos, compras, elitesSemana;
		public List<Pendente> pendentes = new ArrayList<>();
		public List<Adiado> adiados = new ArrayList<>();
		public Set<String> titulos = new LinkedHashSet<>();
		public int versao = 1;

		/**
		 * Resets only week-scoped data, and only when the stored week id differs; merito,
		 * fragTotal, titles and the other counters carry over.
		 */
		void virarSemana(String agora) {
			if (agora.equals(semana)) return;
			semana = agora;
			fragSemana = 0;
			elitesSemana = 0;
			contratos.clear();
			contratosPagos.clear();
		}
	}

	/**
	 * Live map, also exposed by todas(); changes made through it are persisted only after
	 * marcar().
	 */
	private static final Map<UUID, Conta> CONTAS = new ConcurrentHashMap<>();
	private static final Map<String, Integer> CHAVES_MES = new HashMap<>();
	/**
	 * Set by any mutation and cleared by carregar() or by a successful salvar().
	 */
	private static boolean sujo;

	private PatrulhaContas() {}

	/**
	 * ISO week-based year plus a zero-padded week number, so week 5 ends in "-W05".
	 */
	public static String semanaAtual() {
		LocalDate d = LocalDate.now(BRT);
		return d.get(IsoFields.WEEK_BASED_YEAR) + "-W"
				+ String.format("%02d", d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
	}

	/**
	 * Every lookup rolls the week first, so week-scoped counters reset on the first access in a
	 * new week; collections left null by the JSON are replaced with empty ones.
	 */
	public static Conta conta(UUID u) {
		// conta nova marca sujo pra entrar no proximo save
		Conta c = CONTAS.computeIfAbsent(u, k -> { sujo = true; return new Conta(); });
		c.virarSemana(semanaAtual());
		if (c.contratos == null) c.contratos = new LinkedHashMap<>();
		if (c.contratosPagos == null) c.contratosPagos = new LinkedHashSet<>();
		if (c.pendentes == null) c.pendentes = new ArrayList<>();
		if (c.adiados == null) c.adiados = new ArrayList<>();
		if (c.titulos == null) c.titulos = new LinkedHashSet<>();
		return c;
	}

	public static Map<UUID, Conta> todas() { return CONTAS; }

	// quem mudou uma conta tem que marcar, senao o save nao pega a mudanca
	public static void marcar() { sujo = true; }

	/**
	 * Walks the ranks in list order and keeps the last one whose threshold the merit reaches; with
	 * thresholds 0, 100 and 300 and merit 150, the second rank wins. Returns "cadete" when nothing
	 * matches.
	 */
	public static String patentePorMerito(int merito) {
		String id = "cadete";
		for (PatrulhaConfig.Patente p : PatrulhaConfig.get().carreira.patentes) {
			if (merito >= p.merito) id = p.id;
		}
		return id;
	}

	public static String patenteDe(UUID u) { return patentePorMerito(conta(u).merito); }

	public static boolean patenteMinima(UUID u, String minima) {
		PatrulhaConfig c = PatrulhaConfig.get();
		return c.indicePatente(patenteDe(u)) >= c.indicePatente(minima);
	}

	// quantas chaves foram contadas neste mes BRT
	static int chavesNoMes() { return CHAVES_MES.getOrDefault(LocalDate.now(BRT).toString().substring(0, 7), 0); }
	/**
	 * The map key is the first seven characters of the ISO local date, i.e. the year-month part;
	 * merge starts the count at 1 or adds 1.
	 */
	static void contarChave() { CHAVES_MES.merge(LocalDate.now(BRT).toString().substring(0, 7), 1, Integer::sum); sujo = true; }

	static void pendente(UUID u, String chave, int qtd, String motivo) {
		Conta c = conta(u);
		// If the chave is already queued, the first entry is kept and the new qtd and motivo are
		// dropped.
		for (Pendente p : c.pendentes) if (p.chave.equals(chave)) return; // ja enfileirado, nao dobra
		c.pendentes.add(new Pendente(chave, qtd, motivo));
		sujo = true;
	}

	// acumula itens adiados, mantendo so os 64 mais recentes
	static void adiar(UUID u, List<Adiado> itens) {
		// Returning before conta() means an empty batch neither creates an account nor marks the
		// data dirty.
		if (itens.isEmpty()) return;
		Conta c = conta(u);
		// The oldest entries are dropped from the head: 60 existing plus 10 new gives 70, so the
		// first 6 are removed.
		c.adiados.addAll(itens);
		while (c.adiados.size() > 64) c.adiados.remove(0);
		sujo = true;
	}

	/**
	 * Null while there is no data directory; carregar and salvar then do nothing.
	 */
	private static Path arquivo() {
		return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("patrulha").resolve("contas.json");
	}

	/**
	 * Clearing everything first means a missing or unparsable file leaves empty state. Because
	 * sujo is false, that empty state is not written until something marks the data dirty.
	 */
	static void carregar() {
		CONTAS.clear(); CHAVES_MES.clear(); sujo = false;
		Path f = arquivo();
		String s = f == null ? null : MundoArquivos.ler(f);
		if (s == null) return;
		try {
			Arquivo arq = GSON.fromJson(s, Arquivo.class);
			if (arq != null && arq.contas != null) {
				// Entries whose key is not a valid UUID are skipped one by one, and the rest still
				// load.
				arq.contas.forEach((k, v) -> { try { CONTAS.put(UUID.fromString(k), v); } catch (IllegalArgumentException ignored) {} });
			}
			if (arq != null && arq.chavesMes != null) CHAVES_MES.putAll(arq.chavesMes);
		} catch (RuntimeException e) {
			MundoServico.LOG.error("[Patrulha] contas.json ilegível (fica o backup .bak1)", e);
		}
	}

	/**
	 * The flag is cleared only when the atomic write reports success, so a failed write is retried
	 * on the next call.
	 */
	static void salvar(boolean forcar) {
		if (!sujo && !forcar) return;
		Path f = arquivo();
		if (f == null) return;
		Arquivo arq = new Arquivo();
		CONTAS.forEach((k, v) -> arq.contas.put(k.toString(), v));
		arq.chavesMes.putAll(CHAVES_MES);
		if (MundoArquivos.escreverAtomico(f, GSON.toJson(arq))) sujo = false;
	}

	/**
	 * Root shape of contas.json, with UUIDs as string keys; versao is written but never read back.
	 */
	static final class Arquivo {
		int versao = 1;
		Map<String, Conta> contas = new LinkedHashMap<>();
		Map<String, Integer> chavesMes = new LinkedHashMap<>();
	}
}
