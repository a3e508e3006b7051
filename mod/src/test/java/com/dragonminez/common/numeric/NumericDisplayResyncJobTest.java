/*
 * Sends a resync request for a spawned saga entity and looks in captured standard output for the
 * state packet sent back to the player. In legacy mode no reply appears; after 41 ticks and in
 * exact mode, the first request gets the reply and an immediate second one does not. The entity is
 * removed after the mode is restored.
 */
package com.dragonminez.common.numeric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.network.ChampionsNumericDisplayResyncRequestC2S;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The client's numeric display resync: in the EXACT mode the entity's numbers come back, at most once per 40 ticks; LEGACY has none. */
class NumericDisplayResyncJobTest {

	@Test
	void aResyncRequestIsAnsweredInExactModeAndRateLimited() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "NumResync", 0);
		Palco.remetente(p);
		// The line the channel prints when the state packet goes to NumResync; checks match it as
		// a substring of the captured output.
		String resposta = "[packet -> NumResync] dragonminez:main ChampionsNumericDisplayStateS2C";
		DBSagasEntity z = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
		z.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
		server.overworld().m_7967_(z);
		// The request carries the entity's numeric id, its UUID and 0L, and the same request
		// object is sent three times.
		ChampionsNumericDisplayResyncRequestC2S pedido = new ChampionsNumericDisplayResyncRequestC2S(z.m_19879_(), z.m_20148_(), 0L);
		// Sent before the mode switch, so this is the legacy case, which must print no reply.
		assertFalse(ModoNumerico.enviado(() -> NetworkHandler.sendToServer(pedido)).contains(resposta));
		// Waits 41 ticks, one more than the 40-tick limit, so any limit window opened by the
		// legacy request has passed before the exact ones.
		Palco.ticks(server, 41);
		ModoNumerico.com("exact", () -> {
			String primeira = ModoNumerico.enviado(() -> NetworkHandler.sendToServer(pedido));
			assertTrue(primeira.contains(resposta), primeira);
			// Sent right after the first with no ticks in between, so it falls inside the limit
			// and must get no reply.
			assertFalse(ModoNumerico.enviado(() -> NetworkHandler.sendToServer(pedido)).contains(resposta));
		});
		z.m_146870_();
	}
}
