/*
 * Picks the Executor body clip each frame in priority order: the server-state script, then a fight
 * animator clip outside DO_MOTOR, then a 0.8 s slap, then looping hover, walk or idle. It runs
 * ExecutorCorpoCliente.quadro() before reading the body, and puts each kind of clip in its own seq
 * band, with seq 0 for the loops.
 */
package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.executor.ExecutorCoreo;
import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;
import com.dragonminez.champions.bosses.executor.cliente.anim.CenaClipe;
import com.dragonminez.champions.bosses.executor.cliente.anim.Diretor;
import com.dragonminez.champions.fight.client.FightAnimator;

import java.util.Set;

import net.minecraft.client.Minecraft;

public final class ExecutorDiretor extends Diretor<ExecutorVazioEntity> {

	/**
	 * Fight clips listed here are ignored, so the body falls through to the slap or the loops.
	 */
	private static final Set<String> DO_MOTOR = Set.of(
		"executor.linha_carga", "executor.linha_solta",
		"executor.corte_carga", "executor.corte_solta",
		"executor.cravar_carga", "executor.cravar_solta",
		"executor.aponta",
		"executor.ceifa_carga", "executor.ceifa_solta", "executor.rebatido");

	private static final double TROCA_ANDAR = 0.40;
	private static final double TROCA_AR = 0.60;
	private static final double TROCA_VOLTA = 0.45;
	private static final double TROCA_CENA_MIN = 0.15;

	private final CenaClipe cena = new CenaClipe();
	private double nasceu = Double.NaN;
	/**
	 * True when the last frame played a non-loop clip, so the next loop blends in over
	 * TROCA_VOLTA.
	 */
	private boolean vinhaDeEstado;

	public ExecutorDiretor(ExecutorVazioEntity alvo) {
		super(alvo, "executor_corpo");
	}

	@Override
	protected String reserva() {
		return "executor.vivo";
	}

	@Override
	protected void decidir(ExecutorVazioEntity e, Pedido p, double agora, double dt) {
		if (Double.isNaN(nasceu)) {
			nasceu = agora;
		}
		ExecutorCorpoCliente corpo = ExecutorCorpoCliente.de(e);
		corpo.quadro(e, Minecraft.m_91087_().m_91296_());

		/* o trecho do estado do servidor tem prioridade sobre o clipe do motor */
		ExecutorCoreo.Trecho roteiro = corpo.trechoDoEstado(agora);
		if (!roteiro.clipe.isEmpty()) {
			p.clipe = roteiro.clipe;
			p.laco = roteiro.laco;
			p.tempo = roteiro.tempo;
			p.troca = roteiro.troca;
			// Packs the low 16 bits of the state seq above a 3-bit part, plus 1, e.g. seq 5 part 2
			// gives 43; the largest value, 524288, stays below the scene band at 1048576.
			p.seq = 1 + ((corpo.estado().seq() & 0xFFFF) << 3) + (roteiro.parte & 0x7);
			cena.largar();
			vinhaDeEstado = true;
			return;
		}

		FightAnimator.Clip ativo = FightAnimator.clipFor(e);
		if (ativo != null && ativo.name() != null && !DO_MOTOR.contains(ativo.name())) {
			cena.ver(ativo, agora);
			p.clipe = ativo.name();
			p.bruto = ativo.animation();
			p.laco = emLaco(ativo.animation());
			p.tempo = cena.tempo(agora);
			p.seq = 1048576 + cena.seq();
			p.troca = cena.troca(TROCA_CENA_MIN);
			vinhaDeEstado = true;
			return;
		}
		cena.largar();

		boolean enteAgora = vinhaDeEstado;
		vinhaDeEstado = false;

		// A NaN tapaDesde makes tapa NaN, so both comparisons fail and no slap plays.
		double tapa = agora - corpo.tapaDesde();
		if (tapa >= 0 && tapa < 0.8) {
			p.clipe = "executor.tapa" + (corpo.noAr() ? "_ar" : "");
			p.laco = false;
			p.tempo = tapa;
			p.seq = 2097152;
			p.troca = 0.10;
			vinhaDeEstado = true;
			return;
		}

		p.laco = true;
		p.seq = 0;
		if (corpo.noAr()) {

			p.clipe = "executor.paira";
			// Hover and idle run on time since the first decision; walking uses the body's walk
			// phase so steps follow speed.
			p.tempo = agora - nasceu;
			p.troca = enteAgora ? TROCA_VOLTA : TROCA_AR;
		} else if (corpo.andando()) {
			p.clipe = "executor.anda";
			p.tempo = corpo.faseAnda();
			p.troca = enteAgora ? TROCA_VOLTA : TROCA_ANDAR;
		} else {

			p.clipe = "executor.vivo";
			p.tempo = agora - nasceu;
			p.troca = enteAgora ? TROCA_VOLTA : TROCA_ANDAR;
		}
	}
}
