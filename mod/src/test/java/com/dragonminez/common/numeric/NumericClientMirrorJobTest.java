/*
 * Starts a launcher that hosts a client, connects a server player to it, and in exact mode hits
 * that player with a saga entity as the source, then ticks the client once. The client's numeric
 * display view for the local player must then hold the same current health as the server's exact
 * value, and the exact-health client state must report authoritative health. The host is stopped
 * in finally whether or not the mode switch or the assertions fail.
 */
package com.dragonminez.common.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.client.ChampionsExactHealthClientState;
import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The client's mirrors: in the EXACT mode the exact health and numbers a hit leaves reach the player's client. */
class NumericClientMirrorJobTest {

	@Test
	void aHitsExactHealthAndNumbersAreMirroredOnThePlayersClient() throws Exception {
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		ServerPlayer p = Palco.jogador(server, "EspelhoExato", 0);
		// The client is connected before the hit, so what the server sends about it has a
		// receiver.
		Launcher.connectClient(p);
		try {
			ModoNumerico.com("exact", () -> {
				DBSagasEntity z = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
				z.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
				server.overworld().m_7967_(z);
				// f_19802_ is set to 0 before the hit, as other tests in this package do before
				// each hit.
				p.f_19802_ = 0;
				p.m_6469_(p.m_269291_().m_269333_(z), 5.0F);
				// One client tick is all the test gives the client to process what the server sent
				// before the views are read.
				Launcher.clientTick();
				LocalPlayer eu = Minecraft.m_91087_().f_91074_;
				ChampionsNumericDisplayClientState.View vista = ChampionsNumericDisplayClientState.get(eu);
				assertNotNull(vista);
				// compareTo ignores scale, so the mirrored value must match the server's exact
				// health in value only.
				assertEquals(0, ChampionsExactHealthService.current(p).compareTo(vista.currentHealth()));
				assertTrue(ChampionsExactHealthClientState.hasAuthoritativeHealth(eu));
				z.m_146870_();
			});
		} finally {
			host.stop();
		}
	}
}
