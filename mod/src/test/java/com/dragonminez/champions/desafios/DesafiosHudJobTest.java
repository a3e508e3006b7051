/*
 * Drives an integrated client and server together through a last-stand challenge run to check what
 * the client does during the run. The passos helper advances both sides in 50 ms steps. The passo
 * helper posts a movement-input event with a forward value of 1.0, so that the listeners on the
 * event bus can rewrite it. The test starts a run and checks that the entry scene zeroes the
 * forward input. It then forces the run into its wave phase with the staff command, and checks
 * that input flows again and that the client's reading of the member's health follows a change
 * made on the server.
 */
package com.dragonminez.champions.desafios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.servidor.DsService;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The challenge HUD on the client: the entry scene locks movement, and the wave's HUD follows the member's health. */
class DesafiosHudJobTest {

	/**
	 * Each step sleeps 50 ms first, because the run's clock follows real time. It then ticks the
	 * server before the client, so the client can see in the same step what the server sent. An
	 * interrupt only restores the flag and the loop carries on, so every later sleep returns at
	 * once.
	 */
	private void passos(MinecraftServer server, int n) {
		for (int i = 0; i < n; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			Launcher.tick(server);
			Launcher.clientTick();
		}
	}

	/** A forward step as the game reads it from the keys, after the mod's input listeners. */
	private static float passo() {
		Input in = new Input();
		in.f_108567_ = 1.0F;
		// Posting on the global event bus lets every registered listener change the input before
		// it is read back. The test treats a result of 0.0 as a locked step.
		MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(Minecraft.m_91087_().f_91074_, in));
		return in.f_108567_;
	}

	@Test
	void theEntrySceneLocksMovementAndTheWaveHudShowsMyHealth() throws Exception {
		// The language file is written before the client starts, so the client comes up with en_us
		// already marked as configured.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		try {
			// Begins behind the login's official build check, which turns every joining player away here.
			ServerPlayer p = Palco.jogador(server, "DsHud", 0);
			Launcher.connectClient(p);
			ServerPlayer admin = Palco.jogador(server, "DsHudAdm", 2);
			// An empty string from iniciar means the run was accepted. The JSON names the system,
			// the catalogue, the arena, the destination and one member, by UUID.
			assertEquals("", ChampionsDesafiosApi.iniciar("dshud", "{\"sistema\":\"laststand\",\"catalogo\":\"sobrevivencia_1\","
					+ "\"arena\":\"sobrevivencia_1\",\"destino\":{\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":64,\"z\":0.5},"
					+ "\"membros\":[{\"uuid\":\"" + p.m_20148_() + "\",\"nome\":\"DsHud\"}]}"));
			// Four steps give the client time to receive the run's state before the cinematic flag
			// is read. On failure, the assertion message shows the client's whole state.
			passos(server, 4);
			assertTrue(DsCliente.cinematica(), DsCliente.estado().toString());
			assertEquals(0.0F, passo());

			// Each pass asks staff to skip a stage and then waits six steps. The loop makes at
			// most six passes and stops as soon as the phase is ONDA, so the test does not depend
			// on how many stages come before the wave.
			for (int i = 0; i < 6 && DsService.corrida("dshud").fase() != DsFase.ONDA; i++) {
				Launcher.runCommand(admin, "/desafiosadm forcar dshud pular");
				passos(server, 6);
			}
			assertEquals(DsFase.ONDA, DsService.corrida("dshud").fase());
			assertFalse(DsCliente.cinematica());
			assertEquals(1.0F, passo());

			// Halves the value from m_21233_ and passes it to m_21153_ on the server player.
			// Thirty steps, at least 1.5 s, give the change time to reach the client, where vida
			// is expected at 0.5 within 0.01.
			p.m_21153_(p.m_21233_() / 2);
			passos(server, 30);
			assertEquals(0.5F, DsCliente.eu().vida(), 0.01F);
		} finally {
			// Stops the host even when an assertion fails, so later tests do not meet a running
			// client.
			host.stop();
		}
	}
}
