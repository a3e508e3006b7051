/*
 * Exercises the strike-chain start notice sent as scene 24 of FightInputC2S with the payload
 * COMECO. Before the notice, CadeiaServico.podeResponder is false at the current combat clock with
 * a 500 window. After it, the same query is true. A fighter whose stun flag is set gets no start,
 * so the query stays false. Each fighter is made the sender through Palco.remetente before any
 * message.
 */
package com.dragonminez.champions.fight.cadeia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Strike chains: the client's strike-start notice (scene 24) opens a start on the server that the following click binds to; a stunned fighter starts none. */
class CadeiaJobsTest {

	/**
	 * The notice payload is packed once by CadeiaCodigo.aviso from OP_COMECO, MOD_NADA and the
	 * literal values shown, and reused by both tests.
	 */
	private static final int COMECO = CadeiaCodigo.aviso(CadeiaCodigo.OP_COMECO, 0, 0, false, CadeiaCodigo.MOD_NADA, 2, false, 0, 5);

	private static ServerPlayer lutador(MinecraftServer server, String nome, boolean atordoado) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		// The stun flag is set from the argument before the fighter becomes the sender, so the
		// notice is judged with it already in place.
		d.getStatus().setStunEffect(atordoado);
		Palco.remetente(p);
		return p;
	}

	@Test
	void aStartNoticeOpensAStartTheClickAnswers() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "CadeiaSoco", false);
		// The false reading before any notice shows that the later true reading is caused by the
		// notice, not by default state.
		assertFalse(CadeiaServico.podeResponder(p, ChampionsCombatClock.nowMs(), 500));
		NetworkHandler.sendToServer(new FightInputC2S(24, COMECO));
		assertTrue(CadeiaServico.podeResponder(p, ChampionsCombatClock.nowMs(), 500));
	}

	@Test
	void aStunnedFighterStartsNoStrike() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "CadeiaTonto", true);
		NetworkHandler.sendToServer(new FightInputC2S(24, COMECO));
		assertFalse(CadeiaServico.podeResponder(p, ChampionsCombatClock.nowMs(), 500));
	}
}
