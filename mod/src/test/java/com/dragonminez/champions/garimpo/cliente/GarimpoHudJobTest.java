package com.dragonminez.champions.garimpo.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.fenda.AbismoBlocos;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The collection HUD: a started event reaches the player's client, and the HUD plans its boxes from it. */
class GarimpoHudJobTest {

	@Test
	void aStartedEventIsPlannedOnThePlayersHud() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(host.server(), "GarimpoHudOp", 2);
		ServerPlayer player = Palco.jogador(host.server(), "GarimpoHud", 0);
		Launcher.connectClient(player);
		try {
			// Another test of this run may have left its own event on this client: this one is told apart by its id.
			String antes = GarimpoCliente.estado == null ? "" : GarimpoCliente.estado.evento;
			ServerLevel garimpo = host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
					new ResourceLocation("dragonminez", "garimpo")));
			BlockState rocha = AbismoBlocos.ROCHA.get().m_49966_();
			for (int x = -8; x < 8; x++) {
				for (int z = -8; z < 8; z++) garimpo.m_46597_(new BlockPos(x, 64, z), rocha);
			}
			op.m_8999_(garimpo, 0.5, 64, 0.5, 0F, 0F);
			assertEquals(1, Launcher.runCommand(op, "/admcoleta mapa ancorar"), Palco.falas(op));
			assertEquals(1, Launcher.runCommand(op, "/admcoleta iniciar teste"), Palco.falas(op));
			Palco.ticks(host.server(), 40);

			assertTrue(GarimpoCliente.temEvento() && !GarimpoCliente.estado.evento.equals(antes), "no new event on the client");
			GarimpoHud.planejar(320, 240, new ArrayList<>(), List.of());
			assertNotNull(GarimpoHud.plano);
		} finally {
			Launcher.runCommand(op, "/admcoleta parar teste");
			host.stop();
		}
	}
}
