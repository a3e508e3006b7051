package com.dragonminez.champions.caminho;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.CaminhoApi;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The path kits: the state of a player with no path, and a kit technique gated by the path step; the Zeni bridge's charges. */
class CaminhoJobsTest {

	@Test
	void kitStateNamesNoPathAndATechniqueIsLockedWithoutIt() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "KitSemCaminho", 2);

		assertEquals(1, Launcher.runCommand(op, "/caminhokit estado"));
		assertEquals("caminho.kits.estado.caminho null ok", Palco.ultima(op));
		assertEquals(0, Launcher.runCommand(op, "/caminhokit usar hakai_menor"));
		assertTrue(Palco.falas(op).contains("caminho.kits.bloqueado"), Palco.falas(op));
	}

	@Test
	void theZeniBridgeChargesThroughTheCoresLedgerAndRefusesWhatIsNotThere() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "ZeniTroca", 0);

		assertFalse(CaminhoApi.cobrarZeni(player, 50));
		ChampionsResourceBridgeApi.credit(player.m_20148_(), "vault_currency", 80L);
		assertTrue(CaminhoApi.cobrarZeni(player, 50));
		assertEquals(30L, ChampionsResourceBridgeApi.balanceOf(player.m_20148_(), "vault_currency"));
	}
}
