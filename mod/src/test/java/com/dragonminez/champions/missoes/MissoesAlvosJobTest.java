/*
 * Launches a client and server and gives the connected player a quest that is both accepted and
 * tracked. A zombie is then spawned next to him, tagged in its persistent data with the quest key
 * and the owner's UUID. After server and client ticks, MissoesEstado on the client must list the
 * zombie's entity id as that quest's target. Once the zombie is removed, the list must be empty.
 */
package com.dragonminez.champions.missoes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.missoes.cliente.MissoesEstado;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** A mission mob that joins the world is sent to its owner's client as a target of the tracked quest, and dropped when it goes. */
class MissoesAlvosJobTest {

	private static final String MISSAO = "saiyan_saga:1";

	@Test
	void theTrackedQuestsMobReachesTheClientAsItsTarget() {
		Launcher host = Launcher.startClient("Visitor");
		try {
			MinecraftServer server = host.server();
			ServerPlayer dono = Palco.jogador(server, "AlvosDono", 0);
			Launcher.connectClient(dono);
			PlayerQuestData missoes = StatsProvider.get(StatsCapability.INSTANCE, dono).orElseThrow().getPlayerQuestData();
			missoes.acceptQuest(MISSAO);
			missoes.setTrackedQuestId(MISSAO);
			Zombie alvo = new Zombie(server.overworld());
			alvo.m_6027_(dono.m_20185_() + 2, dono.m_20186_(), dono.m_20189_());
			// These two tags tie the mob to the quest and to its owner.
			alvo.getPersistentData().m_128359_("dmz_quest_key", MISSAO);
			alvo.getPersistentData().m_128359_("dmz_quest_owner", dono.m_20148_().toString());
			server.overworld().m_7967_(alvo);

			// Twenty server ticks run, then one client tick handles what was sent.
			Palco.ticks(server, 20);
			Launcher.clientTick();
			assertArrayEquals(new int[] {alvo.m_19879_()}, MissoesEstado.alvos(MISSAO));

			// After the same ticks, the removed mob must be gone from the client's list.
			alvo.m_146870_();
			Palco.ticks(server, 20);
			Launcher.clientTick();
			assertArrayEquals(new int[0], MissoesEstado.alvos(MISSAO));
		} finally {
			host.stop();
		}
	}
}
