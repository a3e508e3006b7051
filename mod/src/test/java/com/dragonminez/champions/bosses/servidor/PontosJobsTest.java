/*
 * Drives the public point commands from end to end. A point is created, given a new position and
 * dimension, and given two uses; each is read back through PontosPublicos.porId. The ir command
 * must then put the admin in that dimension within one block of the point. The finally block
 * removes the point and returns the admin to the overworld.
 */
package com.dragonminez.champions.bosses.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import host.Launcher;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An admin moves a public point to new coordinates and another dimension, gives it new uses, and goes there. */
class PontosJobsTest {

	@Test
	void aPointIsMovedGivenUsesAndVisited() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "PontosAdm", 2);
		assertEquals(1, Launcher.runCommand(admin, "/admbosses ponto criar ponto_movido boss 100 70 100"));
		try {
			Launcher.runCommand(admin, "/admbosses ponto definir ponto_movido 250 80 -40 90 dragonminez:namek");
			Launcher.runCommand(admin, "/admbosses ponto usos ponto_movido boss invasao");
			PontosPublicos.Ponto p = PontosPublicos.porId("ponto_movido");
			assertEquals("dragonminez:namek", p.dim());
			assertEquals(250.0, p.x());
			assertEquals(List.of("boss", "invasao"), p.usos());

			assertEquals(1, Launcher.runCommand(admin, "/admbosses ponto ir ponto_movido"));
			assertEquals("dragonminez:namek", admin.m_9236_().m_46472_().m_135782_().toString());
			// Distance from the point's stored coordinates must be under 1.0; the failure message
			// prints where the admin ended up.
			assertTrue(admin.m_20182_().m_82554_(new Vec3(p.x(), p.y(), p.z())) < 1.0, admin.m_20182_().toString());
		} finally {
			Launcher.runCommand(admin, "/admbosses ponto remover ponto_movido confirmar");
			// The admin goes back to the overworld so a failed run does not leave him in another
			// dimension.
			admin.m_8999_(server.overworld(), 0.5, 64, 0.5, 0f, 0f);
		}
	}
}
