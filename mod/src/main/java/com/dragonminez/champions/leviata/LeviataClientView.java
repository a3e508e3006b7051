/*
 * Validates incoming Leviata scenes for the local player and turns the last accepted one into
 * time-adjusted frames. accept checks every field and the per-session sequence before storing the
 * scene and its arrival time. sample reads that stored scene, drops it once it no longer matches
 * the player or has gone stale, and otherwise advances its clocks by a capped amount.
 */
package com.dragonminez.champions.leviata;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Sanitizes one replicated player's timeline and rejects replayed or regressive serials. */
public final class LeviataClientView {
    public record Frame(LeviataScene scene, long elapsedMs, long phaseElapsedMs, long strikeElapsedMs) { }

    /**
     * Highest accepted sequence per session. A terminal scene stores Long.MAX_VALUE here, so
     * nothing later from that session can pass.
     */
    private final Map<UUID, Long> serials = new LinkedHashMap<>();
    private LeviataScene scene;
    private long receivedMs;

    public boolean accept(LeviataScene s, UUID localPlayer, String dimension, long now) {
        // A sequence must exceed the value stored for its session, which is 0 for an unseen
        // session. A first packet therefore needs sequence 1 or more, and replayed or older
        // packets fail here.
        if (s == null || !"dmz.leviata.scene/1".equals(s.schema()) || s.session() == null || s.target() == null
                || s.phase() == null || !s.target().equals(localPlayer) || s.dimension() == null
                || !s.dimension().equals(dimension) || s.creatures().size() > 8
                || s.sequence() <= serials.getOrDefault(s.session(), 0L) || !Float.isFinite(s.blackout())
                || s.blackout() < 0f || s.blackout() > 1f || s.elapsedMs() < 0L || s.phaseElapsedMs() < 0L
                || s.strikeElapsedMs() < 0L || s.commitLeadMs() < 250L || s.commitLeadMs() > 120000L
                || s.strikeDurationMs() < 1200L || s.strikeDurationMs() > 120000L) return false;
        HashSet<Integer> slots = new HashSet<>();
        for (LeviataScene.Creature c : s.creatures()) {
            // slots.add returns false for a repeated slot, so two creatures sharing a slot reject
            // the whole scene.
            if (c.slot() < 0 || c.slot() > 7 || !Double.isFinite(c.x()) || !Double.isFinite(c.y()) || !Double.isFinite(c.z())
                    || Math.abs(c.x()) > 512 || Math.abs(c.y()) > 512 || Math.abs(c.z()) > 512 || !Float.isFinite(c.yawDeg())
                    || !Float.isFinite(c.pitchDeg()) || !Float.isFinite(c.scale())
                    || c.scale() <= 0f || c.scale() > 4f || !Float.isFinite(c.alpha()) || c.alpha() < 0f
                    || c.alpha() > 1f || c.animation() == null || c.animationTimeMs() < 0L || !slots.add(c.slot())
                    || !Double.isFinite(c.attackLockBlend()) || c.attackLockBlend() < 0d || c.attackLockBlend() > 1d
                    || !Double.isFinite(c.mouthAnchorX()) || !Double.isFinite(c.mouthAnchorY()) || !Double.isFinite(c.mouthAnchorZ())
                    || Math.abs(c.mouthAnchorX()) > 32 || Math.abs(c.mouthAnchorY()) > 32 || Math.abs(c.mouthAnchorZ()) > 32
                    || !c.animation().matches("animation\\.leviata\\.(idle|nadar|revelar|ameacar|ataque_mortal|desaparecer)")) return false;
        }
        // A put on an existing key keeps its insertion position, so trimming to 16 evicts the
        // session first seen longest ago, even one still sending.
        serials.put(s.session(), s.terminal() ? Long.MAX_VALUE : s.sequence());
        while (serials.size() > 16) serials.remove(serials.keySet().iterator().next());
        // A terminal scene clears the view, while the MAX_VALUE entry keeps its session blocked.
        scene = s.terminal() ? null : s;
        receivedMs = now;
        return true;
    }

    /** Preserves motion briefly across jitter instead of freezing; expires instead of extrapolating indefinitely. */
    public Frame sample(UUID player, String dimension, boolean alive, long now) {
        if (scene == null) return null;
        long dt = Math.max(0L, now - receivedMs);
        if (!alive || !scene.target().equals(player) || !scene.dimension().equals(dimension) || dt > 3000L) {
            scene = null;
            return null;
        }
        // Example: a scene received 800 ms ago is advanced by 500 ms. Once 3000 ms pass without a
        // new packet, the check above drops it instead.
        long extrapolation = Math.min(500L, dt);
        return new Frame(scene, scene.elapsedMs() + extrapolation, scene.phaseElapsedMs() + extrapolation,
                scene.jumpscare() ? scene.strikeElapsedMs() + extrapolation : 0L);
    }

    public void clear() { scene = null; serials.clear(); }
    public int replayGuardSize() { return serials.size(); }
}
