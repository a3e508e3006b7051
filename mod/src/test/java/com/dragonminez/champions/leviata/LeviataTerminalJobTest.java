package com.dragonminez.champions.leviata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Terminal strike: a lethal request outside a live session's permit is refused; a diver who stays deep is killed by the engine's own strike. */
class LeviataTerminalJobTest {

	@Test
	void theStrikeKillsOnlyUnderItsSessionsPermit() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer diver = Palco.jogador(server, "MergulhadorFundo", 0);
		ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));

		assertFalse(LeviataLethalDamage.execute(diver, UUID.randomUUID()) == LeviataEngine.LethalResult.DEAD);
		assertTrue(diver.m_6084_(), "a hit without a session's permit must be cancelled");

		diver.teleportTo(space, 0.0D, -12900.0D, 0.0D, 0.0F, 0.0F);
		// The default phases reach the strike after about 25 s of real time.
		long fim = System.currentTimeMillis() + 45_000L;
		while (diver.m_6084_() && System.currentTimeMillis() < fim) {
			Palco.ticks(server, 1);
			Thread.sleep(50L);
		}
		assertFalse(diver.m_6084_(), "the terminal strike did not kill the diver");
	}
}
