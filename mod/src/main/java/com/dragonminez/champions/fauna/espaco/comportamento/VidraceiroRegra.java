/*
 * Decides how this body takes damage from a repeating closed-then-open cycle timed in
 * milliseconds. Ciclo is pure arithmetic over the cycle's start. passo plays the open clip
 * whenever the cycle turns from closed to open, while multiplicador and pontoAtivo read the clock
 * themselves to decide damage. While the body is closed, a Ki blast is cancelled and triggers
 * devolver, which raises a line warning that follows the player and strikes on impact. The Agenda
 * holds the delayed return clip and is run at the start of each passo.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.RelogioFauna;
import com.dragonminez.common.init.MainDamageTypes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Vidraceiro: ciclo de abertura — pontos só levam dano na janela de semente da abertura — e devolução de Ki. */
public final class VidraceiroRegra implements RegraCorpo {

	public static final int VIVO = 0;
	public static final int MOVER = 1;

	/** Fonte pura do ciclo: fechado, depois aberto; a semente é o trecho entre 10% e 90% da abertura. */
	public static final class Ciclo {
		public static final double SEMENTE_DE = 0.10;
		public static final double SEMENTE_ATE = 0.90;

		public long inicio;

		public Ciclo(long inicio) {
			this.inicio = inicio;
		}

		/**
		 * Clamped to at least 1 so floorMod never divides by zero when both durations are 0.
		 */
		public long periodo(long fechadoMs, long abreMs) {
			return Math.max(1L, fechadoMs + abreMs);
		}

		public long naAbertura(long agora, long fechadoMs, long abreMs) {
			// floorMod keeps t in [0, period) even when agora comes before inicio. Example: closed
			// 2000 and open 3800 give a period of 5800; 4000 ms after inicio gives t=4000, which
			// is 2000 ms into the opening, while 6500 ms gives t=700, still closed, so the result
			// is -1.
			long t = Math.floorMod(agora - inicio, periodo(fechadoMs, abreMs));
			return t >= fechadoMs ? t - fechadoMs : -1L;
		}

		public boolean aberto(long agora, long fechadoMs, long abreMs) {
			return naAbertura(agora, fechadoMs, abreMs) >= 0L;
		}

		public boolean semente(long agora, long fechadoMs, long abreMs) {
			long t = naAbertura(agora, fechadoMs, abreMs);
			// A closed cycle yields -1, which is below every non-negative lower bound. With an
			// opening of 3800 ms the seed runs from 380 to 3420 ms into the opening, both bounds
			// included.
			return t >= abreMs * SEMENTE_DE && t <= abreMs * SEMENTE_ATE;
		}
	}

	private final Agenda agenda = new Agenda();
	private Ciclo ciclo;
	/**
	 * Open flag from the previous passo, so the open clip plays only on the closed-to-open edge.
	 */
	private boolean abertoAntes;
	/**
	 * Clock time before which devolver refuses to start another return.
	 */
	private long recargaAte;
	/**
	 * The current return warning; until it finishes, devolver and aoFerido both do nothing.
	 */
	private AvisoFauna devolucao;

	/**
	 * Any state other than MOVER maps to the live loop.
	 */
	public static String laco(int estado) {
		return estado == MOVER ? "mover" : "vivo";
	}

	private long abreMs(FaunaEspacoEntity e) {
		return e.corpo().clipeMs("abre", 3800L);
	}

	public boolean aberto(FaunaEspacoEntity e, long agora) {
		return ciclo != null && ciclo.aberto(agora, ConfigCorpo.ms("vid.fechadoMs"), abreMs(e));
	}

	@Override
	public void iniciar(FaunaEspacoEntity e, long agora) {
		this.ciclo = new Ciclo(agora);
	}

	@Override
	public void passo(FaunaEspacoEntity e, long agora) {
		// Runs the scheduled actions that are due first, such as the delayed return clip.
		agenda.rodar(agora);
		// Creates the cycle lazily, starting at this tick, if iniciar was never called.
		if (ciclo == null) ciclo = new Ciclo(agora);
		boolean aberto = aberto(e, agora);
		if (aberto && !abertoAntes) e.tocar("abre");
		abertoAntes = aberto;
		e.estado(MOVER);
		e.intencao().orbitar(e.casa(), 8.0, 0.15); // orbita em volta da casa
	}

	@Override
	public double multiplicador(FaunaEspacoEntity e, int ponto, LivingEntity hit, DamageSource fonte) {
		long agora = RelogioFauna.agoraMs();
		boolean aberto = aberto(e, agora);
		if (ponto >= 0) {   // ponto fraco: dano só durante a semente
			return ciclo != null && ciclo.semente(agora, ConfigCorpo.ms("vid.fechadoMs"), abreMs(e))
				? ConfigCorpo.num("vid.semente") : 0.0;
		}
		// Weak points ignore whether the body is open; for the body itself, damage is full when
		// open, Ki is returned when closed, and any other hit while closed is scaled by the closed
		// multiplier.
		boolean kiblast = fonte != null && MainDamageTypes.isKiblastDamage(fonte);
		if (aberto) return 1.0;   // aberto: dano integral
		if (kiblast) { devolver(e, hit, agora); return 0.0; }   // fechado: Ki é anulado e devolvido ao emitente
		return ConfigCorpo.num("vid.fechado");
	}

	@Override
	public boolean pontoAtivo(FaunaEspacoEntity e, int ponto) {
		return ciclo != null && ciclo.semente(RelogioFauna.agoraMs(), ConfigCorpo.ms("vid.fechadoMs"), abreMs(e));
	}

	/** Aviso em linha que acompanha o jogador e, ao fim, devolve o golpe. */
	private void devolver(FaunaEspacoEntity e, LivingEntity emitente, long agora) {
		// Only a player can receive the return, and only after the cooldown has run out.
		if (!(emitente instanceof ServerPlayer j) || agora < recargaAte) return;
		if (devolucao != null && !devolucao.acabou()) return;
		// The squared distance to the player must not exceed the square of the configured range.
		if (e.m_20280_(j) > Math.pow(ConfigCorpo.num("vid.alcance"), 2)) return;
		// The cooldown is set before the warning is built, so it counts from this hit.
		recargaAte = agora + ConfigCorpo.ms("vid.recargaMs");
		double largura = ConfigCorpo.num("vid.largura");
		long aviso = e.corpo().clipeMs("alinha", 900L);
		long disparo = 350L;
		// The lifetime covers the aim phase plus a fixed 350 ms firing stretch, adjusted by
		// Golpes.duracao for the line's escape width. Example: an aim of 900 ms gives 1250 before
		// adjustment, and the return clip is scheduled duracao minus 350 ms after now.
		long duracao = Golpes.duracao(e, aviso + disparo, AvisoRegras.fugaLinha(largura));
		Vec3 o = e.centro();
		Vec3 dir = Golpes.centro(j).m_82546_(o);
		e.tocar("alinha");
		// The line starts at the body centre, points at the player and reaches 4 units past them.
		devolucao = e.avisar(AvisoFauna.linha(e, "devolve", o.f_82479_, o.f_82480_, o.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_,
						dir.m_82553_() + 4.0, largura, agora, duracao, 0L)
				.cor(0x8FD0FF)
				.seguindo(av -> {
					// A linha acompanha o jogador até o impacto.
					if (!j.m_6084_()) return;
					// Each update moves the line back to the body, aims it at the player again and
					// turns the body to face the same way.
					Vec3 alvo = e.centro();
					Vec3 direcao = Golpes.centro(j).m_82546_(alvo);
					av.x = alvo.f_82479_; av.y = alvo.f_82480_; av.z = alvo.f_82481_;
					av.direcao(direcao.f_82479_, direcao.f_82480_, direcao.f_82481_);
					av.comprimento = direcao.m_82553_() + 4.0;
					e.olhar(direcao.f_82479_, direcao.f_82480_, direcao.f_82481_);
				})
				.aoImpacto(av -> Golpes.atingir(e, av, ConfigCorpo.num("vid.devolve"), 1.2, null)));
		// Toca o clipe de devolução quando começa o trecho de disparo.
		agenda.em(agora + Math.max(0L, duracao - disparo),
				() -> e.tocar("devolve"));
	}

	@Override
	public void aoFerido(FaunaEspacoEntity e, LivingEntity hit, DamageSource fonte, long agora) {
		if (aberto(e, agora) || (devolucao != null && !devolucao.acabou())) return;   // só reage fechado e sem devolução em curso
		e.tocar("reage");
	}

	@Override
	public String clipeMorte(FaunaEspacoEntity e) {
		return "quebra";
	}
}
