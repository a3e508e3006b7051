/*
 * Spawns two saga_raditz fighters on either side of one player and gives each that player as
 * target; one of them also carries NpcFightRhythm.OFF_TAG in its persistent data. After five
 * server ticks only the untagged fighter holds a rhythm slot, looked up by UUID. Both fighters are
 * then removed.
 */
package com.dragonminez.champions.npc.rhythm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Melee fight rhythm of saga fighters: a saga fighter with a target joins it from its own tick; one tagged off does not. */
class SagaRitmoJobTest {

	/**
	 * Looks the type up in the Forge registry by its id and casts the new entity to DBSagasEntity.
	 * The target is set right after spawning, so it is already in place when the test's first tick
	 * runs.
	 */
	private static DBSagasEntity lutador(ServerLevel level, double x, ServerPlayer alvo) {
		DBSagasEntity saga = (DBSagasEntity) ForgeRegistries.ENTITY_TYPES
				.getValue(new ResourceLocation("dragonminez", "saga_raditz")).m_20615_(level);
		saga.m_6034_(x, 64.0D, 30.5D);
		level.m_7967_(saga);
		saga.m_6710_(alvo);
		return saga;
	}

	@Test
	void aSagaFighterWithATargetJoinsTheRhythm() {
		MinecraftServer server = Palco.servidor();
		ServerLevel overworld = server.overworld();
		ServerPlayer alvo = Palco.jogador(server, "RitmoSagaAlvo", 0);
		alvo.m_6034_(40.5D, 64.0D, 30.5D);
		DBSagasEntity lutador = lutador(overworld, 38.5D, alvo);
		DBSagasEntity desligado = lutador(overworld, 42.5D, alvo);
		// The tag is added after spawning and targeting but before any tick, and the assertion
		// below shows it is still enough to keep this fighter out.
		desligado.getPersistentData().m_128379_(NpcFightRhythm.OFF_TAG, true);
		Palco.ticks(server, 5);
		assertTrue(NpcFightRhythm.hasSlot(lutador.m_20148_()), "the saga fighter never joined the rhythm");
		assertFalse(NpcFightRhythm.hasSlot(desligado.m_20148_()), "a saga fighter tagged off joined the rhythm");
		lutador.m_146870_();
		desligado.m_146870_();
	}
}
