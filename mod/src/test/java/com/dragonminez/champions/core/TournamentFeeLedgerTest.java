/*
 * Checks the tournament entry fee end to end through chat commands on a launched server. A level-2
 * staff player creates a tournament, sets a fee of 100 and opens it with forcar. A player holding
 * 150 lumens enters and keeps 50. A player with none is refused, is not listed as entered, and
 * receives the taxa_saldo block message. After a top-up of exactly 100 the same command enters him
 * and leaves him at 0.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import org.junit.jupiter.api.Test;

/** A tournament fee is charged through the core's ledger: a funded player pays; an unfunded one cannot until topped up. */
class TournamentFeeLedgerTest {

	/** A player added behind the login's official-build check, with two hundred hours played. */
	static ServerPlayer add(MinecraftServer server, String name, int op) {
		// The UUID comes from the name bytes, so the same name always maps to the same player id.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(p);
		// Only a positive level grants operator rights; 0 leaves an ordinary player.
		if (op > 0) server.getPlayerList().op(profile, op);
		// 200 * 72000 = 14,400,000, which is two hundred hours at 72,000 ticks an hour.
		p.m_8951_().m_6085_(p, Stats.f_12988_.m_12902_(Stats.f_144255_), 200 * 72000);
		return p;
	}

	@Test
	void fundedPlayerPaysTheFeeAndTheUnfundedOnePaysAfterTopUp() {
		MinecraftServer server = Launcher.start("Visitor").server();
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer staff = add(server, "Staff" + run, 2);
		ServerPlayer rich = add(server, "Rich" + run, 0);
		ServerPlayer poor = add(server, "Poor" + run, 0);
		Launcher.runCommand(staff, "/torneio criar tenkaichi_classico +1h Copa " + run);
		// Other tournaments may already exist, so this one is found by the run suffix at the end
		// of its name.
		Torneio t = TorneioServico.torneios().stream().filter(x -> x.nome.endsWith(run)).findFirst().orElseThrow();
		Launcher.runCommand(staff, "/torneio taxa " + t.id + " 100");
		Launcher.runCommand(staff, "/torneio abrir " + t.id + " forcar");
		ChampionsResourceBridgeApi.credit(rich.m_20148_(), "lumens", 150L);

		Launcher.runCommand(rich, "/torneio inscrever " + t.id);
		Launcher.runCommand(poor, "/torneio inscrever " + t.id);
		// 150 - 100 = 50: the fee came off the funded player's balance exactly once.
		assertEquals(50L, ChampionsResourceBridgeApi.balanceOf(rich.m_20148_(), "lumens"));
		assertTrue(t.inscrito(rich.m_20148_()) != null);
		assertEquals(null, t.inscrito(poor.m_20148_()));
		assertTrue(poor.receivedMessages().stream().anyMatch(m -> m.getString().contains("torneio.bloqueio.taxa_saldo")));

		ChampionsResourceBridgeApi.credit(poor.m_20148_(), "lumens", 100L);
		Launcher.runCommand(poor, "/torneio inscrever " + t.id);
		assertTrue(t.inscrito(poor.m_20148_()) != null);
		// 100 - 100 = 0: the topped-up player paid the whole fee and nothing more.
		assertEquals(0L, ChampionsResourceBridgeApi.balanceOf(poor.m_20148_(), "lumens"));
		Launcher.stop(server);
	}
}
