/*
 * Posts ChampionsDamageCommittedEvent for two zombies and reads HitReactions.launched for each.
 * One zombie is given velocity through m_20256_ before its 5.0 hit and must be launched. The other
 * gets only a 0.1 hit with no velocity and must not be launched. One tick after spawning and one
 * after the hits frame the events.
 */
package com.dragonminez.champions.fight.reactions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import java.math.BigDecimal;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** Hit reactions: a committed hit that knocks the body hard launches it; a light tap only makes it flinch. */
class ReacoesJobTest {

	/**
	 * Each zombie starts 2 blocks along the first axis from the player, shifted by z on the third;
	 * 6 keeps the light target apart from the strong one.
	 */
	private static Zombie corpo(MinecraftServer server, ServerPlayer p, double z) {
		Zombie alvo = EntityType.f_20501_.m_20615_(server.overworld());
		alvo.m_6027_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_() + z);
		server.overworld().m_7967_(alvo);
		return alvo;
	}

	/**
	 * Each hit carries a fresh random UUID, the player as attacker, the amount as BigDecimal and
	 * the kind "soco".
	 */
	private static void golpe(ServerPlayer p, Zombie alvo, double dano) {
		MinecraftForge.EVENT_BUS.post(new ChampionsDamageCommittedEvent(UUID.randomUUID(), p, alvo,
				BigDecimal.valueOf(dano), "soco", p.m_269291_().m_269075_(p)));
	}

	@Test
	void aHardKnockLaunchesTheBodyAndATapDoesNot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "ReacaoSoco", 0);
		Zombie forte = corpo(server, p, 0);
		Zombie leve = corpo(server, p, 6);
		Palco.ticks(server, 1);

		// Only the strong target gets this (1.6, 0.2, 0.0) vector before its hit; the light one
		// keeps none.
		forte.m_20256_(new Vec3(1.6, 0.2, 0.0));
		golpe(p, forte, 5.0);
		golpe(p, leve, 0.1);
		Palco.ticks(server, 1);
		assertTrue(HitReactions.launched(forte));
		assertFalse(HitReactions.launched(leve));
	}
}
