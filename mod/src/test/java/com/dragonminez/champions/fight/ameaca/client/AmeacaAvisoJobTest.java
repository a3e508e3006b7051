/*
 * Verifies the threat warning as seen by the target's own client. A real client is started and
 * connected. A threat aimed at the player must show AmeacaClient.avisoNaTela after one server
 * tick, with a positive tick count to contact. After the threat is closed and ten client ticks
 * run, the warning must be gone.
 */
package com.dragonminez.champions.fight.ameaca.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.corposdivinos.CorposDivinosEntidades;
import com.dragonminez.champions.fight.ameaca.AmeacaApi;
import com.dragonminez.champions.fight.ameaca.AmeacaRelogio;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Threat warning: the target's client shows the defence warning with the time left to contact while the threat is open. */
class AmeacaAvisoJobTest {

	@Test
	void theTargetSeesTheWarningWhileTheThreatIsOpen() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(server, "AmeacaVista", 0);
		LivingEntity atk = CorposDivinosEntidades.GREGORY.m_20615_(server.overworld());
		atk.m_6027_(p.m_20185_() + 6, p.m_20186_(), p.m_20189_());
		server.overworld().m_7967_(atk);
		Launcher.connectClient(p);
		try {
			// Checked before abrir so the later true reading comes from this threat.
			assertFalse(AmeacaClient.avisoNaTela());
			// 20 units ahead, far enough that contact has not passed when the client counts down.
			long contato = AmeacaRelogio.agora() + 20;
			int id = AmeacaApi.abrir(atk, p, AmeacaTipo.ULTIMATE, contato, 0);
			// One server tick carries the opened threat to the client.
			Palco.ticks(server, 1);
			assertTrue(AmeacaClient.avisoNaTela());
			assertTrue(AmeacaClient.ticksAteOChoque() > 0, "" + AmeacaClient.ticksAteOChoque());
			AmeacaApi.fechar(id, "teste");
			// Ten client ticks give the close time to arrive and clear the warning.
			for (int i = 0; i < 10; i++) Launcher.clientTick();
			assertFalse(AmeacaClient.avisoNaTela());
		} finally {
			host.stop();
		}
	}
}
