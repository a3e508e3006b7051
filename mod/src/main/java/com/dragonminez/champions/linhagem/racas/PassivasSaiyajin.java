package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoQuebra;
import com.dragonminez.champions.linhagem.racas.saiyajin.GuardaDoAlvo;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Passivas da linhagem Saiyajin — uma implementação por passiva, todas sobre as
 * possibilidades de {@link LinhagemCtx}.
 */
public final class PassivasSaiyajin {

	/** Sentinela de "nunca". Mais longe que qualquer tick atual. */
	static final long NUNCA = Long.MIN_VALUE / 2;

	private PassivasSaiyajin() {
	}

	public static List<PassivaBase> todas() {
		// Each call builds new instances inside an unmodifiable list.
		return List.of(
				new AprendizadoEmCombate(),
				new CacadorAereo(),
				new RitmoSaiyajin(),
				new ContraGolpeInstintivo(),
				new PredadorDeCombate(),
				new QuaseMorte(),
				new RecuperacaoSaiyajin(),
				new DorQueEnsina(),
				new SangueGuerreiro(),
				new ZenkaiVerdadeiro(),
				new DesafioDoMaisForte(),
				new SemRecuar(),
				new OrgulhoFerido(),
				new DueloDeElite(),
				new PrincipeDoCombate(),
				new FamiliaridadeComTransformacao(),
				new ExplosaoDeAura(),
				new FormaSobPressao(),
				new TransicaoInstintiva(),
				new GuerreiroAscendente());
	}

	// =================================================================
	// ajudantes
	// =================================================================

	static UUID uuid(LivingEntity e) {
		// A null entity gives a null id, which the state checks here treat as no match.
		return e == null ? null : e.m_20148_();
	}

	/** Família de um golpe: o que a passiva entende por "o mesmo golpe". */
	static TipoGolpe familia(TipoGolpe t) {
		return switch (t) {
			case KI -> TipoGolpe.KI;
			case AGARRAO -> TipoGolpe.AGARRAO;
			// The three heavy types collapse into FORTE, so mixing them counts toward one read;
			// every type not named lands in COMBO.
			case FORTE, STRIKE, FINALIZACAO -> TipoGolpe.FORTE;
			default -> TipoGolpe.COMBO;
		};
	}

	static boolean pesado(TipoGolpe t) {
		return t == TipoGolpe.FORTE || t == TipoGolpe.STRIKE || t == TipoGolpe.FINALIZACAO;
	}

	/** Multiplica o custo de um dash. */
	static void custo(Dash d, double f) {
		// Math.round rounds halves up: a cost of 7 at factor 0.55 is 3.85 and becomes 4.
		d.ki = (int) Math.round(d.ki * f);
		d.vigor = (int) Math.round(d.vigor * f);
	}

	/**
	 * Soma de dano sofrido numa janela móvel.
	 */
	public static final class JanelaDano {
		final java.util.ArrayDeque<double[]> perdas = new java.util.ArrayDeque<>();

		/** Soma a nova fração e devolve o total assentado na janela. */
		public double somar(long agora, double fracao, int janela) {
			perdas.addLast(new double[] {agora, fracao});
			// Ticks are stored as doubles and cast back to long. Entries older than janela are
			// dropped: with agora 100 and janela 40, a loss at 60 stays and one at 59 goes.
			while (!perdas.isEmpty() && agora - (long) perdas.peekFirst()[0] > janela) {
				perdas.pollFirst();
			}
			// limita o tamanho da fila
			if (perdas.size() > 64) {
				perdas.pollFirst();
			}
			double s = 0;
			for (double[] p : perdas) {
				s += p[1];
			}
			return s;
		}

		public void limpar() {
			perdas.clear();
		}
	}

	// =================================================================
	// SESSÃO 1
	// =================================================================

	/**
	 * Aprendizado em Combate. Depois de N golpes da mesma família do mesmo
	 * rival dentro da janela, a janela de defesa contra eles aumenta por um
	 * tempo.
	 */
	public static final class AprendizadoEmCombate extends PassivaBase {

		AprendizadoEmCombate() {
			super(6, 0, 0);
		}

		public static final class Estado {
			/** rival|família → ticks dos golpes recentes. */
			final Map<String, Deque<Long>> vistos = new HashMap<>();
			/** Rival e família lidos, e até quando vale o bônus. */
			public UUID lidoDe;
			public TipoGolpe lidoTipo;
			public long ate = NUNCA;

			/** Registra o golpe; {@code true} quando completa a leitura. */
			public boolean golpe(UUID de, TipoGolpe tipo, long agora,
					int janela, int golpes, int duracao) {
				if (de == null) {
					return false;
				}
				// limita o mapa de leituras
				if (vistos.size() > 16) {
					vistos.clear();
				}
				// The key joins rival and family, so counts are kept per rival per family.
				Deque<Long> d = vistos.computeIfAbsent(de + "|" + tipo, k -> new ArrayDeque<>());
				d.addLast(agora);
				// Example with golpes 3 and janela 40: hits at ticks 0, 20 and 35 complete a read
				// at 35; a hit at 41 would first drop the one at 0.
				while (!d.isEmpty() && agora - d.peekFirst() > janela) {
					d.pollFirst(); // descarta golpes fora da janela
				}
				if (d.size() < golpes) {
					return false;
				}
				// leitura completa: descarta todas as famílias
				vistos.clear();
				this.lidoDe = de;
				this.lidoTipo = tipo;
				this.ate = agora + duracao;
				return true;
			}

			public boolean bonus(UUID de, TipoGolpe tipo, long agora) {
				// A null tipo matches any family read from that rival.
				return lidoDe != null && agora <= ate
						&& lidoDe.equals(de) && (tipo == null || tipo == lidoTipo);
			}
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			if (!g.conta || !g.tipo.acao() || g.atacanteId == null || c.emRecarga()) {
				return;
			}
			Estado e = c.estado(Estado.class, Estado::new);
			int dur = c.ticks("duracao");
			if (!e.golpe(g.atacanteId, familia(g.tipo), c.agora(),
					c.ticks("janela"), c.i("golpes"), dur)) {
				return;
			}
			c.recargaSegundos("recarga");
			c.janela(dur, dur);
			c.cena(0, g.atacante);
		}

		// Não consome o bônus: vale pela duração inteira.
		@Override
		public int janelaDefesaMs(LinhagemCtx c, TipoDefesa t, LivingEntity atacante, TipoGolpe golpe) {
			Estado e = c.estado(Estado.class, Estado::new);
			// A null blow type becomes a null family, so the bonus then covers any family from the
			// read rival.
			return e.bonus(uuid(atacante), golpe == null ? null : familia(golpe), c.agora())
					? c.i("bonusMs") : 0;
		}
	}

	/**
	 * Caçador Aéreo. Acertar alvo no ar acumula cargas que barateiam o próximo
	 * dash aéreo; o dash consome as cargas.
	 */
	public static final class CacadorAereo extends PassivaBase {

		CacadorAereo() {
			super(6, 0, 1);
		}

		public static final class Estado {
			public int cargas;
			public long ate = NUNCA;

			public void acerto(long agora, int max, int janela) {
				// Expired charges are dropped before adding, so a hit after the window starts
				// again at 1.
				if (agora > ate) {
					cargas = 0;
				}
				cargas = Math.min(max, cargas + 1);
				ate = agora + janela;
			}

			public double fator(long agora, double desconto, double minimo) {
				// Example: desconto 0.15 and 3 charges give 0.55, floored at minimo; expired
				// charges give 1.0 even before tique zeroes them.
				return cargas <= 0 || agora > ate ? 1.0 : Math.max(minimo, 1.0 - desconto * cargas);
			}
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (!g.conta || !c.noAr(g.alvo) || !c.ganharCarga()) {
				return;
			}
			Estado e = c.estado(Estado.class, Estado::new);
			int max = c.i("maxCargas");
			int jan = c.ticks("janela");
			e.acerto(c.agora(), max, jan);
			c.cargas(e.cargas, max);
			c.janela(jan, jan);
			if (e.cargas == 1) {
				c.cena(0, g.alvo);
			}
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			if (!d.aereo) {
				return;
			}
			double f = c.estado(Estado.class, Estado::new).fator(c.agora(),
					c.f("desconto"), c.f("minimo"));
			if (f >= 1.0) {
				return;
			}
			custo(d, f);
			// Marking the dash lets aoDash clear the charges only for a dash that actually got the
			// discount.
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			if (!d.usou(no())) {
				return;
			}
			c.estado(Estado.class, Estado::new).cargas = 0;
			c.cargas(0, 0);
			c.janela(0, 0);
			c.cena(1, d.alvo);
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.cargas > 0 && c.agora() > e.ate) {
				e.cargas = 0;
				c.cargas(0, 0);
			}
		}
	}

	/**
	 * Ritmo Saiyajin. A cada N acertos seguidos no mesmo alvo, ganha Vigor e
	 * Barra de Batalha; erros acumulados zeram a sequência.
	 */
	public static final class RitmoSaiyajin extends PassivaBase {

		/** Ticks em que acertos seguidos no mesmo alvo contam como um só. */
		static final int MESMO_GOLPE = 4;
		/** Ticks em que erros seguidos contam como um só. */
		static final int MESMO_ERRO = 10;
		/** Ticks de espera para confirmar que um golpe leve errou. */
		static final int ESPERA_LEVE = 10;

		RitmoSaiyajin() {
			super(6, 0, 2);
		}

		public static final class Estado {
			public UUID alvo;
			public int seguidos;
			public int erros;
			public long ultimo = NUNCA;
			public long ultimoErro = NUNCA;
			/** Até quando o leve armado espera ser resolvido. */
			public long leveAte = NUNCA;

			/** Arma o leve; {@code true} se o anterior expirou sem ser resolvido. */
			public boolean leve(long agora, int espera) {
				// A previous light blow that has not yet expired is simply re-armed without
				// counting as a miss.
				boolean errou = leveErrou(agora);
				leveAte = agora + espera;
				return errou;
			}

			/** {@code true} se o leve armado expirou; nesse caso o desarma. */
			public boolean leveErrou(long agora) {
				if (leveAte != NUNCA && agora > leveAte) {
					leveAte = NUNCA;
					return true;
				}
				return false;
			}

			/** Desarma o leve. */
			public void leveResolvido() {
				leveAte = NUNCA;
			}

			/**
			 * Registra um acerto; {@code true} a cada {@code acertos} acertos
			 * seguidos.
			 */
			public boolean acerto(UUID quem, long agora, int intervalo, int acertos) {
				if (quem == null) {
					return false;
				}
				// acertos no mesmo alvo muito próximos contam uma vez só
				if (quem.equals(alvo) && agora - ultimo < MESMO_GOLPE) {
					return false;
				}
				// A different target or a gap longer than intervalo restarts the streak; the hit
				// that restarts it counts as the first.
				if (!quem.equals(alvo) || agora - ultimo > intervalo) {
					alvo = quem;
					seguidos = 0;
				}
				seguidos++;
				erros = 0;
				ultimo = agora;
				// True on the acertos-th hit and every multiple of it; acertos of 0 or less never
				// pays out.
				return acertos > 0 && seguidos % acertos == 0;
			}

			/** Registra um erro; ao chegar a {@code maxErros}, zera a sequência. */
			public void erro(int maxErros, long agora) {
				// Errors within MESMO_ERRO ticks of the last counted one are ignored, so close
				// reports count once.
				if (agora - ultimoErro < MESMO_ERRO) {
					return;
				}
				ultimoErro = agora;
				if (++erros < maxErros) {
					return;
				}
				seguidos = 0;
				erros = 0;
			}
		}

		/** Conta o erro e atualiza as cargas exibidas. */
		private void errou(LinhagemCtx c, Estado e) {
			e.erro(c.i("erros"), c.agora());
			// Math.max keeps the modulo defined when acertos is 0.
			c.cargas(e.seguidos % Math.max(1, c.i("acertos")), c.i("acertos"));
		}

		@Override
		public void golpeLeve(LinhagemCtx c, LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.leve(c.agora(), ESPERA_LEVE)) {
				errou(c, e); // o leve anterior não foi resolvido
			}
		}

		@Override
		public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry, TipoGolpe tipo) {
			c.estado(Estado.class, Estado::new).leveResolvido();
		}

		@Override
		public void projetilErrou(LinhagemCtx c, Entity projetil) {
			errou(c, c.estado(Estado.class, Estado::new));
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.leveErrou(c.agora())) {
				errou(c, e);
			}
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (!g.tipo.acao()) {
				return;
			}
			Estado e = c.estado(Estado.class, Estado::new);
			// A melee blow resolves the pending light blow even when it does not count for the
			// streak.
			if (g.corpoACorpo()) {
				e.leveResolvido();
			}
			if (!g.conta) {
				return;
			}
			int n = c.i("acertos");
			if (e.acerto(g.alvoId, c.agora(), c.ticks("intervalo"), n)) {
				c.vigorMais(c.f("vigor"));
				c.barraDeBatalha(c.i("barra"));
				c.cena(0, g.alvo);
			}
			// progresso até o próximo bônus
			c.cargas(e.seguidos % Math.max(1, n), n);
		}

		@Override
		public void aoErrar(LinhagemCtx c, ErroCombate erro) {
			errou(c, c.estado(Estado.class, Estado::new));
		}
	}

	/**
	 * Contra-Golpe Instintivo. Defesa perfeita arma, por uma janela, uma reação
	 * mais rápida; o próximo golpe causado desarma.
	 */
	public static final class ContraGolpeInstintivo extends PassivaBase {

		ContraGolpeInstintivo() {
			super(6, 0, 3);
		}

		public static final class Estado {
			public long ate = NUNCA;

			public boolean armado(long agora) {
				return agora <= ate;
			}
		}

		@Override
		public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
			if (c.emRecarga()) {
				return;
			}
			int jan = c.ticks("janela");
			c.estado(Estado.class, Estado::new).ate = c.agora() + jan;
			c.recargaSegundos("recarga");
			c.janela(jan, jan);
			c.cena(0, atacante);
		}

		@Override
		public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
			// Only level 0 becomes -1 while armed; other levels pass through unchanged.
			return nivel == 0 && c.estado(Estado.class, Estado::new).armado(c.agora()) ? -1 : nivel;
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!g.tipo.acao() || !e.armado(c.agora())) {
				return;
			}
			// Any action blow disarms, whether or not it counts.
			e.ate = NUNCA;
			c.janela(0, 0);
			c.cena(1, g.alvo);
		}
	}

	/**
	 * Predador de Combate. Leituras periódicas do alvo travado aumentam a
	 * distância do dash e a velocidade de perseguição contra ele e reduzem a
	 * guarda perdida para ele.
	 */
	public static final class PredadorDeCombate extends PassivaBase {

		PredadorDeCombate() {
			super(6, 0, 4);
		}

		public static final class Estado {
			public UUID alvo;
			public int leituras;
			public long proxima = NUNCA;

			public boolean passo(UUID quem, long agora, int intervalo, int max) {
				if (quem == null) {
					return false;
				}
				// Switching target resets the reads and schedules the first one a full intervalo
				// later.
				if (!quem.equals(alvo)) {
					alvo = quem;
					leituras = 0;
					proxima = agora + intervalo;
					return false; // trocar de alvo não conta como leitura
				}
				// Reads stop at max and come at most once per intervalo.
				if (leituras >= max || agora < proxima) {
					return false;
				}
				leituras++;
				proxima = agora + intervalo;
				return true;
			}

			public int contra(UUID quem) {
				return quem != null && quem.equals(alvo) ? leituras : 0;
			}

			public void zerar() {
				alvo = null;
				leituras = 0;
				proxima = NUNCA;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!c.emLuta()) {
				if (e.alvo != null) {
					e.zerar();
					c.cargas(0, 0);
				}
				return;
			}
			LivingEntity a = c.alvoTravado();
			UUID antes = e.alvo;
			int max = c.i("maxLeituras");
			// uuid(null) makes passo return false without touching state, so losing the lock keeps
			// the current reads.
			if (e.passo(uuid(a), c.agora(), c.ticks("intervalo"), max)) {
				c.cargas(e.leituras, max);
				c.cena(0, a, e.leituras);
			} else if (e.alvo != null && !e.alvo.equals(antes)) {
				// alvo trocado: recomeça do zero
				c.cargas(0, max);
			}
		}

		@Override
		public void alvoTravado(LinhagemCtx c, LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			// A null lock, or the first lock, leaves state alone; only a switch to a different
			// target resets.
			if (alvo != null && e.alvo != null && !e.alvo.equals(alvo.m_20148_())) {
				e.zerar();
				c.cargas(0, 0);
			}
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			int n = c.estado(Estado.class, Estado::new).contra(uuid(d.alvo));
			if (n <= 0 || !d.paraAlvo) {
				return;
			}
			// Example: velocidade 0.1 and 3 reads multiply dash distance by 1.3; pursuit speed
			// uses the same factor, and guardaRecebida gives 1 minus guarda times 3.
			d.distancia *= 1.0 + c.f("velocidade") * n;
		}

		@Override
		public double velocidadePerseguicao(LinhagemCtx c, LivingEntity alvo) {
			return 1.0 + c.f("velocidade")
					* c.estado(Estado.class, Estado::new).contra(uuid(alvo));
		}

		@Override
		public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
			return 1.0 - c.f("guarda")
					* c.estado(Estado.class, Estado::new).contra(uuid(atacante));
		}

		// as leituras zeram ao sair de luta
		@Override
		public void saiuLuta(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).zerar();
			c.cargas(0, 0);
		}
	}

	// =================================================================
	// SESSÃO 2
	// =================================================================

	/**
	 * Quase Morte. Cruzar o limiar de vida, uma vez por luta, acelera a
	 * regeneração de Vigor e reduz o empurrão recebido por um tempo.
	 */
	public static final class QuaseMorte extends PassivaBase {

		QuaseMorte() {
			super(6, 1, 0);
		}

		public static final class Estado {
			public long ate = NUNCA;

			public boolean ativo(long agora) {
				return agora <= ate;
			}
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			// Both usadoNaLuta and the cooldown must allow it, so this fires at most once per
			// fight even if the cooldown is shorter.
			if (!g.cruzou(c.f("limiar")) || c.emRecarga() || c.usadoNaLuta("quaseMorte")) {
				return;
			}
			int dur = c.ticks("duracao");
			c.usarNaLuta("quaseMorte");
			c.estado(Estado.class, Estado::new).ate = c.agora() + dur;
			c.recargaSegundos("recarga");
			c.janela(dur, dur);
			c.cena(0, g.atacante);
		}

		@Override
		public double regen(LinhagemCtx c, Recurso r) {
			return r == Recurso.VIGOR && c.estado(Estado.class, Estado::new).ativo(c.agora())
					? 1.0 + c.f("regenVigor") : 1.0;
		}

		@Override
		public double empurrao(LinhagemCtx c, LivingEntity atacante, double forca) {
			return c.estado(Estado.class, Estado::new).ativo(c.agora()) ? 1.0 - c.f("empurrao") : 1.0;
		}
	}

	/**
	 * Recuperação Saiyajin. Sair de luta com vida abaixo do limiar e se
	 * recuperar fora dela arma, na próxima luta, reduções de guarda e de reação
	 * contra o primeiro golpe pesado.
	 */
	public static final class RecuperacaoSaiyajin extends PassivaBase {

		RecuperacaoSaiyajin() {
			super(6, 1, 1);
		}

		public static final class Estado {
			public boolean pendente;
			public boolean armado;
			public long prontoAte = NUNCA;
			/** Tick em que o golpe pesado chegou. */
			public long golpeTick = NUNCA;

			public void saiu(double vida, double limiar) {
				// Low health on exit only sets pendente; armado is cleared either way, so a charge
				// unused in the last fight is lost.
				if (vida < limiar) {
					pendente = true;
				}
				armado = false;
			}

			/** {@code true} quando a recuperação fora de luta deixa a carga pronta. */
			public boolean recuperou(double vida, boolean emLuta, double limiar,
					long agora, int duracao) {
				// Health must rise strictly above limiarVolta while out of fight; the ready charge
				// then waits duracao ticks for a fight to start.
				if (!pendente || emLuta || vida <= limiar) {
					return false;
				}
				pendente = false;
				prontoAte = agora + duracao;
				return true;
			}

			/** @return {@code true} quando a carga pronta é armada ao entrar em luta. */
			public boolean entrou(long agora) {
				// Entering a fight after prontoAte leaves the charge unarmed.
				if (agora > prontoAte) {
					return false;
				}
				prontoAte = NUNCA;
				armado = true;
				return true;
			}

			public boolean consumir(long agora) {
				if (!armado) {
					return false;
				}
				armado = false;
				golpeTick = agora;
				return true;
			}

			/** Tolerância de dois ticks depois do golpe pesado. */
			public boolean noGolpe(long agora) {
				// With golpeTick still at NUNCA the difference is huge, but because NUNCA is only
				// half of Long.MIN_VALUE it does not overflow for non-negative ticks, so this
				// stays false until a heavy blow is consumed. The two-tick slack lets the guard
				// and reaction hooks that run just after the consuming hook still see the bonus.
				return agora - golpeTick <= 2;
			}
		}

		/** O golpe pesado chegou: consome a carga armada. */
		private static void pesadoChegou(LinhagemCtx c, LivingEntity atacante) {
			if (!c.estado(Estado.class, Estado::new).consumir(c.agora())) {
				return;
			}
			c.cargas(0, 0);
			c.janela(0, 0);
			c.cena(1, atacante);
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).saiu(c.vida(),
					c.f("limiarSaida"));
		}

		@Override
		public void tique(LinhagemCtx c) {
			int dur = c.ticks("duracao");
			if (!c.estado(Estado.class, Estado::new)
					.recuperou(c.vida(), c.emLuta(), c.f("limiarVolta"), c.agora(), dur)) {
				return;
			}
			c.janela(dur, dur);
			c.cena(0, null);
		}

		@Override
		public void entrouLuta(LinhagemCtx c, LivingEntity oponente) {
			if (!c.estado(Estado.class, Estado::new).entrou(c.agora())) {
				return;
			}
			c.cargas(1, 1);
			c.janela(0, 0);
		}

		@Override
		public double danoRecebido(LinhagemCtx c, Golpe g) {
			// Only blows flagged deOponente consume here; the block and guard hooks do not check
			// that flag.
			if (g.deOponente && pesado(g.tipo)) {
				pesadoChegou(c, g.atacante);
			}
			return 1.0;
		}

		@Override
		public void bloqueou(LinhagemCtx c, LivingEntity atacante, boolean parry,
				BigDecimal danoBloqueado, TipoGolpe tipo) {
			if (pesado(tipo)) {
				pesadoChegou(c, atacante);
			}
		}

		@Override
		public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
			// pesadoChegou runs before noGolpe is read, so when this hook is the first to see the
			// heavy blow it consumes the charge and gets the reduction in the same call. Only the
			// first of danoRecebido, bloqueou and this hook consumes, because consumir clears
			// armado.
			if (tipo != null && pesado(tipo)) {
				pesadoChegou(c, atacante);
			}
			return c.estado(Estado.class, Estado::new).noGolpe(c.agora())
					? 1.0 - c.f("reducaoGuarda") : 1.0;
		}

		@Override
		public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
			// The level drops by one but not below 0.
			return c.estado(Estado.class, Estado::new).noGolpe(c.agora()) ? Math.max(0, nivel - 1) : nivel;
		}
	}

	/**
	 * Dor Que Ensina. Perder uma fração da vida numa janela dá cargas que
	 * barateiam dashes para longe, ações defensivas e a guarda ao bloquear.
	 */
	public static final class DorQueEnsina extends PassivaBase {

		DorQueEnsina() {
			super(6, 1, 2);
		}

		public static final class Estado {
			public final JanelaDano perdas = new JanelaDano();
			public int cargas;
			public long bloqueioTick = NUNCA;

			/** @return {@code true} quando o dano acumulado acende uma carga. */
			public boolean perdeu(long agora, double fracao, int janela, double perda, int max) {
				// somar runs before the max check, so damage taken while already at maxCargas
				// still enters the window. Example: perda 0.25 and blows of 0.10, 0.10 and 0.08
				// inside the window sum to 0.28 and light one charge; the window is then emptied,
				// so the next charge needs a fresh 0.25.
				if (perdas.somar(agora, fracao, janela) < perda || cargas >= max) {
					return false;
				}
				perdas.limpar();
				cargas++;
				return true;
			}
		}

		/** Gasta uma carga. */
		private void gastar(LinhagemCtx c, Estado e) {
			e.cargas = Math.max(0, e.cargas - 1);
			c.cargas(e.cargas, c.i("maxCargas"));
			if (e.cargas == 0) {
				c.cena(1, null);
			}
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			if (!g.conta || g.fracaoDano <= 0) {
				return;
			}
			Estado e = c.estado(Estado.class, Estado::new);
			int max = c.i("maxCargas");
			if (!e.perdeu(c.agora(), g.fracaoDano, c.ticks("janela"),
					c.f("perda"), max)) {
				return;
			}
			c.cargas(e.cargas, max);
			c.cena(0, g.atacante);
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			if (!d.paraLonge || c.estado(Estado.class, Estado::new).cargas <= 0) {
				return;
			}
			custo(d, 1.0 - c.f("desconto"));
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			if (d.usou(no())) {
				gastar(c, c.estado(Estado.class, Estado::new));
			}
		}

		@Override
		public double custoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
			return a.defensiva() && c.estado(Estado.class, Estado::new).cargas > 0
					? 1.0 - c.f("desconto") : 1.0;
		}

		@Override
		public void aoAcaoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (a.defensiva() && e.cargas > 0) {
				gastar(c, e);
			}
		}

		@Override
		public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Equality with bloqueioTick keeps the discount for the rest of the tick in which
			// bloqueou spent the last charge, so the result does not depend on which hook runs
			// first.
			return bloqueio && (e.cargas > 0 || e.bloqueioTick == c.agora())
					? 1.0 - c.f("desconto") : 1.0;
		}

		@Override
		public void bloqueou(LinhagemCtx c, LivingEntity atacante, boolean parry, BigDecimal danoBloqueado) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.cargas <= 0 || e.bloqueioTick == c.agora()) {
				return;
			}
			e.bloqueioTick = c.agora(); // no máximo uma carga por tick de bloqueio
			gastar(c, e);
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			e.cargas = 0;
			e.perdas.limpar();
			c.cargas(0, 0);
		}
	}

	/**
	 * Sangue Guerreiro. Quando um atordoamento termina, o próximo golpe contra
	 * essa entidade, dentro da janela, causa dano extra e devolve Vigor.
	 */
	public static final class SangueGuerreiro extends PassivaBase {

		SangueGuerreiro() {
			super(6, 1, 3);
		}

		public static final class Estado {
			public UUID quem;
			public long ate = NUNCA;

			public void abrir(UUID quem, long agora, int janela) {
				// Only one entity is tracked; a later stun ending replaces the previous one.
				this.quem = quem;
				this.ate = agora + janela;
			}

			public boolean contra(UUID alvo, long agora) {
				return quem != null && quem.equals(alvo) && agora <= ate;
			}
		}

		@Override
		public void atordoamentoTerminou(LinhagemCtx c, OrigemStun o, LivingEntity quem) {
			if (quem == null || c.emRecarga()) {
				return;
			}
			int jan = c.ticks("janela");
			c.estado(Estado.class, Estado::new).abrir(quem.m_20148_(), c.agora(), jan);
			c.janela(jan, jan);
			c.marcaSo(quem, 0, 0, jan);
		}

		@Override
		public double danoCausado(LinhagemCtx c, Golpe g) {
			// Once aoCausar starts the cooldown, later blows get no bonus even inside the window.
			if (c.emRecarga()) {
				return 1.0;
			}
			if (!c.estado(Estado.class, Estado::new).contra(g.alvoId, c.agora())) {
				return 1.0;
			}
			// Marking the blow lets aoCausar pay Vigor and start the cooldown only for the blow
			// that got the extra damage.
			g.usar(no());
			return 1.0 + c.f("bonus");
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (!g.usou(no())) {
				return;
			}
			c.estado(Estado.class, Estado::new).quem = null;
			c.vigorMais(c.f("vigor"));
			c.recargaSegundos("recarga");
			c.janela(0, 0);
			c.marcaSo(g.alvo, 0, 0, 0);
			c.cena(0, g.alvo);
		}
	}

	/**
	 * Zenkai Verdadeiro. Cair abaixo do limiar de vida e, depois de sobreviver
	 * um tempo, voltar ao limiar de volta ativa o Zenkai uma vez por luta:
	 * transformação mais barata, atordoamento menor e uma quebra de guarda
	 * ignorada.
	 */
	public static final class ZenkaiVerdadeiro extends PassivaBase {

		ZenkaiVerdadeiro() {
			super(6, 1, 4);
		}

		public static final class Estado {
			/** Tick da queda abaixo do limiar. */
			public long caiuEm = NUNCA;
			public long ate = NUNCA;
			public boolean quebra;

			public void caiu(long agora) {
				if (caiuEm == NUNCA) {
					// Later drops keep the first tick, so survival time counts from the first
					// fall.
					caiuEm = agora; // a primeira queda é a que conta
				}
			}

			/** Sobreviveu o tempo exigido depois da queda e recuperou a vida. */
			public boolean pronto(double vida, long agora, int sobreviver, double volta) {
				return caiuEm != NUNCA && agora - caiuEm >= sobreviver && vida >= volta;
			}

			public void ativar(long agora, int duracao) {
				caiuEm = NUNCA;
				ate = agora + duracao;
				quebra = true;
			}

			public boolean ativo(long agora) {
				return agora <= ate;
			}
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			// vida abaixo de zero não conta como queda
			if (g.fracaoDepois < 0 || g.fracaoDepois >= c.f("limiarQueda")) {
				return;
			}
			if (c.usadoNaLuta("zenkai") || c.emRecarga()) {
				return;
			}
			c.estado(Estado.class, Estado::new).caiu(c.agora());
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!e.pronto(c.vida(), c.agora(), c.ticks("sobreviver"), c.f("limiarVolta"))) {
				return;
			}
			// If the Zenkai is already used or on cooldown when ready, the fall is discarded and a
			// new one is needed.
			if (c.usadoNaLuta("zenkai") || c.emRecarga()) {
				e.caiuEm = NUNCA;
				return;
			}
			int dur = c.ticks("duracao");
			e.ativar(c.agora(), dur);
			c.usarNaLuta("zenkai");
			c.recargaSegundos("recarga");
			boolean deu = c.creditarZenkai();
			c.janela(dur, dur);
			c.cena(0, c.oponente(), deu ? 1 : 0);
		}

		@Override
		public double custoTransformacao(LinhagemCtx c) {
			return c.estado(Estado.class, Estado::new).ativo(c.agora())
					? 1.0 - c.f("custoTransformacao") : 1.0;
		}

		@Override
		public int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
			return c.estado(Estado.class, Estado::new).ativo(c.agora())
					? (int) Math.round(ticks * (1.0 - c.f("atordoamento"))) : ticks;
		}

		@Override
		public boolean ignorarQuebra(LinhagemCtx c, LivingEntity atacante) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!e.ativo(c.agora()) || !e.quebra) {
				return false;
			}
			// uma quebra ignorada por ativação
			e.quebra = false;
			c.cena(1, atacante);
			return true;
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			// Only the pending fall is cleared; an active Zenkai keeps running after the fight
			// ends.
			c.estado(Estado.class, Estado::new).caiuEm = NUNCA;
		}
	}

	// =================================================================
	// SESSÃO 3
	// =================================================================

	/**
	 * Desafio do Mais Forte. Contra oponente mais poderoso, ganha mais Barra de
	 * Batalha.
	 */
	public static final class DesafioDoMaisForte extends PassivaBase {

		DesafioDoMaisForte() {
			super(6, 2, 0);
		}

		public static boolean maisForte(double deles, double meu, double diferenca) {
			// Zero or negative own power never counts as weaker. Example: meu 1000 and diferenca
			// 0.2 need deles of at least 1200.
			return meu > 0 && deles >= meu * (1.0 + diferenca);
		}

		public static int pontos(int pontos, double bonus) {
			// Example: 7 points with bonus 0.25 give 8.75, rounded to 9.
			return (int) Math.round(pontos * (1.0 + bonus));
		}

		@Override
		public int ganhoBarra(LinhagemCtx c, int pontos) {
			LivingEntity o = c.oponente();
			if (o == null) {
				return pontos;
			}
			return maisForte(c.poder(o), c.poder(c.jogador()), c.f("diferencaPoder"))
					? pontos(pontos, c.f("bonusBarra")) : pontos;
		}
	}

	/**
	 * Sem Recuar. Com a vida no limiar ou acima, dash em direção ao alvo fica
	 * mais barato e dash para longe fica mais caro.
	 */
	public static final class SemRecuar extends PassivaBase {

		SemRecuar() {
			super(6, 2, 1);
		}

		public static double fator(boolean paraAlvo, boolean paraLonge, double vida,
				double limiar, double desconto, double penalidade) {
			if (vida < limiar) {
				return 1.0;
			}
			// paraAlvo is checked first, so a dash flagged both ways gets the discount.
			if (paraAlvo) {
				return 1.0 - desconto;
			}
			return paraLonge ? 1.0 + penalidade : 1.0;
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			double f = fator(d.paraAlvo, d.paraLonge, c.vida(),
					c.f("limiarVida"), c.f("desconto"), c.f("penalidade"));
			// A factor of exactly 1.0 skips the rounding in custo.
			if (f != 1.0) {
				custo(d, f);
			}
		}
	}

	/**
	 * Orgulho Ferido. Sofrer uma quebra marca o atacante; o próximo golpe contra
	 * ele causa mais dano à guarda.
	 */
	public static final class OrgulhoFerido extends PassivaBase {

		OrgulhoFerido() {
			super(6, 2, 2);
		}

		public static final class Estado {
			/** Quem causou a quebra. */
			public UUID marcado;
			/** Alvo em que a marca foi consumida. */
			public UUID consumidoEm;
			public long ate = NUNCA;
			public long consumidoTick = NUNCA;

			public void marcar(UUID quem, long agora, int duracao) {
				// A new break replaces the previous mark and its duration.
				marcado = quem;
				ate = agora + duracao;
			}

			public boolean contra(UUID alvo, long agora) {
				return marcado != null && marcado.equals(alvo) && agora <= ate;
			}

			/** Vale também no tick em que a marca foi consumida. */
			public boolean bonus(UUID alvo, long agora) {
				// Also true in the tick the mark was consumed, for that same target, so
				// guardaCausada keeps the bonus whether it runs before or after aoCausar consumes
				// the mark.
				return contra(alvo, agora)
						|| consumidoTick == agora && alvo != null && alvo.equals(consumidoEm);
			}

			public boolean consumir(UUID alvo, long agora) {
				if (!contra(alvo, agora)) {
					return false;
				}
				marcado = null;
				consumidoEm = alvo;
				consumidoTick = agora;
				return true;
			}
		}

		@Override
		public void quebraSofrida(LinhagemCtx c, LivingEntity atacante, TipoQuebra t) {
			if (atacante == null || c.emRecarga()) {
				return;
			}
			int dur = c.ticks("duracao");
			c.estado(Estado.class, Estado::new).marcar(atacante.m_20148_(), c.agora(), dur);
			c.marca(atacante, 0, 0, dur);
			c.recargaSegundos("recarga");
			c.janela(dur, dur);
			c.cena(0, atacante);
		}

		@Override
		public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
			return c.estado(Estado.class, Estado::new).bonus(uuid(alvo), c.agora())
					? 1.0 + c.f("bonusGuarda") : 1.0;
		}

		private static void acertou(LinhagemCtx c, LivingEntity alvo, UUID id) {
			if (!c.estado(Estado.class, Estado::new).consumir(id, c.agora())) {
				return;
			}
			c.marca(alvo, 0, 0, 0);
			c.janela(0, 0);
			c.cena(1, alvo);
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (g.tipo.acao()) {
				acertou(c, g.alvo, g.alvoId);
			}
		}

		// bloqueio e parry também consomem a marca
		@Override
		public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry) {
			acertou(c, alvo, uuid(alvo));
		}
	}

	/**
	 * Duelo de Elite. Sozinho contra um chefe, reações de nível 2 caem para 1
	 * em intervalos e o dano causado à guarda aumenta.
	 */
	public static final class DueloDeElite extends PassivaBase {

		DueloDeElite() {
			super(6, 2, 3);
		}

		public static final class Estado {
			public boolean duelo;
			public long proximo = NUNCA;

			/** Um só inimigo por perto, e ele é chefe. */
			public static boolean duelo(int inimigos, boolean ehChefe) {
				return inimigos == 1 && ehChefe;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			List<LivingEntity> perto = new ArrayList<>();
			for (LivingEntity x : c.inimigos(c.f("raio"))) {
				if (c.aliadoEmLuta(x)) {
					perto.add(x);
				}
			}
			// Recomputed every tick; duelo is true only when exactly one entity passes
			// aliadoEmLuta and it is a boss.
			c.estado(Estado.class, Estado::new).duelo = Estado.duelo(perto.size(),
					perto.size() == 1 && c.ehChefe(perto.get(0)));
		}

		@Override
		public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
			Estado e = c.estado(Estado.class, Estado::new);
			// proximo starts at NUNCA, so the first level-2 reaction in a duel drops at once;
			// later ones wait intervalo.
			if (nivel != 2 || !e.duelo || c.agora() < e.proximo) {
				return nivel;
			}
			e.proximo = c.agora() + c.ticks("intervalo");
			c.cena(0, atacante);
			return 1;
		}

		@Override
		public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
			return c.estado(Estado.class, Estado::new).duelo ? 1.0 + c.f("bonusGuarda") : 1.0;
		}
	}

	/**
	 * Príncipe do Combate. Clash vencido ou flow perfeito dá "orgulho" (até N),
	 * que aumenta o dano causado; com orgulho cheio, o próximo golpe forte
	 * consome tudo, causa mais dano à guarda e pode quebrá-la.
	 */
	public static final class PrincipeDoCombate extends PassivaBase {

		/** Golpe do flow que conta como final. */
		static final int FLOW_FINAL = 6;

		PrincipeDoCombate() {
			super(6, 2, 4);
		}

		public static final class Estado {
			public int orgulho;
			public long ate = NUNCA;
			public long golpeTick = NUNCA;

			/** Orgulho ativo; zera quando a janela expira. */
			public int ativos(long agora) {
				// Reading expired pride zeroes it as a side effect, so every caller, including
				// danoCausado, sees 0 and leaves 0 once the window has passed.
				if (agora > ate) {
					orgulho = 0;
				}
				return orgulho;
			}

			public void ganhar(long agora, int duracao, int max) {
				// Expired pride is cleared first, so a gain after expiry restarts at 1 instead of
				// adding to stale stacks.
				ativos(agora);
				orgulho = Math.min(max, orgulho + 1);
				ate = agora + duracao;
			}

			/** O golpe forte <b>consome todo o orgulho</b> quando está cheio. */
			public boolean principe(long agora, int max) {
				if (ativos(agora) < max) {
					return false;
				}
				orgulho = 0;
				ate = NUNCA;
				golpeTick = agora;
				return true;
			}

			/** Quebra se a guarda do alvo é conhecida e está abaixo do limiar. */
			public static boolean quebra(double guardaDoAlvo, double limiar) {
				// A negative fraction never breaks the guard.
				return guardaDoAlvo >= 0 && guardaDoAlvo < limiar;
			}
		}

		/** Ganha um orgulho e renova a janela. */
		private static void ganhar(LinhagemCtx c, LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			int max = c.i("maxCargas");
			int dur = c.ticks("duracao");
			e.ganhar(c.agora(), dur, max);
			c.cargas(e.orgulho, max);
			c.janela(dur, dur);
			c.cena(0, alvo, e.orgulho);
		}

		/** Golpe forte: consome o orgulho e, se couber, quebra a guarda. */
		private static void golpe(LinhagemCtx c, LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!e.principe(c.agora(), c.i("maxCargas"))) {
				return;
			}
			if (Estado.quebra(GuardaDoAlvo.fracao(c, alvo), c.f("limiarQuebra"))) {
				c.quebrarGuarda(alvo);
			}
			c.cargas(0, 0);
			c.janela(0, 0);
			c.cena(1, alvo);
		}

		@Override
		public void clashVencido(LinhagemCtx c, LivingEntity perdedor) {
			ganhar(c, perdedor);
		}

		@Override
		public void flowPerfeito(LinhagemCtx c, LivingEntity alvo, int golpe) {
			// Only the sixth hit of a perfect flow gives pride.
			if (golpe == FLOW_FINAL) {
				ganhar(c, alvo);
			}
		}

		@Override
		public double danoCausado(LinhagemCtx c, Golpe g) {
			// Example: danoPorCarga 0.05 with 3 active pride gives 1.15.
			return 1.0 + c.f("danoPorCarga") * c.estado(Estado.class, Estado::new).ativos(c.agora());
		}

		// bônus com orgulho cheio ou no tick em que o golpe forte o consumiu
		@Override
		public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
			if (tipo != TipoGolpe.FORTE) {
				return 1.0;
			}
			Estado e = c.estado(Estado.class, Estado::new);
			// The bonus also holds in the tick golpeTick was set, so it applies whether this hook
			// runs before or after the strong blow consumes the full pride.
			return e.ativos(c.agora()) < c.i("maxCargas") && e.golpeTick != c.agora()
					? 1.0 : 1.0 + c.f("bonusGuarda");
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (g.tipo == TipoGolpe.FORTE) {
				golpe(c, g.alvo);
			}
		}

		@Override
		public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry, TipoGolpe tipo) {
			if (tipo == TipoGolpe.FORTE) {
				golpe(c, alvo);
			}
		}

		// sofrer quebra perde todo o orgulho
		@Override
		public void quebraSofrida(LinhagemCtx c, LivingEntity atacante, TipoQuebra t) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.ativos(c.agora()) <= 0) {
				return;
			}
			e.orgulho = 0;
			e.ate = NUNCA;
			c.cargas(0, 0);
			c.janela(0, 0);
			c.cena(2, atacante);
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// orgulho above 0 before the call and 0 after means the window just expired; the
			// display is cleared only once because ativos has zeroed the field.
			if (e.orgulho > 0 && e.ativos(c.agora()) == 0) {
				c.cargas(0, 0);
			}
		}
	}

	// =================================================================
	// SESSÃO 4
	// =================================================================

	/**
	 * Familiaridade com a Transformação. Quanto mais tempo transformado, menor
	 * o dreno da forma, em dois níveis.
	 */
	public static final class FamiliaridadeComTransformacao extends PassivaBase {

		FamiliaridadeComTransformacao() {
			super(6, 3, 0);
		}

		public static final class Estado {
			public long desde = NUNCA;
			public int nivel;

			/** Nível pelo tempo transformado, em ticks. */
			public static int nivel(long tempo, int t1, int t2) {
				// Example: tempo1 600 and tempo2 1200 ticks; 700 ticks transformed is level 1.
				return tempo >= t2 ? 2 : tempo >= t1 ? 1 : 0;
			}
		}

		private static double fator(LinhagemCtx c, int nivel) {
			return nivel == 2 ? 1.0 - c.f("reducao2") : nivel == 1 ? 1.0 - c.f("reducao1") : 1.0;
		}

		private static int nivel(LinhagemCtx c, Estado e) {
			return e.desde == NUNCA ? 0
					: Estado.nivel(c.agora() - e.desde, c.ticks("tempo1"), c.ticks("tempo2"));
		}

		@Override
		public void transformou(LinhagemCtx c, String de, String para) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Any transformation, including one form to another, restarts the timer at level 0.
			e.desde = c.agora();
			e.nivel = 0;
		}

		@Override
		public void destransformou(LinhagemCtx c, String de, boolean porVontade) {
			Estado e = c.estado(Estado.class, Estado::new);
			e.desde = NUNCA;
			e.nivel = 0;
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!c.transformado(null)) {
				e.desde = NUNCA;
				e.nivel = 0;
				return;
			}
			if (e.desde == NUNCA) {
				// A form entered without a transformation event starts counting from the first
				// tique that sees it.
				e.desde = c.agora(); // transformado sem evento de transformação
			}
			int n = nivel(c, e);
			if (n > e.nivel) {
				c.cena(0, null, n); // ao subir de nível
			}
			e.nivel = n;
		}

		@Override
		public double drenoForma(LinhagemCtx c) {
			// The drain factor is recomputed from desde, not read from nivel, so it is current
			// even between tiques.
			return fator(c, nivel(c, c.estado(Estado.class, Estado::new)));
		}
	}

	/**
	 * Explosão de Aura. Ao transformar com inimigos por perto, solta uma onda
	 * que empurra e causa dano à guarda.
	 */
	public static final class ExplosaoDeAura extends PassivaBase {

		ExplosaoDeAura() {
			super(6, 3, 1);
		}

		@Override
		public void transformou(LinhagemCtx c, String de, String para) {
			double r = c.f("raio");
			// No wave and no cooldown when no enemy is within raio.
			if (c.emRecarga() || c.inimigos(r).isEmpty()) {
				return;
			}
			c.onda(r, c.f("empurrao"), c.f("danoGuarda"));
			c.recargaSegundos("recarga");
			c.cena(0, c.oponente());
		}
	}

	/**
	 * Forma Sob Pressão. Sofrer uma quebra enquanto transformado impede a forma
	 * de cair por um tempo.
	 */
	public static final class FormaSobPressao extends PassivaBase {

		FormaSobPressao() {
			super(6, 3, 2);
		}

		public static final class Estado {
			public long ate = NUNCA;
		}

		@Override
		public void quebraSofrida(LinhagemCtx c, LivingEntity atacante, TipoQuebra t) {
			// Only a break taken while transformed opens the window.
			if (c.emRecarga() || !c.transformado(null)) {
				return;
			}
			int dur = c.ticks("duracao");
			c.estado(Estado.class, Estado::new).ate = c.agora() + dur;
			c.recargaSegundos("recarga");
			c.janela(dur, dur);
			c.cena(0, atacante);
		}

		@Override
		public boolean formaNaoCai(LinhagemCtx c) {
			return c.agora() <= c.estado(Estado.class, Estado::new).ate;
		}
	}

	/**
	 * Transição Instintiva. Transformar já transformado custa menos; a troca
	 * aumenta o dreno da forma por um tempo.
	 */
	public static final class TransicaoInstintiva extends PassivaBase {

		/** Ticks entre o desconto e a transformação para contarem como a mesma troca. */
		static final int MESMA_TROCA = 10;

		TransicaoInstintiva() {
			super(6, 3, 3);
		}

		public static final class Estado {
			public long drenoAte = NUNCA;
			public long descontoEm = NUNCA;
		}

		@Override
		public double custoTransformacao(LinhagemCtx c) {
			if (c.emRecarga() || !c.transformado(null)) {
				return 1.0;
			}
			// Records the tick the discount was granted; transformou applies the extra drain only
			// if it follows within MESMA_TROCA ticks.
			c.estado(Estado.class, Estado::new).descontoEm = c.agora();
			return 1.0 - c.f("desconto");
		}

		@Override
		public void transformou(LinhagemCtx c, String de, String para) {
			Estado e = c.estado(Estado.class, Estado::new);
			// With descontoEm at NUNCA the gap is far above MESMA_TROCA, so a transformation with
			// no prior discount does nothing.
			if (c.emRecarga() || c.agora() - e.descontoEm > MESMA_TROCA) {
				return;
			}
			// Clearing descontoEm keeps one discount from opening two drain windows.
			e.descontoEm = NUNCA;
			int dur = c.ticks("duracao");
			e.drenoAte = c.agora() + dur;
			c.recargaSegundos("recarga");
			c.janela(dur, dur);
			c.cena(0, null);
		}

		@Override
		public double drenoForma(LinhagemCtx c) {
			return c.agora() <= c.estado(Estado.class, Estado::new).drenoAte
					? 1.0 + c.f("dreno") : 1.0;
		}
	}

	/**
	 * Guerreiro Ascendente. Transformado e acertando, ganha cargas com o tempo;
	 * sem acertar, perde. As cargas reduzem a guarda perdida enquanto carrega e
	 * logo depois de iniciar uma carga.
	 */
	public static final class GuerreiroAscendente extends PassivaBase {

		GuerreiroAscendente() {
			super(6, 3, 4);
		}

		public static final class Estado {
			public int cargas;
			/** Ticks acumulados para a próxima carga. */
			public int acumulado;
			public long ultimoAcerto = NUNCA;
			public long ultimaPerda = NUNCA;
			public long forteAte = NUNCA;

			public int passo(boolean transformado, long agora, int dt, int intervalo,
					int semAcertar, int max) {
				if (!transformado) {
					int tinha = cargas;
					cargas = 0;
					acumulado = 0;
					// A negative return is the number of charges lost by leaving the form.
					return -tinha;
				}
				// While the last hit is within semAcertar, time accrues toward a charge; tique
				// feeds a dt of 5, so with intervalo 20 a charge comes every fourth call.
				if (agora - ultimoAcerto <= semAcertar) {
					if (cargas >= max) {
						return 0;
					}
					acumulado += dt;
					if (acumulado < intervalo) {
						return 0;
					}
					acumulado = 0;
					cargas++;
					return 1;
				}
				// a perda conta a partir do último acerto ou da última perda
				if (cargas > 0 && agora - Math.max(ultimoAcerto, ultimaPerda) >= semAcertar) {
					cargas--;
					ultimaPerda = agora;
					return -1;
				}
				return 0;
			}
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (!g.conta || !g.tipo.acao() || !c.transformado(null)) {
				return;
			}
			c.estado(Estado.class, Estado::new).ultimoAcerto = c.agora();
		}

		@Override
		public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
			c.estado(Estado.class, Estado::new).forteAte = c.agora()
					+ c.ticks("janelaForte");
		}

		@Override
		public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio,
				TipoGolpe tipo) {
			Estado e = c.estado(Estado.class, Estado::new);
			return e.cargas > 0 && (c.carregando() || c.agora() <= e.forteAte)
					? 1.0 - c.f("reducaoPorCarga") * e.cargas : 1.0;
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			int max = c.i("maxCargas");
			int d = e.passo(c.transformado(null), c.agora(), 5, c.ticks("intervalo"),
					c.ticks("semAcertar"), max);
			if (d == 0) {
				return;
			}
			// A max of 0 when empty hides the display.
			c.cargas(e.cargas, e.cargas == 0 ? 0 : max);
			if (d > 0) {
				c.cena(0, null, e.cargas);
			} else if (e.cargas == 0) {
				c.cena(2, null);
			}
		}

		@Override
		public void destransformou(LinhagemCtx c, String de, boolean porVontade) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.cargas > 0) {
				c.cena(2, null);
			}
			e.cargas = 0;
			e.acumulado = 0;
			c.cargas(0, 0);
		}
	}
}
