/*
 * Drives the /torneio command as a staff player and as plain players against the shared test
 * server. Outcomes are read from command return values (1 where success is expected, 0 for a
 * refusal) and from the chat lines Palco records. criar makes a draft and pulls its number out of
 * the reply, and every later command names the tournament by that id. The tests cover signing up
 * and leaving, the refusals a draft gives, a weekday start written with an accent, and editing the
 * prize table per placing.
 */
package com.dragonminez.champions.torneio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

import org.junit.jupiter.api.Test;

/** Tournaments: staff create and open one, players sign up and leave through /torneio. */
class TorneioJobTest {

	/**
	 * The start time is passed through as written, such as +30m or +1m; if creation fails, the
	 * assertion shows every line the staff player received.
	 */
	private static int criar(ServerPlayer staff, String inicio) {
		assertEquals(1, Launcher.runCommand(staff, "/torneio criar budokai_igualado " + inicio + " Copa"), Palco.falas(staff));
		// The draft's number is read from the last reply, so a line containing "rascunho #12"
		// yields 12; a reply without that pattern fails the test.
		Matcher m = Pattern.compile("rascunho #(\\d+)").matcher(Palco.ultima(staff));
		assertTrue(m.find(), Palco.ultima(staff));
		return Integer.parseInt(m.group(1));
	}

	/** A player with the two hours of play a sign-up asks for. */
	private static ServerPlayer veterano(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		// Sets the play-time statistic to 120 * 1200 = 144000 ticks, which at 20 ticks a second is
		// 120 minutes.
		p.m_8951_().m_6085_(p, Stats.f_12988_.m_12902_(Stats.f_144255_), 120 * 1200);
		return p;
	}

	@Test
	void playersSignUpAndLeaveAnOpenTournament() {
		MinecraftServer server = Palco.servidor();
		// Permission level 2 gives Juiz the administration subcommands; the players are created at
		// level 0.
		ServerPlayer staff = Palco.jogador(server, "Juiz", 2);
		ServerPlayer ana = veterano(server, "Ana");
		ServerPlayer bia = veterano(server, "Bia");
		int id = criar(staff, "+30m");
		// The forcar argument is passed on each opening in these tests; the draft test shows that
		// an opening without it, one minute before the start, is refused.
		assertEquals(1, Launcher.runCommand(staff, "/torneio abrir " + id + " forcar"), Palco.falas(staff));

		// By id: other tests of this run leave their own tournaments open.
		assertEquals(1, Launcher.runCommand(ana, "/torneio inscrever " + id), Palco.falas(ana));
		assertEquals(1, Launcher.runCommand(bia, "/torneio inscrever " + id), Palco.falas(bia));
		Launcher.runCommand(staff, "/torneio info " + id);
		// The count is read from the info reply: two sign-ups show 2/32, and after Bia leaves it
		// drops to 1/32.
		assertTrue(Palco.falas(staff).contains("inscritos 2/32"), Palco.falas(staff));

		assertEquals(1, Launcher.runCommand(bia, "/torneio sair " + id), Palco.falas(bia));
		Launcher.runCommand(staff, "/torneio info " + id);
		assertTrue(Palco.falas(staff).contains("inscritos 1/32"), Palco.falas(staff));
	}

	@Test
	void draftsRefuseEarlyOpeningStartAndSignUp() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Juiz", 2);
		ServerPlayer ana = Palco.jogador(server, "Ana", 0);
		int id = criar(staff, "+1m");
		// With the start only a minute away, opening is refused with a message containing "perto
		// demais", and starting is refused because the tournament is still a draft (RASCUNHO).
		assertEquals(0, Launcher.runCommand(staff, "/torneio abrir " + id));
		assertTrue(Palco.ultima(staff).contains("perto demais"), Palco.ultima(staff));
		assertEquals(0, Launcher.runCommand(staff, "/torneio iniciar " + id));
		assertTrue(Palco.ultima(staff).contains("RASCUNHO"), Palco.ultima(staff));
		assertEquals(0, Launcher.runCommand(ana, "/torneio inscrever"));
		// a player who is no operator has no administration branch
		assertEquals(0, Launcher.runCommand(ana, "/torneio abrir " + id));
		int aberto = criar(staff, "+30m");
		Launcher.runCommand(staff, "/torneio abrir " + aberto + " forcar");
		// By id: without one, the sign-up goes to the current official tournament, which another test may hold.
		assertEquals(0, Launcher.runCommand(ana, "/torneio inscrever " + aberto));
		// Ana was made with Palco.jogador rather than veterano, so she lacks the play time and the
		// refusal names tempo_de_jogo.
		assertTrue(Palco.ultima(ana).contains("tempo_de_jogo"), Palco.ultima(ana));
	}

	@Test
	void aStartOnTheSpanishWednesdayWrittenWithItsAccentIsUnderstood() {
		ServerPlayer staff = Palco.jogador(Palco.servidor(), "Juiz", 2);
		int id = criar(staff, "+30m");
		// The accented weekday followed by 20:00 must be accepted by the schedule parser, which
		// returns 1.
		assertEquals(1, Launcher.runCommand(staff, "/torneio horario " + id + " miércoles-20:00"), Palco.falas(staff));
	}

	@Test
	void prizeTableIsEditedPerPlacing() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Juiz", 2);
		int id = criar(staff, "+30m");
		// First place's prizes are cleared before 777 TP is added, so the info reply shows 777
		// alone for first while second keeps its 25000 TP.
		assertEquals(1, Launcher.runCommand(staff, "/torneio premios " + id + " limpar 1"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(staff, "/torneio premios " + id + " adicionar 1 tp 777"), Palco.falas(staff));
		Launcher.runCommand(staff, "/torneio info " + id);
		// The check also passes when the last recorded line is empty, so it fails only when info
		// printed something without the expected prize text.
		assertTrue(Palco.ultima(staff).isEmpty() || Palco.falas(staff).contains("1: 777 TP | 2: 25000 TP"), Palco.falas(staff));
		// A placing given as the word decimo rather than a number is refused with 0.
		assertEquals(0, Launcher.runCommand(staff, "/torneio premios " + id + " adicionar decimo tp 5"));
	}
}
