/*
 * Game tests check that a new combat link started while an earlier pursuit-interception or heavy
 * scene is still registered for the attacker drops that scene, and that the earlier scene's
 * temporary no-gravity hold does not leak into the new link. Each test plants a half-finished
 * scene in the owning class's static scene map through reflection. It then calls the combat
 * service's private snapshot and restore methods, and finally the old scene's private finishing
 * method. The flight flag is the attacker's starting no-gravity state, and every later check
 * compares against it.
 */
package com.dragonminez.champions.fight.pursuit;

import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PursuitHandoffGameTests {

    /**
     * Registers this class on the mod event bus so the annotated methods below run as game tests
     * in the arena template.
     */
    @SubscribeEvent
    public static void register(final RegisterGameTestsEvent event) {
        event.register(PursuitHandoffGameTests.class);
    }

    @GameTest(template = "ultimate_arena")
    public static void secondRushDoesNotSnapshotTheFirstInterceptionHold(final GameTestHelper h) throws Exception {
        handoff(h, false);
    }

    @GameTest(template = "ultimate_arena")
    public static void secondRushPreservesEnabledFlight(final GameTestHelper h) throws Exception {
        handoff(h, true);
    }

    @GameTest(template = "ultimate_arena")
    public static void strongComboTailDoesNotLeakIntoGrabOrUltimateSnapshot(final GameTestHelper h) throws Exception {
        handoff(h, false, true);
    }

    @GameTest(template = "ultimate_arena")
    public static void strongComboTailPreservesExistingFlight(final GameTestHelper h) throws Exception {
        handoff(h, true, true);
    }

    private static void handoff(final GameTestHelper h, final boolean flight) throws Exception {
        handoff(h, flight, false);
    }

    /**
     * heavy selects whether HeavyCine or PursuitIntercept supplies the planted scene; flight is
     * the state that snapshot, restore and the old finish must all leave intact.
     */
    private static void handoff(final GameTestHelper h, final boolean flight, final boolean heavy) throws Exception {
        ServerPlayer attacker = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "PursuitHandoff"));
        Pig victim = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 12, 12));
        attacker.m_20242_(flight);
        // Places the attacker two blocks behind the victim on the z axis, matching the +z
        // direction given to the plan below.
        attacker.m_146884_(victim.m_20182_().m_82520_(0.0, 0.0, -2.0));

        // Build the previous link's private scene through reflection and register it for the attacker.
        Class<?> owner = heavy ? HeavyCine.class : PursuitIntercept.class;
        // The nested class is found by its binary name Owner$Cena, and its first declared
        // constructor is used, so the argument lists below depend on that constructor's parameter
        // order.
        Class<?> sceneType = Class.forName(owner.getName() + "$Cena");
        Constructor<?> constructor = sceneType.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        PursuitIntercept.Plan plan = new PursuitIntercept.Plan(
                new Vec3[]{victim.m_20182_()}, victim.m_20182_(), new Vec3(0.0, 0.0, 1.0), attacker.m_20182_(), 0.0F,
                new Vec3(0.0, 0.3, 1.0), 0);
        // The pursuit scene's start time is set nine back from the current pursuit clock, and its
        // step counter is set to nine below, so the two values agree and the scene looks mid-run
        // rather than new.
        Object scene = heavy
                ? constructor.newInstance(attacker, victim, 0, 0, FightRealTime.now(FightRealTime.Scene.HEAVY, h.m_177100_()), UUID.randomUUID())
                : constructor.newInstance(
                        attacker, victim, plan, 1, UUID.randomUUID(),
                        FightRealTime.now(FightRealTime.Scene.PURSUIT, h.m_177100_()) - 9L);
        if (!heavy) {
            Field passo = sceneType.getDeclaredField("passo");
            passo.setAccessible(true);
            passo.setLong(scene, 9L);
        }
        // Each listed boolean field must exist on the scene class, or getDeclaredField throws and
        // the test fails before anything is registered.
        for (String name : heavy ? new String[]{"solto"} : new String[]{"janelaFechada", "lancado"}) {
            Field flag = sceneType.getDeclaredField(name);
            flag.setAccessible(true);
            flag.setBoolean(scene, true);
        }
        // CENAS is static, hence get(null); the scene is stored under the attacker's UUID, which
        // is where the snapshot call must find and remove it.
        Field scenesField = owner.getDeclaredField("CENAS");
        scenesField.setAccessible(true);
        Map<UUID, Object> scenes = (Map<UUID, Object>) scenesField.get(null);
        scenes.put(attacker.m_20148_(), scene);

        try {
            // Forcing no-gravity on imitates the first link's hold, so the check below passes only
            // if snapshot resets the attacker to its starting flight value.
            attacker.m_20242_(true);
            Vec3 launched = new Vec3(0.0, 0.3, 1.0);
            // The victim gets a fresh launch velocity that the handoff must leave untouched,
            // compared exactly with equals below.
            victim.m_20256_(launched);
            Method snapshot = ChampionsCombatService.class.getDeclaredMethod("snapshot", LivingEntity.class);
            snapshot.setAccessible(true);
            Object saved = snapshot.invoke(null, attacker);

            h.m_246336_(!scenes.containsKey(attacker.m_20148_()) && attacker.m_20068_() == flight,
                    "RR inherited temporary NoGravity from the first link");
            h.m_246336_(victim.m_20184_().equals(launched), "Handoff erased the victim's new launch");

            // No-gravity is forced on again, so restore, called with false, must itself return the
            // attacker to the saved flight state.
            attacker.m_20242_(true);
            Method restore = ChampionsCombatService.class.getDeclaredMethod(
                    "restore", LivingEntity.class, saved.getClass(), boolean.class);
            restore.setAccessible(true);
            restore.invoke(null, attacker, saved, false);
            h.m_246336_(attacker.m_20068_() == flight, "Second link cleanup left the attacker floating");

            // Setting the opposite of flight makes any write by the old scene's finish visible: if
            // fim reapplied its own saved state, the check below would see flight again.
            attacker.m_20242_(!flight);
            Method finish = heavy
                    ? owner.getDeclaredMethod("fim", sceneType)
                    : owner.getDeclaredMethod("fim", sceneType, boolean.class);
            finish.setAccessible(true);
            if (heavy) finish.invoke(null, scene);
            else finish.invoke(null, scene, true);
            h.m_246336_(attacker.m_20068_() != flight, "Expired link overwrote its replacement");
            h.m_177412_();
        } finally {
            // Runs even when an assertion throws, so the planted entry never stays in the static
            // map and the attacker and pig are reset.
            scenes.remove(attacker.m_20148_());
            attacker.m_20242_(flight);
            victim.m_146870_();
        }
    }
}
