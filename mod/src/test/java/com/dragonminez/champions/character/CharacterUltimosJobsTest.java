/*
 * Sends the roster to the player and reads the slot cards through ChampionsCharacterClientApi in
 * the same process. After create, slot 1 is active, slot 0 keeps the namekian race and its
 * race.dragonminez label key, and slot 1 shows CREATING_KEY.
 */
package com.dragonminez.champions.character;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dbchampions.core.api.character.CharacterResult;
import com.dbchampions.core.client.character.ChampionsCharacterClientApi;
import com.dbchampions.core.server.character.CharacterRosterService;
import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The core's roster menu asks for the slot cards: the stored character keeps its race, the new slot reads as being created. */
class CharacterUltimosJobsTest {

	@Test
	void theRosterShowsTheStoredCharactersRaceAndTheNewSlotAsBeingCreated() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Cartas", 0);
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		dados.getCharacter().setRace("namekian");
		dados.getStatus().setHasCreatedCharacter(true);
		CharacterRosterService roster = CharacterRosterService.getIfRunning();
		assertEquals(CharacterResult.SUCCESS, roster.create(p, 1, false));

		// Slot 0 was set up as namekian with the created flag before create, so its card shows the
		// stored character rather than the blank new one.
		roster.sendRoster(p, true, null, null);
		assertEquals(1, ChampionsCharacterClientApi.ativo());
		assertEquals("namekian", ChampionsCharacterClientApi.resumo(0).raceKey());
		assertEquals("race.dragonminez.namekian", ChampionsCharacterClientApi.resumo(0).raceLabel());
		assertEquals(CharacterSlotSummaries.CREATING_KEY, ChampionsCharacterClientApi.resumo(1).raceLabel());
		// Switching back returns the player to slot 0, so the test leaves the first character
		// active.
		assertEquals(CharacterResult.SUCCESS, roster.switchTo(p, 0, "test", false));
	}
}
