/*
 * Keeps posed NPCs from playing their own animations during an ultimate and tilts the ones that
 * are victims. apply, which beforeRender calls for posed entities, marks an entity neutral for two
 * game ticks, clears its swing and walk animation state and records whether it is a victim. It
 * does the same for a model proxy obtained reflectively from the entity's modelData field. For a
 * neutral victim, reactionPre zeroes reflected animation fields and pushes a tilt for that render
 * pass, and reactionPost writes the fields back and pops the tilt. endWorldRender restores
 * anything still pending after entities are drawn, and clear empties all state.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsCinematicImpact;
import com.dragonminez.champions.combat.ChampionsCinematicVfx;
import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds NPC actors in a neutral pose during a cinematic and tilts its victims.
 * Animation fields are overridden for each render pass and restored afterwards.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCinematicNpcPose {

    /**
     * This is the persistent-data key that beforeRender and clear remove from entities.
     */
    public static final String NEUTRAL = "ChampionsCinematicNeutralPose";

    /** A saved field value that {@link #restore()} writes back. */
    record FieldState(Object owner, Field field, Object value) {
        void restore() {
            try {
                field.set(owner, value);
            } catch (ReflectiveOperationException ignored) {
                // Rendering continues without the restore.
            }
        }
    }

    /**
     * Maps each entity to the game time until which it counts as neutral. Keys are compared by
     * identity, so each entity object gets its own entry.
     */
    private static final Map<LivingEntity, Long> MARKED = new IdentityHashMap<>();
    private static final Set<LivingEntity> VICTIMS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Holds saved field values for render passes still in progress, which restoreFrame writes
     * back.
     */
    private static final Map<LivingEntity, List<FieldState>> FRAME_FIELDS = new IdentityHashMap<>();
    /**
     * Holds the entities whose render pass currently has a tilt pushed, which tells reactionPost
     * to pop.
     */
    private static final Set<LivingEntity> TILTED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Maps each proxy to its host. Keys are weakly held, so a proxy can be dropped once nothing
     * else references it.
     */
    private static final Map<Entity, Entity> HOSTS = new WeakHashMap<>();

    /** Returns the entity a model proxy stands in for, or the entity itself. */
    public static Entity host(Entity entity) {
        return HOSTS.getOrDefault(entity, entity);
    }

    private ChampionsCinematicNpcPose() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void reactionPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        // Running at lowest priority means a cancellation by any other handler is already visible
        // here. Only neutral victims are handled.
        if (event.isCanceled() || !isNeutral(entity) || !VICTIMS.contains(entity)) {
            return;
        }
        // Zero the animation fields for this render pass; reactionPost restores them.
        restoreFrame(entity);
        FRAME_FIELDS.put(entity, neutralFields(entity));
        // The victim's tilt is pushed onto the pose stack for this render pass only.
        if (!TILTED.isEmpty()) {
            return;
        }
        float now = ChampionsCinematicClientState.presentationTicks(event.getPartialTick());
        // A launched victim tilts by its launch age; otherwise the pitch is 24 degrees times the
        // impact contact at now. For non-beam families, a victim that has not launched uses the
        // family's authored victim tilt instead.
        float pitch = ChampionsCinematicClientState.victimLaunched()
                ? (float) ChampionsCinematicVfx.launchTilt(ChampionsCinematicClientState.impactAge(event.getPartialTick()))
                : (float) (24.0 * ChampionsCinematicImpact.contact(now));
        if (!ChampionsCinematicClientState.isBeamFamily()) {
            boolean victim = VICTIMS.contains(entity);
            if (!victim) {
                return;
            }
            if (!ChampionsCinematicClientState.victimLaunched()) {
                pitch = (float) ChampionsNextUltimateChoreography.victimTilt(
                        ChampionsCinematicClientState.definition().family(), now);
            }
        }
        // Pitches under 0.01 degrees push nothing and leave TILTED unchanged, so reactionPost pops
        // nothing.
        if (Math.abs(pitch) < 0.01) {
            return;
        }
        PoseStack stack = event.getPoseStack();
        stack.m_85836_();
        // The pivot moves to half the entity's height, so the body rotates about its middle, and
        // it moves back afterwards.
        stack.m_85837_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
        // Tilt about the actor's own facing rather than the world axes.
        stack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        stack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        stack.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));
        stack.m_85837_(0.0D, -entity.m_20206_() * 0.5D, 0.0D);
        TILTED.add(entity);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reactionPost(RenderLivingEvent.Post<?, ?> event) {
        // Undo this pass's field overrides and tilt.
        restoreFrame(event.getEntity());
        // The stack is popped only when this entity's Pre pushed a tilt, which keeps pushes and
        // pops paired.
        if (TILTED.remove(event.getEntity())) {
            event.getPoseStack().m_85849_();
        }
    }

    /** Neutralizes the actor and the model proxy exposed by modelData, recording whether they are victims. */
    public static void apply(Entity entity) {
        // Only non-player living entities in a client-side level are neutralized.
        if (!(entity instanceof LivingEntity living) || entity instanceof Player || !entity.m_9236_().m_5776_()) {
            return;
        }
        neutral(living);
        // An actor is a victim when the cinematic poses it but it does not hold the attacker pose.
        // The role is re-evaluated on every call, so an entity can also drop out of VICTIMS.
        boolean victim = ChampionsCinematicClientState.ownsPose(entity)
                && !ChampionsCinematicClientState.ownsAttackerPose(entity);
        markRole(living, victim);
        Object modelData = read(entity, "modelData");
        if (modelData == null) {
            return;
        }
        try {
            // The one-argument getEntity is used only if its parameter type accepts this entity,
            // so invoke never gets a mismatched argument.
            Method getEntity = ChampionsNpcReflectionCache.method(modelData.getClass(), "getEntity", 1);
            if (getEntity == null || !getEntity.getParameterTypes()[0].isInstance(entity)) {
                return;
            }
            Object model = getEntity.invoke(modelData, entity);
            if (model instanceof LivingEntity proxy) {
                // The proxy maps back to its host for host() and gets the same neutral state and
                // role.
                HOSTS.put(proxy, living);
                neutral(proxy);
                markRole(proxy, victim);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Neutralization must never prevent model rendering.
        }
    }

    private static void markRole(LivingEntity entity, boolean victim) {
        if (victim) {
            VICTIMS.add(entity);
        } else {
            VICTIMS.remove(entity);
        }
    }

    /**
     * Removes the neutral-pose tag, refreshes a still active neutral pose and
     * reapplies it to entities the cinematic poses.
     */
    public static void beforeRender(Entity entity) {
        if (entity instanceof LivingEntity living) {
            // The tag is removed on every render. A still-neutral entity has its mark and cleared
            // animation state refreshed, and posed entities are applied again.
            living.getPersistentData().m_128473_(NEUTRAL);
            if (isNeutral(living)) {
                neutral(living);
            }
        }
        if (ChampionsCinematicClientState.ownsPose(entity)) {
            apply(entity);
        }
    }

    public static boolean isNeutral(LivingEntity entity) {
        // An entity is neutral when it is marked, a cinematic is active with elapsed ticks before
        // RECOVERY, and game time is not past the mark. An entity marked at game time 100 stays
        // neutral through 102 unless it is marked again.
        Long until = MARKED.get(entity);
        return until != null && ChampionsCinematicClientState.isActive()
                && ChampionsCinematicClientState.elapsedTicks()
                < ChampionsCinematicClientState.definition().timeline().at(
                        ChampionsUltimateTimeline.Kind.RECOVERY)
                && entity.m_9236_().m_46467_() <= until;
    }

    private static void neutral(LivingEntity entity) {
        MARKED.put(entity, entity.m_9236_().m_46467_() + 2L);
        entity.f_20911_ = false;
        entity.f_20913_ = 0;
        entity.f_20920_ = 0.0F;
        entity.f_20921_ = 0.0F;
        entity.f_267362_.m_267771_(0.0F);
        if (entity instanceof DBSagasEntity sagas) {
            sagas.setAttacking(false);
        }
    }

    /**
     * Zeroes the animation fields of the entity and its {@code animateAi} for
     * the current render pass and returns their previous values.
     */
    static List<FieldState> neutralFields(Object entity) {
        List<FieldState> fields = new ArrayList<>();
        overrideZero(fields, entity, "currentAnimation");
        Object ai = read(entity, "animateAi");
        if (ai != null) {
            overrideZero(fields, ai, "temp");
        }
        return fields;
    }

    private static void overrideZero(List<FieldState> fields, Object owner, String name) {
        Field field = field(owner, name);
        // Only int fields are overridden. The original value is recorded before it is set to 0, so
        // restore writes it back.
        if (field == null || field.getType() != int.class) {
            return;
        }
        try {
            fields.add(new FieldState(owner, field, field.get(owner)));
            field.setInt(owner, 0);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static Object read(Object owner, String name) {
        Field field = field(owner, name);
        try {
            return field == null ? null : field.get(owner);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Field field(Object owner, String name) {
        // Lookups go through ChampionsNpcReflectionCache by runtime class, and a null owner yields
        // null.
        return owner == null ? null : ChampionsNpcReflectionCache.field(owner.getClass(), name);
    }

    /** Restores the field overrides made for this entity's render pass, if any. */
    private static void restoreFrame(LivingEntity entity) {
        // Removing the list before restoring means each saved set is written back once.
        List<FieldState> fields = FRAME_FIELDS.remove(entity);
        if (fields != null) {
            fields.forEach(FieldState::restore);
        }
    }

    @SubscribeEvent
    public static void endWorldRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // This catches overrides whose Post event never ran. The key set is copied because
        // restoreFrame removes entries while the loop runs.
        for (LivingEntity entity : List.copyOf(FRAME_FIELDS.keySet())) {
            restoreFrame(entity);
        }
    }

    public static void clear() {
        MARKED.keySet().forEach(entity -> entity.getPersistentData().m_128473_(NEUTRAL));
        // Pending overrides are written back before the maps are emptied, because afterwards
        // nothing would hold the saved values.
        for (LivingEntity entity : List.copyOf(FRAME_FIELDS.keySet())) {
            restoreFrame(entity);
        }
        MARKED.clear();
        HOSTS.clear();
        VICTIMS.clear();
        TILTED.clear();
    }
}
