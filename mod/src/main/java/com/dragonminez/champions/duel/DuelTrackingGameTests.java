/*
 * Checks, by reflection into a vanilla entity tracker and into DuelCinematicService's private
 * session state, that a duel scene lets an invited viewer track a distant held opponent, while
 * every other case keeps the ordinary range. One tracker is built for the opponent and its live
 * `seen` set is read once. A hand-built session is then placed in the static ACTIVE list and HELD
 * map, and one condition at a time is flipped, with `update` invoked after each change. Each
 * change is undone before the next, so only one condition differs per assertion.
 */
package com.dragonminez.champions.duel;

import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DuelTrackingGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(DuelTrackingGameTests.class);
    }

    @GameTest(template = "ultimate_arena")
    public static void distantClanActorsTrackOnlyDuringAuthorizedScene(GameTestHelper h) throws Exception {
        ServerLevel level = h.m_177100_();
        // The players have random UUIDs so they stay distinct; outsider stands exactly where
        // viewer does but is never added to the session's viewers.
        FakePlayer viewer = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "DuelViewer"));
        FakePlayer opponent = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "DuelOpponent"));
        FakePlayer outsider = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "DuelOutsider"));
        viewer.m_146884_(h.m_177227_(new Vec3(2, 4, 2)));
        // An offset of 80 on one axis puts the opponent beyond the 48 given to the tracker, so the
        // baseline must not track.
        opponent.m_146884_(viewer.m_20182_().m_82520_(80, 0, 0));
        outsider.m_146884_(viewer.m_20182_());

        Class<?> type = Class.forName("net.minecraft.server.level.ChunkMap$TrackedEntity");
        Constructor<?> constructor = type.getDeclaredConstructor(
            ChunkMap.class, Entity.class, int.class, int.class, boolean.class
        );
        constructor.setAccessible(true);
        // The int argument 48 matches the 48 blocks named in the baseline message.
        Object tracker = constructor.newInstance(level.m_7726_().f_8325_, opponent, 48, 1, false);
        Method update = type.getDeclaredMethod("m_140497_", ServerPlayer.class);
        update.setAccessible(true);
        // Each later assertion reads this same set, so it reflects only the most recent `update`
        // call for the given player.
        Set<?> seen = (Set<?>) field(type, "f_140475_").get(tracker);
        update.invoke(tracker, viewer);
        h.m_246336_(!seen.contains(viewer.f_8906_), "Baseline must reproduce missing opponent beyond 48 blocks");

        // A Session is built through its private no-arg constructor; start is the server's current
        // m_129921_ value and duration is 200, which the expiry check later drops to 0.
        Class<?> sessionType = Class.forName(DuelCinematicService.class.getName() + "$Session");
        Constructor<?> ctor = sessionType.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object scene = ctor.newInstance();
        field(sessionType, "level").set(scene, level);
        field(sessionType, "instance").set(scene, "");
        field(sessionType, "start").setLong(scene, level.m_7654_().m_129921_());
        field(sessionType, "duration").setInt(scene, 200);
        ((Set<UUID>) field(sessionType, "viewers").get(scene)).add(viewer.m_20148_());
        @SuppressWarnings("unchecked")
        List<Object> active = (List<Object>) field(DuelCinematicService.class, "ACTIVE").get(null);
        @SuppressWarnings("unchecked")
        Map<UUID, Object> held = (Map<UUID, Object>) field(DuelCinematicService.class, "HELD").get(null);
        // The exception is expected only while the scene is in ACTIVE and the opponent's UUID maps
        // to it in HELD.
        active.add(scene);
        held.put(opponent.m_20148_(), scene);

        String first = "gametest:duel_track_a";
        String second = "gametest:duel_track_b";
        // Each block below breaks one condition, asserts that the viewer is dropped, then restores
        // the condition so the next block starts from the authorized state.
        try {
            update.invoke(tracker, viewer);
            h.m_246336_(seen.contains(viewer.f_8906_), "Cutscene must send distant clan actor without moving viewer");
            update.invoke(tracker, outsider);
            h.m_246336_(!seen.contains(outsider.f_8906_), "Uninvited viewers must keep ordinary range");

            held.remove(opponent.m_20148_());
            update.invoke(tracker, viewer);
            h.m_246336_(!seen.contains(viewer.f_8906_), "Released actor must not keep the exception");
            held.put(opponent.m_20148_(), scene);

            field(sessionType, "ended").setBoolean(scene, true);
            update.invoke(tracker, viewer);
            h.m_246336_(!seen.contains(viewer.f_8906_), "Ended scene must restore ordinary distance");
            field(sessionType, "ended").setBoolean(scene, false);

            field(sessionType, "duration").setInt(scene, 0);
            update.invoke(tracker, viewer);
            h.m_246336_(!seen.contains(viewer.f_8906_), "Expired scene must restore ordinary distance");
            field(sessionType, "duration").setInt(scene, 200);

            @SuppressWarnings("unchecked")
            Set<UUID> viewers = (Set<UUID>) field(sessionType, "viewers").get(scene);
            viewers.clear();
            update.invoke(tracker, viewer);
            h.m_246336_(!seen.contains(viewer.f_8906_), "Released viewer must not keep the exception");
            viewers.add(viewer.m_20148_());

            // Both instances take the level's dimension id and 1200 for both numbers, and a failed
            // create fails the test before any join.
            for (String id : List.of(first, second)) {
                h.m_246336_(
                    ChampionsInstanceService.create(level.m_7654_(), id,
                        level.m_46472_().m_135782_().toString(), 1200, 1200),
                    "Create instance"
                );
            }
            ChampionsInstanceService.join(viewer, first, false);
            ChampionsInstanceService.join(opponent, first, false);
            // The scene is pinned to the first instance and to the generation its snapshot reports
            // now.
            field(sessionType, "instance").set(scene, first);
            field(sessionType, "instanceGeneration").set(scene,
                ChampionsInstanceService.snapshot(first).generation());
            update.invoke(tracker, viewer);
            h.m_246336_(seen.contains(viewer.f_8906_), "Same-generation actor must remain visible");

            // With the opponent in the other instance, tracking must be revoked even though the
            // scene is still valid; rejoining first restores membership before the generation
            // check.
            ChampionsInstanceService.join(opponent, second, false);
            update.invoke(tracker, viewer);
            h.m_246336_(!seen.contains(viewer.f_8906_), "Never pair actors from another instance");
            ChampionsInstanceService.join(opponent, first, false);
            // A random generation cannot equal the instance's, which imitates a scene left over
            // from an earlier lifetime of the same instance id.
            field(sessionType, "instanceGeneration").set(scene, UUID.randomUUID());
            update.invoke(tracker, viewer);
            h.m_246336_(!seen.contains(viewer.f_8906_), "Old scene cannot authorize a new instance generation");
            active.remove(scene);

            // With the scene gone from ACTIVE, an opponent only 2 away checks that plain in-range
            // tracking still works.
            opponent.m_146884_(viewer.m_20182_().m_82520_(2, 0, 0));
            update.invoke(tracker, viewer);
            h.m_246336_(seen.contains(viewer.f_8906_), "Normal nearby tracking must remain unchanged");
            h.m_177412_();
        } finally {
            // Runs even after a failed assertion, so the static ACTIVE and HELD entries and both
            // instances do not leak into later tests.
            active.remove(scene);
            held.remove(opponent.m_20148_());
            ChampionsInstanceService.destroy(level.m_7654_(), first);
            ChampionsInstanceService.destroy(level.m_7654_(), second);
            Method remove = type.getDeclaredMethod("m_140485_", ServerPlayer.class);
            remove.setAccessible(true);
            remove.invoke(tracker, viewer);
            remove.invoke(tracker, outsider);
        }
    }

    /**
     * getDeclaredField looks only at this exact class, not its superclasses; a missing name throws
     * and fails the test.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
