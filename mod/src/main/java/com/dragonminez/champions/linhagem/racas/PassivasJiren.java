/*
 * Defines the twenty passive abilities of one skill tree. Each one is a PassivaBase subclass with
 * a nested Estado class that holds either its per-player state, fetched or created through the
 * context's estado call, or only pure helpers. todas() builds one instance of each, grouped into
 * defense, context and time sections. The framework calls the overridden hooks (tique, aoReceber,
 * reacao, aoCausar, cargaIniciada and others). In them each passive updates its Estado and reports
 * back through the context's cargas, janela, cena and cooldown calls. Some passives read another's
 * state through estadoDe: CorpoInabalavel checks GuerreiroAbsoluto, and MenteAbsoluta reuses
 * SequenciaPerfeita's focus count.
 */
package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoQuebra;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Todas as {@link PassivaBase} do Jiren e seus {@code Estado}, em um só lugar, na
 * ordem da árvore.
 */
public final class PassivasJiren {
	/**
	 * Only static members and nested types live here, so the private constructor keeps the holder
	 * from being instantiated.
	 */
	private PassivasJiren() {}

	// Marca de "nunca aconteceu": longe o bastante para que subtrações não estourem.
	static final long NUNCA = Long.MIN_VALUE / 2;
	/** velocidade horizontal por tick abaixo da qual o jogador conta como parado */
	static final double PARADO = 0.04;
	/** distância máxima para o Olhar de Combate marcar quem errou */
	static final double PERTO = 6.0;
	static final double CHEIA = 0.98;

	/**
	 * Builds fresh instances on every call. List.of returns an unmodifiable list, and its order
	 * follows the section and index pairs passed to each constructor.
	 */
	public static List<PassivaBase> todas() {
		return List.of(
			// DEFESA
			new CorpoInabalavel(), new PesNoChao(), new ResistenciaProgressiva(), new VontadeSuperior(),
			new MuralhaDeConviccao(),
			// CONTEXTO
			new RespiracaoControlada(), new GolpeSemDesperdicio(), new SequenciaPerfeita(),
			new SilencioInterior(), new MenteAbsoluta(),
			// TEMPO
			new PresencaOpressora(), new OlharDeCombate(), new PressaoCrescente(), new SemEspacoParaRespirar(),
			new ForcaQueCala(), new LimiteQuebrado(), new PoderContido(), new DeterminacaoSolitaria(),
			new QuebrarOProprioLimite(), new GuerreiroAbsoluto());
	}

	/**
	 * Null-safe, so callers such as PressaoCrescente and ForcaQueCala can handle a missing entity
	 * with a single null check on the returned id.
	 */
	static UUID uuid(LivingEntity e) {
		return e == null ? null : e.m_20148_();
	}

	/** Deslocamento horizontal por tick entre duas amostras. */
	static double velocidade(double ax, double az, double bx, double bz, long dt) {
		// A non-positive interval yields 0, which avoids a division by zero and makes the sample
		// count as standing still. Example: (0, 0) to (0.3, 0.4) over dt 5 gives a distance of
		// 0.5, so 0.1 per tick, which is above PARADO.
		if (dt <= 0L) return 0.0;
		double dx = bx - ax;
		double dz = bz - az;
		return Math.sqrt(dx * dx + dz * dz) / dt;
	}

	// ==================================================================================
	// I. DEFESA
	// ==================================================================================

	// ---------- 0.0 - corpo inabalável ----------
	public static final class CorpoInabalavel extends PassivaBase {
		CorpoInabalavel() {
			super(7, 0, 0);
		}

		/**
		 * Dano do golpe recente: o registrado em aoReceber ou, sem ele, a vida antes do
		 * golpe menos a vida agora. Se o golpe curou, não conta nada.
		 */
		public static final class Estado {
			public double danoCommit = 0;
			public double vidaAntes = 0;
			public long commitT = NUNCA;
			public long antesT = NUNCA;

			/**
			 * The committed damage wins whenever it is at most 2 ticks old. Otherwise the pre-hit
			 * value is used for up to 2 ticks. Example: vidaAntes 0.8, vidaAgora 0.65 one tick
			 * later gives 0.15, while vidaAgora 0.9 gives 0 through the max. After 2 ticks both
			 * sources expire and the result is 0.
			 */
			public double dano(long agora, double vidaAgora) {
				if (agora - commitT <= 2L) return danoCommit;
				if (agora - antesT <= 2L) return Math.max(0, vidaAntes - vidaAgora);
				return 0;
			}

			/**
			 * Only reaction levels 0 and 1 can be annulled, and only when the damage does not
			 * exceed vidaMax. A level of -1 (already no reaction) never qualifies.
			 */
			public static boolean anula(int nivel, double dano, double vidaMax) {
				return nivel >= 0 && nivel <= 1 && dano <= vidaMax;
			}
		}

		@Override
		public double danoRecebido(LinhagemCtx c, Golpe g) {
			// Only hits from an opponent record the pre-hit value. The hook always returns 1d, the
			// same neutral value other hooks here return when they leave the amount unchanged.
			if (g.deOponente) {
				Estado e = c.estado(Estado.class, Estado::new);
				e.vidaAntes = g.fracaoAntes;
				e.antesT = c.agora();
			}
			return 1d;
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			// Unlike danoRecebido, this records every received hit, opponent or not, and its
			// timestamp makes it take priority in dano.
			Estado e = c.estado(Estado.class, Estado::new);
			e.danoCommit = g.fracaoDano;
			e.commitT = c.agora();
		}

		@Override
		public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
			// A negative level already means no reaction, and during cooldown the passive does
			// nothing, so the level passes through untouched.
			if (nivel < 0 || c.emRecarga()) return nivel;

			// Com o Guerreiro Absoluto (3.4) ativo ele já anula a reação: não gasta a
			// recarga desta.
			GuerreiroAbsoluto.Estado ga = c.estadoDe(LinhagemIds.no(3, 4), GuerreiroAbsoluto.Estado.class);
			if (ga != null && ga.ativo(c.agora()) && nivel <= 1) return nivel;

			Estado e = c.estado(Estado.class, Estado::new);
			// Past this point the recent damage decides. The cooldown starts only when anula
			// succeeds, and returning -1 cancels the reaction, the same value GuerreiroAbsoluto
			// returns for an annulled one.
			if (!Estado.anula(nivel, e.dano(c.agora(), c.vida()), c.f("vidaMax"))) return nivel;
			c.recargaSegundos("recarga");
			c.cena(0, atacante);
			return -1;
		}
	}

	// ---------- 0.1 - pé no chão ----------
	/**
	 * Bloquear parado. Mover-se ou soltar o bloqueio zera a contagem.
	 */
	public static final class PesNoChao extends PassivaBase {
		PesNoChao() {
			super(7, 0, 1);
		}

		public static final class Estado {
			/**
			 * desde is when still blocking began, amostraT with px and pz is the last position
			 * sample used for speed, and armado says the reduced push is active.
			 */
			public long desde = NUNCA;
			public long amostraT = NUNCA;
			public double px, pz;
			public boolean armado;

			/**
			 * Any step that is not both blocking and still resets the count and disarms. The first
			 * qualifying step back-dates the start by at most 4 ticks of block already held. The
			 * method returns true only on the step that arms. Example: tempo 20, bloqueandoHa 10
			 * at agora 100 gives desde 96, so it arms once agora reaches 116.
			 */
			public boolean passo(boolean bloqueando, boolean parado, long agora, int bloqueandoHa, int tempo) {
				if (!bloqueando || !parado) {
					desde = NUNCA;
					armado = false;
					return false;
				}
				if (desde == NUNCA) desde = agora - Math.min(bloqueandoHa, 4);
				if (!armado && agora - desde >= tempo) {
					armado = true;
					return true; // acabou de armar
				}
				return false;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			Vec3 p = c.posicao();
			// The very first sample has no predecessor and counts as still. Later speeds use the
			// interval since the previous tique, and the sample is refreshed every tick so the
			// next measurement starts from here.
			boolean parado = e.amostraT == NUNCA
					|| PassivasJiren.velocidade(e.px, e.pz, p.f_82479_, p.f_82481_,
							c.agora() - e.amostraT) < PARADO;
			e.px = p.f_82479_;
			e.pz = p.f_82481_;
			e.amostraT = c.agora();
			// era keeps the prior armed flag so that losing the armed state clears the display
			// with cargas(0, 0), while arming reports 1 of 1.
			boolean era = e.armado;
			if (e.passo(c.bloqueandoHa() > 0, parado, c.agora(), c.bloqueandoHa(), c.ticks("tempo"))) {
				c.cargas(1, 1);
				c.cena(0, null);
			} else if (era && !e.armado) c.cargas(0, 0);
		}

		@Override
		public double empurrao(LinhagemCtx c, LivingEntity atacante, double forca) {
			// Applies only while armed and still blocking. Example: a reducao of 0.3 returns 0.7;
			// otherwise the push is left at 1.
			return c.estado(Estado.class, Estado::new).armado && c.bloqueandoHa() > 0
					? 1 - c.f("reducao")
					: 1d;
		}
	}

	// ---------- 0.2 - resistência progressiva ----------
	/**
	 * Cada família de stun acumula as próprias pilhas de resistência.
	 *
	 * <p><b>Não protege do stun da Raiz.</b></p>
	 */
	public static final class ResistenciaProgressiva extends PassivaBase {
		ResistenciaProgressiva() {
			super(7, 0, 2);
		}

		public static final class Estado {
			/**
			 * Both arrays are indexed by the ordinal of the stun's family and sized by every
			 * OrigemStun value, so any family ordinal fits. pilhas holds the stack count and ate
			 * the tick at which those stacks expire.
			 */
			final int[] pilhas = new int[OrigemStun.values().length];
			final long[] ate = new long[OrigemStun.values().length];
			public OrigemStun ultima;

			/**
			 * Expired stacks reset before the new one is added, the count is capped at max, and
			 * each stun pushes the expiry forward. Example: max 4 and duracao 100, stuns at ticks
			 * 0, 50 and 120 give 1, 2 and 3 stacks until tick 220. A stun at tick 400 starts over
			 * at 1.
			 */
			public void atordoado(OrigemStun o, long agora, int max, int duracao) {
				int i = o.familia().ordinal();
				if (agora > ate[i]) pilhas[i] = 0;
				pilhas[i] = Math.min(max, pilhas[i] + 1);
				ate[i] = agora + duracao;
				ultima = o.familia();
			}

			/**
			 * Expired stacks read as 0 here even though the array keeps the old count until the
			 * next stun of that family.
			 */
			public int pilhas(OrigemStun o, long agora) {
				int i = o.familia().ordinal();
				return agora <= ate[i] ? pilhas[i] : 0;
			}

			/**
			 * Example: por 0.1, teto 0.3 and 5 stacks give min(0.3, 0.5), which is 0.3.
			 */
			public double resistencia(OrigemStun o, long agora, double por, double teto) {
				return Math.min(teto, pilhas(o, agora) * por);
			}

			/** Quantas pilhas a resistência leva para chegar ao teto. */
			public static int maxPilhas(double por, double teto) {
				// Example: teto 0.3 and por 0.1 give 3. A non-positive por returns 0 instead of
				// dividing.
				return por <= 0d ? 0 : (int) Math.round(teto / por);
			}
		}

		/**
		 * A null origin is also treated as not common, so both stun hooks ignore it.
		 */
		static boolean comum(OrigemStun o) {
			return o != null && o != OrigemStun.RAIZ;
		}

		@Override
		public int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
			if (!comum(o)) return ticks;
			double r = c.estado(Estado.class, Estado::new).resistencia(o, c.agora(),
					c.f("porAtordoamento"), c.f("max"));
			// Reads the stacks as they stand, and the stun being shortened adds its own stack only
			// in atordoado. Example: 40 ticks with r 0.25 becomes 30.
			return r > 0 ? (int) Math.round(ticks * (1 - r)) : ticks;
		}

		@Override
		public void atordoado(LinhagemCtx c, OrigemStun o, int ticks, LivingEntity quem) {
			if (!comum(o)) return;
			Estado e = c.estado(Estado.class, Estado::new);
			int max = Estado.maxPilhas(c.f("porAtordoamento"), c.f("max"));
			int dur = c.ticks("duracao");
			e.atordoado(o, c.agora(), max, dur);
			// The display shows the stacks after this stun, and the window spans the full expiry
			// duration.
			c.cargas(e.pilhas(o, c.agora()), max);
			c.janela(dur, dur);
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Only the most recently stunned family is watched. Once its stacks expire, the
			// display is cleared a single time.
			if (e.ultima != null && e.pilhas(e.ultima, c.agora()) == 0) {
				e.ultima = null;
				c.cargas(0, 0);
			}
		}
	}

	// ---------- 0.3 - vontade superior ----------
	/**
	 * Com a guarda cheia, segura a guarda em troca de um período sem regenerá-la.
	 */
	public static final class VontadeSuperior extends PassivaBase {
		VontadeSuperior() {
			super(7, 0, 3);
		}

		public static final class Estado {
			public static boolean cheia(double guarda) {
				return guarda >= 0.98;
			}
		}

		@Override
		public boolean segurarGuarda(LinhagemCtx c, LivingEntity atacante) {
			// If the guard is not full or the cooldown is running, false leaves the default
			// handling in place. Otherwise guard regeneration on the player is blocked for
			// vulneravel ticks and the cooldown starts.
			if (c.emRecarga() || !Estado.cheia(c.guarda())) return false;
			int v = c.ticks("vulneravel");
			c.semRegenGuarda(c.jogador(), v);
			c.recargaSegundos("recarga");
			c.janela(v, v);
			c.cena(0, atacante);
			return true;
		}
	}

	// ---------- 0.4 - muralha de convicção ----------
	public static final class MuralhaDeConviccao extends PassivaBase {
		MuralhaDeConviccao() {
			super(7, 0, 4);
		}

		public static final class Estado {
			public boolean ativo;

			/**
			 * Edge detector: returns 1 when the trait turns on, -1 when it turns off and 0 when
			 * nothing changed.
			 */
			public int ver(boolean traco) {
				if (traco == ativo) return 0;
				ativo = traco;
				return traco ? 1 : -1;
			}
		}

		/**
		 * Runs on every tique and on every received hit, so a change is acted on immediately with
		 * the attacker at hand. Turning on opens the duration window and starts the cooldown;
		 * turning off closes the window and plays scene 2.
		 */
		private void ver(LinhagemCtx c, LivingEntity quem) {
			int m = c.estado(Estado.class, Estado::new).ver(c.tracoAtivo());
			if (m > 0) {
				int d = c.ticks("duracao");
				c.janela(d, d);
				c.recargaSegundos("recarga");
				c.cena(0, quem);
			} else if (m < 0) {
				c.janela(0, 0);
				c.cena(2, null);
			}
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			ver(c, g.atacante);
		}

		@Override
		public void tique(LinhagemCtx c) {
			ver(c, null);
		}

		// Com o traço ativo o empurrão sai menor.
		@Override
		public double empurrao(LinhagemCtx c, LivingEntity atacante, double forca) {
			return c.tracoAtivo() ? 1 - c.f("resistenciaEmpurrao") : 1d;
		}

		@Override
		public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
			// Com o traço ativo, reações acima do nível 1 caem para 1.
			return nivel > 1 && c.tracoAtivo() ? 1 : nivel;
		}
	}

	// ==================================================================================
	// II. CONTEXTO
	// ==================================================================================

	// ---------- 1.0 - respiração controlada ----------
	public static final class RespiracaoControlada extends PassivaBase {
		RespiracaoControlada() {
			super(7, 1, 0);
		}

		public static final class Estado {
			public long ultimoDash = NUNCA;
			public boolean ativo;

			/**
			 * Needs to be in a fight, at least semDash ticks into it, and at least max(semDash,
			 * trava) ticks since the last dash. Example: semDash 60, trava 100 and a dash at tick
			 * 0 allow activation from tick 100. Since NUNCA is half of Long.MIN_VALUE, the
			 * difference before any dash does not overflow.
			 */
			public boolean ativo(long agora, boolean emLuta, int tempoDeLuta, int semDash, int trava) {
				return emLuta && tempoDeLuta >= semDash && agora - ultimoDash >= Math.max(semDash, trava);
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			boolean a = e.ativo(c.agora(), c.emLuta(), c.tempoDeLuta(), c.ticks("semDash"), c.ticks("trava"));
			// The display is updated only on a change, not on every tick.
			if (a != e.ativo) {
				e.ativo = a;
				c.cargas(a ? 1 : 0, a ? 1 : 0);
			}
		}

		@Override
		public double regen(LinhagemCtx c, Recurso r) {
			// Only VIGOR regeneration is boosted, by 1 + bonus.
			return r == Recurso.VIGOR && c.estado(Estado.class, Estado::new).ativo
					? 1 + c.f("bonus")
					: 1d;
		}

		@Override
		public void aoDash(LinhagemCtx c, Dash d) {
			Estado e = c.estado(Estado.class, Estado::new);
			// A dash cancels the active state right away rather than waiting for the next tique,
			// and it restarts the no-dash timer.
			e.ultimoDash = c.agora();
			if (e.ativo) {
				e.ativo = false;
				c.cargas(0, 0);
			}
		}
	}

	// ---------- 1.1 - golpe sem desperdício ----------
	public static final class GolpeSemDesperdicio extends PassivaBase {
		GolpeSemDesperdicio() {
			super(7, 1, 1);
		}

		public static final class Estado {
			public long errouEm = NUNCA;
			public long forteDesde = NUNCA;
			public boolean pendente;
			public double valor;

			/**
			 * Example: a strong charge started at 100 and missed at 108 gives 108 - 100 + 4 = 12,
			 * so the cost is 10. Missed at 107 it gives 11, so the cost is 0. With no strong
			 * charge recorded the cost is also 0.
			 */
			public static int custo(long agora, long forteDesde) {
				if (forteDesde == NUNCA) return 0;
				long segurou = agora - forteDesde + 4;
				return segurou >= 12 ? 10 : 0;
			}

			/**
			 * A refund is queued only for a positive value, so a miss with no cost leaves nothing
			 * pending.
			 */
			public void errou(long agora, double valor) {
				errouEm = agora;
				pendente = valor > 0;
				this.valor = valor;
			}

			/**
			 * Attacking again before espera ticks have passed since the miss cancels the pending
			 * refund.
			 */
			public void atacou(long agora, int espera) {
				if (pendente && agora - errouEm < espera) pendente = false;
			}

			/**
			 * Returns true exactly once per queued refund, on the first check at or after espera
			 * ticks.
			 */
			public boolean devolver(long agora, int espera) {
				if (pendente && agora - errouEm >= espera) {
					pendente = false;
					return true;
				}
				return false;
			}
		}

		@Override
		public void aoErrar(LinhagemCtx c, ErroCombate erro) {
			if (erro != ErroCombate.FORTE) return;
			Estado e = c.estado(Estado.class, Estado::new);
			// The strong-charge start is read and then cleared on every strong miss, even when the
			// cooldown will stop the refund below.
			int custo = Estado.custo(c.agora(), e.forteDesde);
			e.forteDesde = NUNCA;
			// Errar durante a recarga não enfileira devolução.
			if (c.emRecarga()) return;
			// The refund equals the cost times f("devolve").
			e.errou(c.agora(), custo * c.f("devolve"));
		}

		private void atacou(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).atacou(c.agora(), c.ticks("espera"));
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			// Landing a strong hit ends the strong-charge timing, and any landed hit counts as
			// attacking, which can cancel a pending refund.
			if (g.tipo == TipoGolpe.FORTE)
				c.estado(Estado.class, Estado::new).forteDesde = NUNCA;
			atacou(c);
		}

		@Override
		public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry, TipoGolpe tipo) {
			if (tipo == TipoGolpe.FORTE)
				c.estado(Estado.class, Estado::new).forteDesde = NUNCA;
			atacou(c);
		}

		@Override
		public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
			// Starting any charge counts as attacking. Only a strong charge records its start for
			// custo.
			atacou(c);
			if (t == TipoCarga.FORTE)
				c.estado(Estado.class, Estado::new).forteDesde = c.agora();
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Pays the queued value as vigor through BigDecimal.valueOf, then starts the cooldown.
			if (!e.devolver(c.agora(), c.ticks("espera"))) return;
			c.somarVigor(BigDecimal.valueOf(e.valor));
			c.recargaSegundos("recarga");
			c.cena(0, null);
		}
	}

	// ---------- 1.2 - sequência perfeita ----------
	public static final class SequenciaPerfeita extends PassivaBase {
		SequenciaPerfeita() {
			super(7, 1, 2);
		}

		public static final class Estado {
			public int passo;
			public int focos;
			public long forteDesde = NUNCA;

			/**
			 * Avança a sequência combo → forte → ki; true quando o ki a fecha.
			 */
			public boolean acerto(TipoGolpe t) {
				switch (t) {
					case COMBO: passo = 1; break;
					case FORTE: passo = passo >= 1 ? 2 : 0; break;
					case KI: {
						boolean fechou = passo == 2;
						passo = 0;
						return fechou;
					}
					default: break;
				}
				return false;
			}

			public void ganhar(int max) {
				focos = Math.min(max, focos + 1);
			}

			public void errou() {
				focos = Math.max(0, focos - 1);
			}

			public void gastar() {
				focos = 0;
				passo = 0;
			}

			/**
			 * Example: porFoco 0.15 with 3 focos gives 0.55, and with 8 focos gives max(0, -0.2),
			 * which is 0. Outside a charge, or with no focos, the factor is 1.
			 */
			public double fator(boolean carregando, double porFoco) {
				return carregando && focos > 0 ? Math.max(0, 1 - porFoco * focos) : 1;
			}
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			Estado e = c.estado(Estado.class, Estado::new);
			// forteDesde is cleared before the conta check, so hits that do not count still end
			// the strong-charge timing.
			if (g.tipo == TipoGolpe.FORTE) e.forteDesde = NUNCA;
			if (!g.conta) return;
			int max = c.i("focosMax");
			// acerto runs first, so the step always advances even at the cap. ganharCarga is
			// reached only while focos is below focosMax.
			if (e.acerto(g.tipo) && e.focos < max && c.ganharCarga()) {
				e.ganhar(max);
				c.cargas(e.focos, max);
				c.cena(0, g.alvo);
			}
		}

		/**
		 * Um erro custa um foco.
		 */
		@Override
		public void aoErrar(LinhagemCtx c, ErroCombate erro) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (erro == ErroCombate.FORTE) e.forteDesde = NUNCA;
			// With no focos there is nothing to lose and the display stays as it is.
			if (e.focos <= 0) return;
			e.errou();
			c.cargas(e.focos, c.i("focosMax"));
		}

		@Override
		public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
			if (t == TipoCarga.FORTE)
				c.estado(Estado.class, Estado::new).forteDesde = c.agora();
		}

		@Override
		public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Counts as charging during any charge and for 60 ticks after a strong charge began,
			// unless a strong hit or miss has already cleared forteDesde. NUNCA makes the
			// difference huge, so it reads as not charging.
			boolean carregando = c.carregando() || c.agora() - e.forteDesde <= 60;
			return e.fator(carregando, c.f("reducaoPorFoco"));
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Refreshed every tick; the maximum is shown only while at least one foco is held.
			c.cargas(e.focos, e.focos > 0 ? c.i("focosMax") : 0);
		}

		// Os focos valem só para a luta atual.
		@Override
		public void saiuLuta(LinhagemCtx c) {
			c.estado(Estado.class, Estado::new).gastar();
			c.cargas(0, 0);
		}
	}

	// ---------- 1.3 - silêncio interior ----------
	/**
	 * Sem causar nem receber dano por um tempo, a próxima carga de técnica ou forte
	 * sai acelerada.
	 */
	public static final class SilencioInterior extends PassivaBase {
		static final int FORTE_MAX = 80; // ticks em que a carga forte segue acelerada

		SilencioInterior() {
			super(7, 1, 3);
		}

		public static final class Estado {
			public long ultimoDano = NUNCA;
			public long forteAte = NUNCA;
			public boolean armado;
			public TipoCarga carga; // carga que está sendo acelerada

			/**
			 * Arms once silencio ticks have passed since the last damage. With ultimoDano still
			 * NUNCA, it arms on the first tique outside cooldown.
			 */
			public boolean armar(long agora, int silencio) {
				if (!armado && agora - ultimoDano >= silencio) {
					armado = true;
					return true;
				}
				return false;
			}

			/**
			 * First ends any acceleration of the same type. Only TECNICA and FORTE consume the
			 * armed state. A FORTE acceleration ends FORTE_MAX ticks later, while TECNICA has no
			 * time limit because acelera ignores forteAte for it.
			 */
			public boolean comecou(TipoCarga t, long agora) {
				acabou(t);
				if (armado && (t == TipoCarga.TECNICA || t == TipoCarga.FORTE)) {
					armado = false;
					carga = t;
					forteAte = t == TipoCarga.FORTE ? agora + FORTE_MAX : NUNCA;
					return true;
				}
				return false;
			}

			/**
			 * Example: a FORTE charge begun at tick 200 stays accelerated through tick 280 unless
			 * acabou clears it sooner.
			 */
			public boolean acelera(TipoCarga t, long agora) {
				return t != null && t == carga && (t != TipoCarga.FORTE || agora <= forteAte);
			}

			/**
			 * Clears only a matching type, so ending a strong charge leaves a technique
			 * acceleration in place.
			 */
			public void acabou(TipoCarga t) {
				if (carga == t) carga = null;
			}
		}

		/**
		 * Any damage dealt or taken restarts the silence timer and disarms, clearing the display
		 * if it was armed.
		 */
		private void barulho(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			e.ultimoDano = c.agora();
			if (e.armado) {
				e.armado = false;
				c.cargas(0, 0);
			}
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			if (g.tipo == TipoGolpe.FORTE)
				c.estado(Estado.class, Estado::new).acabou(TipoCarga.FORTE);
			barulho(c);
		}

		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			barulho(c);
		}

		@Override
		public void aoErrar(LinhagemCtx c, ErroCombate erro) {
			if (erro == ErroCombate.FORTE)
				c.estado(Estado.class, Estado::new).acabou(TipoCarga.FORTE);
		}

		@Override
		public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry, TipoGolpe tipo) {
			if (tipo == TipoGolpe.FORTE)
				c.estado(Estado.class, Estado::new).acabou(TipoCarga.FORTE);
		}

		@Override
		public void tique(LinhagemCtx c) {
			// Arming is skipped during cooldown, but the silence timer keeps running, so the
			// passive may arm on the first tique after the cooldown ends.
			if (c.emRecarga()) return;
			if (c.estado(Estado.class, Estado::new).armar(c.agora(), c.ticks("silencio"))) {
				c.cargas(1, 1);
				c.cena(0, null);
			}
		}

		@Override
		public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
			// The cooldown starts when a charge consumes the armed state, not when it arms. Scene
			// 1 gets 1 for FORTE and 0 for TECNICA.
			if (!c.estado(Estado.class, Estado::new).comecou(t, c.agora())) return;
			c.recargaSegundos("recarga");
			c.cargas(0, 0);
			c.cena(1, null, t == TipoCarga.FORTE ? 1 : 0);
		}

		@Override
		public double velocidadeCarga(LinhagemCtx c, TipoCarga t) {
			return c.estado(Estado.class, Estado::new).acelera(t, c.agora())
					? 1 + c.f("bonus")
					: 1d;
		}

		@Override
		public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
			// Firing ends a technique acceleration; the ki cooldown is returned unchanged.
			c.estado(Estado.class, Estado::new).acabou(TipoCarga.TECNICA);
			return recarga;
		}

		@Override
		public void cargaInterrompida(LinhagemCtx c) {
			// An interrupted charge ends only a technique acceleration. A strong one ends through
			// FORTE_MAX or a strong hit, miss or block.
			c.estado(Estado.class, Estado::new).acabou(TipoCarga.TECNICA);
		}
	}

	// ---------- 1.4 - mente absoluta ----------
	public static final class MenteAbsoluta extends PassivaBase {
		MenteAbsoluta() {
			super(7, 1, 4);
		}

		public static final class Estado {
			/**
			 * A private focus counter, used only when no SequenciaPerfeita state is found.
			 */
			public final SequenciaPerfeita.Estado propria = new SequenciaPerfeita.Estado();
			public long pendenteAte = NUNCA;
			public long gratisAte = NUNCA;

			public static boolean defesa(AcaoChampions a) {
				return a == AcaoChampions.ESQUIVA || a == AcaoChampions.ZANZOKEN;
			}
		}

		private SequenciaPerfeita.Estado sequencia(LinhagemCtx c) {
			// The (1, 2) pair matches the arguments SequenciaPerfeita passes to its super
			// constructor. A null result sends focos and the hooks below to the private counter.
			return c.estadoDe(LinhagemIds.no(1, 2), SequenciaPerfeita.Estado.class);
		}

		// Usa os focos da Sequência Perfeita quando ela existe; senão, uma contagem própria.
		private SequenciaPerfeita.Estado focos(LinhagemCtx c) {
			SequenciaPerfeita.Estado s = sequencia(c);
			return s != null ? s : c.estado(Estado.class, Estado::new).propria;
		}

		private boolean pronto(LinhagemCtx c) {
			// Ready means out of cooldown with at least i("focos") focos, whichever counter is in
			// use.
			return !c.emRecarga() && focos(c).focos >= c.i("focos");
		}

		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			// When SequenciaPerfeita's state exists, that passive counts its own hits. This one
			// stops here so the same hit is not counted twice.
			if (sequencia(c) != null) return;
			if (!g.conta) return;
			SequenciaPerfeita.Estado s = c.estado(Estado.class, Estado::new).propria;
			int max = c.i("focos");
			// The cap on the private counter is i("focos"), not focosMax.
			if (s.acerto(g.tipo) && s.focos < max && c.ganharCarga()) s.ganhar(max);
		}

		@Override
		public void aoErrar(LinhagemCtx c, ErroCombate e) {
			if (sequencia(c) != null) return;
			c.estado(Estado.class, Estado::new).propria.errou();
		}

		// Esquiva e zanzoken saem de graça com os focos prontos ou logo após uma defesa perfeita.
		@Override
		public double custoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			// A dodge or zanzoken costs 0 while ready or inside the short free window after a
			// perfect defense; every other action keeps full cost.
			return Estado.defesa(a) && (pronto(c) || c.agora() <= e.gratisAte) ? 0d : 1d;
		}

		@Override
		public void aoAcaoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
			Estado e = c.estado(Estado.class, Estado::new);
			// A free defense taken while ready, outside the free window, opens a 10-tick window.
			// Example: a dodge at tick 500 sets pendenteAte to 510, and if no perfect defense
			// arrives, the tique at 511 burns the focos.
			if (Estado.defesa(a) && c.agora() > e.gratisAte && pronto(c))
				e.pendenteAte = c.agora() + 10L;
		}

		@Override
		public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
			// Spends every foco, cancels the pending window and opens a 2-tick free window so an
			// immediate follow-up defense is also free. Push and guard damage apply only when
			// there is an attacker.
			if (!pronto(c)) return;
			Estado e = c.estado(Estado.class, Estado::new);
			focos(c).gastar();
			e.pendenteAte = NUNCA;
			e.gratisAte = c.agora() + 2L;
			c.vigorMais(c.f("vigor"));
			if (atacante != null) {
				c.empurrar(atacante, c.f("empurrao"));
				c.danoGuarda(atacante, c.f("guarda"));
			}
			c.recargaSegundos("recarga");
			c.cargas(0, 0);
			c.cena(0, atacante);
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (e.pendenteAte != NUNCA && c.agora() > e.pendenteAte) {
				// A defesa gratuita não virou defesa perfeita a tempo: os focos se perdem.
				e.pendenteAte = NUNCA;
				focos(c).gastar();
				c.recargaSegundos("recarga");
				c.cena(2, null);
			}
			// The count is clamped for display because SequenciaPerfeita's counter is capped at
			// focosMax, which may exceed i("focos").
			int n = focos(c).focos;
			int max = c.i("focos");
			c.cargas(Math.min(n, max), n > 0 ? max : 0);
		}

		@Override
		public void saiuLuta(LinhagemCtx c) {
			// Clears only the private counter; SequenciaPerfeita resets its own focos in its
			// saiuLuta.
			Estado e = c.estado(Estado.class, Estado::new);
			e.propria.gastar();
			e.pendenteAte = NUNCA;
			c.cargas(0, 0);
		}
	}

	// ==================================================================================
	// III. TEMPO
	// ==================================================================================

	// ---------- 2.0 - presença opressora ----------
	public static final class PresencaOpressora extends PassivaBase {
		PresencaOpressora() {
			super(7, 2, 0);
		}

		public static final class Estado {
			/**
			 * Accumulated ticks each nearby enemy has stayed within the radius, keyed by the
			 * enemy's id.
			 */
			final Map<UUID, Integer> perto = new HashMap<>();
			public boolean ativa;

			/**
			 * Enemies no longer present are dropped, so their time restarts when they return. Each
			 * present enemy gains dt. Example: tempo 20 and dt 5 make an enemy oppressed on its
			 * 4th consecutive call. The size valve runs after the result set is built.
			 */
			public Set<UUID> passo(Collection<UUID> agora, int dt, int tempo) {
				perto.keySet().retainAll(agora);
				Set<UUID> oprimidos = new HashSet<>();
				for (UUID u : agora)
					if (perto.merge(u, dt, Integer::sum) >= tempo)
						oprimidos.add(u);

				// Válvula contra o mapa crescer sem limite.
				if (perto.size() > 16) perto.clear();
				return oprimidos;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			List<LivingEntity> l = c.inimigos(c.f("raio"));
			List<UUID> ids = new ArrayList<>(l.size());
			for (LivingEntity x : l) ids.add(x.m_20148_());
			// Each tique adds 5 to every present enemy's time.
			Set<UUID> oprimidos = e.passo(ids, 5, c.ticks("tempo"));

			LivingEntity primeiro = null;
			for (LivingEntity x : l) {
				if (!oprimidos.contains(x.m_20148_())) continue;
				// Reapplied to every oppressed enemy on each tique, scaling their guard
				// regeneration by 1 - reducao for 10 ticks.
				c.regenGuarda(x, 1 - c.f("reducao"), 10);
				if (primeiro == null) primeiro = x;
			}
			boolean a = !oprimidos.isEmpty();
			// The scenes play only on transitions. The first oppressed enemy in list order is the
			// one shown.
			if (a && !e.ativa) c.cena(0, primeiro);
			else if (!a && e.ativa) c.cena(2, null);
			e.ativa = a;
		}
	}

	// ---------- 2.1 - olhar de combate ----------
	public static final class OlharDeCombate extends PassivaBase {
		OlharDeCombate() {
			super(7, 2, 1);
		}

		public static final class Estado {
			public UUID marcado;
			public long ate;

			/**
			 * Replaces any earlier mark, so only one opponent is marked at a time.
			 */
			public void marcar(UUID u, long agora, int duracao) {
				marcado = u;
				ate = agora + duracao;
			}

			public boolean marcado(UUID u, long agora) {
				return marcado != null && marcado.equals(u) && agora <= ate;
			}
		}

		// Um oponente por perto que erra um golpe forte fica marcado.
		@Override
		public void oponenteErrou(LinhagemCtx c, LivingEntity quem, ErroCombate erro) {
			// Needs a strong miss, no cooldown, a non-null opponent and a distance of at most
			// PERTO. The mark, the window and the stored expiry all share the same duration.
			if (erro != ErroCombate.FORTE || c.emRecarga() || quem == null || c.distancia(quem) > PERTO) return;
			int dur = c.ticks("duracao");
			c.estado(Estado.class, Estado::new).marcar(quem.m_20148_(), c.agora(), dur);
			c.recargaSegundos("recarga");
			c.marca(quem, 0, 0, dur);
			c.janela(dur, dur);
			c.cena(0, quem);
		}

		// O próximo combo no marcado consome a marca.
		@Override
		public void aoCausar(LinhagemCtx c, Golpe g) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Only a combo on the marked id before expiry consumes the mark. It applies the
			// minimum medium reaction, then clears the marker and window with zero durations.
			if (g.tipo == TipoGolpe.COMBO && e.marcado(g.alvoId, c.agora())) {
				e.marcado = null;
				c.reacaoMinimaMedia(g.alvo);
				c.marca(g.alvo, 0, 0, 0);
				c.janela(0, 0);
				c.cena(1, g.alvo);
			}
		}
	}

	// ---------- 2.2 - pressão crescente ----------
	public static final class PressaoCrescente extends PassivaBase {
		PressaoCrescente() {
			super(7, 2, 2);
		}

		public static final class Estado {
			public UUID alvo;
			public int pressao;

			/**
			 * Switching attacker drops the previous pressure. Example with max 3: defenses against
			 * A, A, B give 1, 2, 1. A null id returns the current pressure unchanged.
			 */
			public int defesa(UUID u, int max) {
				if (u == null) return pressao;
				if (!u.equals(alvo)) {
					alvo = u;
					pressao = 0;
				}
				pressao = Math.min(max, pressao + 1);
				return pressao;
			}

			public boolean cheia(UUID u, int max) {
				return alvo != null && alvo.equals(u) && pressao >= max;
			}
		}

		// Cada defesa perfeita contra o mesmo atacante sobe a pressão.
		@Override
		public void defesaPerfeita(LinhagemCtx c, TipoDefesa t, LivingEntity atacante) {
			UUID u = PassivasJiren.uuid(atacante);
			// Without an attacker id, or if ganharCarga refuses, the pressure does not rise.
			if (u == null || !c.ganharCarga()) return;
			int max = c.i("max");
			int n = c.estado(Estado.class, Estado::new).defesa(u, max);
			c.cargas(n, max);
			// Because the count stays at max, every further perfect defense at the cap plays scene
			// 0 again.
			if (n == max) c.cena(0, atacante);
		}

		// Com a pressão cheia, o próximo golpe bloqueado por esse alvo tira mais guarda.
		@Override
		public double guardaCausada(LinhagemCtx c, LivingEntity alvo, boolean bloqueio, TipoGolpe tipo) {
			Estado e = c.estado(Estado.class, Estado::new);
			int max = c.i("max");
			// Only a blocked hit against the stored attacker consumes full pressure. The attacker
			// id is kept, so pressure against the same target builds again from 0.
			if (bloqueio && e.cheia(PassivasJiren.uuid(alvo), max)) {
				e.pressao = 0;
				c.cargas(0, max);
				c.cena(1, alvo);
				return 1 + c.f("bonus");
			}
			return 1d;
		}

		// A pressão vale só para a luta atual.
		@Override
		public void saiuLuta(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			e.alvo = null;
			e.pressao = 0;
			c.cargas(0, 0);
		}
	}

	// ---------- 2.3 - sem espaço para respirar ----------
	public static final class SemEspacoParaRespirar extends PassivaBase {
		SemEspacoParaRespirar() {
			super(7, 2, 3);
		}

		public static final class Estado {
			public static double deficit(double falta, double espera, double taxa) {
				return falta * espera + falta * falta / (2 * taxa);
			}
		}

		/**
		 * Adia a volta da postura do alvo, uma vez por recarga de cada alvo.
		 */
		static boolean atrasar(LinhagemCtx c, LivingEntity alvo, UUID id) {
			// The cooldown is per target id, so different targets can each be delayed once per
			// recargaPorAlvo ticks. The return value says whether the delay was applied.
			if (id == null || c.emRecarga(id)) return false;
			c.adiarVoltaPostura(alvo, c.f("volta"), c.ticks("atraso"));
			c.recarga(id, c.ticks("recargaPorAlvo"));
			c.cena(0, alvo);
			return true;
		}

		// Quebra de barreira não conta.
		@Override
		public void quebraCausada(LinhagemCtx c, LivingEntity alvo, TipoQuebra t, TipoGolpe golpe) {
			if (alvo == null || t == TipoQuebra.BARREIRA) return;
			atrasar(c, alvo, alvo.m_20148_());
		}
	}

	// ---------- 2.4 - a força que cala ----------
	public static final class ForcaQueCala extends PassivaBase {
		ForcaQueCala() {
			super(7, 2, 4);
		}

		public static final class Estado {
			/**
			 * Momentos das cargas recentes de cada oponente; o mapa é limpo quando
			 * passa de 8 oponentes.
			 */
			final Map<UUID, Deque<Long>> usos = new HashMap<>();
			public UUID intimidado;
			public long ate = NUNCA;
			public long cargaDesde = NUNCA; // quando o intimidado começou a carga atual

			/**
			 * Appends now, then drops timestamps older than janela. Reaching quantos clears the
			 * queue and returns true. Example: janela 100 and quantos 3, charges at 0, 40 and 90
			 * return true at 90. Charges at 0, 40 and 150 leave one entry, because 150 - 40 = 110
			 * exceeds 100. The map is cleared only when adding a ninth-plus new opponent.
			 */
			public boolean usou(UUID u, long agora, int janela, int quantos) {
				if (u == null) return false;
				if (usos.size() > 8 && !usos.containsKey(u)) usos.clear();
				Deque<Long> d = usos.computeIfAbsent(u, k -> new ArrayDeque<>());
				d.addLast(agora);
				while (!d.isEmpty() && agora - d.peekFirst() > janela) d.pollFirst();
				if (d.size() < quantos) return false;
				d.clear();
				return true;
			}

			public void acertou(UUID u) {
				if (u != null) usos.remove(u);
			}

			public boolean intimidado(UUID u, long agora) {
				return intimidado != null && intimidado.equals(u) && agora <= ate;
			}
		}

		/**
		 * Quem carrega várias vezes dentro da janela fica intimidado: a carga dele fica
		 * mais lenta.
		 */
		@Override
		public void oponenteCarrega(LinhagemCtx c, LivingEntity quem, TipoCarga t) {
			UUID u = PassivasJiren.uuid(quem);
			if (u == null) return;
			Estado e = c.estado(Estado.class, Estado::new);
			// A new charge by the currently intimidated opponent refreshes cargaDesde, so a later
			// hit can cancel that charge.
			if (e.intimidado(u, c.agora())) e.cargaDesde = c.agora();
			// The per-target cooldown is checked first, so charges during it are not counted at
			// all. A new intimidation replaces any previous target.
			if (c.emRecarga(u) || !e.usou(u, c.agora(), c.ticks("janela"), c.i("usos"))) return;
			int dur = c.ticks("duracao");
			e.intimidado = u;
			e.ate = c.agora() + dur;
			e.cargaDesde = c.agora();
			c.cargaDoAlvo(quem, 1 - c.f("lentidao"), dur);
			c.marca(quem, 0, 0, dur);
			c.recarga(u, c.ticks("recargaPorAlvo"));
			c.janela(dur, dur);
			c.cena(0, quem);
		}

		@Override
		public void oponenteDisparou(LinhagemCtx c, LivingEntity quem, String tecnica) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Once the intimidated opponent fires, the charge is over and a later hit no longer
			// cancels anything.
			if (e.intimidado(PassivasJiren.uuid(quem), c.agora()))
				e.cargaDesde = NUNCA;
		}

		/**
		 * Ser atingido por um oponente zera a contagem de cargas dele.
		 */
		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			c.estado(Estado.class, Estado::new).acertou(g.atacanteId);
		}

		/** Atingir o intimidado durante a carga a cancela. */
		@Override
		public int reacaoCausada(LinhagemCtx c, LivingEntity alvo, int nivel) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Needs a reaction of level 1 or more, a tracked charge and a still-intimidated
			// target. The charge is cancelled and the intimidation ends, but the level is returned
			// unchanged.
			if (nivel < 1 || e.cargaDesde == NUNCA || !e.intimidado(PassivasJiren.uuid(alvo), c.agora())) return nivel;
			e.cargaDesde = NUNCA;
			e.intimidado = null;
			c.cancelarCarga(alvo);
			c.marca(alvo, 0, 0, 0);
			c.janela(0, 0);
			c.cena(1, alvo);
			return nivel;
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Expiry also drops the tracked charge, so reacaoCausada stops acting after ate.
			if (e.intimidado != null && c.agora() > e.ate) {
				e.intimidado = null;
				e.cargaDesde = NUNCA;
			}
		}
	}

	// ---------- 3.0 - o limite quebrado ----------
	public static final class LimiteQuebrado extends PassivaBase {
		LimiteQuebrado() {
			super(7, 3, 0);
		}

		public static final class Estado {
			/**
			 * -1 means no charge is being tracked.
			 */
			public double kiInicio = -1;
			public int usados;

			/**
			 * Reading always clears the tracker. Example: ki from 100 down to 70 gives 30. A rise
			 * in ki, or no tracking, gives 0.
			 */
			public double gasto(double kiAgora) {
				double g = kiInicio < 0 ? 0 : Math.max(0, kiInicio - kiAgora);
				kiInicio = -1;
				return g;
			}

			/**
			 * Example: with usos 2, the first call returns false with usados at 1, and the second
			 * returns true and resets to 0.
			 */
			public boolean usar(int usos) {
				usados++;
				if (usados < usos) return false;
				usados = 0;
				return true;
			}
		}

		// Guarda o ki no início da carga para medir quanto ela gastou.
		@Override
		public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
			// FORTE charges leave kiInicio unchanged, so they are never the charge measured here.
			if (t != TipoCarga.FORTE)
				c.estado(Estado.class, Estado::new).kiInicio = c.ki();
		}

		@Override
		public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
			// Firing clears the tracker, so only an interruption before firing can refund.
			c.estado(Estado.class, Estado::new).kiInicio = -1;
			return recarga;
		}

		// Com a vida baixa, uma carga interrompida devolve o ki gasto nela.
		@Override
		public void cargaInterrompida(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// gasto runs before the checks, so the tracker is cleared even when no refund is
			// given.
			double gasto = e.gasto(c.ki());
			if (gasto <= 0 || c.emRecarga() || c.vida() > c.f("limiar")) return;
			c.kiMais(gasto);
			int usos = c.i("usos");
			c.cena(0, null);
			// The cooldown starts only on the usos-th refund. Example: with usos 3 the display
			// goes 2 of 3, 1 of 3, then 0 of 0 with the cooldown running.
			if (e.usar(usos)) {
				c.recargaSegundos("recarga");
				c.cargas(0, 0);
			} else c.cargas(usos - e.usados, usos);
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			int usos = c.i("usos");
			// The remaining uses are shown only outside cooldown and at or below the health
			// threshold.
			boolean mostra = !c.emRecarga() && c.vida() <= c.f("limiar");
			c.cargas(mostra ? usos - e.usados : 0, mostra ? usos : 0);
		}
	}

	// ---------- 3.1 - poder contido ----------
	/**
	 * Ficar em luta sem baixar o ki por um tempo arma a potência; gastar ki numa carga
	 * com a potência armada reduz a guarda recebida.
	 */
	public static final class PoderContido extends PassivaBase {
		PoderContido() {
			super(7, 3, 1);
		}

		public static final class Estado {
			public int acumulado;
			public boolean potencia;
			public boolean usando;
			public double kiInicio = -1;

			/**
			 * Once armed, the potency stays until fimDaCarga consumes it. Leaving the fight or
			 * dropping to kiMin or less resets the count. Example: tempo 100 and dt 5 need 20
			 * consecutive qualifying calls.
			 */
			public boolean passo(boolean emLuta, double ki, double kiMin, int dt, int tempo) {
				if (potencia) return false;
				if (!emLuta || ki <= kiMin) {
					acumulado = 0;
					return false;
				}
				acumulado += dt;
				if (acumulado < tempo) return false;
				acumulado = 0;
				potencia = true;
				return true;
			}

			/** Potência armada, carregando, e a carga já gastou mais que {@code gasto}. */
			public boolean protege(boolean carregando, double kiAgora, double gasto) {
				return potencia && carregando && kiInicio >= 0 && kiInicio - kiAgora > gasto;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			if (c.estado(Estado.class, Estado::new).passo(c.emLuta(), c.ki(),
					c.f("kiMin"), 5, c.ticks("tempo"))) {
				c.cargas(1, 1);
				c.cena(0, null);
			}
		}

		@Override
		public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
			if (t != TipoCarga.FORTE)
				c.estado(Estado.class, Estado::new).kiInicio = c.ki();
		}

		@Override
		public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
			Estado e = c.estado(Estado.class, Estado::new);
			// Reduction applies only while protege holds. usando records that it was used, so the
			// charge's end consumes the potency.
			if (!e.protege(c.carregando(), c.ki(), c.f("gasto"))) return 1d;
			e.usando = true;
			return 1 - c.f("reducao");
		}

		/** Disparo e interrupção encerram a carga do mesmo jeito. */
		private void fimDaCarga(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// The potency is consumed if the charge spent more than gasto or the protection was
			// used. Example: kiInicio 200, ki 150 and gasto 40 give 50 > 40, so it is consumed. A
			// charge that spent less and was never hit keeps the potency armed.
			boolean gastou = e.potencia && e.kiInicio >= 0 && e.kiInicio - c.ki() > c.f("gasto");
			e.kiInicio = -1;
			if (gastou || e.usando) {
				e.potencia = false;
				e.usando = false;
				c.cargas(0, 0);
				c.cena(1, null);
			}
		}

		@Override
		public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
			fimDaCarga(c);
			return recarga;
		}

		@Override
		public void cargaInterrompida(LinhagemCtx c) {
			fimDaCarga(c);
		}
	}

	// ---------- 3.2 - determinação solitária ----------
	public static final class DeterminacaoSolitaria extends PassivaBase {
		DeterminacaoSolitaria() {
			super(7, 3, 2);
		}

		public static final class Estado {
			/**
			 * Example: 40 ticks with reducao 0.25 give 30; a reducao of 1 gives 0.
			 */
			public static int reduzir(int ticks, double reducao) {
				return (int) Math.round(ticks * (1 - reducao));
			}
		}

		private boolean sozinho(LinhagemCtx c) {
			// Alone means the context found no allies within f("raio").
			return c.aliados(c.f("raio")).isEmpty();
		}

		@Override
		public int lentidao(LinhagemCtx c, String origem, int ticks) {
			return sozinho(c) ? Estado.reduzir(ticks, c.f("lentidao")) : ticks;
		}

		@Override
		public int atordoamento(LinhagemCtx c, OrigemStun o, int ticks) {
			// Only IMPACTO stuns are shortened; slows are shortened for any origin.
			return o == OrigemStun.IMPACTO && sozinho(c) ? Estado.reduzir(ticks, c.f("recuperacao")) : ticks;
		}
	}

	// ---------- 3.3 - quebrar o próprio limite ----------
	/**
	 * Em luta com a vida abaixo do limiar por um tempo, limpa efeitos e recupera vigor.
	 */
	public static final class QuebrarOProprioLimite extends PassivaBase {
		QuebrarOProprioLimite() {
			super(7, 3, 3);
		}

		public static final class Estado {
			public int acumulado;

			/**
			 * Health exactly at the threshold resets the count, since it must be strictly below.
			 * Example: tempo 60 and dt 5 need 12 consecutive calls below it.
			 */
			public boolean passo(boolean emLuta, double vida, double limiar, int dt, int tempo) {
				if (!emLuta || vida >= limiar) {
					acumulado = 0;
					return false;
				}
				acumulado += dt;
				if (acumulado < tempo) return false;
				acumulado = 0;
				return true;
			}
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			if (c.emRecarga()) {
				e.acumulado = 0; // não acumula durante a recarga
				return;
			}
			int tempo = c.ticks("tempo");
			// contava detects when the count starts or stops, so the window opens only on the
			// first counted call and closes only when the count resets.
			boolean contava = e.acumulado > 0;
			if (e.passo(c.emLuta(), c.vida(), c.f("limiar"), 5, tempo)) {
				c.limparEfeito(null);
				c.vigorMais(c.f("vigor"));
				c.recargaSegundos("recarga");
				c.janela(0, 0);
				c.cena(0, null);
			} else if (!contava && e.acumulado > 0) c.janela(tempo - e.acumulado, tempo);
			else if (contava && e.acumulado == 0) c.janela(0, 0);
		}
	}

	// ---------- 3.4 - guerreiro absoluto ----------
	public static final class GuerreiroAbsoluto extends PassivaBase {
		GuerreiroAbsoluto() {
			super(7, 3, 4);
		}

		public static final class Estado {
			public long ate = NUNCA;

			public boolean ativo(long agora) {
				return ate != NUNCA && agora <= ate;
			}
		}

		// Um golpe que cruza o limiar de vida ativa o efeito, sem cura enquanto durar.
		@Override
		public void aoReceber(LinhagemCtx c, Golpe g) {
			if (!c.emRecarga() && g.cruzou(c.f("limiar"))) {
				// The cooldown stops a second crossing from refreshing the duration while the
				// effect or its cooldown lasts.
				int dur = c.ticks("duracao");
				c.estado(Estado.class, Estado::new).ate = c.agora() + dur;
				c.semCura(dur);
				c.recargaSegundos("recarga");
				c.janela(dur, dur);
				c.cena(0, g.atacante);
			}
		}

		// Enquanto ativo, anula reações de nível 0 e 1.
		@Override
		public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
			return nivel >= 0 && nivel <= 1 && c.estado(Estado.class, Estado::new).ativo(c.agora()) ? -1 : nivel;
		}

		@Override
		public void tique(LinhagemCtx c) {
			Estado e = c.estado(Estado.class, Estado::new);
			// ativo already turns false after ate. This tique resets the field and plays the end
			// scene once.
			if (e.ate != NUNCA && c.agora() > e.ate) {
				e.ate = NUNCA;
				c.cena(2, null);
			}
		}
	}
}
