package com.dragonminez.champions.client;

import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

/**
 * Reads CustomNPC display data reflectively so Champions overlays and render scaling match the NPC.
 */
public final class ChampionsCustomNpcPresentationBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<Integer, Entry> BY_HOST = new HashMap<>();
    /**
     * Identity map, so a model entity matches only by reference, never through equals.
     */
    private static final Map<Entity, Entry> BY_MODEL = new IdentityHashMap<>();
    /**
     * Set by the first reflection failure so that later failures stay silent; clear resets it.
     */
    private static boolean failureLogged;

    private ChampionsCustomNpcPresentationBridge() {
    }

    /**
     * Only hosts that have Champions NPC client state or are a duel boss picture are read. Any
     * reflective failure aborts the whole read, keeps the previous entry and logs once. A null
     * owner also throws here, because readField and invoke treat it as a missing member.
     */
    public static void refresh(Entity host) {
        if (host == null || (ChampionsNpcClientState.get(host.m_19879_()) == null
                && !DuelCinematicClient.isBossPicture(host))) {
            return;
        }
        try {
            Object profile = readField(host, "modelData");
            Object modelValue = profile == null ? null : invoke(profile, "getEntity", host);
            Object simpleRender = profile == null ? null : readField(profile, "simpleRender");
            Object display = readField(host, "display");
            // A size of 5 is the neutral default, because every scale factor below is displaySize
            // / 5.
            float displaySize = number(invoke(display, "getSize"), 5F);
            boolean showName = truthy(invoke(display, "showName"));
            String title = string(invoke(display, "getTitle"));
            int color = factionColor(host);
            float baseHeight = baseHeight(host);
            float modelScale = modelValue instanceof LivingEntity model ? intrinsicScale(model) : 1F;
            Entry entry = new Entry(host, modelValue instanceof LivingEntity model ? model : null,
                    Boolean.TRUE.equals(simpleRender), displaySize, baseHeight, modelScale, showName, title, color);

            // The old model is unregistered before the new one is added, so a replaced model stops
            // counting as managed; if both are the same object it is simply re-added.
            Entry old = BY_HOST.put(host.m_19879_(), entry);
            if (old != null && old.model != null) {
                BY_MODEL.remove(old.model);
            }
            if (entry.model != null) {
                BY_MODEL.put(entry.model, entry);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logOnce(exception);
        }
    }

    public static boolean isManagedModel(Entity entity) {
        return entity != null && BY_MODEL.containsKey(entity);
    }

    /**
     * Returns true only after pushing a pose, which the caller must pop. For example, displaySize
     * 10 gives factor 2, while size 0 is clamped to 0.01 so the pose never collapses.
     */
    public static boolean scaleHostIfNeeded(Entity host, PoseStack pose) {
        Entry entry = BY_HOST.get(host == null ? Integer.MIN_VALUE : host.m_19879_());
        if (entry == null || !entry.simpleRender) {
            return false;
        }
        float factor = Math.max(0.01F, entry.displaySize / 5F);
        pose.m_85836_();
        pose.m_85841_(factor, factor, factor);
        return true;
    }

    /**
     * Looked up by model identity, so it matches only the exact model object that refresh cached.
     */
    public static boolean scaleManagedModelIfNeeded(Entity model, PoseStack pose) {
        Entry entry = BY_MODEL.get(model);
        // Only Simple Render models are scaled here; other models keep their own size.
        if (entry == null || !entry.simpleRender) {
            return false;
        }
        float factor = Math.max(0.01F, entry.displaySize / 5F);
        pose.m_85836_();
        pose.m_85841_(factor, factor, factor);
        return true;
    }

    /** @deprecated Never scales anything; always returns false. */
    @Deprecated
    public static boolean scaleModelIfNeeded(Entity entity, PoseStack pose) {
        return false;
    }

    /**
     * host must be non-null. Example with baseHeight 1.8, displaySize 5, modelScale 1, showName
     * and a title: scale 1.8, nameExtra 0.25, panelHeight = 1.8 × 1.45 + 1.8 / 6.5 ≈ 2.89,
     * assuming host.m_20206_() is at most 1.8.
     */
    public static Presentation presentation(Entity host) {
        Entry entry = BY_HOST.get(host.m_19879_());
        if (entry == null) {
            return Presentation.FALLBACK;
        }
        float sizeFactor = Math.max(0.01F, entry.displaySize / 5F);
        // Never below what host.m_20206_() returns.
        float visualHeight = Math.max(host.m_20206_(), entry.baseHeight * sizeFactor * entry.modelScale);
        float championsScale = Math.max(0.01F, (entry.baseHeight / 5F) * entry.displaySize * entry.modelScale);
        float nameExtra = entry.showName ? (entry.title.isEmpty() ? 0.15F : 0.25F) : 0F;
        float panelHeight = visualHeight * (1.2F + nameExtra) + (championsScale / 6.5F);
        return new Presentation(panelHeight, championsScale, visualHeight, entry.showName, entry.title, entry.color);
    }

    /**
     * Model entries are removed by their host's id, so they leave together with the host.
     */
    public static void prune(IntPredicate liveEntities) {
        BY_HOST.entrySet().removeIf(entry -> !liveEntities.test(entry.getKey()));
        BY_MODEL.entrySet().removeIf(entry -> !liveEntities.test(entry.getValue().host.m_19879_()));
    }

    public static void clear() {
        BY_HOST.clear();
        BY_MODEL.clear();
        failureLogged = false;
    }

    /**
     * A non-finite value falls back to 1, and the result is at least 0.01.
     */
    private static float intrinsicScale(LivingEntity model) {
        float scale = model.m_6134_();
        return Float.isFinite(scale) ? Math.max(0.01F, scale) : 1F;
    }

    /**
     * Uses the f_20378_ value of the baseSize dimensions only if it is finite and positive;
     * otherwise it returns 1.8, as it also does when the field is missing.
     */
    private static float baseHeight(Entity host) {
        try {
            Object value = readField(host, "baseSize");
            return value instanceof EntityDimensions dimensions
                    && Float.isFinite(dimensions.f_20378_) && dimensions.f_20378_ > 0F
                    ? dimensions.f_20378_ : 1.8F;
        } catch (ReflectiveOperationException exception) {
            return 1.8F;
        }
    }

    /**
     * A null faction makes readField throw, and a colour that is not a Number is ignored; both
     * cases yield white.
     */
    private static int factionColor(Entity host) {
        try {
            Object faction = invoke(host, "getFaction");
            Object color = readField(faction, "color");
            return color instanceof Number number ? number.intValue() : 0xFFFFFF;
        } catch (ReflectiveOperationException exception) {
            return 0xFFFFFF;
        }
    }

    private static float number(Object value, float fallback) {
        return value instanceof Number number && Float.isFinite(number.floatValue())
                ? number.floatValue() : fallback;
    }

    private static String string(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static boolean truthy(Object value) {
        // Anything other than a Boolean or a non-zero Number, null included, counts as false.
        return value instanceof Boolean bool ? bool
                : value instanceof Number number && number.intValue() != 0;
    }

    private static Object readField(Object owner, String name) throws ReflectiveOperationException {
        // A null owner and a missing field both raise NoSuchFieldException.
        Field field = owner == null ? null : ChampionsNpcReflectionCache.field(owner.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        return field.get(owner);
    }

    private static Object invoke(Object owner, String name, Object... args) throws ReflectiveOperationException {
        // The method is matched by name and argument count only.
        Method method = owner == null ? null
                : ChampionsNpcReflectionCache.method(owner.getClass(), name, args.length);
        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        return method.invoke(owner, args);
    }

    private static void logOnce(Throwable throwable) {
        if (!failureLogged) {
            failureLogged = true;
            LOGGER.debug("CustomNPC presentation bridge unavailable: {}", throwable.toString());
        }
    }

    private record Entry(Entity host, LivingEntity model, boolean simpleRender, float displaySize,
                         float baseHeight, float modelScale, boolean showName, String title, int color) {
    }

    public record Presentation(float panelHeight, float panelScale, float visualHeight,
                               boolean showName, String title, int color) {
        /**
         * Used when no entry is cached; both heights are -1 and the scale is 1.6.
         */
        static final Presentation FALLBACK = new Presentation(-1F, 1.6F, -1F, false, "", 0xFFFFFF);
    }
}
