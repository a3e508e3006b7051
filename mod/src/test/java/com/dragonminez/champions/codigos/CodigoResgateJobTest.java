/*
 * Registers a payout callback that records each call as one space-joined line. It then creates a
 * code through ChampionsCodigosApi with a zeni:100 prize and 10 uses. It sends three redeem
 * requests through CodigosRede: the code, the same code again, and an unknown code, waiting a
 * second and running one server tick between them. Exactly one payout must be recorded.
 */
package com.dragonminez.champions.codigos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.codigos.ChampionsCodigosApi;
import com.dragonminez.champions.codigos.rede.CodigosRede;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Redeem codes: a code created through the API is redeemed once from the code screen's message and paid. */
class CodigoResgateJobTest {

	/**
	 * Each test instance gets its own list, filled by the payout callback.
	 */
	private final List<String> pagos = new ArrayList<>();

	@AfterEach
	void desligar() {
		// limpar runs after each test, so the configured callback and codes do not reach other
		// tests.
		ChampionsCodigosApi.limpar();
	}

	@Test
	void aCodeIsRedeemedOncePerPlayerAndUnknownCodesPayNothing() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Resgatador", 0);
		ChampionsCodigosApi.configurar((codigo, tipo, valor, jogador, moeda, mod, recompensaId) -> {
			pagos.add(String.join(" ", codigo, tipo, valor, jogador, moeda, mod, recompensaId));
			return "ok";
		});
		// The nanoTime suffix in base 36 gives each run a new code, so a code redeemed in an
		// earlier run cannot collide.
		String codigo = "TESTE" + Long.toString(System.nanoTime(), 36).toUpperCase();
		String criado = ChampionsCodigosApi.criar(codigo, "premio=zeni:100 usos=10", "teste");
		assertTrue(criado.startsWith("ok:"), criado);
		Palco.remetente(p);
		CodigosRede.pedir(0, codigo);
		for (String tentativa : new String[]{codigo, "NAOEXISTE123"}) {
			Thread.sleep(1000);
			Palco.ticks(server, 1);
			CodigosRede.pedir(0, tentativa);
		}
		Thread.sleep(1000);
		Palco.ticks(server, 1);
		// The repeat of the same code and the unknown code must pay nothing, leaving one entry.
		assertEquals(1, pagos.size(), String.valueOf(pagos));
		// matches() needs the whole line, so the first value the callback receives must be
		// Resgatador, and zeni and 100 must be consecutive fields.
		assertTrue(pagos.get(0).matches("Resgatador .* zeni +100 .*"), String.valueOf(pagos));
	}
}
