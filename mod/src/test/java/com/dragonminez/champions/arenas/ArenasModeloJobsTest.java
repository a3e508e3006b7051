/*
 * Builds arena models through the /arenas modelo commands, checks them in ModelosRepositorio, then
 * reserves a saved model through ChampionsArenasApi. capturar lays a stone floor and sends the
 * commands in order: new draft, both corners, format, the two entry marks taken from the staff
 * player's position, then save. The reservation test waits for the model to load and puts both
 * fighters at their entries. It then checks that a lethal hit leaves the victim alive and that the
 * listener receives the attacker.
 */
package com.dragonminez.champions.arenas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;

import host.Launcher;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Staff capture a world box as an arena model; another part reserves it, and a lethal hit there is a K.O. credited to the attacker. */
class ArenasModeloJobsTest {

	/** A 9x5x9 stone floor at x, 64, z captured as a 1v1 model through /arenas modelo. */
	private static int capturar(MinecraftServer server, ServerPlayer staff, String id, int x, int z) {
		ServerLevel level = server.overworld();
		// The floor runs from x to x+8 and z to z+8 at y 64. The corners below span the same 9
		// blocks, which is why the first test expects tamX to be 9.
		for (int dx = 0; dx < 9; dx++) for (int dz = 0; dz < 9; dz++) level.m_46597_(new BlockPos(x + dx, 64, z + dz), Blocks.f_50069_.m_49966_());
		Launcher.runCommand(staff, "/arenas modelo novo " + id);
		Launcher.runCommand(staff, "/arenas modelo canto 1 " + x + " 64 " + z);
		Launcher.runCommand(staff, "/arenas modelo canto 2 " + (x + 8) + " 68 " + (z + 8));
		Launcher.runCommand(staff, "/arenas modelo formatos 1v1");
		// Marks use the staff player's current position, so the player moves before each marcar:
		// entry a sits at offset 2.5 on both axes and entry b at 6.5.
		staff.m_6021_(x + 2.5D, 65.0D, z + 2.5D);
		Launcher.runCommand(staff, "/arenas modelo marcar entrada.a.1");
		staff.m_6021_(x + 6.5D, 65.0D, z + 6.5D);
		Launcher.runCommand(staff, "/arenas modelo marcar entrada.b.1");
		// Only the result of the save command is returned.
		return Launcher.runCommand(staff, "/arenas modelo salvar");
	}

	@Test
	void aBoxIsCapturedAsAModelThenRemoved() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ArenaBuilder", 2);
		// Saving with no draft open returns 0 and replies with sem_rascunho.
		assertEquals(0, Launcher.runCommand(staff, "/arenas modelo salvar"));
		assertTrue(Palco.ultima(staff).contains("arenas.cmd.sem_rascunho"), Palco.ultima(staff));

		// The staff player's replies are the assertion message, so a failed capture shows what the
		// commands answered.
		assertEquals(1, capturar(server, staff, "teste_patio", 3000, 3000), Palco.falas(staff));
		// A model saved by staff is stored with status aprovado.
		assertEquals("aprovado", ModelosRepositorio.dados("teste_patio").status);
		assertEquals(9, ModelosRepositorio.dados("teste_patio").tamX());
		assertEquals(1, Launcher.runCommand(staff, "/arenas modelo remover teste_patio"), Palco.falas(staff));
		assertNull(ModelosRepositorio.dados("teste_patio"));
	}

	@Test
	void aLethalHitInAReservedFightIsAKoAndThePlayerLives() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ArenaKoStaff", 2);
		assertEquals(1, capturar(server, staff, "teste_ringue", 3040, 3000), Palco.falas(staff));
		ServerPlayer a = Palco.jogador(server, "ArenaKoA", 0);
		ServerPlayer b = Palco.jogador(server, "ArenaKoB", 0);
		AtomicReference<LivingEntity> creditado = new AtomicReference<>();
		// The listener overrides only aoGolpeLetal and records the attacker it is given.
		// orElseThrow fails the test if no reservation comes back.
		ArenaReserva reserva = ChampionsArenasApi.reservar(server, "teste_ringue", ArenaOpcoes.luta("teste_luta"), new ArenaOuvinte() {
			@Override
			public void aoGolpeLetal(ArenaReserva r, ServerPlayer vitima, LivingEntity atacante, DamageSource fonte) {
				creditado.set(atacante);
			}
		}).orElseThrow();
		try {
			// The model loads off the server thread: wait by the clock, not by a count of ticks.
			for (long fim = System.currentTimeMillis() + 60000L; !reserva.pronta() && System.currentTimeMillis() < fim; Thread.sleep(5L)) Launcher.tick(server);
			assertTrue(reserva.pronta());
			assertTrue(reserva.entrar(a, "entrada.a.1"));
			assertTrue(reserva.entrar(b, "entrada.b.1"));
			// Once b has entered, looking up a reservation by b's UUID returns this same
			// reservation object.
			assertSame(ChampionsArenasApi.reservaDe(b.m_20148_()).orElseThrow(), reserva);

			// b takes a hit of 1000 from a damage source built from a. The listener should receive
			// a as the attacker.
			b.m_6469_(b.m_269291_().m_269075_(a), 1000.0F);
			assertTrue(b.m_6084_(), "the K.O. keeps the player alive");
			assertSame(a, creditado.get());
		} finally {
			// Releasing the reservation and removing the model in finally means neither is left
			// behind when an assertion fails.
			reserva.liberar();
			Launcher.runCommand(staff, "/arenas modelo remover teste_ringue");
		}
	}
}
