/*
 * Pure decision helpers: decidir turns pending, active and in-room flags into a Decisao, pulaSalao
 * gates that decision on permission, and travaTroca reports whether switching is locked.
 */
package com.dragonminez.champions.salas.logica;

public final class LoginSala {

	private LoginSala() {}

	public enum Decisao {

		RECOLOCAR,

		DEVOLVER,

		LIMPAR,

		NADA;

		public boolean pulaSalao() {
			return this == RECOLOCAR || this == DEVOLVER;
		}
	}

	public static Decisao decidir(boolean temPendente, boolean ativa, boolean naSala) {
		// Checked first, so a player both in an active room and pending gets RECOLOCAR, not
		// DEVOLVER.
		if (naSala && ativa) return Decisao.RECOLOCAR;
		if (temPendente && ativa) return Decisao.DEVOLVER;
		if (temPendente) return Decisao.LIMPAR;
		return Decisao.NADA;
	}

	public static boolean travaTroca(SalaMaquina.Estado estado, boolean naSala, boolean ativa) {
		if (estado == SalaMaquina.Estado.AGUARDANDO
				|| estado == SalaMaquina.Estado.DENTRO
				|| estado == SalaMaquina.Estado.VOLTANDO) return true;
		return naSala && ativa;
	}

	public static boolean pulaSalao(Decisao decisao, boolean permitido) {
		return permitido && decisao != null && decisao.pulaSalao();
	}
}
