/*
 * Checks the daily claim message sent from a player's client. Goku sends RESGATAR claims before
 * and after a pay callback is installed through ChampionsDailyApi.configure, and the callback
 * records each payment in pagos. The staff state command shows Goku's streak. The AfterEach clear
 * removes the callback so it does not reach other tests.
 */
package com.dragonminez.champions.diarias;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.diarias.ChampionsDailyApi;
import com.dragonminez.champions.diarias.rede.DiariasAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The daily track's claim message: refused while the host pays nothing, and paid once a day. */
class DiariasJobTest {

	/**
	 * Each payment adds one entry of the player's name and group, so the list's size is the number
	 * of payments made.
	 */
	private final List<String> pagos = new ArrayList<>();

	private void ligarPagamento() {
		ChampionsDailyApi.configure(new ChampionsDailyApi.Callback() {
			public Object item(String id) {
				return null;
			}

			public String pagar(String jogador, String casa, String grupo, String valor) {
				pagos.add(jogador + " " + grupo);
				return "ok";
			}
		});
	}

	@AfterEach
	void desligar() {
		ChampionsDailyApi.clear();
	}

	private static String estado(ServerPlayer staff, String nome) {
		Launcher.runCommand(staff, "/dmzdiarias estado " + nome);
		return Palco.falas(staff);
	}

	@Test
	void claimsAreRefusedWithoutPaymentAndTwiceADay() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		ServerPlayer goku = Palco.jogador(server, "Goku", 0);
		Palco.remetente(goku);
		NetworkHandler.sendToServer(new DiariasAcaoC2S(DiariasAcaoC2S.RESGATAR, 1, 0));
		// The first claim went out with no callback set. Then jogador is called for Goku with
		// dar-dia, and the test waits 350 ms before the next claim.
		ChampionsDailyApi.jogador("Goku", "dar-dia", "", "teste");
		Thread.sleep(350);
		NetworkHandler.sendToServer(new DiariasAcaoC2S(DiariasAcaoC2S.RESGATAR, 1, 0));
		// While no callback is set, the claims pay nothing and the streak stays at 0.
		assertTrue(estado(staff, "Goku").contains("sequência §e0"), Palco.falas(staff));
		ligarPagamento();
		Thread.sleep(350);
		// With the callback set, claims 2 and 3 go out 350 ms apart, yet exactly one payment is
		// recorded.
		NetworkHandler.sendToServer(new DiariasAcaoC2S(DiariasAcaoC2S.RESGATAR, 2, 0));
		Thread.sleep(350);
		NetworkHandler.sendToServer(new DiariasAcaoC2S(DiariasAcaoC2S.RESGATAR, 3, 0));
		assertEquals(1, pagos.size(), String.valueOf(pagos));
	}
}
