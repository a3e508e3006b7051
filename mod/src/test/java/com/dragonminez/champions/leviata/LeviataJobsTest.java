/*
 * Moves a diver in the configured space dimension and reads ChampionsLeviataCooldownUntil from the
 * persisted tag in his persistent data. The value is 0 after he waits at y -12000. After a move to
 * -12900 it is later than the wall-clock millisecond time read just before the move. This shows
 * the encounter started there and stored a future time. A final climb to y 0 checks the diver
 * afterwards.
 */
package com.dragonminez.champions.leviata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

/** A player sinking below the trigger depth in space starts the encounter, which puts its cooldown in the persisted data. */
class LeviataJobsTest {

	@Test
	void sinkingBelowTheTriggerDepthStartsTheEncounter() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer diver = Palco.jogador(server, "Mergulhador", 0);
		ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));
		// At -12000 nothing may start, so the cooldown must still read 0L after three ticks.
		diver.teleportTo(space, 0.0D, -12000.0D, 0.0D, 0.0F, 0.0F);
		Palco.ticks(server, 3);
		assertEquals(0L, cooldown(diver));
		// Read before the deep move, so any cooldown that move sets must be greater.
		long before = System.currentTimeMillis();
		diver.teleportTo(space, 0.0D, -12900.0D, 0.0D, 0.0F, 0.0F);
		Palco.ticks(server, 3);
		assertTrue(cooldown(diver) > before);
		diver.teleportTo(space, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
		Palco.ticks(server, 3);
		assertTrue(diver.m_6084_());
	}

	/**
	 * The shallow check expects an unset cooldown to read 0L here.
	 */
	private static long cooldown(ServerPlayer p) {
		return p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128454_("ChampionsLeviataCooldownUntil");
	}
}
