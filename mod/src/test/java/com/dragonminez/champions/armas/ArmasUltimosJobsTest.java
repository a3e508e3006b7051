package com.dragonminez.champions.armas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.armas.servidor.ArmasNpc;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.armas.sintonia.ChampionsArmasSintoniaApi;
import com.dragonminez.champions.combat.ChampionsCombatClock;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** The attunement API (mastery set and read back by a script) and the NPC weapon styles API (a mob given a style takes its place in the weapon engine with it). */
class ArmasUltimosJobsTest {

	@Test
	void aScriptSetsMasteryAndReadsTheSummary() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "ApiMaestria", 0);
		assertTrue(ChampionsArmasSintoniaApi.ativo());
		ChampionsArmasSintoniaApi.setMaestria("ApiMaestria", 3.9D);
		assertTrue(ChampionsArmasSintoniaApi.descrever("ApiMaestria").contains("maestria=3 "),
				ChampionsArmasSintoniaApi.descrever("ApiMaestria"));
		assertEquals("", ChampionsArmasSintoniaApi.descrever("NinguemAqui"));
	}

	@Test
	void aMobGivenAStyleEntersTheEngineWithIt() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		// The engine opens places for fighters near a player.
		Palco.jogador(server, "PertoDoNpc", 0).m_6021_(40.5, 64, 40.5);
		Zombie npc = EntityType.f_20501_.m_20615_(server.overworld());
		npc.m_6034_(40.5, 64, 42.5);
		server.overworld().m_7967_(npc);
		ArmasNpc.definir(npc, "pesada");
		assertEquals("pesada", ArmasNpc.estilosDe(npc));
		for (int i = 0; i < 20 && ArmasServico.estiloEmUso(npc).isEmpty(); i++) {
			Palco.ticks(server, 1);
			// The weapon logic steps on the combat clock's real time, so the ticks come at the server's pace.
			Thread.sleep(ChampionsCombatClock.TICK_MS);
		}
		assertEquals("pesada", ArmasServico.estiloEmUso(npc));
		npc.m_146870_();
	}
}
