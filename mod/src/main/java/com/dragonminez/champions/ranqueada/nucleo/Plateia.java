package com.dragonminez.champions.ranqueada.nucleo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Espectador: quem pode assistir, onde estava antes, e como a lista de lutas e ordenada. */
public final class Plateia {

	private Plateia() {}

	/** Um lutador de uma luta que pode ser assistida. */
	public record Lutador(String uuid, String nome, int degrau, boolean celestial,
		boolean colocado, int pdl, int sequencia, boolean prova, String ip, String subRede) {
		public Lutador {
			uuid = uuid == null ? "" : uuid;
			nome = nome == null ? "" : nome;
			ip = ip == null ? "" : ip;
			subRede = subRede == null ? "" : subRede;
		}
		/** Peso = degrau. Celestial pesa 30. Sem colocacao nao tem peso (-1). */
		public int peso() {
			// An unplaced fighter weighs -1, below any placed fighter with a non-negative degrau.
			if (!colocado) return -1;
			return celestial ? 30 : degrau;
		}
	}

	/** Uma luta que o estande pode mostrar. {@code a} e {@code b} sao os lados. */
	public record Luta(long n, int fila, String formato, List<Lutador> a, List<Lutador> b, long inicioMs) {
		public Luta {
			formato = formato == null ? "" : formato;
			a = a == null ? List.of() : List.copyOf(a);
			b = b == null ? List.of() : List.copyOf(b);
		}
		public List<Lutador> todos() {
			List<Lutador> todos = new ArrayList<>(a);
			todos.addAll(b);
			return todos;
		}
		/** Seu, por uuid. */
		public boolean tem(String uuid) {
			for (Lutador lutador : a) if (lutador.uuid().equals(uuid)) return true;
			for (Lutador lutador : b) if (lutador.uuid().equals(uuid)) return true;
			return false;
		}
		/** O maior peso entre os lutadores; e por ele que o estande e ordenado. */
		public int peso() {
			// Starting at -1 makes an empty fight, or one with only unplaced fighters, weigh -1.
			int peso = -1;
			for (Lutador lutador : a) peso = Math.max(peso, lutador.peso());
			for (Lutador lutador : b) peso = Math.max(peso, lutador.peso());
			return peso;
		}
		/** Algum lutador esta em prova? */
		public boolean prova() {
			for (Lutador lutador : a) if (lutador.prova()) return true;
			for (Lutador lutador : b) if (lutador.prova()) return true;
			return false;
		}
	}

	/** O pedido para assistir. {@code veto} vem pronto; vazio quer dizer sem veto. */
	public record Pedido(String uuid, String ip, String subRede, boolean naFila,
		boolean emLuta, boolean plateiaTorneio, boolean fundido, String veto) {
		public Pedido {
			uuid = uuid == null ? "" : uuid;
			ip = ip == null ? "" : ip;
			subRede = subRede == null ? "" : subRede;
			veto = veto == null ? "" : veto;
		}
	}

	/** Motivo de recusa de quem ja assiste. */
	public static final String JA_ASSISTE = "ja_assiste";

	/** O teto do torneio, aplicado quando nao se permite passar dele. */
	public static final int TETO_TORNEIO = 64;

	/** O maior limite numerico aceito; acima disso, so sem limite. */
	public static final int LIMITE_MAX = 1000;

	/** Sem limite. A outra sentinela, {@code 0}, e "plateia fechada". */
	public static final int SEM_LIMITE = -1;

	/** Recusa por que, ou {@code ""} se pode, usando o limite efetivo da config. */
	public static String recusa(RanqRegras regras, Pedido pedido, Luta luta,
			int assistentes, boolean jaAssiste) {
		// With null rules the limit is 0, but the six-argument overload returns "desligado" before
		// it is ever read.
		return recusa(regras, pedido, luta, assistentes, jaAssiste,
			regras == null ? 0 : efetivo(regras.assistir.maxPorLuta, regras.assistir.acimaDoTetoTorneio));
	}

	/** Recusa por que, ou {@code ""} se pode, com o limite ja resolvido por quem chama. */
	public static String recusa(RanqRegras regras, Pedido pedido, Luta luta,
			int assistentes, boolean jaAssiste, int limite) {
		// The first matching reason wins. Personal reasons come before the limit checks, so a full
		// fight never hides why this viewer in particular is refused.
		if (regras == null || !regras.ativa || !regras.assistir.ativo) return "desligado";
		if (luta == null) return "sem_luta";
		if (pedido == null) return "sem_luta";
		if (luta.tem(pedido.uuid())) return "sua_luta";
		if (jaAssiste) return JA_ASSISTE;
		if (pedido.emLuta()) return "em_luta";
		if (pedido.naFila()) return "na_fila";
		if (pedido.plateiaTorneio()) return "plateia_torneio";
		if (pedido.fundido()) return "fusao";
		if (!pedido.veto().isEmpty()) return "veto_" + pedido.veto();
		if (regras.assistir.bloquearMesmoIp && mesmoDono(regras, pedido, luta)) return "mesmo_ip";
		// 0 is checked before cabe, so a closed audience reads "fechada" and not "cheia", even
		// though cabe(0, 0) is also false.
		if (limite == 0) return "fechada";
		if (!cabe(limite, assistentes)) return "cheia";
		return "";
	}

	/** O quanto falta para a recarga acabar, ou 0 se ja acabou ou nao ha recarga. */
	public static long recargaRestanteMs(Long ultimoMs, long agoraMs, int recargaSeg) {
		if (ultimoMs == null || recargaSeg <= 0) return 0;
		// The multiplication is done in long so large cooldowns do not overflow int. Example: last
		// 10000, 5 s cooldown, now 12000 gives 3000.
		return Math.max(0, ultimoMs + recargaSeg * 1000L - agoraMs);
	}

	/** Negativo vira sem limite; acima de {@link #LIMITE_MAX} e cortado. */
	public static int normal(int maxPorLuta) {
		// Every negative value becomes -1. For example, -7 gives -1, 5000 gives 1000, and 0 stays
		// 0 (closed).
		return maxPorLuta < 0 ? -1 : Math.min(maxPorLuta, LIMITE_MAX);
	}

	/** O limite valendo: sem permissao de passar do teto, fica no teto do torneio. */
	public static int efetivo(int maxPorLuta, boolean acimaDoTetoTorneio) {
		int normal = normal(maxPorLuta);
		// Examples without acima: -1 gives 64, 200 gives 64, 10 stays 10, 0 stays 0. With acima,
		// 200 stays 200.
		if (normal == 0 || acimaDoTetoTorneio) return normal;
		return normal < 0 ? TETO_TORNEIO : Math.min(normal, TETO_TORNEIO);
	}

	/** Cabe mais um? */
	public static boolean cabe(int efetivo, int ocupados) {
		// Negative means no limit. With a limit of 64 and 64 already watching, the next viewer is
		// refused.
		return efetivo < 0 || ocupados < efetivo;
	}

	/** O pedido foi cortado pelo teto do torneio? */
	public static boolean cortado(int maxPorLuta, boolean acimaDoTetoTorneio) {
		// This is true only when acima is off and the request is unlimited or above 64.
		return normal(maxPorLuta) != efetivo(maxPorLuta, acimaDoTetoTorneio);
	}

	/** Como a plateia anda, numa linha: "sem limite", "ate N por luta" ou "fechada"; se o teto
	 *  cortou o pedido, diz o pedido e o que vale. */
	public static String descreve(int maxPorLuta, boolean acimaDoTetoTorneio) {
		int normal = normal(maxPorLuta);
		// Passing normal again is harmless because normal maps each of its results to itself.
		int valendo = efetivo(normal, acimaDoTetoTorneio);
		String ate = valendo < 0 ? "sem limite" : valendo == 0 ? "fechada" : "até " + valendo + " por luta";
		// For example, 200 without acima gives "200 por luta pedido · valendo 64 (o teto do
		// torneio)".
		if (normal == valendo) return ate;
		String pedido = normal < 0 ? "sem limite" : normal + " por luta";
		return pedido + " pedido · valendo " + valendo + " (o teto do torneio)";
	}

	/** Limites da plateia definidos em tempo de execucao: global, troca do teto e por luta.
	 *  Sem valor definido, vale a config. */
	public static final class Limites {
		/**
		 * Null means nothing is set, so the config applies. Volatile makes writes from one thread
		 * visible to reads on another.
		 */
		private volatile Integer global;
		private volatile Boolean acima;
		private final Map<Long, Integer> porLuta = new ConcurrentHashMap<>();

		public void definirGlobal(int maxPorLuta) {
			this.global = normal(maxPorLuta);
		}

		public void limparGlobal() { this.global = null; }

		public void definirAcima(boolean valor) { this.acima = valor; }

		/** Apaga a troca definida; volta a valer a config. */
		public void limparAcima() { this.acima = null; }

		/** Limite so para esta luta. */
		public void definir(long n, int maxPorLuta) {
			// n of 0 or less is ignored. lerPedido uses 0 for "no fight given".
			if (n > 0) porLuta.put(n, normal(maxPorLuta));
		}

		public boolean limpar(long n) { return porLuta.remove(n) != null; }

		/** Luta acabou: o limite dela sai. */
		public void fim(long n) { porLuta.remove(n); }

		/** Limpa os dois globais e diz se algum estava definido. Os por luta ficam. */
		public boolean recarregou() {
			// The flag is taken before clearing, because clearing erases what it reports.
			boolean houve = this.global != null || this.acima != null;
			this.global = null;
			this.acima = null;
			return houve;
		}

		public void limparTudo() {
			this.global = null;
			this.acima = null;
			this.porLuta.clear();
		}

		public Integer global() { return global; }

		public Boolean acimaPosto() { return acima; }

		/** Copia dos limites definidos por luta. */
		public Map<Long, Integer> porLuta() { return Map.copyOf(porLuta); }

		/** O global definido, senao o da config, senao 0. */
		public int pedidoGlobal(RanqRegras regras) {
			// The volatile field is read once, so the null check and the return see the same
			// value.
			Integer cru = global;
			if (cru != null) return cru;
			// Without rules the audience is closed (0).
			return regras == null || regras.assistir == null ? 0 : normal(regras.assistir.maxPorLuta);
		}

		/** O definido para a luta, senao o {@link #pedidoGlobal}. */
		public int pedido(RanqRegras regras, long n) {
			// A per-fight value overrides the global one, but the acima switch still applies to it
			// in efetivo.
			Integer cru = porLuta.get(n);
			return cru != null ? cru : pedidoGlobal(regras);
		}

		/** A troca definida, senao a da config. */
		public boolean acima(RanqRegras regras) {
			Boolean cru = acima;
			if (cru != null) return cru;
			return regras != null && regras.assistir != null && regras.assistir.acimaDoTetoTorneio;
		}

		/** O limite valendo para esta luta. */
		public int efetivo(RanqRegras regras, long n) {
			return Plateia.efetivo(pedido(regras, n), acima(regras));
		}

		/** O limite global valendo, sem os definidos por luta. */
		public int efetivoGlobal(RanqRegras regras) {
			return Plateia.efetivo(pedidoGlobal(regras), acima(regras));
		}
	}

	/** Uma entrada de {@code /admranq plateia [<n|0|sem-limite|padrao> [#partida]]} ou
	 *  {@code /admranq plateia acima <sim|nao|padrao>}. {@code acao} e uma das constantes abaixo. */
	public record PedidoLimite(String acao, int valor, long partida, String erro) {
		public static final String VER = "ver";
		public static final String LIMITE = "limite";
		public static final String PADRAO = "padrao";
		public static final String ACIMA = "acima";
		public static final String ERRO = "erro";
	}

	private static final Set<String> SEM_LIMITE_PALAVRAS = Set.of("sem-limite", "sem_limite", "semlimite", "ilimitado");
	private static final Set<String> PADRAO_PALAVRAS = Set.of("padrao", "padrão", "arquivo");
	private static final Set<String> SIM_PALAVRAS = Set.of("sim", "s", "true", "on", "1");
	private static final Set<String> NAO_PALAVRAS = Set.of("nao", "não", "n", "false", "off", "0");
	public static final String USO_PLATEIA = "/admranq plateia [<n|0|sem-limite|padrao> [#partida]] | plateia acima <sim|nao|padrao>";

	/** Le o pedido do {@code /admranq plateia}. Vazio e um pedido de ver. "sem limite" em duas
	 *  palavras e juntado antes de ler. */
	public static PedidoLimite lerPedido(String resto) {
		// Locale.ROOT keeps the lowercasing independent of the server locale.
		String norm = resto == null ? "" : resto.trim().toLowerCase(Locale.ROOT);
		if (norm.isEmpty()) return new PedidoLimite(PedidoLimite.VER, 0, 0L, "");
		String[] toks = norm.split("\\s+");
		List<String> l = new ArrayList<>(List.of(toks));
		// For example, "sem limite #12" becomes ["sem-limite", "#12"].
		for (int i = 0; i + 1 < l.size(); i++) {
			if (l.get(i).equals("sem") && l.get(i + 1).equals("limite")) { l.set(i, "sem-limite"); l.remove(i + 1); }
		}
		// norm is trimmed and non-empty here, so the list has at least one token.
		String lado = l.get(0);
		// "plateia acima <sim|nao|padrao>": 1 liga a troca, 0 desliga, -1 volta para a config.
		if (lado.equals("acima")) {
			if (l.size() != 2) return erroPedido("use: /admranq plateia acima <sim|nao|padrao>");
			String alvo = l.get(1);
			// -2 marks an unknown word, and -1 means going back to the config.
			int v = SIM_PALAVRAS.contains(alvo) ? 1 : NAO_PALAVRAS.contains(alvo) ? 0
				: PADRAO_PALAVRAS.contains(alvo) ? -1 : -2;
			if (v == -2) return erroPedido("acima: use sim, nao ou padrao");
			return new PedidoLimite(PedidoLimite.ACIMA, v, 0L, "");
		}
		if (l.size() > 2) return erroPedido("sobrou texto: " + String.join(" ", l.subList(2, l.size())));
		long n = 0L;
		if (l.size() == 2) {
			String alvoTok = l.get(1).startsWith("#") ? l.get(1).substring(1) : l.get(1);
			// Text that is not a number becomes -1, so it fails the same check as zero or a
			// negative number.
			try { n = Long.parseLong(alvoTok); } catch (NumberFormatException ex) { n = -1L; }
			if (n <= 0) return erroPedido("a luta: #<número> (o da lista AO VIVO), não \"" + l.get(1) + "\"");
		}
		if (PADRAO_PALAVRAS.contains(lado)) return new PedidoLimite(PedidoLimite.PADRAO, 0, n, "");
		if (SEM_LIMITE_PALAVRAS.contains(lado)) return new PedidoLimite(PedidoLimite.LIMITE, SEM_LIMITE, n, "");
		int v;
		try { v = Integer.parseInt(lado); } catch (NumberFormatException ex) { return erroPedido("não entendi \"" + lado + "\""); }
		// The accepted range is -1 to LIMITE_MAX. -1 means no limit and 0 closes the audience.
		if (v < -1) return erroPedido("sem limite é -1 (ou sem-limite)");
		if (v > LIMITE_MAX) return erroPedido("o máximo é " + LIMITE_MAX + " (para mais, sem-limite)");
		return new PedidoLimite(PedidoLimite.LIMITE, v, n, "");
	}

	private static PedidoLimite erroPedido(String motivo) {
		return new PedidoLimite(PedidoLimite.ERRO, 0, 0L, motivo);
	}

	/** Algum lutador tem o mesmo IP, ou a mesma sub-rede com a opcao ligada? */
	public static boolean mesmoDono(RanqRegras regras, Pedido pedido, Luta luta) {
		for (Lutador lutador : luta.todos()) {
			// An empty IP never matches. Lutador also turns a null IP into "", so without this
			// check two missing IPs would count as the same owner.
			if (!pedido.ip().isEmpty() && pedido.ip().equals(lutador.ip())) return true;
			if (regras.antiAbuso.ipSubRede && !pedido.subRede().isEmpty()
				&& pedido.subRede().equals(lutador.subRede())) return true;
		}
		return false;
	}

	/** A ordem do estande: maior peso primeiro, depois as lutas com prova, depois a de mais
	 *  audiencia, e por fim a mais nova. */
	public static List<Luta> ordenar(List<Luta> lutas, Map<Long, Integer> audiencia) {
		List<Luta> ordem = new ArrayList<>(lutas == null ? List.of() : lutas);
		Map<Long, Integer> gente = audiencia == null ? Map.of() : audiencia;
		// reversed() is called before the thenComparing calls, so only weight is descending.
		// Booleans sort false first, so negating prova puts fights with a prova ahead. Negating
		// the audience and n puts the larger audience, then the higher n, first.
		ordem.sort(Comparator
			.comparingInt(Luta::peso).reversed()
			.thenComparing(luta -> !luta.prova())
			.thenComparing(luta -> -gente.getOrDefault(luta.n(), 0))
			.thenComparing(luta -> -luta.n()));
		return ordem;
	}

	/** Quem assiste qual luta, indexado nos dois sentidos. {@link LinkedHashSet} guarda a ordem
	 *  de entrada. */
	public static final class Registro {
		/**
		 * The two maps mirror each other: every uuid in deQuem is in the set of exactly the fight
		 * it maps to.
		 */
		private final Map<String, Long> deQuem = new LinkedHashMap<>();
		private final Map<Long, LinkedHashSet<String>> quemDaLuta = new HashMap<>();

		/** Entra assistindo; sai da luta anterior, cujo numero devolve (0 se nenhuma). */
		public long entrar(String uuid, long n) {
			// Leaving first keeps each viewer in at most one fight. Re-entering the same fight
			// returns that fight's n and moves the viewer to the end of its entry order.
			long antiga = sair(uuid);
			deQuem.put(uuid, n);
			quemDaLuta.computeIfAbsent(n, chave -> new LinkedHashSet<>()).add(uuid);
			return antiga;
		}

		public long sair(String uuid) {
			Long antiga = deQuem.remove(uuid);
			// 0 is the "no fight" answer, so fight numbers are expected to be positive.
			if (antiga == null) return 0L;
			Set<String> pla = quemDaLuta.get(antiga);
			if (pla != null) {
				pla.remove(uuid);
				// Empty sets are removed, so quantos, contagem and fim never see a fight with no
				// viewers.
				if (pla.isEmpty()) quemDaLuta.remove(antiga);
			}
			return antiga;
		}

		public long luta(String uuid) { Long n = deQuem.get(uuid); return n == null ? 0L : n; }

		public int quantos(long n) { Set<String> pla = quemDaLuta.get(n); return pla == null ? 0 : pla.size(); }

		public List<String> de(long n) { Set<String> pla = quemDaLuta.get(n); return pla == null ? List.of() : List.copyOf(pla); }

		/** A luta acabou. Devolve quem assistia, na ordem em que entrou. */
		public List<String> fim(long n) {
			Set<String> assistindo = quemDaLuta.remove(n);
			if (assistindo == null) return List.of();
			// The two-argument remove drops the entry only while it still points at this fight.
			for (String uuid : assistindo) deQuem.remove(uuid, n);
			return List.copyOf(assistindo);
		}

		public Map<Long, Integer> contagem() {
			Map<Long, Integer> cada = new HashMap<>();
			for (Map.Entry<Long, LinkedHashSet<String>> pla : quemDaLuta.entrySet()) {
				cada.put(pla.getKey(), pla.getValue().size());
			}
			return Collections.unmodifiableMap(cada);
		}

		public Set<String> todos() {
			return Collections.unmodifiableSet(new LinkedHashSet<>(deQuem.keySet()));
		}

		public int total() { return deQuem.size(); }

		public boolean vazio() { return deQuem.isEmpty(); }

		public void limpar() {
			deQuem.clear();
			quemDaLuta.clear();
		}
	}

	/** Onde e como o espectador estava antes de assistir. */
	public record Salvo(String dimensao, double x, double y, double z, float yaw, float pitch,
		int modo, boolean podeVoar, boolean voando, boolean vooDmz, long n, long em, boolean morreu) {
		public Salvo {
			dimensao = dimensao == null ? "" : dimensao;
		}
		public boolean valido() {
			// modo is accepted only from 0 to 3, the same range modoDeVolta checks.
			return !dimensao.isEmpty() && Double.isFinite(x) && Double.isFinite(y)
				&& Double.isFinite(z) && modo >= 0 && modo <= 3;
		}
		/** O mesmo salvo, marcado como morto. */
		public Salvo comMorte() {
			return new Salvo(dimensao, x, y, z, yaw, pitch, modo, podeVoar, voando, vooDmz, n, em, true);
		}
		/** Outra dimensao e sempre longe; na mesma, compara a distancia com o raio. */
		public boolean longe(String dimensaoAtual, double px, double py, double pz, double raio) {
			if (!dimensao.equals(dimensaoAtual)) return true;
			double dx = px - x;
			double dy = py - y;
			double dz = pz - z;
			// Squared distances avoid a square root. With raio 5 and an offset of (3, 4, 0), 25 is
			// not greater than 25, so a point exactly on the radius is not far.
			return dx * dx + dy * dy + dz * dz > raio * raio;
		}
	}

	/** O que fazer a cada tique enquanto a volta nao aconteceu. */
	public enum Passo { NADA, ESPERAR, DEVOLVER, RESTAURAR }

	/** Decide o passo da volta. Com prazo, espera ate ele; sem prazo, devolve quem pode voar e
	 *  esta no ar, e restaura os demais. */
	public static Passo volta(boolean plateia, boolean emLuta, boolean voltando, boolean salvo,
			boolean temPrazo, boolean noAr, boolean podeVoar, long agora, long prazo) {
		// Waiting comes before any deadline check, so nothing is returned while a return is
		// already under way or nothing was saved.
		if (!plateia || emLuta) return Passo.NADA;
		if (voltando || !salvo) return Passo.ESPERAR;
		// The deadline is inclusive: at agora equal to prazo the player is returned.
		if (temPrazo) return agora >= prazo ? Passo.DEVOLVER : Passo.ESPERAR;
		if (podeVoar && noAr) return Passo.DEVOLVER;
		return Passo.RESTAURAR;
	}

	/** Modo a devolver, ou -1 se o salvo e invalido ou o modo ja e o atual. */
	public static int modoDeVolta(Salvo salvo, int modoAgora) {
		if (salvo == null || salvo.modo() < 0 || salvo.modo() > 3) return -1;
		return salvo.modo() == modoAgora ? -1 : salvo.modo();
	}

	/** Os comandos que mandam mensagem para outros jogadores. */
	public static final Set<String> COCHICHOS = Set.of("msg", "tell", "w", "me", "say", "teammsg", "tm");

	/** O comando e um dos {@link #COCHICHOS}, com ou sem barra e com ou sem namespace? */
	public static boolean cochicho(String comando) {
		if (comando == null) return false;
		String c = comando.trim();
		// Only one leading slash is removed. For example, "/minecraft:tell Bob oi" becomes "tell".
		if (c.startsWith("/")) c = c.substring(1);
		int espaco = c.indexOf(' ');
		String nome = (espaco < 0 ? c : c.substring(0, espaco)).toLowerCase(Locale.ROOT);
		int dois = nome.indexOf(':'); // minecraft:tell e o mesmo /tell
		// Only the text after the first colon is kept.
		if (dois >= 0) nome = nome.substring(dois + 1);
		return COCHICHOS.contains(nome);
	}
}
