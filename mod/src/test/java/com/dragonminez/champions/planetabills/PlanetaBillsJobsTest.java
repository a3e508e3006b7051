package com.dragonminez.champions.planetabills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /planetabills and /viagembills: the trip is refused while the planet's build is not in place; the scenery is protected; the admin resets a trip. */
class PlanetaBillsJobsTest {

	@Test
	void theTripIsRefusedWhileThePlanetIsUnavailable() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "BillsAdm", 2);
		ServerPlayer player = Palco.jogador(server, "BillsJog", 0);
		assertEquals(0, Launcher.runCommand(admin, "/planetabills conferir"));
		assertTrue(Palco.ultima(admin).contains("| INDISPONÍVEL |"), Palco.ultima(admin));
		assertEquals(0, Launcher.runCommand(player, "/planetabills ir"));
		assertEquals("planetabills.recusa.indisponivel", Palco.ultima(player));
		assertEquals(0, Launcher.runCommand(player, "/planetabills voltar"));
		assertEquals("planetabills.recusa.nao_esta", Palco.ultima(player));
		assertEquals(0, Launcher.runCommand(admin, "/planetabills preparar"));
	}

	@Test
	void thePlanetsSceneryCannotBeBrokenOutsideThePlanetItCan() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Quebrador", 0);
		ServerLevel planeta = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "planeta_bills")));
		BlockPos pos = new BlockPos(8, 64, 8);
		assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(planeta, pos, Blocks.f_50069_.m_49966_(), player)));
		assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(server.overworld(), pos, Blocks.f_50069_.m_49966_(), player)));
	}

	@Test
	void theAdminResetsAPlayersFirstTrip() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "ViagemAdm", 2);
		Palco.jogador(server, "Viajante", 0);
		assertEquals(0, Launcher.runCommand(admin, "/viagembills estado"));
		assertTrue(Palco.ultima(admin).startsWith("[Viagem] Via dos Anjos LIGADA"), Palco.ultima(admin));
		assertEquals(1, Launcher.runCommand(admin, "/viagembills primeira Viajante"));
		assertEquals("[Viagem] Viajante: a próxima viagem é a 1ª de novo (inteira) e a recarga zerou", Palco.ultima(admin));
	}
}
