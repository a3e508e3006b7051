/*
 * Checks, through the same network message the combat input sends, that a grab attempt seizes its
 * target only when the sender has the combatgrab skill. The helper lutador builds a fighter with a
 * created character and refilled resources, and agarrar sets the grabber as the message sender
 * through Palco and then sends a GRAB_ATTEMPT carrying the target's id. The unskilled attempt is
 * checked first, right after sending, while the skilled grab gets up to 40 server ticks to
 * connect.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The grab, sent as the combat input sends it: a fighter with the grab skill seizes the target in front; without the skill nothing happens. */
class GrabJobTest {

	/**
	 * All fighters share height 64 and z 0 and differ only in x, so a target at 1.5 stands apart
	 * from fighters at 0; a null skill leaves the skill table untouched.
	 */
	private static ServerPlayer lutador(MinecraftServer server, String nome, double x, String skill) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_6034_(x, 64.0D, 0.0D);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		if (skill != null) d.getSkills().setSkillLevel(skill, 1);
		return p;
	}

	private static void agarrar(ServerPlayer de, ServerPlayer alvo) {
		// The sender is set before the message goes out; the trailing 1 is the sequence value,
		// which GrabThrowJobTest instead counts up per message.
		Palco.remetente(de);
		NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.GRAB_ATTEMPT, alvo.m_19879_(), 1));
	}

	@Test
	void theGrabSeizesTheTargetOnlyWithTheSkill() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer alvo = lutador(server, "GrabAlvo", 1.5D, null);
		ServerPlayer semSkill = lutador(server, "GrabNovato", 0.0D, null);
		semSkill.m_146922_(-90.0F);
		agarrar(semSkill, alvo);
		// Checked straight after sending, with no ticks run in between.
		assertFalse(ChampionsCombatService.isGrabVictim(alvo));

		ServerPlayer vegeta = lutador(server, "GrabVegeta", 0.0D, "combatgrab");
		vegeta.m_146922_(-90.0F);
		agarrar(vegeta, alvo);
		// Advances one tick at a time and stops as soon as the target is held, so a grab that has
		// to travel gets at most 40 ticks.
		for (int i = 0; i < 40 && !ChampionsCombatService.isGrabVictim(alvo); i++) Palco.ticks(server, 1);
		assertTrue(ChampionsCombatService.isGrabVictim(alvo));
		// Both sides of the hold are checked: alvo as the victim and vegeta as the active grabber.
		assertTrue(ChampionsCombatService.isGrabActive(vegeta));
	}
}
