package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.champions.sagarof.RofIds;

import java.util.function.Predicate;

/**
 * Boo dormindo. Lógica pura: diz se o modelo/NPC é o Boo da saga e se ele dorme na etapa atual.
 * A animação de reserva roda num ritmo lento ({@link #RESERVA_RITMO}).
 */
public final class BooSono {

	private BooSono() {
	}

	public static final String NPC = "boo";
	public static final String MODELO = "saga_buufat";
	public static final String CLIPE = "bf.rof.boo.dorme";

	public static final String ARQUIVO = "animations/entity/sagas/rof_buufat_sono.animation.json";

	/** Animação de reserva (deitado), o arquivo dela e o ritmo. */
	public static final String RESERVA = "combat.rea_deitado";
	public static final String RESERVA_ARQUIVO = "animations/entity/races/reacoes.animation.json";
	public static final double RESERVA_RITMO = 0.45;

	/**
	 * Both must match exactly; a null model or NPC gives false, not an exception.
	 */
	public static boolean ehBoo(String modelo, String npc) {
		return MODELO.equals(modelo) && NPC.equals(npc);
	}

	/** Dorme quando a chave da etapa 15 vale e a da etapa 40 ainda não. */
	public static boolean dorme(Predicate<String> via) {
		// Asleep from the stage-15 key until the stage-40 key is set; once both hold he is awake
		// again.
		return via.test(RofIds.chave(15)) && !via.test(RofIds.chave(40));
	}

}
