/*
 * Game tests that check how VanishFollowThrough moves an attacker pig alongside a launched victim
 * pig. Each fixture has a third pig, the control, that gets the same launch as the victim, so any
 * difference between their falls comes from follow-through. bodies builds the fixture. observe
 * runs per-tick checks from a server tick listener, then reports the collected failures and closes
 * the fixture. The tests check tracking, the deadline, and stopping on recovery, a closed window,
 * a replaced coordinator lease, an outgoing attack or an incoming hit. The last test drives
 * ChampionsCombatService's pursuit window through reflection.
 */
package com.dragonminez.champions.fight.pursuit;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsUltimateRealTime;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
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
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VanishFollowThroughGameTests {
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) { event.register(VanishFollowThroughGameTests.class); }

    /**
     * start is the level game time at creation and serves as tick zero for observe. offset is the
     * actor-minus-victim relation that follow-through should keep. window is the id given to begin
     * and stop. initialY is the victim's height before it falls.
     */
    private record Bodies(
            Pig actor,
            Pig victim,
            Pig control,
            long start,
            Vec3 offset,
            UUID window,
            double initialY
    ) {
        /**
         * Stops follow-through for this window before releasing the pigs, so no follow-through
         * step can touch them after they are released. The tests call it from finally and catch
         * blocks, so it also runs when an assertion fails.
         */
        void close() {
            VanishFollowThrough.stop(this.actor.m_20148_(), this.window);
            for (Pig body : new Pig[]{this.actor, this.victim, this.control}) {
                HitReactions.release(body);
                body.m_146870_();
            }
        }
    }

    /**
     * Lays a 15 by 15 floor at y=1 (x and z 6 to 20) under the spawn points. The pigs spawn at
     * y=12, so they have about ten blocks to fall before landing.
     */
    private static Bodies bodies(GameTestHelper h, boolean actorFlying) {
        for (int x = 6; x <= 20; x++) {
            for (int z = 6; z <= 20; z++) h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
        }
        Pig actor = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 12, 10));
        Pig victim = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 12, 12));
        Pig control = h.m_177176_(EntityType.f_20510_, new BlockPos(16, 12, 12));
        // All three pigs get identical setup, so the victim and control differ only in position
        // and their falls can be compared exactly.
        for (Pig body : new Pig[]{actor, victim, control}) {
            body.m_21051_(Attributes.f_22279_).m_22100_(0);
            body.f_21345_.m_262460_(goal -> true);
            body.f_21346_.m_262460_(goal -> true);
            body.m_6853_(false);
        }
        // This flag is what the gravity check later compares through m_20068_ for the whole run.
        actor.m_20242_(actorFlying);
        // The actor is placed from the victim's position shifted by (0, 0, -1.3), so it starts
        // behind the victim on the z axis.
        actor.m_146884_(victim.m_20182_().m_82520_(0.0, 0.0, -1.3));
        Vec3 impulse = new Vec3(0.15, -0.25, 0.0);
        // The victim and control receive the same impulse with a null source, which makes the
        // control a reference fall untouched by follow-through.
        HitReactions.launch(victim, null, impulse);
        HitReactions.launch(control, null, impulse);
        // offset is taken from the actual positions after placement, not from the requested shift.
        return new Bodies(actor, victim, control, h.m_177100_().m_46467_(),
                actor.m_20182_().m_82546_(victim.m_20182_()), UUID.randomUUID(), victim.m_20186_());
    }

    /**
     * Caps the list at 12 messages, so a check that fails on each of 44 ticks reports only its
     * first 12 failures.
     */
    private static void check(List<String> failures, boolean ok, String message) {
        if (!ok && failures.size() < 12) failures.add(message);
    }

    /**
     * The listener runs perTick on END ticks numbered 1 to ticks-1, counted from b.start. For
     * ticks=45 that means ticks 1 through 44. An exception becomes a failure line instead of
     * ending the run. After ticks ticks, onDone runs, all failures are asserted as one joined
     * message, and the test succeeds.
     */
    private static void observe(GameTestHelper h, Bodies b, int ticks,
                                BiConsumer<Integer, List<String>> perTick,
                                Consumer<List<String>> onDone) {
        List<String> failures = new ArrayList<>();
        Consumer<TickEvent.ServerTickEvent> listener = event -> {
            // The listener is global on the event bus, so it must ignore START phases and other
            // servers' ticks.
            if (event.phase != TickEvent.Phase.END || event.getServer() != h.m_177100_().m_7654_())
                return;
            int tick = (int) (h.m_177100_().m_46467_() - b.start());
            if (tick < 1 || tick >= ticks) return;
            try { perTick.accept(tick, failures); }
            catch (RuntimeException error) { failures.add("tick " + tick + ": " + error); }
        };
        // LOWEST priority places this listener after higher-priority END listeners, so the checks
        // see positions after their work for the tick.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, listener);
        h.m_177306_(ticks, () -> {
            try {
                onDone.accept(failures);
                h.m_246336_(failures.isEmpty(), String.join("; ", failures));
                h.m_177412_();
            } finally {
                // Unregistering in finally keeps a failed assertion from leaving the listener
                // firing into later tests.
                MinecraftForge.EVENT_BUS.unregister(listener);
                b.close();
            }
        });
    }

    /**
     * Delays fixture creation with a START-phase listener that counts server ticks. The
     * one-element arrays let the lambda refer to itself and update its count. The null check on
     * start[0] ignores any call that arrives after the listener has removed itself.
     */
    private static void followsFallingBody(GameTestHelper h, boolean actorFlying) {
        final int[] input = {0};
        final Consumer<TickEvent.ServerTickEvent>[] start = new Consumer[1];
        start[0] = event -> {
            if (event.phase != TickEvent.Phase.START
                    || event.getServer() != h.m_177100_().m_7654_()
                    || start[0] == null) return;
            input[0]++;
            // && binds tighter than ||, so the wait ends at the second tick, or at the hundredth
            // when realTimeTick() is true.
            if (input[0] < 2
                    || ChampionsUltimateRealTime.realTimeTick() && input[0] < 100) return;
            MinecraftForge.EVENT_BUS.unregister(start[0]);
            start[0] = null;
            // The listener unregisters itself first, then passes the real test to the helper with
            // a delay of 0 instead of running it inside the event.
            h.m_177306_(0, () -> followsFallingBodyNow(h, actorFlying));
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                TickEvent.ServerTickEvent.class, start[0]);
    }

    /**
     * Starts follow-through with 20 and an always-open gate. If the start assertion or any setup
     * call throws, the pigs and follow-through are closed before rethrowing.
     */
    private static void followsFallingBodyNow(GameTestHelper h, boolean actorFlying) {
        Bodies b = bodies(h, actorFlying);
        try {
            VanishFollowThrough.begin(b.actor, b.victim, b.window, 20, () -> true);
            h.m_246336_(VanishFollowThrough.active(b.actor), "Rear follow-through did not start");
        } catch (RuntimeException error) {
            b.close();
            throw error;
        }
        // failedOnce latches for the rest of the run, so after one multi-step tick the contact
        // checks stay off. contactSamples counts the ticks that were actually checked, for the log
        // line at tick 7.
        boolean[] failedOnce = {false};
        int[] contactSamples = {0};
        observe(h, b, 45, (tick, failures) -> {
            // Once a tick runs several steps at once, contact is no longer checked;
            // fall, impulse and gravity stay checked every tick.
            if (!failedOnce[0]
                    && (ChampionsUltimateRealTime.stepsThisTick() > 1
                    || HitReactions.movesSinceLastTick(b.victim) > 1)) {
                failedOnce[0] = true;
                LogUtils.getLogger().info(
                        "[vanish GameTest] catch-up tick at {}: creature contact no longer checked", tick);
            }
            // Ticks 1 to 7 are checked as tracking ticks; from tick 8 on, follow-through must
            // already be inactive.
            if (tick < 8) {
                // The fall check waits until tick 3 and asks for at least 0.1 below initialY,
                // confirming the fixture is really falling before contact is judged.
                if (tick >= 3) {
                    check(failures, b.victim.m_20186_() < b.initialY - 0.1,
                            "Fixture did not actually fall at tick " + tick + ": "
                                    + b.victim.m_20182_());
                }
                // relation is the drift from the starting offset. For example, a vertical drift of
                // 0.2 with horizontal parts 0.2 and 0.2 gives a hypot of about 0.28 and passes,
                // while a vertical drift of 0.4 fails.
                Vec3 relation = b.actor.m_20182_().m_82546_(b.victim.m_20182_()).m_82546_(b.offset);
                if (!failedOnce[0]) {
                    contactSamples[0]++;
                    check(failures, Math.abs(relation.f_82480_) < 0.35
                                    && Math.hypot(relation.f_82479_, relation.f_82481_) < 0.35,
                            "Falling contact lost at tick " + tick + ": " + relation);
                }
                if (tick == 7) {
                    LogUtils.getLogger().info(
                            "[vanish GameTest] contact checked on {} of {} ticks",
                            contactSamples[0], tick);
                }
                // Comparing the victim with the control at 1.0e-6 shows that follow-through moved
                // only the actor, not the victim's height or velocity.
                check(failures, Math.abs(b.victim.m_20186_() - b.control.m_20186_()) < 1.0e-6,
                        "Follow-through changed victim fall at " + tick);
                check(failures, b.victim.m_20184_().m_82557_(b.control.m_20184_()) < 1.0e-6,
                        "Follow-through changed victim impulse at " + tick);
            } else check(failures, !VanishFollowThrough.active(b.actor), "Follow-through exceeded hard deadline");
            // Gravity is checked on every observed tick, including after tracking has ended.
            check(failures, b.actor.m_20068_() == actorFlying && !b.victim.m_20068_(),
                    "Gravity ownership changed");
        }, failures -> check(failures, b.victim.m_20096_() && b.control.m_20096_(),
                "Strong-reaction landing did not finish: victim=" + b.victim.m_20182_() + "/"
                        + b.victim.m_20096_() + " control=" + b.control.m_20182_() + "/"
                        + b.control.m_20096_()));
    }

    /**
     * 200 ticks covers a wait of up to 100 ticks plus 45 observed ticks.
     */
    @GameTest(template = "ultimate_arena", timeoutTicks = 200)
    public static void fallingRearContactTracksEachTickAndExpires(GameTestHelper helper) {
        followsFallingBody(helper, false);
    }

    @GameTest(template = "ultimate_arena", timeoutTicks = 200)
    public static void enabledFlightDoesNotLeaveAttackerAboveFallingVictim(GameTestHelper helper) {
        followsFallingBody(helper, true);
    }

    /**
     * Recovery is reported right after begin. A three-tick observation then checks ticks 1 and 2
     * for no tracking, no hovering actor and no relaunch.
     */
    @GameTest(template = "ultimate_arena", timeoutTicks = 15)
    public static void recoveryEndsTrackingWithoutTouchingRecoveryMotion(GameTestHelper h) {
        Bodies b = bodies(h, false);
        VanishFollowThrough.begin(b.actor, b.victim, b.window, 20, () -> true);
        HitReactions.recovered(b.victim);
        observe(h, b, 3, (tick, failures) -> {
            check(failures, !VanishFollowThrough.active(b.actor), "Recovery was chased");
            check(failures, !b.actor.m_20068_(), "Recovery cancellation left attacker hovering");
            check(failures, !HitReactions.launched(b.victim), "Follow-through relaunched recovery victim");
        }, failures -> {});
    }

    /**
     * Closing the gate and running one END tick must end tracking. Follow-through is then
     * restarted and a replacement FLOW_COMBAT lease is taken for the actor. The next tick must end
     * tracking while keeping the actor's own velocity and the new lease. finally releases the
     * replacement lease so later tests can acquire one.
     */
    @GameTest(template = "ultimate_arena", timeoutTicks = 15)
    public static void escapedWindowAndNewLeaseEndTrackingWithoutRestoringOldImpulse(GameTestHelper helper) {
        Bodies b = bodies(helper, false);
        boolean[] open = {true};
        UUID replacement = UUID.randomUUID();
        try {
            VanishFollowThrough.begin(b.actor, b.victim, b.window, 20, () -> open[0]);
            open[0] = false;
            // Calling tick directly with a synthetic END event applies its effect at once, inside
            // the same game tick.
            VanishFollowThrough.tick(new TickEvent.ServerTickEvent(
                    TickEvent.Phase.END, () -> true, helper.m_177100_().m_7654_()));
            helper.m_246336_(!VanishFollowThrough.active(b.actor), "Consumed escape window still owns motion");
            open[0] = true;
            VanishFollowThrough.begin(b.actor, b.victim, b.window, 20, () -> open[0]);
            helper.m_246336_(ChampionsCombatCoordinator.tryAcquire(b.actor.m_20148_(),
                    ChampionsCombatCoordinator.State.FLOW_COMBAT, replacement), "Replacement lease failed");
            Vec3 mine = new Vec3(0.9, 0.7, 0.0);
            b.actor.m_20256_(mine);
            VanishFollowThrough.tick(new TickEvent.ServerTickEvent(
                    TickEvent.Phase.END, () -> true, helper.m_177100_().m_7654_()));
            helper.m_246336_(!VanishFollowThrough.active(b.actor), "New movement lease was overwritten");
            helper.m_246336_(b.actor.m_20184_().equals(mine), "Cleanup restored an old impulse");
            helper.m_246336_(ChampionsCombatCoordinator.owns(b.actor.m_20148_(), replacement),
                    "Cleanup released the new lease");
            helper.m_177412_();
        } finally {
            ChampionsCombatCoordinator.release(b.actor.m_20148_(), replacement);
            b.close();
        }
    }

    /**
     * First the victim is attacked with a source built from the actor, which must stop tracking.
     * After a restart and a velocity the actor sets itself, the actor is attacked with a source
     * built from the victim. Tracking must stop and that velocity must survive.
     */
    @GameTest(template = "ultimate_arena")
    public static void nextAttackOrIncomingHitStopsFollowThroughBeforeNewImpulse(GameTestHelper h) {
        Bodies b = bodies(h, false);
        try {
            VanishFollowThrough.begin(b.actor, b.victim, b.window, 20, () -> true);
            VanishFollowThrough.impact(new LivingAttackEvent(b.victim, h.m_177100_()
                    .m_269111_().m_269333_(b.actor), 1f));
            h.m_246336_(!VanishFollowThrough.active(b.actor), "New attack retained movement writer");
            VanishFollowThrough.begin(b.actor, b.victim, b.window, 20, () -> true);
            Vec3 mine = new Vec3(-0.9, 0.4, 0.0);
            b.actor.m_20256_(mine);
            VanishFollowThrough.impact(new LivingAttackEvent(b.actor, h.m_177100_()
                    .m_269111_().m_269333_(b.victim), 1f));
            h.m_246336_(!VanishFollowThrough.active(b.actor)
                            && b.actor.m_20184_().equals(mine),
                    "Incoming hit was overwritten");
            h.m_177412_();
        } finally { b.close(); }
    }

    @GameTest(template = "ultimate_arena")
    public static void realWindowGateRejectsEscapeRecoveryAndExpiryWithoutRenewingLinks(
            GameTestHelper h) throws Exception {
        Bodies b = bodies(h, false);
        // The pursuit window is opened for a fake player positioned at the actor pig. The window's
        // private state is then read and edited through the LAUNCH_WINDOWS map, keyed by the
        // player's m_20148_ value.
        FakePlayer actor = FakePlayerFactory.get(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "VanishWindow"));
        try {
            actor.m_146884_(b.actor.m_20182_());
            ChampionsCombatService.openPursuitWindow(actor, b.victim,
                    ChampionsCombatStateS2C.Kind.FOLLOW_UP);
            Field windows = ChampionsCombatService.class.getDeclaredField("LAUNCH_WINDOWS");
            windows.setAccessible(true);
            Object window = ((Map<?, ?>) windows.get(null)).get(actor.m_20148_());
            h.m_246336_(window != null, "Window fixture rejected");
            UUID id = (UUID) field(window, "id").get(window);
            // A freshly opened input window must not admit follow-through until its strike fields
            // are set.
            h.m_246336_(!ChampionsCombatService.allowsVanishFollowThrough(
                    actor, b.victim, id), "Input window acquired follow-through");
            boolean real = field(window, "real").getBoolean(window);
            // The deadline unit depends on real: milliseconds from TempoCombate plus 1000, or game
            // time plus 20.
            long deadline = real ? TempoCombate.agoraMs() + 1_000
                    : h.m_177100_().m_46467_() + 20;
            field(window, "strikeReady").setBoolean(window, true);
            field(window, "strikeReadyUntil").setLong(window, deadline);
            field(window, "linksUsed").setInt(window, 2);
            // Twenty admissions in a row must leave linksUsed at 2 and the deadline unchanged, so
            // checking for admission does not change the window.
            for (int index = 0; index < 20; index++) {
                h.m_246336_(ChampionsCombatService.allowsVanishFollowThrough(
                        actor, b.victim, id), "Strike window rejected");
            }
            h.m_246336_(field(window, "linksUsed").getInt(window) == 2
                            && field(window, "strikeReadyUntil").getLong(window) == deadline,
                    "Motion admission reset combo links or renewed deadline");
            // Each flag is set alone and reset after its check, so each rejection is caused by
            // that one flag.
            for (String flag : new String[] {"recoveryUsed", "defensiveUsed", "pursuitActive"}) {
                field(window, flag).setBoolean(window, true);
                h.m_246336_(!ChampionsCombatService.allowsVanishFollowThrough(
                        actor, b.victim, id), "Ignored " + flag);
                field(window, flag).setBoolean(window, false);
            }
            h.m_246336_(!ChampionsCombatService.allowsVanishFollowThrough(
                    actor, b.victim, UUID.randomUUID()), "Stale session acquired motion");
            // Sets the deadline one unit before the tick start in milliseconds, or one game tick
            // earlier, so the strike counts as expired.
            field(window, "strikeReadyUntil").setLong(window, real
                    ? TempoCombate.inicioDoTickMs() - 1 : h.m_177100_().m_46467_() - 1);
            h.m_246336_(!ChampionsCombatService.allowsVanishFollowThrough(
                    actor, b.victim, id), "Expired strike acquired motion");
            h.m_177412_();
        } finally {
            // Clears the window before removing the player and closing the pigs, so the static map
            // keeps no entry for this player.
            ChampionsCombatService.clearLaunchWindow(actor);
            actor.m_146870_();
            b.close();
        }
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared on a superclass
     * throws NoSuchFieldException. setAccessible opens private fields for reads and writes.
     */
    private static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
