/*
 * Forge handlers at highest priority that shield players the cinematic service reports as
 * protected. Such players cannot hurt other entities and take no attack damage except from sources
 * with the exempt damage-type tag. They also receive no knockback, have falls cancelled with the
 * distance reset, and cannot be picked as a living entity's new target.
 */
package com.dragonminez.champions.transformation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class Cena2Protecao {

	private Cena2Protecao() {}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void golpe(LivingAttackEvent evento) {
		Entity atacante = evento.getSource().m_7639_();
		// This check comes first, so a protected player's attack is cancelled even when the target
		// is not protected; hitting oneself falls through to the victim check.
		if (atacante instanceof ServerPlayer jogador && jogador != evento.getEntity()
				&& TransformacaoCinematicService.protegido(jogador)) {
			evento.setCanceled(true);
			return;
		}
		if (!(evento.getEntity() instanceof ServerPlayer vitima)
				|| !TransformacaoCinematicService.protegido(vitima)) return;
		// Sources carrying this damage-type tag still reach a protected player.
		if (evento.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
		evento.setCanceled(true);
		// Only hits from another player are reported to golpeDeJogador; other cancelled hits are
		// dropped silently.
		if (atacante instanceof ServerPlayer jogador && jogador != vitima)
			TransformacaoCinematicService.golpeDeJogador(vitima);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void empurrao(LivingKnockBackEvent evento) {
		if (evento.getEntity() instanceof ServerPlayer jogador
				&& TransformacaoCinematicService.protegido(jogador))
			evento.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void queda(LivingFallEvent evento) {
		if (evento.getEntity() instanceof ServerPlayer jogador
				&& TransformacaoCinematicService.protegido(jogador)) {
			evento.setDistance(0);
			evento.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void mira(LivingChangeTargetEvent evento) {
		if (evento.getNewTarget() instanceof ServerPlayer jogador
				&& TransformacaoCinematicService.protegido(jogador))
			evento.setCanceled(true);
	}
}
