/*
 * Defines twenty combat passives as PassivaBase subclasses, and todas() returns one new instance
 * of each. The engine drives them through overridden hooks such as tique, aoDash, custoDash and
 * aoCausar. Each hook receives a LinhagemCtx that supplies the tick clock, tunable values by key,
 * cooldowns, charge indicators and effects. Per-passive memory lives in a nested Estado fetched
 * with c.estado(Estado.class, Estado::new), and NUNCA marks a time that never happened. Extra
 * dashes are granted in dashExtra, which stamps concedido with the current tick; custoDash only
 * alters a dash whose grant carries that same tick, and aoDash reacts afterwards.
 */
package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.Movimento;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Reacao;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.Salvamento;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoQuebra;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public final class PassivasBills {

	/**
	 * Sentinel for "never happened" and the initial value of every long timestamp field in this
	 * file. Using half of Long.MIN_VALUE keeps differences such as agora - NUNCA from overflowing,
	 * so a never-set time reads as very long ago. For example, PreguicaEficiente and SemPressa
	 * treat someone who never attacked or dashed as already rested.
	 */
	static final long NUNCA = Long.MIN_VALUE / 2;

	private PassivasBills() {}

	/**
	 * Builds an immutable list with one new instance of each of the twenty passive classes, in the
	 * order of the numbered sections.
	 */
	public static List<PassivaBase> todas() {
		return List.of(
				new ReflexoFelino(), new BigodesSensoriais(), new PousoPerfeito(),
				new NoveVidas(), new InstintoDivino(),
				new PassoNoAr(), new MudancaDeVetor(), new ImpulsoConservado(),
				new PassoEntreGolpes(), new CaminhoImpossivel(),
				new RastroDeDestruicao(), new DesvioDestrutivo(), new AnguloMorto(),
				new HakaiDeMovimento(), new DancaDaDestruicao(),
				new PreguicaEficiente(), new SemPressa(),
				new TrocaDeAlvoInstantanea(), new CorpoLeve(),
				new DeusQueNaoQuerSerTocado()
		);
	}

	/**
	 * Returns null for a null entity, otherwise the UUID from m_20148_, so callers can compare
	 * against stored UUIDs without their own null check.
	 */
	static UUID uuid(LivingEntity e) {
		return e == null ? null : e.m_20148_();
	}

	/**
	 * Unsigned angle in degrees, from 0 to 180, between two planar vectors; for example (1,0)
	 * against (0,1) gives 90. If either vector is shorter than 1.0e-6 the result is 0, so a
	 * missing direction behaves as "same direction" for every caller here.
	 */
	static double angulo(double ax, double az, double bx, double bz) {
		double la = sqrt(ax * ax + az * az);
		double lb = sqrt(bx * bx + bz * bz);
		if (la < 1.0e-6 || lb < 1.0e-6) return 0.0;
		double c = (ax * bx + az * bz) / (la * lb);
		// The clamp stops rounding error from pushing the cosine just past ±1, where acos would
		// return NaN.
		return toDegrees(acos(Math.max(-1.0, Math.min(1.0, c))));
	}

	/**
	 * Tests whether a straight path from (px,pz) along (dx,dz) for dist blocks passes within raio
	 * of the point (ax,az). The direction is normalised first; t is how far along the path the
	 * point projects, and perp2 is its squared sideways distance. Example: start (0,0), direction
	 * (2,0), dist 5, point (3,1) and raio 1.5 give t 3 and perp2 1, which is under 2.25, so the
	 * result is true.
	 */
	static boolean atravessa(double px, double pz, double dx, double dz, double dist,
	                         double ax, double az, double raio) {
		double l = sqrt(dx * dx + dz * dz);
		if (l < 1.0e-6) return false;
		dx /= l;
		dz /= l;
		double rx = ax - px;
		double rz = az - pz;
		double t = rx * dx + rz * dz;
		// Points behind or level with the start never count. The far end is extended by raio, so a
		// point just past the end of the path is still caught.
		if (t <= 0.0 || t > dist + raio) return false;
		double perp2 = rx * rx + rz * rz - t * t;
		return perp2 <= raio * raio;
	}

	/**
	 * Minimum absolute sideways speed, in the per-tick units of Amostra, for ReflexoFelino to
	 * treat movement as a sidestep.
	 */
	static final double LATERAL_MIN = 0.08;

	/** Velocidade (blocos/tick) a partir da qual conta como a mover-se. */
	static final double MOVENDO = 0.05;
	/** Deslocamento num tique acima disto não conta como andar. */
	static final double SALTO_MAX = 8.0;

	/** Direção conta como "nova" se o rumo roda acima disto. */
	static final double OUTRA_DIRECAO = 30;

	/** Duas direções contam como "cruzadas" só a partir disto. */
	static final double CRUZAR = 120;
	/** Amostras de rumo mais velhas que isto deixam de contar. */
	static final int CRUZAR_TIQUES = 30;
	/** Longe demais do alvo não há "rodar em volta dele". */
	static final double CRUZAR_PERTO = 6.0;

	/** Faixa em que um golpe conta como lateral (em frente ou atrás é frontal). */
	static final double FRENTE = 60.0;
	/**
	 * FRENTE and COSTAS also split hit angles into front, side and back bands for
	 * DancaDaDestruicao.lado.
	 */
	static final double COSTAS = 120.0;

	/**
	 * Keeps the last position and derives a per-tick velocity from successive positions.
	 * ReflexoFelino and PreguicaEficiente feed it from their tique.
	 */
	static final class Amostra {
		double px, pz;
		double vx, vz;
		long t = PassivasBills.NUNCA;

		/** A velocidade sai do deslocamento entre esta amostra e a anterior. */
		void em(Vec3 p, long agora) {
			// The first sample, while t is still NUNCA, only stores the position and leaves
			// velocity at zero. A second sample in the same tick skips the division, keeping the
			// old velocity while the position moves on. Example: px 0 at tick 10, then px 1 at
			// tick 12, gives vx 0.5.
			if (t != NUNCA && agora > t) {
				vx = (p.f_82479_ - px) / (agora - t);
				vz = (p.f_82481_ - pz) / (agora - t);
			}
			px = p.f_82479_;
			pz = p.f_82481_;
			t = agora;
		}

		/**
		 * Planar speed from the last derived velocity; it stays zero until two samples in
		 * different ticks exist.
		 */
		double velocidade() {
			return Math.sqrt(vx * vx + vz * vz);
		}
	}

	// =========================================================================
	// 1 — REFLEXO FELINO
	// =========================================================================

	public static final class ReflexoFelino extends PassivaBase {

		ReflexoFelino() { super(8, 0, 0); }

		public static final class Estado {
			final Amostra amostra = new Amostra();

			/**
			 * Componente lateral da velocidade (o sinal dá o lado). Zero se for pequena
			 * ou se o movimento for mais para a frente ou para trás do que para o lado.
			 */
			public static double lateral(double vx, double vz, double ox, double oz) {
				// The look vector is normalised so that lat and frente are true velocity
				// components; a zero look vector yields no sidestep.
				double l = sqrt(ox * ox + oz * oz);
				if (l < 1.0e-6) return 0.0;
				ox /= l;
				oz /= l;
				// lat projects the velocity onto the look's perpendicular (-oz, ox), and frente
				// projects it onto the look itself. Example: look (0,1) with velocity (0.2,0.05)
				// gives lat -0.2 and frente 0.05, so -0.2 is returned.
				double lat = vx * (-oz) + vz * ox;
				double frente = vx * ox + vz * oz;
				// The movement must be mostly sideways: lat 0.1 with frente 0.15 gives 0, even
				// though 0.1 exceeds LATERAL_MIN.
				if (abs(lat) < LATERAL_MIN || abs(lat) < abs(frente)) return 0.0;
				return lat;
			}

			public double lateral(double ox, double oz) {
				return lateral(amostra.vx, amostra.vz, ox, oz);
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).amostra.em(c.posicao(), c.agora());
		}

		@Override
		public boolean projetilChegando(LinhagemCtx c, LivingEntity atacante) {
			// The dodge needs three things: no active cooldown, existing sideways movement, and a
			// small projectile within 4 blocks. Without all three it returns false and changes
			// nothing.
			if (c.emRecarga()) return false;

			Vec3 o = c.olhar();
			Estado e = c.estado(Estado.class, Estado::new);
			double lat = e.lateral(o.f_82479_, o.f_82481_);
			if (lat == 0.0 || !simplesPerto(c)) return false;

			// Passo perpendicular ao olhar, para o lado em que já se move.
			double l = sqrt(o.f_82479_ * o.f_82479_ + o.f_82481_ * o.f_82481_);
			// Dividing by the look length makes the offset (-oz*s, ox*s) exactly c.f("passo")
			// long. Its sign follows lat, so the step continues along the perpendicular the player
			// was already moving on.
			double s = Math.signum(lat) * c.f("passo") / l;
			Vec3 destino = c.posicao().m_82520_(-o.f_82481_ * s, 0, o.f_82479_ * s);
			// Sem passo, não gasta a recarga.
			if (!c.passoPara(destino)) return false;

			c.recargaSegundos("recarga");
			c.cena(0, atacante);
			return true;
		}

		/** Há um projétil pequeno a menos de 4 blocos? */
		static boolean simplesPerto(LinhagemCtx c) {
			// Stops at the first small projectile found; larger projectiles nearby do not trigger
			// the dodge.
			for (Entity p : c.projeteisPerto(4.0)) {
				if (c.projetilPequeno(p)) return true;
			}
			return false;
		}
	}

	// =========================================================================
	// 2 — BIGODES SENSORIAIS
	// =========================================================================

	public static final class BigodesSensoriais extends PassivaBase {

		/**
		 * Side codes passed to the effect through cena; lado returns -1 when there is nothing to
		 * signal.
		 */
		public static final int ESQUERDA = 0;
		public static final int DIREITA = 1;
		public static final int ATRAS = 2;

		BigodesSensoriais() { super(8, 0, 1); }

		public static final class Estado {

			/**
			 * Lado em que o alvo está, com ">= 135" a contar como nas costas.
			 *
			 * @return -1 à frente (não há o que avisar), ESQUERDA, DIREITA ou ATRAS
			 */
			public static int lado(double ox, double oz, double dx, double dz, double visao) {
				// a is the angle between the look and the direction to the source, and visao comes
				// from c.f("visao"). Anything inside that cone returns -1, so if visao is 135 or
				// more, ATRAS is only reached for angles above visao.
				double a = PassivasBills.angulo(ox, oz, dx, dz);
				if (a <= visao) return -1;
				// Example: look (0,1) with source direction (1,0) gives an angle of 90, which is
				// above a visao of 60 and below 135. Then dx*-oz + dz*ox is -1, so the result is
				// ESQUERDA.
				if (a >= 135.0) return ATRAS;
				// componente da direção no lado direito do olhar: > 0 está à direita
				return dx * -oz + dz * ox > 0 ? DIREITA : ESQUERDA;
			}
		}

		private void avisar(LinhagemCtx c, LivingEntity quem, Vec3 de) {
			Vec3 eu = c.posicao();
			Vec3 o = c.olhar();
			if (de == null || eu == null || o == null) return;

			int lado = Estado.lado(o.f_82479_, o.f_82481_, de.f_82479_ - eu.f_82479_, de.f_82481_ - eu.f_82481_, c.f("visao"));
			if (lado < 0) return;
			c.cena(0, quem, lado);
			// The mark on the source lasts c.ticks("aviso") ticks, but never fewer than 5.
			if (quem != null)
				c.marcaSo(quem, 0, 0, Math.max(5, c.ticks("aviso")));
		}

		@Override
		public void oponenteCarrega(LinhagemCtx c, LivingEntity quem, TipoCarga t) {
			avisar(c, quem, c.posicaoDe(quem));
		}

		@Override
		public void oponenteMoveu(LinhagemCtx c, LivingEntity quem, Movimento m, Vec3 destino) {
			// Only chase and IT_PREPARO movements raise a warning. For IT_PREPARO a known
			// destination is used as the source point; otherwise the mover's current position is
			// used.
			if (m != Movimento.PERSEGUICAO && m != Movimento.IT_PREPARO) return;
			avisar(c, quem, destino != null && m == Movimento.IT_PREPARO ? destino : c.posicaoDe(quem));
		}
	}

	// =========================================================================
	// 3 — POUSO PERFEITO
	// =========================================================================

	public static final class PousoPerfeito extends PassivaBase {

		PousoPerfeito() { super(8, 0, 2); }

		public static final class Estado {

			/** Dano de queda sem atacante e que não vem de um oponente. */
			public static boolean queda(Golpe g) {
				// All three conditions must hold: no attacker, not flagged deOponente, and a
				// source string exactly equal to "fall". A null fonte simply yields false.
				return !g.deOponente && g.atacante == null && "fall".equals(g.fonte);
			}
		}

		@Override
		public double danoRecebido(LinhagemCtx c, Golpe g) {
			// Returns 0.0 for qualifying falls and the neutral 1.0 for everything else.
			return Estado.queda(g) ? 0.0 : 1.0;
		}

		@Override
		public int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
			// Only IMPACTO stuns are shortened, and only when off cooldown; every shortened stun
			// starts the cooldown.
			if (o != OrigemStun.IMPACTO || c.emRecarga()) return ticks;
			c.recargaSegundos("recarga");
			c.cena(0, null);
			// Example: 20 ticks with recuperacao 0.25 gives round(15.0) = 15.
			return (int) Math.round(ticks * (1.0 - c.f("recuperacao")));
		}
	}

	// =========================================================================
	// 4 — NOVE VIDAS
	// =========================================================================

	public static final class NoveVidas extends PassivaBase {

		NoveVidas() { super(8, 0, 3); }

		public static final class Estado {
			public int marcas;

			/**
			 * Adds one mark unless already at max; defesaPerfeita checks the cap itself before
			 * calling this.
			 */
			public boolean acender(int max) {
				if (marcas >= max) return false;
				marcas++;
				return true;
			}
		}

		@Override
		public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
			Estado e = c.estado(Estado.class, Estado::new);
			int max = c.i("marcas");
			// No mark is gained once the save has been spent this fight, once all marks are lit,
			// or when ganharCarga refuses. Because of the order, ganharCarga is not consulted in
			// the first two cases.
			if (c.usadoNaLuta("vida") || e.marcas >= max || !c.ganharCarga()) return;
			e.acender(max);
			c.cargas(e.marcas, max);
			if (e.marcas == max) c.cena(0, atacante);
		}

		@Override
		public Salvamento salvamento(LinhagemCtx c, Golpe g) {
			Estado e = c.estado(Estado.class, Estado::new);
			// The save is offered only when all marks are lit and it has not yet been used this
			// fight.
			if (e.marcas < c.i("marcas") || c.usadoNaLuta("vida")) return null;

			// The callback receives its own context s, and only inside it are the marks cleared,
			// the fight use recorded and the player moved. Returning the Salvamento by itself
			// changes no state.
			return Salvamento.negar(1, s -> {
				s.estado(Estado.class, Estado::new).marcas = 0;
				s.usarNaLuta("vida");
				// Atrás de quem o atingiu, não do alvo travado.
				Vec3 atras = g.atacante == null ? null : s.atrasDe(g.atacante, s.f("atras"));
				// If the attacker is unknown or atrasDe yields null, the save still happens
				// without the repositioning step.
				if (atras != null) s.passoPara(atras);
				s.cargas(0, 0);
				s.cena(3, g.atacante);
			});
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			// As marcas não passam para a luta seguinte.
			c.estado(Estado.class, Estado::new).marcas = 0;
			c.cargas(0, 0);
		}
	}

	// =========================================================================
	// 5 — INSTINTO DIVINO
	// =========================================================================

	public static final class InstintoDivino extends PassivaBase {

		InstintoDivino() { super(8, 0, 4); }

		public static final class Estado {
			/**
			 * Tick stamps of recent perfect defenses, oldest first, forming a sliding window.
			 */
			final Deque<Long> defesas = new ArrayDeque<>();
			public long ate = NUNCA;
			public long semReacaoAte = NUNCA;
			public boolean usado;

			/** Regista uma defesa e diz se já há as pedidas dentro da janela. */
			public boolean defesa(long agora, int janela, int quantas) {
				// Example with janela 40 and quantas 3: defenses at ticks 0, 20 and 50 leave only
				// 20 and 50 after pruning, so the result is false. Another defense by tick 60
				// would complete the set.
				defesas.addLast(agora);
				while (!defesas.isEmpty() && agora - defesas.peekFirst() > janela) defesas.pollFirst();
				// Reaching the count empties the window, so the next activation needs a full new
				// set.
				if (defesas.size() < quantas) return false;
				defesas.clear();
				return true;
			}

			public boolean ativo(long agora) {
				// Active from activation until ate inclusive, and only until the first graze
				// consumes it.
				return ate != NUNCA && agora <= ate && !usado;
			}
		}

		@Override
		public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Defenses during cooldown or during an active window neither count nor update the
			// indicator.
			if (c.emRecarga() || e.ativo(c.agora())) return;

			int quantas = c.i("defesas");
			// Progress is shown as the number of defenses still inside the window out of quantas.
			if (!e.defesa(c.agora(), c.ticks("janela"), quantas)) {
				c.cargas(e.defesas.size(), quantas);
				return;
			}

			int dur = c.ticks("duracao");
			// usado is reset so the fresh window can absorb one hit.
			e.ate = c.agora() + dur;
			e.usado = false;
			c.recargaSegundos("recarga");
			c.cargas(0, 0);
			c.janela(dur, dur);
			c.cena(0, atacante);
		}

		@Override
		public double raspao(LinhagemCtx c, Golpe g) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Only a non-ultimate hit from an opponent during an active window becomes a graze;
			// anything else returns the neutral 1.0.
			if (!g.deOponente || g.ultimate || !e.ativo(c.agora())) return 1.0;
			e.usado = true;
			// Sem reação durante 2 tiques depois do raspão.
			e.semReacaoAte = c.agora() + 2;
			g.usar(no());
			c.janela(0, 0);
			c.cena(1, g.atacante);
			// Returns c.f("raspao") instead of 1.0. semReacaoAte was set two ticks ahead, so
			// reacao suppresses reactions right after the graze.
			return c.f("raspao");
		}

		@Override
		public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
			// Non-negative reaction levels become -1 up to and including semReacaoAte, and
			// negative levels pass through. The NUNCA default never matches.
			return nivel >= 0 && c.agora() <= c.estado(Estado.class, Estado::new).semReacaoAte ? -1 : nivel;
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// O tempo acabou sem ser gasto: avisa do fim.
			if (e.ate != NUNCA && c.agora() > e.ate) {
				// Only an unused expiry closes the window display and plays effect 2; raspao
				// already closed it when the window was consumed.
				if (!e.usado) {
					c.janela(0, 0);
					c.cena(2, null);
				}
				e.ate = NUNCA;
			}
			// Defesas paradas há mais que a janela caem de uma vez.
			if (!e.defesas.isEmpty() && c.agora() - e.defesas.peekLast() > c.ticks("janela")) {
				// The whole window is dropped at once when even the newest defense is older than
				// janela, which also resets the indicator.
				e.defesas.clear();
				c.cargas(0, 0);
			}
		}
	}

	// =========================================================================
	// 6 — PASSO NO AR
	// =========================================================================

	public static final class PassoNoAr extends PassivaBase {

		PassoNoAr() { super(8, 1, 0); }

		/**
		 * Tracks whether the single extra air dash was spent, and in which tick it was granted.
		 */
		public static final class Estado {
			public boolean usadoNoAr;
			/** Tique em que o dash extra foi concedido. */
			public long concedido = NUNCA;

			/**
			 * Rounds base*(1+mais) up, subtracting 1.0E-9 so that a product floating error puts a
			 * hair above a whole number is not bumped to the next one. Example: base 10 with mais
			 * 0.5 gives 15. Zero or negative bases are returned unchanged.
			 */
			public static int custo(int base, double mais) {
				return base <= 0 ? base : (int) Math.ceil(base * (1.0 + mais) - 1.0E-9);
			}
		}

		/** A Mudança de Vetor ou o Caminho Impossível têm prioridade sobre este dash extra. */
		private static boolean outroQuer(LinhagemCtx c, Vec3 direcao) {
			// Reads the state stored under LinhagemIds.no(1, 1) as MudancaDeVetor.Estado; a null
			// result does not block.
			MudancaDeVetor.Estado mv = c.estadoDe(LinhagemIds.no(1, 1), MudancaDeVetor.Estado.class);
			if (mv != null && mv.pode(c.agora())) return true;
			CaminhoImpossivel.Estado ci = c.estadoDe(LinhagemIds.no(1, 4), CaminhoImpossivel.Estado.class);
			// CaminhoImpossivel takes priority only if it would accept this direction; with a null
			// direction, quer skips the direction test.
			return ci != null && ci.quer(c.agora(), direcao);
		}

		@Override
		public boolean dashExtra(LinhagemCtx c, boolean aereo) {
			return dashExtra(c, aereo, null);
		}

		@Override
		public boolean dashExtra(LinhagemCtx c, boolean aereo, Vec3 direcao) {
			Estado e = c.estado(Estado.class, Estado::new);
			// The extra dash is granted only in the air, once per airtime, and only when neither
			// higher-priority passive wants it.
			if (!aereo || e.usadoNoAr || outroQuer(c, direcao)) return false;
			// Stamping the tick lets custoDash recognise the dash this grant produced.
			e.concedido = c.agora();
			return true;
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Extra dashes granted by other passives, or by this one in an earlier tick, are left
			// alone.
			if (!d.extra || e.concedido != c.agora()) return;
			d.ki = Estado.custo(d.ki, c.f("custo"));
			d.vigor = Estado.custo(d.vigor, c.f("custo"));
			// The distance shrinks by the c.f("distancia") fraction; for example 0.25 leaves 75%
			// of it.
			d.distancia *= 1.0 - c.f("distancia");
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			// Only the dash that custoDash marked with d.usar(no()) spends the air use.
			if (!d.usou(no())) return;
			Estado e = c.estado(Estado.class, Estado::new);
			e.usadoNoAr = true;
			e.concedido = NUNCA;
			c.cena(0, null);
		}

		@Override
		public void tique(LinhagemCtx c) {
			// Being on the ground rearms the air dash; while airborne, the flag stays set.
			if (!c.noAr(null)) c.estado(Estado.class, Estado::new).usadoNoAr = false;
		}
	}

	// =========================================================================
	// 7 — MUDANÇA DE VETOR
	// A janela é medida do PRIMEIRO dash.
	// =========================================================================

	public static final class MudancaDeVetor extends PassivaBase {

		MudancaDeVetor() { super(8, 1, 1); }

		/**
		 * dx and dz hold the last normal dash direction. refazAte ends the redo window, and
		 * livreEm enforces the cooldown between redos.
		 */
		public static final class Estado {
			public double dx, dz;
			public long refazAte = NUNCA;
			/** Só pode refazer a partir deste tique. */
			public long livreEm = NUNCA;
			public long concedido = NUNCA;
			public boolean refeito;

			public boolean pode(long agora) {
				// While refazAte is still NUNCA the time test fails, so no redo exists before a
				// first dash; a livreEm of NUNCA always passes.
				return !refeito && agora <= refazAte && agora >= livreEm;
			}

			/**
			 * Each call restarts the window from this dash and allows one redo again.
			 */
			public void dash(double x, double z, long agora, int janela) {
				this.dx = x;
				this.dz = z;
				refazAte = agora + janela;
				refeito = false;
			}

			/**
			 * Limita a nova direção a maxGraus da anterior; a que devolve é unitária.
			 *
			 * @return null se já cabe no limite
			 */
			public static double[] limitar(double px, double pz, double rx, double rz, double maxGraus) {
				// Example: previous (1,0), requested (0,1) and maxGraus 45 give an angle of 90,
				// which exceeds 45. The cross term px*rz - pz*rx is 1, so the previous unit vector
				// is rotated +45° to about (0.707, 0.707). A zero previous or requested vector
				// returns null.
				if (PassivasBills.angulo(px, pz, rx, rz) <= maxGraus) return null;
				double l = sqrt(px * px + pz * pz);
				if (l < 1.0e-6) return null;
				px /= l;
				pz /= l;
				// The sign of the cross term picks the rotation side, so the result turns toward
				// the requested direction.
				double a = toRadians(maxGraus) * (px * rz - pz * rx >= 0 ? 1 : -1);
				return new double[] { px * cos(a) - pz * sin(a), px * sin(a) + pz * cos(a) };
			}
		}

		@Override
		public boolean dashExtra(LinhagemCtx c, boolean aereo) {
			return dashExtra(c, aereo, null);
		}

		@Override
		public boolean dashExtra(LinhagemCtx c, boolean aereo, Vec3 direcao) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (c.emRecarga() || !e.pode(c.agora())) return false;
			e.concedido = c.agora();
			return true;
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!d.extra || e.concedido != c.agora()) return;
			if (d.direcao != null) {
				// Only a requested direction beyond anguloMax is replaced. A null direction skips
				// the limit, but the dash is still made free.
				double[] r = Estado.limitar(e.dx, e.dz, d.direcao.f_82479_, d.direcao.f_82481_, c.f("anguloMax"));
				if (r != null) d.novaDirecao = new Vec3(r[0], 0, r[1]);
			}
			d.gratis();
			d.redirecionar = true;
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			Estado e = c.estado(Estado.class, Estado::new);
			// On its own redo, the window is spent, and a new redo can only come after the
			// cooldown ticks stored in livreEm.
			if (d.usou(no())) {
				e.refeito = true;
				e.concedido = NUNCA;
				e.livreEm = c.agora() + c.ticks("recarga");
				c.recargaSegundos("recarga");
				c.cena(0, null);
				return;
			}
			if (d.extra) {
				// Um dash extra de outra passiva fecha a janela.
				e.refazAte = NUNCA;
				return;
			}
			// Only normal dashes with a final direction open a new redo window.
			Vec3 dir = d.direcaoFinal();
			if (dir == null) return;
			e.dash(dir.f_82479_, dir.f_82481_, c.agora(), c.ticks("janela"));
		}
	}

	// =========================================================================
	// 8 — IMPULSO CONSERVADO
	// =========================================================================

	public static final class ImpulsoConservado extends PassivaBase {

		ImpulsoConservado() { super(8, 1, 2); }

		public static final class Estado {
			public long dashEm = NUNCA;

			public boolean vale(long agora, int janela) {
				return dashEm != NUNCA && agora - dashEm <= janela;
			}
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			c.estado(Estado.class, Estado::new).dashEm = c.agora();
		}

		/**
		 * While the window after any dash holds, the bonus is c.f("alcance") times the base reach;
		 * for example 0.2 with base 3 adds 0.6.
		 */
		@Override
		public double alcanceExtra(LinhagemCtx c, TipoGolpe t, double alcanceBase) {
			// Extra proporcional ao alcance base.
			return c.estado(Estado.class, Estado::new).vale(c.agora(), c.ticks("janela")) ? c.f("alcance") * alcanceBase : 0.0;
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			// Any melee hit closes the window; other hits leave it running.
			if (!g.corpoACorpo()) return;
			c.estado(Estado.class, Estado::new).dashEm = NUNCA;
		}
	}

	// =========================================================================
	// 9 — PASSO ENTRE GOLPES
	// =========================================================================

	public static final class PassoEntreGolpes extends PassivaBase {

		PassoEntreGolpes() { super(8, 1, 3); }

		public static final class Estado {
			/**
			 * Tick until which a lateral dash earns the passo bonus; it is NUNCA when disarmed.
			 */
			public long armadoAte = NUNCA;

			public boolean armado(long agora) {
				return armadoAte != NUNCA && agora <= armadoAte;
			}

			/**
			 * Dash lateral: com alvo, nem para ele nem para longe dele; sem alvo, pelo ângulo ao olhar.
			 *
			 * @param paraAlvo  o dash aproxima-se do alvo?
			 * @param paraLonge afasta-se dele?
			 */
			public static boolean lateral(boolean temAlvo, boolean paraAlvo, boolean paraLonge,
			                              double dx, double dz, double ox, double oz) {
				// With a target, a dash flagged toward or away from it is not lateral. Without a
				// target, the angle to the look must lie strictly between FRENTE and COSTAS, so
				// exactly 60 or 120 fails.
				if (temAlvo) return !paraAlvo && !paraLonge;
				double a = PassivasBills.angulo(dx, dz, ox, oz);
				return a > FRENTE && a < COSTAS;
			}
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			// Only counted combo hits arm it, never while on cooldown, and each such hit restarts
			// the window.
			if (g.tipo != TipoGolpe.COMBO || !g.conta || c.emRecarga()) return;
			int j = c.ticks("janela");
			c.estado(Estado.class, Estado::new).armadoAte = c.agora() + j;
			c.janela(j, j);
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			Vec3 dir = d.direcaoFinal();
			// The checks run in order: armed, then a final direction, then lateral. Failing any of
			// them leaves the dash unchanged.
			if (!c.estado(Estado.class, Estado::new).armado(c.agora()) || dir == null) return;
			Vec3 o = c.olhar();
			if (!Estado.lateral(d.alvo != null, d.paraAlvo, d.paraLonge, dir.f_82479_, dir.f_82481_, o.f_82479_, o.f_82481_)) return;
			d.passo = c.f("passo");
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			// Requires this passive to have claimed the dash and a positive passo; with a zero
			// configured passo, nothing is disarmed and no cooldown starts.
			if (!d.usou(no()) || d.passo <= 0) return;
			c.estado(Estado.class, Estado::new).armadoAte = NUNCA;
			c.recargaSegundos("recarga");
			c.janela(0, 0);
			c.cena(0, d.alvo);
		}
	}

	// =========================================================================
	// 10 — CAMINHO IMPOSSÍVEL
	// =========================================================================

	public static final class CaminhoImpossivel extends PassivaBase {

		CaminhoImpossivel() { super(8, 1, 4); }

		/**
		 * Tracks one airtime: the takeoff tick, whether a first aerial dash opened a follow-up
		 * window, whether the follow-up was used, and the first dash direction for the angle test.
		 */
		public static final class Estado {
			public boolean noArAntes;
			public boolean primeiro;
			public boolean emendou;
			public long saiuEm = NUNCA;
			public long emendaAte = NUNCA;
			public long livreEm = NUNCA;
			public long concedido = NUNCA;
			public double dx, dz;

			public boolean pode(long agora) {
				return primeiro && !emendou && agora <= emendaAte && agora >= livreEm;
			}

			/** Pode emendar e, se há direção, ela é diferente da do primeiro dash. */
			public boolean quer(long agora, Vec3 direcao) {
				return pode(agora) && (direcao == null || outraDirecao(direcao.f_82479_, direcao.f_82481_));
			}

			public void ar(boolean ar, long agora) {
				// On the ground-to-air transition, saiuEm is backdated 2 ticks; landing clears
				// both flags so the next jump starts fresh.
				if (ar && !noArAntes) saiuEm = agora - 2;
				if (!ar) { primeiro = false; emendou = false; }
				noArAntes = ar;
			}

			/** Regista o primeiro dash do salto, se ainda estiver dentro da janela de saída. */
			public boolean primeiroDash(double x, double z, long agora, int saida, int emenda) {
				// Only one first dash counts per airtime. If tique has not yet seen the player
				// airborne, takeoff counts as now. Example: takeoff at tick 100 stores saiuEm 98;
				// with saida 10, the first dash must come by tick 108, and then emenda sets how
				// long the follow-up stays open.
				if (primeiro) return false;
				if (!noArAntes) saiuEm = agora;
				if (agora - saiuEm > saida) return false;
				primeiro = true;
				emendou = false;
				emendaAte = agora + emenda;
				dx = x; dz = z;
				return true;
			}

			/** Emenda em ângulo novo — a mesma direção não conta. */
			public boolean outraDirecao(double x, double z) {
				// Example: a first dash (1,0) and a follow-up (1,1) are 45° apart, which is at
				// least 30, so the follow-up counts as new. A zero vector gives 0 and never
				// counts.
				return PassivasBills.angulo(dx, dz, x, z) >= OUTRA_DIRECAO;
			}

			public static int metade(int base, double custo) {
				// Rounds base*custo up with the same 1.0E-9 margin as PassoNoAr.custo;
				// non-positive bases pass unchanged. Example: base 9 with custo 0.5 gives 5.
				return base <= 0 ? base : (int) Math.ceil(base * custo - 1.0E-9);
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			// Runs every tick so that takeoff and landing transitions are caught.
			c.estado(Estado.class, Estado::new).ar(c.noAr(null), c.agora());
		}

		@Override
		public boolean dashExtra(LinhagemCtx c, boolean aereo) {
			return dashExtra(c, aereo, null);
		}

		@Override
		public boolean dashExtra(LinhagemCtx c, boolean aereo, Vec3 direcao) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (c.emRecarga() || !e.quer(c.agora(), direcao)) return false;
			e.concedido = c.agora();
			return true;
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (!d.extra || e.concedido != c.agora()) return;
			Vec3 dir = d.direcaoFinal();
			// A direction too close to the first dash calls recusar and skips the cost change.
			if (dir != null && !e.outraDirecao(dir.f_82479_, dir.f_82481_)) {
				d.recusar();
				return;
			}
			d.ki = Estado.metade(d.ki, c.f("custo"));
			d.vigor = Estado.metade(d.vigor, c.f("custo"));
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (d.usou(no())) {
				e.emendou = true;
				e.concedido = NUNCA;
				e.livreEm = c.agora() + c.ticks("recarga");
				c.recargaSegundos("recarga");
				// The fight flag is read before it is set, so effect 0 plays on the first use in a
				// fight and effect 1 on later uses.
				boolean primeira = !c.usadoNaLuta("selo");
				c.usarNaLuta("selo");
				c.cena(primeira ? 0 : 1, d.alvo);
				return;
			}
			Vec3 dir = d.direcaoFinal();
			// Only normal aerial dashes that have a direction and happen off cooldown can open the
			// follow-up window.
			if (!d.aereo || d.extra || c.emRecarga() || dir == null) return;
			e.primeiroDash(dir.f_82479_, dir.f_82481_, c.agora(),
					c.ticks("saida"), c.ticks("emenda"));
		}
	}

	// =========================================================================
	// 11 — RASTRO DE DESTRUIÇÃO
	// =========================================================================

	public static final class RastroDeDestruicao extends PassivaBase {

		/** Tiques desde o início da carga do Forte em que ainda conta como corpo a corpo. */
		static final int FORTE_MAX = 80;

		RastroDeDestruicao() { super(8, 2, 0); }

		public static final class Estado {
			/**
			 * Per-tick distances with their tick stamps, forming the sliding window that andar
			 * sums.
			 */
			final Deque<double[]> passos = new ArrayDeque<>();
			public double px, py, pz;
			public boolean temPos;
			public int rastros;
			public long leveEm = NUNCA;
			public long forteDesde = NUNCA;

			/**
			 * Counts as melee if a light attack landed within the last 2 ticks, or if a strong
			 * charge began within FORTE_MAX ticks and has not ended.
			 */
			public boolean corpoACorpo(long agora) {
				return (leveEm != NUNCA && agora - leveEm <= 2)
						|| (forteDesde != NUNCA && agora - forteDesde <= FORTE_MAX);
			}

			/**
			 * The first call only stores the position. Example: with janela 40 and alvo 10, moving
			 * 0.3 blocks per tick reaches 10.2 on the 34th step and returns true. The window is
			 * then emptied, so the next trail starts from zero.
			 */
			public boolean andar(double x, double y, double z, long agora, int janela, double alvo) {
				if (!temPos) {
					px = x; py = y; pz = z;
					temPos = true;
					return false;
				}
				// Distance is measured in 3D, so vertical movement also counts as walking.
				double d = sqrt((x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz));
				px = x; py = y; pz = z;
				// Um salto de posição não conta como andar e apaga o caminho feito.
				if (d > SALTO_MAX) {
					passos.clear();
					return false;
				}

				passos.addLast(new double[] { agora, d });
				while (!passos.isEmpty() && agora - passos.peekFirst()[0] > janela) passos.pollFirst();
				double soma = 0;
				for (double[] p : passos) soma += p[1];
				if (soma < alvo) return false;
				passos.clear();
				return true;
			}

			/** Levou um golpe: perde a distância acumulada. */
			public void apanhou() {
				passos.clear();
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			Vec3 p = c.posicao();
			int max = c.i("max");
			if (!e.andar(p.f_82479_, p.f_82480_, p.f_82481_, c.agora(), c.ticks("janela"), c.f("distancia"))) return;
			// Walking at the cap still empties the window but adds nothing; ganharCarga can also
			// veto the gain.
			if (e.rastros >= max || !c.ganharCarga()) return;
			e.rastros++;
			c.cargas(e.rastros, max);
			if (e.rastros == max) c.cena(0, null);
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			// Any hit received wipes the walked distance but keeps the trails already earned.
			c.estado(Estado.class, Estado::new).apanhou();
		}

		@Override
		public void golpeLeve(LinhagemCtx c, LivingEntity alvo) {
			c.estado(Estado.class, Estado::new).leveEm = c.agora();
		}

		@Override
		public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
			if (t == TipoCarga.FORTE) c.estado(Estado.class, Estado::new).forteDesde = c.agora();
		}

		/**
		 * A Forte that lands, misses or is blocked ends the charge window that corpoACorpo reads.
		 */
		private void forteAcabou(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).forteDesde = NUNCA;
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (g.tipo == TipoGolpe.FORTE) forteAcabou(c);
		}

		@Override
		public void aoErrar(LinhagemCtx c, ErroCombate erro) {
			if (erro == ErroCombate.FORTE) forteAcabou(c);
		}

		@Override
		public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry, TipoGolpe tipo) {
			if (tipo == TipoGolpe.FORTE) forteAcabou(c);
		}

		/**
		 * Spends all trails at once and returns 1 plus c.f("bonus"); for example a bonus of 0.3
		 * gives 1.3.
		 */
		private double gastar(LinhagemCtx c, LivingEntity alvo) {
			c.estado(Estado.class, Estado::new).rastros = 0;
			c.cargas(0, 0);
			c.cena(1, alvo);
			return 1.0 + c.f("bonus");
		}

		@Override
		public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
			// Requires a melee type; a null type keeps the neutral 1.0 and the trails.
			if (tipo == null || !tipo.corpoACorpo()) return 1.0;
			return c.estado(Estado.class, Estado::new).rastros >= c.i("max") ? gastar(c, alvo) : 1.0;
		}

		@Override
		public double danoNaBarreira(LinhagemCtx c, LivingEntity donoDaBarreira, double dano) {
			Estado e = c.estado(Estado.class, Estado::new);
			// No attack type is given here, so melee is inferred from the timing of a recent light
			// hit or Forte charge.
			return e.rastros >= c.i("max") && e.corpoACorpo(c.agora()) ? gastar(c, donoDaBarreira) : 1.0;
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).rastros = 0;
			c.cargas(0, 0);
		}
	}

	// =========================================================================
	// 12 — DESVIO DESTRUTIVO
	// =========================================================================

	public static final class DesvioDestrutivo extends PassivaBase {

		/** Distância ao caminho do dash para contar como atravessar o alvo. */
		static final double RAIO = 1.5;

		DesvioDestrutivo() { super(8, 2, 1); }

		public static final class Estado {
			/**
			 * alvo is the armed attacker, and kiDe and kiEm are the last ki hitter and its tick,
			 * used to arm on a defense.
			 */
			public UUID alvo;
			public UUID kiDe;
			public long ate = NUNCA;
			public long kiEm = NUNCA;

			public void armar(UUID u, long agora, int janela) {
				this.alvo = u;
				this.ate = agora + janela;
			}

			/**
			 * Matches only the armed UUID and only up to ate inclusive; alvo is not cleared when
			 * the window lapses.
			 */
			public boolean armado(UUID u, long agora) {
				return alvo != null && alvo.equals(u) && agora <= ate;
			}

			/** Dano de guarda como fração da guarda atual do alvo. */
			public static double daAtual(double fracao, double guardaAtual) {
				// Example: a fracao of 0.3 times a current guard fraction of 0.8 gives 0.24;
				// negative products become 0.
				return Math.max(0, fracao * guardaAtual);
			}
		}

		private void armar(LinhagemCtx c, LivingEntity atk) {
			// Without an attacker, or during cooldown, nothing is armed. A new arming replaces any
			// earlier target and window.
			if (atk == null || c.emRecarga()) return;
			int j = c.ticks("janela");
			c.estado(Estado.class, Estado::new).armar(atk.m_20148_(), c.agora(), j);
			c.janela(j, j);
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			if (!g.ki()) return;
			Estado e = c.estado(Estado.class, Estado::new);
			e.kiDe = g.atacanteId;
			e.kiEm = c.agora();
		}

		@Override
		public void kiAparado(LinhagemCtx c, Entity projetil, LivingEntity atirador) {
			armar(c, atirador);
		}

		@Override
		public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
			// A kiDe that is still null makes the equals test fail, so without a prior ki hit a
			// defense arms nothing.
			Estado e = c.estado(Estado.class, Estado::new);
			// Defesa (não parry) contra quem lhe acertou ki há 10 tiques ou menos.
			if (t == TipoDefesa.PARRY || atacante == null || !atacante.m_20148_().equals(e.kiDe)
					|| c.agora() - e.kiEm > 10) return;
			armar(c, atacante);
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			Estado e = c.estado(Estado.class, Estado::new);
			Vec3 dir = d.direcaoFinal();
			if (e.alvo == null || dir == null) return;

			// Só o alvo do dash ou o oponente, e só se for o que está armado.
			LivingEntity a = d.alvo != null && e.armado(d.alvo.m_20148_(), c.agora()) ? d.alvo
					: c.oponente() != null && e.armado(c.oponente().m_20148_(), c.agora()) ? c.oponente() : null;
			// The dash target is preferred over the opponent, and whichever is chosen must be the
			// armed UUID within its window.
			Vec3 eu = c.posicao();
			Vec3 pa = a == null ? null : c.posicaoDe(a);
			// Runs atravessa with RAIO 1.5 and the dash distance, starting from the current
			// position, so the path must pass through or close beside the target.
			if (pa == null || !atravessa(eu.f_82479_, eu.f_82481_, dir.f_82479_, dir.f_82481_,
					d.distancia, pa.f_82479_, pa.f_82481_, RAIO)) return;

			// Clearing alvo makes the arming single-use even if its window has time left.
			e.alvo = null;
			// Guard damage scales with the target's current guard fraction. A zero result skips
			// danoGuarda, but the cooldown still starts.
			double f = DesvioDestrutivo.Estado.daAtual(c.f("guarda"), c.fracaoGuardaDe(a));
			if (f > 0) c.danoGuarda(a, f);
			c.recargaSegundos("recarga");
			c.janela(0, 0);
			c.cena(0, a);
		}
	}

	// =========================================================================
	// 13 — ÂNGULO MORTO
	// =========================================================================

	public static final class AnguloMorto extends PassivaBase {

		AnguloMorto() { super(8, 2, 2); }

		public static final class Estado {
			/**
			 * Recent bearings of the player around the locked target, each with its tick stamp.
			 */
			final Deque<double[]> rumos = new ArrayDeque<>();
			public UUID alvo;
			public long cruzouEm = NUNCA;

			/** Rumo da minha posição vista a partir do alvo, em graus. */
			public static double rumo(double px, double pz, double ax, double az) {
				// Angle of the player as seen from the target, from -180 to 180.
				return toDegrees(atan2(pz - az, px - ax));
			}

			/** Distância entre dois ângulos, de 0 a 180. */
			public static double diferenca(double a, double b) {
				// Example: 170 and -170 differ by 340, which folds to 20.
				double d = abs(a - b) % 360.0;
				return d > 180.0 ? 360.0 - d : d;
			}

			/**
			 * Regista uma amostra e devolve se ela cruza alguma das que ainda valem.
			 *
			 * @param quem alvo da amostra; null apaga tudo
			 */
			public boolean amostra(UUID quem, double rumo, long agora) {
				// A null target wipes the history, and switching target restarts it, so crossings
				// only count around one target.
				if (quem == null) { rumos.clear(); alvo = null; return false; }
				if (!quem.equals(alvo)) { rumos.clear(); alvo = quem; }

				while (!rumos.isEmpty() && agora - rumos.peekFirst()[0] > CRUZAR_TIQUES) rumos.pollFirst();
				// Samples older than CRUZAR_TIQUES were dropped just above, so the crossing must
				// happen within 30 ticks. Example: bearings of 0 and then 130 within that span
				// differ by 130, which is at least CRUZAR, so the player crossed.
				boolean cruzou = false;
				for (double[] r : rumos) {
					if (diferenca(r[1], rumo) >= CRUZAR) { cruzou = true; break; }
				}
				// After a crossing, the old samples are cleared and the new bearing starts the
				// next run.
				if (cruzou) { rumos.clear(); cruzouEm = agora; }
				rumos.addLast(new double[] { agora, rumo });
				return cruzou;
			}

			public boolean vale(UUID quem, long agora, int janela) {
				// The crossing stays usable for janela ticks after cruzouEm, and only against the
				// same target.
				return alvo != null && alvo.equals(quem) && cruzouEm != NUNCA && agora - cruzouEm <= janela;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			LivingEntity a = c.alvoTravado();
			Vec3 pa = a == null ? null : c.posicaoDe(a);
			Vec3 eu = c.posicao();
			// A missing target, or one more than CRUZAR_PERTO blocks away, resets the history
			// through the null sample.
			if (pa == null || c.distancia(a) > CRUZAR_PERTO) {
				e.amostra(null, 0, c.agora());
				return;
			}
			e.amostra(a.m_20148_(), Estado.rumo(eu.f_82479_, eu.f_82481_, pa.f_82479_, pa.f_82481_), c.agora());
		}

		@Override
		public int reacaoCausada(LinhagemCtx c, LivingEntity alvo, int nivel) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Only levels 0 and 1 are raised, and only off cooldown and within the crossing window
			// for this target; all other levels pass unchanged.
			if (nivel < 0 || nivel >= 2 || c.emRecarga() || !e.vale(uuid(alvo), c.agora(), c.ticks("janela"))) return nivel;

			// Uma subida de nível por cruzamento.
			e.cruzouEm = NUNCA;
			c.recargaSegundos("recarga");
			c.cena(0, alvo);
			// The raised level goes through Reacao.limitar before it is returned.
			return Reacao.limitar(nivel + 1);
		}
	}

	// =========================================================================
	// 14 — HAKAI DE MOVIMENTO
	// =========================================================================

	public static final class HakaiDeMovimento extends PassivaBase {

		HakaiDeMovimento() { super(8, 2, 3); }

		public static final class Estado {
			public long dashAte = NUNCA;

			public boolean dashando(long agora) {
				return dashAte != NUNCA && agora <= dashAte;
			}
		}

		/**
		 * hakai resets dashAte, and it starts the cooldown that blocks new windows, so a window
		 * destroys at most one projectile. The projectile's position is read before
		 * destruirProjetil runs.
		 */
		private void hakai(LinhagemCtx c, Entity p) {
			Estado e = c.estado(Estado.class, Estado::new);
			e.dashAte = NUNCA;
			Vec3 onde = p.m_20182_();
			c.destruirProjetil(p);
			c.recargaSegundos("recarga");
			c.cena(0, null, 0, onde);
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			// During cooldown the dash opens no window and scans nothing.
			if (c.emRecarga()) return;

			Estado e = c.estado(Estado.class, Estado::new);
			// The 10-tick catch window opens even when the dash has no direction.
			e.dashAte = c.agora() + 10;

			Vec3 dir = d.direcaoFinal();
			if (dir == null) return;

			Vec3 eu = c.posicao();
			double raio = c.f("raio");
			// Destrói o primeiro projétil pequeno que o caminho do dash atravessa.
			for (Entity p : c.projeteisPerto(d.distancia + raio)) {
				// Scans projectiles within the dash distance plus raio and takes the first small
				// one whose position lies along the path within raio.
				Vec3 pp = p.m_20182_();
				if (!c.projetilPequeno(p) || !atravessa(eu.f_82479_, eu.f_82481_, dir.f_82479_, dir.f_82481_,
						d.distancia, pp.f_82479_, pp.f_82481_, raio)) continue;
				hakai(c, p);
				return;
			}
		}

		// Nos tiques logo a seguir ao dash, apanha projéteis pequenos que cheguem perto.
		@Override
		public void tique(LinhagemCtx c) {
			if (c.emRecarga() || !c.estado(Estado.class, Estado::new).dashando(c.agora())) return;
			for (Entity p : c.projeteisPerto(c.f("raio") + 0.5)) {
				if (!c.projetilPequeno(p)) continue;
				hakai(c, p);
				return;
			}
		}
	}

	// =========================================================================
	// 15 — DANÇA DA DESTRUIÇÃO
	// =========================================================================

	public static final class DancaDaDestruicao extends PassivaBase {

		DancaDaDestruicao() { super(8, 2, 4); }

		public static final class Estado {
			/** Último acerto em cada faixa de ângulo: 0 frente, 1 lado, 2 costas. */
			final long[] visto = { NUNCA, NUNCA, NUNCA };
			/**
			 * alvo is whose angles are being collected; marcado and marcaAte hold the current
			 * mark; golpeAlvo and golpeT hold the Forte that spent it, for the follow-up break.
			 */
			public UUID alvo;
			public UUID marcado;
			public UUID golpeAlvo;
			public long marcaAte = NUNCA;
			public long golpeT = NUNCA;

			public static int lado(double graus) {
				// Examples: 30 gives 0, 90 gives 1, 120 still gives 1, and 150 gives 2. Negative
				// angles give -1 and are ignored.
				return graus < 0 ? -1 : graus < FRENTE ? 0 : graus <= COSTAS ? 1 : 2;
			}

			/**
			 * @return se as três faixas ficaram acertadas dentro da janela com este acerto
			 */
			public boolean acerto(UUID quem, int lado, long agora, int janela) {
				// Null targets and invalid sides are ignored, and a different target resets all
				// three bands.
				if (quem == null || lado < 0) return false;
				if (!quem.equals(alvo)) {
					alvo = quem;
					Arrays.fill(visto, NUNCA);
				}
				visto[lado] = agora;
				// Every band must have been hit within janela of this hit. Example: with janela
				// 60, front at 0, side at 40 and back at 70 fails, because the front hit is 70
				// ticks old.
				for (long v : visto) {
					if (v == NUNCA || agora - v > janela) return false;
				}
				Arrays.fill(visto, NUNCA);
				return true;
			}

			public int lados(long agora, int janela) {
				int n = 0;
				for (long v : visto) if (v != NUNCA && agora - v <= janela) n++;
				return n;
			}

			public boolean marcado(UUID u, long agora) {
				return marcado != null && marcado.equals(u) && agora <= marcaAte;
			}
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			// Needs a counted action hit on a known target that is not under this passive's
			// per-target cooldown.
			if (!g.conta || !g.tipo.acao() || g.alvoId == null || c.emRecarga(g.alvoId)) return;
			Estado e = c.estado(Estado.class, Estado::new);
			// While a target is marked, further hits on it do not build toward a new mark.
			if (e.marcado(g.alvoId, c.agora())) return;

			int janela = c.ticks("janela");
			if (!e.acerto(g.alvoId, Estado.lado(g.angulo), c.agora(), janela)) {
				c.cargas(e.lados(c.agora(), janela), 3);
				return;
			}

			int dur = c.ticks("duracao");
			e.marcado = g.alvoId;
			e.marcaAte = c.agora() + dur;
			c.marca(g.alvo, 0, 0, dur);
			// The cooldown is keyed on the target's UUID, so other targets stay available.
			c.recarga(g.alvoId, c.ticks("recargaPorAlvo"));
			c.cargas(0, 0);
			c.janela(dur, dur);
			c.cena(0, g.alvo);
		}

		@Override
		public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Other attack types, an expired mark, or a different target keep the neutral 1.0.
			UUID u = uuid(alvo);
			// Só o Forte contra o alvo marcado gasta a marca.
			if (tipo == TipoGolpe.FORTE && e.marcado(u, c.agora())) {
				e.marcado = null;
				// The target and tick are remembered so that a break within the next 2 ticks can
				// open the finish.
				e.golpeAlvo = u;
				e.golpeT = c.agora();
				c.marca(alvo, 0, 0, 0);
				c.janela(0, 0);
				c.cena(1, alvo, 0);
				return 1.0 + c.f("bonusGuarda");
			}
			return 1.0;
		}

		@Override
		public void quebraCausada(LinhagemCtx c, LivingEntity alvo, TipoQuebra t, TipoGolpe golpe) {
			Estado e = c.estado(Estado.class, Estado::new);
			UUID u = uuid(alvo);
			// The break must land on the same target as the mark-spending Forte within 2 ticks.
			// Clearing golpeAlvo makes it open only once.
			if (u == null || !u.equals(e.golpeAlvo) || c.agora() - e.golpeT > 2) return;

			e.golpeAlvo = null;
			// A quebra logo a seguir a esse Forte abre a finalização.
			c.abrirFinalizacao(alvo);
			c.cena(1, alvo, 1);
		}
	}

	// =========================================================================
	// 16 — PREGUIÇA EFICIENTE
	// =========================================================================

	public static final class PreguicaEficiente extends PassivaBase {

		PreguicaEficiente() { super(8, 3, 0); }

		public static final class Estado {
			final Amostra amostra = new Amostra();
			public long ultimoAtaque = NUNCA;

			public static boolean descansa(long agora, long ultimoAtaque, int semAtacar, double velocidade) {
				// Never having attacked leaves ultimoAtaque at NUNCA, so the time test passes.
				// Example: semAtacar 60, last attack at tick 100, now tick 170 and speed 0.1
				// satisfy both tests.
				return (agora - ultimoAtaque) >= semAtacar && velocidade >= MOVENDO;
			}
		}

		/**
		 * Hits, light hits, blocked hits, charge starts and misses all call this, restarting the
		 * idle timer.
		 */
		private void atacou(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).ultimoAtaque = c.agora();
		}

		@Override
		public void tique(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).amostra.em(c.posicao(), c.agora());
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) { atacou(c); }

		@Override
		public void golpeLeve(LinhagemCtx c, LivingEntity alvo) { atacou(c); }

		@Override
		public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry) { atacou(c); }

		@Override
		public void cargaIniciada(LinhagemCtx c, TipoCarga t) { atacou(c); }

		@Override
		public void aoErrar(LinhagemCtx c, ErroCombate e) { atacou(c); }

		// Bónus de regeneração de vigor quando não ataca há algum tempo e se está a mover.
		@Override
		public double regen(LinhagemCtx c, Recurso r) {
			// Only vigor regeneration gets the bonus; other resources keep the neutral 1.0.
			if (r != Recurso.VIGOR) return 1.0;
			Estado e = c.estado(Estado.class, Estado::new);
			return Estado.descansa(c.agora(), e.ultimoAtaque, c.ticks("semAtacar"), e.amostra.velocidade())
					? 1.0 + c.f("bonus") : 1.0;
		}
	}

	// =========================================================================
	// 17 — SEM PRESSA
	// =========================================================================

	public static final class SemPressa extends PassivaBase {

		SemPressa() { super(8, 3, 1); }

		public static final class Estado {
			public long ultimoDash = NUNCA;

			public boolean descansado(long agora, int espera) {
				// A ultimoDash of NUNCA makes the first dash count as rested.
				return (agora - ultimoDash) >= espera;
			}

			public static int desconto(int base, double desconto) {
				// Example: base 7 with desconto 0.3 gives round(4.9) = 5; non-positive bases pass
				// unchanged.
				return base <= 0 ? base : (int) Math.round(base * (1.0 - desconto));
			}
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			if (!c.estado(Estado.class, Estado::new).descansado(c.agora(), c.ticks("espera"))) return;
			d.ki = Estado.desconto(d.ki, c.f("desconto"));
			d.vigor = Estado.desconto(d.vigor, c.f("desconto"));
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			// Every dash, discounted or not, restarts the wait.
			c.estado(Estado.class, Estado::new).ultimoDash = c.agora();
			c.cargas(0, 0);
		}

		@Override
		public void tique(LinhagemCtx c) {
			// Indicador aceso enquanto o próximo dash tem desconto.
			boolean pronto = c.estado(Estado.class, Estado::new).descansado(c.agora(), c.ticks("espera"));
			// Shows 1 of 1 while the next dash would be discounted and clears the indicator
			// otherwise; it is refreshed every tick.
			c.cargas(pronto ? 1 : 0, pronto ? 1 : 0);
		}
	}

	// =========================================================================
	// 18 — TROCA DE ALVO INSTANTÂNEA
	// =========================================================================

	public static final class TrocaDeAlvoInstantanea extends PassivaBase {

		TrocaDeAlvoInstantanea() { super(8, 3, 2); }

		public static final class Estado {
			public UUID ultimo;
			public UUID armado;
			public long ate = NUNCA;

			/** Regista o alvo e devolve se foi uma TROCA (houve anterior e era outro). */
			public boolean travou(UUID novo, long agora, int janela) {
				// Null locks are ignored and keep the previous target, and locking the same target
				// again is not a swap.
				if (novo == null) return false;
				boolean troca = ultimo != null && !ultimo.equals(novo);
				ultimo = novo;
				if (troca) { armado = novo; ate = agora + janela; }
				return troca;
			}

			/** Dentro da janela, vale para o alvo armado ou para um dash sem alvo. */
			public boolean vale(UUID alvo, long agora) {
				return armado != null && agora <= ate && (alvo == null || armado.equals(alvo));
			}
		}

		@Override
		public void alvoTravado(LinhagemCtx c, LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			int j = c.ticks("janela");
			// A swap off cooldown arms the discount and shows the window. During cooldown any
			// arming is dropped, even one from this swap, although ultimo is still updated.
			if (e.travou(uuid(alvo), c.agora(), j) && !c.emRecarga()) c.janela(j, j);
			else if (c.emRecarga()) e.armado = null;  // em recarga a troca não fica armada
		}

		@Override
		public void custoDash(LinhagemCtx c, Dash d) {
			// Needs a dash toward a target, no active cooldown, and a valid armed swap; the
			// discount reuses SemPressa's rounding.
			if (!d.paraAlvo || c.emRecarga() || !c.estado(Estado.class, Estado::new).vale(uuid(d.alvo), c.agora())) return;
			d.ki = SemPressa.Estado.desconto(d.ki, c.f("desconto"));
			d.vigor = SemPressa.Estado.desconto(d.vigor, c.f("desconto"));
			d.usar(no());
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			if (!d.usou(no())) return;
			c.estado(Estado.class, Estado::new).armado = null;
			c.recargaSegundos("recarga");
			c.janela(0, 0);
			c.cena(0, d.alvo);
		}
	}

	// =========================================================================
	// 19 — CORPO LEVE
	// =========================================================================

	public static final class CorpoLeve extends PassivaBase {

		CorpoLeve() { super(8, 3, 3); }

		public static final class Estado {
			/**
			 * Lentidões mais fracas que o limiar são anuladas; as outras perdem parte da força.
			 */
			public static double fator(double fator, double limiar, double reducao) {
				// Example with limiar 0.2 and reducao 0.25: fator 0.9 is a 0.1 slow and becomes
				// 1.0, while fator 0.6 is a 0.4 slow and becomes 1 - 0.4*0.75 = 0.7. Factors of 1
				// or more are returned unchanged.
				double forca = 1.0 - fator;
				if (forca <= 0) return fator;
				return forca < limiar ? 1.0 : 1.0 - forca * (1.0 - reducao);
			}
		}

		@Override
		public double fatorLentidao(LinhagemCtx c, String origem, double fator) {
			return Estado.fator(fator, c.f("limiar"), c.f("reducao"));
		}

		@Override
		public int lentidao(LinhagemCtx c, String origem, int ticks) {
			// Only the "ki_slow" source is shortened; for example 40 ticks with reducao 0.25
			// become 30.
			return "ki_slow".equals(origem) ? (int) Math.round(ticks * (1.0 - c.f("reducao"))) : ticks;
		}
	}

	// =========================================================================
	// 20 — DEUS QUE NÃO QUER SER TOCADO
	// =========================================================================

	public static final class DeusQueNaoQuerSerTocado extends PassivaBase {

		DeusQueNaoQuerSerTocado() { super(8, 3, 4); }

		public static final class Estado {
			/**
			 * acumulado counts in-fight ticks without being hit, carga holds a ready charge, and
			 * imuneAte ends the grace period after use.
			 */
			public int acumulado;
			public boolean carga;
			public long imuneAte = NUNCA;

			public boolean imune(long agora) {
				return imuneAte != NUNCA && agora <= imuneAte;
			}

			/**
			 * Devolve se encheu AGORA.
			 *
			 * @param emLuta fora de luta a contagem recomeça
			 */
			public boolean passo(boolean emLuta, int dt, int tempo) {
				// Leaving the fight resets progress, and while a charge is held nothing
				// accumulates. Example: tempo 200 with dt 5 fills on the 40th call.
				if (!emLuta) { acumulado = 0; return false; }
				if (carga) return false;
				acumulado += dt;
				if (acumulado < tempo) return false;
				// The counter restarts on the filling call, and carga then blocks further progress
				// until the charge is spent.
				acumulado = 0;
				carga = true;
				return true;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			// Soma 5 tiques por chamada.
			if (c.estado(Estado.class, Estado::new).passo(c.emLuta(), 5, c.ticks("tempo"))) c.cargas(1, 1);
		}

		/**
		 * A hit resets progress but leaves an already stored charge intact.
		 */
		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			// Levar um golpe recomeça a contagem.
			c.estado(Estado.class, Estado::new).acumulado = 0;
		}

		@Override
		public boolean ignorarQuebra(LinhagemCtx c, LivingEntity atacante) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Pouco depois de gastar a carga continua imune a quebras.
			if (e.imune(c.agora())) return true;
			if (!e.carga) return false;

			// Spending the charge resets progress, starts an immunity of c.ticks("imuneQuebra")
			// ticks, restores guard and clears the indicator.
			e.carga = false;
			e.acumulado = 0;
			e.imuneAte = c.agora() + c.ticks("imuneQuebra");
			c.restaurarGuarda(c.f("restauraGuarda"));
			c.cargas(0, 0);

			// Recua para longe do atacante (ou para trás do olhar, se não houver atacante).
			Vec3 eu = c.posicao();
			Vec3 de = atacante == null ? null : c.posicaoDe(atacante);
			// longe points from the attacker to the player with its middle component zeroed. If
			// the attacker or its position is unknown, it points opposite the look instead. It is
			// then normalised and scaled by recuo for the step.
			Vec3 longe = de != null
					? new Vec3(eu.f_82479_ - de.f_82479_, 0, eu.f_82481_ - de.f_82481_)
					: new Vec3(-c.olhar().f_82479_, 0, -c.olhar().f_82481_);
			if (longe.m_82556_() > 1.0E-6) {
				c.passoPara(eu.m_82549_(longe.m_82541_().m_82490_(c.f("recuo"))));
			}
			// The push is skipped when there is no attacker, but the break is ignored either way.
			if (atacante != null) c.empurrar(atacante, c.f("peteleco"));
			c.cena(0, atacante);
			return true;
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			// Leaving a fight drops any stored charge and progress.
			Estado e = c.estado(Estado.class, Estado::new);
			e.carga = false;
			e.acumulado = 0;
			c.cargas(0, 0);
		}
	}
}
