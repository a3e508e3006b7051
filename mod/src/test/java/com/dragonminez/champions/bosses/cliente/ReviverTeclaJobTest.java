/*
 * Drives a revive through a real client key press. A started client connects the helper, and a
 * world boss fight is opened at x 30000. The downed player is knocked down five blocks east of the
 * centre beside the helper. The LEVANTAR key is then held while client and server tick together
 * for about 3.2 s. The finally block releases the key and sends one more client tick so the
 * release is sent. It then stops the event, removes its point and stops the host.
 */
package com.dragonminez.champions.bosses.cliente;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.cliente.hud.ReviverTecla;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** On the game client, a helper holding the revive key (M) next to a downed ally raises the ally. */
class ReviverTeclaJobTest {

	@Test
	void holdingTheReviveKeyRaisesTheDownedAlly() throws Exception {
		Launcher host = iniciarCliente();
		MinecraftServer server = host.server();
		ServerPlayer op = Palco.jogador(server, "CliLevOp", 2);
		ServerPlayer ajudante = Palco.jogador(server, "CliLevAjuda", 0);
		ServerPlayer caido = Palco.jogador(server, "CliLevCaido", 0);
		Launcher.connectClient(ajudante);
		Minecraft.m_91087_().m_91152_(null);
		EventoBoss ev = iniciar(server, op, "cl_lev", 30000);
		try {
			for (ServerPlayer p : new ServerPlayer[] {ajudante, caido}) p.m_8999_(ev.nivel, ev.centro.f_82479_ + 5, ev.centro.f_82480_, ev.centro.f_82481_, 0f, 0f);
			// Float.MAX_VALUE damage must leave the player downed in EstadoCaido, which the next
			// line checks.
			caido.m_6469_(caido.m_269291_().m_269425_(), Float.MAX_VALUE);
			assertTrue(EstadoCaido.caido(caido));
			// Held as the keyboard holds it: the client tells the server only when the key changes.
			KeyMapping.m_90837_(ReviverTecla.LEVANTAR.getKey(), true);
			// The loop runs on wall-clock time. In 3200 ms with 100 ms sleeps it makes about 32
			// rounds, each with one client tick and one server tick.
			for (long fim = System.currentTimeMillis() + 3200; System.currentTimeMillis() < fim; ) {
				Launcher.clientTick();
				Palco.ticks(server, 1);
				Thread.sleep(100);
			}
			assertFalse(EstadoCaido.caido(caido), "holding M did not raise the ally");
		} finally {
			KeyMapping.m_90837_(ReviverTecla.LEVANTAR.getKey(), false);
			Launcher.clientTick();
			parar(op, ev, "cl_lev");
			host.stop();
		}
	}

	/**
	 * The config directory is created first so the language file can be written before the client
	 * starts.
	 */
	private static Launcher iniciarCliente() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		// Begins behind the login's official build check, which turns every joining player away here.
		return Launcher.startClient("Visitor");
	}

	/**
	 * Follows the same steps as AjudaLutaJobsTest.iniciar, but does not assert the start command's
	 * result.
	 */
	private static EventoBoss iniciar(MinecraftServer server, ServerPlayer op, String ponto, int x) {
		Launcher.runCommand(op, "/admbosses ligar");
		Palco.ticks(server, 2);
		op.m_8999_(server.overworld(), x + 0.5, 64, 0.5, 0f, 0f);
		Launcher.runCommand(op, "/admbosses ponto criar " + ponto + " boss aqui");
		Launcher.runCommand(op, "/admbosses iniciar mundial recorte " + ponto);
		EventoBoss ev = BossesServico.eventos().stream().filter(e -> ponto.equals(e.pontoId)).findFirst().orElseThrow();
		Launcher.runCommand(op, "/admbosses fase luta \"" + ev.id + "\"");
		return ev;
	}

	/**
	 * Removing the point needs "confirmar", otherwise it is refused and stays.
	 */
	private static void parar(ServerPlayer op, EventoBoss ev, String ponto) {
		Launcher.runCommand(op, "/admbosses parar \"" + ev.id + "\"");
		Launcher.runCommand(op, "/admbosses ponto remover " + ponto + " confirmar");
	}
}
