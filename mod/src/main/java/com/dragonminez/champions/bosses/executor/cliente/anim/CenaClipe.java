/*
 * Tracks which fight clip is showing and works out its playback time in seconds from a start
 * offset, the moment it began and the clip speed. ver decides whether a clip restarts (bumping
 * seq) or continues, and tempo and troca read that state.
 */
package com.dragonminez.champions.bosses.executor.cliente.anim;

import com.dragonminez.champions.fight.client.FightAnimator;

public final class CenaClipe {

	public static final double TROCA_SECA_LUTA = 0.09;
	public static final double CONTINUA_S = 0.3;

	private FightAnimator.Clip vista;
	private String nome;
	private double base;
	private double desde;
	private int seq;

	public void largar() {
		vista = null;
		nome = null;
	}

	public void ver(FightAnimator.Clip vista, double agora) {
		if (vista == this.vista) return;
		// from() is in ticks, so dividing by 20 gives seconds; for example, 30 ticks becomes 1.5
		// s.
		double chegaDa = vista.from() / 20.0;
		if (this.vista != null && vista.name() != null && vista.name().equals(nome)) {
			// Same clip re-sent close to where it already is: keep playing from the current time
			double atual = tempo(agora);
			if (Math.abs(atual - chegaDa) < CONTINUA_S) {
				this.vista = vista;
				base = atual;
				desde = agora;
				return;
			}
		}
		this.vista = vista;
		this.nome = vista.name();
		base = chegaDa;
		desde = agora;
		seq++;
	}

	public double tempo(double agora) {
		return vista == null ? 0.0 : base + (agora - desde) * vista.speed();
	}

	public int seq() {
		return seq;
	}

	public double troca(double atual) {
		// A positive transition in ticks becomes seconds but never less than atual; for example, 4
		// ticks with atual 0.3 gives 0.3. With no transition the result is a 0.09 s hard cut.
		int transicao = vista == null ? 0 : vista.transition();
		return transicao > 0 ? Math.max(atual, transicao / 20.0) : TROCA_SECA_LUTA;
	}
}
