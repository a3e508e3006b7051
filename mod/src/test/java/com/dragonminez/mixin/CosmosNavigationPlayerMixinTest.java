/*
 * Starts a client with a built-in server, puts a flying player in the space dimension near a
 * temporary planet, connects the client to him and starts autopilot with the navigate message. It
 * then moves the client's local player itself by one block along x. While the client reports
 * navigation active the position must not change, and after an empty-target message ends it the
 * same move must add one block. The language file is written first, and finally removes the body
 * and stops the host.
 */
package com.dragonminez.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.network.CosmosNavigateC2S;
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** While the autopilot flies the client's player (CosmosNavigationPlayerMixin), his own moves do not move him; once it ends they do. */
class CosmosNavigationPlayerMixinTest {

	@Test
	void theNavigatingLocalPlayerDoesNotMoveHimself() throws Exception {
		// Marks the language as already chosen before the client starts, so no language prompt
		// stands in the way and labels resolve in English.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// The space level is looked up once and serves both to build the player and to place him.
		ServerLevel space = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
			ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
		CosmosBodyDefinition corpo = ChampionsCosmosService.createTemporary("teste:nave/" + UUID.randomUUID(), "nave",
			CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(3_200_000),
			BigDecimal.valueOf(128), BigDecimal.valueOf(3_000_000), BigDecimal.ONE);
		try {
			// Begins behind the login's official build check, which turns every joining player away here.
			GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Navegante".getBytes(StandardCharsets.UTF_8)), "Navegante");
			// Deleting any saved file under this fixed id makes the player start fresh instead of
			// loading data left by an earlier run.
			Files.deleteIfExists(Path.of("world", "playerdata", profile.getId() + ".dat"));
			// Built inside the space level directly, so he is never in the overworld before the
			// teleport.
			ServerPlayer p = new ServerPlayer(server, space, profile);
			server.getPlayerList().addPlayer(p);
			StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
			d.getStatus().setHasCreatedCharacter(true);
			d.getSkills().setSkillLevel("fly", 1);
			d.getSkills().setSkillActive("fly", true);
			// The teleport comes before connectClient, so the local player starts at the final
			// spot 400 blocks from the body.
			p.m_8999_(space, corpo.x() + 400.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
			Launcher.connectClient(p);
			ChampionsCosmosService.discover(p, corpo.id());
			NetworkHandler.sendToServer(new CosmosNavigateC2S(corpo.id(), ChampionsCosmosService.generation(corpo.id(), p)));
			// Checked on the client side because the code under test acts on the local player, so
			// it is the client's state that must show navigation.
			assertTrue(CosmosNavigationClient.active());

			LocalPlayer local = Minecraft.m_91087_().f_91074_;
			// MoverType.SELF marks the player's own movement, the kind the autopilot must block;
			// the step is one block along x.
			double x = local.m_20185_();
			local.m_6478_(MoverType.SELF, new Vec3(1.0, 0.0, 0.0));
			assertEquals(x, local.m_20185_());

			NetworkHandler.sendToServer(new CosmosNavigateC2S("", ChampionsCosmosService.generation(corpo.id(), p)));
			local.m_6478_(MoverType.SELF, new Vec3(1.0, 0.0, 0.0));
			// The 1.0E-6 tolerance allows for rounding in client movement, unlike the blocked
			// check above, where x must stay exactly equal.
			assertEquals(x + 1.0, local.m_20185_(), 1.0E-6);
		} finally {
			ChampionsCosmosService.removeTemporary(corpo.id());
			// Runs in every outcome after the body is removed, so no client or server is left
			// running into the next test.
			host.stop();
		}
	}
}
