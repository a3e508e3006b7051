/*
 * Game tests, registered on the mod event bus, that spawn armor stands in the ultimate_arena
 * template. One test checks that a session started through ChampionsCombatEngine.begin outlives
 * its presentation cue but still expires when abandoned. The others check that
 * ChampionsCinematicPositioning.approach yields an anchor that safe accepts, moves it when the
 * target moves or the spot is filled, and returns null across a wall. Each test calls
 * h.m_177412_() only after its checks.
 */
package com.dragonminez.champions.combat;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsUltimatePositioningGameTests {
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ChampionsUltimatePositioningGameTests.class);
    }

    /**
     * timeoutTicks 320 leaves room for the check scheduled at the timeline duration plus 22; the
     * other tests keep the default limit.
     */
    @GameTest(templateNamespace = "minecraft", template = "ultimate_arena", timeoutTicks = 320)
    public static void ultimateWatchdogKeepsOrbitAndExpiresAbandonedSession(GameTestHelper h) {
        LivingEntity caster = actor(h, 4, 3, 12);
        UUID id = UUID.randomUUID();
        ChampionsUltimateDefinition definition =
                ChampionsUltimateAttacks.definition("teleport_kamehameha");
        MinecraftServer server = h.m_177100_().m_7654_();
        long started = h.m_177100_().m_46467_();
        // The caster is the only participant, in role "attacker", and the callback ignores its
        // reason. Only presence in ChampionsCombatEngine.byId is observed. started serves as the
        // first and third time argument and as the base for definition.expiresAt.
        h.m_246336_(
                ChampionsCombatEngine.begin(
                        server,
                        id,
                        "dragonminez:teleport_kamehameha",
                        "ORBIT",
                        Map.of(caster.m_20148_(), "attacker"),
                        null,
                        started,
                        definition.expiresAt(started),
                        started,
                        reason -> {}),
                "Session must start");
        // The check is scheduled at 121, one tick after the tick 120 named in the message, and the
        // session must still be live then.
        h.m_177306_(121L, () -> h.m_246336_(
                ChampionsCombatEngine.byId(id) != null,
                "Presentation cue at tick 99 must not cancel orbit at tick 120"));
        // With no further input, the session must be gone 22 ticks past the timeline duration.
        // This delay has to stay under the 320-tick timeout, or the check never runs.
        h.m_177306_(definition.timeline().duration() + 22, () -> {
            h.m_246336_(ChampionsCombatEngine.byId(id) == null,
                    "Abandoned session must still expire");
            h.m_177412_();
        });
    }

    /**
     * Callers place the caster at (4, 3, 12) and the target at (12, 3, 12), eight blocks apart
     * along x.
     */
    private static LivingEntity actor(GameTestHelper helper, int x, int y, int z) {
        ArmorStand actor = helper.m_177176_(EntityType.f_20529_, new BlockPos(x, y, z));
        actor.m_20242_(true);
        return actor;
    }

    /**
     * Shared check: approach must return an anchor, and safe, called with true, must accept it.
     * The anchor is returned so tests can compare positions.
     */
    private static Vec3 anchor(GameTestHelper h, LivingEntity caster, LivingEntity target) {
        Vec3 anchor = ChampionsCinematicPositioning.approach(h.m_177100_(), caster, target);
        h.m_246336_(anchor != null, "Expected reachable cinematic anchor");
        h.m_246336_(
                ChampionsCinematicPositioning.safe(h.m_177100_(), caster, target, anchor, true),
                "Selected anchor must satisfy real world collision and sight lines");
        return anchor;
    }

    @GameTest(templateNamespace = "minecraft", template = "ultimate_arena")
    public static void stationaryAndMovingFlyingTarget(GameTestHelper h) {
        LivingEntity caster = actor(h, 4, 3, 12);
        LivingEntity target = actor(h, 12, 3, 12);
        Vec3 before = anchor(h, caster, target);
        // The target is moved by the offsets (3, 3, 2) to act as a flying target. The anchor must
        // then shift by more than 2 blocks.
        target.m_146884_(target.m_20182_().m_82520_(3.0, 3.0, 2.0));
        Vec3 after = anchor(h, caster, target);
        h.m_246336_(before.m_82554_(after) > 2.0, "Moving target must recompute the anchor");
        // Raising the caster by 4 checks that an anchor is still found when the caster is the one
        // off the ground.
        caster.m_146884_(caster.m_20182_().m_82520_(0.0, 4.0, 0.0));
        anchor(h, caster, target);
        h.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", template = "ultimate_arena")
    public static void interveningWallRejectsWithoutTeleport(GameTestHelper h) {
        LivingEntity caster = actor(h, 4, 3, 12);
        LivingEntity target = actor(h, 12, 3, 12);
        // Fills the plane x = 8, y 0 to 9, z 0 to 23, which lies between caster x 4 and target x
        // 12. The straight line between them crosses it.
        for (int y = 0; y < 10; y++) {
            for (int z = 0; z < 24; z++) {
                h.m_177245_(new BlockPos(8, y, z), Blocks.f_50069_);
            }
        }
        h.m_246336_(
                ChampionsCinematicPositioning.approach(h.m_177100_(), caster, target) == null,
                "No approach may cross the blocking wall");
        h.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", template = "ultimate_arena")
    public static void occupiedPreferredAnchorFindsAlternative(GameTestHelper h) {
        LivingEntity caster = actor(h, 4, 3, 12);
        LivingEntity target = actor(h, 12, 3, 12);
        Vec3 preferred = anchor(h, caster, target);
        // A second stand moved onto the preferred anchor, plus a block set at that anchor's block
        // position, fill the spot with both an entity and a block.
        ArmorStand blocker = h.m_177176_(EntityType.f_20529_, new BlockPos(1, 3, 1));
        blocker.m_146884_(preferred);
        blocker.m_20242_(true);
        h.m_177100_().m_46597_(
                BlockPos.m_274446_(preferred),
                Blocks.f_50069_.m_49966_());
        Vec3 alternative = anchor(h, caster, target);
        // The 0.2 margin tolerates tiny offsets but rules out picking the same, now filled, point.
        h.m_246336_(alternative.m_82554_(preferred) > 0.2,
                "Blocked primary anchor must not be selected");
        h.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", template = "ultimate_arena")
    public static void floorCorridorAndLowCeilingDoNotEmbedCaster(GameTestHelper h) {
        // A floor at y 2, walls at z 10 and z 14 up to y 5, and a ceiling at y 5 leave a channel
        // along x 1 to 19. The channel is two blocks high (y 3 to 4) and three wide (z 11 to 13),
        // with both actors inside.
        for (int x = 1; x < 20; x++) {
            for (int z = 10; z <= 14; z++) h.m_177245_(new BlockPos(x, 2, z), Blocks.f_50069_);
        }
        for (int x = 1; x < 20; x++) {
            for (int y = 3; y <= 5; y++) {
                h.m_177245_(new BlockPos(x, y, 10), Blocks.f_50069_);
                h.m_177245_(new BlockPos(x, y, 14), Blocks.f_50069_);
            }
        }
        for (int x = 1; x < 20; x++) {
            for (int z = 10; z <= 14; z++) h.m_177245_(new BlockPos(x, 5, z), Blocks.f_50069_);
        }
        LivingEntity caster = actor(h, 4, 3, 12);
        LivingEntity target = actor(h, 12, 3, 12);
        anchor(h, caster, target);
        h.m_177412_();
    }
}
