/*
 * Creates a clan through ClanService, invites a member and has him join by tag, then signs both up
 * for a tournament created by staff commands. The check is that both entries record the same clan
 * tag and the same clan, so sign-up reads the clan held by the core.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.server.clan.ClanService;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A clan founded and joined through the core is the clan the tournament records at sign-up. */
class ClanThroughCoreTest {

	@Test
	void clanMadeThroughTheCoreIsSeenByTheTournamentSignUp() {
		MinecraftServer server = Launcher.start("Visitor").server();
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer staff = TournamentFeeLedgerTest.add(server, "Staff" + run, 2);
		ServerPlayer leader = TournamentFeeLedgerTest.add(server, "Lead" + run, 0);
		ServerPlayer member = TournamentFeeLedgerTest.add(server, "Memb" + run, 0);
		String tag = "T" + run.substring(run.length() - 4);
		assertNotNull(ClanService.INSTANCE.create(leader.m_20148_(), tag, "Clan of " + run));
		ClanService.INSTANCE.invite(leader.m_20148_(), member.m_20148_());
		// join is called after the invite and given the tag, and true means the member belongs to
		// the clan before sign-up.
		assertTrue(ClanService.INSTANCE.join(member.m_20148_(), tag));

		Launcher.runCommand(staff, "/torneio criar tenkaichi_classico +1h Copa " + run);
		// The tournament is found by a name ending in run, because the list may also hold
		// tournaments created by other tests on the same server.
		Torneio t = TorneioServico.torneios().stream().filter(x -> x.nome.endsWith(run)).findFirst().orElseThrow();
		Launcher.runCommand(staff, "/torneio abrir " + t.id + " forcar");
		Launcher.runCommand(leader, "/torneio inscrever " + t.id);
		Launcher.runCommand(member, "/torneio inscrever " + t.id);

		assertEquals(tag, t.inscrito(leader.m_20148_()).claTag);
		assertEquals(tag, t.inscrito(member.m_20148_()).claTag);
		assertEquals(t.inscrito(leader.m_20148_()).cla, t.inscrito(member.m_20148_()).cla);
		Launcher.stop(server);
	}
}
