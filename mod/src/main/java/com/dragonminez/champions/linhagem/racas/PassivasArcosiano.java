package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.Movimento;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.Salvamento;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.racas.arcosiano.KiArcosiano;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** Passivas da raça Arcosiana. */
public final class PassivasArcosiano {
	/**
	 * Kept at half of Long.MIN_VALUE so that "agora <= x" is false for any real tick, and "agora -
	 * NUNCA" stays far from overflow. For example, agora = 1000 gives 1000 + 2^62.
	 */
	static final long NUNCA = Long.MIN_VALUE / 2;

	private PassivasArcosiano() {}

	public static List<PassivaBase> todas() {
		return List.of(
				new PresencaImperial(),
				new CrueldadeCalculada(),
				new ExemploPublico(),
				new SemMisericordia(),
				new ImperadorDoCampo(),
				new PoderSuprimido(),
				new LiberacaoGradual(),
				new CorpoAcostumado(),
				new ExplosaoDeLiberacao(),
				new FormaVerdadeira(),
				new RaioCirurgico(),
				new MiraDeImperador(),
				new RajadaDeSupressao(),
				new TiroDeInterceptacao(),
				new ExecucaoADistancia(),
				new FisiologiaExtrema(),
				new CaudaDeCombate(),
				new CarapacaImperial(),
				new SobrevivenciaMonstruosa(),
				new DificilDeMatar());
	}

	static java.util.UUID uuid(net.minecraft.world.entity.Entity e) {
		return e == null ? null : e.m_20148_();
	}

	static net.minecraft.world.entity.LivingEntity achar(List<net.minecraft.world.entity.LivingEntity> l,
			java.util.UUID id) {
		// Linear search by UUID. It returns null on a null list or id, or if nothing is found.
		if (id == null || l == null) return null;
		for (net.minecraft.world.entity.LivingEntity e : l)
			if (e != null && id.equals(e.m_20148_())) return e;
		return null;
	}

	static double anguloEntre(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
		// Zero or near-zero vectors count as 0 degrees. In MiraDeImperador the first tick compares
		// against the initial (0,0,0), so it counts as a steady aim.
		if (a == null || b == null || a.m_82556_() < 1.0e-8 || b.m_82556_() < 1.0e-8) return 0.0;
		// Clamped because rounding can push the dot product of unit vectors slightly past ±1,
		// which would make acos return NaN.
		double c = Math.max(-1.0, Math.min(1.0, a.m_82541_().m_82526_(b.m_82541_())));
		return Math.toDegrees(Math.acos(c));
	}

	/** Fontes de dano do ambiente. */
	static final Set<String> AMBIENTE = Set.of(
			"inFire", "onFire", "lava", "hotFloor", "inWall",
			"drown", "freeze", "fall", "flyIntoWall",
			"solar_heat", "generic"
	);

	// ===== Tronco =====

	public static final class PresencaImperial extends PassivaBase {
		PresencaImperial() { super(3, 0, 0); }

		/**
		 * Clamped at 0. For example, reducao 0.4 gives guard regen ×0.6, and a reducao above 1
		 * gives 0.
		 */
		public static double fator(double reducao) { return Math.max(0.0, 1.0 - reducao); }

		@Override
		public void entrouLuta(LinhagemCtx c, net.minecraft.world.entity.LivingEntity oponente) {
			if (c.emRecarga()) return;
			List<net.minecraft.world.entity.LivingEntity> perto = c.inimigos(c.f("raio"));
			// With no enemy nearby there is no cooldown, so the next fight can trigger it.
			if (perto.isEmpty()) return;
			int dur = c.ticks("duracao");
			double f = fator(c.f("reducao"));
			for (net.minecraft.world.entity.LivingEntity e : perto) c.regenGuarda(e, f, dur);
			c.recargaSegundos("recarga");
			c.janela(dur, dur);
			c.cena(0, oponente);
		}
	}

	public static final class CrueldadeCalculada extends PassivaBase {
		CrueldadeCalculada() { super(3, 0, 1); }

		public static boolean vale(double vidaDepois, double limiar) { return vidaDepois >= 0 && vidaDepois < limiar; }

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			// Per-target cooldown, so other targets can still trigger it.
			if (g.alvoId == null || !vale(g.fracaoDepois, c.f("limiar")) || c.emRecarga(g.alvoId)) return;
			int dur = c.ticks("duracao");
			c.semRegenVida(g.alvo, dur);
			c.recarga(g.alvoId, c.ticks("recargaPorAlvo"));
			c.marca(g.alvo, 0, 0, dur);
			c.cena(0, g.alvo);
		}
	}

	public static final class ExemploPublico extends PassivaBase {
		ExemploPublico() { super(3, 0, 2); }

		public static boolean leve(boolean jogador, boolean chefe) { return jogador || chefe; }

		public static double perdaDaAtual(double fracaoGuarda, double perda) {
			// Loss proportional to the current guard. Example: fraction 0.5 with perda 0.4 removes
			// 0.4 × 0.5 = 0.2. A negative fraction removes nothing.
			return Math.max(0.0, fracaoGuarda) * perda;
		}

		@Override
		public void derrota(LinhagemCtx c, net.minecraft.world.entity.LivingEntity vitima) {
			if (c.emRecarga()) return;
			int n = 0;
			for (net.minecraft.world.entity.LivingEntity e : c.inimigos(c.f("raio"))) {
				if (e != null && e == vitima) continue;
				n++;
				// Players and bosses get only the lighter slow and lose no guard.
				if (leve(e instanceof net.minecraft.world.entity.player.Player, c.ehChefe(e))) {
					c.lentidaoTicks(e, 1.0 - c.f("lentidaoJogador"), c.ticks("duracaoJogador"));
				} else {
					double q = perdaDaAtual(c.fracaoGuardaDe(e), c.f("guarda"));
					if (q > 0) c.danoGuarda(e, q);
					c.lentidaoTicks(e, 1.0 - c.f("lentidao"), c.ticks("duracao"));
				}
			}
			// The cooldown starts only if someone besides the victim was within range.
			if (n == 0) return;
			c.recargaSegundos("recarga");
			c.cena(0, vitima);
		}
	}

	public static final class SemMisericordia extends PassivaBase {
		SemMisericordia() { super(3, 0, 3); }

		public static final class Estado {
			public UUID fugitivo;
			public UUID bonusEm;
			public long fugaAte = NUNCA;
			public long bonusAte = NUNCA;
			/** Perseguição em andamento — ao chegar, renova a janela do bônus. */
			public boolean perseguindo;
			public boolean fugiu(Movimento m, double vida, double limiar) {
				// Health below 0 is treated as outside the threshold.
				return m != null && m.fuga() && vida >= 0 && vida < limiar;
			}

			public boolean gratis(UUID alvo, long agora) {
				// A null target matches any fugitive. The window holds up to and including
				// fugaAte.
				return fugitivo != null && agora <= fugaAte && (alvo == null || alvo.equals(fugitivo));
			}

			public boolean bonus(UUID alvo, long agora) {
				return bonusEm != null && bonusEm.equals(alvo) && agora <= bonusAte;
			}
		}

		/** Detecta a fuga do oponente com vida abaixo do limiar e abre a janela. */
		@Override
		public void oponenteMoveu(LinhagemCtx c, net.minecraft.world.entity.LivingEntity quem, Movimento m,
														 net.minecraft.world.phys.Vec3 destino) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (c.emRecarga() || quem == null || !e.fugiu(m, c.vidaDe(quem), c.f("limiar"))) return;
			int jan = c.ticks("janela");
			e.fugitivo = quem.m_20148_();
			e.fugaAte = c.agora() + jan;
			c.janela(jan, jan);
			c.cena(0, quem);
		}

		/** A perseguição é grátis enquanto o alvo está na janela de fuga. */
		@Override
		public double custoChampions(LinhagemCtx c, AcaoChampions a, net.minecraft.world.entity.LivingEntity alvo) {
			// A multiplier: 0.0 makes the chase free, and 1.0 keeps the normal cost.
			return a == AcaoChampions.PERSEGUICAO
					&& c.estado(Estado.class, Estado::new).gratis(uuid(alvo), c.agora()) ? 0.0 : 1.0;
		}

		@Override
		public void aoAcaoChampions(LinhagemCtx c, AcaoChampions a, net.minecraft.world.entity.LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (a != AcaoChampions.PERSEGUICAO || !e.gratis(uuid(alvo), c.agora())) return;
			// The fugitive becomes the bonus target, and the free-chase window closes.
			e.bonusEm = e.fugitivo;
			e.bonusAte = c.agora() + c.ticks("janelaRush");
			e.perseguindo = true;
			e.fugitivo = null;
			c.recargaSegundos("recarga");
			c.janela(0, 0); // a janela da fuga aberta encerra
			c.cena(1, alvo);
		}

		/** Ao chegar, renova a janela do bônus para o golpe. */
		@Override
		public void perseguicaoChegou(LinhagemCtx c, net.minecraft.world.entity.LivingEntity alvo,
																		net.minecraft.world.phys.Vec3 ponto) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!e.perseguindo || e.bonusEm == null) return;
			// A null target on arrival still renews the bonus. Only a different target is ignored.
			if (alvo != null && !e.bonusEm.equals(alvo.m_20148_())) return;
			e.perseguindo = false;
			e.bonusAte = c.agora() + c.ticks("janelaGolpe");
		}

		/** Bônus só em golpe corpo a corpo no alvo perseguido. */
		@Override
		public double danoCausado(LinhagemCtx c, Golpe g) {
			if (!g.corpoACorpo() || !c.estado(Estado.class, Estado::new).bonus(g.alvoId, c.agora())) return 1.0;
			// Marks the hit so aoCausar knows the bonus was applied and can spend it.
			g.usar(no());
			return 1.0 + c.f("bonus");
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (!g.usou(no())) return;
			Estado e = c.estado(Estado.class, Estado::new);
			e.bonusEm = null; // um bônus por fuga
			e.perseguindo = false; // um golpe por vantagem
		}
	}

	public static final class ImperadorDoCampo extends PassivaBase {
		ImperadorDoCampo() { super(3, 0, 4); }

		public static final class Estado {
			public UUID alvo;
			public UUID dominado;
			public int acumulado;
			public long ate = NUNCA;

			/**
			 * Accumulates only while the same target stays below the health threshold. A target
			 * change or health outside [0, limiar) restarts the count. It fires once every "tempo"
			 * ticks and then starts over.
			 */
			public boolean passo(UUID quem, double vida, int dt, double limiar, int tempo) {
				if (quem == null) {
					alvo = null;
					acumulado = 0;
					return false;
				}
				if (!quem.equals(alvo)) {
					alvo = quem;
					acumulado = 0;
				}
				if (vida >= 0 && vida < limiar) {
					acumulado += dt;
					if (acumulado < tempo) return false;
					acumulado = 0;
					return true;
				}
				acumulado = 0;
				return false;
			}

			public boolean domina(java.util.UUID quem, long agora) {
				return dominado != null && dominado.equals(quem) && agora <= ate;
			}

			public int resta(java.util.UUID quem, long agora) {
				return domina(quem, agora) ? (int) Math.max(0, ate - agora) : 0;
			}

			/** Dentro do cone frontal. */
			public static boolean deFrente(double angulo, double max) {
				return angulo >= 0 && angulo <= max;
			}
		}

		/** Carga = tempo com o alvo travado abaixo do limiar de vida; dominado e de frente, a guarda dele não regenera. */
		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			long agora = c.agora();
			if (e.dominado != null && agora > e.ate) {
				e.dominado = null;
				c.cena(2, null);
			}
			if (e.dominado != null) {
				net.minecraft.world.entity.LivingEntity d = achar(c.inimigos(48.0), e.dominado);
				// Lasts 6 ticks, one more than the 5-tick step passed to passo, so the block does
				// not lapse between calls. The search radius is fixed at 48.
				if (d != null && Estado.deFrente(c.angulo(d), c.f("anguloFrente"))) c.semRegenGuarda(d, 6);
			}
			if (!c.emLuta()) {
				e.alvo = null;
				e.acumulado = 0;
				return;
			}
			net.minecraft.world.entity.LivingEntity alvo = c.alvoTravado();
			java.util.UUID id = uuid(alvo);
			// Targets on cooldown or already dominated accumulate nothing.
			if (id != null && (c.emRecarga(id) || e.domina(id, agora))) {
				e.acumulado = 0;
				return;
			}
			int tempo = c.ticks("tempo");
			if (e.passo(id, c.vidaDe(alvo), 5, c.f("limiar"), tempo)) {
				int dur = c.ticks("duracao");
				e.dominado = id;
				e.ate = agora + dur;
				c.custoFugaUnico(alvo, 1.0 + c.f("custoFuga"), dur);
				c.marca(alvo, 0, 0, dur);
				c.recarga(id, c.ticks("recargaPorAlvo"));
				c.cargas(0, 0); // a carga virou efeito — some até acumular de novo
				c.janela(dur, dur);
				c.cena(0, alvo);
			} else {
				// Ticks shown as whole seconds at 20 ticks per second. For example, acumulado 45
				// of tempo 100 shows 2 of 5.
				c.cargas(e.acumulado / 20, tempo / 20); // carga visível na barra: segundos acumulados
			}
		}

		@Override
		public void fugaTaxada(LinhagemCtx c, net.minecraft.world.entity.LivingEntity alvo, Movimento m) {
			Estado e = c.estado(Estado.class, Estado::new);
			int resta = e.resta(uuid(alvo), c.agora());
			// Reapplies the escape cost only for the time left in the domination.
			if (resta > 0) c.custoFugaUnico(alvo, 1.0 + c.f("custoFuga"), resta);
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			e.alvo = null;
			e.acumulado = 0;
			c.cargas(0, 0); // a carga não sobra para a próxima luta
		}
	}

	// ===== Nó 1 =====

	public static final class PoderSuprimido extends PassivaBase {
		PoderSuprimido() { super(3, 1, 0); }

		public static final class Estado {
			/** Pontos de Ki acumulados, até o máximo. */
			public double reserva;
			/** Pontos da reserva já gastos no total. */
			public double gastoTotal;
			/** Pontos cobertos no disparo atual — o teto porUso vale por disparo. */
			public double cobertoPts;
			/** Momento da luta em que a reserva some. */
			public long someEm = Long.MAX_VALUE;

			public void encher(double pts, double max) { reserva = Math.max(0.0, Math.min(max, reserva + pts)); }

			/** Cobre a falta de Ki com pontos da reserva, respeitando o limite porUso por disparo. */
			public double cobrir(double faltaFrac, double kiPorPonto, double porUso) {
				// All or nothing. If the points would pass the per-shot cap or the reserve,
				// nothing is consumed and the call returns 0. For example, faltaFrac 0.1 with
				// kiPorPonto 0.05 needs 2 points.
				if (!(faltaFrac > 0) || !(kiPorPonto > 0)) return 0;
				double pts = faltaFrac / kiPorPonto;
				if (cobertoPts + pts > porUso + 1e-9) return 0; // teto por disparo
				if (pts > reserva + 1e-9) return 0;
				reserva = Math.max(0.0, reserva - pts);
				cobertoPts += pts;
				gastoTotal += pts;
				return pts;
			}

			/** Ao disparar, consome da reserva o que falta até o teto porUso e devolve esse valor como Ki. */
			public double disparou(double custoFrac, double kiPorPonto, double porUso) {
				double devolve = 0;
				if (custoFrac > 0 && kiPorPonto > 0 && reserva > 0) {
					// Charges only the part of the cost not already covered in this shot, capped
					// by porUso and by the reserve. Example: cost 0.3, kiPorPonto 0.05 gives 6
					// points, capped to porUso 4. With 1 point already covered, 3 points are
					// consumed and 0.15 is returned.
					double pts = Math.min(reserva, Math.max(0.0, Math.min(custoFrac / kiPorPonto, porUso) - cobertoPts));
					reserva -= pts;
					gastoTotal += pts;
					devolve = pts * kiPorPonto;
				}
				// Always reset, so the porUso cap starts fresh on the next shot.
				cobertoPts = 0;
				return devolve;
			}
		}

		/** Mostra a reserva inteira como carga na barra. */
		private static void mostrar(LinhagemCtx c, Estado e) {
			// The 1e-6 keeps a reserve like 2.9999999, left by floating-point subtraction, from
			// showing as 2.
			c.cargas((int) Math.floor(e.reserva + 1e-6), c.i("maximo"));
		}

		/** Fração de parte sobre max; NaN se algum for nulo ou max não for positivo. */
		public static double fracao(BigDecimal parte, BigDecimal max) {
			if (parte == null || max == null || max.signum() <= 0) return Double.NaN;
			// Eight decimals with HALF_EVEN before converting to double.
			return parte.divide(max, 8, RoundingMode.HALF_EVEN).doubleValue();
		}

		/** Fora da luta enche a reserva; na luta, ela some ao passar do prazo. */
		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!c.emLuta()) {
				// Clears any leftover deadline, so a new fight always starts its own "some"
				// countdown.
				e.someEm = Long.MAX_VALUE; // o prazo só corre dentro da luta
				// Each call adds maximo * 5 / enchimento. From empty, the reserve is full after
				// enchimento ticks of 5-tick steps. Math.max keeps a zero enchimento from dividing
				// by zero.
				e.encher(c.f("maximo") * 5.0 / Math.max(1, c.ticks("enchimento")), c.f("maximo"));
			} else if (c.agora() >= e.someEm && e.reserva > 0) {
				e.reserva = 0;
				c.cena(2, null);
			}
			mostrar(c, e);
		}

		@Override
		public void entrouLuta(LinhagemCtx c, net.minecraft.world.entity.LivingEntity oponente) {
			Estado e = c.estado(Estado.class, Estado::new);
			int some = c.ticks("some");
			e.someEm = c.agora() + some;
			// The deadline is always set, but the scene and window only appear if there was a
			// reserve.
			if (e.reserva > 0) { // cena só se o jogador já tinha reserva acumulada
				c.janela(some, some);
				c.cena(0, oponente);
			}
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			// o prazo só vale dentro da luta
			(c.estado(Estado.class, Estado::new)).someEm = Long.MAX_VALUE;
		}

		@Override
		public boolean cobrirFaltaKi(LinhagemCtx c, BigDecimal falta) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!c.emLuta() || e.reserva <= 0) return false; // fora da luta: não absorve nada
			double frac = fracao(falta, c.kiMax());
			if (Double.isNaN(frac)) return false;
			if (e.cobrir(frac, c.f("kiPorPonto"), c.f("porUso")) <= 0) return false;
			// Adds the missing Ki so the technique can run. kiDisparo later charges the reserve
			// for the rest of the cost.
			c.kiSomar(falta); // técnica roda como se o ki tivesse
			mostrar(c, e); // a carga encolhe disparo a disparo
			return true;
		}

		/** O disparo consome a reserva e devolve o Ki coberto. */
		@Override
		public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Outside a fight there is no refund, but the per-shot coverage is still reset.
			if (!c.emLuta()) { e.cobertoPts = 0; return recarga; } // fora da luta, só zera o coberto
			double devolve = e.disparou(fracao(KiArcosiano.custo(c.jogador(), tecnica), c.kiMax()),
					c.f("kiPorPonto"), c.f("porUso"));
			if (devolve > 0) {
				c.kiMais(devolve);
				mostrar(c, e);
			}
			return recarga;
		}

		@Override
		public void cargaInterrompida(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).cobertoPts = 0; // tentativa ≠ disparo: teto intacto
		}
	}

	public static final class LiberacaoGradual extends PassivaBase {
		LiberacaoGradual() { super(3, 1, 1); }

		public static final class Estado {
			public double visto = Double.NaN;
			public double acumulado;
			public int cargas;
			public long ate = NUNCA;

			/** Converte o gasto novo da reserva em cargas (uma a cada porCarga). */
			public int gasto(double total, double porCarga) {
				// The first reading, or a total that went down, only becomes the baseline, so
				// earlier spending does not produce charges.
				if (Double.isNaN(visto) || total < visto) visto = total;
				acumulado += total - visto;
				visto = total;
				int novas = 0;
				// Example: porCarga 2 and the total going from 3 to 8.5 gives 2 charges, with 1.5
				// carried into acumulado.
				while (porCarga > 0 && acumulado >= porCarga - 1e-9) {
					acumulado -= porCarga;
					novas++;
				}
				return novas;
			}

			public void ganhar(int n, int max, long agora, int duracao) {
				cargas = Math.min(max, cargas + n);
				// Every gain renews the whole duration for all charges.
				ate = agora + duracao;
			}

			/** Reduz o dreno da forma em porCarga por carga, enquanto durar. */
			public double fator(long agora, double porCarga) {
				// Example: porCarga 0.1 with 3 charges gives a drain factor of 0.7. The result
				// never goes below 0.
				return cargas > 0 && agora <= ate ? Math.max(0.0, 1.0 - porCarga * cargas) : 1.0;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			long agora = c.agora();
			if (e.cargas > 0 && agora > e.ate) {
				e.cargas = 0;
				c.cargas(0, 0); // cargas expiradas
			}
			// Reads the Poder Suprimido state of node (1, 0). Without that state no charges are
			// produced.
			PoderSuprimido.Estado ps = c.estadoDe(LinhagemIds.no(1, 0), PoderSuprimido.Estado.class); // o gasto vem da reserva do Poder Suprimido
			if (ps == null) return;
			int novas = e.gasto(ps.gastoTotal, c.f("porCarga"));
			if (novas <= 0) return;
			int max = c.i("cargasMax");
			int dur = c.ticks("duracao");
			boolean primeira = e.cargas == 0;
			e.ganhar(novas, max, agora, dur);
			c.cargas(e.cargas, max);
			c.janela(dur, dur);
			if (primeira) c.cena(0, null); // cena só na primeira carga
		}

		@Override
		public double drenoForma(LinhagemCtx c) {
			return c.estado(Estado.class, Estado::new).fator(c.agora(), c.f("reducao"));
		}
	}

	public static final class CorpoAcostumado extends PassivaBase {
		CorpoAcostumado() { super(3, 1, 2); }

		public static final class Estado {
			public int tempo;
			public boolean ativo;

			/** @return true no momento em que ativa. */
			public boolean passo(boolean transformado, int dt, int precisa) {
				if (!transformado) {
					tempo = 0;
					ativo = false;
					return false;
				}
				if (ativo) return false;
				tempo += dt;
				if (tempo < precisa) return false;
				ativo = true;
				return true;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			boolean antes = e.ativo;
			if (e.passo(c.transformado(null), 5, c.ticks("tempo"))) {
				c.cargas(1, 1);
				c.cena(0, null);
			} else if (antes && !e.ativo) {
				c.cargas(0, 0);
			}
		}

		@Override
		public void destransformou(LinhagemCtx c, String de, boolean porVontade) {
			Estado e = c.estado(Estado.class, Estado::new);
			e.tempo = 0;
			if (e.ativo) {
				e.ativo = false;
				c.cargas(0, 0); // o acúmulo de TEMPO é estado interno — a carga só existe ativa
			}
		}

		@Override
		public double drenoForma(LinhagemCtx c) {
			return c.estado(Estado.class, Estado::new).ativo ? 1.0 - c.f("reducao") : 1.0;
		}
	}

	public static final class ExplosaoDeLiberacao extends PassivaBase {
		ExplosaoDeLiberacao() { super(3, 1, 3); }

		public static final class Estado {
			public long dashAte = NUNCA;

			public static boolean solta(boolean porVontade, double ki, double kiMin) {
				// Strictly above the minimum, and only for a voluntary detransformation.
				return porVontade && ki > kiMin;
			}
		}

		/** Só a destransformação por vontade, com Ki acima do mínimo, detona. */
		@Override
		public void destransformou(LinhagemCtx c, String de, boolean porVontade) {
			if (c.emRecarga() || !Estado.solta(porVontade, c.ki(), c.f("kiMin"))) return;
			c.onda(c.f("raio"), c.f("empurrao"), 0.0);
			c.vigorMais(c.f("vigor"));
			int jan = c.ticks("janela");
			c.estado(Estado.class, Estado::new).dashAte = c.agora() + jan;
			c.recargaSegundos("recarga");
			c.janela(jan, jan);
			c.cena(0, null);
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			// Only the first dash inside the window is extended. aoDash then closes the window.
			if (c.agora() > c.estado(Estado.class, Estado::new).dashAte) return;
			d.distancia *= 1.0 + c.f("distancia");
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			if (!d.usou(no())) return;
			c.estado(Estado.class, Estado::new).dashAte = NUNCA;
			c.janela(0, 0); // a janela encerra no uso
			c.cena(1, d.alvo);
		}
	}

	public static final class FormaVerdadeira extends PassivaBase {
		FormaVerdadeira() { super(3, 1, 4); }

		public static final class Estado {
			public long cemAte = NUNCA;
			public long fadigaAte = NUNCA;
			/**
			 * Starts true, so no fatigue warning before the first activation.
			 */
			public boolean fadigaAvisada = true;

			public static boolean liga(boolean transformado, double ki, double limiar) {
				return transformado && ki < limiar;
			}

			public void ligar(long agora, int duracao, int fadiga) {
				cemAte = agora + duracao;
				// Fatigue starts right after the 100% window, with no gap between them.
				fadigaAte = cemAte + fadiga;
				fadigaAvisada = false;
			}

			public boolean cem(long agora) { return agora <= cemAte; }

			public boolean fadiga(long agora) { return agora > cemAte && agora <= fadigaAte; }
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			long agora = c.agora();
			if (!e.fadigaAvisada && e.fadiga(agora)) {
				e.fadigaAvisada = true;
				int f = c.ticks("fadiga");
				c.janela(f, f); // a janela passa a contar a fadiga
				c.cena(2, null, 1);
			}
			// At most once per fight, and never while the window is still active.
			if (!c.emLuta() || c.emRecarga() || c.usadoNaLuta("cem") || e.cem(agora)) return;
			if (!Estado.liga(c.transformado(null), c.ki(), c.f("kiLimiar"))) return;
			int dur = c.ticks("duracao");
			c.usarNaLuta("cem");
			e.ligar(agora, dur, c.ticks("fadiga"));
			c.recargaSegundos("recarga");
			c.janela(dur, dur);
			c.cena(0, c.oponente());
		}

		@Override
		public double drenoForma(LinhagemCtx c) {
			// No form drain during the window, and formaNaoCai keeps the form from ending.
			return c.estado(Estado.class, Estado::new).cem(c.agora()) ? 0.0 : 1.0;
		}

		@Override
		public boolean formaNaoCai(LinhagemCtx c) {
			return c.estado(Estado.class, Estado::new).cem(c.agora());
		}

		@Override
		public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
			boolean forte = tipo == TipoGolpe.FORTE || tipo == TipoGolpe.STRIKE; // strike conta como forte
			return forte && c.estado(Estado.class, Estado::new).cem(c.agora())
					? 1.0 + c.f("bonusGuarda") : 1.0;
		}

		@Override
		public double regen(LinhagemCtx c, Recurso r) {
			return r == Recurso.KI && c.estado(Estado.class, Estado::new).fadiga(c.agora())
					? 1.0 - c.f("regenFadiga") : 1.0;
		}
	}

	// ===== Nó 2 =====

	public static final class RaioCirurgico extends PassivaBase {
		RaioCirurgico() { super(3, 2, 0); }

		/** Acertos de Ki seguidos no mesmo alvo; um erro após a tolerância zera a sequência. */
		public static final class Estado {
			public UUID alvo;
			public UUID marcado; // alvo marcado (o Ki pequeno atravessa a barreira dele)
			public int seguidos;
			public long ultimo = NUNCA;
			public long marcaAte = NUNCA;

			/**
			 * A target change restarts the sequence. It returns true every "acertos" consecutive
			 * hits and then starts over.
			 */
			public boolean acerto(UUID quem, long agora, int acertos) {
				if (quem == null) return false;
				if (!quem.equals(alvo)) { // trocou de alvo
					alvo = quem;
					seguidos = 0;
				}
				seguidos++;
				ultimo = agora;
				if (seguidos < acertos) return false;
				seguidos = 0;
				return true;
			}

			public boolean errou(long agora, int tolerancia) {
				// Only breaks the sequence if more than "tolerancia" ticks have passed since the
				// last hit and the sequence is not empty. ultimo starts at NUNCA, so the
				// difference is positive and large.
				if (agora - ultimo <= tolerancia || seguidos == 0) return false;
				seguidos = 0;
				return true;
			}

			public boolean marcado(UUID quem, long agora) {
				return marcado != null && marcado.equals(quem) && agora <= marcaAte;
			}
		}

		/** Projétil que erra, passada a tolerância, quebra a sequência. */
		@Override
		public void projetilErrou(LinhagemCtx c, net.minecraft.world.entity.Entity projetil) {
			if (c.estado(Estado.class, Estado::new).errou(c.agora(),
					c.ticks("toleranciaErro"))) c.cargas(0, c.i("acertos"));
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			e.seguidos = 0; // carga não sobra pra próxima luta
			e.alvo = null;
			c.cargas(0, 0);
		}

		/** Só golpes de Ki contam. */
		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (!g.ki()) return;
			Estado e = c.estado(Estado.class, Estado::new);
			long agora = c.agora();
			// golpe no alvo marcado consome a marca
			if (e.marcado(g.alvoId, agora) && (g.usou(no()) || Golpe.kiPequeno(g.kiTipo))) {
				e.marcado = null;
				c.marca(g.alvo, 0, 0, 0); // remove a marca
				c.janela(0, 0); // a janela encerra no uso
				c.cena(1, g.alvo);
				return;
			}
			// Updated even for hits that do not count, so any Ki hit pushes back the miss
			// tolerance.
			e.ultimo = agora;
			if (!g.conta || c.emRecarga() || !c.ganharCarga()) return;
			int acertos = c.i("acertos");
			if (e.acerto(g.alvoId, agora, acertos)) {
				int dur = c.ticks("duracao");
				e.marcado = g.alvoId;
				e.marcaAte = agora + dur;
				c.marca(g.alvo, 0, 0, dur);
				c.recargaSegundos("recarga");
				c.cargas(0, 0); // a carga virou a marca
				c.janela(dur, dur);
				c.cena(0, g.alvo);
			} else {
				c.cargas(e.seguidos, acertos);
			}
		}

		@Override
		public double furaBarreira(LinhagemCtx c, Golpe g) {
			if (!g.ki() || !Golpe.kiPequeno(g.kiTipo)
					|| !c.estado(Estado.class, Estado::new).marcado(g.alvoId, c.agora())) return 0.0;
			// Marks the hit so aoCausar consumes the mark.
			g.usar(no());
			return c.f("atravessa");
		}
	}

	public static final class MiraDeImperador extends PassivaBase {
		MiraDeImperador() { super(3, 2, 1); }

		/** Foco: olhar firme no mesmo alvo travado por um tempo arma o próximo projétil, mais
		 * rápido; trocar de alvo ou dar dash desarma. */
		public static final class Estado {
			public int firme;
			public boolean armada;
			public java.util.UUID alvo;
			public double ox, oy, oz;

			public boolean passo(double angulo, int dt, double maxAngulo, int tempo) {
				if (armada) return false;
				if (angulo > maxAngulo) {
					firme = 0;
					return false;
				}
				firme += dt;
				if (firme < tempo) return false;
				armada = true;
				return true;
			}

			public void desarmar() { armada = false; firme = 0; }
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			net.minecraft.world.phys.Vec3 olhar = c.olhar();
			// The angle is taken against the look from the previous call, before the stored look
			// is replaced.
			double ang = anguloEntre(new net.minecraft.world.phys.Vec3(e.ox, e.oy, e.oz), olhar);
			if (olhar != null) { e.ox = olhar.f_82479_; e.oy = olhar.f_82480_; e.oz = olhar.f_82481_; }
			net.minecraft.world.entity.LivingEntity alvo = c.alvoTravado();
			java.util.UUID id = uuid(alvo);
			// A missing target also disarms, and the focus only builds while a target is locked.
			if (id == null || !Objects.equals(id, e.alvo)) {
				boolean tinha = e.armada;
				e.alvo = id;
				e.desarmar(); // trocar de alvo zera o foco
				if (tinha) c.cargas(0, 0);
				if (id == null) return;
			}
			if (e.passo(ang, 5, c.f("anguloMax"), c.ticks("tempo"))) {
				c.cargas(1, 1);
				c.cena(0, alvo);
			}
		}

		@Override
		public void projetilDisparado(LinhagemCtx c, net.minecraft.world.entity.Entity projetil) {
			if (!c.estado(Estado.class, Estado::new).armada) return;
			c.acelerar(projetil, 1.0 + c.f("velocidade"));
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.armada) c.cargas(0, 0); // o dash desfaz a carga
			e.desarmar(); // e zera o foco
		}

		@Override
		public void alvoTravado(LinhagemCtx c, net.minecraft.world.entity.LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.armada && !Objects.equals(uuid(alvo), e.alvo)) c.cargas(0, 0); // trocou de alvo — a carga some
			// Relocking the same target keeps the current focus and the armed state.
			if (Objects.equals(uuid(alvo), e.alvo)) return;
			e.desarmar();
			e.alvo = uuid(alvo);
		}
	}

	public static final class RajadaDeSupressao extends PassivaBase {
		RajadaDeSupressao() { super(3, 2, 2); }

		/** Acertos de Ki por alvo dentro da janela deslizante, com espaçamento mínimo entre contagens. */
		public static final class Estado {
			public static final int ENTRE_ACERTOS = 10; // ticks mínimos entre acertos contados
			final Map<java.util.UUID, Deque<Long>> acertos = new HashMap<>();
			public long ultimo = NUNCA; // último acerto contado

			public boolean conta(long agora) {
				// Spacing is shared across all targets. ultimo starts at NUNCA, so the first hit
				// always counts.
				if (agora - ultimo < ENTRE_ACERTOS) return false;
				ultimo = agora;
				return true;
			}

			/** Registra o acerto; true ao chegar a quantos acertos no mesmo alvo dentro da janela. */
			public boolean acerto(UUID alvo, long agora, int janela, int quantos) {
				if (alvo == null) return false;
				// Past 8 targets every count is dropped, including the current target's.
				if (acertos.size() > 8) acertos.clear(); // evita crescer sem limite
				Deque<Long> d = acertos.computeIfAbsent(alvo, k -> new ArrayDeque<>());
				d.addLast(agora);
				while (!d.isEmpty() && agora - d.peekFirst() > janela) d.pollFirst();
				if (d.size() < quantos) return false;
				// Completing clears every target, so the next charge starts from zero.
				acertos.clear();
				return true;
			}

			public int contagem(UUID alvo) {
				Deque<Long> d = acertos.get(alvo);
				return d == null ? 0 : d.size();
			}
		}

		/** Acertos de Ki espaçados somam carga; ao completar, reduz a regen de guarda do alvo. */
		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (!g.ki() || !g.conta || c.emRecarga()) return;
			Estado e = c.estado(Estado.class, Estado::new);
			// conta already moved ultimo, so a hit within 10 ticks of the previous counted hit is
			// ignored.
			if (!e.conta(c.agora())) return; // acerto colado no anterior não conta
			int quantos = c.i("acertos");
			if (e.acerto(g.alvoId, c.agora(), c.ticks("janela"), quantos)) {
				int dur = c.ticks("duracao");
				c.regenGuarda(g.alvo, 1.0 - c.f("reducao"), dur);
				c.marca(g.alvo, 0, 0, dur);
				c.recargaSegundos("recarga");
				c.cargas(0, 0); // a carga virou efeito
				c.cena(0, g.alvo);
			} else {
				c.cargas(e.contagem(g.alvoId), quantos);
			}
		}
	}

	public static final class TiroDeInterceptacao extends PassivaBase {
		TiroDeInterceptacao() { super(3, 2, 3); }

		// Resultado da interceptação.
		public static final int NADA = 0, IT = 1, DASH = 2;

		/** Janelas abertas por preparo de IT e por dash de cada oponente. */
		public static final class Estado {
			final java.util.Map<java.util.UUID, Long> preparoAte = new java.util.HashMap<>();
			final java.util.Map<java.util.UUID, Long> dashAte = new java.util.HashMap<>();

			/** Registra o movimento; os mapas são limpos ao passar de 16 entradas. */
			public void moveu(java.util.UUID alvo, Movimento m, long agora, int preparo, int dash) {
				if (alvo == null || m == null) return;
				if (preparoAte.size() > 16) preparoAte.clear();
				if (dashAte.size() > 16) dashAte.clear();
				switch (m) {
					case IT_PREPARO -> preparoAte.put(alvo, agora + preparo);
					// Arrival closes the IT window before any hit.
					case IT_CHEGADA -> preparoAte.remove(alvo);
					// Both kinds of dash open the same window, and a new dash renews it.
					case DASH, DASH_PARA_LONGE -> dashAte.put(alvo, agora + dash);
					default -> { }
				}
			}

			/** Consome a janela aberta: IT, DASH ou NADA. */
			public int interceptar(java.util.UUID alvo, long agora) {
				if (alvo == null) return NADA;
				Long it = preparoAte.get(alvo), d = dashAte.get(alvo);
				// IT takes priority over dash. Each window is spent by only one hit.
				if (it != null && agora <= it) {
					preparoAte.remove(alvo);
					return IT;
				}
				if (d != null && agora <= d) {
					dashAte.remove(alvo);
					return DASH;
				}
				return NADA;
			}
		}

		/** Registra preparo de IT e dash do oponente. */
		@Override
		public void oponenteMoveu(LinhagemCtx c, net.minecraft.world.entity.LivingEntity quem, Movimento m,
														 net.minecraft.world.phys.Vec3 destino) {
			c.estado(Estado.class, Estado::new)
					.moveu(uuid(quem), m, c.agora(), c.ticks("preparo"), c.ticks("janelaDash"));
		}

		/** Acerto de Ki durante a janela cancela o IT ou corta o dash do alvo. */
		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			// Per-target cooldown.
			if (!g.ki() || g.alvoId == null || c.emRecarga(g.alvoId)) return;
			int r = c.estado(Estado.class, Estado::new).interceptar(g.alvoId, c.agora());
			if (r == NADA) return;
			if (r == IT) c.cancelarIt(g.alvo);
			else c.dashDoAlvo(g.alvo, 1.0 - c.f("corteDash"), 1.0, c.ticks("duracaoCorte"));
			c.recarga(g.alvoId, c.ticks("recargaPorAlvo"));
			c.cena(0, g.alvo, r == IT ? 0 : 1);
		}
	}

	public static final class ExecucaoADistancia extends PassivaBase {
		ExecucaoADistancia() { super(3, 2, 4); }

		/** Acertos de Ki em alvos abaixo do limiar de vida, dentro da janela, armam o próximo
		 * projétil pequeno, mais rápido e atravessando. */
		public static final class Estado {
			final Map<UUID, Deque<Long>> acertos = new HashMap<>();
			public boolean armado;
			public long armadoAte = NUNCA;
			public long raioAte = NUNCA;
			public UUID alvo;

			public boolean acerto(UUID alvo, double vida, double limiar, long agora, int janela, int quantos) {
				// Counts only while the target's health after the hit is in [0, limiar).
				if (alvo == null || !(vida >= 0 && vida < limiar)) return false;
				if (acertos.size() > 8) acertos.clear();
				Deque<Long> d = acertos.computeIfAbsent(alvo, k -> new ArrayDeque<>());
				d.addLast(agora);
				while (!d.isEmpty() && agora - d.peekFirst() > janela) d.pollFirst();
				if (d.size() < quantos) return false;
				acertos.clear();
				return true;
			}

			public int contagem(UUID alvo) {
				Deque<Long> d = acertos.get(alvo);
				return d == null ? 0 : d.size();
			}

			public boolean armado(long agora) { return armado && agora <= armadoAte; }
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (!g.ki()) return;
			Estado e = c.estado(Estado.class, Estado::new);
			long agora = c.agora();
			// For 60 ticks after the armed shot, the first Ki hit with a target is treated as that
			// shot's hit. It is consumed without adding charges.
			if (agora <= e.raioAte && g.alvoId != null) { // acerto do projétil acelerado
				e.raioAte = NUNCA;
				c.cena(1, g.alvo, 1);
				return;
			}
			// While armed, nothing accumulates. Hits only refill after the armed shot is spent or
			// expires.
			if (e.armado(agora) || c.emRecarga() || !g.conta || !c.ganharCarga()) return;
			int quantos = c.i("acertos");
			if (e.acerto(g.alvoId, g.fracaoDepois, c.f("limiar"), agora, c.ticks("janela"), quantos)) {
				int val = c.ticks("validade");
				e.armado = true;
				e.armadoAte = agora + val;
				e.alvo = g.alvoId;
				c.cargas(0, 0); // a carga virou o tiro armado
				c.janela(val, val);
				c.cena(0, g.alvo);
			} else {
				c.cargas(e.contagem(g.alvoId), quantos);
			}
		}

		@Override
		public void projetilDisparado(LinhagemCtx c, net.minecraft.world.entity.Entity projetil) {
			Estado e = c.estado(Estado.class, Estado::new);
			// A large projectile keeps the shot armed for the next one.
			if (!e.armado(c.agora()) || !c.projetilPequeno(projetil)) return; // só projétil pequeno
			e.armado = false;
			// The window for counting the armed shot's hit is 60 ticks.
			e.raioAte = c.agora() + 60;
			c.acelerar(projetil, c.f("velocidade"));
			c.prioridadeProjetil(projetil, c.i("atravessa"));
			c.recargaSegundos("recarga");
			c.janela(0, 0); // a janela encerra no uso
			c.cena(1, null, 0);
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.armado && c.agora() > e.armadoAte) { // o tiro armado expirou
				e.armado = false;
				c.cena(2, null);
			}
		}
	}

	// ===== Nó 3: sobrevivência =====

	public static final class FisiologiaExtrema extends PassivaBase {
		FisiologiaExtrema() { super(3, 3, 0); }

		public static boolean ambiente(boolean deOponente, TipoGolpe tipo, String fonte) {
			// Only damage not caused by an opponent, of environment type, from one of the sources
			// in AMBIENTE.
			return !deOponente && tipo == TipoGolpe.AMBIENTE && fonte != null && AMBIENTE.contains(fonte);
		}

		@Override
		public double danoRecebido(LinhagemCtx c, Golpe g) {
			return ambiente(g.deOponente, g.tipo, g.fonte) ? 1.0 - c.f("reducao") : 1.0;
		}
	}

	public static final class CaudaDeCombate extends PassivaBase {
		CaudaDeCombate() { super(3, 3, 1); }

		/**
		 * Requires a melee hit from behind.
		 */
		public static boolean revida(boolean corpoACorpo, boolean pelasCostas) {
			return corpoACorpo && pelasCostas;
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			if (c.emRecarga() || !revida(g.corpoACorpo(), g.pelasCostas())) return;
			c.stagger(g.atacante, c.ticks("stagger"));
			c.empurrar(g.atacante, c.f("empurrao"));
			c.recargaSegundos("recarga");
			c.cena(0, g.atacante);
		}
	}

	public static final class CarapacaImperial extends PassivaBase {
		CarapacaImperial() { super(3, 3, 2); }

		/** Golpe grande recebido arma, por 2 ticks, a redução do próximo empurrão. */
		public static final class Estado {
			public long armadoAte = NUNCA;
			public long usadoEm = NUNCA; // tick do último uso — não rearma no mesmo tick

			public static boolean grande(double fracao, double limiar) { return fracao > limiar; }

			public void armar(long agora) {
				// Never rearms on the tick it was used, and never shortens a window that is
				// already longer.
				if (usadoEm != agora) armadoAte = Math.max(armadoAte, agora + 2);
			}

			public boolean empurrao(long agora) {
				// Spent on the first knockback within the window.
				if (agora > armadoAte) return false;
				armadoAte = NUNCA;
				usadoEm = agora;
				return true;
			}
		}

		@Override
		public double danoRecebido(LinhagemCtx c, Golpe g) {
			// Arms before the damage, from the proposed fraction. aoReceber checks again with the
			// actual fraction.
			if (!g.deOponente || c.emRecarga() || !Estado.grande(g.fracaoProposta, c.f("limiar"))) return 1.0;
			c.estado(Estado.class, Estado::new).armar(c.agora());
			g.usar(no()); // marca o golpe para o aoReceber
			return 1.0;
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			// Also arms if the actual damage exceeds the threshold when the proposed damage did
			// not. The cooldown only starts here.
			if (c.emRecarga() || !(g.usou(no()) || Estado.grande(g.fracaoDano, c.f("limiar")))) return;
			c.estado(Estado.class, Estado::new).armar(c.agora());
			c.recargaSegundos("recarga");
			c.cena(0, g.atacante);
		}

		@Override
		public double empurrao(LinhagemCtx c, net.minecraft.world.entity.LivingEntity atacante, double forca) {
			return c.estado(Estado.class, Estado::new).empurrao(c.agora()) ? 1.0 - c.f("reducao") : 1.0;
		}
	}

	public static final class SobrevivenciaMonstruosa extends PassivaBase {
		SobrevivenciaMonstruosa() { super(3, 3, 3); }

		public static final class Estado {
			public long ate = NUNCA;
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			if (c.emRecarga() || !g.cruzou(c.f("limiar"))) return;
			int dur = c.ticks("duracao");
			c.estado(Estado.class, Estado::new).ate = c.agora() + dur;
			c.recargaSegundos("recarga");
			c.janela(dur, dur);
			c.cena(0, g.atacante);
		}

		@Override
		public boolean podeSerFinalizado(LinhagemCtx c, net.minecraft.world.entity.LivingEntity quem) {
			// Before the first activation ate is NUNCA, so it can always be finished off.
			return c.agora() > c.estado(Estado.class, Estado::new).ate;
		}
	}

	public static final class DificilDeMatar extends PassivaBase {
		DificilDeMatar() { super(3, 3, 4); }

		public static final class Estado {
			// histórico circular das últimas 12 amostras de guarda
			final long[] tempos = new long[12];
			final double[] guardas = new double[12];
			int total, posicao;
			public boolean esvaziar;
			public long esvaziouEm = NUNCA;

			/**
			 * Circular buffer. After 12 samples each new one overwrites the oldest, and total
			 * stops at 12.
			 */
			public void amostra(long agora, double guarda) {
				tempos[posicao] = agora;
				guardas[posicao] = guarda;
				posicao = (posicao + 1) % tempos.length;
				if (total < tempos.length) total++;
			}

			/** Guarda da amostra mais recente até o momento; sem ela, a da mais antiga. */
			public double guardaEm(long momento) {
				// If no sample is at or before the moment, the oldest sample is used. With no
				// samples at all it returns NaN, which the caller replaces with the current guard.
				double melhor = Double.NaN, velha = Double.NaN;
				long mt = Long.MIN_VALUE, vt = Long.MAX_VALUE;
				for (int k = 0; k < total; k++) {
					if (tempos[k] <= momento && tempos[k] > mt) {
						mt = tempos[k];
						melhor = guardas[k];
					}
					if (tempos[k] < vt) {
						vt = tempos[k];
						velha = guardas[k];
					}
				}
				return Double.isNaN(melhor) ? velha : melhor;
			}
		}

		/** Esvazia a guarda do jogador quando o salvamento pediu. */
		private static void esvaziar(LinhagemCtx c, Estado e) {
			// The emptying is deferred. The save callback only sets the flag, and the next tique
			// or received hit performs it.
			if (!e.esvaziar) return;
			e.esvaziar = false;
			e.esvaziouEm = c.agora();
			double atual = c.fracaoGuardaDe(c.jogador());
			if (atual > 0) c.danoGuarda(c.jogador(), atual);
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			esvaziar(c, e);
			e.amostra(c.agora(), c.guarda());
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) { esvaziar(c, c.estado(Estado.class, Estado::new)); }

		@Override
		public boolean ignorarQuebra(LinhagemCtx c, LivingEntity atacante) {
			// True on the tick the guard was emptied and on the next one, so the guard break
			// caused by that emptying is ignored. esvaziouEm starts at NUNCA, so the subtraction
			// is huge and the result is false until the first save.
			return c.agora() - c.estado(Estado.class, Estado::new).esvaziouEm <= 1;
		}

		@Override
		public Salvamento salvamento(LinhagemCtx c, Golpe g) {
			if (c.emRecarga() || c.usadoNaLuta("dificil")) return null;
			// Guard measured "antes" ticks earlier, so a hit that already drained the guard does
			// not block the save.
			double antes = c.estado(Estado.class, Estado::new).guardaEm(c.agora() - c.ticks("antes"));
			if (Double.isNaN(antes)) antes = c.guarda(); // sem histórico, usa a guarda atual
			if (antes < c.f("guardaMin")) return null;
			// State changes happen only in the callback, so a save that is not used spends neither
			// the once-per-fight use nor the cooldown.
			return new Salvamento(3, c.f("vida"), 1, s -> {
				s.usarNaLuta("dificil");
				Estado e = s.estado(Estado.class, Estado::new);
				e.esvaziar = true;
				// Marked now as well, so ignorarQuebra already covers the tick of the save, before
				// the deferred emptying.
				e.esvaziouEm = s.agora();
				s.recargaSegundos("recarga");
				s.cena(3, g.atacante);
			});
		}
	}
}
