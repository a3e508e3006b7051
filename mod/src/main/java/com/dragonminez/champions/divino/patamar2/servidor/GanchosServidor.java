package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.GanchosII;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Estado de servidor dos ganchos do patamar 2: duplos, projeteis, laco, zonas e campo por dono, formas
 * seguradas por alvo e gracas emprestadas por aliado.
 *
 * <p>Memoria pura, {@code synchronized}. O relogio ({@code agora}) sempre vem de fora, e as chamadas
 * vencem o que ja caducou.</p>
 */
public final class GanchosServidor {
	/** intervalo minimo no PVE entre duas seguradas de forma do mesmo alvo pelo mesmo dono. */
	public static final long FORMA_DO_ALVO_INTERVALO_MS = 20_000L;

	/** teto da fracao de dano de um duplo no PVE e no PVP. */
	public static final double DUPLO_FRACAO_PVE = 0.30;
	public static final double DUPLO_FRACAO_PVP = 0.15;
	/** teto do fator de dreno de uma forma segurada. */
	public static final double DRENO_ALVO_MAX = 2.0;
	/** quantos golpes um duplo aguenta: 3 na crua, 5 na lapidacao 3+. */
	public static final int DUPLO_GOLPES_CRUA = 3;
	public static final int DUPLO_GOLPES_LAPIDADA = 5;
	/** distancia em que o laco arrebenta (a maior vale na lapidacao 3+). */
	public static final double LACO_ARREBENTA = 16.0;
	public static final double LACO_ARREBENTA_LAPIDADA = 20.0;
	/** raio maximo de uma zona. */
	public static final double ZONA_RAIO_MAX = 12.0;
	/** raio maximo do campo. */
	public static final double CAMPO_RAIO_MAX = 12.0;
	/** duracao maxima do campo. */
	public static final long CAMPO_MS_MAX = 20_000L;

	private GanchosServidor() {
	}

	/* -- estado puro das coisas vivas -- */

	/** um duplo no ar: fracao do dano, golpes restantes, golpes fortes, fim e atraso. */
	public record Duplo(String id, ContextoDivino.Posicao onde, double fracaoDano, int golpes, int golpesForte,
			long ate, int atrasoMs) {
	}

	/** um projetil, mina ou orbita no ar. */
	public record Projetil(String id, UUID alvo, double mult, long chegaEm, long ate, boolean orbita,
			boolean mina, String visual, long nasceu) {
	}

	/** o laco ativo: amarra uma origem a uma entidade ou ponto ate uma distancia maxima. */
	public record Laco(String id, UUID de, UUID para, ContextoDivino.Posicao ponto,
			boolean entreInimigos, double arrebenta, long ate) {
	}

	/** uma zona de um {@code tipo} com {@code raio} entre {@code inicio} e {@code fim}. */
	public record Zona(String id, ContextoDivino.Posicao inicio, ContextoDivino.Posicao fim, double raio,
			long ate, String tipo, long nasceu) {
	}

	/** o campo contra projeteis, valido em {@code raio} em volta do centro. */
	public record Campo(ContextoDivino.Posicao centro, double raio, double fracao, long ate) {
	}

	/** uma forma segurada num alvo: fator de dreno e se trava a subida de forma. */
	public record SeguraForma(UUID dono, long ate, double fatorDreno, boolean travaSubir) {
	}

	/** uma graca emprestada por um dono a um aliado ate {@code ate}. */
	public record Graca(UUID dono, String raca, long ate, boolean pvp) {
	}

	/** o acervo ativo de um dono. {@code seq} alimenta os ids. */
	public static final class Dono {
		public final List<Duplo> duplos = new ArrayList<>(2);
		public final List<Projetil> projeteis = new ArrayList<>(6);
		public Laco laco;
		public final List<Zona> zonas = new ArrayList<>(4);
		public Campo campo;
		/** momento do ultimo interceptar no PVP. */
		long ultimoInterceptarPvp = Long.MIN_VALUE / 2;
		/** tetos de duplos pedidos pelo dono (0 = nenhum). */
		int duplosPedidos;
		long duploMsPedido;
		/** ultima segurada de forma por alvo (so PVE). */
		final Map<UUID, Long> formaDoAlvoUltima = new HashMap<>();
		int seq;

		/** o id do pedido (so caracteres permitidos) ou o prefixo, mais a sequencia do dono. */
		String id(String pedido, String prefixo) {
			// Only lowercase letters, digits, '_', '.' and '-' survive, so "Ab-1" becomes "b-1#1".
			// The pre-increment makes the first id of a dono end in "#1". Ids stay unique per dono
			// even for repeated or empty requests.
			String base = pedido == null ? "" : pedido.replaceAll("[^a-z0-9_.-]", "");
			return (base.isEmpty() ? prefixo : base) + "#" + ++seq;
		}

		public boolean vazio() {
			return duplos.isEmpty() && projeteis.isEmpty() && laco == null && zonas.isEmpty() && campo == null;
		}
	}

	private static final Map<UUID, Dono> DONOS = new HashMap<>();
	/** formas seguradas, por alvo. */
	private static final Map<UUID, SeguraForma> SEGURA = new HashMap<>();
	/** gracas emprestadas, por aliado. */
	private static final Map<UUID, Graca> GRACAS = new HashMap<>();

	/** o acervo do dono (cria no primeiro uso). null sem dono. */
	public static synchronized Dono dono(UUID uuid) {
		return uuid == null ? null : DONOS.computeIfAbsent(uuid, k -> new Dono());
	}

	/** o acervo do dono, sem criar. */
	public static synchronized Dono donoSe(UUID uuid) {
		return uuid == null ? null : DONOS.get(uuid);
	}

	/** limpa o acervo do dono e as gracas que ele emprestou. */
	public static synchronized void limparDono(UUID uuid) {
		if (uuid == null) return;
		DONOS.remove(uuid);
		// Forms this dono holds on targets stay in SEGURA until they expire.
		GRACAS.values().removeIf(g -> uuid.equals(g.dono()));
	}

	/** zera tudo. */
	public static synchronized void limparTudo() {
		DONOS.clear();
		SEGURA.clear();
		GRACAS.clear();
	}

	/* -- duplos -- */

	/**
	 * invoca um duplo, limitado pelo teto de duplos e de duracao do dono. devolve o id do duplo, ou "" se
	 * recusado.
	 */
	public static synchronized String invocarDuplo(UUID dono, GanchosII.DuploPedido pedido, boolean pvp,
			int lapidacao, long agora) {
		if (pedido == null || pedido.onde() == null) return "";
		Dono casa = dono(dono);
		// Expired duplos are dropped first so that they don't count against the cap below.
		vencer(casa, agora);
		if (casa.duplos.size() >= duplosMax(dono, pvp)) return "";
		// Clamped to 0..0.30 in PVE and 0..0.15 in PVP, so a request of 0.5 becomes 0.30 in PVE.
		// NaN becomes 0 and is refused below.
		double fracao = Math.max(0.0, Math.min(pvp ? DUPLO_FRACAO_PVP : DUPLO_FRACAO_PVE,
				finito(pedido.fracaoDano())));
		/* golpes limitados pela lapidacao; golpesForte <= 0 vale todos os golpes. */
		int teto = lapidacao >= 3 ? DUPLO_GOLPES_LAPIDADA : DUPLO_GOLPES_CRUA;
		// At least one hit. A request of 9 gives 3 when raw and 5 at lapidacao 3 or more.
		int golpes = Math.max(1, Math.min(teto, pedido.golpes()));
		int golpesForte = Math.max(1, Math.min(golpes, pedido.golpesForte() <= 0 ? golpes : pedido.golpesForte()));
		long ms = Math.min(pedido.duracaoMs(), duploMsMax(dono, pvp));
		// The id is taken only after this check, so a refused request does not advance seq.
		if (ms <= 0 || fracao <= 0) return "";
		Duplo nova = new Duplo(casa.id(pedido.id(), "duplo"), pedido.onde(), fracao, golpes, golpesForte,
				agora + ms, Math.max(0, Math.min(2000, pedido.atrasoMs())));
		casa.duplos.add(nova);
		return nova.id();
	}

	/**
	 * grava os tetos de duplos pedidos pelo dono (no maximo 3 duplos e 30 s). {@code maximo} ou
	 * {@code duracaoMs} <= 0 zera o pedido. "desligado" se o modo nao permite muitos corpos.
	 */
	public static synchronized String tetoDuplos(UUID dono, int maximo, long duracaoMs, boolean pvp) {
		if (dono == null) return "pedido_invalido";
		if (maximo <= 0 || duracaoMs <= 0) {
			Dono casa = donoSe(dono);
			// Clearing works even when many bodies is off, and it never creates a dono.
			if (casa != null) { casa.duplosPedidos = 0; casa.duploMsPedido = 0; }
			return "";
		}
		if (!ConfigII.servidor().muitosCorpos(pvp)) return "desligado";
		Dono casa = dono(dono);
		// Values are stored only when many bodies is on. "desligado" leaves earlier values
		// untouched.
		casa.duplosPedidos = Math.min(3, maximo);
		casa.duploMsPedido = Math.min(30_000, duracaoMs);
		return "";
	}

	/** o teto real de duplos: o do gancho, ou o pedido limitado pela config quando muitos corpos vale. */
	public static synchronized int duplosMax(UUID dono, boolean pvp) {
		int hard = GanchoII.INVOCAR_DUPLO.teto(pvp);
		Dono casa = donoSe(dono);
		ConfigII c = ConfigII.servidor();
		if (casa == null || casa.duplosPedidos <= 0 || !c.muitosCorpos(pvp)) return hard;
		// The Math.max means a stored request can only raise the cap above the hook's own, never
		// lower it.
		return Math.max(hard, Math.min(casa.duplosPedidos, pvp ? c.tetoDuplosPvp : c.tetoDuplosPve));
	}

	/** a duracao maxima de um duplo: a do gancho, ou a pedida limitada pela config quando muitos corpos vale. */
	public static synchronized long duploMsMax(UUID dono, boolean pvp) {
		long hard = GanchoII.INVOCAR_DUPLO.tetoMs(pvp);
		Dono casa = donoSe(dono);
		ConfigII c = ConfigII.servidor();
		if (casa == null || casa.duploMsPedido <= 0 || !c.muitosCorpos(pvp)) return hard;
		// As in duplosMax, the result is never below the hook's duration cap.
		return Math.max(hard, Math.min(casa.duploMsPedido, pvp ? (long) c.tetoDuplosMsPvp : c.tetoDuplosMsPve));
	}

	/** recolhe um duplo. {@code ""} ou {@code "nao_existe"}. */
	public static synchronized String dispensarDuplo(UUID dono, String id) {
		Dono casa = donoSe(dono);
		if (casa == null || id == null) return "nao_existe";
		return casa.duplos.removeIf(d -> d.id().equals(id)) ? "" : "nao_existe";
	}

	/** o duplo apanhou: devolve os golpes que sobraram (0 = removido). */
	public static synchronized int duploApanhou(UUID dono, String id, boolean pvp) {
		Dono casa = donoSe(dono);
		if (casa == null) return 0;
		for (int i = 0; i < casa.duplos.size(); i++) {
			Duplo d = casa.duplos.get(i);
			if (!d.id().equals(id)) continue;
			/* no PVP cada golpe forte gasta golpes/golpesForte (arredondado para cima); no PVE gasta um. */
			int gasto = pvp ? Math.max(1, (int) Math.ceil((double) d.golpes() / Math.max(1, d.golpesForte()))) : 1;
			int restantes = d.golpes() - gasto;
			if (restantes <= 0) { casa.duplos.remove(i); return 0; }
			int forteSobra = pvp ? Math.max(1, d.golpesForte() - 1) : d.golpesForte();
			casa.duplos.set(i, new Duplo(d.id(), d.onde(), d.fracaoDano(), restantes, forteSobra, d.ate(), d.atrasoMs()));
			return restantes;
		}
		// An unknown dono or id also gives 0, the same answer as a removed duplo.
		return 0;
	}

	/** true se nenhum dono tem duplo. */
	public static synchronized boolean semDuplos() {
		// Expired duplos are not cleared here, so they still count until vencer runs.
		if (DONOS.isEmpty()) return true;
		for (Dono d : DONOS.values()) if (!d.duplos.isEmpty()) return false;
		return true;
	}

	/** o duplo por id, ou null. */
	public static synchronized Duplo duplo(UUID dono, String id) {
		Dono casa = donoSe(dono);
		if (casa == null || id == null) return null;
		for (Duplo d : casa.duplos) if (d.id().equals(id)) return d;
		return null;
	}

	/* -- projeteis -- */

	/**
	 * lanca um projetil, mina ({@code minaMs > 0}) ou orbita. o mult fica entre 0 e {@code resolvedor}; um
	 * projetil comum chega apos {@code blocos} na velocidade pedida. os que nao sao orbita respeitam o teto
	 * de projeteis, derretendo o mais velho.
	 */
	public static synchronized String lancarProjetil(UUID dono, GanchosII.ProjetilPedido pedido, boolean pvp,
			double blocos, double resolvedor, long agora) {
		if (pedido == null) return "pedido_invalido";
		Dono casa = dono(dono);
		vencer(casa, agora);
		double mult = Math.max(0.0, Math.min(Math.max(0.0, resolvedor), finito(pedido.mult())));
		double velocidade = Double.isFinite(pedido.velocidade()) && pedido.velocidade() > 0
				? Math.max(4.0, Math.min(80.0, pedido.velocidade())) : 20.0;
		boolean mina = pedido.minaMs() > 0;
		// Mines, orbits, requests without a target and infinite distances get MAX, so chegaram
		// never returns them. Otherwise, 30 blocks at speed 20 arrive after ceil(1.5 × 1000) =
		// 1500 ms.
		long chegaEm = mina || pedido.orbita() || !Double.isFinite(blocos) || pedido.alvo() == null
				? Long.MAX_VALUE
				: agora + (long) Math.ceil(Math.max(0.0, blocos) / velocidade * 1000.0);
		long expira = mina ? agora + Math.min(GanchoII.ZONA.tetoMsPve, Math.max(0L, pedido.minaMs()))
				: pedido.orbita()
						? agora + GanchoII.ZONA.tetoMsPve
						: Math.min(chegaEm, agora + 10_000L);
		if (!pedido.orbita()) {
			// Oldest non-orbit shots are evicted until there is room for the new one. Orbits never
			// count toward this cap.
			int caixa = (int) GanchoII.PROJETIL.prender(GanchoII.PROJETIL.tetoPve, pvp);
			while (contarForaDeOrbita(casa) >= caixa) removerMaisVelhoForaDeOrbita(casa);
		}
		Projetil nova = new Projetil(casa.id(pedido.id(), "projetil"), pedido.alvo(), mult, chegaEm, expira,
				pedido.orbita(), mina, pedido.visual() == null ? "" : pedido.visual(), agora);
		casa.projeteis.add(nova);
		// Unlike the other calls, success returns "" rather than the new id.
		return "";
	}

	/** conta os projeteis fora de orbita. */
	static int contarForaDeOrbita(Dono casa) {
		int n = 0;
		for (Projetil p : casa.projeteis) if (!p.orbita()) n++;
		return n;
	}

	/** remove o projetil fora de orbita mais velho (ou o primeiro, se so houver orbitas). */
	private static void removerMaisVelhoForaDeOrbita(Dono casa) {
		Projetil velho = null;
		for (Projetil p : casa.projeteis) {
			if (p.orbita()) continue;
			if (velho == null || p.nasceu() < velho.nasceu()) velho = p;
		}
		if (velho != null) casa.projeteis.remove(velho);
		else if (!casa.projeteis.isEmpty()) casa.projeteis.remove(0);
	}

	/** tira e devolve os projeteis do dono que ja chegaram. */
	public static synchronized List<Projetil> chegaram(UUID dono, long agora) {
		Dono casa = donoSe(dono);
		if (casa == null || casa.projeteis.isEmpty()) return List.of();
		List<Projetil> mortos = new ArrayList<>(2);
		Iterator<Projetil> it = casa.projeteis.iterator();
		while (it.hasNext()) {
			Projetil p = it.next();
			/* minas e orbitas (chegaEm = MAX) nunca chegam por aqui. */
			if (p.chegaEm() <= agora) { mortos.add(p); it.remove(); }
		}
		return mortos;
	}

	/* -- laco -- */

	/**
	 * prende um laco (um por dono; o novo troca o anterior). a distancia de arrebentar fica limitada pela
	 * lapidacao. devolve "" ou a recusa.
	 */
	public static synchronized String prenderLaco(UUID dono, GanchosII.LacoPedido pedido, boolean pvp, int lapidacao,
			long agora) {
		if (pedido == null || (pedido.paraEntidade() == null && pedido.paraPonto() == null)) return "pedido_invalido";
		Dono casa = dono(dono);
		long ms = GanchoII.LACO.prenderMs(pedido.duracaoMs(), pvp);
		if (ms <= 0) return "pedido_invalido";
		double corda = lapidacao >= 3 ? LACO_ARREBENTA_LAPIDADA : LACO_ARREBENTA;
		// A non-finite or non-positive request falls back to the full cord of 16 blocks, or 20 at
		// lapidacao 3 or more.
		double arrebenta = Double.isFinite(pedido.arrebentaBlocos()) && pedido.arrebentaBlocos() > 0
				? Math.min(corda, pedido.arrebentaBlocos()) : corda;
		// A null origin means the dono itself. Any earlier laco is replaced, and vencer is not run
		// here.
		casa.laco = new Laco(casa.id(pedido.id(), "laco"), pedido.de() == null ? dono : pedido.de(),
				pedido.paraEntidade(), pedido.paraPonto(), pedido.entreInimigos(), arrebenta, agora + ms);
		return "";
	}

	/** solta o laco ("" se havia um com o id, ou qualquer um com id vazio; "nao_existe" se nao). */
	public static synchronized String soltarLaco(UUID dono, String id) {
		Dono casa = donoSe(dono);
		if (casa == null || casa.laco == null) return "nao_existe";
		// A prefix of the stored id also matches, such as the base before '#'. A null or empty id
		// releases whichever laco exists.
		if (id == null || id.isEmpty() || casa.laco.id().startsWith(id)) {
			casa.laco = null;
			return "";
		}
		return "nao_existe";
	}

	/** confere o comprimento do laco: se passou da distancia de arrebentar, solta e devolve true. */
	public static synchronized boolean conferirLaco(UUID dono, double comprimentoBlocos) {
		Dono casa = donoSe(dono);
		if (casa == null || casa.laco == null) return false;
		// A length exactly equal to arrebenta still holds, and a NaN length never breaks the laco.
		if (!Double.isFinite(comprimentoBlocos) || comprimentoBlocos <= casa.laco.arrebenta()) return false;
		casa.laco = null;
		return true;
	}

	/* -- zonas -- */

	/**
	 * abre uma zona. passando do teto de zonas, a mais velha cai. devolve "" ou a recusa.
	 */
	public static synchronized String abrirZona(UUID dono, GanchosII.ZonaPedido pedido, boolean pvp, long agora) {
		if (pedido == null || pedido.inicio() == null) return "pedido_invalido";
		Dono casa = dono(dono);
		vencer(casa, agora);
		long ms = GanchoII.ZONA.prenderMs(pedido.duracaoMs(), pvp);
		if (ms <= 0) return "pedido_invalido";
		int caixa = (int) GanchoII.ZONA.prender(GanchoII.ZONA.tetoPve, pvp);
		while (casa.zonas.size() >= caixa && !casa.zonas.isEmpty()) casa.zonas.remove(0);
		double raio = Double.isFinite(pedido.raio()) && pedido.raio() > 0
				? Math.min(ZONA_RAIO_MAX, pedido.raio()) : 2.0;
		casa.zonas.add(new Zona(casa.id(pedido.id(), "zona"), pedido.inicio(), pedido.fim(), raio, agora + ms,
				pedido.tipo() == null ? "" : pedido.tipo(), agora));
		return "";
	}

	/** fecha as zonas com o id (ou com o id como base). "" se havia. */
	public static synchronized String fecharZona(UUID dono, String id) {
		Dono casa = donoSe(dono);
		if (casa == null || id == null) return "nao_existe";
		// Passing the base closes every zone made from it, so "fogo" closes both "fogo#3" and
		// "fogo#7".
		return casa.zonas.removeIf(z -> z.id().equals(id) || z.id().startsWith(id + "#")) ? "" : "nao_existe";
	}

	/* -- forma do alvo -- */

	/**
	 * segura a forma de um alvo (uma por alvo; segurar de novo troca). devolve "" ou a recusa.
	 */
	public static synchronized String segurarFormaDoAlvo(UUID dono, UUID alvo, boolean pvp,
			long duracao, double dreno, long agora) {
		if (alvo == null) return "sem_alvo";
		Dono casa = dono(dono);
		Long ultima = casa.formaDoAlvoUltima.get(alvo);
		/* PVE: no maximo uma vez por FORMA_DO_ALVO_INTERVALO_MS por alvo. */
		if (!pvp && ultima != null && agora - ultima < FORMA_DO_ALVO_INTERVALO_MS)
			return "recarga";
		// In PVP there is no cooldown, and the held form does not lock climbing (travaSubir is
		// !pvp). The PVP duration cap of this hook is 0 (no cap), so PVP holds use the PVE cap.
		long ms = pvp ? Math.min(GanchoII.FORMA_DO_ALVO.tetoMsPve, Math.max(0, duracao))
				: GanchoII.FORMA_DO_ALVO.prenderMs(duracao, false);
		if (ms <= 0) return "pedido_invalido";
		// Kept within 1..2, with NaN becoming 1, which means no extra drain.
		double fator = Math.max(1.0, Math.min(2.0, Double.isFinite(dreno) ? dreno : 1.0));
		SEGURA.put(alvo, new SeguraForma(dono, agora + ms, fator, !pvp));
		// Stamped only after success, so refused requests do not start the cooldown.
		if (!pvp) casa.formaDoAlvoUltima.put(alvo, agora);
		return "";
	}

	/** o fator de dreno do alvo (1.0 sem forma segurada ou vencida). */
	public static synchronized double fatorDrenoAlvo(UUID alvo, long agora) {
		SeguraForma s = SEGURA.get(alvo);
		if (s == null) return 1.0;
		// Expired entries are removed lazily, only when they are read.
		if (s.ate() <= agora) { SEGURA.remove(alvo); return 1.0; }
		return s.fatorDreno();
	}

	/** true se a forma do alvo esta travada para subir agora. */
	public static synchronized boolean formaTravada(UUID alvo, long agora) {
		SeguraForma s = SEGURA.get(alvo);
		return s != null && s.travaSubir() && s.ate() > agora;
	}

	/* -- limites simples -- */

	/** a recarga do alvo, limitada pelo gancho. */
	public static long recargaAlvoMs(long ms, boolean pvp) {
		return GanchoII.RECARGA_ALVO.prenderMs(ms, pvp);
	}

	/** o raio de atencao, limitado pelo gancho. */
	public static double atencaoRaio(double raio) {
		return GanchoII.ATENCAO.prender(Double.isFinite(raio) ? raio : 0, false);
	}

	/** a duracao da atencao, limitada pelo gancho. */
	public static long atencaoMs(long ms) {
		return GanchoII.ATENCAO.prenderMs(ms, false);
	}

	/** os blocos de mover o dono, limitados pelo gancho. */
	public static double moverDonoBlocos(double blocos, boolean pvp) {
		return GanchoII.MOVER_DONO.prender(Double.isFinite(blocos) ? blocos : 0, pvp);
	}

	/* -- campo -- */

	/**
	 * ergue ou troca o campo contra projeteis do dono: raio entre 0.5 e {@link #CAMPO_RAIO_MAX} (4 se
	 * invalido), duracao ate {@link #CAMPO_MS_MAX}. fracao ou duracao nulas desmontam o campo.
	 */
	public static synchronized String frear(UUID dono, ContextoDivino.Posicao centro, double raioPedido,
			double fracaoPedido, long durPedido, boolean pvp, long agora) {
		if (centro == null) return "pedido_invalido";
		Dono casa = dono(dono);
		double fracao = GanchoII.PROJETIL_INIMIGO.prender(Double.isFinite(fracaoPedido) ? fracaoPedido * 100 : 0, pvp) / 100.0;
		double raio = Double.isFinite(raioPedido) ? Math.max(0.5, Math.min(CAMPO_RAIO_MAX, raioPedido)) : 4.0;
		long ms = Math.min(CAMPO_MS_MAX, Math.max(0L, durPedido));
		// A positive fraction with zero duration takes the field down and still returns "". A zero
		// fraction also takes it down but returns the refusal.
		if (!(fracao <= 0) && ms > 0) {
			casa.campo = new Campo(centro, raio, fracao, agora + ms);
			return "";
		}
		casa.campo = null;
		return fracao <= 0 ? "pedido_invalido" : "";
	}

	/* -- gracas -- */

	/** empresta uma graca a um aliado (uma por aliado; emprestar de novo troca). devolve "" ou a recusa. */
	public static synchronized String emprestarGraca(UUID dono, GanchosII.GracaEmprestada pedido, boolean pvp,
			long agora) {
		if (pedido == null || pedido.aliado() == null || pedido.raca() == null) return "pedido_invalido";
		long ms = GanchoII.EMPRESTAR_GRACA.prenderMs(pedido.duracaoMs(), pvp);
		if (ms <= 0) return "pedido_invalido";
		// One graca per ally, and the newest replaces the old one. Gracas leave only through
		// gracaDe when they expire, or through limparDono of the lender.
		GRACAS.put(pedido.aliado(), new Graca(dono, pedido.raca(), agora + ms, pvp));
		return "";
	}

	/** a graca do aliado, ou null se nao ha ou venceu. */
	public static synchronized Graca gracaDe(UUID aliado, long agora) {
		Graca g = GRACAS.get(aliado);
		if (g == null) return null;
		if (g.ate() <= agora) { GRACAS.remove(aliado); return null; }
		return g;
	}

	/* -- interceptar -- */

	/**
	 * o duplo pode interceptar o dano? exige o duplo vivo e o dano dentro do teto do gancho; no PVP, so uma
	 * vez por intervalo do gancho.
	 */
	public static synchronized boolean podeInterceptar(UUID dono, String duploId, double dano, boolean pvp,
			long agora) {
		Dono casa = donoSe(dono);
		if (casa == null || duplo(dono, duploId) == null || duplo(dono, duploId).ate() <= agora) return false;
		if (!Double.isFinite(dano) || dano > GanchoII.INTERCEPTAR.prender(GanchoII.INTERCEPTAR.tetoPve, pvp)) return false;
		if (pvp) {
			// This check has a side effect in PVP: a passing call stamps the time. Call it only
			// when the interception actually goes ahead.
			if (agora - casa.ultimoInterceptarPvp < GanchoII.INTERCEPTAR.tetoMsPvp) return false;
			casa.ultimoInterceptarPvp = agora;
		}
		return true;
	}

	/* -- limpeza -- */

	/** vence o que caducou no acervo do dono, se existir. */
	public static synchronized void vencer(UUID dono, long agora) {
		Dono casa = donoSe(dono);
		if (casa != null) vencer(casa, agora);
	}

	/** remove do acervo tudo o que ja caducou. */
	static void vencer(Dono casa, long agora) {
		casa.duplos.removeIf(d -> d.ate() <= agora);
		/* so minas e orbitas (chegaEm = MAX) vencem pelo fim; os que viajam saem por chegaram. */
		casa.projeteis.removeIf(p -> p.chegaEm() == Long.MAX_VALUE && p.ate() <= agora);
		if (casa.laco != null && casa.laco.ate() <= agora) casa.laco = null;
		casa.zonas.removeIf(z -> z.ate() <= agora);
		if (casa.campo != null && casa.campo.ate() <= agora) casa.campo = null;
		/* com muitos alvos registrados, esquece os que ja passaram do intervalo. */
		if (casa.formaDoAlvoUltima.size() > 64)
			casa.formaDoAlvoUltima.values().removeIf(t -> agora - t > FORMA_DO_ALVO_INTERVALO_MS);
	}

	private static double finito(double d) {
		return Double.isFinite(d) ? d : 0.0;
	}

}
