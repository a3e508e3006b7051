/*
 * Posts posture break and recovery events on the Forge bus for a server player. It checks
 * FinisherClient.marcado against the client's own player object, reached through
 * Minecraft.m_91087_().f_91074_. A real client is started with the language file in place and
 * connected. The mark must be absent at first, present after the break event and gone after the
 * recovery event. The host is stopped in finally.
 */
package com.dragonminez.champions.fight.finish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.event.ChampionsPostureRecoveredEvent;
import com.dragonminez.champions.corposdivinos.CorposDivinosEntidades;
import com.dragonminez.champions.fight.finish.client.FinisherClient;
import host.Launcher;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** Finisher window: a broken posture marks the body as finishable on the clients, and recovering takes the mark away. */
class FinisherJanelaJobTest {

	@Test
	void aPostureBreakMarksTheBodyUntilItRecovers() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(server, "FinalQuebra", 0);
		LivingEntity atk = CorposDivinosEntidades.GREGORY.m_20615_(server.overworld());
		atk.m_6027_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
		server.overworld().m_7967_(atk);
		Launcher.connectClient(p);
		try {
			assertFalse(FinisherClient.marcado(Minecraft.m_91087_().f_91074_));
			// No tick runs between the post and the check, so the mark reaches the client within
			// the post call itself. The GREGORY body two blocks away is the breaker, with a random
			// UUID, TEN and 40.
			MinecraftForge.EVENT_BUS.post(new ChampionsPostureBreakEvent(p, atk, UUID.randomUUID(), BigDecimal.TEN, 40));
			assertTrue(FinisherClient.marcado(Minecraft.m_91087_().f_91074_));
			// Recovery is posted with the same player and amount as the break, and it must clear
			// the mark just as immediately.
			MinecraftForge.EVENT_BUS.post(new ChampionsPostureRecoveredEvent(p, BigDecimal.TEN));
			assertFalse(FinisherClient.marcado(Minecraft.m_91087_().f_91074_));
		} finally {
			host.stop();
		}
	}
}
