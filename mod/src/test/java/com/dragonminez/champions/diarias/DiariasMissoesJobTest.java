/*
 * Checks that a player's daily missions move with game events and with a day turnover. missao
 * builds a mission whose id and type are the same string, with a target count. The first test
 * replaces the player's missions with three of them. It fires a kill with no player, a kill by the
 * player, a block event and a quest event, then reads each mission's progress. The second test
 * sets the player's day one behind today and sends a TROCAR action to see that the new day gets
 * missions.
 */
package com.dragonminez.champions.diarias;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.diarias.rede.DiariasAcaoC2S;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The day's missions advance from the game's own events: a monster killed, a hit blocked, a saga quest done; a kill by no player counts for none. */
class DiariasMissoesJobTest {

	private static DiariasEstado.Missao missao(String tipo, int alvo) {
		DiariasEstado.Missao m = new DiariasEstado.Missao();
		m.id = tipo;
		m.tipo = tipo;
		m.alvo = alvo;
		return m;
	}

	@Test
	void theGamesEventsAdvanceTheDaysMissions() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "DailyHunter", 0);
		DiariasEstado estado = DiariasServico.estado(p);
		// The state is brought to today first, and then its missions are replaced by three built
		// here, one for each kind of event.
		DiariasCiclo.virada(estado, DiariasServico.hoje());
		estado.missoes = new java.util.ArrayList<>(List.of(missao("abater_mob", 1), missao("bloquear", 1), missao("missao_saga", 2)));

		Zombie solto = EntityType.f_20501_.m_20615_(server.overworld());
		server.overworld().m_7967_(solto);
		// The first zombie is hit through a source taken from the world alone, with no player
		// passed in, so its kill must leave abater_mob at 0.
		solto.m_6469_(server.overworld().m_269111_().m_269341_(), 1000.0F);
		assertEquals(0, estado.missoes.get(0).progresso, "a kill by no player counts for none");

		Zombie zumbi = EntityType.f_20501_.m_20615_(server.overworld());
		server.overworld().m_7967_(zumbi);
		// The second zombie is hit through a source built from the player, and 1000 damage is
		// enough for the kill to count once.
		zumbi.m_6469_(p.m_269291_().m_269075_(p), 1000.0F);
		MinecraftForge.EVENT_BUS.post(new DMZEvent.PlayerBlockEvent(p, zumbi, 4.0F, 0.0F, false, 1.0F));
		// missao_saga has a target of 2, so a single quest event should leave it at 1.
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(p, "saiyan_saga:1", null, List.of()));

		assertEquals(1, estado.missoes.get(0).progresso);
		assertEquals(1, estado.missoes.get(1).progresso);
		assertEquals(1, estado.missoes.get(2).progresso);
	}

	@Test
	void aSwapRightAfterTheTurnoverDrawsTheNewDaysMissions() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "DailySwapper", 0);
		DiariasEstado estado = DiariasServico.estado(p);
		// Setting both diaAtual and maiorDiaVisto to yesterday makes the whole state one day old.
		estado.diaAtual = estado.maiorDiaVisto = DiariasServico.hoje() - 1;
		estado.missoes = new java.util.ArrayList<>(List.of(missao("abater_mob", 1)));

		Palco.remetente(p);
		// TROCAR is sent before any turnover has run. The handler must move diaAtual to today and
		// still leave that day with missions.
		NetworkHandler.sendToServer(new DiariasAcaoC2S(DiariasAcaoC2S.TROCAR, 0, 0));
		assertEquals(DiariasServico.hoje(), estado.diaAtual);
		assertFalse(estado.missoes.isEmpty(), "the new day was left without missions");
	}
}
