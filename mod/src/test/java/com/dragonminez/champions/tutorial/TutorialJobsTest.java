package com.dragonminez.champions.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.math.BigInteger;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Gameplay facts of the journey: a TP gain shows the tp_recebido hint, once. */
class TutorialJobsTest {

	@Test
	void aTpGainShowsItsHint() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Aprendiz", 0);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getResources()
				.addTrainingPointsCappedExact(BigInteger.TEN, BigInteger.valueOf(1_000_000));
		assertEquals("vista", ChampionsJornadaApi.dica(player, "tp_recebido", false));
	}
}
