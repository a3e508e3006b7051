/*
 * Holds the scripted timing of an ultimate: a tick-sorted list of cues plus named scalar and
 * vector curves that can be sampled at fractional ticks. The constructor validates and sorts the
 * cues once. Callers can then look up the first tick of a cue kind, sample a curve by name with a
 * fallback, or feed cues in order through a Cursor that fires each one as time moves forward.
 * Camera vectors differ from other vectors: a CAMERA_CUT cue that lands on a key tick freezes the
 * shot instead of blending toward it.
 */
package com.dragonminez.champions.combat;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class ChampionsUltimateTimeline {
    public enum Kind { TELEPORT, CHARGE, RELEASE, CLIMAX, RECOVERY, SOUND, IMPACT, CAMERA_CUT, CONTACT, MANIFEST, BOOST }

    public record Cue(int tick, Kind kind, int index, String sound, float volume, float pitch) {
        public Cue(int tick, Kind kind, int index) { this(tick, kind, index, null); }
        public Cue(int tick, Kind kind, int index, String sound) { this(tick, kind, index, sound, 1, 1); }
        /**
         * Every cue, not only SOUND ones, must pass the volume and pitch range check; the shorter
         * constructors pass 1 and 1, which is in range. A SOUND cue also needs a non-null id of at
         * most 128 characters that the resource parse does not reject.
         */
        public Cue { if(tick < 0 || kind == null) throw new IllegalArgumentException("Invalid cue"); if(kind == Kind.SOUND && (sound == null || sound.length() > 128 || ResourceLocation.m_135820_(sound) == null)) throw new IllegalArgumentException("Sound cue requires a registered sound resource id"); if(!(volume > 0 && volume <= 2 && pitch >= .5f && pitch <= 2)) throw new IllegalArgumentException("Sound cue volume/pitch out of range"); }
    }
    /**
     * HOLD returns 0, so a segment that starts on a HOLD key keeps that key's value until the next
     * key is reached.
     */
    public enum Easing { HOLD, LINEAR, SMOOTH; double apply(double t){ return this == HOLD ? 0 : this == LINEAR ? t : ChampionsCinematicTimeline.smootherstep(t); } }
    public record Key(double tick, double value, Easing easing) { public Key { if(!Double.isFinite(tick) || tick < 0 || !Double.isFinite(value) || easing == null) throw new IllegalArgumentException("Invalid scalar key"); } }
    public static final class ScalarTrack {
        private final Key[] keys;
        /**
         * Ticks must rise strictly, so every segment has a positive length and the division in
         * sample never divides by zero.
         */
        public ScalarTrack(Key... keys) { if(keys.length == 0) throw new IllegalArgumentException("Empty track"); this.keys = keys.clone(); for(int i = 1; i < keys.length; i++) if(keys[i].tick <= keys[i-1].tick) throw new IllegalArgumentException("Unordered keys"); }
        public double sample(double time) {
            if(!Double.isFinite(time)) return keys[0].value;
            if(time <= keys[0].tick) return keys[0].value;
            // The earlier key's easing shapes each segment. For keys (0, 0, LINEAR) and (10, 4,
            // HOLD), time 5 gives t = 0.5 and a value of 2; from tick 10 on, the last value 4 is
            // held.
            for(int i=1;i<keys.length;i++) if(time < keys[i].tick) { Key a=keys[i-1],b=keys[i]; double t=a.easing.apply((time-a.tick)/(b.tick-a.tick)); return a.value+(b.value-a.value)*t; }
            return keys[keys.length-1].value;
        }
    }
    public static final class Cursor {
        private int next, last = -1;
        /**
         * Fires each cue whose tick is at or before time, once and in sorted order. A time earlier
         * than the last accepted one is ignored, and next never rewinds, so replaying needs a new
         * Cursor. With cues at 0, 5, 5 and 10, advancing to 5 fires three cues and then advancing
         * to 7 fires none.
         */
        public void advance(ChampionsUltimateTimeline timeline, int time, Consumer<Cue> action) { if(time < last) return; last=time; while(next < timeline.cues.size() && timeline.cues.get(next).tick <= time) action.accept(timeline.cues.get(next++)); }
    }
    /**
     * The sum is non-finite when any component is infinite or NaN; building a throwaway Key reuses
     * its tick and easing checks.
     */
    public record VectorKey(double tick, Vec3 value, Easing easing) { public VectorKey { Objects.requireNonNull(value); if(!Double.isFinite(value.f_82479_+value.f_82480_+value.f_82481_)) throw new IllegalArgumentException("Invalid vector"); new Key(tick, value.f_82479_, easing); } }
    public static final class VectorTrack {
        private final ScalarTrack x, y, z; private final VectorKey[] keys;
        public VectorTrack(VectorKey... keys) { this.keys = keys.clone(); x = component(keys,0); y = component(keys,1); z = component(keys,2); }
        private static ScalarTrack component(VectorKey[] keys, int axis) { return new ScalarTrack(Arrays.stream(keys).map(k -> new Key(k.tick, axis == 0 ? k.value.f_82479_ : axis == 1 ? k.value.f_82480_ : k.value.f_82481_, k.easing)).toArray(Key[]::new)); }
        public Vec3 sample(double time) { return new Vec3(x.sample(time), y.sample(time), z.sample(time)); }
        // A camera cut at the next key holds the current shot instead of interpolating towards it.
        private Vec3 sampleShot(double time, List<Cue> source) {
            for(int i = 1; i < keys.length; i++) if(time >= keys[i - 1].tick && time < keys[i].tick) {
                double destination = keys[i].tick;
                // Cue ticks are ints, so a cut matches only a key whose tick is exactly that whole
                // number. Times before the first key, or at or after the last, fall through to
                // ordinary sampling.
                return source.stream().anyMatch(cue -> cue.kind == Kind.CAMERA_CUT && cue.tick == destination) ? keys[i - 1].value : sample(time);
            }
            return sample(time);
        }
    }

    private final int duration; private final List<Cue> cues; private final Map<String, ScalarTrack> tracks; private final Map<String, VectorTrack> vectors;
    public ChampionsUltimateTimeline(int duration, List<Cue> cues, Map<String, ScalarTrack> tracks) { this(duration, cues, tracks, Map.of()); }
    public ChampionsUltimateTimeline(int duration, List<Cue> cues, Map<String, ScalarTrack> tracks, Map<String, VectorTrack> vectors) {
        // Stream sorting is stable, so cues that share a tick keep their given order, and the
        // Cursor fires them in that order.
        if(duration < 1 || duration > 2400) throw new IllegalArgumentException("Invalid duration"); this.duration = duration; this.cues = cues.stream().sorted(Comparator.comparingInt(Cue::tick)).toList();
        // Map.copyOf snapshots both maps and rejects null keys or values.
        if(this.cues.stream().anyMatch(c -> c.tick >= duration)) throw new IllegalArgumentException("Cue past end"); this.tracks = Map.copyOf(tracks); this.vectors = Map.copyOf(vectors);
    }
    public int duration(){ return duration; } public List<Cue> cues(){ return cues; } public int at(Kind kind){ return cues.stream().filter(c -> c.kind == kind).findFirst().orElseThrow(() -> new IllegalArgumentException("Missing cue " + kind)).tick; }
    public double sample(String track, double time, double fallback){ ScalarTrack curve = tracks.get(track); return curve == null ? fallback : curve.sample(time); }
    public Vec3 sampleVector(String track, double time, Vec3 fallback){ VectorTrack curve = vectors.get(track); return curve == null ? fallback : curve.sample(time); }
    public Vec3 sampleCameraVector(String track, double time){ VectorTrack curve = vectors.get(track); return curve == null ? null : curve.sampleShot(time, cues); }
}
