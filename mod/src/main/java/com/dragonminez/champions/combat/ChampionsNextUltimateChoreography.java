/*
 * Defines the Super Genki Dama ultimate as a 360-tick timeline of cues, scalar tracks and camera
 * vector tracks, and re-exports the Dragon Fist definition. It also provides per-family
 * presentation helpers. The light, impact-accent, camera-pulse and victim-tilt helpers first hand
 * off to the Wave 2, Wave 3 or Dragon Fist collaborators. Otherwise they fall back to Spirit Bomb
 * curves keyed to the same ticks as the authored cues: 28 charge, 198 contact, 234 boost, 278
 * climax and 332 recovery. Every timed curve goes through progress, which returns 0 for a
 * non-finite tick.
 */
package com.dragonminez.champions.combat;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Authored timelines and presentation curves for the Dragon Fist and Super Genki Dama ultimates. */
public final class ChampionsNextUltimateChoreography {
    public static final String DRAGON_ID = "ultimate_dragon_fist", SPIRIT_ID = "ultimate_super_genki_dama";
    public static final Vec3 SPIRIT_CAST = new Vec3(-12, 16, 0), SPIRIT_DEPARTURE = new Vec3(-1.25, 0, 0),
            SPIRIT_RELEASE = new Vec3(-12, 23.4, 0);
    /**
     * Used for both the TELEPORT cue and a CAMERA_CUT cue, so the cut lands on the teleport tick.
     */
    public static final int SPIRIT_TELEPORT = 16;
    public static final double SPIRIT_CHARGE_CLEARANCE = 0.85;
    public static final String DRAGON_MODEL="dragonminez:geo/entity/skills/sp_dragonfist.geo.json", DRAGON_TEXTURE="dragonminez:textures/entity/skills/sp_dragonfist.png", DRAGON_ANIMATION="dragonminez:animations/entity/skills/sp_dragonfist.animation.json";
    /**
     * Reuses the definition held by ChampionsDragonFistRework, so both names refer to the same
     * object.
     */
    public static final ChampionsUltimateDefinition DRAGON = ChampionsDragonFistRework.DEFINITION;
    /**
     * Built once during class initialization; the String and int constants it reads are
     * compile-time constants, so their declaration order does not matter.
     */
    public static final ChampionsUltimateDefinition SPIRIT = spirit();

    private ChampionsNextUltimateChoreography() {}
    private static ChampionsUltimateDefinition spirit() {
        // Cues are not listed in tick order. Tick 198 carries CONTACT plus a camera cut, and tick
        // 234 carries BOOST, a camera cut and the aura sound. In every scalar track the last key
        // falls at or before 360, and the two camera tracks hold their final key from 332 to 360.
        return new ChampionsUltimateDefinition(SPIRIT_ID, new ChampionsUltimateTimeline(360, List.of(
                cue(28, ChampionsUltimateTimeline.Kind.CHARGE), cue(150, ChampionsUltimateTimeline.Kind.RELEASE),
                cue(198, ChampionsUltimateTimeline.Kind.CONTACT), new ChampionsUltimateTimeline.Cue(SPIRIT_TELEPORT, ChampionsUltimateTimeline.Kind.TELEPORT, 0),
                        cue(SPIRIT_TELEPORT, ChampionsUltimateTimeline.Kind.CAMERA_CUT), cue(234, ChampionsUltimateTimeline.Kind.BOOST),
                cue(278, ChampionsUltimateTimeline.Kind.CLIMAX), cue(332, ChampionsUltimateTimeline.Kind.RECOVERY),
                cue(198, ChampionsUltimateTimeline.Kind.CAMERA_CUT), cue(234, ChampionsUltimateTimeline.Kind.CAMERA_CUT),
                cue(254, ChampionsUltimateTimeline.Kind.CAMERA_CUT), cue(168, ChampionsUltimateTimeline.Kind.CAMERA_CUT),
                cue(278, ChampionsUltimateTimeline.Kind.CAMERA_CUT), cue(28, ChampionsUltimateTimeline.Kind.CAMERA_CUT),
                cue(60, ChampionsUltimateTimeline.Kind.CAMERA_CUT), cue(96, ChampionsUltimateTimeline.Kind.CAMERA_CUT),
                cue(128, ChampionsUltimateTimeline.Kind.CAMERA_CUT), sound(150, "ki_spiritbomb_fire"),
                sound(254, "ki_spiritbomb_fire"), sound(234, "aura_start"), sound(273, "ki_explosion_impact")),
                Map.of(
                "fov", scalar(0,.95,96,1.05,150,1.08,198,.95,234,.85,254,.92,278,1.08,360,1), "energy", scalar(0,0,28,.1,96,.8,150,1,198,.8,234,.85,254,1.2,278,1.5,332,0),
                "light.intensity", scalar(0,0,28,.1,96,.65,150,.85,198,.7,254,1,278,1.35,300,.5,332,0),
                "aura.boost", scalar(0,0,234,0,254,1,278,1,332,0), "sphere.radius", scalar(0,.12,28,.12,60,1.1,96,2.7,128,4.25,146,4.8,234,4.8,254,6.8,278,9.6,300,10.2,332,0)),
                Map.of("camera.position", vector(
                        0,0,8.9,3,28,-.5,8.8,2.5,60,-5,8,5,96,-8,8.5,10,128,-9,10,11,150,-8,12,10,
                        197,1,6,8,198,3,2,5,233,2,2.6,4.5,234,-.8,9.3,1.8,253,-1.3,9.5,1.4,254,-5,10,4,
                        277,-6,7,8,278,-8,5,13,300,-10,6,15,332,-6,9,6,360,-6,9,6), "camera.focus", vector(
                        0,-3,9.4,0,28,-3,9.5,0,60,-3,11,0,96,-3,12,0,128,-3,12,0,150,-2,10,0,198,0,2.5,0,
                        233,0,2.5,0,234,-3,9.4,0,253,-3,9.4,0,254,-3,9.2,0,278,0,2,0,300,0,2,0,332,-3,9,0,360,-3,9,0))),
                "ult.super_genki_dama", "ult.super_genki_dama_reaction", 18, new ChampionsUltimateDefinition.SpiritBombVisuals(.12, 10.2, .02, .04));
    }

    /**
     * Normalizes the tick against the from..to span and shapes it with smootherstep. For example,
     * tick 34 on the span 28..40 passes 0.5 to smootherstep.
     */
    public static double progress(double tick, double from, double to) { if (!Double.isFinite(tick)) return 0; return ChampionsCinematicTimeline.smootherstep((tick - from) / (to - from)); }
    public static double lightPower(ChampionsUltimateDefinition.Family f, double tick) {
        if (!Double.isFinite(tick) || f==ChampionsUltimateDefinition.Family.BEAM) return 0;
        // The Wave 3 check runs before the Wave 2 check here, but impactAccent tests them in the
        // opposite order.
        if (ChampionsWave3UltimateChoreography.isWave3(f)) return ChampionsWave3UltimateChoreography.lightPower(f, tick);
        if (ChampionsWave2UltimateChoreography.isWave2(f)) {
            ChampionsUltimateDefinition authored = switch (f) {case BIG_BANG -> ChampionsWave2UltimateChoreography.BIG_BANG;case INFINITY_FLASHER -> ChampionsWave2UltimateChoreography.INFINITY;case BURST_RUSH -> ChampionsWave2UltimateChoreography.BURST;default -> null;};
            if (authored == null) return 0;
            // Samples the authored light.intensity track with a default of 0, and clamps the
            // result to 0..1.
            double envelope = Math.max(0, Math.min(1, authored.timeline().sample("light.intensity", tick, 0)));
            // Big Bang uses a fixed climax of tick 138 rather than the presentation climax.
            double climax = f == ChampionsUltimateDefinition.Family.BIG_BANG ? 138.0 : ChampionsWave2Presentation.climax(f);
            // Adds a Gaussian bump of height .18 and width 9 ticks around the climax, capped at 1.
            // For example, an envelope of .9 at the climax tick gives min(1, 1.08) = 1.
            return Math.min(1, envelope + .18 * Math.exp(-Math.pow((tick - climax) / 9, 2)));
        }
        if (f==ChampionsUltimateDefinition.Family.DRAGON_RUSH) return ChampionsDragonFistRework.lightPower(tick);
        double start=28, impact=278, end=332;
        // Ramps in over ticks 28 to 40 and fades out over ticks 290 to 332.
        double envelope = progress(tick, start, start + 12) * (1 - progress(tick, impact + 12, end));
        // The two sines add at most ±.12, so the breath value stays within .60 to .84.
        double breath = .72 + .08 * Math.sin(tick * .31) + .04 * Math.sin(tick * .73 + .7);
        // Short flash peaking at .18 on tick 278; by tick 281 it has dropped to .18·e⁻¹, about
        // .066.
        double flash = .18 * Math.exp(-Math.pow((tick - impact) / 3.0, 2));
        return Math.max(0, Math.min(1, envelope * (breath + flash)));
    }
    /**
     * Mixes the high bits with the low bits rotated left 23 places, so the same session UUID
     * always yields the same seed.
     */
    public static long seed(UUID session) { return session.getMostSignificantBits() ^ Long.rotateLeft(session.getLeastSignificantBits(), 23); }
    public static boolean impactAccent(ChampionsUltimateDefinition.Family f,double tick){
        if(!Double.isFinite(tick)) return false;
        if(ChampionsWave2UltimateChoreography.isWave2(f)) return ChampionsWave2UltimateChoreography.impactPulse(f,tick)>.08;
        if(ChampionsWave3UltimateChoreography.isWave3(f)) return ChampionsWave3UltimateChoreography.impactPulse(f,tick)>.08;
        if(f==ChampionsUltimateDefinition.Family.DRAGON_RUSH) return ChampionsDragonFistRework.impactPulse(tick)>.08;
        // Spirit Bomb accents last 0.6 tick at the boost and one tick at the climax; any family
        // not handled above gets no accent.
        if(f==ChampionsUltimateDefinition.Family.SPIRIT_BOMB) return(tick>=234&&tick<234.6)||(tick>=278&&tick<279);
        return false;
    }
    /**
     * Dragon Rush, Big Bang and Supernova use the right socket alone; every other family uses
     * left.m_165921_(right, .5).
     */
    public static Vec3 energySocket(ChampionsUltimateDefinition.Family f,Vec3 left,Vec3 right){return f==ChampionsUltimateDefinition.Family.DRAGON_RUSH?right:f==ChampionsUltimateDefinition.Family.BIG_BANG?right:f==ChampionsUltimateDefinition.Family.SUPERNOVA?right:left.m_165921_(right,.5);}
    public static double cameraPulse(ChampionsUltimateDefinition.Family f,double tick){if(!Double.isFinite(tick))return 0;
        if(ChampionsWave2UltimateChoreography.isWave2(f))return ChampionsWave2UltimateChoreography.impactPulse(f,tick);
        if(ChampionsWave3UltimateChoreography.isWave3(f))return ChampionsWave3UltimateChoreography.impactPulse(f,tick);if(f==ChampionsUltimateDefinition.Family.DRAGON_RUSH)return ChampionsDragonFistRework.impactPulse(tick);if(f!=ChampionsUltimateDefinition.Family.SPIRIT_BOMB)return 0;
        // Takes the strongest of four overlapping pulses: contact 198 (.32), boost 234 (.32), tick
        // 254 (.48) and climax 278 (1).
        return Math.max(pulse(tick,198,6,.32),Math.max(pulse(tick,234,12,.32),Math.max(pulse(tick,254,16,.48),pulse(tick,278,16,1))));
    }

    /**
     * Rises over the first 0.6 tick after start, then decays until start+duration. For example,
     * pulse(tick, 278, 16, 1) peaks near 278.6 and has decayed by 294.
     */
    private static double pulse(double tick,double start,double duration,double strength){return strength*progress(tick,start,start+.6)*(1-progress(tick,start+.6,start+duration));}
    public static double victimTilt(ChampionsUltimateDefinition.Family f,double tick){
        // For rush families, each of the four contact ticks adds a negative tilt: −11 over 9 ticks
        // for the first three and −22 over 28 ticks for the last. Every Wave 2 family also adds up
        // to +6 of lean from 12 ticks after charge start until release, which fades over the 8
        // ticks after the climax.
        if(ChampionsWave2UltimateChoreography.isWave2(f)){double t=0;if(ChampionsWave2UltimateChoreography.isRush(f))for(int i=0;i<4;i++)t-=(i==3?22:11)*pulse(tick,ChampionsWave2UltimateChoreography.contactTick(f,i),i==3?28:9,1);double charge=progress(tick,ChampionsWave2Presentation.chargeStart(f)+12,ChampionsWave2Presentation.release(f));return t+6*charge*(1-progress(tick,ChampionsWave2Presentation.climax(f),ChampionsWave2Presentation.climax(f)+8));}
        // Reads the climax tick from the Wave 3 timeline's CLIMAX cue, leans up to +6 over the 16
        // ticks before it and releases over the 8 ticks after.
        if(ChampionsWave3UltimateChoreography.isWave3(f)){int climax=ChampionsWave3UltimateChoreography.definition(f).timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);return -14*ChampionsWave3UltimateChoreography.impactPulse(f,tick)+6*progress(tick,climax-16,climax)*(1-progress(tick,climax,climax+8));}
        if(f==ChampionsUltimateDefinition.Family.DRAGON_RUSH)return-14*ChampionsDragonFistRework.impactPulse(tick);
        // Spirit Bomb tilts to −12 around contact (ticks 190 to 202) and returns over ticks 278 to
        // 286; any other family gets 0.
        if(f==ChampionsUltimateDefinition.Family.SPIRIT_BOMB)return-12*progress(tick,190,202)*(1-progress(tick,278,286));return 0;}
    public static Vec3 spiritPosition(double tick, Vec3 release, Vec3 target) {
        // Until contact at 198, the position comes from m_165921_ on release and target with the
        // smoothed progress over ticks 156 to 198.
        if (tick <= 198) return release.m_165921_(target, progress(tick, 156, 198));
        // Held at the target through the boost and tick 254.
        if (tick <= 254) return target;
        // A NaN tick fails both comparisons above and reaches this branch, where progress returns
        // 0.
        Vec3 away = target.m_82546_(release).m_82541_();
        // The offset is scaled by 1.20 times progress from tick 254 to 278, so it stops growing at
        // the climax.
        return target.m_82549_(away.m_82490_(1.20 * progress(tick, 254, 278)));
    }
    /**
     * Grants the form only during the boost-to-recovery window, ticks 234 to 332, and only when
     * both flags are set and the form is not already active.
     */
    public static boolean temporarySuperSaiyan(boolean raceOrForm, boolean unlocked, boolean already, double tick) {
        return raceOrForm && unlocked && !already && tick >= 234 && tick < 332;
    }

    /**
     * Cues built here carry 0 as their third argument.
     */
    private static ChampionsUltimateTimeline.Cue cue(int tick, ChampionsUltimateTimeline.Kind kind) { return new ChampionsUltimateTimeline.Cue(tick, kind, 0); }
    /**
     * Prefixes the sound id with the "dragonminez:" namespace.
     */
    private static ChampionsUltimateTimeline.Cue sound(int tick, String id) { return new ChampionsUltimateTimeline.Cue(tick, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:" + id); }
    /**
     * Reads the arguments as tick/value pairs, each key eased SMOOTH, so scalar(0,0,28,.1) yields
     * keys (0, 0) and (28, .1). An odd count throws.
     */
    private static ChampionsUltimateTimeline.ScalarTrack scalar(double... p) { if (p.length%2!=0) throw new IllegalArgumentException("Expected tick/value pairs"); var k=new ChampionsUltimateTimeline.Key[p.length/2]; for(int i=0;i<k.length;i++)k[i]=new ChampionsUltimateTimeline.Key(p[i*2],p[i*2+1],ChampionsUltimateTimeline.Easing.SMOOTH); return new ChampionsUltimateTimeline.ScalarTrack(k); }
    /**
     * Reads the arguments in groups of four (tick, x, y, z), each key eased SMOOTH; a count that
     * is not a multiple of four throws.
     */
    private static ChampionsUltimateTimeline.VectorTrack vector(double... p) { if (p.length%4!=0) throw new IllegalArgumentException("Expected tick/x/y/z groups"); var k=new ChampionsUltimateTimeline.VectorKey[p.length/4]; for(int i=0;i<k.length;i++)k[i]=new ChampionsUltimateTimeline.VectorKey(p[i*4],new Vec3(p[i*4+1],p[i*4+2],p[i*4+3]),ChampionsUltimateTimeline.Easing.SMOOTH); return new ChampionsUltimateTimeline.VectorTrack(k); }
}
