/*
 * Measures how much health a fighter NPC loses to the same 40-point hit with defence 0 and with
 * defence 30. Each helper call builds a new fighter from an inline JSON profile, spawns it at its
 * own x, takes one hit and discards the entity, so the two readings share no entity.
 */
package com.dragonminez.champions.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** NPC defense: a fighter NPC takes less of a hit the higher the defense its profile stores; with none, all of it. */
class NpcDefesaJobTest {

	/**
	 * Returns health before minus health after a single 40.0F hit. defesa is spliced into the JSON
	 * as a double, for example 30.0.
	 */
	private static float perda(ServerLevel level, double defesa, double x) {
		ChampionsNpcFighterEntity npc = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(level);
		npc.applyProfile(ChampionsCoreSoulBackend.presentationProfile("{\"name\":\"Muralha\",\"battlePower\":20,\"health\":500.0,"
				+ "\"kiDamage\":10.0,\"movementSpeed\":0.25,\"meleeDamage\":10.0,\"defense\":" + defesa + ",\"aiTier\":1}", "Muralha", 1));
		npc.m_6034_(x, 64.0D, -30.5D);
		level.m_7967_(npc);
		float antes = npc.m_21223_();
		npc.m_6469_(level.m_269111_().m_269264_(), 40.0F);
		float perda = antes - npc.m_21223_();
		npc.m_146870_();
		return perda;
	}

	@Test
	void storedDefenseLowersTheDamageAFighterTakes() {
		ServerLevel level = Palco.servidor().overworld();
		float semDefesa = perda(level, 0.0D, 10.5D);
		float comDefesa = perda(level, 30.0D, 14.5D);
		// Without defence the whole 40 is lost, within 0.01. With health 500 neither hit can kill
		// the fighter and cut the reading short.
		assertEquals(40.0F, semDefesa, 0.01F);
		assertTrue(comDefesa > 0.0F && comDefesa < semDefesa, "with defense 30 it lost " + comDefesa);
	}
}
