/*
 * Drives each group of static facades once against a server from Palco.servidor() and checks the
 * state or output the call leaves behind. Player-bound calls take the name of the player created
 * at the start of the same test, and each test uses a different name. The enviado helper captures
 * everything printed to standard output while a call runs, and the packet checks read that text.
 * The dados helper reads a player's stats capability so a test can set or compare values directly.
 */
package com.dragonminez.champions.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.api.cosmos.ChampionsCosmosApi;
import com.dragonminez.champions.api.instance.ChampionsFallGuardApi;
import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.dragonminez.champions.api.item.ChampionsConsumableApi;
import com.dragonminez.champions.api.invisivel.ChampionsInvisivelApi;
import com.dragonminez.champions.api.language.ChampionsLanguageApi;
import com.dragonminez.champions.api.mission.ChampionsMissionApi;
import com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi;
import com.dragonminez.champions.api.numeric.ChampionsProgressionApi;
import com.dragonminez.champions.api.visual.ChampionsBossBarApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The static facades other mods and scripts call: one call per facade group, with the state it changes. */
class ApiJobsTest {

	/**
	 * Throws IllegalStateException when the player has no stats capability, so the test fails at
	 * that point and does not go on with a null value.
	 */
	private static StatsData dados(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
	}

	/**
	 * Swaps System.out for an in-memory stream only while acao runs. The finally block restores
	 * the previous stream even when an assertion inside acao throws, so output after the call goes
	 * back to the real console.
	 */
	private static String enviado(Runnable acao) {
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Autoflush is on so each println reaches the buffer before the buffer is read. The stream
		// is encoded as UTF-8 to match the decoding below.
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			acao.run();
		} finally {
			System.setOut(antes);
		}
		// Decodes with the same charset used to encode, so non-ASCII text comes back intact.
		return saida.toString(StandardCharsets.UTF_8);
	}

	@Test
	void aBossBarIsShownToOnePlayer() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "Barra", 0);
		// The show call runs inside enviado because the packet is observed only through printed
		// output. The existence query then uses the same player name and bar id, teste:chefe, as
		// its key.
		String saida = enviado(() -> assertTrue(ChampionsBossBarApi.showByName("Barra", "teste:chefe", "Chefe", 0.5, 0)));
		assertTrue(ChampionsBossBarApi.existsByName("Barra", "teste:chefe"));
		// The expected line names Barra as the packet's target and dragonminez:main as its
		// channel.
		assertTrue(saida.contains("[packet -> Barra] dragonminez:main ChampionsHudVisualS2C"), saida);
	}

	@Test
	void aTimedMiningEffectSpeedsUpBreaking() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Minerador", 0);
		// The effect is keyed by the player's string from m_20149_. With the value "2" and the
		// event's base speed of 1.0 below, the asserted new speed is 1.0 × 2 = 2.0.
		assertTrue(ChampionsCombatEffectsApi.apply(p.m_20149_(), "teste:mina", "mining", "2", 10, ""));
		PlayerEvent.BreakSpeed evento = new PlayerEvent.BreakSpeed(p, Blocks.f_50069_.m_49966_(), 1.0F, BlockPos.f_121853_);
		// Posting runs the registered listeners on the event object, and the new speed is read
		// back from that same object.
		MinecraftForge.EVENT_BUS.post(evento);
		assertEquals(2.0F, evento.getNewSpeed(), 1.0E-4F);
	}

	@Test
	void aGuardedPlayerWhoFallsInsideTheInstanceStaysAlive() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Guardado", 0);
		assertTrue(ChampionsInstanceApi.joinOrCreateByName("Guardado", "teste_queda"));
		// The current fall command is saved so the setting can be restored at the end of the test.
		String antes = ChampionsFallGuardApi.fallCommand();
		ChampionsFallGuardApi.setFallCommand("dmzinvisivel estado");
		// The guard is tied to the instance looked up for the player, so the join above has to
		// come first.
		assertTrue(ChampionsFallGuardApi.guardByName("Guardado", ChampionsInstanceApi.instanceOfPlayer("Guardado")));
		// The hit of 1000 is far above a player's health. The next assertion passes only if the
		// guard keeps the hit from killing the player.
		p.m_6469_(p.m_269291_().m_287172_(), 1000.0F);
		assertTrue(p.m_6084_(), "health " + p.m_21223_());
		assertTrue(ChampionsFallGuardApi.protectedTicksByName("Guardado") >= 40);
		// Teardown runs in reverse order of setup: release the guard, leave the instance, then
		// restore the saved command.
		ChampionsFallGuardApi.releaseByName("Guardado");
		ChampionsInstanceApi.leaveByName("Guardado");
		ChampionsFallGuardApi.setFallCommand(antes);
	}

	@Test
	void aScriptMakesABodyAndDiscoversAndHidesItForAPlayer() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "Descobridor", 0);
		// The numeric values are passed as strings. The call returns the body id, which the later
		// calls use as their key.
		String corpo = ChampionsCosmosApi.createTemporaryBody("teste:lua", "Lua", "MOON", "dragonminez:planet_surface",
			"5000000", "128", "5000000", "1");
		assertEquals("teste:lua", corpo);
		// A new body starts undiscovered. Hiding undoes discovering, and the temporary body is
		// removed after the checks.
		assertFalse(ChampionsCosmosApi.isDiscoveredByName("Descobridor", corpo));
		assertTrue(ChampionsCosmosApi.discoverByName("Descobridor", corpo));
		assertTrue(ChampionsCosmosApi.isDiscoveredByName("Descobridor", corpo));
		assertTrue(ChampionsCosmosApi.hideByName("Descobridor", corpo));
		assertFalse(ChampionsCosmosApi.isDiscoveredByName("Descobridor", corpo));
		assertTrue(ChampionsCosmosApi.removeTemporaryBody(corpo));
	}

	@Test
	void anAddonMissionIsPublishedStartedAndAdvanced() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "Missionario", 0);
		// The mission is built step by step: a category, a draft in that category, its text, one
		// objective with a target of 2, then publishing. Only after that is it started for the
		// player.
		assertTrue(ChampionsMissionApi.registerCategory("teste_geral"));
		assertTrue(ChampionsMissionApi.beginMission("teste:tarefa", "teste_geral"));
		assertTrue(ChampionsMissionApi.setMissionText("teste:tarefa", "en_us", "Tarefa", "Tarefa"));
		assertTrue(ChampionsMissionApi.addObjective("teste:tarefa", "passo", 2));
		assertTrue(ChampionsMissionApi.publishMission("teste:tarefa"));
		assertTrue(ChampionsMissionApi.startByName("Missionario", "teste:tarefa"));
		// Objective index 0 is the only objective. Adding 1 toward its target of 2 leaves progress
		// at 1 and the mission still active.
		assertTrue(ChampionsMissionApi.addProgressByName("Missionario", "teste:tarefa", 0, 1));
		assertEquals(1, ChampionsMissionApi.getProgressByName("Missionario", "teste:tarefa", 0));
		assertTrue(ChampionsMissionApi.isActiveByName("Missionario", "teste:tarefa"));
		// The test mission is unregistered after the checks.
		assertTrue(ChampionsMissionApi.unregisterMission("teste:tarefa"));
	}

	@Test
	void attributePointsAreGrantedOncePerGrant() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Aprendiz", 0);
		// The player is marked as having created a character before the grant is attempted.
		dados(p).getStatus().setHasCreatedCharacter(true);
		// Points are read as an exact BigInteger, so the comparison does not depend on the size of
		// the value.
		BigInteger antes = dados(p).getResources().getPendingAttributePointsExact();
		assertEquals("granted", ChampionsProgressionApi.grantAttributePointsOnce("Aprendiz", "teste:bonus", 3));
		// Repeating the key teste:bonus makes the second call report already_granted. The final
		// check shows the total grew by 3, not 6.
		assertEquals("already_granted", ChampionsProgressionApi.grantAttributePointsOnce("Aprendiz", "teste:bonus", 3));
		assertEquals(antes.add(BigInteger.valueOf(3)), dados(p).getResources().getPendingAttributePointsExact());
	}

	@Test
	void aFeatureBridgeForwardsToItsService() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "PonteA", 0);
		Palco.jogador(server, "PonteB", 0);
		// Both players must be online by name. The returned text has to mention both of them.
		String par = ChampionsInvisivelApi.par("PonteA", "PonteB");
		assertTrue(par.contains("PonteA") && par.contains("PonteB"), par);
	}

	@Test
	void aPlayersLanguageIsSetByName() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "Poliglota", 0);
		// The unknown code xx_yy is refused and pt_br is accepted. The getter then returns the
		// stored code.
		assertFalse(ChampionsLanguageApi.setByName("Poliglota", "xx_yy"));
		assertTrue(ChampionsLanguageApi.setByName("Poliglota", "pt_br"));
		assertEquals("pt_br", ChampionsLanguageApi.getByName("Poliglota"));
	}

	@Test
	void sceneMusicIsPlayedToOnePlayer() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "Ouvinte", 0);
		// With minecraft:musica the call returns false. With dragonminez:musica_teste it succeeds
		// and a MusicaCenaS2C packet addressed to Ouvinte is printed.
		assertFalse(ChampionsMusicaCenaApi.tocarJogador("Ouvinte", "teste_dono", "minecraft:musica", 0, 0, 0, 0, 1, 0, 0, 0, 0));
		String saida = enviado(() -> assertTrue(ChampionsMusicaCenaApi.tocarJogador("Ouvinte", "teste_dono",
			"dragonminez:musica_teste", 0, 0, 0, 0, 1, 0, 0, 0, 0)));
		assertTrue(saida.contains("[packet -> Ouvinte]") && saida.contains("MusicaCenaS2C"), saida);
	}

	@Test
	void settingAnOrbsTpAgainReplacesItsOrbLines() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Orbista", 0);
		// The item goes into the main hand because setHeldOrbTp works on the held stack.
		p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
		assertTrue(ChampionsConsumableApi.setHeldOrbTp("Orbista", "1000"));
		assertTrue(ChampionsConsumableApi.setHeldOrbTp("Orbista", "2000"));
		// Reads the Lore list (NBT tag type 8, strings) under display. The test expects exactly
		// two lore strings after both calls.
		assertEquals(2, p.m_21205_().m_41737_("display").m_128437_("Lore", 8).size());
	}
}
