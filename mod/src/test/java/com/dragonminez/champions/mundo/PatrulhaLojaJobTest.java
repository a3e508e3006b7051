/*
 * Buys a shop item that is added to the patrol config for this test only and whose item id names
 * no existing item. A recording economy callback checks that the 10 fragments debited are credited
 * back.
 */
package com.dragonminez.champions.mundo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.mundo.ChampionsPatrulhaApi;
import com.dragonminez.champions.mundo.patrulha.PatrulhaConfig;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Patrol shop: a paid item that cannot be handed over gives the fragments back. */
class PatrulhaLojaJobTest {

	@Test
	void aPaidItemThatIsNotDeliveredIsRefunded() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer adm = Palco.jogador(server, "PatrulhaLojaAdm", 2);
		Palco.jogador(server, "PatrulhaComprador", 0);
		List<String> movimentos = new ArrayList<>();
		PatrulhaConfig.Item item = new PatrulhaConfig.Item();
		item.id = "teste_sumido";
		item.item = "dragonminez:item_que_nao_existe";
		item.preco = 10;
		PatrulhaConfig.get().loja.add(item);
		ChampionsPatrulhaApi.configure(new ChampionsPatrulhaApi.Callback() {
			public String saldo(String nome, String moeda) { return "100"; }
			public String creditar(String nome, String moeda, int qtd, String motivo) { movimentos.add("+" + qtd); return "ok"; }
			public String debitar(String nome, String moeda, int qtd, String motivo) { movimentos.add("-" + qtd); return "ok"; }
		});
		try {
			// The purchase command still returns 1 here; the refund shows only in the recorded
			// movements.
			assertEquals(1, Launcher.runCommand(adm, "/admmundo patrulha comprar PatrulhaComprador teste_sumido"), Palco.falas(adm));
			assertEquals(List.of("-10", "+10"), movimentos);
		} finally {
			// Both the callback and the added item are removed in finally, even when an assertion
			// fails.
			ChampionsPatrulhaApi.clear();
			PatrulhaConfig.get().loja.remove(item);
		}
	}
}
