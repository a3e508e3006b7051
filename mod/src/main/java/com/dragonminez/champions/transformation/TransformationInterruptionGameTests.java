/*
 * Checks that a running or revealed transformation ends when committed damage, an applied
 * knockback, an impulse or an accepted launch reaches the player, and that zero damage, vetoed
 * knockback, unchanged velocity, rejected launches and control resistance leave it running. Each
 * test builds a fake player, and seed writes an input gate, an attempt and a cinematic session
 * straight into the services' private static maps by reflection. stopped asserts the three signs
 * of an interruption, and cleanup removes every per-player entry in a finally block. The last two
 * tests also call the combat service's private snapshot and restore methods to check that old
 * snapshots neither revive an interrupted charge nor erase a newer one.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.combat.ChampionsCombatClock;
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
 * Game tests for interrupting transformations through damage, knockback, launches and combat status
 * snapshots. Active attempts and scenes are recreated through reflection on the services' state.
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
     * Each call uses a fresh random UUID, so entries that these tests put into the UUID-keyed
     * service maps never carry over between loop iterations or tests. The player starts with a
     * created character and FORM selected, which matches the mode that seed writes into the
     * attempt.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "TransformHit"));
        player.m_146884_(helper.m_177227_(new Vec3(1.5D, 2.0D, 1.5D)));
        data(player).getStatus().setHasCreatedCharacter(true);
        data(player).getStatus().setSelectedAction(ActionMode.FORM);
        return player;
    }

    /**
     * orElseThrow makes a test fail at once if the stats capability is missing, instead of
     * asserting on absent data.
     */
    private static StatsData data(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElseThrow();
    }

    /**
     * The field is read with get(null), so it must be static. The returned map is the live one, so
     * any put or remove changes service state directly. A renamed field makes this throw, which
     * fails the calling test.
     */
    @SuppressWarnings("unchecked")
    private static Map<UUID, Object> state(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<UUID, Object>) field.get(null);
    }

    /**
     * Token 41 is both consumed in the input gate and stored in the attempt and the session, so a
     * later manual call with 41 is a replay of an already used token.
     */
    private static void seed(ServerPlayer player, boolean revealed) throws ReflectiveOperationException {
        // A charging scene starts with a nearly full charge; a revealed scene has no charge left.
        StatsData stats = data(player);
        stats.getStatus().setActionCharging(!revealed);
        stats.getResources().setActionCharge(revealed ? 0 : 99);

        // Consuming 41 here means the gate already holds that token when the tests later try to
        // press G again with it.
        TransformationInputGate gate = new TransformationInputGate();
        gate.consume(41L);
        state(TransformationPresentationService.class, "INPUTS").put(player.m_20148_(), gate);

        if (!revealed) {
            // Only the first declared constructor is used, so the argument order below must match
            // it; a changed constructor fails at run time rather than at compile time.
            Class<?> attemptType = Class.forName(TransformationPresentationService.class.getName() + "$Attempt");
            Constructor<?> attempt = attemptType.getDeclaredConstructors()[0];
            attempt.setAccessible(true);
            // The attempt records the player's current form identity, and its target arguments are
            // the ones later probed through matchesTarget with "test" and "target".
            state(TransformationPresentationService.class, "ACTIVE").put(player.m_20148_(), attempt.newInstance(
                    41L,
                    41L,
                    ActionMode.FORM,
                    player.m_9236_().m_46472_().m_135782_().toString(),
                    TransformationPresentationService.identity(stats, ActionMode.FORM),
                    "test/target",
                    "test",
                    0));
        }

        // The session is built whether or not the scene is revealed, because emCena must report a
        // scene in both variants before the interruption.
        Class<?> sessionType = Class.forName(TransformacaoCinematicService.class.getName() + "$Sessao");
        Constructor<?> session = sessionType.getDeclaredConstructors()[0];
        session.setAccessible(true);
        Object scene = session.newInstance(
                41L,
                player,
                "instinto_superior_sinal",
                TransformacaoModo.COMPLETA,
                ActionMode.FORM,
                false,
                "test/base",
                "test/target",
                (long) player.f_8924_.m_129921_());
        // The revealed flag is set on the field after construction, so the scene agrees with the
        // charge state written at the top of seed.
        Field revealedField = sessionType.getDeclaredField("revelado");
        revealedField.setAccessible(true);
        revealedField.setBoolean(scene, revealed);
        // The session is stored under the player's UUID, which is the key emCena and the cleanup
        // loop use.
        state(TransformacaoCinematicService.class, "SESSOES").put(player.m_20148_(), scene);
    }

    /**
     * An interruption has to clear all three pieces together: the charging flag with a zero
     * charge, the cinematic scene, and the active attempt. If only one is checked, a partly
     * cleared state could still finish the form.
     */
    private static void stopped(GameTestHelper helper, ServerPlayer player) throws ReflectiveOperationException {
        helper.m_246336_(!data(player).getStatus().isActionCharging()
                        && data(player).getResources().getActionCharge() == 0,
                "Interrupted charge can still reach 100");
        helper.m_246336_(!TransformacaoCinematicService.emCena(player), "Interrupted body/light scene survived");
        helper.m_246336_(!state(TransformationPresentationService.class, "ACTIVE").containsKey(player.m_20148_()),
                "Interrupted attempt survived");
    }

    /**
     * The names below must match the services' static fields, because state() throws on an unknown
     * name and that would fail the finally block.
     */
    private static void cleanup(ServerPlayer player) throws ReflectiveOperationException {
        // Leave no launch, charge, recovery or input state behind for the next test.
        TransformationPresentationService.interrupt(player);
        HitReactions.release(player);
        // The maps are cleared by hand after interrupt and release, so whatever those calls leave
        // behind is removed; remove on a missing key does nothing.
        for (String name : new String[]{"ACTIVE", "INPUTS", "RECOVERY", "CHARGE_REVISIONS"}) {
            state(TransformationPresentationService.class, name).remove(player.m_20148_());
        }
        for (String name : new String[]{"SESSOES", "ULTIMO_DANO"}) {
            state(TransformacaoCinematicService.class, name).remove(player.m_20148_());
        }
        player.m_146870_();
    }

    /**
     * Covers a charging scene and an already revealed scene. Completing afterwards must not change
     * the current form, and a repeated G press with the old token must not restart the charge.
     */
    @GameTest(template = "empty")
    public static void committedDamageStopsChargeAndPostRevealSceneWithoutRevertingForm(GameTestHelper helper)
            throws Exception {
        // Both variants use a fresh player, and cleanup runs in finally, so a failed check in the
        // first pass cannot leave state behind for the second.
        for (boolean revealed : new boolean[]{false, true}) {
            ServerPlayer player = player(helper);
            try {
                seed(player, revealed);
                // The identity is captured before the damage so the completed call below can be
                // compared against it.
                String form = TransformationPresentationService.identity(data(player), ActionMode.FORM);
                // A committed event with an amount of one is the interrupting case; the
                // zero-amount case is tested separately.
                TransformacaoCinematicService.danoExato(new ChampionsDamageCommittedEvent(
                        UUID.randomUUID(), null, player, BigDecimal.ONE, "transformation-test"));
                stopped(helper, player);
                // With the attempt removed, matchesTarget has to refuse the target that seed
                // stored.
                helper.m_246336_(!TransformationPresentationService.matchesTarget(
                        player, ActionMode.FORM, "test", "target"),
                        "Removed attempt fell through to automatic transformation");

                // Calling completed with the saved identity must leave that identity unchanged.
                TransformationPresentationService.completed(player, data(player), ActionMode.FORM, form);
                helper.m_246336_(form.equals(TransformationPresentationService.identity(data(player), ActionMode.FORM)),
                        "Interruption reverted/applied a form");

                // Recreate a stale token/charge and prove the rejected G cannot re-enter.
                data(player).getStatus().setActionCharging(true);
                // Token 41 was consumed when seed created the gate, so this press must be refused
                // and must also clear the charging flag set just above.
                TransformationPresentationService.manual(player, data(player), true, 41L);
                stopped(helper, player);
            } finally {
                cleanup(player);
            }
        }
        // Success is reported only after both variants pass their checks.
        helper.m_177412_();
    }

    /**
     * A zero-damage event and a cancelled Forge knockback keep the scene, while an applied
     * knockback cancels it.
     */
    @GameTest(template = "empty")
    public static void zeroDamageAndVetoedKnockbackKeepSceneButAppliedKnockbackCancels(GameTestHelper helper)
            throws Exception {
        ServerPlayer player = player(helper);
        // The anonymous listener can only change an effectively final variable's contents, so the
        // flag is kept in a one-element array.
        boolean[] vetoed = {false};
        Object listener = new Object() {
            // LOWEST priority makes this handler run after the other listeners, so the veto acts
            // on the knockback that would otherwise be final.
            @SubscribeEvent(priority = EventPriority.LOWEST)
            public void knockback(LivingKnockBackEvent event) {
                // The bus is global, so knockback events for other entities are ignored.
                if (event.getEntity() == player) {
                    vetoed[0] = true;
                    event.setCanceled(true);
                }
            }
        };
        try {
            seed(player, false);
            // A zero amount and a zero vanilla commit are the non-interrupting inputs; the checks
            // after the vetoed knockback confirm that the scene survived both of them.
            TransformacaoCinematicService.danoExato(new ChampionsDamageCommittedEvent(
                    UUID.randomUUID(), null, player, BigDecimal.ZERO, "veto-test"));
            TransformacaoCinematicService.vanillaCommitted(player, 0.0F);
            // Clear knockback resistance so vanilla knockback can move the player.
            player.m_21051_(Attributes.f_22278_).m_22100_(0.0D);
            // Velocity starts at zero, so any movement seen later can only come from a knockback.
            player.m_20256_(Vec3.f_82478_);
            MinecraftForge.EVENT_BUS.register(listener);
            try {
                player.m_147240_(1.0D, 1.0D, 0.0D);
            } finally {
                // Unregistering in finally stops the veto from leaking into the second knockback
                // or into other tests.
                MinecraftForge.EVENT_BUS.unregister(listener);
            }
            helper.m_246336_(vetoed[0], "Fixture missed the final Forge knockback veto");
            helper.m_246336_(data(player).getStatus().isActionCharging()
                            && TransformacaoCinematicService.emCena(player),
                    "Uncommitted damage/vetoed impulse cancelled transformation");
            // The velocity is still exactly zero, which proves the veto stopped the impulse as
            // well as the interruption.
            helper.m_246336_(player.m_20184_().equals(Vec3.f_82478_), "Veto still moved the player");

            // With the listener gone, this same knockback is applied. Non-zero velocity confirms
            // that it applied, and stopped then expects the interruption.
            player.m_147240_(1.0D, 1.0D, 0.0D);
            helper.m_246336_(player.m_20184_().m_82556_() > 0.0D, "Fixture did not apply knockback");
            stopped(helper, player);
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }

    /**
     * An accepted launch stops the charge and the form application gate must reject the downed body.
     */
    @GameTest(template = "empty")
    public static void acceptedLaunchCannotCompleteAChargedFormBeforeTheSceneTick(GameTestHelper helper)
            throws Exception {
        ServerPlayer player = player(helper);
        try {
            seed(player, false);
            // The launch must be accepted, which the downed check confirms, before the
            // interruption and the gate are examined.
            HitReactions.launch(player, null, new Vec3(1.0D, 0.3D, 0.0D));
            helper.m_246336_(HitReactions.downed(player), "Fixture did not accept the launch");
            stopped(helper, player);
            // The attempt is gone, so even a charge that was nearly full cannot pass matchesTarget
            // before the next scene tick.
            helper.m_246336_(!TransformationPresentationService.matchesTarget(
                    player, ActionMode.FORM, "test", "target"),
                    "Confirmed launch passed the final form application gate");
            // The checks repeat after matchesTarget to show that probing the gate did not bring
            // any state back.
            stopped(helper, player);
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }

    /**
     * An impulse equal to the current velocity is not treated as a hit, while a real impulse
     * interrupts the transformation and keeps its velocity.
     */
    @GameTest(template = "empty")
    public static void helperImpulseWithoutDamageCancelsChargeAndRevealedScene(GameTestHelper helper)
            throws Exception {
        for (boolean revealed : new boolean[]{false, true}) {
            ServerPlayer player = player(helper);
            try {
                seed(player, revealed);
                // An impulse equal to the current zero velocity should not count as a hit, so the
                // scene must survive it.
                player.m_20256_(Vec3.f_82478_);
                KnockbackHelper.apply(player, Vec3.f_82478_);

                helper.m_246336_(TransformacaoCinematicService.emCena(player),
                        "Unchanged helper velocity cancelled the scene");
                // A real impulse interrupts, and the velocity check confirms the interruption
                // cleanup did not reset the player's motion.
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

    @GameTest(template = "empty")
    public static void rejectedLaunchDoesNotInterruptTransformation(GameTestHelper helper) throws Exception {
        ServerPlayer player = player(helper);
        try {
            // A knocked-down player rejects the launch before any impulse is written.
            seed(player, false);
            // A knocked-down player should reject the launch before any interruption or impulse,
            // which the three checks below verify.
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
            // The knocked-down flag is reset before cleanup, so interrupt and release run on a
            // normal player.
            data(player).getStatus().setKnockedDown(false);
            cleanup(player);
        }
    }

    @GameTest(template = "empty")
    public static void controlResistanceDoesNotInterruptTransformation(GameTestHelper helper) throws Exception {
        ServerPlayer player = player(helper);
        try {
            seed(player, false);
            // The resistance state starts at the current combat clock tick, so resistsControl
            // reports it as active right away; the assertion below fails the test if the fixture
            // did not take effect.
            CombatStaggerState resistance = new CombatStaggerState();
            resistance.escape(ChampionsCombatClock.ticks(), 20);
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
            // The injected stagger state is removed by hand, because cleanup only clears the
            // transformation services' maps.
            state(ChampionsStagger.class, "STATES").remove(player.m_20148_());
            cleanup(player);
        }
    }

    /**
     * The private static statusSnapshot is called by reflection; its result is only handed back to
     * restoreCombatStatus, never read here.
     */
    private static Object combatStatusSnapshot(ServerPlayer player) throws ReflectiveOperationException {
        Method method = ChampionsCombatService.class.getDeclaredMethod("statusSnapshot", LivingEntity.class);
        method.setAccessible(true);
        return method.invoke(null, player);
    }

    /**
     * restoreStatus is looked up by the snapshot's runtime class, so the object passed must be
     * exactly the type that statusSnapshot returns.
     */
    private static void restoreCombatStatus(ServerPlayer player, Object snapshot) throws ReflectiveOperationException {
        Method method = ChampionsCombatService.class.getDeclaredMethod(
                "restoreStatus", LivingEntity.class, snapshot.getClass());
        method.setAccessible(true);
        method.invoke(null, player, snapshot);
    }

    /** Exercises the pre-grab status snapshot for the FORM and STACK modes. */
    @GameTest(template = "empty")
    public static void preGrabSnapshotCannotReviveInterruptedChargeOrEraseANewCharge(GameTestHelper helper)
            throws Exception {
        // Both FORM and STACK are covered, and the selected action is overwritten after seed so
        // each snapshot records that mode.
        for (ActionMode mode : new ActionMode[]{ActionMode.FORM, ActionMode.STACK}) {
            ServerPlayer player = player(helper);
            try {
                seed(player, false);
                data(player).getStatus().setSelectedAction(mode);
                // beforeGrab records a live charge and afterGrab records the state after cancel,
                // so the test holds one snapshot older and one newer than the interruption.
                Object beforeGrab = combatStatusSnapshot(player);
                TransformationPresentationService.cancel(player);
                Object afterGrab = combatStatusSnapshot(player);
                TransformacaoCinematicService.danoExato(new ChampionsDamageCommittedEvent(
                        UUID.randomUUID(), null, player, BigDecimal.ONE, "snapshot-test"));

                // The player must not be downed here, so the checks below depend only on the
                // interruption itself.
                helper.m_246336_(!HitReactions.downed(player), "Regression must not rely on the temporary downed guard");
                // Restoring the older snapshot must not revive the interrupted charge or reopen
                // matchesTarget.
                restoreCombatStatus(player, beforeGrab);
                stopped(helper, player);
                helper.m_246336_(!TransformationPresentationService.matchesTarget(
                                player, mode, "test", "target"),
                        "Old snapshot reopened the tokenless completion fallback");
                data(player).getStatus().setActionCharging(true);
                // The old token 41 must still be refused after that restore.
                TransformationPresentationService.manual(player, data(player), true, 41L);
                helper.m_246336_(!data(player).getStatus().isActionCharging(), "Old G token rearmed after snapshot cleanup");
                TransformationInputGate gate = (TransformationInputGate) state(TransformationPresentationService.class,
                        "INPUTS").get(player.m_20148_());
                // consume(42) also marks 42 as used. It returns true here because 42 is newer than
                // the consumed 41.
                helper.m_246336_(gate.consume(42L), "Fresh G token must remain eligible for normal admission");
                data(player).getStatus().setActionCharging(true);
                // afterGrab has no charge, but restoring it must keep the charge set just above;
                // matchesTarget succeeding afterwards shows the earlier interruption does not
                // block later automatic transforms.
                restoreCombatStatus(player, afterGrab);
                helper.m_246336_(TransformationPresentationService.matchesTarget(
                                player, mode, "test", "target"),
                        "Old snapshot erased a new charge / interruption permanently blocked automatic transforms");
            } finally {
                cleanup(player);
            }
        }
        helper.m_177412_();
    }

    /** A transformation status that was never interrupted is restored as saved. */
    @GameTest(template = "empty")
    public static void statusWithoutAnInterruptionStillRestoresTheOriginalCharge(GameTestHelper helper) throws Exception {
        ServerPlayer player = player(helper);
        try {
            seed(player, false);
            // The saved snapshot records a live FORM charge with nothing interrupted yet.
            Object saved = combatStatusSnapshot(player);
            // A committed but zero-damage event must not interrupt the sequence.
            TransformacaoCinematicService.danoExato(new ChampionsDamageCommittedEvent(
                    UUID.randomUUID(), null, player, BigDecimal.ZERO, "veto-snapshot-test"));
            // The flag is cleared by hand, so only the restore can set it again; its coming back
            // proves the uninterrupted snapshot is applied as saved.
            data(player).getStatus().setActionCharging(false);
            restoreCombatStatus(player, saved);
            helper.m_246336_(data(player).getStatus().isActionCharging(), "Uninterrupted charge restoration changed");

            // A non-transformation status is restored as saved even after an interruption.
            TransformationPresentationService.cancel(player);
            // RACIAL is taken outside the transformation modes here, so its charging flag must be
            // restored even after interrupt.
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
