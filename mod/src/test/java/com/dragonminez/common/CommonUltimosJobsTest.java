/*
 * Checks that the server ignores an appearance sent by the client once the player's character
 * exists. After a recustomize token is granted in the player's wish state, the same request is
 * applied.
 */
package com.dragonminez.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.StatsSyncC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.wishes.ReCustomizeToken;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The packet guards: once the character exists, an appearance sent by the client is refused unless a recustomize wish is open. */
class CommonUltimosJobsTest {

	/**
	 * Builds a StatsData with no owner only to carry a character with the wanted hair colour, then
	 * sends that character in a StatsSyncC2S.
	 */
	private static void pedir(ServerPlayer p, String corDoCabelo) {
		StatsData pedido = new StatsData(null);
		pedido.getCharacter().setHairColor(corDoCabelo);
		Palco.remetente(p);
		NetworkHandler.sendToServer(new StatsSyncC2S(pedido.getCharacter()));
	}

	@Test
	void aCreatedCharactersAppearanceChangesOnlyWithTheRecustomizeWish() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Retoque", 0);
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		dados.getStatus().setHasCreatedCharacter(true);
		String antes = dados.getCharacter().getHairColor();

		pedir(p, "#123456");
		// The first request is refused: the hair colour stays as it was.
		assertEquals(antes, dados.getCharacter().getHairColor());
		// A token granted at the current time lets the identical second request through.
		ReCustomizeToken.grant(dados.getDragonWishState(), false, System.currentTimeMillis());
		pedir(p, "#123456");
		assertEquals("#123456", dados.getCharacter().getHairColor());
	}
}
