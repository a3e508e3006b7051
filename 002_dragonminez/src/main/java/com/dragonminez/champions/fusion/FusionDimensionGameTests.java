/*
 * Registers Forge GameTests that build two fake server players, turn them into a fused pair and
 * check that the fusion holds up. The checks cover a game-mode change, a trip to the Nether and
 * back, the Metamoru cinematic fusing only at its flash tick, and the proxy's death ending the
 * fusion while the body lives. Each test gets players from player, fuses them through fuse or the
 * cinematic service, asserts on FusionControls.paired and status flags, and cleans up through
 * leave so FusionLifecycle.recover runs before each player is removed from the server.
 */
package com.dragonminez.champions.fusion;

import com.dragonminez.champions.fusion.client.FusionCinematicTimelines;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.statuseffect.FusionStatusHandler;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

@GameTestHolder("dragonminez_fusion")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FusionDimensionGameTests {
	private static final Logger LOGGER = LogUtils.getLogger();

	private FusionDimensionGameTests() {
	}

	@SubscribeEvent
	public static void register(RegisterGameTestsEvent event) {
		event.register(FusionDimensionGameTests.class);
	}

	/**
	 * Builds a new ServerPlayer with a random UUID, hooks it to a Connection so the server can
	 * take it in without a real client, and moves it to the position the helper derives from (1.5,
	 * 2.0, 1.5); each call yields a distinct player, so two calls give a body and a proxy.
	 */
	private static ServerPlayer player(GameTestHelper helper) {
		MinecraftServer server = helper.m_177100_().m_7654_();
		ServerPlayer player = new ServerPlayer(server, helper.m_177100_(),
				new GameProfile(UUID.randomUUID(), "fusion-test"));
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// The channel object is discarded on purpose: constructing it with the connection as a
		// handler gives the Connection a live in-memory channel before the player list uses it.
		new EmbeddedChannel(connection);
		server.m_6846_().m_11261_(connection, player);
		Vec3 at = helper.m_177227_(new Vec3(1.5D, 2.0D, 1.5D));
		player.m_8999_(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
		return player;
	}

	/**
	 * Fails fast with IllegalStateException when the stats capability is absent, so a test never
	 * continues on missing data.
	 */
	private static StatsData data(ServerPlayer player) {
		return StatsProvider.get(StatsCapability.INSTANCE, player)
				.orElseThrow(() -> new IllegalStateException("no stats"));
	}

	/**
	 * Writes the fused state straight into both stats records instead of running a fusion flow:
	 * the body becomes leader and the proxy follower, each names the other as partner, both get
	 * the same fusion type, and only the body carries the 12000 timer.
	 */
	private static void fuse(ServerPlayer body, ServerPlayer proxy) {
		StatsData b = data(body), p = data(proxy);
		b.getStatus().setHasCreatedCharacter(true);
		p.getStatus().setHasCreatedCharacter(true);
		b.getStatus().setFused(true);
		b.getStatus().setFusionLeader(true);
		b.getStatus().setFusionPartnerUUID(proxy.m_20148_());
		p.getStatus().setFused(true);
		p.getStatus().setFusionLeader(false);
		p.getStatus().setFusionPartnerUUID(body.m_20148_());
		b.getStatus().setFusionType("POTHALA");
		p.getStatus().setFusionType("POTHALA");
		b.getStatus().setFusionTimer(12000);
		// The proxy's survival mode id is stored under champions_fusion_previous_mode before it is
		// switched to spectator.
		proxy.getPersistentData().m_128405_("champions_fusion_previous_mode", GameType.SURVIVAL.m_46392_());
		proxy.m_143403_(GameType.SPECTATOR);
	}

	/**
	 * Each failure is logged per player and swallowed, so one failed cleanup neither skips the
	 * next player nor hides the test's own failure; null entries from a setup that failed partway
	 * are skipped.
	 */
	private static void leave(GameTestHelper helper, ServerPlayer... players) {
		for (ServerPlayer player : players) {
			if (player == null) {
				continue;
			}
			try {
				FusionLifecycle.recover(player);
				helper.m_177100_().m_7654_().m_6846_().m_11286_(player);
			} catch (RuntimeException failure) {
				LOGGER.error("fusion GameTest cleanup failed", failure);
			}
		}
	}

	/**
	 * The proxy stays in spectator during the fusion and follows the body across
	 * dimensions, without anyone dying or the fusion ending.
	 */
	@GameTest(templateNamespace = "dragonminez_fusion", template = "empty", timeoutTicks = 200)
	public static void worldChangeKeepsTheFusionAndNobodyDies(GameTestHelper helper) {
		// Both start as null so the finally block can pass them to leave even when creating the
		// second player throws.
		ServerPlayer body = null;
		ServerPlayer proxy = null;
		try {
			body = player(helper);
			proxy = player(helper);
			fuse(body, proxy);
			helper.m_246336_(FusionControls.paired(body, proxy), "fusion not paired");
			// The attempt to put the proxy back into survival must report no change; the next
			// checks confirm it is still spectator, both players are alive and the pair is intact.
			helper.m_277053_(proxy.m_143403_(GameType.SURVIVAL), "proxy left spectator during the fusion");
			helper.m_246336_(proxy.f_8941_.m_9290_() == GameType.SPECTATOR,
					"proxy game mode " + proxy.f_8941_.m_9290_());
			helper.m_246336_(body.m_6084_() && proxy.m_6084_(), "game mode rule killed a fused player");
			helper.m_246336_(FusionControls.paired(body, proxy), "game mode rule ended the fusion");

			// Fails the test when the server has no Nether level, since the travel check needs
			// one.
			ServerLevel nether = helper.m_177100_().m_7654_().m_129880_(Level.f_46429_);
			helper.m_246336_(nether != null, "no nether");
			body.m_8999_(nether, 0.5D, 100.0D, 0.5D, 0.0F, 0.0F);
			helper.m_246336_(body.m_9236_() == nether, "body did not travel");
			// One fusion status tick is run by hand on the body instead of waiting for server
			// ticks, so after this single call the proxy must already be in the Nether within 5
			// blocks of the body.
			new FusionStatusHandler().onPlayerTick(body, data(body));

			helper.m_246336_(proxy.m_9236_() == nether,
					"proxy did not follow the body: " + proxy.m_9236_().m_46472_().m_135782_());
			helper.m_246336_(proxy.m_20270_(body) <= 5.0D, "proxy far from the body");
			helper.m_246336_(body.m_6084_() && proxy.m_6084_(), "dimension change killed a fused player");
			helper.m_246336_(FusionControls.paired(body, proxy), "dimension change ended the fusion");

			// The return trip keeps the body's x and z and uses height 100 in the test level, then
			// runs one more status tick so the proxy follows back.
			body.m_8999_(helper.m_177100_(), body.m_20185_(), 100.0D, body.m_20189_(), 0.0F, 0.0F);
			new FusionStatusHandler().onPlayerTick(body, data(body));
			helper.m_246336_(proxy.m_9236_() == helper.m_177100_() && FusionControls.paired(body, proxy), "return trip broke the fusion");
			helper.m_177412_();
		} catch (RuntimeException failure) {
			LOGGER.error("fusion GameTest failed", failure);
			throw failure;
		} finally {
			leave(helper, body, proxy);
		}
	}

	/**
	 * The Metamoru dance locks both dancers, fuses them at the flash and not
	 * before, and ends with both alive.
	 */
	@GameTest(templateNamespace = "dragonminez_fusion", template = "empty", timeoutTicks = 400)
	public static void metamoruCinematicFusesAtTheFlash(GameTestHelper helper) {
		FusionCinematicTimelines.Timeline timeline = FusionCinematicTimelines.METAMORU;
		// An array is used because the scheduled lambdas need effectively final references to
		// players assigned inside the try block.
		ServerPlayer[] pair = new ServerPlayer[2];
		try {
			pair[0] = player(helper);
			pair[1] = player(helper);
			// Places the second dancer 2 blocks along x from the first, at the same height and z.
			pair[1].m_8999_(helper.m_177100_(), pair[0].m_20185_() + 2.0D, pair[0].m_20186_(), pair[0].m_20189_(), 0.0F, 0.0F);
			StatsData a = data(pair[0]), b = data(pair[1]);
			a.getStatus().setHasCreatedCharacter(true);
			b.getStatus().setHasCreatedCharacter(true);

			helper.m_246336_(FusionCinematicService.startMetamoru(pair[0], pair[1], a, b),
					"the dance did not start");
			helper.m_246336_(FusionCinematicService.locked(pair[0])
					&& FusionCinematicService.locked(pair[1]), "dancers not locked");
			helper.m_277053_(a.getStatus().isFused(), "fused before the flash");
		} catch (RuntimeException failure) {
			LOGGER.error("fusion GameTest failed", failure);
			leave(helper, pair);
			throw failure;
		}

		// Checks run at tick times counted from the fuse tick; with a fuse tick of 100 this early
		// check runs at 90 and the next at 105. Each failing check cleans up before failing, since
		// a failed test runs no later callback.
		helper.m_177306_(timeline.fuseTick() - 10, () -> {
			if (data(pair[0]).getStatus().isFused()) {
				leave(helper, pair);
				helper.m_177284_("fused before the flash");
			}
		});
		helper.m_177306_(timeline.fuseTick() + 5, () -> {
			boolean fused = data(pair[0]).getStatus().isFused()
					&& FusionControls.paired(pair[0], pair[1]);
			if (!fused || pair[1].f_8941_.m_9290_() != GameType.SPECTATOR) {
				leave(helper, pair);
				helper.m_177284_("not fused at the flash: fused=" + fused
						+ " proxy=" + pair[1].f_8941_.m_9290_());
			}
		});
		// Runs after the whole scene; the 400 tick timeout must exceed the timeline duration plus
		// 5 or this check never runs, and finally removes both dancers whatever the outcome.
		helper.m_177306_(timeline.duration() + 5, () -> {
			try {
				helper.m_277053_(FusionCinematicService.busy(pair[0]), "the scene never ended");
				helper.m_246336_(pair[0].m_6084_() && pair[1].m_6084_(), "a dancer died");
				helper.m_177412_();
			} finally {
				leave(helper, pair);
			}
		});
	}

	/**
	 * Killing the proxy ends the fusion while the body survives.
	 */
	@GameTest(templateNamespace = "dragonminez_fusion", template = "empty", timeoutTicks = 200)
	public static void aDyingProxyEndsTheFusionButSparesTheBody(GameTestHelper helper) {
		ServerPlayer body = null;
		ServerPlayer proxy = null;
		try {
			body = player(helper);
			proxy = player(helper);
			fuse(body, proxy);
			// Kills the proxy directly; the body must still be alive and its own fused flag must
			// already be cleared.
			proxy.m_6074_();
			helper.m_246336_(body.m_6084_(), "the body died with its proxy");
			helper.m_277053_(data(body).getStatus().isFused(), "fusion still active after the proxy died");
			helper.m_177412_();
		} catch (RuntimeException failure) {
			LOGGER.error("fusion GameTest failed", failure);
			throw failure;
		} finally {
			leave(helper, body, proxy);
		}
	}
}
