/*
 * Puts a flying player into boost through the client's message, then posts a death event for that
 * player. The server's boost state must already be gone when the post returns.
 */
package com.dragonminez.champions.voo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.voo.network.VooC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** The server's flight state of a player ends when they die. */
class VooEstadoJobTest {

	@Test
	void deathEndsTheBoost() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Abatido", 0);
		Palco.remetente(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		stats.getSkills().setSkillLevel("fly", 1);
		stats.getSkills().setSkillActive("fly", true);
		stats.getResources().setCurrentEnergy(Float.MAX_VALUE);
		player.m_150110_().f_35937_ = true;
		// The 50 ms pause before each tick spaces the ticks as a running server would.
		Thread.sleep(50L);
		Launcher.tick(server);
		NetworkHandler.sendToServer(VooC2S.boost(true));
		Thread.sleep(50L);
		Launcher.tick(server);
		assertTrue(VooServico.boosting(player));

		// The death is posted straight to the event bus, with the player as the entity that dies.
		MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, player.m_269291_().m_269264_()));
		// No tick follows the post, so the boost must be cleared while the death event itself is
		// being handled.
		assertFalse(VooServico.boosting(player));
	}
}
