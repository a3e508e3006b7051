/*
 * Checks two journey effects on a test server. A training-point gain must mark the tp_recebido
 * hint as seen without any direct hint call. A flight request must attach a world marker to a
 * spawned master_goku entity, and ending the flight must clear it.
 */
package com.dragonminez.champions.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.champions.api.visual.ChampionsWorldMarkerApi;
import java.math.BigInteger;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** The journey: a TP gain shows the tp_recebido hint; the flight master near the player is marked and the mark cleared. */
class TutorialJobsTest {

	@Test
	void aTpGainShowsItsHint() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Aprendiz", 0);
		// Adds 10 training points with a cap of 1,000,000, far above the gain, so the whole gain
		// lands.
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getResources()
				.addTrainingPointsCappedExact(BigInteger.TEN, BigInteger.valueOf(1_000_000));
		// Asking again answers vista only if the gain has already shown and stored this hint.
		assertEquals("vista", ChampionsJornadaApi.dica(player, "tp_recebido", false));
	}

	@Test
	void theFlightMastersMarkerIsShownAndCleared() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer piloto = Palco.jogador(server, "Piloto", 0);
		Entity mestre = EntityType.m_20632_("dragonminez:master_goku").orElseThrow().m_20615_(server.overworld());
		mestre.m_6034_(piloto.m_20185_() + 10, piloto.m_20186_(), piloto.m_20189_());
		server.overworld().m_7967_(mestre);
		// The journey is turned on for the player first, so the flight call has a journey to act
		// on.
		ChampionsJornadaApi.ligar("Piloto");
		assertEquals("ok", ChampionsJornadaApi.voo("Piloto"));
		// The marker stored under MARCADOR for this player must point at the spawned master
		// entity.
		assertEquals(mestre.m_20148_(), ChampionsWorldMarkerApi.getByName("Piloto", JornadaVooServidor.MARCADOR).entityId());
		assertEquals("ok", ChampionsJornadaApi.vooFim("Piloto"));
		// A second end answers nada because the first end already cleared the marker.
		assertEquals("nada", ChampionsJornadaApi.vooFim("Piloto"));
	}
}
