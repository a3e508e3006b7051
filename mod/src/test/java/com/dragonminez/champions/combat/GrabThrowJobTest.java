/*
 * Drives the grab and its throw with the same combat action messages the client sends, against a
 * zombie, and checks that a body marked as a boss cannot be grabbed. agarrador builds a skilled
 * grabber and makes it the message sender, zumbi spawns a zombie at x 1.5, envia numbers every
 * message from one shared counter, and passos advances the server one tick per combat clock step.
 * The two tests place their grabbers at z 40 and z 80, so their fighters and mobs stay apart.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.network.ChampionsCombatActionC2S.Action;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The grab's throw, charged and released through the combat input, sends the held mob flying; a boss body cannot be grabbed. */
class GrabThrowJobTest {

	/**
	 * Sequence number for every message this class sends; it is shared by both tests and only ever
	 * increases.
	 */
	private static int seq = 1;

	/**
	 * Also sets this fighter as the sender, so every later envia in the same test goes out as
	 * coming from it.
	 */
	private static ServerPlayer agarrador(MinecraftServer server, String nome, double z) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_6034_(0.0D, 64.0D, z);
		p.m_146922_(-90.0F);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		d.getSkills().setSkillLevel("combatgrab", 1);
		Palco.remetente(p);
		return p;
	}

	private static Zombie zumbi(ServerPlayer p) {
		Zombie zb = EntityType.f_20501_.m_20615_(p.m_284548_());
		zb.m_6034_(1.5D, 64.0D, p.m_20189_());
		zb.m_21557_(true);
		p.m_284548_().m_7967_(zb);
		return zb;
	}

	private static void envia(Action acao, int alvo) {
		NetworkHandler.sendToServer(new ChampionsCombatActionC2S(acao, alvo, seq++));
	}

	/**
	 * Sleeping TICK_MS before each tick keeps the combat clock, which runs on real time, in step
	 * with the server ticks.
	 */
	private static void passos(MinecraftServer server, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Thread.sleep(ChampionsCombatClock.TICK_MS);
			Palco.ticks(server, 1);
		}
	}

	@Test
	void aChargedThrowSendsTheHeldMobFlying() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		// Lays a 25 by 25 floor at y 63 over x -12 to 12 and z 28 to 52, around the grabber at z
		// 40, so the thrown mob has ground to land on.
		for (int x = -12; x <= 12; x++)
			for (int z = 28; z <= 52; z++) server.overworld().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		ServerPlayer p = agarrador(server, "ArremessoKid", 40.0D);
		Zombie alvo = zumbi(p);
		float vida = alvo.m_21223_();
		envia(Action.GRAB_ATTEMPT, alvo.m_19879_());
		// passo counts ticks across the whole run, from the grab attempt until the hold ends.
		int passo = 0;
		for (; passo < 40 && !ChampionsCombatService.isGrabVictim(alvo); passo++) passos(server, 1);
		assertTrue(ChampionsCombatService.isGrabVictim(alvo));

		// THROW_START and THROW_RELEASE carry -1 as the target id, and 10 ticks of charging pass
		// between them.
		envia(Action.THROW_START, -1);
		passos(server, 10);
		envia(Action.THROW_RELEASE, -1);
		// First adds the 10 charge ticks, then keeps counting until the victim is let go, capped
		// at 200.
		for (passo += 10; passo < 200 && ChampionsCombatService.isGrabVictim(alvo); passo++) passos(server, 1);
		// the hold alone would last its 80 ticks and end in a plain toss
		assertTrue(passo < 70, "the throw ended the hold, after " + passo + " ticks");
		// Fifty more ticks let the thrown mob land before its health is compared with the value
		// read before the grab.
		passos(server, 50);
		assertTrue(alvo.m_21223_() < vida, "the thrown mob hit the ground hard");
	}

	@Test
	void aBossBodyCannotBeGrabbed() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = agarrador(server, "ArremessoChefe", 80.0D);
		Zombie chefe = zumbi(p);
		// Sets the dmz_boss_corpo flag in the zombie's persistent data, which is the only
		// difference from the first test's target.
		chefe.getPersistentData().m_128379_("dmz_boss_corpo", true);
		envia(Action.GRAB_ATTEMPT, chefe.m_19879_());
		// Twenty ticks give a grab the chance to connect before the check.
		passos(server, 20);
		assertFalse(ChampionsCombatService.isGrabVictim(chefe));
	}
}
