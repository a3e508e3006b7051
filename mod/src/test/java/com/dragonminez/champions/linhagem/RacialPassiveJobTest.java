package com.dragonminez.champions.linhagem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.linhagem.api.ChampionsRacialTreeApi;
import com.dragonminez.champions.linhagem.net.LinhagemAcaoC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

/**
 * A human who unlocked the first node of the racial tree (humano.0.0, progressive adaptation) takes less from the next hit
 * of the same kind once a hit gave a charge, with the shipped passive values.
 */
class RacialPassiveJobTest {

	@Test
	void progressiveAdaptationCutsTheNextHit() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		ServerPlayer player = Palco.jogador(server, "Adaptado", 0);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		data.getStatus().setHasCreatedCharacter(true);
		data.getCharacter().setRace("human");
		assertTrue(ChampionsRacialTreeApi.grant(player, "admin:teste", 1));
		LinhagemAcaoC2S.handle(new LinhagemAcaoC2S(LinhagemAcaoC2S.DESBLOQUEAR, (byte) 0),
				() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player));
		assertTrue(ChampionsRacialTreeApi.unlocked(player) != 0L, Palco.falas(player));

		Zombie zombie = EntityType.f_20501_.m_20615_(level);
		zombie.m_6034_(player.m_20185_() + 1.0D, player.m_20186_(), player.m_20189_());
		level.m_7967_(zombie);
		// A charge is given at most once a second, counted from the server's start.
		Palco.ticks(server, 20);
		float before = player.m_21223_();
		player.m_6469_(player.m_269291_().m_269333_(zombie), 4.0F);
		float first = before - player.m_21223_();
		Palco.ticks(server, 12);
		before = player.m_21223_();
		player.m_6469_(player.m_269291_().m_269333_(zombie), 4.0F);
		float second = before - player.m_21223_();
		assertTrue(first > 0.0F && second < first, first + " then " + second);
	}
}
