/*
 * Keeps the client's copy of cosmos body states and explosion effects sent by the server, keyed by
 * generation UUID. accept merges state packets into STATES, keeps one generation per body id, and
 * blacklists replaced generations so late packets for them are dropped. It also records a phase
 * anchor for smoothPhase and publishes an immutable SNAPSHOT that readers use without the lock.
 * Explosion packets go into a small LRU map timed by explosionClock. explosions() plays delayed
 * sound cues, drops expired effects and retires their sessions so repeated packets are ignored.
 * Focus cycling, asteroid ray picking, LOD levels and the surface context all read the same state
 * under the class lock.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.champions.network.CosmosSurfaceContextS2C;
import com.dragonminez.common.init.MainSounds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class ChampionsCosmosClientState {

    private static final int MAX_BODIES = 512;
    /**
     * Access-ordered, so get() refreshes recency. When a put pushes the size past 512, the least
     * recently used generation is evicted along with its LOD, phase anchor, collision data and
     * renderer visual. The body mapping is dropped only if it still points at that generation.
     * Eviction does not retire the generation, so a later packet for it is accepted again.
     */
    private static final Map<UUID, CosmosBodyStateS2C> STATES = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, CosmosBodyStateS2C> eldest) {
            if (size() <= MAX_BODIES) return false;
            var generation = eldest.getKey();
            var state = eldest.getValue();
            LODS.remove(generation);
            PHASE_ANCHORS.remove(generation);
            if (state != null) GENERATIONS_BY_BODY.remove(state.bodyId(), generation);
            ChampionsCosmosService.clearClientCollision(generation);
            ChampionsCosmosClientRenderer.forgetVisual(generation);
            return true;
        }
    };
    /**
     * Current generation for each body id, so each body has at most one live generation.
     */
    private static final Map<String, UUID> GENERATIONS_BY_BODY = new LinkedHashMap<>();
    private static final Map<UUID, CosmosLod.Level> LODS = new LinkedHashMap<>();
    /**
     * Generations replaced by a newer one for the same body; accept ignores every packet for them.
     * retire caps the set at 1024, removing the oldest insertions first.
     */
    private static final java.util.LinkedHashSet<UUID> RETIRED_GENERATIONS = new java.util.LinkedHashSet<>();
    /**
     * Explosion sessions that must not be shown again, capped at 128 with the oldest removed
     * first.
     */
    private static final java.util.LinkedHashSet<UUID> RETIRED_SESSIONS = new java.util.LinkedHashSet<>();
    /**
     * One effect per body generation. Past 64 entries, the least recently touched one is dropped
     * without retiring its session.
     */
    private static final Map<UUID, ExplosionEffect> EXPLOSIONS = new LinkedHashMap<>(16, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, ExplosionEffect> eldest) { return size() > 64; }
    };
    /**
     * Rebuilt after every STATES change in accept and clear, and read lock-free through
     * snapshot().
     */
    private static volatile List<CosmosBodyStateS2C> SNAPSHOT = List.of();
    private static volatile SurfaceContext SURFACE_CONTEXT;
    /**
     * An empty string means nothing is focused.
     */
    private static String FOCUS_BODY = "";

    private ChampionsCosmosClientState() {
    }

    public static synchronized void accept(CosmosBodyStateS2C packet) {
        // Packets with no body id or an all-zero generation are ignored outright.
        if (packet == null || packet.generation().equals(new UUID(0L, 0L)) || packet.bodyId().isBlank()) return;
        if (RETIRED_GENERATIONS.contains(packet.generation())) return;
        UUID previousGeneration = GENERATIONS_BY_BODY.get(packet.bodyId());
        // A removal counts only when it names the body's current generation; removals for older or
        // unknown generations fall through to the return. The removed generation is not
        // blacklisted.
        if (packet.remove()) {
            if (previousGeneration != null && previousGeneration.equals(packet.generation())) {
                STATES.remove(previousGeneration);
                LODS.remove(previousGeneration);
                PHASE_ANCHORS.remove(previousGeneration);
                // The explosion stays alive when the lifecycle says its tail should outlast the
                // body.
                if (!CosmosExplosionLifecycle.preserveTailOnRemoval(packet.state())) retireExplosion(previousGeneration);
                ChampionsCosmosClientRenderer.forgetVisual(previousGeneration);
                GENERATIONS_BY_BODY.remove(packet.bodyId());
                if (packet.bodyId().equals(FOCUS_BODY)) FOCUS_BODY = "";
                ChampionsCosmosService.acceptClientCollision(packet);
                SNAPSHOT = List.copyOf(STATES.values());
            }
            return;
        }
        if (previousGeneration != null && !previousGeneration.equals(packet.generation())) {
            STATES.remove(previousGeneration);
            LODS.remove(previousGeneration);
            PHASE_ANCHORS.remove(previousGeneration);
            ChampionsCosmosService.clearClientCollision(previousGeneration);
            ChampionsCosmosClientRenderer.forgetVisual(previousGeneration);
            retire(previousGeneration);
        }
        CosmosBodyStateS2C current = STATES.get(packet.generation());
        // Iterates a copy because retireExplosion removes from EXPLOSIONS. This runs before the
        // checks below, so it applies even when the packet is then dropped.
        for (var effect : List.copyOf(EXPLOSIONS.values())) {
            if (effect.packet().bodyId().equals(packet.bodyId())
                    && !effect.packet().generation().equals(packet.generation())) retireExplosion(effect.packet().generation());
        }
        // A generation already held by a different body id is left untouched.
        if (current != null && !current.bodyId().equals(packet.bodyId())) return;
        // Older revisions are dropped; an equal revision replaces the stored packet.
        if (current != null && packet.revision() < current.revision()) return;
        STATES.put(packet.generation(), packet);
        GENERATIONS_BY_BODY.put(packet.bodyId(), packet.generation());
        // Every accepted packet resets the anchor to the current level time (0 with no level), so
        // extrapolation in smoothPhase restarts at each arrival.
        PHASE_ANCHORS.put(packet.generation(), new PhaseAnchor(packet.state(), packet.phaseTick(),
                Minecraft.m_91087_().f_91073_ == null ? 0L : Minecraft.m_91087_().f_91073_.m_46467_()));
        // A body that has become unselectable loses the focus.
        if (!selectable(packet) && packet.bodyId().equals(FOCUS_BODY)) FOCUS_BODY = "";
        ChampionsCosmosService.acceptClientCollision(packet);
        SNAPSHOT = List.copyOf(STATES.values());
    }

    public static synchronized CosmosBodyStateS2C get(UUID generation) {
        return STATES.get(generation);
    }

    private record PhaseAnchor(com.dragonminez.champions.cosmos.CosmosBodyState state,
                               int phaseTick, long receivedAt) {}
    private static final Map<UUID, PhaseAnchor> PHASE_ANCHORS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns phase progress in [0,1]. Example: phaseLimit 100, phaseTick 50, anchor received at
     * 1000, clientTime 1010 gives 60/100 = 0.6. At clientTime 1100 the 40-tick cap gives 0.9. If
     * the anchor's state or tick differs from the body, the result stays at 0.5. clientTime must
     * use the same scale as the level time stored in the anchor.
     */
    public static float smoothPhase(CosmosBodyStateS2C body, double clientTime) {
        if (body == null || body.phaseLimit() <= 0) return 0F;
        PhaseAnchor anchor = PHASE_ANCHORS.get(body.generation());
        double tick = body.phaseTick();
        // Extrapolate from the last received tick while the server phase is unchanged
        if (anchor != null && anchor.state() == body.state() && anchor.phaseTick() == body.phaseTick()) {
            tick += Math.max(0D, Math.min(40D, clientTime - anchor.receivedAt()));
        }
        return (float) Math.max(0D, Math.min(1D, tick / body.phaseLimit()));
    }

    public static List<CosmosBodyStateS2C> snapshot() {
        return SNAPSHOT;
    }

    /**
     * Unlike replacement in accept, this does not retire the generation, so later packets for it
     * are accepted again.
     */
    public static synchronized void clear(UUID generation) {
        if (generation == null) return;
        CosmosBodyStateS2C state = STATES.remove(generation);
        LODS.remove(generation);
        PHASE_ANCHORS.remove(generation);
        retireExplosion(generation);
        ChampionsCosmosService.clearClientCollision(generation);
        if (state != null) GENERATIONS_BY_BODY.remove(state.bodyId(), generation);
        SNAPSHOT = List.copyOf(STATES.values());
    }
    /**
     * Passes the stored level into CosmosLod.update so the choice can depend on the previous one,
     * then stores the result. A null generation gets an initial level that is not stored.
     */
    public static synchronized CosmosLod.Level lod(UUID generation, double projectedRadius) {
        if (generation == null) return CosmosLod.initial(projectedRadius);
        CosmosLod.Level value = CosmosLod.update(LODS.get(generation), projectedRadius);
        LODS.put(generation, value);
        return value;
    }

    public static synchronized void resetLod(UUID generation) { if (generation != null) LODS.remove(generation); }
    public static synchronized void resetLods() { LODS.clear(); }

    /**
     * Also empties both retired sets, so previously blacklisted generations and sessions are
     * accepted again.
     */
    public static synchronized void clearAll() {
        com.dragonminez.champions.cosmos.CosmosEntityGeometry.clearClientCell();
        STATES.clear();
        GENERATIONS_BY_BODY.clear();
        LODS.clear();
        RETIRED_GENERATIONS.clear();
        RETIRED_SESSIONS.clear();
        EXPLOSIONS.clear();
        PHASE_ANCHORS.clear();
        SNAPSHOT = List.of();
        SURFACE_CONTEXT = null;
        FOCUS_BODY = "";
        ChampionsCosmosService.clearClientCollision();
    }

    /**
     * Retires every current session, so the server re-sending those explosions does not restart
     * them.
     */
    public static synchronized void clearExplosions() {
        for (var effect : EXPLOSIONS.values()) {
            if (effect != null) RETIRED_SESSIONS.add(effect.packet().session());
        }
        while (RETIRED_SESSIONS.size() > 128) RETIRED_SESSIONS.remove(RETIRED_SESSIONS.iterator().next());
        EXPLOSIONS.clear();
    }

    /**
     * A null, inactive or blank packet clears the context and client cell whatever its revision.
     * Otherwise older revisions are ignored and equal ones replace the context.
     */
    public static synchronized void acceptSurfaceContext(CosmosSurfaceContextS2C packet) {
        if (packet == null || !packet.active() || packet.bodyId().isBlank()) {
            com.dragonminez.champions.cosmos.CosmosEntityGeometry.clearClientCell();
            SURFACE_CONTEXT = null;
            return;
        }
        SurfaceContext current = SURFACE_CONTEXT;
        if (current != null && packet.revision() < current.revision()) return;
        SURFACE_CONTEXT = new SurfaceContext(packet.bodyId(), packet.generation(),
                packet.revision(), packet.visualSeed(), packet.visualProfile(), packet.visualVersion());
    }

    public static SurfaceContext surfaceContext() { return SURFACE_CONTEXT; }
    public static synchronized String focusBody() { return FOCUS_BODY; }
    /**
     * Does not check that the body exists or is selectable.
     */
    public static synchronized void focusBody(String bodyId) { FOCUS_BODY = bodyId == null ? "" : bodyId.trim(); }
    public static synchronized void clearFocus() { FOCUS_BODY = ""; }
    /**
     * Cycles through discovered, selectable bodies in body-id order. Example: with a, b and c,
     * focus b moves to c, c wraps to a, and an unknown focus (index -1) moves to a.
     */
    public static synchronized void focusNext() {
        List<CosmosBodyStateS2C> candidates = STATES.values().stream()
                .filter(value -> selectable(value) && value.discovered())
                .sorted(java.util.Comparator.comparing(CosmosBodyStateS2C::bodyId))
                .toList();
        if (candidates.isEmpty()) { FOCUS_BODY = ""; return; }
        int current = -1;
        for (int i = 0; i < candidates.size(); i++) {
            if (candidates.get(i).bodyId().equals(FOCUS_BODY)) { current = i; break; }
        }
        FOCUS_BODY = candidates.get((current + 1) % candidates.size()).bodyId();
    }

    /**
     * Casts a segment of length maxDistance from origin and returns the intact asteroid with the
     * nearest contact point. Squared distances are compared, which keeps the ordering. Directions
     * that normalise to non-finite values yield null.
     */
    public static synchronized CosmosBodyStateS2C asteroidTarget(Vec3 origin, Vec3 direction, double maxDistance) {
        if (origin == null || direction == null || maxDistance <= 0D) return null;
        Vec3 ray = direction.m_82541_();
        if (!Double.isFinite(ray.f_82479_) || !Double.isFinite(ray.f_82480_) || !Double.isFinite(ray.f_82481_)) return null;
        Vec3 end = origin.m_82549_(ray.m_82490_(maxDistance));
        double nearest = Double.POSITIVE_INFINITY;
        CosmosBodyStateS2C result = null;
        for (CosmosBodyStateS2C state : STATES.values()) {
            if (state == null || state.remove() || state.kind() != CosmosBodyKind.ASTEROID
                    || state.state() == CosmosBodyState.DESTROYED || state.miningBroken()) continue;
            Vec3 centre = new Vec3(state.x(), state.y(), state.z());
            Vec3 contact = ChampionsCosmosService.intersectAsteroidSegment(origin, end, centre,
                    state.collisionRadius(), state.visualSeed());
            if (contact == null) continue;
            double entry = origin.m_82557_(contact);
            if (entry < nearest) { nearest = entry; result = state; }
        }
        return result;
    }

    /**
     * The miningBroken flag excludes only asteroids; other kinds ignore it.
     */
    public static boolean selectable(CosmosBodyStateS2C value) {
        return value != null && !value.remove() && value.state() != CosmosBodyState.DESTROYED
                && (value.kind() != CosmosBodyKind.ASTEROID || !value.miningBroken());
    }

    public record SurfaceContext(String bodyId, UUID generation, long revision,
                                 long visualSeed, String visualProfile, int visualVersion) {}

    /**
     * ageStart backdates the effect on the explosion clock and drives expiry and sound timing.
     * localStartTick does the same on level time. soundPlayed is changed only inside explosions()
     * under the class lock.
     */
    public static final class ExplosionEffect {
        private final CosmosExplosionS2C packet;
        private final long localStartTick;
        private final long ageStart;
        private boolean soundPlayed;
        ExplosionEffect(CosmosExplosionS2C packet, long localStartTick, long ageStart) {
            this.packet = packet; this.localStartTick = localStartTick; this.ageStart = ageStart;
        }
        public CosmosExplosionS2C packet() { return packet; }
        public long localStartTick() { return localStartTick; }
        public long ageStart() { return ageStart; }
    }

    public static synchronized void acceptExplosion(CosmosExplosionS2C packet) {
        // Needs a non-zero generation and session; retired sessions never come back.
        if (packet == null || packet.generation().equals(new UUID(0L, 0L)) || packet.session().equals(new UUID(0L, 0L))) return;
        if (RETIRED_SESSIONS.contains(packet.session())) return;
        CosmosBodyStateS2C body = STATES.get(packet.generation());
        // Drops explosions whose generation is tracked under a different body.
        if (body != null && !body.bodyId().equals(packet.bodyId())) return;
        // Scoped explosions carry the instance generation after the '@' separator
        if (packet.scopeKey() != null && !packet.scopeKey().isBlank()) {
            int separator = packet.scopeKey().indexOf('@');
            // The key must contain '@' followed by text that parses as a UUID equal to the current
            // instance generation. A trailing '@' or a bad UUID drops the packet.
            if (separator < 0 || separator + 1 >= packet.scopeKey().length()) return;
            UUID instanceGeneration;
            try { instanceGeneration = UUID.fromString(packet.scopeKey().substring(separator + 1)); }
            catch (IllegalArgumentException ignored) { return; }
            if (!instanceGeneration.equals(ChampionsInstanceClientState.generation())) return;
        } else if (ChampionsInstanceClientState.mode() != com.dragonminez.champions.instance.ChampionsInstanceMode.GLOBAL
                && ChampionsInstanceClientState.mode() != com.dragonminez.champions.instance.ChampionsInstanceMode.SHARED_VISUAL) return;
        // A repeat of the same session keeps its original timing. A new session replaces the old
        // one and retires it.
        ExplosionEffect previous = EXPLOSIONS.get(packet.generation());
        if (previous != null) {
            if (previous.packet().session().equals(packet.session())) return;
            RETIRED_SESSIONS.add(previous.packet().session());
            while (RETIRED_SESSIONS.size() > 128) RETIRED_SESSIONS.remove(RETIRED_SESSIONS.iterator().next());
        }
        long localStart = Minecraft.m_91087_().f_91073_ == null ? 0L
                : Minecraft.m_91087_().f_91073_.m_46467_() - packet.ageTicks();
        // Backdated by ageTicks so a late arrival resumes mid-effect. Example: clock 1000 and
        // ageTicks 10 give ageStart 990.
        EXPLOSIONS.put(packet.generation(), new ExplosionEffect(packet, localStart, explosionClock() - packet.ageTicks()));
        // The charge cue plays only for packets at most 4 ticks old whose kind is landable.
        if (packet.ageTicks() <= 4 && packet.kind().landable()) {
            playExplosionCue(packet, MainSounds.KI_EXPLOSION_CHARGE.get(), 0.22F, 0.65F);
        }
    }

    /**
     * With no level, effects are returned without ageing, sounds or expiry.
     */
    public static synchronized List<ExplosionEffect> explosions() {
        long now = Minecraft.m_91087_().f_91073_ == null ? Long.MIN_VALUE : explosionClock();
        if (now == Long.MIN_VALUE) return java.util.List.copyOf(EXPLOSIONS.values());
        for (ExplosionEffect effect : EXPLOSIONS.values()) {
            // Release delay is 15% of the duration in seconds, capped at 0.72 s, then converted to
            // ticks. Example: 40 ticks gives 6 ticks; 100 ticks gives 0.75 s, capped to 14.4
            // ticks.
            double releaseTicks = Math.min(0.72D, effect.packet().duration() / 20D * 0.15D) * 20D;
            long age = now - effect.ageStart();
            // Marked as played once the release point passes, even if the cue is skipped. The cue
            // sounds only for fresh packets seen within 6 ticks of release, so polling late skips
            // it.
            if (!effect.soundPlayed && age >= releaseTicks) {
                effect.soundPlayed = true;
                if (effect.packet().ageTicks() <= 4 && age < releaseTicks + 6D
                        && effect.packet().kind().landable()) {
                    playExplosionCue(effect.packet(), MainSounds.CHAMPIONS_ULTIMATE_EXPLOSION.get(), 0.85F, 0.72F);
                }
            }
        }
        EXPLOSIONS.entrySet().removeIf(entry -> {
            ExplosionEffect effect = entry.getValue();
            // Duration is compared in ticks against age on the same clock; expiry retires the
            // session.
            boolean expired = effect != null && now - effect.ageStart() >= effect.packet().duration();
            if (expired) retireSession(effect.packet().session());
            return expired;
        });
        return java.util.List.copyOf(EXPLOSIONS.values());
    }

    /**
     * Uses level time unless the COSMOS clock family runs in real time, in which case FightClock
     * is used. With no level the result is 0.
     */
    public static long explosionClock() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (!CutsceneClock.Family.COSMOS.realTime()) return level == null ? 0L : level.m_46467_();
        return FightClock.tick();
    }

    private static void playExplosionCue(CosmosExplosionS2C packet, SoundEvent sound, float gain, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        double distance = mc.f_91074_.m_20182_().m_82554_(new Vec3(packet.x(), packet.y(), packet.z()));
        // Loudness comes only from this formula because the sound is played non-positionally.
        // Example: gain 0.85, radius 4, distance 40 gives 0.85 × 20/40 = 0.425. Radius 0.5 at
        // distance 200 with gain 0.22 falls under 0.02 and is skipped.
        float volume = gain * (float) Math.min(1D, packet.radius() * 5D / Math.max(1D, distance));
        if (volume <= 0.02F) return;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_11660_(), SoundSource.AMBIENT,
                volume, pitch, SoundInstance.m_235150_(), false, 0,
                SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true));
    }

    /**
     * Caller holds the class lock. Trims to 1024 entries, oldest insertions first.
     */
    private static void retire(UUID generation) {
        if (generation == null) return;
        RETIRED_GENERATIONS.add(generation);
        retireExplosion(generation);
        while (RETIRED_GENERATIONS.size() > 1024) {
            RETIRED_GENERATIONS.remove(RETIRED_GENERATIONS.iterator().next());
        }
    }

    /**
     * Retiring the session too stops a re-sent packet from reviving the effect.
     */
    private static void retireExplosion(UUID generation) {
        if (generation == null) return;
        ExplosionEffect removed = EXPLOSIONS.remove(generation);
        if (removed != null) retireSession(removed.packet().session());
    }

    /**
     * Re-adding a known session does not refresh its place, so it is still trimmed by its first
     * insertion.
     */
    private static void retireSession(UUID session) {
        if (session == null) return;
        RETIRED_SESSIONS.add(session);
        while (RETIRED_SESSIONS.size() > 128) RETIRED_SESSIONS.remove(RETIRED_SESSIONS.iterator().next());
    }

}
