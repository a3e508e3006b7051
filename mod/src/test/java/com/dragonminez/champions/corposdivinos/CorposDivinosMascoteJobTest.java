package com.dragonminez.champions.corposdivinos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Kaio's pets: Bubbles takes no hit from a player, never despawns, and runs from a player who comes close. */
class CorposDivinosMascoteJobTest {

	@Test
	void bubblesIsPeacefulPersistentAndFleesPlayers() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer visita = Palco.jogador(server, "VisitaDoKaio", 0);
		MascoteKaioEntity bubbles = CorposDivinosEntidades.BUBBLES.m_20615_(server.overworld());
		bubbles.m_6027_(visita.m_20185_() + 2, visita.m_20186_(), visita.m_20189_());
		server.overworld().m_7967_(bubbles);
		assertTrue(bubbles.bubbles());

		float vida = bubbles.m_21223_();
		assertFalse(bubbles.m_6469_(bubbles.m_269291_().m_269075_(visita), 5F));
		assertEquals(vida, bubbles.m_21223_());
		assertFalse(bubbles.m_6785_(1.0E6D));

		// Bubbles reacts within 6 blocks and runs 6 blocks away, past that reach, before any stroll can bring it back.
		Palco.ticks(server, 20);
		assertTrue(bubbles.m_20280_(visita) > 6 * 6, "Bubbles did not run from the player");
	}
}
