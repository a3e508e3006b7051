/*
 * Checks that an unlocked heir technique is taken over on the server when its Ki blast is spawned.
 * The heir gets a created character and full resources, is made a destruction heir through admin
 * simulation and unlocks d_toque. A zombie is then placed two blocks south of him and a blast
 * tagged herdeiro_d_toque is spawned. The blast must never enter the world, no missing-resource
 * reply may appear, and the technique's cooldown must be set. The config file is restored and
 * reloaded in finally.
 */
package com.dragonminez.champions.herdeiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** Heir techniques in combat: an heir's Destruction touch (a Ki technique tagged herdeiro_d_toque) aimed at a mob is taken over by the server, paid and put on cooldown. */
class HerdeiroTecnicaJobTest {

	@Test
	void theHeirsTouchAimedAtAMobIsUsedAndGoesOnCooldown() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		ServerPlayer op = Palco.jogador(server, "ToqueOp", 2);
		ServerPlayer heir = Palco.jogador(server, "ToqueHerdeiro", 0);
		// orElseThrow fails the test at once if the heir carries no stats data.
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, heir).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		// Full resources, so the touch's cost cannot be the reason for a refusal.
		stats.getResources().refill();
		Path config = Path.of("config", "dragonminez", "herdeiro_tecnicas.json");
		String antes = Files.readString(config);
		try {
			Files.writeString(config, antes.replace("\"simulacaoAdmin\": false", "\"simulacaoAdmin\": true"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos recarregar"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos simular ToqueHerdeiro destruicao"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos epifania ToqueHerdeiro 5"));
			assertEquals(1, Launcher.runCommand(heir, "/ensinamentos liberar d_toque"));

			heir.m_6034_(300.5D, 64.0D, 300.5D);
			Zombie alvo = EntityType.f_20501_.m_20615_(level);
			// The heir stands at z 300.5 and the zombie at 302.5, two blocks apart on the same
			// line.
			alvo.m_6034_(300.5D, 64.0D, 302.5D);
			level.m_7967_(alvo);
			KiBlastEntity tecnica = new KiBlastEntity(level, heir);
			tecnica.setTechniqueId("herdeiro_d_toque");
			// Spawned through the level, so the server sees the blast as it would see one fired in
			// play.
			level.m_7967_(tecnica);

			// The blast is looked up by its UUID; null means the server held it back instead of
			// adding it.
			assertNull(level.m_8791_(tecnica.m_20148_()), "the technique's projectile was let into the world");
			// Any reply key starting with ensinamentos.srv.sem_ would mean the use was refused for
			// something lacking.
			assertFalse(Palco.falas(heir).contains("ensinamentos.srv.sem_"), Palco.falas(heir));
			// A cooldown above 10 shows the touch was used and its cooldown started.
			assertTrue(stats.getCooldowns().getCooldown("TechniqueCooldown_herdeiro_d_toque") > 10, Palco.falas(heir));
		} finally {
			Files.writeString(config, antes);
			Launcher.runCommand(op, "/ensinamentos recarregar");
		}
	}
}
