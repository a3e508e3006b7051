package com.dragonminez.champions.novidades.cliente;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The trailer's "seen" record: a player who left the login trailer with Esc has it kept by the server, and his next login does not play it. */
class TrailerVistoJobTest {

	@Test
	void aPlayerWhoSawTheTrailerIsNotShownItAgain() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer staff = Palco.jogador(host.server(), "NovidadesVistoStaff", 2);
		ServerPlayer p = Palco.jogador(host.server(), "Espectador", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		// on a floor, so the client's player is not falling
		p.m_6034_(0.0D, 64.0D, 0.0D);
		p.m_284548_().m_46597_(new net.minecraft.core.BlockPos(0, 63, 0), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
		Launcher.connectClient(p);
		Minecraft mc = Minecraft.m_91087_();
		try {
			mc.f_91074_.f_19797_ = 40;
			for (int i = 0; i < 200 && !TrailerTela.aberta(); i++) {
				Launcher.tick(host.server());
				Launcher.clientTick();
				Thread.sleep(20);
			}
			assertTrue(TrailerTela.aberta(), AoEntrarCliente.descrever());
			Launcher.runCommand(staff, "/novidades estado Espectador");
			assertTrue(Palco.ultima(staff).contains("próximo login: TOCA"), Palco.ultima(staff));
			// Esc leaves the trailer; that counts as seen and the client's receipt reaches the server.
			mc.f_91080_.m_7933_(256, 0, 0);
			assertFalse(TrailerTela.aberta());
			Launcher.tick(host.server());
			Launcher.runCommand(staff, "/novidades estado Espectador");
			assertTrue(Palco.ultima(staff).contains("próximo login: JA_VIU"), Palco.ultima(staff));
		} finally {
			mc.m_91152_(null);
			host.stop();
		}
	}
}
