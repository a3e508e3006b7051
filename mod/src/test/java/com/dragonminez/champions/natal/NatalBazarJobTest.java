/*
 * Credits a player with shards through a staff command and checks his bazaar listing. He then buys
 * a title, sees the lower balance and the owned mark, and is refused a second title he can no
 * longer pay for. A staff removal with a non-numeric amount is rejected.
 */
package com.dragonminez.champions.natal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Staff credits a player's shards (/natalevento dar); the player browses the bazaar and buys with them. */
class NatalBazarJobTest {

	@Test
	void staffGivesShardsAndThePlayerBuysInTheBazaar() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "NatalBazar", 0);
		ServerPlayer op = Palco.jogador(server, "NatalBazarOp", 2);
		// Credits 1040 shards; the reply ends with the new total, "(agora 1040)".
		assertEquals(1, Launcher.runCommand(op, "/natalevento dar NatalBazar lascas 1040"));
		assertTrue(Palco.ultima(op).endsWith("(agora 1040)"), Palco.ultima(op));
		assertEquals(1, Launcher.runCommand(p, "/natal bazar"));
		assertTrue(Palco.falas(p).contains("· Lascas 1040 · Cristais 0"), Palco.falas(p));
		// The title costs 1000 shards, so the 1040 credited are enough to buy it.
		assertTrue(Palco.falas(p).contains(" · titulo_viajante_boreal — 1000 lascas"), Palco.falas(p));

		assertEquals(1, Launcher.runCommand(p, "/natal bazar comprar titulo_viajante_boreal"));
		assertEquals("Comprado: titulo_viajante_boreal", Palco.ultima(p));
		Launcher.runCommand(p, "/natal bazar");
		// 1040 − 1000 leaves 40 shards, and the crystals stay at 0.
		assertTrue(Palco.falas(p).contains("· Lascas 40 · Cristais 0"), Palco.falas(p));
		// The check mark replaces the price for a title already owned.
		assertTrue(Palco.falas(p).contains(" ✔ titulo_viajante_boreal"), Palco.falas(p));
		// 40 shards left: a 1500-shard title is refused.
		assertEquals(0, Launcher.runCommand(p, "/natal bazar comprar titulo_guardiao_estrela"));
		assertEquals("Não comprou: saldo", Palco.ultima(p));
		// "nada" is not a quantity, so the command returns 0 with the invalid-argument message.
		assertEquals(0, Launcher.runCommand(op, "/natalevento tirar NatalBazar lascas nada"));
		assertEquals("jogador/recurso/quantidade inválido", Palco.ultima(op));
	}
}
