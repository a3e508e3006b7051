/*
 * Runs GameTest fixtures that spawn three pigs on a stone floor: an attacker placed behind a
 * victim, and an untouched control body. The victim and control get the same downward launch, then
 * a Vanish follow-through is started or cut off between attacker and victim, and its effects are
 * asserted. bodies builds the shared Bodies record. observe hooks a lowest-priority server tick
 * listener that runs checks each tick and a final check at a fixed tick, then cleans up. Failures
 * are capped and joined into one message. The last test reads private launch-window fields through
 * reflection to probe the real admission gate.
 */
package com.dragonminez.champions.fight.pursuit;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.fight.reactions.HitReactions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Real GameTest fixture for the Vanish rear-contact invariant on falling targets.
 */
@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VanishFollowThroughGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(VanishFollowThroughGameTests.class);
    }

    /**
     * Shared fixture state: offset is the attacker's position minus the victim's at setup, window
     * is the follow-through session id, and initialY is the victim's starting height used to prove
     * it really fell.
     */
    private record Bodies(Pig actor, Pig victim, Pig control, long start, Vec3 offset, UUID window,
                          double initialY) {
        /**
         * Stops the follow-through before releasing each pig's hit reaction and removing it, so
         * the per-tick writer is gone before its bodies are.
         */
        void close() {
            VanishFollowThrough.stop(actor.m_20148_(), window);
            for (Pig pig : new Pig[]{actor, victim, control}) {
                HitReactions.release(pig);
                pig.m_146870_();
            }
        }
    }

    /**
     * Lays a 15 by 15 stone floor at y=1 and spawns all pigs at y=12, so both launched bodies fall
     * about ten blocks. The control spawns six blocks from the victim along x, away from the
     * attacker.
     */
    private static Bodies bodies(GameTestHelper h, boolean flyingActor) {
        for (int x = 6; x <= 20; x++)
            for (int z = 6; z <= 20; z++)
                h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
        Pig actor = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 12, 10));
        Pig victim = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 12, 12));
        Pig control = h.m_177176_(EntityType.f_20510_, new BlockPos(16, 12, 12));
        for (Pig pig : new Pig[]{actor, victim, control}) {
            // Zeroing this attribute, together with the cleared goal selectors, keeps the pigs
            // from walking on their own so that only the tested code moves them.
            pig.m_21051_(Attributes.f_22279_).m_22100_(0.0D);
            // Clear both goal selectors so ordinary AI does not move the fixtures.
            pig.f_21345_.m_262460_(goal -> true);
            pig.f_21346_.m_262460_(goal -> true);
            pig.m_6853_(false);
        }
        // Only the flying variant sets this flag, and the gravity-ownership check later expects it
        // to stay exactly as set here.
        actor.m_20242_(flyingActor);
        // 1.3 blocks behind the target's start position.
        actor.m_146884_(victim.m_20182_().m_82520_(0.0D, 0.0D, -1.3D));
        // Victim and control get an identical drop, so any later difference in their height or
        // velocity can only come from the follow-through.
        Vec3 drop = new Vec3(0.15D, -0.25D, 0.0D);
        HitReactions.launch(victim, null, drop);
        HitReactions.launch(control, null, drop);
        // With the attacker moved 1.3 blocks along -z, the recorded offset is about (0, 0, -1.3).
        // Each fixture gets a fresh random window id.
        return new Bodies(actor, victim, control, h.m_177100_().m_46467_(),
                actor.m_20182_().m_82546_(victim.m_20182_()), UUID.randomUUID(), victim.m_20186_());
    }

    /**
     * Records only failed conditions and keeps at most 12 messages, so a check that fails every
     * tick cannot flood the report; later failures are dropped.
     */
    private static void check(List<String> errors, boolean condition, String message) {
        if (!condition && errors.size() < 12) errors.add(message);
    }

    /** Runs the inspection at the end of each server tick until finishTick, then reports all collected errors. */
    private static void observe(GameTestHelper h, Bodies b, int finishTick,
                                java.util.function.BiConsumer<Integer, List<String>> inspect,
                                java.util.function.Consumer<List<String>> finish) {
        List<String> errors = new ArrayList<>();
        // Inspects only END-phase ticks of this test's server, counted from the recorded start.
        // Only ticks 1 through finishTick-1 are inspected, so for finishTick 45 that is ticks 1 to
        // 44.
        Consumer<TickEvent.ServerTickEvent> observer = event -> {
            if (event.phase != TickEvent.Phase.END || event.getServer() != h.m_177100_().m_7654_()) return;
            int tick = (int) (h.m_177100_().m_46467_() - b.start());
            if (tick < 1 || tick >= finishTick) return;
            // Exceptions become error entries, so one bad tick is reported instead of escaping the
            // shared tick listener.
            try { inspect.accept(tick, errors); } catch (RuntimeException ex) { errors.add("tick " + tick + ": " + ex); }
        };
        // LOWEST priority makes the observer run after higher-priority listeners on the same tick
        // event, so it sees that tick's finished positions.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, observer);
        // At finishTick the final check runs, the collected errors must be empty, and the test
        // succeeds. The finally block unregisters the listener and removes the bodies even when
        // the assertion throws.
        h.m_177306_(finishTick, () -> {
            try {
                finish.accept(errors);
                h.m_246336_(errors.isEmpty(), String.join("; ", errors));
                h.m_177412_();
            } finally {
                MinecraftForge.EVENT_BUS.unregister(observer);
                b.close();
            }
        });
    }

    /**
     * Tracks a falling victim for the follow-through window and checks that the attacker keeps its rear offset while
     * the victim falls exactly like an untouched control body.
     */
    private static void followsFallingBody(GameTestHelper h, boolean flying) {
        Bodies b = bodies(h, flying);
        // Cleanup is scheduled only inside observe, so if begin or the start assertion throws, the
        // bodies must be closed here.
        try {
            // Strike ticks of 20 meet MAX_TICKS of 8. VanishFollowThroughRules.live(age, 20) is
            // true only for ages 0 through 7, matching the tick-8 split below.
            VanishFollowThrough.begin(b.actor(), b.victim(), b.window(), 20, () -> true);
            h.m_246336_(VanishFollowThrough.active(b.actor()), "Rear follow-through did not start");
        } catch (RuntimeException error) {
            b.close();
            throw error;
        }
        // Ticks 1 to 7 check contact and that the victim is undisturbed; later ticks check expiry.
        // At tick 45 the final callback requires both victim and control to have landed, well
        // within the 60-tick timeout.
        observe(h, b, 45, (tick, errors) -> {
            if (tick < 8) {
                // From tick 3 on, the victim must be at least 0.1 below its start height;
                // otherwise the contact checks would pass trivially on a body that never moved.
                if (tick >= 3) check(errors, b.victim().m_20186_() < b.initialY() - 0.1D,
                        "Fixture did not actually fall at tick " + tick + ": " + b.victim().m_20182_());
                // The error is the current attacker-to-victim vector minus the starting offset.
                // The vertical part and the horizontal length must each stay below 0.35.
                Vec3 error = b.actor().m_20182_().m_82546_(b.victim().m_20182_()).m_82546_(b.offset());
                check(errors, Math.abs(error.f_82480_) < 0.35D
                        && Math.hypot(error.f_82479_, error.f_82481_) < 0.35D,
                        "Falling contact lost at tick " + tick + ": " + error);
                // The victim's height and velocity must match the control's within 1e-6, showing
                // that tracking never pushes the victim.
                check(errors, Math.abs(b.victim().m_20186_() - b.control().m_20186_()) < 1.0E-6D,
                        "Follow-through changed victim fall at " + tick);
                check(errors, b.victim().m_20184_().m_82557_(b.control().m_20184_()) < 1.0E-6D,
                        "Follow-through changed victim impulse at " + tick);
            } else {
                // From tick 8 on, the follow-through must already have ended.
                check(errors, !VanishFollowThrough.active(b.actor()), "Follow-through exceeded hard deadline");
            }
            // Follow-through must not change either body's gravity flag.
            check(errors, b.actor().m_20068_() == flying && !b.victim().m_20068_(), "Gravity ownership changed");
        }, errors -> check(errors, b.victim().m_20096_() && b.control().m_20096_(),
                "Strong-reaction landing did not finish: victim=" + b.victim().m_20182_() + "/" + b.victim().m_20096_()
                        + " control=" + b.control().m_20182_() + "/" + b.control().m_20096_()));
    }

    @GameTest(template = "ultimate_arena", timeoutTicks = 60)
    public static void fallingRearContactTracksEachTickAndExpires(GameTestHelper h) {
        followsFallingBody(h, false);
    }

    @GameTest(template = "ultimate_arena", timeoutTicks = 60)
    public static void enabledFlightDoesNotLeaveAttackerAboveFallingVictim(GameTestHelper h) {
        followsFallingBody(h, true);
    }

    @GameTest(template = "ultimate_arena", timeoutTicks = 15)
    public static void recoveryEndsTrackingWithoutTouchingRecoveryMotion(GameTestHelper h) {
        // Marks the victim as recovered immediately after begin, so the follow-through must drop
        // the target before any tracking tick.
        Bodies b = bodies(h, false);
        VanishFollowThrough.begin(b.actor(), b.victim(), b.window(), 20, () -> true);
        HitReactions.recovered(b.victim());
        // A finishTick of 3 inspects only ticks 1 and 2, and the empty final callback adds no
        // checks.
        observe(h, b, 3, (tick, errors) -> {
            check(errors, !VanishFollowThrough.active(b.actor()), "Recovery was chased");
            check(errors, !b.actor().m_20068_(), "Recovery cancellation left attacker hovering");
            check(errors, !HitReactions.launched(b.victim()), "Follow-through relaunched recovery victim");
        }, errors -> {});
    }

    @GameTest(template = "ultimate_arena", timeoutTicks = 15)
    public static void escapedWindowAndNewLeaseEndTrackingWithoutRestoringOldImpulse(GameTestHelper h) {
        Bodies b = bodies(h, false);
        // A one-element array lets the validity lambda read a flag the test flips between the two
        // phases.
        boolean[] windowValid = {true};
        UUID replacement = UUID.randomUUID();
        try {
            VanishFollowThrough.begin(b.actor(), b.victim(), b.window(), 20, () -> windowValid[0]);
            // Invalidating the window and then driving one END tick directly must end tracking
            // without waiting for the server.
            windowValid[0] = false;
            VanishFollowThrough.tick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true,
                    h.m_177100_().m_7654_()));
            h.m_246336_(!VanishFollowThrough.active(b.actor()), "Consumed escape window still owns motion");

            windowValid[0] = true;
            // The second phase restarts tracking with a valid window, then gives the attacker a
            // different FLOW_COMBAT lease that the follow-through must yield to.
            VanishFollowThrough.begin(b.actor(), b.victim(), b.window(), 20, () -> windowValid[0]);
            h.m_246336_(ChampionsCombatCoordinator.tryAcquire(b.actor().m_20148_(),
                    ChampionsCombatCoordinator.State.FLOW_COMBAT, replacement), "Replacement lease failed");
            Vec3 newImpulse = new Vec3(0.9D, 0.7D, 0.0D);
            // A distinct velocity set before the tick reveals whether cleanup overwrites it or
            // restores an earlier value.
            b.actor().m_20256_(newImpulse);
            VanishFollowThrough.tick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true,
                    h.m_177100_().m_7654_()));
            h.m_246336_(!VanishFollowThrough.active(b.actor()), "New movement lease was overwritten");
            h.m_246336_(b.actor().m_20184_().equals(newImpulse), "Cleanup restored an old impulse");
            h.m_246336_(ChampionsCombatCoordinator.owns(b.actor().m_20148_(), replacement),
                    "Cleanup released the new lease");
            h.m_177412_();
        } finally {
            // Releases the replacement lease even when an assertion fails, so it does not outlive
            // the test.
            ChampionsCombatCoordinator.release(b.actor().m_20148_(), replacement);
            b.close();
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void nextAttackOrIncomingHitStopsFollowThroughBeforeNewImpulse(GameTestHelper h) {
        // Covers two cut-off paths in turn: the victim being attacked from the actor, then the
        // actor being attacked from the victim after a fresh velocity is set.
        Bodies b = bodies(h, false);
        try {
            VanishFollowThrough.begin(b.actor(), b.victim(), b.window(), 20, () -> true);
            VanishFollowThrough.impact(new net.minecraftforge.event.entity.living.LivingAttackEvent(b.victim(),
                    h.m_177100_().m_269111_().m_269333_(b.actor()), 1.0F));
            h.m_246336_(!VanishFollowThrough.active(b.actor()), "New attack retained movement writer");

            VanishFollowThrough.begin(b.actor(), b.victim(), b.window(), 20, () -> true);
            Vec3 hit = new Vec3(-0.9D, 0.4D, 0.0D);
            b.actor().m_20256_(hit);
            VanishFollowThrough.impact(new net.minecraftforge.event.entity.living.LivingAttackEvent(b.actor(),
                    h.m_177100_().m_269111_().m_269333_(b.victim()), 1.0F));
            h.m_246336_(!VanishFollowThrough.active(b.actor()) && b.actor().m_20184_().equals(hit),
                    "Incoming hit was overwritten");
            h.m_177412_();
        } finally {
            b.close();
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void realWindowGateRejectsEscapeRecoveryAndExpiryWithoutRenewingLinks(GameTestHelper h) throws Exception {
        Bodies b = bodies(h, false);
        // The pursuit window is opened for a fake player placed at the attacker pig's position,
        // with the pig victim as target.
        FakePlayer actor = FakePlayerFactory.get(h.m_177100_(), new com.mojang.authlib.GameProfile(UUID.randomUUID(),
                "VanishWindow"));
        try {
            actor.m_146884_(b.actor().m_20182_());
            ChampionsCombatService.openPursuitWindow(actor, b.victim(),
                    com.dragonminez.champions.network.ChampionsCombatStateS2C.Kind.FOLLOW_UP);
            // The window is read from the private static LAUNCH_WINDOWS map, keyed by the fake
            // player's id, so its flags can be set directly.
            java.lang.reflect.Field mapField = ChampionsCombatService.class.getDeclaredField("LAUNCH_WINDOWS");
            mapField.setAccessible(true);
            Object window = ((Map<?, ?>) mapField.get(null)).get(actor.m_20148_());
            h.m_246336_(window != null, "Window fixture rejected");
            UUID id = (UUID) field(window, "id").get(window);
            // A freshly opened window has not been made strike-ready, and it must reject
            // follow-through.
            h.m_246336_(!ChampionsCombatService.allowsVanishFollowThrough(actor, b.victim(), id),
                    "Input window acquired follow-through");
            // Makes the window strike-ready for 20 more ticks with two links used. The 20 repeated
            // admissions that follow must leave both values unchanged.
            long deadline = h.m_177100_().m_46467_() + 20L;
            field(window, "strikeReady").setBoolean(window, true);
            field(window, "strikeReadyUntil").setLong(window, deadline);
            field(window, "linksUsed").setInt(window, 2);
            for (int i = 0; i < 20; i++) {
                h.m_246336_(ChampionsCombatService.allowsVanishFollowThrough(actor, b.victim(), id),
                        "Strike window rejected");
            }
            h.m_246336_(field(window, "linksUsed").getInt(window) == 2
                            && field(window, "strikeReadyUntil").getLong(window) == deadline,
                    "Motion admission reset combo links or renewed deadline");
            // Each flag is set alone and then reset, so each rejection can be pinned to that one
            // flag.
            for (String flag : new String[]{"recoveryUsed", "defensiveUsed", "pursuitActive"}) {
                field(window, flag).setBoolean(window, true);
                h.m_246336_(!ChampionsCombatService.allowsVanishFollowThrough(actor, b.victim(), id),
                        "Ignored " + flag);
                field(window, flag).setBoolean(window, false);
            }
            h.m_246336_(!ChampionsCombatService.allowsVanishFollowThrough(actor, b.victim(), UUID.randomUUID()),
                    "Stale session acquired motion");
            // Moving the deadline one tick before the current time must make admission fail.
            field(window, "strikeReadyUntil").setLong(window, h.m_177100_().m_46467_() - 1L);
            h.m_246336_(!ChampionsCombatService.allowsVanishFollowThrough(actor, b.victim(), id),
                    "Expired strike acquired motion");
            h.m_177412_();
        } finally {
            ChampionsCombatService.clearLaunchWindow(actor);
            actor.m_146870_();
            b.close();
        }
    }

    /**
     * Looks only at fields declared on the instance's runtime class, not its superclasses. A
     * missing name throws, and the test's throws clause passes that up as a failure.
     */
    private static java.lang.reflect.Field field(Object instance, String name) throws Exception {
        java.lang.reflect.Field field = instance.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
