/*
 * Drives the micro-dash through its client-to-server message on the stage server. lutador builds a
 * player with a created character and an optional skill level, then makes him the message sender
 * so sendToServer lands on him. atacado posts a zombie attack on the event bus and reports whether
 * it went through. The seq in MicroDashServico's state holds the sequence of the last step taken.
 */
package com.dragonminez.champions.microdash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.junit.jupiter.api.Test;

/** The micro-dash: a step asked for by the dash key's message, taken by players who learnt the skill, with a dodge window. */
class MicroDashJobTest {

	private static StatsData dados(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
	}

	private static ServerPlayer lutador(MinecraftServer server, String nome, int nivel) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		dados(p).getStatus().setHasCreatedCharacter(true);
		// A level of 0 leaves the skill unset.
		if (nivel > 0) dados(p).getSkills().setSkillLevel("microdash", nivel);
		Palco.remetente(p);
		return p;
	}

	private static boolean atacado(ServerPlayer p) {
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		// The zombie is created but never added to the world; it only serves as the mob source of
		// the damage.
		LivingAttackEvent ataque = new LivingAttackEvent(p, p.m_269291_().m_269333_(z), 5.0F);
		MinecraftForge.EVENT_BUS.post(ataque);
		// An attack that is not cancelled landed, and a cancelled one counts as dodged.
		return !ataque.isCanceled();
	}

	@Test
	void aLearntStepIsTakenAndDodgesTheNextHit() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "Passo", 1);
		assertTrue(atacado(p));
		// The message carries sequence 7 and a direction. After it, seq reads 7, so the step was
		// taken.
		NetworkHandler.sendToServer(new MicroDashC2S(7, 1.0F, 0.0F, 1.0F, 0.0F));
		assertEquals(7, MicroDashServico.estado(p).seq);
		assertFalse(atacado(p));
	}

	@Test
	void withoutTheSkillNoStepIsTaken() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "Leigo", 0);
		NetworkHandler.sendToServer(new MicroDashC2S(3, 1.0F, 0.0F, 1.0F, 0.0F));
		// Without the skill, seq stays at -1, so the message was refused and the next hit lands.
		assertEquals(-1, MicroDashServico.estado(p).seq);
		assertTrue(atacado(p));
	}
}
