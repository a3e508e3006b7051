/*
 * Covers doubles invitations and the community-tournament staff commands. In the first test staff
 * create and force-open a duplas_z tournament. Goten invites Trunks, who sees the invite and
 * accepts, and each side gets a confirmation key naming the other. In the second test staff create
 * one community test tournament, find its id in the list, cancel it, and see zero of three active.
 * A level-0 player's list call returns 0.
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

/** Pairs form in a doubles tournament; staff create, list and cancel community tournaments. */
class TorneioDuplaComunidadeJobTest {

	/**
	 * Makes a level-0 player and sets one stat to 120 * 1200 = 144,000 before returning him.
	 */
	private static ServerPlayer veterano(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_8951_().m_6085_(p, Stats.f_12988_.m_12902_(Stats.f_144255_), 120 * 1200);
		return p;
	}

	@Test
	void aPlayerInvitesAPartnerWhoAccepts() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Arbitro", 2);
		ServerPlayer goten = veterano(server, "Goten");
		ServerPlayer trunks = veterano(server, "Trunks");
		assertEquals(1, Launcher.runCommand(staff, "/torneio criar duplas_z +30m Duplas"), Palco.falas(staff));
		// The draft id is the digits after "rascunho #" in the reply to criar.
		Matcher m = Pattern.compile("rascunho #(\\d+)").matcher(Palco.ultima(staff));
		assertTrue(m.find(), Palco.ultima(staff));
		String id = m.group(1);
		assertEquals(1, Launcher.runCommand(staff, "/torneio abrir " + id + " forcar"), Palco.falas(staff));

		assertEquals(1, Launcher.runCommand(goten, "/torneio dupla convidar Trunks " + id), Palco.falas(goten));
		// The invite reaches Trunks as his last message, with the inviter's name after the key.
		assertTrue(Palco.ultima(trunks).contains("aviso.convite Goten"), Palco.falas(trunks));
		assertEquals(1, Launcher.runCommand(trunks, "/torneio dupla aceitar " + id), Palco.falas(trunks));
		assertTrue(Palco.ultima(trunks).contains("ok.dupla_formada Goten"), Palco.falas(trunks));
		assertTrue(Palco.ultima(goten).contains("aviso.dupla_aceitou Trunks"), Palco.falas(goten));
	}

	@Test
	void staffCreateListAndCancelCommunityTournaments() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Moderador", 2);
		assertEquals(1, Launcher.runCommand(staff, "/torneio comunidade teste 1"));
		assertTrue(Palco.ultima(staff).contains("1 torneio(s) de teste da comunidade criado(s)"), Palco.falas(staff));
		Launcher.runCommand(staff, "/torneio comunidade lista");
		// The pattern pins the generated title, host name and INSCRICOES state, and captures the
		// id used to cancel.
		Matcher m = Pattern.compile("#(\\d+) «Teste da comunidade 1» de Anfitriao1 · INSCRICOES").matcher(Palco.falas(staff));
		assertTrue(m.find(), Palco.falas(staff));

		assertEquals(1, Launcher.runCommand(staff, "/torneio comunidade cancelar " + m.group(1) + " teste"), Palco.falas(staff));
		Launcher.runCommand(staff, "/torneio comunidade lista");
		// Only the last message is checked, and it must carry the active count after the cancel.
		assertTrue(Palco.ultima(staff).contains("ativos: 0/3"), Palco.falas(staff));
		// the staff powers are not a player's
		assertEquals(0, Launcher.runCommand(Palco.jogador(server, "Novato", 0), "/torneio comunidade lista"));
	}
}
