/*
 * Runs three server GameTests of fusion with fake players that join the live player list and stand
 * in the test level. Each test builds its players with player, then either marks them fused by
 * hand with fuse or starts the Metamoru cinematic. It checks assertions against their StatsData
 * status, game mode and life, and hands them to leave so the fusion is recovered and they are
 * removed from the player list. The cinematic test spans many ticks, so its checks and its final
 * cleanup run as steps scheduled at ticks of the timeline.
 */
package com.dragonminez.champions.fusion;

import com.dragonminez.champions.cutscene.CutsceneClock;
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

/**
 * Server GameTests for fusion, run with fake players on the live player list: a fused pair crossing dimensions,
 * the Metamoru cinematic fusing at its flash, and a dying proxy ending the fusion without killing the body.
 */
@GameTestHolder("dragonminez_fusion")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FusionDimensionGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();

    private FusionDimensionGameTests() {}

    @SubscribeEvent
    public static void register(final RegisterGameTestsEvent event) {
        event.register(FusionDimensionGameTests.class);
    }

    /**
     * Builds a fake player with a random UUID and joins it to the server's player list. The player
     * then stands in the test level, so every test begins with both players in the same level.
     */
    private static ServerPlayer player(final GameTestHelper helper) {
        final MinecraftServer server = helper.m_177100_().m_7654_();
        final ServerPlayer player = new ServerPlayer(server, helper.m_177100_(), new GameProfile(UUID.randomUUID(), "fusion-test"));
        final Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel object is not kept: constructing it attaches the connection to an in-memory
        // Netty channel before the player-list join uses that connection.
        new EmbeddedChannel(connection);
        server.m_6846_().m_11261_(connection, player);
        // The offset (1.5, 2.0, 1.5) is given relative to the test and converted before the player
        // is moved there.
        final Vec3 at = helper.m_177227_(new Vec3(1.5, 2.0, 1.5));
        player.m_8999_(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);

        return player;
    }

    /**
     * A player without the stats capability makes the test throw IllegalStateException instead of
     * getting null back.
     */
    private static StatsData data(final ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(() -> new IllegalStateException("no stats"));
    }

    /**
     * Writes the fused state directly rather than going through invites. The body is leader and
     * the proxy follower, each holds the other's UUID, both get type POTHALA, and only the body
     * gets the 12000 timer. The proxy's survival mode id is saved in persistent data before it is
     * switched to spectator.
     */
    private static void fuse(final ServerPlayer body, final ServerPlayer proxy) {
        final StatsData b = data(body);
        final StatsData p = data(proxy);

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
        proxy.getPersistentData().m_128405_("champions_fusion_previous_mode", GameType.SURVIVAL.m_46392_());
        proxy.m_143403_(GameType.SPECTATOR);
    }

    // Recovers each fake player from the fusion and removes it from the player list; cleanup failures are only logged.
    private static void leave(final GameTestHelper helper, final ServerPlayer... players) {
        for (final ServerPlayer player : players) {
            // A test that fails before creating both players passes nulls here, and those are
            // skipped.
            if (player == null) continue;

            // The try sits inside the loop, so a failed recovery of one player still lets the next
            // player be recovered and removed.
            try {
                FusionLifecycle.recover(player);
                helper.m_177100_().m_7654_().m_6846_().m_11286_(player);
            } catch (final RuntimeException failure) {
                LOGGER.error("fusion GameTest cleanup failed", failure);
            }
        }
    }

    /**
     * Covers a blocked game-mode change and a round trip to the nether and back, with the status
     * tick driven by hand so each check runs in the same call.
     */
    @GameTest(templateNamespace = "dragonminez_fusion", template = "empty", timeoutTicks = 200)
    public static void worldChangeKeepsTheFusionAndNobodyDies(final GameTestHelper helper) {
        ServerPlayer body = null;
        ServerPlayer proxy = null;

        try {
            body = player(helper);
            proxy = player(helper);
            fuse(body, proxy);

            helper.m_246336_(FusionControls.paired(body, proxy), "fusion not paired");
            // While fused, the switch of the proxy to survival must report false, and the mode
            // must still read spectator afterwards.
            helper.m_277053_(proxy.m_143403_(GameType.SURVIVAL), "proxy left spectator during the fusion");
            helper.m_246336_(proxy.f_8941_.m_9290_() == GameType.SPECTATOR, "proxy game mode " + proxy.f_8941_.m_9290_());
            helper.m_246336_(body.m_6084_() && proxy.m_6084_(), "game mode rule killed a fused player");
            helper.m_246336_(FusionControls.paired(body, proxy), "game mode rule ended the fusion");

            // The body travels to the nether; the next status tick has to bring the proxy along.
            final net.minecraft.server.level.ServerLevel nether = helper.m_177100_().m_7654_().m_129880_(Level.f_46429_);
            helper.m_246336_(nether != null, "no nether");
            body.m_8999_(nether, 0.5, 100.0, 0.5, 0.0F, 0.0F);
            helper.m_246336_(body.m_9236_() == nether, "body did not travel");

            // The handler is called directly for the body instead of waiting for a server tick, so
            // the proxy's level can be checked on the next line.
            new FusionStatusHandler().onPlayerTick(body, data(body));
            helper.m_246336_(proxy.m_9236_() == nether, "proxy did not follow the body: " + proxy.m_9236_().m_46472_().m_135782_());
            // After following, the proxy must be within 5 blocks of the body.
            helper.m_246336_(proxy.m_20270_(body) <= 5.0, "proxy far from the body");
            helper.m_246336_(body.m_6084_() && proxy.m_6084_(), "dimension change killed a fused player");
            helper.m_246336_(FusionControls.paired(body, proxy), "dimension change ended the fusion");

            // And back to the test level.
            body.m_8999_(helper.m_177100_(), body.m_20185_(), 100.0, body.m_20189_(), 0.0F, 0.0F);
            new FusionStatusHandler().onPlayerTick(body, data(body));
            helper.m_246336_(proxy.m_9236_() == helper.m_177100_() && FusionControls.paired(body, proxy), "return trip broke the fusion");

            helper.m_177412_();
        } catch (final RuntimeException failure) {
            // The failure is logged and rethrown so the GameTest still reports it; finally then
            // cleans up both players.
            LOGGER.error("fusion GameTest failed", failure);
            throw failure;
        } finally {
            leave(helper, body, proxy);
        }
    }

    @GameTest(templateNamespace = "dragonminez_fusion", template = "empty", timeoutTicks = 400)
    public static void metamoruCinematicFusesAtTheFlash(final GameTestHelper helper) {
        final FusionCinematicTimelines.Timeline timeline = FusionCinematicTimelines.METAMORU;
        // An array, because the scheduled lambdas below can only capture effectively final locals,
        // and the players are assigned inside the try.
        final ServerPlayer[] pair = new ServerPlayer[2];

        try {
            pair[0] = player(helper);
            pair[1] = player(helper);
            // The second player is placed 2 blocks along x from the first, at the same y and z.
            pair[1].m_8999_(helper.m_177100_(), pair[0].m_20185_() + 2.0, pair[0].m_20186_(), pair[0].m_20189_(), 0.0F, 0.0F);

            final StatsData a = data(pair[0]);
            final StatsData b = data(pair[1]);

            a.getStatus().setHasCreatedCharacter(true);
            b.getStatus().setHasCreatedCharacter(true);

            // Start the fusion cutscene on the game clock instead of real time; the previous property value is restored afterwards.
            final String clock = "dragonminez.champions.cutsceneRealTime." + CutsceneClock.Family.FUSION.key();
            final String before = System.getProperty(clock);
            final boolean started;

            try {
                System.setProperty(clock, "false");
                started = FusionCinematicService.startMetamoru(pair[0], pair[1], a, b);
            } finally {
                if (before == null) System.clearProperty(clock);
                else System.setProperty(clock, before);
            }
            helper.m_246336_(started, "the dance did not start");
            // The session id is read once and sent with every beat answer.
            final long session = FusionCinematicService.sessionOf(pair[0]);
            // Beat ticks depend on whether either player is compact, and they are computed once
            // for the whole scene.
            final int[] beats = FusionRhythm.beats(FusionInviteService.compact(pair[0]) || FusionInviteService.compact(pair[1]));

            for (int beat = 0; beat < beats.length; beat++) {
                // A copy of the loop index, since the lambda cannot capture the changing beat
                // variable.
                final int which = beat;
                helper.m_177306_(beats[beat], () -> {
                    // Both dancers answer every beat.
                    FusionCinematicService.rhythm(pair[0], session, which, 0);
                    FusionCinematicService.rhythm(pair[1], session, which, 0);
                });
            }

            helper.m_246336_(FusionCinematicService.locked(pair[0]) && FusionCinematicService.locked(pair[1]), "dancers not locked");
            // Straight after the start, the leader must not be fused yet.
            helper.m_277053_(a.getStatus().isFused(), "fused before the flash");
        } catch (final RuntimeException failure) {
            // Only failures during setup land here; the scheduled steps below do their own cleanup
            // before failing.
            LOGGER.error("fusion GameTest failed", failure);
            leave(helper, pair);
            throw failure;
        }

        // Shortly before the flash the pair must not be fused yet.
        helper.m_177306_(timeline.fuseTick() - 10, () -> {
            if (data(pair[0]).getStatus().isFused()) {
                // leave runs before the failure call, because that call throws and would skip
                // anything after it.
                leave(helper, pair);
                helper.m_177284_("fused before the flash");
            }
        });

        // Just after the flash the pair is fused and the proxy is a spectator.
        helper.m_177306_(timeline.fuseTick() + 5, () -> {
            final boolean fused = data(pair[0]).getStatus().isFused() && FusionControls.paired(pair[0], pair[1]);

            // Both conditions are needed: the pair must be fused and paired, and the proxy must
            // have become a spectator.
            if (!fused || pair[1].f_8941_.m_9290_() != GameType.SPECTATOR) {
                leave(helper, pair);
                helper.m_177284_("not fused at the flash: fused=" + fused + " proxy=" + pair[1].f_8941_.m_9290_());
            }
        });

        // Five ticks past the timeline's duration, the scene must no longer be busy and both
        // players must be alive; finally removes the pair whether the assertions pass or not.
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
     * Kills the proxy of a hand-made fusion and checks that the body survives and is no longer
     * fused.
     */
    @GameTest(templateNamespace = "dragonminez_fusion", template = "empty", timeoutTicks = 200)
    public static void aDyingProxyEndsTheFusionButSparesTheBody(final GameTestHelper helper) {
        ServerPlayer body = null;
        ServerPlayer proxy = null;

        try {
            body = player(helper);
            proxy = player(helper);
            fuse(body, proxy);

            proxy.m_6074_();
            helper.m_246336_(body.m_6084_(), "the body died with its proxy");
            // Asserts that the body's fused flag was cleared by the proxy's death.
            helper.m_277053_(data(body).getStatus().isFused(), "fusion still active after the proxy died");

            helper.m_177412_();
        } catch (final RuntimeException failure) {
            LOGGER.error("fusion GameTest failed", failure);
            throw failure;
        } finally {
            leave(helper, body, proxy);
        }
    }
}
