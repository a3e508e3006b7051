/*
 * Two quest behaviours are tested on a live server. First, a strip of overworld chunks is filled
 * with a mod biome, and a player is moved through it while BiomeSightings records where the biome
 * was seen: a sighting 100 blocks from an earlier one is not stored, one 400 blocks away is.
 * Second, completing a rite quest event grants the Divine Form only when the rite matches the
 * player's race.
 */
package com.dragonminez.champions.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** Each guidance refresh remembers where a player stood in a mod biome, at positions kept apart; the own-race rite grants the Divine Form. */
class QuestJobsTest {

	/**
	 * The biome that both the chunk filling and the sighting lookups use.
	 */
	private static final String BIOMA = "dragonminez:first_demon_world";

	@Test
	void aModBiomeIsRememberedAtSpacedPositions() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
		ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(BIOMA));
		// The biome is registered on the fly when the running registry lacks it, which needs the
		// cast to MappedRegistry.
		if (biomes.m_203636_(key).isEmpty()) ((MappedRegistry<Biome>) biomes).m_255290_(key, new Biome(0.8F, true));
		Holder<Biome> holder = biomes.m_246971_(key);
		// Chunk x runs from 7900>>4 = 493 to 8500>>4 = 531 on chunk row 8000>>4 = 500, covering
		// blocks x 7888 to 8511 along z 8000.
		for (int cx = 7900 >> 4; cx <= 8500 >> 4; cx++) {
			// Every biome cell in those chunks resolves to the mod biome, whatever its
			// coordinates.
			level.m_6325_(cx, 8000 >> 4).m_183442_((x, y, z, sampler) -> holder, null);
		}
		ServerPlayer scout = Palco.jogador(server, "BiomeScout", 0);

		scout.m_6034_(8000.5D, 70.0D, 8000.5D);
		// 21 ticks are run after each move, and the test relies on a guidance refresh recording
		// the sighting within them.
		Palco.ticks(server, 21);
		// Asked from x 8100, the nearest stored sighting is the first one at x 8000.
		assertEquals(8000, nearest(server, level, 8100).m_123341_());

		// 100 blocks on is too close to the first sighting; 400 blocks on is a new one.
		scout.m_6034_(8100.5D, 70.0D, 8000.5D);
		Palco.ticks(server, 21);
		// The move to x 8100 added no entry, so the answer is still x 8000.
		assertEquals(8000, nearest(server, level, 8100).m_123341_());
		scout.m_6034_(8400.5D, 70.0D, 8000.5D);
		Palco.ticks(server, 21);
		// From x 8400 the new entry at x 8400 is nearer than x 8000, so it proves that a second
		// sighting was stored.
		assertEquals(8400, nearest(server, level, 8400).m_123341_());
	}

	@Test
	void onlyTheOwnRacesRiteGrantsTheDivineForm() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goku = Palco.jogador(server, "RiteSaiyan", 0);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, goku).orElseThrow();
		data.getStatus().setHasCreatedCharacter(true);
		data.getCharacter().setRace("saiyan");

		// The human rite leaves a saiyan without the form.
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(goku, "beerus_rito_human", null, List.of()));
		assertFalse(ChampionsDivinoApi.temFormaDivinaDaRaca(goku));
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(goku, "beerus_rito_saiyan", null, List.of()));
		assertTrue(ChampionsDivinoApi.temFormaDivinaDaRaca(goku));
	}

	/**
	 * Asks for the sighting nearest to (x, 70, 8000) in the given level.
	 */
	private static BlockPos nearest(MinecraftServer server, ServerLevel level, int x) {
		return BiomeSightings.get(server).nearest(level, BIOMA, new BlockPos(x, 70, 8000));
	}
}
