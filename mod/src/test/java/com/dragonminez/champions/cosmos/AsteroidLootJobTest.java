/*
 * Breaks a space asteroid through the mining packet's handler and checks what falls. The player is
 * put in the space dimension so that nearby bodies come into being. The first asteroid definition
 * is then looked up and the player is moved onto it. Its default health is set to "1", so one
 * mining request breaks it. Exactly one item entity must then be found near it, and that item must
 * be cobblestone.
 */
package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.network.CosmosAsteroidMineC2S;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

/** An asteroid punched until it breaks drops the loot of its shipped table (data/dragonminez/loot_tables/cosmos/asteroid.json). */
class AsteroidLootJobTest {

	@Test
	void aBrokenAsteroidDropsItsLoot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer miner = Palco.jogador(server, "Minerador", 0);
		ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));
		// In space, the bodies of the sectors around the player (asteroids among them) come into being.
		miner.teleportTo(space, 0.0D, 100.0D, 0.0D, 0.0F, 0.0F);
		// The ticks run before the definitions are read, so the asteroids generated around the
		// player are already listed.
		Palco.ticks(server, 5);
		CosmosBodyDefinition asteroid = ChampionsCosmosService.definitions().stream()
			.filter(d -> d.kind() == CosmosBodyKind.ASTEROID).findFirst().orElseThrow();
		miner.teleportTo(space, asteroid.x(), asteroid.y(), asteroid.z(), 0.0F, 0.0F);
		// This is set after the lookup and before the request, so the asteroid is expected to
		// break from this single hit.
		ChampionsCosmosConfig.get().asteroidDefaultHealth = "1";
		ResourceLocation cobblestone = new ResourceLocation("cobblestone");

		// The context marks the packet as client-to-server from the miner, so the handler is
		// called directly, just as if it had come over the network.
		Supplier<NetworkEvent.Context> from = () -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, miner);
		CosmosAsteroidMineC2S.handle(new CosmosAsteroidMineC2S(asteroid.id(),
			ChampionsCosmosService.generation(asteroid.id(), miner), 1), from);
		Palco.ticks(server, 2);

		// The search box is the asteroid's centre point grown by its collision radius plus 8
		// blocks, wide enough to catch a drop thrown from its surface.
		var drops = space.m_45976_(ItemEntity.class, new AABB(asteroid.x(), asteroid.y(), asteroid.z(),
			asteroid.x(), asteroid.y(), asteroid.z()).m_82400_(asteroid.collisionRadius() + 8.0D));
		// The failure message carries the miner's messages, which show why no drop appeared.
		assertEquals(1, drops.size(), Palco.falas(miner));
		// The dropped stack's item is compared by registry key against minecraft:cobblestone.
		assertEquals(cobblestone, BuiltInRegistries.f_257033_.m_7981_(drops.get(0).m_32055_().m_41720_()));
	}
}
