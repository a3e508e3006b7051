/*
 * Picks a wing clip from the flight mode and the item's assets, samples it, and keeps one
 * Transition per actor and preview flag in a shared static map. When the mode changes, that map
 * lets the wings play an unfold or refold clip, or crossfade, starting from the pose shown last.
 * Each call reads and updates that state, so seconds should keep rising between calls, and reset
 * discards it all. With reducedMotion, clips are sampled at time zero and no transition plays.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.animation.CosmeticsAnimationClock;
import com.dbchampions.core.cosmetics.client.animation.NumericPoseSampler;
import com.dbchampions.core.cosmetics.client.render.CosmeticNativePreviewScope;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Animador das asas: escolhe o clipe conforme o modo de voo do jogador e suaviza as
 * trocas com clipes de abrir/recolher, rampas de entrada/saída e crossfade.
 */
public final class CosmeticWingAnimator {
    /**
     * Seconds over which a transition clip is blended in from the previous pose; later frames of
     * the clip play unblended.
     */
    static final double EASE_IN = 0.12;
    static final double EASE_OUT = 0.2;
    // Duração fixa da interpolação entre duas poses quando não há clipe de transição.
    static final double CROSSFADE = 0.26;

    /**
     * Keyed by "uuid:preview", so preview and in-world rendering of one player are tracked apart.
     * Lookups do not reorder this map, so the 512 cap evicts the entry added first. Only that cap
     * or reset removes entries.
     */
    private static final Map<String, Transition> TRANSITIONS = new LinkedHashMap<>();

    /**
     * key is "itemId:mode", started is when the current mode or transition began, from is the pose
     * being left, last is the pose returned last, and clip is the unfold or refold clip still
     * playing, or null.
     */
    private static final class Transition {
        String key;
        CosmeticNativePreviewScope.WingMode mode;
        double started;
        NumericPoseSampler.Pose from;
        NumericPoseSampler.Pose last;
        String clip;
    }

    private CosmeticWingAnimator() {
    }

    public static void reset() {
        TRANSITIONS.clear();
    }

    static boolean spread(CosmeticNativePreviewScope.WingMode mode) {
        return mode != CosmeticNativePreviewScope.WingMode.REST;
    }

    /**
     * Amostra a pose das asas para o ator. `anchorFold`, quando existe na biblioteca,
     * substitui o clipe de asas fechadas.
     */
    public static NumericPoseSampler.Pose sample(UUID actor, boolean preview, Cosmetics.Item item,
                                                 NumericPoseSampler library,
                                                 CosmeticNativePreviewScope.WingMode mode,
                                                 double seconds, boolean reducedMotion,
                                                 String anchorFold) {
        Map<String, String> motion = item.assets();
        String variant = "celestial".equals(motion.get("variant")) ? "v7" : "v9";
        String fold = "asas." + variant + "_fechada";
        // anchorFold is used only when the library has that clip; otherwise the clip_fold asset or
        // the variant default is used.
        if (anchorFold != null && library.names().contains(anchorFold)) {
            fold = anchorFold;
        } else {
            fold = motion.getOrDefault("clip_fold", fold);
        }
        String open = motion.getOrDefault("clip_open", "asas.aberta");
        String clip = switch (mode) {
            case REST -> fold;
            case OPEN -> open;
            case HOVER -> motion.getOrDefault("clip", "asas.voo_pairado_" + variant);
            case FORWARD -> motion.getOrDefault("clip_fast", "asas.voo_frente_" + variant);
        };
        // Em repouso, a pose fechada é misturada em 25% com a pose aberta.
        NumericPoseSampler.Pose target = library.sample(clip, reducedMotion ? 0 : seconds);
        if (mode == CosmeticNativePreviewScope.WingMode.REST) {
            target = target.mix(library.sample(open, 0), 0.25);
        }
        String unfold = motion.getOrDefault("clip_unfold", "asas.abrir_" + variant);
        String refold = motion.getOrDefault("clip_refold", "asas.recolher_" + variant);
        String actorKey = actor + ":" + preview;
        String itemKey = item.id() + ":" + mode;
        Transition state = TRANSITIONS.get(actorKey);
        if (state == null) {
            if (TRANSITIONS.size() >= 512) {
                TRANSITIONS.remove(TRANSITIONS.keySet().iterator().next());
            }
            state = new Transition();
            // A new entry already has key equal to itemKey, so its first frame shows the target
            // with no transition.
            state.key = itemKey;
            state.mode = mode;
            state.started = seconds;
            state.last = target;
            TRANSITIONS.put(actorKey, state);
        }
        if (!itemKey.equals(state.key)) {
            // The "id:" prefix test means only a mode change on the same item can get unfold or
            // refold; an item switch falls back to the crossfade.
            boolean sameWing = state.key.startsWith(item.id() + ":");
            String transitionClip = null;
            // Example: REST to HOVER picks unfold, FORWARD to REST picks refold, and HOVER to
            // FORWARD picks none, as does a clip of length zero or less.
            if (!reducedMotion && sameWing && !spread(state.mode) && spread(mode)
                    && library.length(unfold) > 0) {
                transitionClip = unfold;
            } else if (!reducedMotion && sameWing && spread(state.mode) && !spread(mode)
                    && library.length(refold) > 0) {
                transitionClip = refold;
            }
            // Blending starts from whatever was returned last, even a pose in the middle of an
            // earlier transition, so an interrupted change does not jump.
            state.from = state.last;
            state.started = seconds;
            state.key = itemKey;
            state.mode = mode;
            state.clip = transitionClip;
        }
        // Toca o clipe de abrir/recolher e depois assenta no clipe do modo atual.
        double age = seconds - state.started;
        if (state.clip != null && age >= 0 && !reducedMotion) {
            double length = library.length(state.clip);
            if (age < length) {
                NumericPoseSampler.Pose transition = library.sample(state.clip, age);
                NumericPoseSampler.Pose out = state.from != null && age < EASE_IN
                        ? state.from.mix(transition, CosmeticsAnimationClock.smooth(age / EASE_IN))
                        : transition;
                state.last = out;
                return out;
            }
            double settle = age - length;
            // Example: a 0.5 s clip at age 0.6 gives settle 0.1, so its final frame is mixed
            // toward the target by smooth(0.5).
            if (settle < EASE_OUT) {
                NumericPoseSampler.Pose out = library.sample(state.clip, length)
                        .mix(target, CosmeticsAnimationClock.smooth(settle / EASE_OUT));
                state.last = out;
                return out;
            }
            state.clip = null;
            state.from = null;
        }
        // Sem clipe de transição, faz uma rampa curta entre a pose anterior e a nova.
        if (state.clip == null && state.from != null && age >= 0 && age < CROSSFADE && !reducedMotion) {
            target = state.from.mix(target, CosmeticsAnimationClock.smooth(age / CROSSFADE));
        } else if (state.clip == null) {
            state.from = null;
        }
        state.last = target;
        return target;
    }
}
