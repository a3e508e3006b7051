/*
 * Game tests for the soul-guard lifecycle of ChampionsNpcFighterEntity, collected through the
 * MOD-bus register handler. They check that the skill pool merges profile ki moves with learned
 * techniques, that calling configureSoulGuard again during a patrol leaves the AI running, that
 * exact health comes from a profile and survives a save and reload, and that a soul guardian
 * survives the Peaceful despawn check. Each guardian is marked by a random UUID under
 * "ChampionsSoul" in its persistent data before configureSoulGuard runs. The exact-numeric mode
 * and the server difficulty are global, so the tests that change them restore them in finally
 * blocks.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsSoulLifecycleGameTests {
    private ChampionsSoulLifecycleGameTests() {}

    /**
     * The skill pool size should go 1, 1, 2, 1 as the technique list changes from profile only to
     * empty, to one technique, then back to empty. This shows techniques add to the profile moves
     * rather than replacing them.
     */
    @GameTest(templateNamespace = "minecraft", template = "empty")
    public static void soulGuardKeepsProfileKiMoves(GameTestHelper helper) {
        ChampionsNpcFighterEntity fighter = MainEntities.CHAMPIONS_NPC_FIGHTER.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(fighter != null, "Fighter creation failed");
        // This profile advertises exactly one ki move.
        String baseProfile = "{\"name\":\"Guarda\",\"model\":\"dragonminez:geo/entity/sagas/saga_yamcha.geo.json\","
                + "\"texture\":\"dragonminez:textures/entity/sagas/saga_yamcha.png\",\"battlePower\":20,\"health\":300.0,"
                + "\"kiDamage\":20.0,\"movementSpeed\":0.25,\"meleeDamage\":15.0,\"defense\":0.0,\"aiTier\":2,"
                + "\"kiMoves\":\"GENERIC_KI_WAVE:70:1.0\",\"noRanged\":false}";
        fighter.applyProfile(ChampionsCoreSoulBackend.presentationProfile(baseProfile, "Guarda", 1));
        int profileMoves = fighter.getSkillPool().size();
        helper.m_246336_(profileMoves == 1,
                "The saved-Soul profile should give 1 ki move, got " + profileMoves);

        // An empty technique list must not clear the single move that came from the profile.
        fighter.applySoulAttributes(soulState(baseProfile, "[]"));
        helper.m_246336_(fighter.getSkillPool().size() == profileMoves,
                "A guard without techniques lost its ki move");

        fighter.applySoulAttributes(soulState(baseProfile, "[\"championscore:kamehameha\"]"));
        helper.m_246336_(fighter.getSkillPool().size() == profileMoves + 1,
                "A learned technique must add to the profile moves");

        fighter.applySoulAttributes(soulState(baseProfile, "[]"));
        helper.m_246336_(fighter.getSkillPool().size() == profileMoves,
                "Removing a technique must leave the profile moves");
        fighter.m_146870_();
        helper.m_177412_();
    }

    /**
     * Builds the soul state JSON that applySoulAttributes reads: six attributes at 0, the raw
     * profile string, the name, level 1, combatEfficiency 1.0, and a techniques value parsed from
     * the given JSON text. Malformed technique text fails in parseString.
     */
    private static String soulState(String profile, String techniques) {
        JsonObject state = new JsonObject();
        JsonObject attributes = new JsonObject();
        for (String attribute : new String[] {
                "STRENGTH", "STRIKE_POWER", "RESISTANCE", "VITALITY", "KI_POWER", "ENERGY" }) {
            attributes.addProperty(attribute, 0);
        }
        state.add("attributes", attributes);
        state.addProperty("profile", profile);
        state.addProperty("name", "Guarda");
        state.addProperty("level", 1);
        state.addProperty("combatEfficiency", 1D);
        state.add("techniques", JsonParser.parseString(techniques));
        return state.toString();
    }

    /**
     * The guardian walks four corner waypoints eight times, which is two laps, calling
     * configureSoulGuard again on every tick. The 600-tick timeout bounds the whole walk.
     */
    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 600)
    public static void guardianWalksRepeatedPatrolLegsWithoutConfigurationReset(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(1, 2, 1));
        // Builds an 11x11 area (dx and dz from -2 to 8) with one block state one layer below the
        // origin and another state in the four layers from the origin upward. Every waypoint at
        // offsets 0.25 to 4.75 falls inside it.
        for (int dx = -2; dx <= 8; dx++) {
            for (int dz = -2; dz <= 8; dz++) {
                level.m_46597_(origin.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_());
                for (int dy = 0; dy < 4; dy++) {
                    level.m_46597_(origin.m_7918_(dx, dy, dz),
                            Blocks.f_50016_.m_49966_());
                }
            }
        }

        ChampionsNpcFighterEntity guardian = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(level);
        helper.m_246336_(guardian != null, "Fighter creation failed");
        // The UUID must be set before configureSoulGuard so the entity counts as a soul guard.
        guardian.getPersistentData().m_128362_("ChampionsSoul", UUID.randomUUID());
        guardian.configureSoulGuard();
        guardian.m_21557_(false);
        guardian.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D, 0F, 0F);
        level.m_7967_(guardian);

        Vec3[] route = {
                new Vec3(origin.m_123341_() + 4.75D, origin.m_123342_() + 0.01D, origin.m_123343_() + 0.25D),
                new Vec3(origin.m_123341_() + 4.25D, origin.m_123342_() + 0.01D, origin.m_123343_() + 4.75D),
                new Vec3(origin.m_123341_() + 0.25D, origin.m_123342_() + 0.01D, origin.m_123343_() + 4.25D),
                new Vec3(origin.m_123341_() + 0.75D, origin.m_123342_() + 0.01D, origin.m_123343_() + 0.25D)
        };
        // A one-element array so the per-tick lambda can change the leg count.
        int[] completedLegs = { 0 };
        helper.m_177423_(() -> {
            if (completedLegs[0] >= 8) {
                return;
            }
            // Repeats the configuration on each tick; the assertion after it catches a reconfigure
            // that turns the AI off.
            guardian.configureSoulGuard();
            helper.m_246336_(!guardian.m_21525_(), "Repeated configure disabled the guardian AI");
            Vec3 target = route[completedLegs[0] % route.length];
            double dx = guardian.m_20185_() - target.f_82479_;
            double dz = guardian.m_20189_() - target.f_82481_;
            // When the current path is finished the guardian may stop short of the exact point, so
            // the radius grows from 0.5 to 1.1. For example, a horizontal offset of (0.8, 0.6)
            // gives 1.0, which counts only once the path is done.
            double reachDistance = guardian.m_21573_().m_26571_() ? 1.1D : 0.5D;
            // The height tolerance is 0.6 because each waypoint sits 0.01 above the origin's Y.
            if (Math.abs(guardian.m_20186_() - target.f_82480_) <= 0.6D
                    && dx * dx + dz * dz <= reachDistance * reachDistance) {
                completedLegs[0]++;
                if (completedLegs[0] >= 8) {
                    guardian.m_146870_();
                    helper.m_177412_();
                    return;
                }
                // Switches to the next corner on the same tick, so the replanning below aims at
                // the new leg.
                target = route[completedLegs[0] % route.length];
            }
            // A new path is requested only when the previous one is finished, and it is followed
            // only if it reaches the target, so an unreachable plan is never started.
            if (guardian.m_21573_().m_26571_()) {
                Path directPath = guardian.m_21573_().m_7864_(
                        BlockPos.m_274446_(target), 0);
                if (directPath != null && directPath.m_77403_()) {
                    guardian.m_21573_().m_26536_(directPath, 1.0D);
                }
            }
            // At tick 550, before the 600-tick timeout, the test fails with the guardian's
            // position, destination, movement and path state so a stuck patrol can be diagnosed.
            if (helper.m_177436_() == 550L) {
                helper.m_177284_("Patrol leg=" + completedLegs[0]
                        + " pos=" + guardian.m_20182_()
                        + " destination=" + target
                        + " alive=" + guardian.m_6084_()
                        + " removed=" + guardian.m_213877_()
                        + " ticks=" + guardian.f_19797_
                        + " speed=" + guardian.m_6113_()
                        + " attribute=" + guardian.m_21133_(Attributes.f_22279_)
                        + " done=" + guardian.m_21573_().m_26571_()
                        + " velocity=" + guardian.m_20184_());
            }
        });
    }

    @GameTest(templateNamespace = "minecraft", template = "empty")
    public static void soulProfileInitializesExactHealthAndRetainsDamageAcrossReload(
            GameTestHelper helper) {
        // Saves the global mode and its lock flag so the finally block can put them back.
        ExactNumericPolicy.Mode previousMode = ExactNumericPolicy.mode();
        boolean lockedChanged = ExactNumericPolicy.isModeLocked();
        ChampionsNpcFighterEntity guardian = MainEntities.CHAMPIONS_NPC_FIGHTER.get()
                .m_20615_(helper.m_177100_());
        try {
            // The mode may be locked, so it is unlocked before configure switches it to EXACT.
            ExactNumericPolicy.unlockMode();
            ExactNumericPolicy.configure(2_048, 6, 16, 1_024F, ExactNumericPolicy.Mode.EXACT);
            // A partial profile JSON: the checks below expect maximum and current health of 1200
            // and overrides of 120 for melee, 250 for ki and 40 for defense.
            ChampionsNpcProfile profile = ChampionsCoreSoulBackend.presentationProfile(
                    "{\"health\":1200,\"meleeDamage\":120,\"kiDamage\":250,"
                            + "\"defense\":40,\"movementSpeed\":0.35}",
                    "Goku", 1);
            guardian.applyProfile(profile);
            helper.m_246336_(ChampionsExactHealthService.maximum(guardian)
                    .compareTo(BigDecimal.valueOf(1_200)) == 0,
                    "Profile maximum was not 1200: "
                            + ChampionsExactHealthService.maximum(guardian));
            helper.m_246336_(ChampionsExactHealthService.current(guardian)
                    .compareTo(BigDecimal.valueOf(1_200)) == 0,
                    "Profile current health was not 1200: "
                            + ChampionsExactHealthService.current(guardian));
            helper.m_246336_(ChampionsExactHealthService.override(guardian, "melee")
                    .compareTo(BigDecimal.valueOf(120)) == 0, "Melee profile missing");
            helper.m_246336_(ChampionsExactHealthService.override(guardian, "ki")
                    .compareTo(BigDecimal.valueOf(250)) == 0, "Ki profile missing");
            helper.m_246336_(ChampionsExactHealthService.override(guardian, "defense")
                    .compareTo(BigDecimal.valueOf(40)) == 0, "Defense profile missing");

            // The double and BigDecimal defense curves must agree within 1e-5 at defense 40,
            // across inputs from 5 to 10000.
            for (double incoming : new double[] { 5D, 40D, 100D, 500D, 10_000D }) {
                helper.m_246336_(Math.abs(ChampionsNpcDefense.postMitigation(incoming, 40D)
                        - ChampionsNpcDefense.postMitigationExact(
                                BigDecimal.valueOf(incoming), BigDecimal.valueOf(40))
                        .doubleValue()) < 0.00001D, "Exact/legacy defense curve mismatch");
            }

            // Current health is set below the maximum (875 of 1200) so the reload check can tell a
            // kept value from a heal back to full.
            ChampionsExactHealthService.setCurrent(guardian, BigDecimal.valueOf(875));
            // The soul marker is added before the save so the restored copy loads as a soul guard.
            guardian.getPersistentData().m_128362_("ChampionsSoul", UUID.randomUUID());
            CompoundTag snapshot = guardian.m_20240_(new CompoundTag());
            ChampionsNpcFighterEntity restored = MainEntities.CHAMPIONS_NPC_FIGHTER.get()
                    .m_20615_(helper.m_177100_());
            try {
                restored.m_20258_(snapshot);
                // Runs the guard configuration after loading; current health must still be 875
                // afterwards.
                restored.configureSoulGuard();
                helper.m_246336_(ChampionsExactHealthService.current(restored)
                        .compareTo(BigDecimal.valueOf(875)) == 0,
                        "Reload healed or lost exact health: "
                                + ChampionsExactHealthService.current(restored));
            } finally {
                restored.m_146870_();
            }
        } finally {
            guardian.m_146870_();
            // Restores the earlier mode with the same configure arguments, and locks again only if
            // it was locked before.
            ExactNumericPolicy.configure(2_048, 6, 16, 1_024F, previousMode);
            if (lockedChanged) ExactNumericPolicy.lockMode();
        }
        helper.m_177412_();
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Registers this class so its game test methods are collected.
        event.register(ChampionsSoulLifecycleGameTests.class);
    }

    // On Peaceful, a soul guardian must survive the despawn check while an ordinary fighter is removed.
    @GameTest(templateNamespace = "minecraft", template = "empty")
    public static void peacefulKeepsCoreGuardianButRemovesOrdinaryFighter(GameTestHelper helper) {
        // Stores the current difficulty so the finally block can restore it, because the
        // difficulty setting is server-wide.
        MinecraftServer server = helper.m_177100_().m_7654_();
        Difficulty previous = helper.m_177100_().m_46791_();
        ChampionsNpcFighterEntity guardian =
                MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(helper.m_177100_());
        ChampionsNpcFighterEntity ordinary =
                MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(helper.m_177100_());
        helper.m_246336_(guardian != null && ordinary != null, "Fighter creation failed");
        try {
            server.m_129827_(Difficulty.PEACEFUL, true);

            guardian.getPersistentData().m_128362_("ChampionsSoul", UUID.randomUUID());
            guardian.configureSoulGuard();
            // Both fighters go through the same despawn check; only the marked and configured
            // guardian should remain.
            guardian.m_6043_();
            ordinary.m_6043_();

            helper.m_246336_(!guardian.m_213877_(),
                    "Peaceful removed the Core guardian");
            helper.m_246336_(ordinary.m_213877_(),
                    "Ordinary hostile fighter should retain vanilla peaceful behavior");
        } finally {
            server.m_129827_(previous, true);
            // Null checks are needed because a failed creation assertion still reaches this
            // cleanup.
            if (guardian != null) guardian.m_146870_();
            if (ordinary != null) ordinary.m_146870_();
        }
        helper.m_177412_();
    }
}
