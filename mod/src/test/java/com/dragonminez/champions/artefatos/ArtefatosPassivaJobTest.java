/*
 * Checks that a set passive fires only while its set is worn. A rival's hit on the owner with no
 * set produces no ArtefatosProcEvent. After the staff dress command, the same hit records exactly
 * one event with set padrao, passive treino_mestre and phase 0. A listener on the Forge bus
 * collects events for the owner only.
 */
package com.dragonminez.champions.artefatos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.artefatos.ArtefatosProcEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** Set passives in combat: the wearer of the shipped set, hit by an opponent, procs its passive (treino_mestre). */
class ArtefatosPassivaJobTest {

	/**
	 * Creates a player positioned using x, marks the character as created and refills its
	 * resources before returning it.
	 */
	private static ServerPlayer lutador(MinecraftServer server, String nome, double x, int op) {
		ServerPlayer p = Palco.jogador(server, nome, op);
		p.m_6034_(x, 64.0D, 0.0D);
		StatsData s = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		s.getStatus().setHasCreatedCharacter(true);
		s.getResources().refill();
		return p;
	}

	@Test
	void aHitOnTheWearerProcsTheSetPassive() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer dono = lutador(server, "PassivaDono", 0.0D, 2);
		ServerPlayer rival = lutador(server, "PassivaRival", 1.5D, 0);
		// Each entry joins set, passive and phase with spaces, matching the one string the final
		// check expects.
		List<String> procs = new ArrayList<>();
		MinecraftForge.EVENT_BUS.addListener((ArtefatosProcEvent e) -> {
			if (e.getPlayer() == dono) procs.add(e.getConjunto() + " " + e.getPassiva() + " " + e.getFase());
		});

		// The first hit must land, so an empty list means no proc rather than a missed hit.
		assertTrue(dono.m_6469_(dono.m_269291_().m_269075_(rival), 1.0F));
		assertTrue(procs.isEmpty(), "no set worn yet: " + procs);

		assertEquals(1, Launcher.runCommand(dono, "/artefatosadmin vestir PassivaDono padrao comum 1"), Palco.falas(dono));
		// Set to 0 before the second hit, which must also return true.
		dono.f_19802_ = 0;
		assertTrue(dono.m_6469_(dono.m_269291_().m_269075_(rival), 1.0F));
		// Exactly one entry: one proc for one hit.
		assertEquals(List.of("padrao treino_mestre 0"), procs);
	}
}
