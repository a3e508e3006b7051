/*
 * Registers the Guarda visual signatures: three are tied to individual character ids, and one is
 * attached to the whole GUARDA family.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturas;
import com.dragonminez.champions.almas.comum.AlmaFamilia;

/** Registra as assinaturas próprias da Guarda e a assinatura da família. */
public final class Registro {
	private Registro() {}

	public static void registrar() {
		// Kikoho draws and reacts only when the scene's tipo() is 0 and ondeDuplo() is set;
		// otherwise its hooks return at once.
		AlmaAssinaturas.registrar("championscore:tenshinhan", new Kikoho());
		AlmaAssinaturas.registrar("championscore:cell_perfeito", new BarreiraPerfeita());
		AlmaAssinaturas.registrar("championscore:dabura", new CuspePedra());

		AlmaAssinaturas.registrarFamilia(AlmaFamilia.GUARDA, new DuplaGuarda());
	}
}
