package com.dragonminez.common.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A full swing struck while falling counts as critical for the combat effects (artifacts read it); one from the ground does not. */
class FallingStrikeCriticalTest {

	@Test
	void aFallingStrikeIsCritical() {
		Launcher host = Launcher.start("Owner");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer striker = new ServerPlayer(host.server(), host.server().overworld(),
			new GameProfile(UUID.nameUUIDFromBytes("Diver".getBytes(StandardCharsets.UTF_8)), "Diver"));
		host.server().getPlayerList().addPlayer(striker);
		striker.m_6034_(0.5, 100.0, 0.5);
		StatsProvider.get(StatsCapability.INSTANCE, striker).orElseThrow(IllegalStateException::new).getStatus().setHasCreatedCharacter(true);
		Zombie zombie = new Zombie(striker.m_9236_());
		zombie.m_6034_(2.0, 100.0, 0.5);
		striker.m_9236_().m_7967_(zombie);
		for (int i = 0; i < 25; i++) host.tick();

		striker.m_6853_(true);
		FusionControls.authorizedMelee(striker, () -> striker.m_5706_(zombie));
		assertFalse(ChampionsCombatEffectsApi.critico(striker, zombie));

		for (int i = 0; i < 25; i++) host.tick();
		striker.f_19789_ = 2.0F;
		striker.m_6853_(false);
		FusionControls.authorizedMelee(striker, () -> striker.m_5706_(zombie));
		assertTrue(ChampionsCombatEffectsApi.critico(striker, zombie));
	}
}
