/*
 * Game tests that seed a fake player into a transformation charge or cinematic scene and check
 * which hits end it. Setup and assertions reach the private static per-player maps of
 * TransformationPresentationService, TransformacaoCinematicService and ChampionsStagger by
 * reflection. Every test follows the same order: player, then seed, then the event under test,
 * then the stopped or still-running checks, and cleanup in a finally block. Cleanup is required
 * because those maps are static and are keyed by player UUID, so leftover entries would carry over
 * into later cases.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.CombatStaggerState;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.server.events.players.combat.KnockbackHelper;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered on the mod bus so that register can hand this class to the game-test event; each test
 * runs on the "empty" structure without a name prefix.
 */
@GameTestHolder("dragonminez_transformation")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TransformationInterruptionGameTests {
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(TransformationInterruptionGameTests.class);
    }

    /**
     * Each call builds a fresh FakePlayer with a random UUID, so the loop cases never share map
     * keys. The player gets a created character with FORM selected, which puts it in a
     * transformation mode before any seeding.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "TransformHit"));
        player.m_146884_(helper.m_177227_(new Vec3(1.5D, 2.0D, 1.5D)));
        data(player).getStatus().setHasCreatedCharacter(true);
        data(player).getStatus().setSelectedAction(ActionMode.FORM);
        return player;
    }

    private static StatsData data(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElseThrow();
    }

    /**
     * Reads a static field, because the receiver passed is null, and casts it unchecked to a
     * UUID-keyed map; callers rely on the named field existing with that shape.
     */
    @SuppressWarnings("unchecked")
    private static Map<UUID, Object> state(Class<?> owner, String name)
            throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<UUID, Object>) field.get(null);
    }

    /**
     * Builds one of two fixtures. When revealed is false, the charge is running at 99, one short
     * of the 100 that the stopped message mentions, and an Attempt is stored under ACTIVE. When
     * revealed is true, the charge is idle at 0 and only the scene is stored.
     */
    private static void seed(ServerPlayer player, boolean revealed)
            throws ReflectiveOperationException {
        StatsData data = data(player);
        data.getStatus().setActionCharging(!revealed);
        data.getResources().setActionCharge(revealed ? 0 : 99);
        // The gate consumes input 41, so any later input of 41 or lower is rejected and 42 is the
        // first fresh one.
        TransformationInputGate gate = new TransformationInputGate();
        gate.consume(41);
        state(TransformationPresentationService.class, "INPUTS").put(player.m_20148_(), gate);
        if (!revealed) {
            Class<?> type = Class.forName(
                    TransformationPresentationService.class.getName() + "$Attempt");
            // Takes the first declared constructor and assumes it accepts exactly these arguments
            // in this order; a second constructor or a reordered signature would break the
            // fixture.
            Constructor<?> ctor = type.getDeclaredConstructors()[0];
            ctor.setAccessible(true);
            state(TransformationPresentationService.class, "ACTIVE").put(player.m_20148_(),
                    ctor.newInstance(41L, 41L, ActionMode.FORM,
                            player.m_9236_().m_46472_().m_135782_().toString(),
                            TransformationPresentationService.identity(data, ActionMode.FORM),
                            "test/target", "test", 0));
        }
        Class<?> type = Class.forName(TransformacaoCinematicService.class.getName() + "$Sessao");
        Constructor<?> ctor = type.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        Object scene = ctor.newInstance(41L, player, "instinto_superior_sinal",
                TransformacaoModo.COMPLETA, ActionMode.FORM, false, "test/base", "test/target",
                (long) player.f_8924_.m_129921_());
        // The revelado flag is forced after construction so that one Sessao fixture can stand for
        // both a scene before the reveal and a scene after it.
        Field flag = type.getDeclaredField("revelado");
        flag.setAccessible(true);
        flag.setBoolean(scene, revealed);
        state(TransformacaoCinematicService.class, "SESSOES").put(player.m_20148_(), scene);
    }

    /**
     * Shared post-interruption check: the charge is off and at 0, no scene remains, and no pending
     * Attempt is left.
     */
    private static void stopped(GameTestHelper helper, ServerPlayer player)
            throws ReflectiveOperationException {
        helper.m_246336_(!data(player).getStatus().isActionCharging()
                        && data(player).getResources().getActionCharge() == 0,
                "Interrupted charge can still reach 100");
        helper.m_246336_(!TransformacaoCinematicService.emCena(player),
                "Interrupted body/light scene survived");
        helper.m_246336_(!state(TransformationPresentationService.class, "ACTIVE")
                .containsKey(player.m_20148_()), "Interrupted attempt survived");
    }

    /**
     * interrupt and release run before the raw map removals, so whatever those calls still hold is
     * cleared first and any remaining entries are then dropped directly.
     */
    private static void cleanup(ServerPlayer player) throws ReflectiveOperationException {
        TransformationPresentationService.interrupt(player);
        HitReactions.release(player);
        for (String name : new String[]{"ACTIVE", "INPUTS", "RECOVERY", "CHARGE_REVISIONS"}) {
            state(TransformationPresentationService.class, name).remove(player.m_20148_());
        }
        for (String name : new String[]{"SESSOES", "ULTIMO_DANO"}) {
            state(TransformacaoCinematicService.class, name).remove(player.m_20148_());
        }
        player.m_146870_();
    }

    @GameTest(template = "empty")
    public static void committedDamageStopsChargeAndPostRevealSceneWithoutRevertingForm(
            GameTestHelper helper) throws Exception {
        // Runs once for a charge that has not yet revealed and once for a scene after the reveal,
        // each with its own player and cleanup.
        for (boolean revealed : new boolean[]{false, true}) {
            ServerPlayer player = player(helper);
            try {
                seed(player, revealed);
                String form = TransformationPresentationService.identity(data(player),
                        ActionMode.FORM);
                // A committed damage event of 1 with no attacker is the trigger under test.
                TransformacaoCinematicService.danoExato(new ChampionsDamageCommittedEvent(
                        UUID.randomUUID(), null, player, BigDecimal.ONE, "transformation-test"));
                stopped(helper, player);
                // With the Attempt removed, a target match must fail instead of falling back to an
                // automatic transformation.
                helper.m_246336_(!TransformationPresentationService.matchesTarget(player,
                        ActionMode.FORM, "test", "target"), "Removed attempt fell through to automatic transformation");
                // Completing with the form identity taken before the hit must leave that identity
                // unchanged, so the interruption neither reverts nor applies a form.
                TransformationPresentationService.completed(player, data(player),
                        ActionMode.FORM, form);
                helper.m_246336_(form.equals(TransformationPresentationService.identity(data(player),
                                ActionMode.FORM)), "Interruption reverted/applied a form");
                // Re-arms the charge and replays input 41, which the gate already consumed, and
                // expects everything to end stopped again.
                data(player).getStatus().setActionCharging(true);
                TransformationPresentationService.manual(player, data(player), true, 41);
                stopped(helper, player);
            } finally {
                cleanup(player);
            }
        }
        helper.m_177412_();
    }

    /**
     * Checks that two events do not cancel: zero committed damage, and a knockback that a listener
     * vetoes. A knockback that is actually applied afterwards must cancel.
     */
    @GameTest(template = "empty")
    public static void zeroDamageAndVetoedKnockbackKeepSceneButAppliedKnockbackCancels(
            GameTestHelper helper) throws Exception {
        ServerPlayer player = player(helper);
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals yet still needs to report that it ran.
        boolean[] seen = {false};
        Object veto = new Object() {
            // LOWEST priority makes this veto run after the other listeners on the event, so any
            // cancellation those listeners make from a non-cancelled event has already happened.
            @SubscribeEvent(priority = EventPriority.LOWEST)
            public void knockback(LivingKnockBackEvent event) {
                if (event.getEntity() == player) {
                    seen[0] = true;
                    event.setCanceled(true);
                }
            }
        };
        try {
            seed(player, false);
            TransformacaoCinematicService.danoExato(new ChampionsDamageCommittedEvent(UUID.randomUUID(),
                    null, player, BigDecimal.ZERO, "veto-test"));
            // The vanilla path is also fed an amount of 0, so neither damage route may end the
            // scene.
            TransformacaoCinematicService.vanillaCommitted(player, 0.0F);
            // The attribute base and the velocity are zeroed so that any change in motion can only
            // come from the knockback calls below.
            player.m_21051_(Attributes.f_22278_).m_22100_(0.0D);
            player.m_20256_(Vec3.f_82478_);
            MinecraftForge.EVENT_BUS.register(veto);
            // The listener is unregistered in finally so the veto cannot leak into later
            // knockbacks or other tests.
            try {
                player.m_147240_(1.0D, 1.0D, 0.0D);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(veto);
            }
            helper.m_246336_(seen[0], "Fixture missed the final Forge knockback veto");
            helper.m_246336_(data(player).getStatus().isActionCharging()
                    && TransformacaoCinematicService.emCena(player), "Uncommitted damage/vetoed impulse cancelled transformation");
            helper.m_246336_(player.m_20184_().equals(Vec3.f_82478_), "Veto still moved the player");
            // The same knockback with no veto registered must move the player and must stop the
            // charge.
            player.m_147240_(1.0D, 1.0D, 0.0D);
            helper.m_246336_(player.m_20184_().m_82556_() > 0.0D, "Fixture did not apply knockback");
            stopped(helper, player);
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }

    /**
     * An accepted launch must already block completion before the scene ticks.
     */
    @GameTest(template = "empty")
    public static void acceptedLaunchCannotCompleteAChargedFormBeforeTheSceneTick(GameTestHelper helper)
            throws Exception {
        ServerPlayer player = player(helper);
        try {
            seed(player, false);
            // A launch with no attacker and a horizontal-plus-upward vector, which the test then
            // expects to leave the player downed.
            HitReactions.launch(player, null, new Vec3(1.0D, 0.3D, 0.0D));
            helper.m_246336_(HitReactions.downed(player), "Fixture did not accept the launch");
            stopped(helper, player);
            // The gate check is wrapped by two stopped checks, so calling matchesTarget must not
            // bring any state back.
            helper.m_246336_(!TransformationPresentationService.matchesTarget(player,
                    ActionMode.FORM, "test", "target"), "Confirmed launch passed the final form application gate");
            stopped(helper, player);
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }

    /**
     * Covers the knockback helper path, which carries no damage, for both the revealed and the
     * unrevealed fixtures.
     */
    @GameTest(template = "empty")
    public static void helperImpulseWithoutDamageCancelsChargeAndRevealedScene(GameTestHelper helper)
            throws Exception {
        for (boolean revealed : new boolean[]{false, true}) {
            ServerPlayer player = player(helper);
            try {
                seed(player, revealed);
                player.m_20256_(Vec3.f_82478_);
                // A zero impulse applied to a zero velocity is treated as no change and must keep
                // the scene alive.
                KnockbackHelper.apply(player, Vec3.f_82478_);
                helper.m_246336_(TransformacaoCinematicService.emCena(player),
                        "Unchanged helper velocity cancelled the scene");
                // A real impulse must end the transformation and still leave a velocity of
                // positive magnitude, so the cleanup must not wipe the push itself.
                KnockbackHelper.apply(player, new Vec3(1.0D, 0.3D, 0.0D));
                helper.m_246336_(player.m_20184_().m_82556_() > 0.0D,
                        "Transformation cleanup erased the real impulse");
                stopped(helper, player);
            } finally {
                cleanup(player);
            }
        }
        helper.m_177412_();
    }

    /**
     * A launch rejected because the player is already knocked down must not touch the charge, the
     * scene or the velocity.
     */
    @GameTest(template = "empty")
    public static void rejectedLaunchDoesNotInterruptTransformation(GameTestHelper helper)
            throws Exception {
        ServerPlayer player = player(helper);
        try {
            seed(player, false);
            data(player).getStatus().setKnockedDown(true);
            player.m_20256_(Vec3.f_82478_);
            HitReactions.launch(player, null, new Vec3(1.0D, 0.3D, 0.0D));
            helper.m_246336_(!HitReactions.launched(player), "Fixture did not reject the launch");
            helper.m_246336_(data(player).getStatus().isActionCharging()
                            && TransformacaoCinematicService.emCena(player),
                    "Rejected launch cancelled the transformation before admission");
            helper.m_246336_(player.m_20184_().equals(Vec3.f_82478_), "Rejected launch wrote an impulse");
            helper.m_177412_();
        } finally {
            // knockedDown is reset before cleanup because it is stored in the player's stats and
            // is not part of the reflected maps.
            data(player).getStatus().setKnockedDown(false);
            cleanup(player);
        }
    }

    /**
     * Control resistance rejects the launch, and the transformation must keep running as it does
     * after any other rejection.
     */
    @GameTest(template = "empty")
    public static void controlResistanceDoesNotInterruptTransformation(GameTestHelper helper)
            throws Exception {
        ServerPlayer player = player(helper);
        try {
            seed(player, false);
            CombatStaggerState resistance = new CombatStaggerState();
            // An escape state is started at the current server tick with 20 as its argument and
            // injected under the player's UUID, so resistsControl reports true.
            resistance.escape(player.f_8924_.m_129921_(), 20);
            state(ChampionsStagger.class, "STATES").put(player.m_20148_(), resistance);
            helper.m_246336_(ChampionsStagger.resistsControl(player), "Fixture did not activate control resistance");
            player.m_20256_(Vec3.f_82478_);
            HitReactions.launch(player, null, new Vec3(1.0D, 0.3D, 0.0D));
            helper.m_246336_(!HitReactions.launched(player), "Resisted launch created a reaction");
            helper.m_246336_(data(player).getStatus().isActionCharging()
                            && TransformacaoCinematicService.emCena(player),
                    "Resisted launch interrupted the transformation");
            helper.m_246336_(player.m_20184_().equals(Vec3.f_82478_), "Resisted launch wrote an impulse");
            helper.m_177412_();
        } finally {
            state(ChampionsStagger.class, "STATES").remove(player.m_20148_());
            cleanup(player);
        }
    }

    /**
     * Invokes the private static snapshot method; the snapshot comes back as an opaque Object.
     */
    private static Object combatStatusSnapshot(ServerPlayer player)
            throws ReflectiveOperationException {
        Method method = ChampionsCombatService.class.getDeclaredMethod("statusSnapshot", LivingEntity.class);
        method.setAccessible(true);
        return method.invoke(null, player);
    }

    /**
     * Looks the method up by the snapshot's runtime class, so only an object produced by
     * combatStatusSnapshot fits that parameter.
     */
    private static void restoreCombatStatus(ServerPlayer player, Object snapshot)
            throws ReflectiveOperationException {
        Method method = ChampionsCombatService.class.getDeclaredMethod("restoreStatus",
                LivingEntity.class, snapshot.getClass());
        method.setAccessible(true);
        method.invoke(null, player, snapshot);
    }

    /**
     * A grab snapshot may not bring back an interrupted charge, and restoring an older snapshot
     * may not wipe out a charge started later. Both FORM and STACK are checked, since
     * TransformationFlightRules counts both modes as charging.
     */
    @GameTest(template = "empty")
    public static void preGrabSnapshotCannotReviveInterruptedChargeOrEraseANewCharge(
            GameTestHelper helper) throws Exception {
        for (ActionMode mode : new ActionMode[]{ActionMode.FORM, ActionMode.STACK}) {
            ServerPlayer player = player(helper);
            try {
                seed(player, false);
                data(player).getStatus().setSelectedAction(mode);
                // Taken while the charge is running, then again after cancel, which gives a
                // before-grab and an after-grab snapshot.
                Object beforeGrab = combatStatusSnapshot(player);
                TransformationPresentationService.cancel(player);
                Object afterGrab = combatStatusSnapshot(player);
                TransformacaoCinematicService.danoExato(new ChampionsDamageCommittedEvent(UUID.randomUUID(),
                        null, player, BigDecimal.ONE, "snapshot-test"));
                // Asserts the player is not downed, so the outcome cannot come from the temporary
                // downed guard.
                helper.m_246336_(!HitReactions.downed(player), "Regression must not rely on the temporary downed guard");

                // Restoring the before-grab snapshot must leave the charge stopped and the
                // fallback match refused.
                restoreCombatStatus(player, beforeGrab);
                stopped(helper, player);
                helper.m_246336_(!TransformationPresentationService.matchesTarget(player,
                        mode, "test", "target"), "Old snapshot reopened the tokenless completion fallback");
                data(player).getStatus().setActionCharging(true);
                // Stale input 41 must drop the re-armed charge.
                TransformationPresentationService.manual(player, data(player), true, 41);
                helper.m_246336_(!data(player).getStatus().isActionCharging(),
                        "Old G token rearmed after snapshot cleanup");
                TransformationInputGate gate = (TransformationInputGate) state(TransformationPresentationService.class,
                        "INPUTS").get(player.m_20148_());
                // This call itself consumes 42, which the test only needs to succeed.
                helper.m_246336_(gate.consume(42), "Fresh G token must remain eligible for normal admission");

                data(player).getStatus().setActionCharging(true);
                // A charge started after the snapshot must survive restoring the after-grab
                // snapshot and must still match its target.
                restoreCombatStatus(player, afterGrab);
                helper.m_246336_(TransformationPresentationService.matchesTarget(player,
                        mode, "test", "target"), "Old snapshot erased a new charge / interruption permanently blocked automatic transforms");
            } finally {
                cleanup(player);
            }
        }
        helper.m_177412_();
    }

    /**
     * Restoring a snapshot must still return the original charge when nothing interrupted it, and
     * must do the same for a mode that is not a transformation.
     */
    @GameTest(template = "empty")
    public static void statusWithoutAnInterruptionStillRestoresTheOriginalCharge(GameTestHelper helper)
            throws Exception {
        ServerPlayer player = player(helper);
        try {
            seed(player, false);
            Object saved = combatStatusSnapshot(player);
            // Zero damage does not count as an interruption, so the charging flag that was cleared
            // by hand must come back on restore.
            TransformacaoCinematicService.danoExato(new ChampionsDamageCommittedEvent(UUID.randomUUID(),
                    null, player, BigDecimal.ZERO, "veto-snapshot-test"));
            data(player).getStatus().setActionCharging(false);
            restoreCombatStatus(player, saved);
            helper.m_246336_(data(player).getStatus().isActionCharging(),
                    "Uninterrupted charge restoration changed");

            TransformationPresentationService.cancel(player);
            // RACIAL falls outside the transformation modes, so restore must bring its charge back
            // even after interrupt.
            data(player).getStatus().setSelectedAction(ActionMode.RACIAL);
            data(player).getStatus().setActionCharging(true);
            Object nonTransformation = combatStatusSnapshot(player);
            data(player).getStatus().setActionCharging(false);
            TransformationPresentationService.interrupt(player);
            restoreCombatStatus(player, nonTransformation);
            helper.m_246336_(data(player).getStatus().isActionCharging(),
                    "Non-transformation snapshot behavior changed");
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }
}
