/*
 * Checks two ways ArmasEstilosJogador gains a style. Setting skill estilo_iai to level 1 adds iai
 * only once ticks have passed, so 41 ticks run before each check, and the player receives the
 * estilo_liberado message key. Posting a QuestCompletedEvent for future_saga:2 with a party list
 * unlocks relampago for both listed players. The same event for future_saga:1 leaves relampago
 * locked.
 */
package com.dragonminez.champions.armas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** Style unlocking: a style's skill learnt to level 1 unlocks it at the next scan; its mapped quest unlocks it for the party too. */
class ArmasDesbloqueioJobTest {

	@Test
	void theStylesSkillUnlocksItAtTheNextScan() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "AprendeIai", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		// Running 41 ticks before the first check shows iai is absent while the skill is unlearnt.
		Palco.ticks(server, 41);
		assertFalse(ArmasEstilosJogador.liberadosIds(p).contains("iai"));
		// Only the skill level changes here; the unlock shows up after the ticks that follow.
		d.getSkills().setSkillLevel("estilo_iai", 1);
		Palco.ticks(server, 41);
		assertTrue(ArmasEstilosJogador.liberadosIds(p).contains("iai"), String.valueOf(ArmasEstilosJogador.liberadosIds(p)));
		assertTrue(Palco.falas(p).contains("message.dragonminez.armas.estilo_liberado"), Palco.falas(p));
	}

	@Test
	void theMappedQuestUnlocksTheStyleForThePartyButAnotherQuestDoesNot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "MissaoRelampago", 0);
		ServerPlayer amigo = Palco.jogador(server, "AmigoRelampago", 0);
		// The event names p as the completing player and lists both p and amigo as the party, with
		// null as the third argument.
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(p, "future_saga:1", null, List.of(p, amigo)));
		assertFalse(ArmasEstilosJogador.liberadosIds(p).contains("relampago"));
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(p, "future_saga:2", null, List.of(p, amigo)));
		assertTrue(ArmasEstilosJogador.liberadosIds(p).contains("relampago"));
		assertTrue(ArmasEstilosJogador.liberadosIds(amigo).contains("relampago"));
	}
}
