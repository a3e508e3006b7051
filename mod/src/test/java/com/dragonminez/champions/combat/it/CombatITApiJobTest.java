/*
 * Checks the name and UUID calls of CombatITApi. After goku's hits link him to vegeta and piccolo,
 * the link with vegeta is queried and ended by name and the link with piccolo is ended by UUID,
 * while goku's partner count falls from 2 to 1 to 0. golpe posts a LivingDamageEvent directly on
 * the Forge event bus, and the assertions show that this alone creates the links.
 */
package com.dragonminez.champions.combat.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.Test;

/** The combat transmission API other code calls: links made by a hit are queried by name and ended by name or UUID. */
class CombatITApiJobTest {

	private static ServerPlayer lutador(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		// ifPresent rather than orElseThrow: a player without stats is left as it is.
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		return p;
	}

	private static void golpe(ServerPlayer de, ServerPlayer em) {
		// The damage source names de as the attacker, and 1.0 is the amount the event carries.
		MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(em, de.m_269291_().m_269075_(de), 1.0F));
	}

	@Test
	void linksAreQueriedAndEndedByNameOrUuid() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goku = lutador(server, "ITApiGoku");
		ServerPlayer vegeta = lutador(server, "ITApiVegeta");
		ServerPlayer piccolo = lutador(server, "ITApiPiccolo");
		golpe(goku, vegeta);
		golpe(goku, piccolo);
		assertTrue(CombatITApi.emCombateCom("ITApiGoku", "ITApiVegeta"));
		assertEquals(2, CombatITApi.parceiros("ITApiGoku"));

		// Ending by vegeta's name also removes the link on goku's side, so goku's count drops to
		// 1.
		assertTrue(CombatITApi.encerrarElos("ITApiVegeta"));
		assertFalse(CombatITApi.emCombateCom("ITApiGoku", "ITApiVegeta"));
		assertEquals(1, CombatITApi.parceiros("ITApiGoku"));
		// The UUID is passed in its string form.
		assertTrue(CombatITApi.encerrarElosUuid(piccolo.m_20148_().toString()));
		assertEquals(0, CombatITApi.parceiros("ITApiGoku"));
	}
}
