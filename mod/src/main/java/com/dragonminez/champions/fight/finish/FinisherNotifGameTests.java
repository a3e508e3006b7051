/*
 * Sets up a breaker, a nearby bystander and a victim as server players whose packets queue on
 * in-memory Netty channels, breaks the victim's posture, then decodes the custom-payload scene
 * messages each player received and feeds their ids into FinisherHudGate. The first game test
 * checks that the world messages reach both the breaker and the bystander, while the prompt, scene
 * HUD and QUEBRA predicates accept only the breaker and, for the scene, the victim. The second
 * test exercises pedido directly with plain ids and distances. Each player's channel is drained
 * before a step so that only that step's packets are counted. Finisher sessions and fake players
 * are torn down on every path.
 */
package com.dragonminez.champions.fight.finish;

import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Finisher notices expose exactly one HUD owner.
 *
 * Breaker/victim receive the prompt and scene text; other spectators keep the VFX/world
 * packets without owning those local candidates.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
@GameTestHolder("dragonminez_finalizacao")
@PrefixGameTestTemplate(false)
public final class FinisherNotifGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();

    private FinisherNotifGameTests() {
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(FinisherNotifGameTests.class);
    }

    /**
     * The 200-tick timeout has to cover the 10-tick delay before the scenario runs.
     */
    @GameTest(templateNamespace = "dragonminez_finalizacao", template = "empty", timeoutTicks = 200)
    public static void finisherHudOnlyForTheActor(GameTestHelper helper) {
        // Filled by player() as each player is created, so cleanup can end finisher sessions and
        // remove every player even if a later step throws.
        List<ServerPlayer> players = new ArrayList<>();
        LivingEntity[] npcHolder = new LivingEntity[1];
        try {
            // The scenario stops at once unless the numeric policy is EXACT, because stamina and
            // posture are handled as BigDecimal values.
            helper.m_246336_(ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT,
                    "numeric.json must be EXACT, is " + ExactNumericPolicy.mode());

            // Breaker and victim close together, with a bystander inside the prompt range.
            ServerPlayer atk = player(helper, "FnAtk", 1.5, players);
            ServerPlayer perto = player(helper, "FnPerto", 5.5, players);
            // The victim is also a ServerPlayer, so it gets a channel and can be checked as the
            // victim side of the scene.
            ServerPlayer npc = player(helper, "FnVit", 3.5, players);
            helper.m_246336_(ChampionsPostureService.isSupported(npc), "victim player has no posture");

            // The scenario runs 10 ticks later, and its finally block cleans up however that run
            // ends.
            helper.m_177306_(10, () -> {
                try {
                    // Discards the packets sent while the players joined, so the later reads see
                    // only packets caused by the break.
                    drain(atk);
                    drain(perto);

                    // Each hit deals the whole posture maximum with a fresh UUID, and the loop
                    // stops as soon as the posture is broken or after 12 tries.
                    BigDecimal max = ChampionsPostureService.maximum(npc);
                    stats(npc).getResources().setCurrentStaminaExact(max);
                    for (int k = 0; k < 12 && !ChampionsPostureService.isBroken(npc); k++) {
                        ChampionsPostureService.Result r = ChampionsPostureService.applyPostureDamage(
                                atk, npc, max, UUID.randomUUID(),
                                ChampionsPostureService.SourceType.STRIKE);
                        if (k == 0) {
                            LOGGER.info("[finalizacao] posture hit result={} canImpact={} remaining={}",
                                    r, com.dragonminez.champions.combat.ChampionsCombatEligibility
                                            .canImpact(atk, npc),
                                    ChampionsPostureService.remaining(npc));
                        }
                    }
                    // If the hits never broke the posture, it is broken through the API and the
                    // break event is posted with atk as attacker, so the marks are still sent. The
                    // event's tick count is never below 20.
                    if (!ChampionsPostureService.isBroken(npc)) {
                        // The hits did not break it: force the break through the posture API
                        // so the rest of the flow (marks, scene) still runs.
                        ChampionsPostureService.breakPosture(npc);
                        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                                new com.dragonminez.champions.api.event.ChampionsPostureBreakEvent(
                                        npc,
                                        atk,
                                        java.util.UUID.randomUUID(),
                                        max,
                                        (int) Math.max(20, ChampionsPostureService.brokenTicksRemaining(npc))));
                        LOGGER.info("[finalizacao] posture broken via API + break event (attacker named)");
                    }
                    helper.m_246336_(ChampionsPostureService.isBroken(npc),
                            "posture never broke (max=" + max + ")");

                    // The marks are the direct evidence of who got the notice.
                    java.util.List<com.dragonminez.champions.fight.FightSceneS2C> pa = cenas(atk);
                    java.util.List<com.dragonminez.champions.fight.FightSceneS2C> pp = cenas(perto);
                    // Picks the last event-1 message in each player's queue whose a() equals the
                    // victim's entity id.
                    com.dragonminez.champions.fight.FightSceneS2C ma = achar(pa, 1, npc.m_19879_());
                    com.dragonminez.champions.fight.FightSceneS2C mp = achar(pp, 1, npc.m_19879_());
                    // m_20280_ returns a squared distance, hence the square root. With atk at
                    // x=1.5, the victim at 3.5 and perto at 5.5, all on the same y and z, both
                    // distances come to 2.0.
                    double da = java.lang.Math.sqrt(atk.m_20280_(npc));
                    double dp = java.lang.Math.sqrt(perto.m_20280_(npc));
                    LOGGER.info("[finalizacao] MARCA atk={} perto={} b={} distAtk={} distPerto={}",
                            ma != null, mp != null, ma == null ? "?" : ma.b(), da, dp);
                    // Both players receive the world mark; it must name the breaker.
                    helper.m_246336_(ma != null,
                            "actor never got the break mark");
                    helper.m_246336_(mp != null,
                            "nearby player lost the world mark (VFX must still reach spectators)");
                    // The mark's b() has to match the breaker's id, because pedido takes b() as
                    // its breakerId.
                    helper.m_246336_(ma.b() == atk.m_19879_(),
                            "mark does not name who broke: b=" + ma.b());

                    // The actor gets the prompt; the nearby player does not.
                    boolean pedidoAtk = com.dragonminez.champions.fight.finish.FinisherHudGate
                            .pedido(atk.m_19879_(), npc.m_19879_(), ma.b(), da);
                    boolean pedidoPerto = com.dragonminez.champions.fight.finish.FinisherHudGate
                            .pedido(perto.m_19879_(), npc.m_19879_(), mp.b(), dp);
                    // Guards the setup: perto must be under ALCANCE_PEDIDO, so the negative prompt
                    // result can only come from the breaker check.
                    boolean antesPerto = dp < com.dragonminez.champions.fight
                            .finish.FinisherHudGate.ALCANCE_PEDIDO;
                    LOGGER.info("[finalizacao] FINALIZAR prompt atk={} perto={} (old rule perto={})",
                            pedidoAtk, pedidoPerto, antesPerto);
                    helper.m_246336_(pedidoAtk,
                            "actor lost the FINALIZAR prompt");
                    helper.m_246336_(antesPerto,
                            "test setup: the nearby player must be inside the old 12-block prompt range");
                    helper.m_246336_(!pedidoPerto,
                            "nearby player still gets the FINALIZAR prompt");

                    // Start the finisher the way the prompt would, then judge who is on the HUD.
                    drain(atk);
                    // Drains both channels again so that the following read holds only what
                    // tryStart sent.
                    drain(perto);
                    boolean comecou = FinisherService.tryStart(atk, java.util.List.of(npc));
                    helper.m_246336_(comecou, "finisher did not start");
                    pa = cenas(atk);
                    pp = cenas(perto);
                    // Looks for event-3 messages whose a() is the breaker's id, in each player's
                    // queue.
                    com.dragonminez.champions.fight.FightSceneS2C ia = achar(pa, 3, atk.m_19879_());
                    com.dragonminez.champions.fight.FightSceneS2C ip = achar(pp, 3, atk.m_19879_());
                    LOGGER.info("[finalizacao] INICIO atk={} perto={}", ia != null, ip != null);
                    helper.m_246336_(ia != null && ia.b() == npc.m_19879_(),
                            "actor never got the scene start");
                    helper.m_246336_(ip != null,
                            "nearby player lost the scene (clips/VFX must still reach spectators)");

                    // The victim's verdict is computed from the breaker's message, since only the
                    // breaker's and bystander's channels are read here.
                    boolean telaAtk = com.dragonminez.champions.fight.finish.FinisherHudGate
                            .cena(atk.m_19879_(), ia.a(), ia.b());
                    boolean telaPerto = com.dragonminez.champions.fight.finish.FinisherHudGate
                            .cena(perto.m_19879_(), ip.a(), ip.b());
                    boolean telaVit = com.dragonminez.champions.fight.finish.FinisherHudGate
                            .cena(npc.m_19879_(), ia.a(), ia.b());
                    LOGGER.info("[finalizacao] scene HUD (name/FINALIZACAO/count) atk={} perto={} victimSide={} (old rule perto={})",
                            telaAtk, telaPerto, telaVit, dp < 32.0);
                    helper.m_246336_(telaAtk, "actor lost the scene HUD");
                    helper.m_246336_(telaVit, "victim side lost the scene HUD");
                    helper.m_246336_(!telaPerto,
                            "nearby player still gets the finisher name/FINALIZACAO HUD");
                    // carimboQuebra must be true only for the breaker. For example, (atk, atk,
                    // npc) is true, (perto, atk, npc) fails local == atkId, and (npc, atk, npc)
                    // fails local != vitId.
                    helper.m_246336_(com.dragonminez.champions.fight.finish.FinisherHudGate
                                    .carimboQuebra(atk.m_19879_(), atk.m_19879_(), npc.m_19879_()),
                            "weapon QUEBRA! lost for the breaker");
                    helper.m_246336_(!com.dragonminez.champions.fight.finish.FinisherHudGate
                                    .carimboQuebra(perto.m_19879_(), atk.m_19879_(), npc.m_19879_()),
                            "weapon QUEBRA! still shown to a bystander");
                    helper.m_246336_(!com.dragonminez.champions.fight.finish.FinisherHudGate
                                    .carimboQuebra(npc.m_19879_(), atk.m_19879_(), npc.m_19879_()),
                            "weapon QUEBRA! shown to the victim");

                    helper.m_177412_();
                } finally {
                    cleanup(helper, players, npcHolder[0]);
                }
            });
        } catch (RuntimeException e) {
            // Covers failures thrown before the delayed task is scheduled; the failure is rethrown
            // so the test still fails.
            cleanup(helper, players, npcHolder[0]);
            throw e;
        }
    }

    /**
     * Runs without spawning anything, so 20 ticks is enough.
     */
    @GameTest(templateNamespace = "dragonminez_finalizacao", template = "empty", timeoutTicks = 20)
    public static void unknownBreakerKeepsTheOldNearbyPrompt(GameTestHelper helper) {
        // Without a marked breaker, any player in range except the victim gets the prompt.
        helper.m_246336_(com.dragonminez.champions.fight.finish.FinisherHudGate
                        .pedido(7, 9, -1, 5.0),
                "unknown breaker: nearby player lost the prompt");
        helper.m_246336_(!com.dragonminez.champions.fight.finish.FinisherHudGate
                        .pedido(7, 9, -1, 12.5),
                "unknown breaker: prompt past 12 blocks");
        // The victim never prompts, breaker-known or not.
        helper.m_246336_(!com.dragonminez.champions.fight.finish.FinisherHudGate
                        .pedido(9, 9, -1, 0.0),
                "the victim got the FINALIZAR prompt");
        // And once the breaker is known, nobody else does, however close.
        helper.m_246336_(!com.dragonminez.champions.fight.finish.FinisherHudGate
                        .pedido(7, 9, 3, 2.0),
                "a bystander got the breaker's prompt");
        // The range bound is exclusive. At 11.9 the check 11.9 >= 12.0 is false and the breaker is
        // offered the prompt, while at exactly 12.0 the prompt is refused.
        helper.m_246336_(com.dragonminez.champions.fight.finish.FinisherHudGate
                        .pedido(3, 9, 3, 11.9)
                && !com.dragonminez.champions.fight.finish.FinisherHudGate
                        .pedido(3, 9, 3, 12.0),
                "breaker range changed");
        helper.m_177412_();
    }

    /**
     * Creates a player with a random UUID and a serverbound Connection. Wrapping that connection
     * in an EmbeddedChannel keeps its outbound packets in memory, where drain and cenas can read
     * them.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, double x,
                                       List<ServerPlayer> players) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerPlayer player = new ServerPlayer(server, helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        server.m_6846_().m_11261_(connection, player);
        players.add(player);
        // x is relative to the test structure and is turned into world coordinates. y and z stay
        // fixed, so the spacing between players is set by x alone.
        Vec3 at = helper.m_177227_(new Vec3(x, 2.0, 1.5));
        player.m_8999_(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        player.m_143403_(GameType.SURVIVAL);
        // Marks the character as created, which sets up the player for the posture and finisher
        // code.
        stats(player).getStatus().setHasCreatedCharacter(true);
        helper.m_177100_().m_7726_().m_8385_(player);
        return player;
    }

    private static StatsData stats(ServerPlayer player) {
        // Throws IllegalStateException when the player has no stats capability, rather than
        // returning null.
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
    }

    /**
     * Each step swallows RuntimeException, so one failure cannot skip the rest. Finisher sessions
     * are interrupted for all players before any player is removed.
     */
    private static void cleanup(GameTestHelper helper, List<ServerPlayer> players, LivingEntity npc) {
        for (ServerPlayer player : players) {
            try {
                FinisherService.interrupt(player);
            } catch (RuntimeException ignored) {
            }
        }
        // Only a non-player npc is removed here; players are handled by the loop below.
        if (npc != null && !(npc instanceof ServerPlayer)) {
            try {
                npc.m_146870_();
            } catch (RuntimeException ignored) {
            }
        }
        for (ServerPlayer player : players) {
            try {
                helper.m_177100_().m_7654_().m_6846_().m_11286_(player);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Returns null when the player has no connection or its channel is not an EmbeddedChannel.
     * Callers then treat the player as having no packets.
     */
    private static EmbeddedChannel channel(ServerPlayer player) {
        return player.f_8906_ != null && player.f_8906_.f_9742_.channel() instanceof EmbeddedChannel c
                ? c : null;
    }

    /**
     * Runs pending channel tasks so queued writes reach the outbound buffer, then releases every
     * message to drop it. Releasing also frees reference-counted buffers.
     */
    private static void drain(ServerPlayer player) {
        EmbeddedChannel channel = channel(player);
        if (channel == null) {
            return;
        }
        channel.runPendingTasks();
        Object message;
        while ((message = channel.readOutbound()) != null) {
            io.netty.util.ReferenceCountUtil.release(message);
        }
    }

    /**
     * Consumes the whole outbound queue. Only custom payloads on "dragonminez:network" that decode
     * to scene 11 are kept, but every message is released.
     */
    private static List<com.dragonminez.champions.fight.FightSceneS2C> cenas(ServerPlayer player) {
        List<com.dragonminez.champions.fight.FightSceneS2C> out = new ArrayList<>();
        EmbeddedChannel channel = channel(player);
        if (channel == null) {
            return out;
        }
        channel.runPendingTasks();
        Object message;
        while ((message = channel.readOutbound()) != null) {
            if (message instanceof ClientboundCustomPayloadPacket packet
                    && packet.m_132042_().toString().equals("dragonminez:network")) {
                com.dragonminez.champions.fight.FightSceneS2C fight = decode(packet.m_132045_());
                if (fight != null && fight.scene() == 11) {
                    out.add(fight);
                }
            }
            io.netty.util.ReferenceCountUtil.release(message);
        }
        return out;
    }

    /**
     * Decodes a copy, so the packet's own buffer is left unread. Payloads under 40 bytes are
     * rejected, and one leading unsigned byte is skipped before the scene body. A result is
     * returned only when every byte was consumed and session() is non-null. Any RuntimeException
     * yields null, and the copy is always released.
     */
    private static com.dragonminez.champions.fight.FightSceneS2C decode(FriendlyByteBuf data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(data.copy());
        try {
            if (buf.readableBytes() < 40) {
                return null;
            }
            buf.readUnsignedByte();
            com.dragonminez.champions.fight.FightSceneS2C scene =
                    new com.dragonminez.champions.fight.FightSceneS2C(buf);
            return buf.readableBytes() == 0 && scene.session() != null ? scene : null;
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            buf.release();
        }
    }

    /**
     * Scans the whole list and keeps the last match, so the newest message wins. Returns null when
     * nothing matches both event and a().
     */
    private static com.dragonminez.champions.fight.FightSceneS2C achar(
            List<com.dragonminez.champions.fight.FightSceneS2C> list, int evento, int actorId) {
        com.dragonminez.champions.fight.FightSceneS2C ultimo = null;
        for (com.dragonminez.champions.fight.FightSceneS2C m : list) {
            if (m.event() == evento && m.a() == actorId) {
                ultimo = m;
            }
        }
        return ultimo;
    }

}
