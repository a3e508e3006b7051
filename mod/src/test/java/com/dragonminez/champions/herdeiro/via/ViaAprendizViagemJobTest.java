package com.dragonminez.champions.herdeiro.via;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.server.world.data.PartySavedData;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The apprentice way: an Angel heir pins a star where he stands, is refused the way beside it, opens it from afar and
 * is taken there with the party member who accepted his invitation.
 */
class ViaAprendizViagemJobTest {

	@Test
	void anHeirOpensTheWayToHisPinnedStarAndArrivesThere() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		ServerPlayer op = Palco.jogador(server, "ViaOp", 2);
		ServerPlayer heir = Palco.jogador(server, "ViaHerdeiro", 0);
		ServerPlayer guest = Palco.jogador(server, "ViaConvidado", 0);
		PartySavedData parties = PartySavedData.get(server);
		parties.addPlayerToParty(parties.createParty(heir.m_20148_()).getPartyId(), guest.m_20148_());
		Path config = Path.of("config", "dragonminez", "herdeiro_tecnicas.json");
		String antes = Files.readString(config);
		try {
			Files.writeString(config, antes.replace("\"simulacaoAdmin\": false", "\"simulacaoAdmin\": true"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos recarregar"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos simular ViaHerdeiro anjo"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos epifania ViaHerdeiro 10"));
			for (String no : new String[] {"a_hora", "a_translado", "a_via"}) {
				assertEquals(1, Launcher.runCommand(heir, "/ensinamentos liberar " + no), Palco.falas(heir));
			}

			level.m_46597_(new BlockPos(500, 63, 500), Blocks.f_50069_.m_49966_());
			heir.m_6034_(500.5D, 64.0D, 500.5D);
			heir.m_6853_(true);
			assertEquals(1, Launcher.runCommand(heir, "/viaaprendiz fixar 1"), Palco.falas(heir));
			// Opened where the star stands, the way is refused.
			assertEquals(0, Launcher.runCommand(heir, "/viaaprendiz abrir 1"));
			assertEquals("viaaprendiz.recusa." + ViaAprendizRegras.Motivo.MESMO_LUGAR.chave(), Palco.ultima(heir));

			// 60 blocks away, farther than the guide radius, with the party member at his side.
			level.m_46597_(new BlockPos(560, 63, 500), Blocks.f_50069_.m_49966_());
			level.m_46597_(new BlockPos(562, 63, 500), Blocks.f_50069_.m_49966_());
			heir.m_6034_(560.5D, 64.0D, 500.5D);
			guest.m_6034_(562.5D, 64.0D, 500.5D);
			guest.m_6853_(true);
			assertEquals(1, Launcher.runCommand(heir, "/viaaprendiz abrir 1"), Palco.falas(heir));
			int grupo = ViaAprendizServico.grupoDoHerdeiro(heir.m_20148_()).id;
			assertEquals(1, Launcher.runCommand(guest, "/viaaprendiz aceitar " + grupo), Palco.falas(guest));
			assertEquals(1, Launcher.runCommand(heir, "/viaaprendiz partir"), Palco.falas(heir));
			// The trip runs on the real clock (its current lasts 10 s), so the server ticks at its pace.
			for (long fim = System.currentTimeMillis() + 30_000L; System.currentTimeMillis() < fim
					&& (heir.m_20275_(500.5D, 64.0D, 500.5D) >= 4.0D || guest.m_20275_(500.5D, 64.0D, 500.5D) >= 16.0D);
					Thread.sleep(50L)) {
				Launcher.tick(server);
			}
			assertTrue(heir.m_20275_(500.5D, 64.0D, 500.5D) < 4.0D, heir.m_20182_() + "\n" + Palco.falas(heir));
			assertTrue(guest.m_20275_(500.5D, 64.0D, 500.5D) < 16.0D, guest.m_20182_() + "\n" + Palco.falas(guest));
		} finally {
			parties.removePlayer(guest.m_20148_());
			parties.removePlayer(heir.m_20148_());
			Launcher.runCommand(op, "/viaaprendiz soltar ViaHerdeiro");
			Files.writeString(config, antes);
			Launcher.runCommand(op, "/ensinamentos recarregar");
		}
	}
}
