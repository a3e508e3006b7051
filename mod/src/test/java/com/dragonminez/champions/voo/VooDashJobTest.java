/*
 * Tests how a dash from a flying player is routed. DashC2S messages go through the mod's channel
 * carrying a code built by VooDash.codificar. In search flight the flight dash charges custoKi(40)
 * once and refuses the next dash during DashCooldown. In combat flight a coded dash also takes the
 * flight route. A plain code of 0 does not, and it is charged the regular fly-dash cost instead.
 */
package com.dragonminez.champions.voo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.DashHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The flight dash: the dash message with the flight bit, from a flying player, is decided by the flight's own dash. */
class VooDashJobTest {

	/**
	 * Makes p the sender of later messages and sets the given flight mode. It gives p 1000 energy
	 * so that any cost can be met.
	 */
	private static StatsData voando(ServerPlayer p, int modo) {
		Palco.remetente(p);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getSkills().setSkillLevel("fly", 1);
		d.getSkills().setSkillActive("fly", true);
		d.getStatus().setFlightMode(modo);
		d.getResources().setCurrentEnergy(1000.0F);
		return d;
	}

	/** A dash forward through the mod's channel, as the client sends it, with the flight dash's code. */
	private static void dash(int tipo) {
		// Direction values 0 and 1 give a forward dash. The last field carries the flight dash's
		// code, or 0 for a plain one.
		NetworkHandler.sendToServer(new DashC2S(0.0F, 1.0F, false, tipo));
	}

	@Test
	void aSearchFlightDashIsChargedOnceAndRefusedInItsCooldown() {
		ServerPlayer p = Palco.jogador(Palco.servidor(), "Busca", 0);
		StatsData d = voando(p, 0);
		float antes = d.getResources().getCurrentEnergy();
		dash(VooDash.codificar(VooDash.VERT_NENHUM, true, VooDash.FRENTE));
		assertTrue(VooDashServico.dashDoVooRecente(p));
		assertTrue(d.getCooldowns().hasCooldown("DashCooldown"));
		float depois = d.getResources().getCurrentEnergy();
		// The charge equals the flight dash's ki cost for 40.
		assertEquals(antes - VooDash.custoKi(40), depois, 1.0E-3F);
		// A second dash, even with another vertical key and direction, falls inside the cooldown
		// and leaves the energy unchanged.
		dash(VooDash.codificar(VooDash.VERT_ESPACO, true, VooDash.CIMA));
		assertEquals(depois, d.getResources().getCurrentEnergy(), 1.0E-3F);
	}

	@Test
	void aCombatFlightDashTakesTheFlightRouteAndAPlainDashDoesNot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer combate = Palco.jogador(server, "Combate", 0);
		voando(combate, 1);
		dash(VooDash.codificar(VooDash.VERT_NENHUM, false, VooDash.DIREITA));
		assertTrue(VooDashServico.dashDoVooRecente(combate));

		ServerPlayer comum = Palco.jogador(server, "Comum", 0);
		StatsData d = voando(comum, 1);
		float antes = d.getResources().getCurrentEnergy();
		// Code 0 carries no flight bit, so the normal dash handler decides it and charges its own
		// fly-dash cost.
		dash(0);
		assertFalse(VooDashServico.dashDoVooRecente(comum));
		assertEquals(antes - DashHandler.getFlyDashKiCost(), d.getResources().getCurrentEnergy(), 1.0E-3F);
	}
}
