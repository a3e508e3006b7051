package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * Damage feedback: a Destruction candidate's Minor Hakai is cut by the target lock, and the caster gets the
 * "limited" notice on the action bar with its one-time hint.
 */
class DanoAvisoJobTest {

	@Test
	void aLockedHakaiTellsTheCasterItsDamageWasLimited() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer staff = Palco.jogador(server, "AvisoStaff", 2);
		ServerPlayer p = Palco.jogador(server, "AvisoHakai", 2);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		try {
			// The path is picked on the universes page, then staff raise the player to a candidate at step 4.
			Palco.candidato(staff, p, "hakaishin");

			p.m_6034_(0.0D, 64.0D, 0.0D);
			p.m_146922_(-90.0F);
			Zombie alvo = EntityType.f_20501_.m_20615_(p.m_284548_());
			alvo.m_6034_(1.5D, 64.0D, 0.0D);
			alvo.m_21557_(true);
			p.m_284548_().m_7967_(alvo);
			float cheia = alvo.m_21223_();

			assertEquals(1, Launcher.runCommand(p, "/caminhokit usar hakai_menor"), Palco.falas(p));
			Palco.ticks(server, 2);
			assertTrue(alvo.m_21223_() < cheia, "the hakai landed");
			String falas = Palco.falas(p);
			assertTrue(falas.contains("dmz.dano.limitado "), falas);
			assertTrue(falas.contains("dmz.dano.limitado.dica"), falas);
		} finally {
			Launcher.runCommand(staff, "/admmundo caminho resetar AvisoHakai");
			Launcher.runCommand(staff, "/admmundo universos AvisoHakai definir 0");
		}
	}
}
