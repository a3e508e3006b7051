/*
 * Sets up a flying character in the space dimension, 400 blocks off a temporary planet, starts
 * autopilot toward it with the navigate message, and hands a move packet straight to the
 * connection handler. While navigation is active the x position must not change. After a navigate
 * message with an empty target, the same packet must move the player by one block. The temporary
 * body is removed in finally so it does not linger for later tests.
 */
package com.dragonminez.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.network.CosmosNavigateC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.math.BigDecimal;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** While the autopilot flies a player (CosmosNavigationConnectionMixin), his client's moves are not taken; once it is cancelled they are. */
class CosmosNavigationConnectionMixinTest {

	@Test
	void aNavigatingPlayersMovesAreNotTaken() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "NavTravado", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		// Fly at level 1 and switched on puts the character in flight before the autopilot starts.
		d.getSkills().setSkillLevel("fly", 1);
		d.getSkills().setSkillActive("fly", true);
		Palco.remetente(p);
		// A random suffix makes the id unique on each run, so no body left by an earlier run
		// shares it.
		CosmosBodyDefinition corpo = ChampionsCosmosService.createTemporary("teste:trava/" + UUID.randomUUID(), "trava",
			CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(3_200_000),
			BigDecimal.valueOf(128), BigDecimal.valueOf(3_000_000), BigDecimal.ONE);
		try {
			// Places the player 400 blocks along x from the body in the space dimension named by
			// the config, so the body lies some distance off when navigation starts.
			p.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension))), corpo.x() + 400.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
			ChampionsCosmosService.discover(p, corpo.id());
			// Sent after discover, with the generation for this body and player read at that
			// moment.
			NetworkHandler.sendToServer(new CosmosNavigateC2S(corpo.id(), ChampionsCosmosService.generation(corpo.id(), p)));
			assertTrue(CosmosNavigationService.active(p));

			// x is read once and the packet asks for x + 1 with y and z unchanged, so any change
			// along x would show the move was taken.
			double x = p.m_20185_();
			p.connection.m_7185_(new ServerboundMovePlayerPacket.Pos(x + 1.0, p.m_20186_(), p.m_20189_(), false));
			assertEquals(x, p.m_20185_());

			// An empty body id ends the navigation, after which the same one-block move must land
			// exactly at x + 1.
			NetworkHandler.sendToServer(new CosmosNavigateC2S("", ChampionsCosmosService.generation(corpo.id(), p)));
			p.connection.m_7185_(new ServerboundMovePlayerPacket.Pos(x + 1.0, p.m_20186_(), p.m_20189_(), false));
			assertEquals(x + 1.0, p.m_20185_());
		} finally {
			// Runs even when an assertion fails, so the temporary body never outlives the test.
			ChampionsCosmosService.removeTemporary(corpo.id());
		}
	}
}
