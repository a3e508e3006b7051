/*
 * Checks the stagger rules in ChampionsStagger. A landed melee hit blocks the victim's offense and
 * dash until the window runs out, and a knocked-down player can neither attack nor start using the
 * held item again. lutador places fighters along x with created characters and refilled resources.
 * passo sleeps TICK_MS before each tick so the real-time combat clock moves with the server. The
 * hit case polls up to 80 steps for the stun to clear.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Hitstun: a landed melee hit leaves the victim unable to attack or dash for a short window of the combat clock; a downed player cannot attack at all. */
class HitstunJobTest {

	/**
	 * orElseThrow fails the run if the player has no stats capability.
	 */
	private static StatsData stats(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
	}

	private static ServerPlayer lutador(MinecraftServer server, String nome, double x) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_6034_(x, 64.0D, 0.0D);
		stats(p).getStatus().setHasCreatedCharacter(true);
		stats(p).getResources().refill();
		return p;
	}

	/** One server step at the combat clock's real pace. */
	private static void passo(MinecraftServer server) throws InterruptedException {
		Thread.sleep(ChampionsCombatClock.TICK_MS);
		Palco.ticks(server, 1);
	}

	@Test
	void aLandedMeleeHitStunsTheVictimForAWhile() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer bate = lutador(server, "StunBate", 0.0D);
		ServerPlayer apanha = lutador(server, "StunApanha", 1.5D);
		// Checked before the hit, so the later true can only come from the hit.
		assertFalse(ChampionsStagger.blocksOffense(apanha));
		// The hit must be accepted for the rest to mean anything, and its damage source names bate
		// as the attacker.
		assertTrue(apanha.m_6469_(apanha.m_269291_().m_269075_(bate), 1.0F));
		assertTrue(ChampionsStagger.blocksOffense(apanha));
		assertTrue(ChampionsStagger.blocksDash(apanha));
		// Stops as soon as the stun clears, so 80 steps of TICK_MS bound how long the window may
		// last.
		for (int i = 0; i < 80 && ChampionsStagger.blocksOffense(apanha); i++) passo(server);
		assertFalse(ChampionsStagger.blocksOffense(apanha));
	}

	@Test
	void aDownedPlayerCannotAttack() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer caido = lutador(server, "StunCaido", 5.0D);
		// Baseline: while standing, the same player may attack.
		assertFalse(ChampionsStagger.blocksOffense(caido));
		stats(caido).getStatus().setKnockedDown(true);
		assertTrue(ChampionsStagger.blocksOffense(caido));
	}

	@Test
	void aDownedPlayerCannotRaiseAShield() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer caido = lutador(server, "EscudoCaido", 8.0D);
		caido.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42740_));
		// The first use, made while standing, must take effect, so a later refusal can only come
		// from the knock-down.
		Items.f_42740_.m_7203_(caido.m_9236_(), caido, InteractionHand.MAIN_HAND);
		assertTrue(caido.m_6117_());
		caido.m_5810_();
		stats(caido).getStatus().setKnockedDown(true);
		// Same call as before, now while knocked down, and the player must not end up using the
		// item.
		Items.f_42740_.m_7203_(caido.m_9236_(), caido, InteractionHand.MAIN_HAND);
		assertFalse(caido.m_6117_());
	}
}
