/*
 * Drives the heavy-attack charge with scene CENA_CARGA messages and reads the release time from
 * HeavyAttack.soltouEmMs. Long.MIN_VALUE there means no release is recorded. Holding and then
 * letting go records a time, and a later value of -1 resets it to Long.MIN_VALUE. An item in the
 * main hand stops the charge from starting, so the release stays at Long.MIN_VALUE.
 */
package com.dragonminez.champions.fight.heavy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Heavy attack: holding the attack key charges the heavy strike on the server (scene 8) and letting go releases it; busy hands charge nothing. */
class HeavyJobsTest {

	/**
	 * The fighter gets a created character and 1000 stamina if its stats are present, and becomes
	 * the message sender.
	 */
	private static ServerPlayer lutador(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> {
			d.getStatus().setHasCreatedCharacter(true);
			d.getResources().setCurrentStamina(1000.0F);
		});
		Palco.remetente(p);
		return p;
	}

	/**
	 * Value 0 starts the hold. Three ticks later value 10 ends it, and one more tick lets the
	 * release be handled before the time is read by UUID.
	 */
	private static long seguraESolta(MinecraftServer server, ServerPlayer p) {
		NetworkHandler.sendToServer(new FightInputC2S(HeavyTimelines.CENA_CARGA, 0));
		Palco.ticks(server, 3);
		NetworkHandler.sendToServer(new FightInputC2S(HeavyTimelines.CENA_CARGA, 10));
		Palco.ticks(server, 1);
		return HeavyAttack.soltouEmMs(p.m_20148_());
	}

	@Test
	void holdingThenLettingGoReleasesACharge() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "ForteSolto");
		assertNotEquals(Long.MIN_VALUE, seguraESolta(server, p));
		// Value -1 resets the recorded release back to Long.MIN_VALUE.
		NetworkHandler.sendToServer(new FightInputC2S(HeavyTimelines.CENA_CARGA, -1));
		assertEquals(Long.MIN_VALUE, HeavyAttack.soltouEmMs(p.m_20148_()));
	}

	@Test
	void withAnItemInHandNoChargeStarts() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "ForteOcupado");
		// Items.f_42383_ fills the main hand before the hold, so seguraESolta sees no charge and
		// returns Long.MIN_VALUE.
		p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
		assertEquals(Long.MIN_VALUE, seguraESolta(server, p));
	}
}
