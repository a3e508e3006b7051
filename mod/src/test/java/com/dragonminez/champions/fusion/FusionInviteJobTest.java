/*
 * Sends fusion request messages as different players and reads the last message each one was told,
 * to check how invites are refused and answered. lutador places a fighter at an x position with a
 * created character and "fusion" at level 1. convidar makes the inviter the sender and sends an
 * INVITE naming the target's number. The first test walks one inviter through far, no-skill,
 * cooldown and declined replies in that order, changing one condition at a time. The second test
 * checks an accepted answer.
 */
package com.dragonminez.champions.fusion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.network.FusionRequestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Fusion invites through the fusion request message: the refusals for distance, skill, cooldown, and a declined answer. */
class FusionInviteJobTest {

	private static StatsData dados(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
	}

	private static ServerPlayer lutador(MinecraftServer server, String nome, double x) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		// Only x differs between fighters. Goten stands at 0, Trunks at 3 and Longe at 100, so
		// Trunks is 3 blocks from Goten and Longe is 100 blocks away on the same line.
		p.m_6034_(x, 64, 0);
		dados(p).getStatus().setHasCreatedCharacter(true);
		dados(p).getSkills().setSkillLevel("fusion", 1);
		return p;
	}

	private static void convidar(ServerPlayer de, ServerPlayer para) {
		Palco.remetente(de);
		NetworkHandler.sendToServer(new FusionRequestC2S(FusionRequestC2S.INVITE, 0, 0, para.m_19879_(), 0));
	}

	@Test
	void invitesAreRefusedForDistanceSkillCooldownAndDecline() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goten = lutador(server, "Goten", 0);
		ServerPlayer longe = lutador(server, "Longe", 100);
		ServerPlayer trunks = lutador(server, "Trunks", 3);
		convidar(goten, longe);
		assertTrue(Palco.ultima(goten).startsWith("message.dragonminez.fusion.invite.far"), Palco.ultima(goten));
		// The level is set to 0 and the skill is also removed, so Trunks counts as lacking the
		// skill whichever of the two the check reads.
		dados(trunks).getSkills().setSkillLevel("fusion", 0);
		dados(trunks).getSkills().removeSkill("fusion");
		convidar(goten, trunks);
		assertTrue(Palco.ultima(goten).startsWith("message.dragonminez.fusion.invite.no_skill"), Palco.ultima(goten));
		dados(trunks).getSkills().setSkillLevel("fusion", 1);
		// A cooldown on Goten refuses his own invite. The step after it shows the same cooldown
		// also refuses Trunks inviting Goten, so the cooldown of either side blocks.
		dados(goten).getCooldowns().setCooldown("FusionCooldown", 200);
		convidar(goten, trunks);
		assertTrue(Palco.ultima(goten).startsWith("message.dragonminez.fusion.invite.cooldown"), Palco.ultima(goten));
		convidar(trunks, goten);
		assertTrue(Palco.ultima(trunks).startsWith("message.dragonminez.fusion.invite.cooldown"), Palco.ultima(trunks));
		// With the cooldown cleared, Trunks's invite to Goten goes through. Goten's ANSWER with 0
		// in the third field, against 1 in the accepting test, is the refusal reported back to
		// Trunks.
		dados(goten).getCooldowns().setCooldown("FusionCooldown", 0);
		convidar(trunks, goten);
		Palco.remetente(goten);
		NetworkHandler.sendToServer(new FusionRequestC2S(FusionRequestC2S.ANSWER, 0, 0, 0, 0));
		assertTrue(Palco.ultima(trunks).startsWith("message.dragonminez.fusion.invite.declined"), Palco.ultima(trunks));
	}

	@Test
	void theInviterIsToldTheInviteWasAccepted() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer gohan = lutador(server, "Gohan", 0);
		ServerPlayer piccolo = lutador(server, "Piccolo", 3);
		convidar(gohan, piccolo);
		Palco.remetente(piccolo);
		NetworkHandler.sendToServer(new FusionRequestC2S(FusionRequestC2S.ANSWER, 0, 1, 0, 0));
		assertTrue(Palco.ultima(gohan).startsWith("message.dragonminez.fusion.invite.accepted_you"), Palco.ultima(gohan));
	}
}
