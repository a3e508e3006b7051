package com.dragonminez.champions.bosses.luta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** A world boss's body hitting players in a running event: the hit is scaled to the target's max health. */
class DanoJustoJobTest {

	@Test
	void aBossHitTakesNoMoreThanTheCeilingNorLessThanTheFloorOfMaxHealth() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "DjOp", 2);
		ServerPlayer forte = Palco.jogador(server, "DjForte", 0);
		ServerPlayer fraco = Palco.jogador(server, "DjFraco", 0);
		EventoBoss ev = AjudaLutaJobsTest.iniciar(server, op, "dj_dano", 8000);
		try {
			LivingEntity corpo = ev.frentes.values().iterator().next().corpo;
			assertTrue(corpo != null && corpo.getPersistentData().m_128441_(DanoJusto.TAG), "the boss body is not marked");
			AjudaLutaJobsTest.ir(forte, ev, 4);
			AjudaLutaJobsTest.ir(fraco, ev, -4);
			// A crushing hit is cut to the ceiling (35% of max health), a feather hit raised to the floor (2%).
			assertEquals(0.35, perda(corpo, forte, 1.0e6), 0.001);
			assertEquals(0.02, perda(corpo, fraco, 1.0e-6), 0.001);
		} finally {
			AjudaLutaJobsTest.parar(op, ev, "dj_dano");
		}
	}

	/** The share of max health the body's hit of that base took from the player. */
	private static double perda(LivingEntity corpo, ServerPlayer p, double base) {
		float antes = p.m_21223_();
		assertTrue(DanoJusto.ferir(corpo, p, base, false), "the hit did not land");
		return (antes - p.m_21223_()) / p.m_21233_();
	}
}
