package com.dragonminez.champions.novidades.cliente;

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

/** The trailer at login: the client of a player who has not seen it asks the server once he is free, and the trailer plays. */
class TrailerAoEntrarJobTest {

	@Test
	void aPlayerWhoHasNotSeenTheTrailerGetsItOnceFree() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Estreante", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		// on a floor, so the client's player is not falling
		p.m_6034_(0.0D, 64.0D, 0.0D);
		p.m_284548_().m_46597_(new net.minecraft.core.BlockPos(0, 63, 0), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
		Launcher.connectClient(p);
		try {
			// two seconds in the world
			Minecraft.m_91087_().f_91074_.f_19797_ = 40;
			for (int i = 0; i < 200 && !TrailerTela.aberta(); i++) {
				Launcher.tick(host.server());
				Launcher.clientTick();
				Thread.sleep(20);
			}
			assertTrue(TrailerTela.aberta(), AoEntrarCliente.descrever());
		} finally {
			Minecraft.m_91087_().m_91152_(null);
			host.stop();
		}
	}
}
