package com.dragonminez.champions.combat.furia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The Fury: with the intent message sent, holding the Ki charge at full Ki fills the bar, bursts and opens the active window. */
class FuriaJobTest {

	/** A fighter at full Ki holding the Ki charge, after sending the Fury intent. */
	private static ServerPlayer carregando(MinecraftServer server, String nome, boolean quer) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		Palco.remetente(p);
		NetworkHandler.sendToServer(new FuriaIntencaoC2S(quer));
		d.getStatus().setChargingKi(true);
		return p;
	}

	/** Server ticks at the game's pace: the combat clock counts real time. */
	private static void segundos(MinecraftServer server, double s) throws InterruptedException {
		for (int i = 0; i < s * 20; i++) {
			Thread.sleep(ChampionsCombatClock.TICK_MS);
			Palco.ticks(server, 1);
		}
	}

	@Test
	void chargingWithTheIntentBurstsIntoFury() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = carregando(server, "Furioso", true);
		segundos(server, 0.5);
		assertEquals("CARGA", FuriaService.fase(p));
		for (int i = 0; i < 10 && !FuriaService.ativa(p); i++) segundos(server, 0.5);
		assertTrue(FuriaService.ativa(p));
		assertEquals("ATIVA", FuriaService.fase(p));
	}

	@Test
	void withoutTheIntentTheKiChargeFillsNoFury() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = carregando(server, "Calmo", false);
		segundos(server, 1);
		assertEquals("LIVRE", FuriaService.fase(p));
	}
}
