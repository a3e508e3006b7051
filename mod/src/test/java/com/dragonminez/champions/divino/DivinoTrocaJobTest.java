package com.dragonminez.champions.divino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.divino.rede.DivinoRedeSaga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The side swap key (troca_divina): a player with the second rite, in his divine form, goes to the second side; pressed again within the cooldown, it is refused. */
class DivinoTrocaJobTest {

	@Test
	void theSwapKeyTakesAPlayerWithTheSecondRiteToTheSecondSide() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Lados", 2);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		Launcher.runCommand(p, "/dmzdivino ascender Lados");
		// the second rite, which also puts the human in his tier-I divine form
		Launcher.runCommand(p, "/dmzdivino patamar2 Lados 1");
		assertTrue(estado(p).contains("\"lado\":1,"), estado(p));

		Palco.remetente(p);
		DivinoRedeSaga.troca(1);
		esperar(server);
		assertTrue(estado(p).contains("\"lado\":2,"), estado(p));
		assertEquals("livingart", d.getCharacter().getActiveForm());

		DivinoRedeSaga.troca(2);
		esperar(server);
		assertTrue(estado(p).contains("\"motivo\":\"recarga\""), estado(p));
		assertEquals("livingart", d.getCharacter().getActiveForm());
	}

	/** The swap plays on the combat clock, which counts real time. */
	private static void esperar(MinecraftServer server) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			Palco.ticks(server, 1);
			Thread.sleep(ChampionsCombatClock.TICK_MS);
		}
	}

	private static String estado(ServerPlayer p) {
		Launcher.runCommand(p, "/dmzdivino troca Lados estado");
		return Palco.ultima(p);
	}
}
