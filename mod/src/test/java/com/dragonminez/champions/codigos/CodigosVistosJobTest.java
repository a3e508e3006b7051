package com.dragonminez.champions.codigos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.codigos.ChampionsCodigosApi;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The codes' activity tracking: a player is unknown (-1) until his login is seen, then has no absence yet (0 days). */
class CodigosVistosJobTest {

	@Test
	void aLoginIsSeenWithNoAbsenceYet() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "CodigosVisto", 0);
		assertEquals(-1.0, ChampionsCodigosApi.diasAusente("CodigosVisto"));
		// The login meets the official build check, which turns him away; he is added back behind it, as tests begin.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		server.getPlayerList().addPlayer(p);
		assertEquals(0.0, ChampionsCodigosApi.diasAusente("CodigosVisto"));
	}
}
