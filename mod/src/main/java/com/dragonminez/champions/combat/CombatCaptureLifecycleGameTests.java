/*
 * Game tests checking that grab, flow and NPC-ultimate captures, and hit reactions, let go of
 * their bodies when a body is removed, moved to another level, or its session is cancelled, and
 * that guard events vetoed on the event bus queue no reaction. Most tests spawn pigs with body(),
 * start a fixture through ChampionsCombatService or ChampionsCinematicService, take the engine
 * session id from session(), trigger the lifecycle event, then use released() to check the engine,
 * the coordinator lease and each service index. Cleanup runs in finally through dispose(), so
 * engine, coordinator and reaction state are cleared even when a check stops the test early.
 * Level-change tests go through move(), which sends a body through DIRECT_TRANSFER into the level
 * picked by destination().
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.mojang.authlib.GameProfile;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_capture_lifecycle")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CombatCaptureLifecycleGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Registering the class makes each of its @GameTest methods a test.
        event.register(CombatCaptureLifecycleGameTests.class);
    }

    private static Pig body(GameTestHelper helper, int z) {
        // Spawns at x 10, y 3 and the given z. Callers pass z 10 and 12, or 14 for the ultimate
        // target, so each pair stands on one line along z.
        Pig pig = helper.m_177176_(EntityType.f_20510_, new BlockPos(10, 3, z));
        // The three zeroed values give every body the same starting state before a fixture reads
        // it.
        pig.m_146922_(0.0F);
        pig.m_5616_(0.0F);
        pig.f_20883_ = 0.0F;
        return pig;
    }

    private static java.util.UUID session(GameTestHelper helper, Entity actor) {
        // The lookup is by participant UUID, so any member of the pair finds the session.
        ChampionsCombatEngine.Session session = ChampionsCombatEngine.byParticipant(actor.m_20148_());
        // The check comes before session.id(), so a missing session is reported with this message
        // rather than as a bare null dereference.
        helper.m_246336_(session != null, "Accepted capture has no engine session");
        // Callers keep this id to check that exact session afterwards in released() or cancel.
        return session.id();
    }

    private static void released(GameTestHelper helper, java.util.UUID id,
                                 Entity first, Entity second) {
        // Both sides of the pair are checked, since a leak on either the holder or the victim
        // would keep that body locked in later combat.
        helper.m_246336_(ChampionsCombatEngine.byId(id) == null,
                "Engine retained a terminated capture");
        for (Entity body : new Entity[]{first, second}) {
            helper.m_246336_(!ChampionsCombatCoordinator.isBusy(body.m_20148_()),
                    "Capture retained a participant lease");
            helper.m_246336_(!ChampionsCombatService.isGrabActive(body),
                    "Grab index survived cleanup");
            helper.m_246336_(!ChampionsCombatService.isFlowActive(body),
                    "Flow index survived cleanup");
            helper.m_246336_(!ChampionsCinematicService.isActive(body),
                    "Ultimate index survived cleanup");
        }
    }

    private static void dispose(Pig... bodies) {
        for (Pig body : bodies) {
            // Null bodies are skipped because a failed move() leaves the clone variable null.
            if (body == null) continue;
            // Service state, the engine participant and hit reactions are cleared while the body
            // is still in its level; removal comes last.
            ChampionsCombatService.clearStaleState(body);
            ChampionsCombatEngine.cancelParticipant(body.m_20194_(),
                    body.m_20148_(), "test_cleanup");
            HitReactions.release(body);
            body.m_146870_();
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void removedGrabVictimRestoresFlagsAndReleasesBothActors(
            GameTestHelper helper) {
        Pig holder = body(helper, 10);
        Pig victim = body(helper, 12);
        try {
            helper.m_246336_(ChampionsCombatService.tryNpcGrab(holder, victim),
                    "Grab fixture was rejected");
            java.util.UUID id = session(helper, holder);
            // Confirms the grab actually set both captured flags, so the later check proves
            // removal reset them rather than that they were never set.
            helper.m_246336_(victim.m_20068_() && victim.f_19794_,
                    "Grab did not capture movement");

            // The checks below run straight after removal with no tick in between, so the restore
            // and release must happen during removal itself.
            victim.m_146870_();

            helper.m_246336_(!victim.m_20068_() && !victim.f_19794_,
                    "Removed victim kept captured flags");
            released(helper, id, holder, victim);
            helper.m_177412_();
        } finally {
            dispose(holder, victim);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void removedGrabHolderImmediatelyReleasesTheSurvivor(
            GameTestHelper helper) {
        Pig holder = body(helper, 10);
        Pig victim = body(helper, 12);
        try {
            helper.m_246336_(ChampionsCombatService.tryNpcGrab(holder, victim),
                    "Grab fixture was rejected");
            java.util.UUID id = session(helper, holder);

            // Removing the holder, not the victim, tests that the survivor is freed at once
            // instead of waiting for a later sweep, as the message says.
            holder.m_146870_();

            helper.m_246336_(!victim.m_20068_() && !victim.f_19794_,
                    "Survivor waits for a watchdog to unlock");
            released(helper, id, holder, victim);
            helper.m_177412_();
        } finally {
            dispose(holder, victim);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void removedFlowInitiatorRestoresGravityBeforeItBecomesUnresolvable(
            GameTestHelper helper) {
        Pig first = body(helper, 10);
        Pig second = body(helper, 12);
        try {
            helper.m_246336_(ChampionsCombatService.tryNpcFlow(first, second),
                    "Flow fixture was rejected");
            java.util.UUID id = session(helper, first);
            helper.m_246336_(first.m_20068_(), "Flow did not capture gravity");

            // The initiator's own flag is checked after removal, since once the body is gone
            // nothing else could reach it to restore gravity.
            first.m_146870_();

            helper.m_246336_(!first.m_20068_(), "Removed flow initiator retained NoGravity");
            released(helper, id, first, second);
            helper.m_177412_();
        } finally {
            dispose(first, second);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void grabDimensionCloneDoesNotInheritTemporaryGravity(GameTestHelper helper) {
        Pig holder = body(helper, 10);
        Pig victim = body(helper, 12);
        // Starts null so the finally block can hand it to dispose() even when move() fails before
        // returning.
        Pig moved = null;
        try {
            helper.m_246336_(ChampionsCombatService.tryNpcGrab(holder, victim),
                    "Grab fixture was rejected");
            java.util.UUID id = session(helper, holder);
            // The victim, not the holder, is moved, so the clone is the body that was carrying the
            // grab's temporary flag.
            moved = move(helper, victim);
            helper.m_246336_(!moved.m_20068_(),
                    "Dimension clone inherited the grab's NoGravity");
            helper.m_246336_(!victim.m_20068_() && !victim.f_19794_,
                    "Old body was not restored");
            // Passes the clone in place of the removed victim, so the check covers whatever body
            // now stands for that participant.
            released(helper, id, holder, moved);
            helper.m_177412_();
        } finally {
            dispose(holder, victim, moved);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void ultimateDimensionCloneDoesNotInheritDisabledAi(GameTestHelper helper) {
        Pig caster = body(helper, 10);
        Pig victim = body(helper, 14);
        Pig moved = null;
        try {
            // The target gets both flags before the ultimate starts, so the check further down
            // proves cleanup restored these original values instead of clearing them.
            victim.m_21557_(true);
            victim.m_20242_(true);
            KiAttackData attack = new KiAttackData();
            // The ultimate is built from a fresh KiAttackData with an id, a WAVE type and a size
            // of 1.
            attack.setId("teleport_kamehameha");
            attack.setKiType(KiAttackData.KiType.WAVE);
            attack.setSize(1.0F);
            helper.m_246336_(ChampionsCinematicService.startNpcUltimate(caster, victim,
                    attack, BigDecimal.TEN, 100), "NPC ultimate fixture was rejected");
            java.util.UUID id = session(helper, caster);
            helper.m_246336_(caster.m_21525_() && caster.m_20068_(),
                    "Ultimate did not capture caster");
            // Moves the caster, the body the ultimate captured, while the target stays in the
            // original level.
            moved = move(helper, caster);
            helper.m_246336_(!moved.m_21525_() && !moved.m_20068_(),
                    "Clone inherited ultimate NoAI/NoGravity");
            helper.m_246336_(victim.m_21525_() && victim.m_20068_(),
                    "Cleanup erased the target's original flags");
            // The clone is passed in the caster's place for the release checks.
            released(helper, id, moved, victim);
            helper.m_177412_();
        } finally {
            dispose(caster, victim, moved);
        }
    }

    @GameTest(template = "ultimate_arena", timeoutTicks = 40)
    public static void wallReactionDimensionCloneDoesNotInheritSuspension(GameTestHelper helper) {
        // Floor plus a wall at x = 2 for the launched body to hit
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                // Lays the 3 by 3 floor at y 0, under the wall that the following loop raises at x
                // 2, y 1 to 4.
                helper.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
            }
        }
        for (int y = 1; y <= 4; y++) {
            for (int z = 0; z < 3; z++) helper.m_177245_(new BlockPos(2, y, z), Blocks.f_50069_);
        }
        // Spawned at x 1, one block short of the wall, so the launch meets it almost at once.
        Pig victim = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 1));
        // Launched along +x at 1.2 with no attacker, straight into the wall.
        HitReactions.launch(victim, null, new Vec3(1.2D, 0.0D, 0.0D));
        // Waits 2 ticks so the wall contact can set the temporary flag, well inside the 40-tick
        // timeout; the checks and cleanup both run inside this task.
        helper.m_177306_(2L, () -> {
            Pig moved = null;
            try {
                helper.m_246336_(victim.m_20068_(), "Wall fixture did not acquire temporary gravity");
                moved = move(helper, victim);
                helper.m_246336_(!moved.m_20068_(),
                        "Clone inherited the wall suspension");
                // The clone must start free of the old body's reaction state, not only of its
                // flag.
                helper.m_246336_(!HitReactions.downed(moved), "Clone retained the old reaction state");
                helper.m_177412_();
            } finally {
                dispose(victim, moved);
            }
        });
    }

    @GameTest(template = "ultimate_arena")
    public static void vetoedDimensionTravelDoesNotAbortTheGrab(GameTestHelper helper) {
        Pig holder = body(helper, 10);
        Pig victim = body(helper, 12);
        // Cancels travel only for this victim, so other entities moving during the test are left
        // alone.
        java.util.function.Consumer<EntityTravelToDimensionEvent> veto = event -> {
            if (event.getEntity() == victim) event.setCanceled(true);
        };
        // Added at HIGHEST, so the cancel is in place before lower-priority listeners see the
        // travel event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, veto);
        try {
            helper.m_246336_(ChampionsCombatService.tryNpcGrab(holder, victim),
                    "Grab fixture was rejected");
            java.util.UUID id = session(helper, holder);
            // A cancelled travel event makes the transfer return null and leaves the original body
            // in place, which the next check confirms.
            Entity moved = victim.changeDimension(destination(helper), DIRECT_TRANSFER);
            helper.m_246336_(moved == null && !victim.m_213877_(),
                    "Vetoed transfer moved the body");
            // The session and the grab index must both survive, since the body never left its
            // level.
            helper.m_246336_(ChampionsCombatEngine.byId(id) != null
                            && ChampionsCombatService.isGrabActive(victim),
                    "A cancelled travel event aborted the capture");
            helper.m_246336_(victim.m_20068_() && victim.f_19794_,
                    "Veto released capture flags");
            helper.m_177412_();
        } finally {
            // Unregisters the same consumer instance so the veto cannot leak into later tests.
            MinecraftForge.EVENT_BUS.unregister(veto);
            dispose(holder, victim);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void repeatedAbortPreservesBaselineAndDoesNotReleaseANewerOwner(
            GameTestHelper helper) {
        Pig holder = body(helper, 10);
        Pig victim = body(helper, 12);
        // A separate session id that stands for a newer owner taking the body after the abort.
        java.util.UUID next = java.util.UUID.randomUUID();
        try {
            // Both flags are set before the grab, making them the baseline the abort must put
            // back.
            victim.m_20242_(true);
            victim.f_19794_ = true;
            helper.m_246336_(ChampionsCombatService.tryNpcGrab(holder, victim),
                    "Grab fixture was rejected");
            java.util.UUID id = session(helper, holder);
            // Aborts through the engine by session id, the path a cancelled capture takes outside
            // removal or a level change.
            ChampionsCombatEngine.cancel(helper.m_177100_().m_7654_(), id, "test_abort");
            released(helper, id, holder, victim);
            helper.m_246336_(victim.m_20068_() && victim.f_19794_,
                    "Abort erased the captured baseline");
            // A new owner takes the body in the KI_CAST state before the stale cleanup runs.
            helper.m_246336_(ChampionsCombatCoordinator.tryAcquire(victim.m_20148_(),
                    ChampionsCombatCoordinator.State.KI_CAST, next),
                    "New owner could not acquire body");

            // Called twice to show repeated stale cleanup neither frees the newer owner's lease
            // nor rewrites the flags that owner now holds.
            ChampionsCombatService.clearStaleState(victim);
            ChampionsCombatService.clearStaleState(victim);

            helper.m_246336_(ChampionsCombatCoordinator.owns(victim.m_20148_(), next),
                    "Stale cleanup released new owner");
            helper.m_246336_(victim.m_20068_() && victim.f_19794_,
                    "Stale cleanup overwrote new motion flags");
            helper.m_177412_();
        } finally {
            // Frees the newer owner's lease, which dispose() has no way to find by body.
            ChampionsCombatCoordinator.releaseSession(next);
            dispose(holder, victim);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void laterLowestGuardVetoCannotQueueAReaction(GameTestHelper helper)
            throws Exception {
        Pig attacker = body(helper, 10);
        // A fake player with a fresh random UUID, so guard and hit entries cannot clash with
        // another test's victim.
        FakePlayer victim = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "GuardLateVeto"));
        DMZEvent.PlayerBlockEvent guard = new DMZEvent.PlayerBlockEvent(victim, attacker,
                4.0F, 0.0F, true, 0.0F);
        java.util.Map<?, ?> guards = reactionMap("GUARDA");
        java.util.Map<?, ?> hits = reactionMap("GOLPES");
        // A one-element array lets the listener lambda record a result the test reads later.
        boolean[] capturedBeforeVeto = {false};
        java.util.function.Consumer<DMZEvent.PlayerBlockEvent> veto = event -> {
            if (event != guard) return;
            // Records whether HitReactions had already stored the guard when this LOWEST listener
            // ran, proving the veto arrives after the capture.
            capturedBeforeVeto[0] = guards.containsKey(victim.m_20148_());
            event.setCanceled(true);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, veto);
        try {
            // Posting returns true when the event ends up cancelled, which here can only come from
            // the late veto.
            helper.m_246336_(MinecraftForge.EVENT_BUS.post(guard), "Late listener did not veto the event");
            helper.m_246336_(capturedBeforeVeto[0],
                    "Fixture must veto after HitReactions captured the guard");

            // Calls onHurt directly with a mob damage source from the attacker, so only the
            // reaction logic is exercised.
            HitReactions.onHurt(new LivingHurtEvent(victim,
                    helper.m_177100_().m_269111_().m_269333_(attacker), 4.0F));

            // The hit map must stay free of the victim, since the guard it recorded was vetoed
            // afterwards.
            helper.m_246336_(!hits.containsKey(victim.m_20148_()),
                    "Late veto left a speculative guard/parry reaction");
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(veto);
            HitReactions.release(victim);
            victim.m_146870_();
            dispose(attacker);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void acceptedGuardStillQueuesItsReaction(GameTestHelper helper)
            throws Exception {
        Pig attacker = body(helper, 10);
        FakePlayer victim = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "GuardAccepted"));
        try {
            DMZEvent.PlayerBlockEvent guard = new DMZEvent.PlayerBlockEvent(victim, attacker,
                    4.0F, 0.0F, true, 0.0F);
            // This guard has no veto listener, so posting must leave it uncancelled.
            helper.m_246336_(!MinecraftForge.EVENT_BUS.post(guard),
                    "Fixture guard was unexpectedly vetoed");

            HitReactions.onHurt(new LivingHurtEvent(victim,
                    helper.m_177100_().m_269111_().m_269333_(attacker), 4.0F));

            // Counterpart to the veto test: an accepted guard must still lead to a queued
            // reaction, showing the veto test is not passing because reactions never queue.
            helper.m_246336_(reactionMap("GOLPES").containsKey(victim.m_20148_()),
                    "Accepted guard lost its reaction");
            helper.m_177412_();
        } finally {
            HitReactions.release(victim);
            victim.m_146870_();
            dispose(attacker);
        }
    }

    @GameTest(template = "ultimate_arena")
    public static void cancelledGuardCannotReuseAnEarlierGuardInTheSameTick(GameTestHelper helper)
            throws Exception {
        Pig attacker = body(helper, 10);
        FakePlayer victim = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "GuardReplaced"));
        try {
            // The first, uncancelled guard is recorded in the guard map, which the next check
            // confirms.
            MinecraftForge.EVENT_BUS.post(new DMZEvent.PlayerBlockEvent(victim, attacker,
                    4.0F, 0.0F, true, 0.0F));
            helper.m_246336_(reactionMap("GUARDA").containsKey(victim.m_20148_()),
                    "First guard was not recorded");

            DMZEvent.PlayerBlockEvent rejected = new DMZEvent.PlayerBlockEvent(victim, attacker,
                    4.0F, 0.0F, true, 0.0F);
            // The second guard is cancelled before posting, so it arrives in the same tick as an
            // already rejected block.
            rejected.setCanceled(true);
            MinecraftForge.EVENT_BUS.post(rejected);

            HitReactions.onHurt(new LivingHurtEvent(victim,
                    helper.m_177100_().m_269111_().m_269333_(attacker), 4.0F));

            // No reaction may be queued from the earlier guard once a later one in the same tick
            // was cancelled.
            helper.m_246336_(!reactionMap("GOLPES").containsKey(victim.m_20148_()),
                    "Veto reused the previous guard");
            helper.m_177412_();
        } finally {
            HitReactions.release(victim);
            victim.m_146870_();
            dispose(attacker);
        }
    }

    // Reads one of HitReactions' private static maps by field name
    private static java.util.Map<?, ?> reactionMap(String name) throws Exception {
        // getDeclaredField throws if the field is renamed, so the test fails with that exception;
        // get(null) works because the field is static.
        java.lang.reflect.Field field = HitReactions.class.getDeclaredField(name);
        field.setAccessible(true);
        return (java.util.Map<?, ?>) field.get(null);
    }

    private static ServerLevel destination(GameTestHelper helper) {
        // Picks whichever of the two levels the test is not running in.
        ServerLevel destination = helper.m_177100_().m_7654_().m_129880_(
                helper.m_177100_().m_46472_().equals(Level.f_46429_)
                        ? Level.f_46428_ : Level.f_46429_);
        // Fails with this message when the server lacks the other level.
        helper.m_246336_(destination != null,
                "Dimension-copy tests require the standard Nether/Overworld fixture");
        return destination;
    }

    private static Pig move(GameTestHelper helper, Pig body) {
        // A changed level is required to yield a new Pig and to remove the original, so tests can
        // compare the clone with the old body.
        Entity moved = body.changeDimension(destination(helper), DIRECT_TRANSFER);
        helper.m_246336_(moved instanceof Pig && moved != body,
                "Fixture must exercise actual NPC dimension cloning");
        helper.m_246336_(body.m_213877_(), "Dimension transfer did not remove the original NPC");
        return (Pig) moved;
    }

    // Moves an entity straight to a fixed point in the target level without a portal
    private static final ITeleporter DIRECT_TRANSFER = new ITeleporter() {
        @Override public Entity placeEntity(Entity entity, ServerLevel current,
                                            ServerLevel destination, float yaw,
                                            java.util.function.Function<Boolean, Entity> reposition) {
            // Passes false to the repositioning function and returns the entity it builds in the
            // target level.
            return reposition.apply(false);
        }
        @Override public PortalInfo getPortalInfo(Entity entity, ServerLevel destination,
                                                  java.util.function.Function<ServerLevel, PortalInfo> defaultPortalInfo) {
            // Places the entity at x 0, y 128, z 0 with the Vec3.f_82478_ velocity, keeping its
            // two angle values.
            return new PortalInfo(new Vec3(0.0D, 128.0D, 0.0D), Vec3.f_82478_,
                    entity.m_146908_(), entity.m_146909_());
        }
        @Override public boolean isVanilla() { return false; }
        // No sound is played for the transfer.
        @Override public boolean playTeleportSound(ServerPlayer player, ServerLevel current,
                                                   ServerLevel destination) { return false; }
    };
}
