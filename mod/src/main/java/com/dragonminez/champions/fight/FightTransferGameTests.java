/*
 * Game tests that plant fight scenes straight into the static scene maps of HeavyCine,
 * PursuitIntercept, FinisherService and ZanzokenDefense by reflection, then fire
 * EntityTravelToDimensionEvent through FightMotionHandoff.onTravel. They check three things: a
 * cancelled travel keeps the scene; an uncancelled one removes it and returns each entity's
 * m_20242_ flag to its starting value; a later call to the stale scene's fim leaves flags set by a
 * newer owner alone. Scene classes, fields and constructors are reached by name, so renaming or
 * reshaping them breaks these tests at run time.
 */
package com.dragonminez.champions.fight;

import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Because PrefixGameTestTemplate is false, the template names below resolve as written, without a
 * class-name prefix. Registration happens on the mod bus through register.
 */
@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FightTransferGameTests {
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(FightTransferGameTests.class);
    }

    /**
     * The four transfer tests cover every combination of baseline (the flag value before the scene
     * starts) and released (whether the scene's solto or lancado flag is set).
     */
    @GameTest(template = "ultimate_arena")
    public static void transferRestoresGravityBeforeNpcNbtCopy(GameTestHelper h) throws Exception {
        transfer(h, false, false);
    }

    @GameTest(template = "ultimate_arena")
    public static void transferPreservesLegitimateNoGravity(GameTestHelper h) throws Exception {
        transfer(h, true, false);
    }

    @GameTest(template = "ultimate_arena")
    public static void transferAfterLaunchDoesNotOverwriteNewVictimMotion(GameTestHelper h) throws Exception {
        transfer(h, false, true);
    }

    @GameTest(template = "ultimate_arena")
    public static void transferAfterLaunchPreservesFlyingAttacker(GameTestHelper h) throws Exception {
        transfer(h, true, true);
    }

    @GameTest(template = "ultimate_arena")
    public static void zanzokenCounterRestoresNpcGravityBeforeTransfer(GameTestHelper h) throws Exception {
        counter(h, false);
    }

    @GameTest(template = "ultimate_arena")
    public static void zanzokenCounterPreservesNpcFlightBeforeTransfer(GameTestHelper h) throws Exception {
        counter(h, true);
    }

    /**
     * Builds a ZanzokenDefense$Contra for a defender and an NPC and registers it under the
     * defender's UUID. It then sends only the NPC through a travel event. The test passes when
     * that removes the entry and both flags are back at baseline.
     */
    private static void counter(GameTestHelper h, boolean baseline) throws Exception {
        FakePlayer defender = FakePlayerFactory.get(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "CounterTransfer"));
        Pig npc = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 12, 12));
        defender.m_20242_(baseline);
        npc.m_20242_(baseline);

        Class<?> owner = ZanzokenDefense.class;
        Class<?> type = Class.forName(owner.getName() + "$Contra");
        // Takes the first declared constructor, so the arguments below must match its parameter
        // order: session, defender, NPC, start time, two positions, a float and an int.
        Constructor<?> ctor = type.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        Object scene = ctor.newInstance(
                new FightNet.Session(FightScenes.VANISH, UUID.randomUUID(),
                        defender.m_19879_(), npc.m_19879_()), defender, npc,
                (long) h.m_177100_().m_7654_().m_129921_(), npc.m_20182_(),
                npc.m_20182_().m_82520_(0, 0, -2), 0F, 0);
        Field f = owner.getDeclaredField("CONTRAS");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<UUID, Object> map =
                (Map<UUID, Object>) f.get(null);
        map.put(defender.m_20148_(), scene);
        try {
            // Both flags are forced on to play the scene's own change, which the interrupt must
            // undo.
            defender.m_20242_(true);
            npc.m_20242_(true);
            FightMotionHandoff.onTravel(new EntityTravelToDimensionEvent(npc, Level.f_46429_));
            h.m_246336_(!map.containsKey(defender.m_20148_())
                    && defender.m_20068_() == baseline
                    && npc.m_20068_() == baseline,
                    "Counter leaked temporary gravity into NPC transfer");
            h.m_177412_();
        } finally {
            map.remove(defender.m_20148_());
            defender.m_20242_(baseline);
            npc.m_146870_();
        }
    }

    /**
     * Runs the same checks for each of three scene owners, with a fresh attacker and pig victim
     * each time. The attacker is placed 2 blocks along negative z from the victim.
     */
    private static void transfer(GameTestHelper h, boolean baseline, boolean released)
            throws Exception {
        for (Class<?> owner : new Class[]{HeavyCine.class, PursuitIntercept.class, FinisherService.class}) {
            FakePlayer attacker = FakePlayerFactory.get(h.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "FightTransfer"));
            Pig victim = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 12, 12));
            attacker.m_146884_(victim.m_20182_().m_82520_(0, 0, -2));
            attacker.m_20242_(baseline);
            victim.m_20242_(baseline);
            Class<?> scene = Class.forName(owner.getName() + "$Cena");
            Constructor<?> ctor = scene.getDeclaredConstructors()[0];
            ctor.setAccessible(true);
            // The start time comes from the FightRealTime scene matching the owner, so it follows
            // that scene's real-time setting.
            long now = FightRealTime.now(owner == HeavyCine.class
                            ? FightRealTime.Scene.HEAVY
                            : owner == FinisherService.class
                            ? FightRealTime.Scene.FINISHER : FightRealTime.Scene.PURSUIT,
                    h.m_177100_());
            UUID session = UUID.randomUUID();
            // Each Cena constructor has its own argument list. The pursuit one takes a Plan with a
            // single waypoint at the victim.
            Object instance = owner == HeavyCine.class
                    ? ctor.newInstance(attacker, victim, 0, 0, now, session)
                    : owner == FinisherService.class
                    ? ctor.newInstance(attacker, victim, 0, session, now,
                    victim.m_20182_(), 0D, 1D, 1D, true)
                    : ctor.newInstance(attacker, victim, new PursuitIntercept.Plan(
                            new Vec3[]{victim.m_20182_()}, victim.m_20182_(), new Vec3(0, 0, 1),
                            attacker.m_20182_(), 0F, new Vec3(0, .3D, 1), 0), 1, session, now);
            if (owner == PursuitIntercept.class) setFlag(scene, instance, "janelaFechada", true);
            if (released) {
                setFlag(scene, instance,
                        owner == PursuitIntercept.class ? "lancado" : "solto", true);
            }
            Field f = owner.getDeclaredField("CENAS");
            f.setAccessible(true);
            @SuppressWarnings("unchecked") Map<UUID, Object> map =
                    (Map<UUID, Object>) f.get(null);
            map.put(attacker.m_20148_(), instance);
            try {
                attacker.m_20242_(true);
                // When released, the victim flag is set opposite to baseline to act as a newer
                // owner of its motion. With baseline false that means true, and after the transfer
                // it must still be true.
                victim.m_20242_(released ? !baseline : true);
                EntityTravelToDimensionEvent blocked =
                        new EntityTravelToDimensionEvent(victim, Level.f_46429_);
                // A cancelled event must leave the entry in place.
                blocked.setCanceled(true);
                FightMotionHandoff.onTravel(blocked);
                h.m_246336_(map.containsKey(attacker.m_20148_()),
                        "Cancelled transfer ended a valid " + owner.getSimpleName());
                FightMotionHandoff.onTravel(new EntityTravelToDimensionEvent(victim, Level.f_46429_));
                h.m_246336_(!map.containsKey(attacker.m_20148_())
                                && attacker.m_20068_() == baseline,
                        "Transfer leaked attacker suspension from " + owner.getSimpleName());
                h.m_246336_(victim.m_20068_() == (released ? !baseline : baseline),
                        "Transfer leaked/overwrote victim gravity from " + owner.getSimpleName());
                attacker.m_20242_(!baseline);
                victim.m_20242_(!baseline);
                // Both flags were just flipped away from baseline before the old scene's fim is
                // called directly. HeavyCine's fim takes only the scene; the others also take a
                // boolean, passed false. Both flags must still differ from baseline afterwards.
                Method end = owner == HeavyCine.class
                        ? owner.getDeclaredMethod("fim", scene)
                        : owner.getDeclaredMethod("fim", scene, boolean.class);
                end.setAccessible(true);
                if (owner == HeavyCine.class) end.invoke(null, instance);
                else end.invoke(null, instance, false);
                h.m_246336_(attacker.m_20068_() != baseline
                                && victim.m_20068_() != baseline,
                        "Old scene cleanup overwrote a new physics owner: "
                                + owner.getSimpleName());
            } finally {
                // Removes the entry and the victim even on failure, so the next owner in the loop
                // starts clean.
                map.remove(attacker.m_20148_());
                attacker.m_20242_(baseline);
                victim.m_146870_();
            }
        }
        h.m_177412_();
    }

    /**
     * Sets a declared boolean field by name on the given class. A missing name throws and fails
     * the calling test.
     */
    private static void setFlag(Class<?> type, Object instance, String name, boolean value)
            throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(instance, value);
    }
}
