package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O ciclo de vida da luta de lugar: olha os lugares, vê se há jogadores perto e se o lugar
 * já voltou, nasce o corpo e conduz a luta até o fim.
 *
 * <p>A varredura dos lugares roda uma vez por segundo, só na dimensão do espaço.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChefesServico {
	private ChefesServico() {}

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("DMZ/Fauna");
	private static final String SOL = "dragonminez:sun";

	/** Uma luta de lugar acontecendo agora. */
	static final class Ativo {
		final Lugares.Lugar lugar;
		final ChefeDef def;
		final LutaChefe luta;
		final FabricaCorpo.CorpoChefe corpo;
		final ServerLevel nivel;
		final java.util.Set<java.util.UUID> viramBarra = new java.util.HashSet<>();
		final java.util.Set<String> vistos = new java.util.HashSet<>();
		final boolean[] pontosAtivos;
		Saida saida;
		/** Próximo envio da barra (a troca não passa de 10 por segundo). */
		long proximaBarra;
		long ultimaBarra;
		/** Próxima vez de espelhar a vida no corpo (a sincronização não passa de 4 por segundo). */
		long proximoEspelho;
		/** Última barra mandada, pra decidir se vale gastar rede outra vez. */
		float barraEnviada = -1f;
		boolean pago;
		long sairEm = Long.MAX_VALUE;

		Ativo(Lugares.Lugar l, ChefeDef d, LutaChefe luta, FabricaCorpo.CorpoChefe c, ServerLevel nivel) {
			this.lugar = l;
			this.def = d;
			this.luta = luta;
			this.corpo = c;
			this.nivel = nivel;
			this.pontosAtivos = new boolean[luta.pontos().size()];
			// Every point starts active, so the loop in passo only reports points that change.
			for (int i = 0; i < pontosAtivos.length; i++) pontosAtivos[i] = true;
		}

		/**
		 * The id the client uses for this fight's bar and alerts.
		 */
		String eventoId() { return "fauna:" + lugar.id(); }
	}

	/**
	 * Linked so fights are visited in spawn order.
	 */
	private static final Map<String, Ativo> ATIVOS =
            new java.util.LinkedHashMap<String, Ativo>();
	private static final Map<String, OssosGeo> OSSOS = new HashMap<>();
	private static List<Lugares.Lugar> lugares;
	private static long proximaVarredura;
	private static ChefesDados dados;

	/**
	 * The time zone passed to the daily cheio and pruning checks.
	 */
	private static final java.time.ZoneId FUSO = java.time.ZoneId.of("America/Sao_Paulo");

	@SubscribeEvent
	public static void subiu(ServerStartedEvent e) {
		// Recomeça os caches a cada subida do servidor.
		lugares = null;
		OSSOS.clear();
		DEFS.clear();
		JAR.clear();
		dados = null;
	}

	@SubscribeEvent
	public static void parando(ServerStoppingEvent e) {
		limparTudo("parando");
		lugares = null;
		dados = null;
	}

	@SubscribeEvent
	public static void tique(TickEvent.ServerTickEvent e) {
		// Handles the END phase only, so the work runs once per tick.
		if (e.phase != TickEvent.Phase.END) return;
		if (!ChefesPonte.ligada()) {
			// With the switch off, every running fight closes without a prize.
			if (!ATIVOS.isEmpty()) limparTudo("chave");
			return;
		}
		MinecraftServer s = e.getServer();
		long agora = ChampionsCombatClock.nowMs();

		// A luta roda a cada tique; a varredura dos lugares, uma vez por segundo.
		java.util.Iterator<Ativo> it = ATIVOS.values().iterator();
		while (it.hasNext()) {
			Ativo a = it.next();
			boolean segue;
			try {
				segue = passo(a, s, agora);
			} catch (RuntimeException | LinkageError falha) {
				LOG.error("[Fauna c4] luta em {} falhou; o corpo sai sem prêmio: {}",
						a.lugar.id(), falha.toString(), falha);
				segue = false;
			}
			if (!segue) {
				// Closed before removal so the place, bar, tracking and body are released.
				fechar(a);
				it.remove();
			}
		}

		if (agora >= proximaVarredura) {
			// The next scan is scheduled before scanning, so a scan that throws waits a full
			// second instead of retrying every tick.
			proximaVarredura = agora + 1000L;
			try {
				varrer(s, agora);
			} catch (RuntimeException | LinkageError falha) {
				LOG.error("[Fauna c4] varredura dos lugares falhou: {}", falha.toString(), falha);
			}
		}
	}

	/** Nasce o corpo onde falta, se há gente por perto, o lugar está livre e a conta manda. */
	private static void varrer(MinecraftServer s, long agora) {
		ServerLevel espaco = espaco(s);
		if (espaco == null) return;
		List<Lugares.Lugar> ls = lugares();
		// The wall clock, not the combat clock, is used for the memory, so cooldowns are measured
		// in real time.
		long parede = System.currentTimeMillis();
		MemoriaChefes mem = memoria(s);

		for (Lugares.Lugar l : ls) {
			if (ATIVOS.containsKey(l.id())) continue;
			ChefeDef def = def(l.chefe());
			if (def == null || !ChefesPonte.habilitada(l.chefe())) continue;
			// The cooldown is clamped to 0..10080 minutes. The default of 120 min gives 7,200,000
			// ms.
			long voltaMs = Math.round(def.corpo("voltaMin", 120.0, 0.0, 10080.0) * 60000.0);
			if (mem != null && !mem.disponivel(l.id(), parede, voltaMs)) continue;
			// This is a return, not a continue: once the cap is reached the rest of the scan
			// stops. A maxLutas of 0 means the scan never spawns anything.
			if (ATIVOS.size() >= maxLutas()) return;
			// Reduzido: nada nasce. Gente por perto, trecho carregado, conta mandando.
			if (ChefesPonte.reduzido.getAsBoolean()) continue;
			if (!temGentePerto(espaco, l.pos(), def.corpo("ativacao", 120.0, 16.0, 512.0))) continue;
			if (!carregado(espaco, l.pos())) continue;
			if (!ChefesPonte.podeAbrir.test(l.id(), l.pos())) continue;
			// Aberto e sem corpo: devolve o lugar.
			if (nascer(espaco, l, def, agora) == null) ChefesPonte.fechou.accept(l.id());
		}
	}

	static int maxLutas() {
		return (int) Math.round(num(ChefesPonte.secao(), "maxLutas", 3, 0, 32));
	}

	/** Nasce a luta num lugar. Ver se o trecho está carregado é com quem chama. */
	static Ativo nascer(ServerLevel nivel, Lugares.Lugar l, ChefeDef def, long agora) {
		FabricaCorpo f = ChefesPonte.fabrica;
		if (f == null) return null;
		FabricaCorpo.CorpoChefe corpo =
				f.criar(nivel, def.especie, l.pos(), l.yaw(), def.pontos);
		if (corpo == null || corpo.entidade() == null) {
			LOG.warn("[Fauna c4] {} não nasceu em {} (sem corpo)", def.id, l.id());
			return null;
		}

		// The 31L makes this a long multiplication, so the hash cannot overflow an int. nanoTime
		// makes each spawn of the same place differ.
		long semente = l.id().hashCode() * 31L + System.nanoTime();
		LutaChefe luta = switch (def.id) {
			case "mae_tear" -> new LutaTear(def, l.id(), l.pos(), l.yaw(), ossos(def), agora, semente);
			case "arado" -> new LutaArado(def, l.id(), l.pos(), l.yaw(), l.centroAnel(), ossos(def), agora, semente);
			case "fornalha" -> new LutaFornalha(def, l.id(), l.pos(), l.yaw(), ossos(def), agora, semente);
			case "engodo" -> new LutaEngodo(def, l.id(), l.pos(), l.yaw(), ossos(def), agora, semente);
			default -> null;
		};
		// An unknown id would leave the body without a fight, so it is removed before giving up.
		if (luta == null) {
			corpo.remover();
			return null;
		}
		// A reserva de cada ponto sai da posição dele no modelo do corpo.
		for (int i = 0; i < def.pontos.size(); i++) {
			luta.reservaDoCorpo(i, corpo.pontoNoModelo(i), agora);
		}
		corpo.nomeVisivel(luta.barraVisivel());

		Ativo a = new Ativo(l, def, luta, corpo, nivel);
		a.saida = saida(a);
		// Passed squared: the default 384 gives 147456.
		double rastreio = def.corpo("rastreio", 384.0, 64.0, 1024.0);
		try {
			BossFightService.rastrear(corpo.entidade(), rastreio * rastreio);
		} catch (RuntimeException | LinkageError ignorado) {
			// Sem o rastreador a luta segue.
		}
		// Registered only after the body and the fight both exist, so a failed spawn leaves
		// nothing in ATIVOS.
		ATIVOS.put(l.id(), a);
		if (!luta.recusadosConta.isEmpty() || !def.recusados.isEmpty())
			LOG.warn("[Fauna c4] {}: chaves recusadas, fica o padrão: {} {}",
					def.id, def.recusados, luta.recusadosConta);
		LOG.info("[Fauna c4] {} nasceu em {} ({}, {}, {})", def.id, l.id(),
				Math.round(l.pos().x()), Math.round(l.pos().y()), Math.round(l.pos().z()));
		return a;
	}

	/** Uma batida. Devolve se a luta segue. */
	private static boolean passo(Ativo a, MinecraftServer s, long agora) {
		if (!ChefesPonte.habilitada(a.def.id)) return false;
		if (!a.corpo.vivo()) return false;

		// A finished fight only pays, if it was won, closes the bar and waits for sairEm; one not
		// won closes at once. sairEm is set only on a win, so the abandonment check below is not
		// reached here.
		if (a.luta.acabou()) {
			if (a.luta.vitoria() && !a.pago) pagar(a, s);
			barra(a, agora, true);
			return a.luta.vitoria() && agora < a.sairEm;
		}

		Cena cena = cena(a, s);
		a.luta.passo(agora, cena, a.saida);
		a.corpo.pose(a.luta.pos(), a.luta.yaw());
		a.corpo.estado(a.luta.estadoLaco());
		a.corpo.nomeVisivel(a.luta.barraVisivel());
		// A vida do corpo segue a barra do servidor.
		espelhar(a, agora);

		// Avisa o corpo dos pontos que apagaram ou acenderam.
		java.util.List<LutaChefe.Ponto> ps = a.luta.pontos();
		// Bounded by both lengths in case the fight's point list and the array differ.
		for (int i = 0; i < ps.size() && i < a.pontosAtivos.length; i++) {
			boolean at = ps.get(i).ativo;
			if (at != a.pontosAtivos[i]) {
				a.pontosAtivos[i] = at;
				a.corpo.pontoAtivo(i, at);
			}
		}

		for (Cena.Lutador l : cena.lutadores) {
			// O Engodo não avisa que foi visto.
			if (a.luta.barraVisivel() && !"engodo".equals(a.def.id) && a.vistos.add(l.id())) a.saida.evento(l.id(), "viu");
			ServerPlayer p = s.m_6846_().m_11259_(java.util.UUID.fromString(l.id()));
			if (p != null && CosmosNavigationService.active(p)
					&& a.luta.luta.conta.existente(l.id()) != null) {
				// Quem está navegando perde a parte que tinha na luta.
				a.luta.perdeParte(l.id());
			}
		}

		// Ninguém chega perto há um tempo: o corpo some sem vitória e sem prêmio.
		if (a.luta.abandonada(agora, Math.round(a.def.corpo("semNinguemMs", 30000, 5000, 600000)))) {
			LOG.info("[Fauna c4] {} em {}: ninguém por perto; sai sem vitória e sem prêmio",
					a.def.id, a.lugar.id());
			barra(a, agora, true);
			return false;
		}

		if (a.luta.acabou() && a.luta.vitoria()) {
			pagar(a, s);
			// The break delay defaults to 5000 ms, clamped to 0..30000, so the body stays visible
			// that long after the win.
			a.sairEm = agora + Math.round(a.def.corpo("quebraMs", 5000, 0, 30000));
		}
		barra(a, agora, a.luta.acabou());
		return true;
	}

	/** A cena desta luta: todo lutador dentro do raio, e o resto do mundo que a regra usa. */
	private static Cena cena(Ativo a, MinecraftServer s) {
		Cena c = new Cena();
		CosmosBodyDefinition sol = ChampionsCosmosRegistry.get(SOL);
		if (sol != null) c.sol = new V3(sol.x(), sol.y(), sol.z());

		float mspt = s.m_129903_();
		// Above 1000/12 ≈ 83.3 ms per tick the server runs under 12 ticks per second, and the
		// scene is flagged slow.
		c.lento = mspt > 1000.0f / 12.0f;
		c.reduzido = ChefesPonte.reduzido.getAsBoolean();

		// Quem conta é quem está na dimensão e perto do chefe: online e distante não conta.
		double r = a.def.corpo("raioLuta", 220.0, 32.0, 1024.0);
		double r2 = r * r;
		V3 b = a.luta.pos();
		for (ServerPlayer p : a.nivel.m_6907_()) {
			if (!luta(p)) continue;
			if (p.m_20275_(b.x(), b.y(), b.z()) > r2) continue;
			// Downed players stay in the scene but are marked unable to act.
			boolean pode = !EstadoCaido.caido(p);
			c.com(new Cena.Lutador(p.m_20149_(),
					new V3(p.m_20185_(), p.m_20186_(), p.m_20189_()), p.m_146908_(), p.m_146909_(), pode));
		}
		return c;
	}

	/**
	 * Manda a barra para os jogadores dentro do raio da luta. Guarda quem está vendo para
	 * poder apagar a barra de quem saiu do raio ou quando a luta fecha.
	 */
	private static void barra(Ativo a, long agora, boolean fechar) {
		if (!a.luta.barraVisivel() && !fechar) return;
		float f = (float) a.luta.luta.fracao();
		boolean mudou = Math.abs(f - a.barraEnviada) > 0.0001;
		// Sends when closing, or when the bar changed and the 100 ms gap has passed. It also
		// resends at least once a second even when unchanged.
		if (!fechar && (!mudou || agora < a.proximaBarra) && (agora - a.ultimaBarra) < 1000) return;
		// A 100 ms gap caps updates at 10 per second.
		a.proximaBarra = agora + 100;
		a.ultimaBarra = agora;
		a.barraEnviada = f;
		String nome = a.def.nomeKey;
		double postura = a.luta.luta.fracaoPostura();
		if (fechar) {
			for (java.util.UUID u : a.viramBarra) {
				ServerPlayer p = a.nivel.m_7654_().m_6846_().m_11259_(u);
				if (p != null) ChefesRede.barra(p, a.eventoId(), nome, f, postura, false, false);
			}
			a.viramBarra.clear();
			return;
		}
		double r = a.def.corpo("raioLuta", 220.0, 32.0, 1024.0);
		double r2 = r * r;
		V3 b = a.luta.pos();
		java.util.Set<java.util.UUID> agoraVe = new java.util.HashSet<>();
		for (ServerPlayer p : a.nivel.m_6907_()) {
			// This path does not filter with luta(), so anyone alive or not inside the radius gets
			// the bar.
			if (p.m_20275_(b.x(), b.y(), b.z()) > r2) continue;
			agoraVe.add(p.m_20148_());
			ChefesRede.barra(p, a.eventoId(), nome, f, postura, true, false);
		}
        // Players who were shown the bar and left the radius get a hide message. The set is then
        // replaced by who sees it now.
        for (java.util.UUID u : a.viramBarra) {
            if (agoraVe.contains(u)) continue;
            ServerPlayer p = a.nivel.m_7654_().m_6846_().m_11259_(u);
            if (p != null) {
                ChefesRede.barra(p, a.eventoId(), nome, f, postura, false, false);
            }
        }
        a.viramBarra.clear();
		a.viramBarra.addAll(agoraVe);
	}

	private static void pagar(Ativo a, MinecraftServer s) {
		if (a.pago) return;
		// The flag is set before any work, so an exception further down can never lead to a second
		// payment.
		a.pago = true;
		long parede = System.currentTimeMillis();
		MemoriaChefes mem = memoria(s);
		if (mem != null) {
			// A volta do lugar conta a partir da derrota.
			mem.derrotado(a.lugar.id(), parede);
			mem.podar(parede, FUSO);
		}

		List<ChefesPonte.Premio> partes = new ArrayList<>();
		for (LutaChefe.Resultado r : a.luta.resultados()) {
			// Sem medalha, sem prêmio.
			if (r.medalha() == com.dragonminez.champions.bosses.comum.Medalha.NENHUMA) continue;
			// Without the memory every share is treated as cheio; with it, the state is recorded
			// for the day in FUSO.
			boolean cheio = mem == null || mem.cheio(r.conta(), a.def.especie, parede, FUSO);
			if (cheio && mem != null) mem.marcarCheio(r.conta(), a.def.especie, parede, FUSO);
			ServerPlayer p = null;
			try {
				// A non-UUID account still gets a prize entry, with a null player.
				p = s.m_6846_().m_11259_(java.util.UUID.fromString(r.conta()));
			} catch (IllegalArgumentException ignorado) {
				// conta não-UUID
			}
			partes.add(new ChefesPonte.Premio(p, r.conta(), r.nome(), r.medalha(),
					r.golpes(), r.ativoMs(), cheio));
		}
		if (dados != null) dados.m_77762_();
		try {
			ChefesPonte.pagador.lutaGrande(a.def.especie, a.lugar.id(), List.copyOf(partes), parede);
		} catch (RuntimeException | LinkageError falha) {
			// A luta já acabou: um gancho com falha só fica no log.
			LOG.error("[Fauna c4] gancho de prêmio falhou em {}: {}",
					a.lugar.id(), falha.toString());
		}
		LOG.info("[Fauna c4] {} derrotado em {}: {} conta(s) com medalha; volta em {} min",
				a.def.id, a.lugar.id(), partes.size(), Math.round(a.def.corpo("voltaMin", 120.0, 0, 10080)));
	}

	// --- O jogador acerta o corpo do chefe ---

	/**
	 * O dano bruto de cada golpe, anotado no pedido e lido no dano de fato. O pedido carrega o
	 * número cheio; o dano depois pode vir menor, e fica o maior dos dois. Chave: o hitId do golpe.
	 */
	private static final java.util.Map<java.util.UUID, java.math.BigDecimal> BRUTO =
			new java.util.LinkedHashMap<java.util.UUID, java.math.BigDecimal>() {
				// Insertion order plus this cap evicts the oldest hitId past 512, so requests that
				// are never committed do not pile up.
				@Override protected boolean removeEldestEntry(java.util.Map.Entry<java.util.UUID, java.math.BigDecimal> e) {
					return size() > 512;
				}
			};

	@SubscribeEvent(priority = EventPriority.NORMAL)
	public static void pedido(ChampionsExactDamageEvent e) {
		if (ATIVOS.isEmpty() || e.isCanceled() || e.getHitId() == null
				|| e.getAmount() == null || e.getAmount().signum() <= 0) return;
		// Only hits aimed at the boss body itself are stored.
		if (doCorpo(e.getTarget()) == null) return;
		BRUTO.put(e.getHitId(), e.getAmount());
	}

	/**
	 * LOW priority runs after NORMAL handlers, so pedido has stored the request before this reads
	 * it.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void dano(ChampionsDamageCommittedEvent e) {
		if (ATIVOS.isEmpty() || e.getTarget() == null || e.getAttacker() == null) return;
		for (Ativo a : ATIVOS.values()) {
			int i;
			try {
				i = a.corpo.pontoDe(e.getTarget());
			} catch (RuntimeException falha) {
				i = -1;
			}
			if (i < 0) continue;
			{
				java.math.BigDecimal pedido = e.getHitId() == null ? null
						: BRUTO.remove(e.getHitId());
				// The request carries the full number and the committed amount may be smaller, so
				// the larger counts. Example: request 1000, committed 400, so 1000 goes to the
				// fight.
				java.math.BigDecimal bruto = pedido != null ? pedido.max(e.getAmount()) : e.getAmount();
				ContaServidor.Medida m =
						ContaServidor.medir(e.getAttacker(), bruto, e.getAbility(),
								e.getSource(), a.luta.regras);
				// A hit belongs to a single body, so a hit that does not count ends the search
				// rather than trying the other fights.
				if (!m.conta()) return;
				ServerPlayer dono = m.dono();
				// Fora da dimensão ou do raio da luta não conta.
				double r = a.def.corpo("raioLuta", 220.0, 32.0, 1024.0);
				V3 b = a.luta.pos();
				// The owner, who may differ from the attacker, must be in the fight's level and
				// within raioLuta.
				if (dono.m_9236_() != a.nivel
						|| dono.m_20275_(b.x(), b.y(), b.z()) > r * r) return;
				LivingEntity at = e.getAttacker();
				V3 de = new V3(at.m_20185_(), at.m_20186_() + at.m_20206_() * 0.5, at.m_20189_());
				long agora = ChampionsCombatClock.nowMs();
				a.luta.golpe(i, dono.m_20149_(), m.tipo(), m.canal(), e.getAbility(),
						bruto, m.reguas(), m.atrasado(), de, agora, a.saida);
				// Guarda o nome de quem golpeou.
				ContaGolpes.Parte parte = a.luta.luta.conta.existente(dono.m_20149_());
				if (parte != null && parte.nome.isEmpty()) parte.nome = dono.m_36316_().getName();
				// Espelha a vida logo depois do golpe.
				a.proximoEspelho = 0;
				espelhar(a, agora);
				return;
			}
		}
	}

	// --- O escudo por ponto ---

	private static Ativo doCorpo(Entity corpo) {
		if (corpo == null || ATIVOS.isEmpty()) return null;
		for (Ativo a : ATIVOS.values()) if (a.corpo.entidade() == corpo) return a;
		return null;
	}

	/** Se esse ponto do corpo está ativo numa luta que ainda não acabou. */
	public static boolean pontoAtivo(Entity corpo, int indice) {
		Ativo a = doCorpo(corpo);
		LutaChefe.Ponto p = a == null ? null : a.luta.ponto(indice);
		return p != null && p.ativo && !a.luta.acabou();
	}

	/**
	 * O multiplicador de dano desse golpe no ponto: 1,0 se a luta aceita o acerto, 0,0 se
	 * bloqueia.
	 */
	public static double multiplicador(Entity corpo, int indice, LivingEntity atacante) {
		Ativo a = doCorpo(corpo);
		// An unknown body, a negative index or a null attacker blocks the hit. A non-player
		// attacker is passed with a null account.
		if (a == null || indice < 0 || atacante == null) return 0;
		String quem = atacante instanceof ServerPlayer jp ? jp.m_20149_() : null;
		V3 de = new V3(atacante.m_20185_(), atacante.m_20186_() + atacante.m_20206_() * 0.5,
				atacante.m_20189_());
		return a.luta.aceita(indice, quem, de, ChampionsCombatClock.nowMs(), a.saida) > 0 ? 1 : 0;
	}

	/**
	 * A vida do chefe segue a barra que o servidor calcula (nunca abaixo de 1% nem de um ponto
	 * de vida), no máximo quatro vezes por segundo.
	 */
	private static void espelhar(Ativo a, long agora) {
		if (agora < a.proximoEspelho) return;
		a.proximoEspelho = agora + 250;
		LivingEntity c = a.corpo.entidade();
		if (c == null || !ChampionsExactHealthService.isManaged(c)) return;
		try {
			java.math.BigDecimal max = ChampionsExactHealthService.maximum(c);
			if (max == null || max.signum() <= 0) return;
			// The 1% floor and the ONE floor keep the mirror from ever emptying the body. Example:
			// max 5000 at fraction 0.004 gives 50; max 50 at fraction 0.01 gives 0.5, raised to 1.
			double frac = Math.max(0.01, a.luta.luta.fracao());
			java.math.BigDecimal alvo = max.multiply(java.math.BigDecimal.valueOf(frac))
					.max(java.math.BigDecimal.ONE);
			java.math.BigDecimal atual = ChampionsExactHealthService.current(c);
			// Written only when different, and silently, to avoid extra health events four times a
			// second.
			if (atual == null || atual.compareTo(alvo) != 0) {
				ChampionsExactHealthService.setCurrentSilently(c, alvo);
			}
		} catch (RuntimeException falha) {
			LOG.debug("[Fauna c4] espelho da vida: {}", falha.toString());
		}
	}

	// --- Onde a luta encosta no mundo ---

	private static Saida saida(Ativo a) {
		return new Saida() {
			@Override public void ferir(String jogador, double mult, boolean ki, String golpe) {
				ServerPlayer p = jogador(a, jogador);
				if (p == null || !p.m_6084_() || EstadoCaido.caido(p)) return;
				// The damage factor defaults to 0.35 and is clamped to 0.01..20.
				double fator = num(ChefesPonte.secao(), "danoFator", 0.35, 0.01, 20.0);
				// O multiplicador fica entre 0 e 2.
				DanoJusto.ferir(a.corpo.entidade(), p, Math.max(0, Math.min(2.0, mult)), ki, fator);
				// Um golpe de fechar que derruba o jogador conta como devorado.
				if (golpe != null && golpe.startsWith("fecha")
						&& (!p.m_6084_() || p.m_21224_())) {
					evento(jogador, "devorado");
				}
			}

			@Override public void lancar(String jogador, V3 v) {
				ServerPlayer p = jogador(a, jogador);
				if (p == null || !p.m_6084_()) return;
				// A descida é limitada e a velocidade total não passa de 2,6.
				double vy = Math.max(-0.7, v.y());
				net.minecraft.world.phys.Vec3 vel = new net.minecraft.world.phys.Vec3(v.x(), vy, v.z());
				double t = vel.m_82553_();
				// Caps the speed by scaling. Example: (3, 0, 4) has length 5, scaled by 0.52 to
				// (1.56, 0, 2.08).
				if (t > 2.6) vel = vel.m_82490_(2.6 / t);
				try {
					HitReactions.launch(p, a.corpo.entidade(), vel);
				} catch (RuntimeException | LinkageError falha) {
					LOG.debug("[Fauna c4] lançamento: {}", falha.toString());
				}
			}

			@Override public void fx(JsonObject ev) {
				LivingEntity c = a.corpo.entidade();
				ChefesRede.fx(a.nivel, a.luta.pos(), a.def.corpo("rastreio", 384.0, 64.0, 1024.0),
						ev, a.def.especie, c == null ? -1 : c.m_19879_(),
						a.def.cor, ChampionsCombatClock.nowMs());
			}

			@Override public void clipe(String clipe) { a.corpo.clipe(clipe); }

			@Override public void alerta(String jogador, String chave, long duracaoMs) {
				ServerPlayer p = jogador(a, jogador);
				// Forces a full alpha byte onto the boss colour.
				if (p != null) ChefesRede.alerta(p, a.eventoId(), chave, duracaoMs, 0xFF000000 | a.def.cor);
			}

			@Override public void evento(String jogador, String evento) {
				ServerPlayer p = jogador(a, jogador);
				if (p == null) return;
				try {
					ChefesPonte.ouvinte.evento(p, a.def.especie, evento);
				} catch (RuntimeException | LinkageError falha) {
					LOG.warn("[Fauna c4] evento {}: {}", evento, falha.toString());
				}
			}
		};
	}

	private static ServerPlayer jogador(Ativo a, String conta) {
		try {
			return a.nivel.m_7654_().m_6846_()
					.m_11259_(java.util.UUID.fromString(conta));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Fecha a luta: solta o lugar, apaga a barra, para o rastreio e tira o corpo, cada passo à parte. */
	private static void fechar(Ativo a) {
		// Each step has its own try, so one failure does not skip the rest. The place is released
		// first.
		try { ChefesPonte.fechou.accept(a.lugar.id()); } catch (RuntimeException | LinkageError ignorado) {}
		try { barra(a, ChampionsCombatClock.nowMs(), true); } catch (RuntimeException ignorado) {}
		try { BossFightService.pararRastreio(a.corpo.entidade()); } catch (RuntimeException | LinkageError ignorado) {}
		try { a.corpo.remover(); }
		catch (RuntimeException falha) {
			LOG.warn("[Fauna c4] tirar o corpo de {}: {}", a.lugar.id(), falha.toString());
		}
	}

	static void limparTudo(String motivo) {
		// Cleared even when no fight is running. The count is logged before ATIVOS is emptied.
		BRUTO.clear();
		if (ATIVOS.isEmpty()) return;
		for (Ativo a : ATIVOS.values()) fechar(a);
		LOG.info("[Fauna c4] {} luta(s) de chefe encerradas: {}", ATIVOS.size(), motivo);
		ATIVOS.clear();
	}

	// --- O que os arquivos dizem ---

	private static final Map<String, JsonObject> JAR = new HashMap<>();
	private static final Map<String, ChefeDef> DEFS = new HashMap<>();

	static ChefeDef def(String id) {
		ChefeDef d = DEFS.get(id);
		if (d != null) return d;
		// computeIfAbsent stores nothing when the mapping returns null, so a missing jar file
		// becomes an empty object. It is then cached like any other, and the jar is not read again
		// until the server restarts.
		JsonObject jar = JAR.computeIfAbsent(id, k -> {
			JsonObject j = ChefeDef.doJar(k);
			return j == null ? new JsonObject() : j;
		});
		d = ChefeDef.ler(id, jar, sobre(id));
		DEFS.put(id, d);
		return d;
	}

	public static void recarregar() {
		// JAR is kept, so only the section overrides are read again, not the jar files.
		DEFS.clear();
		lugares = null;
	}

	private static JsonObject sobre(String id) {
		JsonElement e = ChefesPonte.secao().get(id);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	/** O corpo celeste de um lugar pelo id; vazio se o lugar não existe. */
	public static String corpoDoLugar(String id) {
		for (Lugares.Lugar l : lugares()) if (l.id().equals(id)) return l.corpo();
		return "";
	}

	private static List<Lugares.Lugar> lugares() {
		if (lugares != null) return lugares;
		List<Lugares.Lugar> r = new ArrayList<>();
		CosmosBodyDefinition sol = ChampionsCosmosRegistry.get(SOL);
		// Used when the sun is not registered.
		V3 vs = sol == null ? new V3(-32768, 128, 0) : new V3(sol.x(), sol.y(), sol.z());
		for (String id : ChefeDef.IDS) {
			ChefeDef d = def(id);
			for (JsonObject l : d.lugares) {
				String corpo = Lugares.txt(l, "corpo", "");
				// Só corpos fixos do catálogo servem de lugar.
				if (!ChampionsCosmosRegistry.isFixed(corpo)) {
					LOG.warn("[Fauna c4] lugar de {} em corpo que não é fixo do catálogo: {} (ignorado)",
							id, corpo);
					continue;
				}
				CosmosBodyDefinition c = ChampionsCosmosRegistry.get(corpo);
				if (c == null) continue;
				r.add(Lugares.calcular(id, l,
						new Lugares.Corpo(corpo, new V3(c.x(), c.y(), c.z()), c.visualRadius(), c.entryRadius()),
						vs));
			}
		}
		// Immutable, and cached until recarregar or a restart.
		lugares = List.copyOf(r);
		return lugares;
	}

	// --- Os ossos do modelo ---

	private static OssosGeo ossos(ChefeDef d) {
		if (!ChefeDef.bool(d.ossos, "animado", false)) return null;
		// When the geometry is missing the mapping returns null and nothing is cached, so the
		// resources are read again at every spawn of this boss.
		return OSSOS.computeIfAbsent(d.id, k -> {
			JsonObject geo = ler("assets/dragonminez/" + ChefeDef.txt(d.ossos, "geo",
					"geo/entity/fauna_espaco/" + k + ".geo.json"));
			JsonObject anim = ler("assets/dragonminez/" + ChefeDef.txt(d.ossos, "anim",
					"animations/entity/fauna_espaco/" + k + ".animation.json"));
			return geo == null ? null
					: OssosGeo.ler(geo, anim);
		});
	}

	private static JsonObject ler(String caminho) {
		try (java.io.InputStream in = ChefesServico.class.getClassLoader().getResourceAsStream(caminho)) {
			if (in == null) return null;
			JsonElement e = JsonParser.parseReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (Exception falha) {
			return null;
		}
	}

	// --- Costura ---

	private static MemoriaChefes memoria(MinecraftServer s) {
		// Tried again on each call while the data is still missing.
		if (dados == null) dados = ChefesDados.de(s);
		return dados == null ? null : dados.memoria;
	}

	private static ServerLevel espaco(MinecraftServer s) {
		for (ServerLevel l : s.m_129785_()) if (SpaceZeroGravity.inSpace(l)) return l;
		return null;
	}

	private static boolean temGentePerto(ServerLevel nivel, V3 p, double raio) {
		double r2 = raio * raio;
		for (ServerPlayer j : nivel.m_6907_()) {
			if (!luta(j)) continue;
			if (j.m_20275_(p.x(), p.y(), p.z()) <= r2) return true;
		}
		return false;
	}

	/** Conta quem está vivo e não é espectador; criativo só se a seção deixar. */
	private static boolean luta(ServerPlayer p) {
		if (!p.m_6084_() || p.m_5833_()) return false;
		// Creative players count only when criativoConta is true.
		return !p.m_7500_() || ChefeDef.bool(ChefesPonte.secao(), "criativoConta", false);
	}

	private static boolean carregado(ServerLevel nivel, V3 p) {
		// floor before the shift keeps negative coordinates right. Example: x = -0.5 floors to -1
		// and gives chunk -1, while a plain cast would give 0 and chunk 0.
		return nivel.m_7726_().m_5563_((int) Math.floor(p.x()) >> 4, (int) Math.floor(p.z()) >> 4);
	}

	static double num(JsonObject o, String k, double padrao, double min, double max) {
		return ChefeDef.faixa(o, k, padrao, min, max, null, "");
	}

	// --- Comandos ---

	@SubscribeEvent
	public static void comandos(RegisterCommandsEvent e) {
		e.getDispatcher().register(net.minecraft.commands.Commands.m_82127_("admfauna")
				.requires(s -> s.m_6761_(2))
				.then(net.minecraft.commands.Commands.m_82127_("chefes")
						.then(net.minecraft.commands.Commands.m_82127_("status")
								.executes(c -> status(c.getSource())))
						.then(net.minecraft.commands.Commands.m_82127_("limpar")
								.executes(c -> {
									int n = ATIVOS.size();
									limparTudo("comando");
									ok(c.getSource(), n + " luta(s) encerradas, sem prêmio");
									return n;
								}))
						.then(net.minecraft.commands.Commands.m_82127_("liberar")
								.then(net.minecraft.commands.Commands.m_82129_("lugar", StringArgumentType.word())
										.executes(c -> {
											MemoriaChefes m = memoria(c.getSource().m_81377_());
											String l = StringArgumentType.getString(c, "lugar");
											if (m != null) { m.liberar(l); if (dados != null) dados.m_77762_(); }
											ok(c.getSource(), "lugar " + l + " liberado");
											return 1;
										})))
						.then(net.minecraft.commands.Commands.m_82127_("nascer")
								.then(net.minecraft.commands.Commands.m_82129_("lugar", StringArgumentType.word())
										.executes(c -> nascerComando(c.getSource(),
												StringArgumentType.getString(c, "lugar")))))
						.then(net.minecraft.commands.Commands.m_82127_("barra")
								.then(net.minecraft.commands.Commands.m_82129_("permil", IntegerArgumentType.integer(1, 1000))
										.executes(c -> {
											int pm = IntegerArgumentType.getInteger(c, "permil");
											for (Ativo a : ATIVOS.values())
												a.luta.luta.moverBarra(pm / 1000.0 - a.luta.luta.fracao());
											ok(c.getSource(), "barra em " + pm + "‰ em " + ATIVOS.size() + " luta(s)");
											return ATIVOS.size();
										})))));
	}

	private static int status(net.minecraft.commands.CommandSourceStack src) {
		if (!ChefesPonte.ligada()) ok(src, "chefes de lugar: chave desligada ou sem corpo ligado (nada roda)");
		long parede = System.currentTimeMillis();
		MemoriaChefes m = memoria(src.m_81377_());
		for (Lugares.Lugar l : lugares()) {
			Ativo a = ATIVOS.get(l.id());
			ChefeDef d = def(l.chefe());
			long falta = m == null ? 0 : m.faltaMs(l.id(), parede, Math.round(d.corpo("voltaMin", 120.0, 0, 10080) * 60000.0));
			String est = a != null
					? String.format("luta: barra %.0f%%, fase %d, golpe '%s'",
							a.luta.luta.fracao() * 100, a.luta.fase(), a.luta.golpeAtual())
					: falta > 0 ? "volta em " + (falta / 60000 + 1) + " min" : "esperando gente perto";
			ok(src, l.id() + " [" + l.chefe() + "] (" + Math.round(l.pos().x()) + ", "
					+ Math.round(l.pos().y()) + ", " + Math.round(l.pos().z()) + "): " + est);
		}
		return ATIVOS.size();
	}

	/**
	 * Only the dimension, a running fight and the loaded chunk are checked. The cap, the cooldown,
	 * the enabled flag and podeAbrir are not.
	 */
	private static int nascerComando(net.minecraft.commands.CommandSourceStack src, String id) {
		ServerLevel espaco = espaco(src.m_81377_());
		if (espaco == null) { ok(src, "sem a dimensão do espaço"); return 0; }
		if (ATIVOS.containsKey(id)) { ok(src, id + " já está em luta"); return 0; }
		for (Lugares.Lugar l : lugares()) {
			if (!l.id().equals(id)) continue;
			if (!carregado(espaco, l.pos())) {
				ok(src, id + ": o trecho não está carregado (vá até lá: nada carrega chunk)");
				return 0;
			}
			Ativo a = nascer(espaco, l, def(l.chefe()), ChampionsCombatClock.nowMs());
			ok(src, a == null ? id + ": não nasceu (veja o log)" : id + ": nasceu");
			return a == null ? 0 : 1;
		}
		ok(src, "lugar desconhecido: " + id);
		return 0;
	}

	private static void ok(net.minecraft.commands.CommandSourceStack s, String t) {
		s.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("[fauna chefes] " + t), false);
	}

	// --- A leitura para o mapa ---

	/**
	 * Um lugar de chefe para o mapa: posição, guinada e estado (0 livre, 1 em luta,
	 * 2 esperando a volta).
	 */
	public record LugarVisto(String id, String especie, V3 pos, double yaw, int estado) {}

	/**
	 * Os lugares com chefe habilitado; o Engodo só entra quando a barra dele está à vista.
	 */
	public static List<LugarVisto> lugaresVistos() {
		List<LugarVisto> r = new ArrayList<>();
		// Stays empty until the list has been built elsewhere. The memory is read here without
		// being loaded.
		if (lugares == null || !ChefesPonte.ligada()) return r; // nunca montou, não tem lista
		long parede = System.currentTimeMillis();
		MemoriaChefes m = dados == null ? null : dados.memoria;
		for (Lugares.Lugar l : lugares) {
			if (!ChefesPonte.habilitada(l.chefe())) continue;
			Ativo a = ATIVOS.get(l.id());
			// Sem luta com a barra à vista, o Engodo não aparece.
			if ("engodo".equals(l.chefe()) && (a == null || !a.luta.barraVisivel())) continue;
			int estado = a != null ? 1
					: (m != null && m.faltaMs(l.id(), parede, Math.round(def(l.chefe()).corpo("voltaMin", 120.0, 0, 10080) * 60000.0)) > 0) ? 2 : 0;
			V3 p = a != null ? a.luta.pos() : l.pos();
			double y = a != null ? a.luta.yaw() : l.yaw();
			r.add(new LugarVisto(l.id(), l.chefe(), p, y, estado));
		}
		return r;
	}

	/** Quantas lutas estão acontecendo. */
	static int ativos() { return ATIVOS.size(); }
}
