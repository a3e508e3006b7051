package com.dragonminez.champions.ultimates;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.ultimates.divinas.cenas.Cenas;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A divine ultimate whose scene ships as data is registered at the start and its scene is played against a player. */
class UltimatesDivinasDadosTest {

	@Test
	void aDataSceneDivineUltimateIsCastAndItsScenePlays() {
		MinecraftServer server = Launcher.start("Visitor").server();
		assertTrue(Cenas.prontas().size() >= 21, "the scenes shipped as data did not load: " + Cenas.prontas());
		assertNotNull(Cenas.de("kamehameha_celeste"));

		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Alvo".getBytes(StandardCharsets.UTF_8)), "Alvo");
		ServerLevel level = server.overworld();
		ServerPlayer victim = new ServerPlayer(server, level, profile);
		server.getPlayerList().addPlayer(victim);
		Zombie caster = EntityType.f_20501_.m_20615_(level);
		caster.m_6034_(victim.m_20185_() + 3.0D, victim.m_20186_(), victim.m_20189_());
		level.m_7967_(caster);

		assertTrue(ChampionsCinematicService.startNpcUltimate(caster, victim,
				PredefinedTechniques.REGISTRY.get("kamehameha_celeste_ultimate"), BigDecimal.valueOf(400L), 100));
	}
}
