// Replacement for the core mod's API: the guardian numbers (plain stand-in: guards are posted in the core's own screen).
package com.dbchampions.core.server.soul.guardiao;

/** Guards are posted only through the core's own base screen, which no caller reaches. */
public final class GuardiaoServico {
	/** Bond levels a guardian soul gains for a defence that paid. */
	public static final int VINCULO_POR_DEFESA = 5;
	/** Guard posts per base core level, and at most this many in all. */
	public static final int POSTOS_POR_NIVEL = 1;
	public static final int POSTOS_MAX = 9;
	/** Senzu a base core stores for its guards, per post. */
	public static final int SENZU_POR_POSTO = 3;

	private GuardiaoServico() {
	}

	public static int postos(int nivelCore) {
		return Math.max(0, Math.min(POSTOS_MAX, nivelCore * POSTOS_POR_NIVEL));
	}
}
