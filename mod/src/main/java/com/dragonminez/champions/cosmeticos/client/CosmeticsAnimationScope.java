/*
 * Temporarily overrides GeckoLib bone rotation, position and scale with a sampled
 * NumericPoseSampler pose and later restores each touched bone. Scopes form a per-thread stack
 * through a ThreadLocal: the constructor pushes, and close pops and must run on the creating
 * thread in LIFO order. The static apply enters a scope and poses a model's bones, closing the
 * scope itself if posing throws. applyPortrait keeps its saved states in a map attached to the
 * actor's open portrait pose, restored when that portrait closes rather than by a scope.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dbchampions.core.cosmetics.client.animation.CosmeticsPortraitPose;
import com.dbchampions.core.cosmetics.client.animation.NumericPoseSampler;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public final class CosmeticsAnimationScope implements AutoCloseable {
    /**
     * Top of this thread's scope stack; each scope links to the one below through previous.
     */
    private static final ThreadLocal<CosmeticsAnimationScope> ACTIVE = new ThreadLocal<>();
    /**
     * Private identity key, so each portrait holds at most one map from this class.
     */
    private static final Object PORTRAIT_KEY = new Object();
    /**
     * The creating thread; apply and close throw if used from another.
     */
    private final CosmeticsAnimationScope previous;private final Thread thread = Thread.currentThread();
    private final UUID actor;
    private final NumericPoseSampler.Pose pose;
    /**
     * Identity map, so bones match by reference; the first state saved for a bone is the one
     * restored.
     */
    private final IdentityHashMap<CoreGeoBone, Saved> saved = new IdentityHashMap<>();
    /**
     * Makes close idempotent.
     */
    private boolean closed;

    private CosmeticsAnimationScope(UUID actor, NumericPoseSampler.Pose pose) {
        this.actor = Objects.requireNonNull(actor);
        this.pose = Objects.requireNonNull(pose);
        previous = ACTIVE.get();
        ACTIVE.set(this);
    }

    /**
     * Poses nothing; the caller must close the returned scope.
     */
    public static CosmeticsAnimationScope enter(UUID actor, NumericPoseSampler.Pose pose) { return new CosmeticsAnimationScope(actor, pose); }

    /**
     * The caller owns the returned scope and must close it; on failure it is closed here so ACTIVE
     * does not keep a dead scope.
     */
    public static CosmeticsAnimationScope apply(UUID actor, BakedGeoModel model, NumericPoseSampler.Pose pose) {
        CosmeticsAnimationScope scope = enter(actor, pose);
        try {
            scope.apply(model.getBones());
            return scope;
        } catch (RuntimeException | Error error) {
            scope.close();
            throw error;
        }
    }

    /**
     * No-op when there is no portrait pose or it has no bones. The map and its onClose hook are
     * created once per portrait; later calls reuse the map, so repeated posing keeps each bone's
     * first saved state. No thread check is made here.
     */
    public static void applyPortrait(UUID actor, Collection<? extends CoreGeoBone> bones) {
        Optional<CosmeticsPortraitPose> open = CosmeticsClientApi.portraitPose(actor);
        if (open.isEmpty() || open.get().pose().bones().isEmpty()) return;
        CosmeticsPortraitPose portrait = open.get();
        @SuppressWarnings("unchecked")
        IdentityHashMap<CoreGeoBone, Saved> store = (IdentityHashMap<CoreGeoBone, Saved>) portrait.attachment(PORTRAIT_KEY, () -> {
            IdentityHashMap<CoreGeoBone, Saved> map = new IdentityHashMap<>();
            portrait.onClose(() -> {
                try {
                    for (var e : map.entrySet()) e.getValue().restore(e.getKey());
                } finally {
                    map.clear();
                }
            });
            return map;
        });
        apply(portrait.pose(), bones, store);
    }

    private void apply(Collection<? extends CoreGeoBone> bones) {
        if (Thread.currentThread() != thread) throw new IllegalStateException("Cosmetic pose scope used from a different thread");
        apply(pose, bones, saved);
    }

    /**
     * Walks breadth-first from the given bones through their children; the visited set stops a
     * bone that is both listed and a child from being processed twice. Bones with a pose entry are
     * saved and changed; matrix-tracking bones without one are only saved, so restore also resets
     * their matrices.
     */
    private static void apply(NumericPoseSampler.Pose pose, Collection<? extends CoreGeoBone> bones,
                              IdentityHashMap<CoreGeoBone, Saved> saved) {
        if (pose.bones().isEmpty()) return;
        Set<CoreGeoBone> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<CoreGeoBone> pending = new ArrayDeque<>(bones);
        while (!pending.isEmpty()) {
            CoreGeoBone bone = pending.removeFirst();
            if (!visited.add(bone)) continue;
            pending.addAll(bone.getChildBones());
            boolean tracked = bone instanceof GeoBone geo && geo.isTrackingMatrices();
            // Pose entries are matched by bone name.
            NumericPoseSampler.BonePose bonePose = pose.bones().get(bone.getName());
            if (bonePose == null && !tracked) continue;
            Saved before = saved.computeIfAbsent(bone, Saved::new);
            if (bonePose == null) continue;
            BoneSnapshot rest = bone.getInitialSnapshot();
            NumericPoseSampler.Vec rotation = bonePose.rotation(), pos = bonePose.position(), scale = bonePose.scale();
            // Rotation is the rest rotation (initial snapshot, else the saved current value) plus
            // the pose in radians, with x and y negated: rest 0 and pose x = 90 gives -1.571.
            // Position and scale replace the bone's values outright.
            bone.updateRotation((rest == null ? before.rx : rest.getRotX()) + (float) Math.toRadians(-rotation.x()),
                    (rest == null ? before.ry : rest.getRotY()) + (float) Math.toRadians(-rotation.y()),
                    (rest == null ? before.rz : rest.getRotZ()) + (float) Math.toRadians(rotation.z()));
            bone.updatePosition((float) pos.x(), (float) pos.y(), (float) pos.z());
            bone.updateScale((float) scale.x(), (float) scale.y(), (float) scale.z());
        }
    }

    @Override
    public void close() {
        if (closed) return;
        if (Thread.currentThread() != thread) throw new IllegalStateException("Close cosmetic pose scope on its render thread");
        // Closing any scope but the top one would leave the stack pointing at a closed scope.
        if (ACTIVE.get() != this) throw new IllegalStateException("Cosmetic pose scopes must close in LIFO order");
        closed = true;
        // The finally clears the map and pops the stack even if a restore throws.
        try {
            for (var entry : saved.entrySet()) entry.getValue().restore(entry.getKey());
        } finally {
            saved.clear();
            if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
        }
    }

    private static final class Saved {
        final float rx, ry, rz, x, y, z, sx, sy, sz;
        final boolean rChanged, pChanged, sChanged;
        final Matrix4f model, local, world;
        final Matrix3f normal;

        /**
         * Matrices are copied, so later changes to the bone's matrices leave the snapshot intact.
         */
        Saved(CoreGeoBone bone) {
            rx = bone.getRotX(); ry = bone.getRotY(); rz = bone.getRotZ();
            x = bone.getPosX(); y = bone.getPosY(); z = bone.getPosZ();
            sx = bone.getScaleX(); sy = bone.getScaleY(); sz = bone.getScaleZ();
            rChanged = bone.hasRotationChanged(); pChanged = bone.hasPositionChanged(); sChanged = bone.hasScaleChanged();
            if (bone instanceof GeoBone geo && geo.isTrackingMatrices()) {
                model = new Matrix4f(geo.getModelSpaceMatrix());
                local = new Matrix4f(geo.getLocalSpaceMatrix());
                world = new Matrix4f(geo.getWorldSpaceMatrix());
                normal = new Matrix3f(geo.getWorldSpaceNormal());
            } else { model = null; local = null; world = null; normal = null; }
        }

        /**
         * Change flags are reset and then re-marked from the snapshot, so they match their state
         * before posing rather than the updates just made; matrices are set back only when they
         * were captured.
         */
        void restore(CoreGeoBone bone) {
            bone.updateRotation(rx, ry, rz);
            bone.updatePosition(x, y, z);
            bone.updateScale(sx, sy, sz);
            bone.resetStateChanges();
            if (rChanged) bone.markRotationAsChanged();
            if (pChanged) bone.markPositionAsChanged();
            if (sChanged) bone.markScaleAsChanged();
            if (model != null && bone instanceof GeoBone geo) {
                geo.setModelSpaceMatrix(model);
                geo.setLocalSpaceMatrix(local);
                geo.setWorldSpaceMatrix(world);
                geo.setWorldSpaceNormal(normal);
            }
        }
    }
}
