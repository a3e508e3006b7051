/*
 * Drives the ambience commands and the ambience API on one started server, with operators and
 * players added through the stage helper. Themes set for a player, or previewed for him, are
 * checked as the value the server last sent after 40 ticks. The countdown test relies on
 * wall-clock time, and the login test captures System.out to see which packets the host logs. Most
 * tests clear what they set before they end: the personal theme, the countdown, the sign, the
 * preview. Each command returns 1 on success, and a failing check prints the player's messages.
 */
package com.dragonminez.champions.ambiente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.ambiente.api.ChampionsAmbienteApi;

import host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The ambient part: a player's theme chosen and sent, the event countdown, the dawn sign, the Christmas state at login. */
class AmbienteJobsTest {

	@Test
	void aPersonalThemeIsSentAndAnAdminPreviewTakesPrecedence() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmbTemaOp", 2);
		Palco.jogador(server, "AmbTemaAlvo", 0);
		assertEquals(1, Launcher.runCommand(op, "/dmzambiente jogador AmbTemaAlvo natal"), Palco.falas(op));
		// Forty ticks give the server's send step time to push the new theme to the player.
		Palco.ticks(server, 40);
		assertTrue(ChampionsAmbienteApi.ambienteEnviado("AmbTemaAlvo").startsWith("natal"),
			ChampionsAmbienteApi.ambienteEnviado("AmbTemaAlvo"));

		// The theme list is split on commas and whitespace, and the first entry is taken unless it
		// is "natal", in which case the second is taken; for "natal, halloween" that gives
		// halloween, so outro always differs from the personal theme.
		String outro = ChampionsAmbienteApi.temas().split("[,\\s]+")[0].equals("natal")
			? ChampionsAmbienteApi.temas().split("[,\\s]+")[1] : ChampionsAmbienteApi.temas().split("[,\\s]+")[0];
		// An empty reply means the preview was accepted; it must then override the personal theme
		// in what is sent.
		assertEquals("", ChampionsAmbienteApi.previewAmbiente("AmbTemaAlvo", outro, 60));
		Palco.ticks(server, 40);
		assertTrue(ChampionsAmbienteApi.ambienteEnviado("AmbTemaAlvo").startsWith(outro),
			outro + " / " + ChampionsAmbienteApi.ambienteEnviado("AmbTemaAlvo"));
		assertEquals(1, Launcher.runCommand(op, "/dmzambiente jogador AmbTemaAlvo nenhum"), Palco.falas(op));
	}

	@Test
	void theCountdownIsSetAndFiresItsZeroOnce() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmbContaOp", 2);
		assertEquals(1, Launcher.runCommand(op, "/dmzambiente contador ligar"), Palco.falas(op));
		assertEquals(1, Launcher.runCommand(op, "/dmzambiente contador em 5"), Palco.falas(op));
		// Right after being set, the remaining seconds fall in (0, 5].
		assertTrue(ChampionsAmbienteApi.contadorSegundos() > 0 && ChampionsAmbienteApi.contadorSegundos() <= 5,
			"" + ChampionsAmbienteApi.contadorSegundos());
		Palco.ticks(server, 2);
		// Two ticks right after setting leave the five seconds unspent, so the zero has not fired.
		assertFalse(ChampionsAmbienteApi.zeroJaDisparou());
		// The shortest countdown the command takes is five seconds.
		Thread.sleep(5200L);
		// 5200 ms passes the five seconds by 200 ms, and the ticks that follow let the zero fire.
		Palco.ticks(server, 2);
		assertTrue(ChampionsAmbienteApi.zeroJaDisparou());
		assertEquals(1, Launcher.runCommand(op, "/dmzambiente contador desligar"), Palco.falas(op));
	}

	@Test
	void theDawnSignIsSwitchedAndResized() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmbPlacaOp", 2);
		assertEquals(1, Launcher.runCommand(op, "/amanheceradm placa ligar"), Palco.falas(op));
		assertEquals(1, Launcher.runCommand(op, "/amanheceradm placa tamanho 2"), Palco.falas(op));
		Launcher.runCommand(op, "/amanheceradm placa status");
		// A size of 2 is shown in the status as "escala 2.00".
		assertTrue(Palco.ultima(op).contains("LIGADA") && Palco.ultima(op).contains("escala 2.00"), Palco.ultima(op));
		assertEquals(1, Launcher.runCommand(op, "/amanheceradm placa desligar"), Palco.falas(op));
		Launcher.runCommand(op, "/amanheceradm placa status");
		assertTrue(Palco.ultima(op).contains("DESLIGADA"), Palco.ultima(op));
		Launcher.runCommand(op, "/amanheceradm placa padrao");
	}

	@Test
	void aLoginGetsTheChristmasEnvironment() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "AmbNatal", 0);
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Packets the host sends are logged to System.out, so stdout is swapped for a buffer
		// during the login event and restored in finally even if the post throws.
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		} finally {
			System.setOut(antes);
		}
		String enviado = saida.toString(StandardCharsets.UTF_8);
		// Each logged line reads "[packet -> player] channel PacketClass", so this finds the
		// Christmas packet sent to this player on dragonminez:main.
		assertTrue(enviado.contains("[packet -> AmbNatal] dragonminez:main AmbienteNatalS2C"), enviado);
	}

	@Test
	void theSpaceSkyIsPreviewedWithTheEarthWhereTheAdminLooks() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmbEspacoOp", 2);
		assertEquals(1, Launcher.runCommand(op, "/dmzambiente espaco terra 4"), Palco.falas(op));
		Palco.ticks(server, 40);
		assertTrue(ChampionsAmbienteApi.ambienteEnviado("AmbEspacoOp").startsWith("espaco"),
			ChampionsAmbienteApi.ambienteEnviado("AmbEspacoOp"));
		// The space preview must still have over 100000 ms left right after the 40 ticks.
		assertTrue(ChampionsAmbienteApi.previewRestanteMs("AmbEspacoOp") > 100_000L);
		// Reads the style part of the last reply, where the suggested region flag command is
		// stored.
		String sugestao = String.valueOf(op.receivedMessages().get(op.receivedMessages().size() - 1).m_7383_().m_131182_());
		assertTrue(sugestao.contains("/rg flag <região> dmz-ambience espaco"), sugestao);
		// An empty theme with a length of 0 ends the admin's preview.
		ChampionsAmbienteApi.previewAmbiente("AmbEspacoOp", "", 0);
	}
}
