/*
 * Registers the Caça signature on the client: it loads the signature's animation file into
 * FightAnimator, binds a per-soul signature to each of five championscore ids, and binds DuplaCaca
 * to the CACA family.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturas;
import com.dragonminez.champions.almas.comum.AlmaFamilia;
import com.dragonminez.champions.fight.client.FightAnimator;

import net.minecraft.resources.ResourceLocation;

/**
 * Registra a assinatura do Caça: a animação e os roteiros das almas/família.
 */
public final class Registro {

	/**
	 * Private constructor, so the class is never instantiated and is used only through its static
	 * method.
	 */
	private Registro() {}

	public static void registrar() {
		FightAnimator.registerAnimations(new ResourceLocation("dragonminez",
				"animations/entity/almas/assinatura_caca.animation.json"));

		AlmaAssinaturas.registrar("championscore:yamcha", new AlmaYamcha());
		AlmaAssinaturas.registrar("championscore:saibamen", new AlmaSaibamen());
		AlmaAssinaturas.registrar("championscore:kuririn", new AlmaKuririn());
		AlmaAssinaturas.registrar("championscore:freeza", new AlmaFreeza());
		AlmaAssinaturas.registrar("championscore:gotenks", new AlmaGotenks());
		// DuplaCaca draws nothing unless the scene's tipo() is 3 and the target, the author and
		// the double's position are all non-null.
		AlmaAssinaturas.registrarFamilia(AlmaFamilia.CACA, new DuplaCaca());
	}
}
