/*
 * Forces terrain sections near the camera to be rebuilt and uploaded within a single frame, by
 * reaching into Embeddium's renderer through reflection. The work runs for two frames after
 * arrived() is called, as long as the level stays the same, and afterwards only on frames when
 * EXTRA supplies a non-empty list of positions. chunkAdded forwards chunk arrivals to Embeddium's
 * chunk tracker. Both entry points share the unavailable flag, and the first reflective failure
 * sets it through disable, which stops all further work.
 */
package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public final class CosmosSurfaceWrapEmbeddium {
    private static final String ROOT = "me.jellysquid.mods.sodium.client.";
    /**
     * Radius in section units (16 blocks) around the camera's section, tested on each axis
     * separately, so it covers a 7×7×7 block of sections.
     */
    private static final int NEAR = 3;
    /**
     * Countdown of forced frames: arrived() sets it to 2, finishTerrain decrements it, and disable
     * or a level change sets it to 0.
     */
    private static int frames;
    /**
     * The level captured by arrived(); if the client's level differs before the countdown ends,
     * the countdown is dropped.
     */
    private static ClientLevel level;
    /**
     * Once set, chunkAdded and finishTerrain return immediately; nothing in the shown code clears
     * it.
     */
    private static boolean unavailable;
    /**
     * Reflective handles resolved lazily on the first chunkAdded call and reused afterwards.
     */
    private static Method tracker;
    private static Method statusAdded;
    /**
     * Read once per frame after the countdown ends; each returned position triggers rebuilds
     * within NEAR_EXTRA sections of it.
     */
    public static volatile Supplier<List<BlockPos>> EXTRA;
    private static final int NEAR_EXTRA = 1;

    private CosmosSurfaceWrapEmbeddium() {
    }

    public static void chunkAdded(ClientLevel world, int x, int z) {
        if (unavailable || world == null) return;
        try {
            if (tracker == null) {
                tracker = Class.forName(ROOT + "render.chunk.map.ChunkTrackerHolder").getMethod("get", ClientLevel.class);
                statusAdded = Class.forName(ROOT + "render.chunk.map.ChunkTracker").getMethod("onChunkStatusAdded", int.class, int.class, int.class);
            }
            // The tracker is fetched per call from the static get for this world, then given the
            // section coordinates and a fixed status value of 3.
            statusAdded.invoke(tracker.invoke(null, world), x, z, 3);
        } catch (ClassNotFoundException absent) {
            // Embeddium is not installed
            unavailable = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            disable(e);
        }
    }

    /**
     * Arms two forced frames for the level that is current at the time of the call.
     */
    public static void arrived() {
        Minecraft mc = Minecraft.m_91087_();
        level = mc.f_91073_;
        frames = 2;
    }

    /**
     * The renderer and viewport are untyped because their classes belong to Embeddium, and every
     * member is looked up on their runtime classes.
     */
    public static void finishTerrain(Object renderer, Camera camera, Object viewport, int frame, boolean spectator) {
        if (unavailable) return;
        Minecraft mc = Minecraft.m_91087_();
        List<BlockPos> extra = null;
        // Once the countdown has run out, the method works only when EXTRA yields positions; a
        // throwing supplier counts as an empty list.
        if (frames <= 0) {
            Supplier<List<BlockPos>> request = EXTRA;
            try {
                extra = request == null ? null : request.get();
            } catch (RuntimeException e) {
                extra = null;
            }
            if (extra == null || extra.isEmpty()) return;
        } else {
            if (level != mc.f_91073_) { frames = 0; return; }
            frames--;
        }
        // Saved before any change so the finally block can restore it even when reflection fails
        // partway.
        boolean culling = mc.f_90980_;
        try {
            Field field = renderer.getClass().getDeclaredField("renderSectionManager");
            field.setAccessible(true);
            Object manager = field.get(renderer);
            if (manager == null) return;
            Class<?> type = manager.getClass();
            Method update = type.getMethod("update", Camera.class, viewport.getClass(), int.class, boolean.class);
            Method build = type.getMethod("updateChunks", boolean.class);
            Method upload = type.getMethod("uploadChunks");
            Field sectionsField = type.getDeclaredField("sectionByPosition");
            sectionsField.setAccessible(true);
            Collection<?> sections = ((Map<?, ?>) sectionsField.get(manager)).values();

            Method visited = null;
            // An identity set collects each region's render list once, even if several sections
            // share a region.
            Set<Object> lists = Collections.newSetFromMap(new IdentityHashMap<>());
            if (!sections.isEmpty()) {
                // All method handles are taken from the first section's class and used for every
                // section.
                Class<?> sectionType = sections.iterator().next().getClass();
                visited = sectionType.getMethod("setLastVisibleFrame", int.class);
                Method built = sectionType.getMethod("isBuilt");
                Method job = sectionType.getMethod("getBuildCancellationToken");
                Class<?> tokenType = Class.forName(ROOT + "util.task.CancellationToken");
                Method cancel = tokenType.getMethod("setCancelled");
                Method clearJob = sectionType.getMethod("setBuildCancellationToken", tokenType);
                Class<?> updateType = Class.forName(ROOT + "render.chunk.ChunkUpdateType");
                Method schedule = sectionType.getMethod("setPendingUpdate", updateType);
                Method pendingUpdate = sectionType.getMethod("getPendingUpdate");
                Object important = updateType.getField("IMPORTANT_REBUILD").get(null);
                Method region = sectionType.getMethod("getRegion");
                Method sx = sectionType.getMethod("getChunkX");
                Method sy = sectionType.getMethod("getChunkY");
                Method sz = sectionType.getMethod("getChunkZ");
                BlockPos eye = camera.m_90588_();
                // Shifting right by 4 turns block coordinates into section coordinates and floors
                // negative values: x = 37 gives 2, x = -1 gives -1.
                int cx = eye.m_123341_() >> 4;
                int cy = eye.m_123342_() >> 4;
                int cz = eye.m_123343_() >> 4;
                // Unbuilt sections near the camera or an extra position get an immediate rebuild
                for (Object section : sections) {
                    Object regionValue = region.invoke(section);
                    // Render lists are collected from every section, built or not, so that
                    // markVisited later resets all of them.
                    if (regionValue != null) lists.add(regionValue.getClass().getMethod("getRenderList").invoke(regionValue));
                    if ((Boolean) built.invoke(section)) continue;
                    int qx = (Integer) sx.invoke(section);
                    int qy = (Integer) sy.invoke(section);
                    int qz = (Integer) sz.invoke(section);
                    // Example: camera section (2, 4, -1) and section (5, 4, -4) give distances 3,
                    // 0 and 3, so it counts as near; x = 6 would not.
                    boolean perto = Math.abs(qx - cx) <= NEAR && Math.abs(qz - cz) <= NEAR && Math.abs(qy - cy) <= NEAR;
                    if (!perto && extra != null)
                        for (BlockPos e : extra)
                            if (Math.abs(qx - (e.m_123341_() >> 4)) <= NEAR_EXTRA
                                    && Math.abs(qz - (e.m_123343_() >> 4)) <= NEAR_EXTRA
                                    && Math.abs(qy - (e.m_123342_() >> 4)) <= NEAR_EXTRA) { perto = true; break; }
                    if (!perto) continue;
                    Object task = job.invoke(section);
                    // A section with no running job and no pending update has nothing to rebuild,
                    // so it is skipped.
                    if (task == null && pendingUpdate.invoke(section) == null) continue;
                    // A running job is cancelled and its token cleared before the section is
                    // rescheduled as an important rebuild.
                    if (task != null) { cancel.invoke(task); clearJob.invoke(section, (Object) null); }
                    schedule.invoke(section, important);
                }
            }
            // getRenderList may return null, and that entry would break the reset lookup.
            lists.remove(null);
            Method reset = lists.isEmpty() ? null : lists.iterator().next().getClass().getMethod("reset", int.class);
            // Several passes without culling so the rebuilt sections are uploaded this frame
            mc.f_90980_ = false;
            for (int pass = 0; pass < 3; pass++) {
                // Each pass stamps every section and render list with frame - 1, then updates,
                // builds and uploads.
                markVisited(sections, visited, lists, reset, frame - 1);
                update.invoke(manager, camera, viewport, frame, spectator);
                build.invoke(manager, false);
                upload.invoke(manager);
            }
            markVisited(sections, visited, lists, reset, frame - 1);
            mc.f_90980_ = culling;
            // A final update runs with the saved culling value back in place.
            update.invoke(manager, camera, viewport, frame, spectator);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            disable(e);
        } finally {
            mc.f_90980_ = culling;
        }
    }

    /**
     * Either handle may be null, when there were no sections or no render lists, and then its loop
     * is skipped.
     */
    private static void markVisited(Collection<?> sections, Method visited, Set<Object> lists, Method reset, int frame)
            throws ReflectiveOperationException {
        if (visited != null) for (Object section : sections) visited.invoke(section, frame);
        if (reset != null) for (Object list : lists) reset.invoke(list, frame);
    }

    /**
     * Turns off both entry points and cancels any pending countdown, then logs the failure once.
     */
    private static void disable(Throwable failure) {
        unavailable = true;
        frames = 0;
        LogUtil.warn(Env.CLIENT, "Embeddium wrap transition disabled: {}", failure.toString());
    }
}
