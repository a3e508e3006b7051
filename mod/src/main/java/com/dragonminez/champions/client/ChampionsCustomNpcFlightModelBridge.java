/*
 * Drives NPC flight and cast visuals through reflection. apply chooses a flight animation id,
 * written through currentAnimation/setCurrentAnimation and animateAi.temp. It then copies the
 * host's motion, rotation, swing and cast state onto the visual entity that
 * modelData.getEntity(host) returns. Cast states are recorded per model in a weak map, so
 * castAnimationTick can later read them with partial ticks. Reflection failures are logged once at
 * debug level until clear resets the flag and the map.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.npc.ChampionsNpcCastState;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

final class ChampionsCustomNpcFlightModelBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean failureLogged;
    /**
     * Weak keys let entries for discarded model entities disappear; the map is filled only for
     * DBSagasEntity models.
     */
    private static final Map<Entity, ChampionsNpcCastState> CASTS = new WeakHashMap<>();

    private ChampionsCustomNpcFlightModelBridge() {
    }

    static void apply(Entity host, ChampionsNpcClientState.View view) {
        if (host == null || view == null) {
            return;
        }
        boolean moving = view.fastFlying() || host.m_20184_().m_82556_() > 0.0025D;
        boolean casting = view.cast().active(host.m_9236_().m_46467_());
        // Flight animation is suppressed while a cast is active, so the cast animation is not
        // overridden.
        applyCustomNpcAnimation(host, view.flying() && !casting, moving);
        applyDmzModelAnimation(host, view);
    }

    static void clear() {
        failureLogged = false;
        CASTS.clear();
    }

    /**
     * Returns NaN when no active cast is recorded for the model, so callers can test with
     * Double.isNaN; the partial tick gives a fractional time between ticks.
     */
    static double castAnimationTick(Entity model, float partialTick) {
        ChampionsNpcCastState state = CASTS.get(model);
        double now = model.m_9236_().m_46467_() + partialTick;
        return state != null && state.active(now) ? state.animationTick(now) : Double.NaN;
    }

    static void applyCustomNpcAnimation(Object host, boolean flying, boolean moving) {
        try {
            boolean showFlight = flying && !hasNativeAnimationOwner(host);
            // 17 when moving, 18 when not, and 0 when flight is not shown.
            int desired = showFlight ? (moving ? 17 : 18) : 0;
            Object current = readField(host, "currentAnimation");
            // Writes only when flight is shown or the current value is 17/18, so an animation set
            // by other code is left alone and only flight ids are reset to 0.
            if ((showFlight || isFlightAnimation(current))
                    && (!(current instanceof Number number) || number.intValue() != desired)) {
                invoke(host, "setCurrentAnimation", desired);
            }
            Object animationGoal = readField(host, "animateAi");
            if (animationGoal != null && (showFlight || isFlightAnimation(readField(animationGoal, "temp")))) {
                writeField(animationGoal, "temp", desired);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logOnce(exception);
        }
    }

    /**
     * Probed by name as zero-argument methods; one that returns Boolean.TRUE claims the animation.
     */
    private static final String[] NATIVE_ACTION_METHODS = {
            "isAttacking", "getIsAttacking", "isUsingSkill", "isCasting"};

    // A running vanilla swing or a native attack/skill action owns the body animation;
    // the flight animation must not override it.
    private static boolean hasNativeAnimationOwner(Object host) {
        if (host instanceof LivingEntity living && (living.f_20911_ || living.f_20913_ > 0)) {
            return true;
        }
        // Each probe's failure is ignored on its own, so a missing method does not stop the
        // remaining names from being checked.
        for (String name : NATIVE_ACTION_METHODS) {
            try {
                Method method = ChampionsNpcReflectionCache.method(host.getClass(), name, 0);
                if (method != null && Boolean.TRUE.equals(method.invoke(host))) {
                    return true;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return false;
    }

    private static boolean isFlightAnimation(Object value) {
        return value instanceof Number number
                && (number.intValue() == 17 || number.intValue() == 18);
    }

    private static void applyDmzModelAnimation(Entity host, ChampionsNpcClientState.View view) {
        try {
            Object modelData = readField(host, "modelData");
            if (modelData == null) {
                return;
            }
            // Returns silently when there is no modelData or the returned entity is not a
            // LivingEntity.
            Object visualEntity = invoke(modelData, "getEntity", host);
            if (!(visualEntity instanceof LivingEntity model)) {
                return;
            }

            model.f_19797_ = host.f_19797_;
            invokeIfPresent(model, "setFlying", view.flying());
            invokeIfPresent(model, "setFlyingFast", view.fastFlying());
            if (model instanceof DBSagasEntity saga) {
                boolean casting = view.cast().active(host.m_9236_().m_46467_());
                CASTS.put(model, view.cast());
                saga.setCasting(casting);
                // While casting, attacking and swing flags are cleared so that no swing plays over
                // the cast.
                if (casting) {
                    saga.setSkillType(view.cast().skill());
                    saga.setAttacking(false);
                    model.f_20911_ = false;
                    model.f_20913_ = 0;
                }
            }
            // The remaining copies keep every rendered value on the model in step with the host's
            // current and previous values.
            model.m_20242_(host.m_20068_());
            model.m_146926_(host.m_146909_());
            model.m_20256_(host.m_20184_());
            model.m_146922_(host.m_146908_());
            model.m_5618_(host.m_146908_());
            model.m_5616_(host.m_6080_());
            model.f_19860_ = host.f_19860_;
            model.f_19859_ = host.f_19859_;
            model.m_146884_(host.m_20182_());
            model.f_19854_ = host.f_19854_;
            model.f_19855_ = host.f_19855_;
            model.f_19856_ = host.f_19856_;
            if (host instanceof LivingEntity living) {
                model.f_20883_ = living.f_20883_;
                model.f_20884_ = living.f_20884_;
                model.f_20886_ = living.f_20886_;
                model.f_267362_.m_267566_(living.f_267362_.m_267731_(), 1.0f);
                model.f_20916_ = living.f_20916_;
                model.f_20919_ = living.f_20919_;
                // Swing is copied only when no cast is active, so the reset above is not undone
                // within the same call.
                if (!view.cast().active(host.m_9236_().m_46467_())) {
                    copySwing(living, model);
                }
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logOnce(exception);
        }
    }

    // Mirrors the host's arm swing state onto the model.
    static void copySwing(LivingEntity host, LivingEntity model) {
        model.f_20911_ = host.f_20911_;
        model.f_20913_ = host.f_20913_;
        model.f_20912_ = host.f_20912_;
        model.f_20921_ = host.f_20921_;
        model.f_20920_ = host.f_20920_;
    }

    /**
     * Skips silently when the method is absent, whereas invoke throws.
     */
    private static void invokeIfPresent(Object owner, String name, boolean value)
            throws ReflectiveOperationException {
        Method method = ChampionsNpcReflectionCache.method(owner.getClass(), name, 1);
        if (method != null) {
            method.invoke(owner, value);
        }
    }

    private static Object readField(Object owner, String name)
            throws ReflectiveOperationException {
        return requireField(owner, name).get(owner);
    }

    private static void writeField(Object owner, String name, Object value)
            throws ReflectiveOperationException {
        requireField(owner, name).set(owner, value);
    }

    /**
     * Turns a null lookup into NoSuchFieldException, so callers' catch blocks handle missing
     * fields like any other reflection failure.
     */
    private static Field requireField(Object owner, String name) throws NoSuchFieldException {
        Field field = ChampionsNpcReflectionCache.field(owner.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        return field;
    }

    private static Object invoke(Object owner, String name, Object... args)
            throws ReflectiveOperationException {
        Method method = ChampionsNpcReflectionCache.method(owner.getClass(), name, args.length);
        if (method == null) {
            throw new NoSuchMethodException(name + "/" + args.length);
        }
        return method.invoke(owner, args);
    }

    /**
     * Logs only the first failure until clear runs, which avoids repeating the same message every
     * frame.
     */
    private static void logOnce(Throwable throwable) {
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        LOGGER.debug("CustomNPC flight model bridge unavailable: {}", throwable.toString());
    }
}
