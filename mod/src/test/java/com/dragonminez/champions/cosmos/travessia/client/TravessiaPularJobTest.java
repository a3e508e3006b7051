/*
 * Starts a client, joins a player with energy and an active fly skill, and creates a temporary
 * planet in space. After the entry cooldown it puts the player just above the body, sends ENTER
 * and checks the client's landing scene is running. Eight client ticks later the sneak key must
 * end the scene, and a zombie's attack event posted afterwards must go uncancelled. The body is
 * removed and the host stopped in finally.
 */
package com.dragonminez.champions.cosmos.travessia.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.network.CosmosInteractionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.junit.jupiter.api.Test;

/** The landing scene on the client: it plays when the player enters a body, and the sneak key skips it on the server too. */
class TravessiaPularJobTest {

	@Test
	void theSneakKeySkipsTheLandingScene() throws Exception {
		Files.createDirectories(Path.of("config"));
		// A language file marked configured is written before the client starts.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Saltador".getBytes(StandardCharsets.UTF_8)), "Saltador");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		d.getStats().setEnergy(20);
		d.getResources().setCurrentEnergy(1000.0F);
		d.getSkills().setSkillLevel("fly", 1);
		d.getSkills().setSkillActive("fly", true);
		Launcher.connectClient(player);
		// A random UUID in the id keeps repeated runs from clashing.
		CosmosBodyDefinition corpo = ChampionsCosmosService.createTemporary("teste:salto/" + UUID.randomUUID(), "Salto",
				CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(7_000_000),
				BigDecimal.valueOf(128), BigDecimal.valueOf(7_000_000), BigDecimal.ONE);
		try {
			player.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
					ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension))), corpo.x() + 300.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
			ChampionsCosmosService.discover(player, corpo.id());
			// Arriving in space starts the entry cooldown.
			for (int i = 0; i <= ChampionsCosmosConfig.get().entryCooldownTicks; i++) Launcher.tick(server);
			// Two blocks beyond the collision radius above the body's centre.
			player.m_6034_(corpo.x(), corpo.y() + corpo.collisionRadius() + 2.0, corpo.z());
			NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ENTER, corpo.id()));
			assertTrue(TravessiaClient.ativa());
			// Eight client ticks let the scene run before it is skipped.
			for (int i = 0; i < 8; i++) Launcher.clientTick();

			host.type("key key.sneak");
			assertFalse(TravessiaClient.ativa());
			Zombie z = EntityType.f_20501_.m_20615_(player.m_284548_());
			LivingAttackEvent golpe = new LivingAttackEvent(player, player.m_269291_().m_269333_(z), 5.0F);
			MinecraftForge.EVENT_BUS.post(golpe);
			// The attack is not cancelled, so the server no longer holds the player in the scene.
			assertFalse(golpe.isCanceled());
		} finally {
			ChampionsCosmosService.removeTemporary(corpo.id());
			host.stop();
		}
	}
}
