/*
 * GameTests check that a player death under the champions death system is counted once and leaves
 * exactly one corpse. Each test saves the death system's enabled flag and forces it on. It then
 * builds a test player, triggers the death, and asserts on the corpse count. Its finally block
 * removes that player's corpses and the player, then restores the flag. The first test also
 * requires EXACT numeric mode and counts LivingDeathEvents through a temporary listener.
 */
package com.dragonminez.common.numeric;

import com.dbchampions.core.api.ChampionsDeathApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * With template prefixing off, both tests load the plain "empty" template from the
 * dragonminez_death namespace.
 */
@GameTestHolder("dragonminez_death")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ExactPlayerDeathGameTests {

	private static final Logger LOGGER = LogUtils.getLogger();

	private ExactPlayerDeathGameTests() {
	}

	@SubscribeEvent
	public static void register(RegisterGameTestsEvent event) {
		// Registering the class lets the framework collect every @GameTest method in it.
		event.register(ExactPlayerDeathGameTests.class);
	}

	/**
	 * Builds a throwaway player with a fresh random UUID, backed by a serverbound Connection
	 * rather than a real client.
	 */
	private static ServerPlayer player(GameTestHelper helper) {
		MinecraftServer server = helper.m_177100_().m_7654_();
		ServerPlayer player = new ServerPlayer(server, helper.m_177100_(), new GameProfile(UUID.randomUUID(), "death-test"));
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// Netty's EmbeddedChannel adds the connection to its pipeline when constructed; the
		// channel reference itself is not kept.
		new EmbeddedChannel(new ChannelHandler[]{connection});
		server.m_6846_().m_11261_(connection, player);
		Vec3 at = helper.m_177227_(new Vec3(1.5, 2, 1.5));
		player.m_8999_(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
		return player;
	}

	@GameTest(templateNamespace = "dragonminez_death", template = "empty", timeoutTicks = 100)
	public static void lethalExactHitKillsThePlayerOnceAndLeavesOneBody(GameTestHelper helper) {
		// A one-slot array lets the listener lambda see the player, which is assigned only after
		// the listener is registered.
		ServerPlayer[] watched = new ServerPlayer[1];
		AtomicInteger deaths = new AtomicInteger();
		Consumer<LivingDeathEvent> counter = event -> {
			// The identity check ignores deaths of any other entity during the test.
			if (event.getEntity() == watched[0]) {
				deaths.incrementAndGet();
			}
		};
		// The previous flag is restored in finally, so the test does not leave the system switched
		// on.
		boolean deathSystem = ChampionsDeathApi.enabled();
		// LOWEST priority with receiveCanceled false means only deaths that no earlier listener
		// cancelled are counted.
		MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, counter);
		try {
			// Fails before any setup unless the numeric policy is EXACT, since the exact-health
			// path is what this test targets.
			helper.m_246336_(ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT,
					"numeric.json must be EXACT, is " + ExactNumericPolicy.mode());
			ChampionsDeathApi.setEnabled(true);

			ServerPlayer player = watched[0] = player(helper);
			player.m_143403_(GameType.SURVIVAL);
			StatsProvider.get(StatsCapability.INSTANCE, player)
					.ifPresent(data -> data.getStatus().setHasCreatedCharacter(true));
			player.m_150109_().m_36054_(new ItemStack(Items.f_42415_, 3));
			// Without exact management the hit would not exercise the exact-health path.
			helper.m_246336_(ChampionsExactHealthService.isExact(player), "player is not exact-managed");

			// A Float.MAX_VALUE hit must be lethal; the test then expects exactly one death event.
			player.m_6469_(player.m_269291_().m_287172_(), Float.MAX_VALUE);

			// Counted in the same tick as the hit, so any corpse created by a repeated death would
			// show as a second entry.
			int bodies = ChampionsDeathApi.corpses(player.m_20148_()).size();
			LOGGER.info("[death GameTest] deaths={} corpses={} alive={}",
					deaths.get(), bodies, player.m_6084_());
			helper.m_246336_(deaths.get() == 1, "the player died " + deaths.get() + " times");
			helper.m_246336_(bodies == 1, "the death left " + bodies + " bodies");
			helper.m_177412_();
		} catch (RuntimeException failure) {
			LOGGER.error("death GameTest failed", failure);
			throw failure;
		} finally {
			// The listener is removed so it cannot count deaths from later tests.
			MinecraftForge.EVENT_BUS.unregister(counter);
			try {
				if (watched[0] != null) {
					// Each corpse is removed by the UUID parsed from its "id" field.
					for (JsonElement corpse : ChampionsDeathApi.corpses(watched[0].m_20148_())) {
						ChampionsDeathApi.removeCorpse(UUID.fromString(corpse.getAsJsonObject()
								.get("id").getAsString()), false);
					}
					helper.m_177100_().m_7654_().m_6846_().m_11286_(watched[0]);
				}
			} catch (RuntimeException cleanup) {
				LOGGER.error("death GameTest cleanup failed", cleanup);
			}
			ChampionsDeathApi.setEnabled(deathSystem);
		}
	}

	/**
	 * Runs die() twice in the same tick; the player must still leave exactly one body.
	 */
	@GameTest(templateNamespace = "dragonminez_death", template = "empty", timeoutTicks = 100)
	public static void twoDiesInOneTickLeaveOneBody(GameTestHelper helper) {
		// Starts null so finally can tell whether a player was ever created.
		ServerPlayer player = null;
		boolean deathSystem = ChampionsDeathApi.enabled();
		try {
			ChampionsDeathApi.setEnabled(true);
			player = player(helper);
			player.m_143403_(GameType.SURVIVAL);
			player.m_150109_().m_36054_(new ItemStack(Items.f_42415_, 3));

			DamageSource source = player.m_269291_().m_287172_();
			player.m_21153_(0);
			// Both calls use the same source in the same tick; a second body would fail the
			// assertion below.
			player.m_6667_(source);
			player.m_6667_(source);

			int bodies = ChampionsDeathApi.corpses(player.m_20148_()).size();
			LOGGER.info("[death GameTest] double die corpses={}", bodies);
			helper.m_246336_(bodies == 1, "two die() calls left " + bodies + " bodies");
			helper.m_177412_();
		} catch (RuntimeException failure) {
			LOGGER.error("death GameTest failed", failure);
			throw failure;
		} finally {
			try {
				if (player != null) {
					for (JsonElement corpse : ChampionsDeathApi.corpses(player.m_20148_())) {
						ChampionsDeathApi.removeCorpse(UUID.fromString(corpse.getAsJsonObject()
								.get("id").getAsString()), false);
					}
					helper.m_177100_().m_7654_().m_6846_().m_11286_(player);
				}
			} catch (RuntimeException cleanup) {
				LOGGER.error("death GameTest cleanup failed", cleanup);
			}
			ChampionsDeathApi.setEnabled(deathSystem);
		}
	}
}
