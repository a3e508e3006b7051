/*
 * Lets an external chunk renderer's classes and private members be reached by reflection to keep
 * its terrain in step with a surface wrap. chunkAdded tells the renderer's chunk tracker about
 * each copied chunk. arrived arms a two-call countdown that finishTerrain consumes. On each armed
 * call, finishTerrain queues rebuilds for unbuilt sections near the camera and runs three extra
 * update/build/upload passes. All state is static. Any reflective failure goes through disable,
 * and from then on every hook returns at once, because nothing sets unavailable back to false.
 */
package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/**
 * Reflective hooks into Embeddium's chunk renderer used around a surface wrap.
 */
public final class CosmosSurfaceWrapEmbeddium {
    private static final String ROOT = "me.jellysquid.mods.sodium.client.";
    /**
     * Radius in section coordinates for the rebuild cube in finishTerrain (7×7×7 sections around
     * the eye); chunkAdded also passes this same constant as the tracker's third argument.
     */
    private static final int NEAR = 3;

    /**
     * Countdown of remaining finishTerrain runs; arrived sets it to 2, so the hook acts on the
     * next two calls only.
     */
    private static int frames;
    private static ClientLevel level;
    /**
     * Once true, both hooks return immediately for the rest of the session.
     */
    private static boolean unavailable;
    private static Method tracker;
    private static Method statusAdded;

    private CosmosSurfaceWrapEmbeddium() {
    }

    /** Notifies Embeddium's chunk tracker that a copied chunk was added. */
    public static void chunkAdded(ClientLevel world, int x, int z) {
        if (unavailable || world == null) {
            return;
        }
        try {
            // The lookups are resolved once, on first use, and cached in the two static fields for
            // later calls.
            if (tracker == null) {
                tracker = Class.forName(ROOT + "render.chunk.map.ChunkTrackerHolder")
                        .getMethod("get", ClientLevel.class);
                statusAdded = Class.forName(ROOT + "render.chunk.map.ChunkTracker")
                        .getMethod("onChunkStatusAdded", int.class, int.class, int.class);
            }
            statusAdded.invoke(tracker.invoke(null, world), x, z, NEAR);
        } catch (ClassNotFoundException absent) {
            unavailable = true;
        } catch (ReflectiveOperationException | LinkageError failure) {
            disable(failure);
        }
    }

    /** Records the current level and arms the terrain hook for two frames. */
    public static void arrived() {
        Minecraft minecraft = Minecraft.m_91087_();
        level = minecraft.f_91073_;
        // Example: after arrived, finishTerrain decrements 2→1 on the first call and 1→0 on the
        // second, and the third call returns at the top check.
        frames = 2;
    }

    /** Forces nearby unbuilt sections to rebuild and runs extra terrain passes after an arrival. */
    public static void finishTerrain(Object worldRenderer, Camera camera, Object frustum,
                                     int renderFrame, boolean spectator) {
        if (frames <= 0 || unavailable) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // If the level changed since arrived, the countdown is dropped so that terrain passes
        // never run against a different world.
        if (level != minecraft.f_91073_) {
            frames = 0;
            return;
        }
        frames--;
        // The flag is captured before the try so that the finally block can restore it on every
        // exit path, including the early return when no section manager exists.
        boolean originalCulling = minecraft.f_90980_;
        try {
            Field manager = worldRenderer.getClass().getDeclaredField("renderSectionManager");
            manager.setAccessible(true);
            Object sections = manager.get(worldRenderer);
            if (sections == null) {
                return;
            }
            Class<?> sectionClass = sections.getClass();
            Method update = sectionClass.getMethod("update", Camera.class, frustum.getClass(),
                    int.class, boolean.class);
            Method updateChunks = sectionClass.getMethod("updateChunks", boolean.class);
            Method upload = sectionClass.getMethod("uploadChunks");
            Field sectionsFieldRead = sectionClass.getDeclaredField("sectionByPosition");
            sectionsFieldRead.setAccessible(true);
            Collection<?> sectionValues = ((Map<?, ?>) sectionsFieldRead.get(sections)).values();

            Method setVisited = null;
            Method getBuilt;
            Method getJob;
            Method cancel;
            Method clearJob;
            Method setUpdate;
            Method getUpdate;
            Object important;
            Method getRegion;
            Method getChunkX;
            Method getChunkY;
            Method getChunkZ;
            Set<Object> regionLists = Collections.newSetFromMap(new IdentityHashMap<>());
            // When the map is empty, none of the section methods can be resolved, setVisited stays
            // null, and markVisited only resets region lists.
            if (!sectionValues.isEmpty()) {
                Class<?> sectionRenderClass = sectionValues.iterator().next().getClass();
                setVisited = sectionRenderClass.getMethod("setLastVisibleFrame", int.class);
                getBuilt = sectionRenderClass.getMethod("isBuilt");
                getJob = sectionRenderClass.getMethod("getBuildCancellationToken");
                Class<?> tokenClass = Class.forName(ROOT + "util.task.CancellationToken");
                cancel = tokenClass.getMethod("setCancelled");
                clearJob = sectionRenderClass.getMethod("setBuildCancellationToken", tokenClass);
                Class<?> updateClass = Class.forName(ROOT + "render.chunk.ChunkUpdateType");
                setUpdate = sectionRenderClass.getMethod("setPendingUpdate", updateClass);
                getUpdate = sectionRenderClass.getMethod("getPendingUpdate");
                important = updateClass.getField("IMPORTANT_REBUILD").get(null);
                getRegion = sectionRenderClass.getMethod("getRegion");
                getChunkX = sectionRenderClass.getMethod("getChunkX");
                getChunkY = sectionRenderClass.getMethod("getChunkY");
                getChunkZ = sectionRenderClass.getMethod("getChunkZ");
                BlockPos eye = camera.m_90588_();
                // Shifting right by 4 turns block coordinates into section coordinates; for
                // example, block x 37 → section 2, and -1 → -1.
                int eyeX = eye.m_123341_() >> 4;
                int eyeY = eye.m_123342_() >> 4;
                int eyeZ = eye.m_123343_() >> 4;
                for (Object section : sectionValues) {
                    Object region = getRegion.invoke(section);
                    if (region != null) {
                        // Render lists are gathered into an identity set so that each shared list
                        // is reset once per markVisited, however many sections point to its
                        // region.
                        regionLists.add(region.getClass().getMethod("getRenderList").invoke(region));
                    }
                    if ((Boolean) getBuilt.invoke(section)
                            || Math.abs((int) getChunkX.invoke(section) - eyeX) > NEAR
                            || Math.abs((int) getChunkZ.invoke(section) - eyeZ) > NEAR
                            || Math.abs((int) getChunkY.invoke(section) - eyeY) > NEAR) {
                        continue;
                    }
                    Object job = getJob.invoke(section);
                    // An unbuilt nearby section that has neither a running job nor a pending
                    // update is left alone.
                    if (job == null && getUpdate.invoke(section) == null) {
                        continue;
                    }
                    if (job != null) {
                        // A running build is cancelled and its token cleared before the section is
                        // marked for an important rebuild, so the stale job cannot finish over it.
                        cancel.invoke(job);
                        clearJob.invoke(section, new Object[]{null});
                    }
                    setUpdate.invoke(section, important);
                }
            }

            // getRenderList can return null; dropping it means the reset method is always looked
            // up on a real list.
            regionLists.remove(null);
            Method clearList = regionLists.isEmpty()
                    ? null
                    : regionLists.iterator().next().getClass().getMethod("reset", int.class);
            minecraft.f_90980_ = false;
            for (int pass = 0; pass < 3; pass++) {
                // Before each pass, every section's last visible frame is set to renderFrame - 1,
                // and the region lists are reset with that frame.
                markVisited(sectionValues, setVisited, regionLists, clearList, renderFrame - 1);
                update.invoke(sections, camera, frustum, renderFrame, spectator);
                updateChunks.invoke(sections, false);
                upload.invoke(sections);
            }
            markVisited(sectionValues, setVisited, regionLists, clearList, renderFrame - 1);
            // The last update runs with the saved flag value, so the frame continues with its
            // normal setting after the forced passes.
            minecraft.f_90980_ = originalCulling;
            update.invoke(sections, camera, frustum, renderFrame, spectator);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException failure) {
            disable(failure);
        } finally {
            minecraft.f_90980_ = originalCulling;
        }
    }

    private static void markVisited(Collection<?> sectionValues, Method setVisited,
                                    Set<Object> regionLists, Method clearList, int frame)
            throws ReflectiveOperationException {
        if (setVisited != null) {
            for (Object section : sectionValues) {
                setVisited.invoke(section, frame);
            }
        }
        if (clearList != null) {
            for (Object list : regionLists) {
                clearList.invoke(list, frame);
            }
        }
    }

    /**
     * Shared failure path: it stops the countdown as well as the hooks, and it logs the cause
     * once.
     */
    private static void disable(Throwable failure) {
        unavailable = true;
        frames = 0;
        LogUtil.warn(Env.CLIENT, "Embeddium wrap transition disabled: {}", failure.toString());
    }
}
