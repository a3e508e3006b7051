/*
 * Starts a server that offers one recustomize wish, completes a dragon ball hunt for a player,
 * ticks ten times and sends the wish request from the menu. It then reads the player's data file
 * straight from disk, with no save forced, and looks in the stats capability's DragonWishState tag
 * for an entry whose value is recustomize.
 */
package com.dragonminez.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.dragon.cena.DragonBallBlocksHuntTest;
import com.dragonminez.champions.esferas.EsferasRede;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** A character wish granted from the dragon's menu is saved with the player at once (PlayerListSaveInvoker). */
class PlayerSaveInvokerMixinTest {

	@Test
	void theRecustomizeWishIsSavedWithThePlayer() throws Exception {
		MinecraftServer server = DragonBallBlocksHuntTest.start("""
				[{"id": "recustomize", "title": "championscore.dragon.wish.recustomize",
				  "category": "championscore.dragon.category.general", "effect": "recustomize", "zeni": "0",
				  "essences": "0", "durationMillis": 0, "params": {}}]""");
		try {
			ServerPlayer hunter = DragonBallBlocksHuntTest.hunter(server);
			// The character is marked as created before the hunt begins.
			StatsProvider.get(StatsCapability.INSTANCE, hunter).orElseThrow().getStatus().setHasCreatedCharacter(true);
			DragonBallBlocksHuntTest.hunt(server, hunter, () -> { });
			// Ten ticks let the hunt's results settle before the wish is requested.
			for (int i = 0; i < 10; i++) Launcher.tick(server);

			NetworkHandler.sendToServer(new EsferasRede.Pedido(List.of("recustomize")));

			// Read right after the request with no save in between, so the file holds the wish
			// only if granting it saved the player.
			CompoundTag saved = NbtIo.m_128937_(server.m_129843_(LevelResource.f_78176_).resolve(hunter.m_20148_() + ".dat").toFile());
			CompoundTag wishes = saved.m_128469_("ForgeCaps").m_128469_(StatsProvider.ID.toString()).m_128469_("DragonWishState");
			// The keys are not fixed, so every key is checked for the string value recustomize.
			assertTrue(wishes.m_128431_().stream().anyMatch(key -> "recustomize".equals(wishes.m_128461_(key))));
		} finally {
			DragonBallBlocksHuntTest.stop(server);
		}
	}
}
