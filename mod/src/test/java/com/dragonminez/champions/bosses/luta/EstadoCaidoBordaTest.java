/*
 * Checks that a downed player whose extension hands in its own settings comes back up with that
 * extension's border health once he is moved away from where he fell; the finally block clears the
 * downed state even if an assertion fails.
 */
package com.dragonminez.champions.bosses.luta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The downed state's own settings, as an extension (an invasion room, a show) hands them in. */
class EstadoCaidoBordaTest {

	@Test
	void aDownedPlayerMovedPastTheBorderGetsTheExtensionsBorderHealth() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "CaidoBorda", 0);
		CaidoRegras.Ajustes proprios = new CaidoRegras.Ajustes();
		proprios.vidaBorda = 0.8;
		// The extension returns proprios whatever default it is handed, so vidaBorda 0.8 is the
		// value in force for this fall.
		ExtensaoCaido ext = new ExtensaoCaido() {
			@Override
			public void aoTerminar(ServerPlayer caido) {
			}

			@Override
			public CaidoRegras.Ajustes ajustes(CaidoRegras.Ajustes padrao) {
				return proprios;
			}
		};
		try {
			assertTrue(EstadoCaido.cair(p, ext, 60_000L), "the player did not fall");
			// More than 64 blocks from where he fell lets the fall go.
			p.m_8999_(server.overworld(), p.m_20185_() + 100.0, p.m_20186_(), p.m_20189_(), 0f, 0f);
			// Polls against a three-second wall-clock deadline, one server tick per 100 ms,
			// because the release is only seen on ticks; the assertion after the loop catches a
			// timeout.
			for (long fim = System.currentTimeMillis() + 3000; EstadoCaido.caido(p) && System.currentTimeMillis() < fim; ) {
				Thread.sleep(100);
				Palco.ticks(server, 1);
			}
			assertFalse(EstadoCaido.caido(p), "the fall was not let go");
			// vidaBorda 0.8 means 80% of max health, so a max of 20 gives 16, within 0.01.
			assertEquals(p.m_21233_() * 0.8F, p.m_21223_(), 0.01F);
		} finally {
			EstadoCaido.limpar(p);
		}
	}
}
