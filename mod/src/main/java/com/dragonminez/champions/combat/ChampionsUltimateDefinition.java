/*
 * Defines an ultimate technique as validated, immutable data: an id, a cue timeline, two animation
 * names, a range and one visual profile whose family drives all later behaviour. The canonical
 * constructor rejects malformed ids, ranges, lifecycle orders and teleport cues, so every other
 * method can assume an ordered, well-formed timeline. Runtime callers then ask it for
 * time-dependent values such as charge progress, beam radius, the active camera cut and a camera
 * frame. Camera frames are built in a victim-centred space and turned into world positions with
 * relative, which local inverts.
 */
package com.dragonminez.champions.combat;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * The profile is the only source of the family, so damage kind, camera routing and pacing all
 * follow from which visual record was supplied.
 */
public record ChampionsUltimateDefinition(String id, ChampionsUltimateTimeline timeline,
                                          String attackerAnimation, String victimAnimation,
                                          double maxRange, VisualProfile profile) {
    /**
     * Families are grouped elsewhere by isDivina and by the Wave2 and Wave3 choreography checks;
     * those groups choose the camera branch.
     */
    public enum Family { BEAM, DRAGON_RUSH, SPIRIT_BOMB, BIG_BANG, INFINITY_FLASHER, BURST_RUSH, SUPERNOVA, METEOR_COMBO, WOLF_FANG, HELLZONE_GRENADE, POINT_BLANK_KAMEHAMEHA, INSTANT_RUSH, CONTRA, ATRASO, CAMPO, CAPTURA }
    public enum DamageKind { KI, STRIKE, HYBRID }
    /**
     * The sealed permits list names every profile kind, and each profile reports the family it
     * belongs to.
     */
    public sealed interface VisualProfile permits BeamVisuals,DragonVisuals,SpiritBombVisuals,OrbVisuals,RushVisuals,Wave3Visuals,DivinaVisuals { Family family(); }
    /** The divine families: counter, delay, field and capture scenes. */
    public static boolean isDivina(Family family) { return family == Family.CONTRA || family == Family.ATRASO || family == Family.CAMPO || family == Family.CAPTURA; }
    /**
     * The cast to VisualProfile routes this call to the canonical constructor so its validation
     * runs; passing the BeamVisuals type unchanged would select this same constructor again.
     */
    public ChampionsUltimateDefinition(String id, ChampionsUltimateTimeline timeline, String attackerAnimation, String victimAnimation, double maxRange, BeamVisuals visuals) { this(id, timeline, attackerAnimation, victimAnimation, maxRange, (VisualProfile) visuals); }
    /**
     * The null check on id comes first so matches is never called on null; the pattern plus the
     * length cap allows 1 to 64 characters of lowercase letters, digits and underscores. Non-beam
     * families must sample both camera tracks at tick 0, since their camera has no preset
     * fallback. Lifecycle ticks must be strictly increasing, for example 20, 60, 90, 120, which
     * keeps chargeProgress's divisor positive. Teleport cues may not come after release, may not
     * sit on release for beams, and need an index from 0 to 126.
     */
    public ChampionsUltimateDefinition { if (id==null||!id.matches("[a-z0-9_]+")||id.length()>64||!Double.isFinite(maxRange)||maxRange<1||maxRange>64) throw new IllegalArgumentException("Invalid ultimate definition"); java.util.Objects.requireNonNull(timeline); java.util.Objects.requireNonNull(profile); java.util.Objects.requireNonNull(attackerAnimation); java.util.Objects.requireNonNull(victimAnimation); if (profile.family()!=Family.BEAM && (timeline.sampleVector("camera.position",0,null)==null || timeline.sampleVector("camera.focus",0,null)==null)) throw new IllegalArgumentException("Non-beam ultimate requires authored camera tracks"); int c=timeline.at(ChampionsUltimateTimeline.Kind.CHARGE), r=timeline.at(ChampionsUltimateTimeline.Kind.RELEASE), max=timeline.at(ChampionsUltimateTimeline.Kind.CLIMAX), rec=timeline.at(ChampionsUltimateTimeline.Kind.RECOVERY); if (!(c<r&&r<max&&max<rec)) throw new IllegalArgumentException("Charge/release/climax/recovery must be ordered"); for (var kind:new ChampionsUltimateTimeline.Kind[]{ChampionsUltimateTimeline.Kind.CHARGE,ChampionsUltimateTimeline.Kind.RELEASE,ChampionsUltimateTimeline.Kind.CLIMAX,ChampionsUltimateTimeline.Kind.RECOVERY}) { if(timeline.cues().stream().filter(cue->cue.kind()==kind).count()!=1) throw new IllegalArgumentException("Lifecycle cues must be unique"); } if(timeline.cues().stream().filter(cue->cue.kind()==ChampionsUltimateTimeline.Kind.TELEPORT).anyMatch(cue->cue.tick()>r || profile.family()==Family.BEAM && cue.tick()==r || cue.index()<0||cue.index()>=127)) throw new IllegalArgumentException("Teleport must precede release and use index 0..126"); }
    public Family family(){return profile.family();}
    /**
     * WOLF_FANG gives STRIKE, INSTANT_RUSH gives HYBRID, and anything unlisted, including the
     * divine families, gives KI.
     */
    public DamageKind damageKind(){return switch(family()){case DRAGON_RUSH,WOLF_FANG->DamageKind.STRIKE; case BURST_RUSH,METEOR_COMBO,POINT_BLANK_KAMEHAMEHA,INSTANT_RUSH->DamageKind.HYBRID; default->DamageKind.KI;};} 
    /**
     * Typed accessors fail fast with IllegalStateException instead of returning null when the
     * profile is a different kind.
     */
    public BeamVisuals visuals(){if(profile instanceof BeamVisuals v)return v;throw new IllegalStateException("Ultimate "+id+" is not a beam");}
    public OrbVisuals orbVisuals(){if(profile instanceof OrbVisuals v)return v;throw new IllegalStateException("Ultimate "+id+" is not an orb profile");}
    public RushVisuals rushVisuals(){if(profile instanceof RushVisuals v)return v;throw new IllegalStateException("Ultimate "+id+" is not a rush profile");}
    /**
     * Linear position between the charge and release ticks, clamped to 0..1; with charge 20 and
     * release 60, t=40 gives 0.5 and t=80 gives 1.
     */
    public double chargeProgress(double t){int s=timeline.at(ChampionsUltimateTimeline.Kind.CHARGE); return Math.max(0,Math.min(1,(t-s)/((double)timeline.at(ChampionsUltimateTimeline.Kind.RELEASE)-s)));}
    /**
     * Calls visuals() for the default, so a non-beam definition throws here; the sampled track is
     * then clamped to 0.05..4.
     */
    public double beamRadius(double t){return Math.max(.05,Math.min(4,timeline.sample("beam.radius",t,visuals().beamRadius())));}
    /**
     * Wave 2 families use their shot table; otherwise authored CAMERA_CUT cues win over TELEPORT
     * cues. The reduce keeps the last qualifying cut in cue order but the first qualifying
     * teleport, and -1 means none yet: teleports at 5 and 15 with t=20 give 5.
     */
    public int cameraCutAt(double t){if(ChampionsWave2UltimateChoreography.isWave2(family()))return ChampionsWave2Presentation.shotStart(family(),t); boolean authored=timeline.cues().stream().anyMatch(c->c.kind()==ChampionsUltimateTimeline.Kind.CAMERA_CUT); return timeline.cues().stream().filter(c->c.tick()<=t&&(authored?c.kind()==ChampionsUltimateTimeline.Kind.CAMERA_CUT:c.kind()==ChampionsUltimateTimeline.Kind.TELEPORT)).mapToInt(ChampionsUltimateTimeline.Cue::tick).reduce(-1,(previous,tick)->authored?tick:previous<0?tick:previous);}
    /**
     * Rounds the paced runtime up to whole ticks; addExact throws ArithmeticException rather than
     * wrapping on overflow.
     */
    public long expiresAt(long start){return Math.addExact(start,(long)Math.ceil(ChampionsUltimatePacing.runtime(family(),timeline.duration())));}
    /** Beam ultimates remap their lifecycle onto the fixed preset camera path ticks. */
    public double choreographyTime(double t){if(family()!=Family.BEAM)return t;int[] source={0,timeline.at(ChampionsUltimateTimeline.Kind.CHARGE),timeline.at(ChampionsUltimateTimeline.Kind.RELEASE),timeline.at(ChampionsUltimateTimeline.Kind.CLIMAX),timeline.at(ChampionsUltimateTimeline.Kind.RECOVERY),timeline.duration()};int[] preset={0,40,153,260,274,298}; for(int i=1;i<source.length;i++) if(t<=source[i]&&source[i]>source[i-1])return preset[i-1]+(preset[i]-preset[i-1])*Math.max(0,(t-source[i-1])/((double)source[i]-source[i-1])); return preset[preset.length-1];}
    /**
     * Same as the full overload with no hand position.
     */
    public ChampionsCinematicCameraPath.Frame camera(double t,net.minecraft.world.phys.Vec3 attacker,net.minecraft.world.phys.Vec3 victim,net.minecraft.world.phys.Vec3 axis,double scale){return camera(t,attacker,victim,axis,scale,null);}
    /**
     * Non-beam families use authored frames. Wave 2, the id ultimate_super_genki_dama, Wave 3 and
     * DRAGON_RUSH keep the focus and push the camera away from it by max(1, scale): focus (0,1,0)
     * and position (0,1,4) at scale 2 give (0,1,8), while scale 0.5 leaves it unchanged. Other
     * non-beam families scale both points from the origin and throw if a track is missing. Beams
     * start from the preset path at the remapped choreography time and override position or focus
     * only where a track exists.
     */
    public ChampionsCinematicCameraPath.Frame camera(double t,net.minecraft.world.phys.Vec3 attacker,net.minecraft.world.phys.Vec3 victim,net.minecraft.world.phys.Vec3 axis,double scale,net.minecraft.world.phys.Vec3 hands){var p=timeline.sampleVector("camera.position",t,null);var f=timeline.sampleVector("camera.focus",t,null); if(family()!=Family.BEAM){if(ChampionsWave2UltimateChoreography.isWave2(family())){var frame=ChampionsWave2Presentation.camera(family(),t);var authoredPosition=frame.focus().m_82549_(frame.position().m_82546_(frame.focus()).m_82490_(Math.max(1.0,scale)));return new ChampionsCinematicCameraPath.Frame(relative(victim,axis,authoredPosition),relative(victim,axis,frame.focus()));} if(!ChampionsWave3UltimateChoreography.isWave3(family())&&family()!=Family.DRAGON_RUSH){if(id.equals("ultimate_super_genki_dama")){var frame=ChampionsUltimateDirection.camera(family(),t);var authoredPosition=frame.focus().m_82549_(frame.position().m_82546_(frame.focus()).m_82490_(Math.max(1.0,scale)));return new ChampionsCinematicCameraPath.Frame(relative(victim,axis,authoredPosition),relative(victim,axis,frame.focus()));} p=timeline.sampleCameraVector("camera.position",t);f=timeline.sampleCameraVector("camera.focus",t);if(p==null||f==null)throw new IllegalStateException("Non-beam ultimate requires authored camera tracks: "+id);return new ChampionsCinematicCameraPath.Frame(relative(victim,axis,p.m_82490_(scale)),relative(victim,axis,f.m_82490_(scale)));} var absPosition=timeline.sampleCameraVector("camera.position",t);var absFocus=timeline.sampleCameraVector("camera.focus",t);var authoredPosition=absFocus.m_82549_(absPosition.m_82546_(absFocus).m_82490_(Math.max(1.0,scale)));return new ChampionsCinematicCameraPath.Frame(relative(victim,axis,authoredPosition),relative(victim,axis,absFocus));} var fallback=ChampionsCinematicCameraPath.sample(choreographyTime(t),attacker,victim,axis,scale,hands); return new ChampionsCinematicCameraPath.Frame(p==null?fallback.position():relative(victim,axis,p.m_82490_(scale)),f==null?fallback.focus():relative(victim,axis,f.m_82490_(scale)));}
    /**
     * Drops the vertical part of f to get a flat heading, falling back to +X when it is near zero.
     * The result is (along heading, height, sideways): heading (0,0,1) with delta (2,3,5) gives
     * (5,3,-2).
     */
    public static net.minecraft.world.phys.Vec3 local(net.minecraft.world.phys.Vec3 o,net.minecraft.world.phys.Vec3 f,net.minecraft.world.phys.Vec3 d){var forward=new net.minecraft.world.phys.Vec3(f.f_82479_,0,f.f_82481_).m_82541_(); if(forward.m_82556_()<.001)forward=new net.minecraft.world.phys.Vec3(1,0,0); var delta=d.m_82546_(o); return new net.minecraft.world.phys.Vec3(delta.f_82479_*forward.f_82479_+delta.f_82481_*forward.f_82481_,delta.f_82480_,-delta.f_82479_*forward.f_82481_+delta.f_82481_*forward.f_82479_);}
    /**
     * Inverse of local for the same o and f: heading (0,0,1) with (5,3,-2) gives o plus (2,3,5).
     */
    public static net.minecraft.world.phys.Vec3 relative(net.minecraft.world.phys.Vec3 o,net.minecraft.world.phys.Vec3 f,net.minecraft.world.phys.Vec3 l){var forward=new net.minecraft.world.phys.Vec3(f.f_82479_,0,f.f_82481_).m_82541_(); if(forward.m_82556_()<.001)forward=new net.minecraft.world.phys.Vec3(1,0,0); return o.m_82549_(forward.m_82490_(l.f_82479_)).m_82520_(0,l.f_82480_,0).m_82520_(-forward.f_82481_*l.f_82481_,0,forward.f_82479_*l.f_82481_);}
    public record BeamVisuals(double chargeRadius, double maxChargeRadius, double beamRadius,
                              double coreRatio, net.minecraft.world.phys.Vec3 chargeOffset,
                              net.minecraft.world.phys.Vec3 fireOffset) implements VisualProfile {
        /**
         * Summing the four radii catches any NaN or infinity in one check; the charge orb is
         * capped at 0.65, the core ratio must be strictly inside 0..1, and each hand offset may be
         * at most 4 long.
         */
        public BeamVisuals { if (!Double.isFinite(chargeRadius+maxChargeRadius+beamRadius+coreRatio)||chargeRadius<=0||maxChargeRadius<chargeRadius||maxChargeRadius>.65||beamRadius<=0||beamRadius>4||coreRatio<=0||coreRatio>=1) throw new IllegalArgumentException("Invalid beam profile"); Objects.requireNonNull(chargeOffset); Objects.requireNonNull(fireOffset); if(!Double.isFinite(chargeOffset.m_82556_()+fireOffset.m_82556_())||chargeOffset.m_82553_()>4||fireOffset.m_82553_()>4) throw new IllegalArgumentException("Invalid hand socket offset"); }
        public Family family(){return Family.BEAM;}
        /**
         * Non-finite progress is treated as 0, and the min keeps the eased result from exceeding
         * maxChargeRadius.
         */
        public double orbRadius(double progress){if(!Double.isFinite(progress))progress=0; return Math.min(maxChargeRadius,chargeRadius+(maxChargeRadius-chargeRadius)*ChampionsCinematicTimeline.smootherstep(progress));}
        /**
         * Builds right, up (right crossed with look) and look axes from the view angles, then
         * places the chosen offset from mid-body. Offsets scale with height / 1.8 clamped to
         * 0.5..3, so height 3.6 doubles them and height 0.6 halves them.
         */
        public net.minecraft.world.phys.Vec3 socket(net.minecraft.world.phys.Vec3 feet,float yaw,float pitch,double height,boolean fire){var f=net.minecraft.world.phys.Vec3.m_82498_(pitch,yaw);var r=net.minecraft.world.phys.Vec3.m_82498_(0,yaw+90);var u=r.m_82537_(f).m_82541_();var o=fire?fireOffset:chargeOffset;var scale=Math.max(.5,Math.min(3,height/1.8));return feet.m_82520_(0,height*.5,0).m_82549_(r.m_82490_(o.f_82479_*scale)).m_82549_(u.m_82490_(o.f_82480_*scale)).m_82549_(f.m_82490_(o.f_82481_*scale));}
    }
    /**
     * Scale must lie in (0, 8] and reveal time in 1..80 ticks.
     */
    public record DragonVisuals(double scale, double revealTicks) implements VisualProfile { public DragonVisuals { if(!Double.isFinite(scale)||scale<=0||scale>8||!Double.isFinite(revealTicks)||revealTicks<1||revealTicks>80) throw new IllegalArgumentException("Invalid dragon profile"); } public Family family(){return Family.DRAGON_RUSH;} }
    /**
     * Boost deformation may not be below charge deformation and is capped at 0.04; radius eases
     * from min to max, treating non-finite progress as 0.
     */
    public record SpiritBombVisuals(double minRadius,double maxRadius,double chargeDeformation,double boostDeformation) implements VisualProfile { public SpiritBombVisuals { if(!Double.isFinite(minRadius+maxRadius+chargeDeformation+boostDeformation)||minRadius<=0||maxRadius<minRadius||maxRadius>16||chargeDeformation<0||boostDeformation<chargeDeformation||boostDeformation>.04)throw new IllegalArgumentException("Invalid spirit bomb profile"); } public Family family(){return Family.SPIRIT_BOMB;} public double radius(double p){return minRadius+(maxRadius-minRadius)*ChampionsCinematicTimeline.smootherstep(Double.isFinite(p)?p:0);} }
    /**
     * Always reports BIG_BANG; the colours are not range-checked.
     */
    public record OrbVisuals(double minRadius,double maxRadius,int coreColor,int borderColor,int outlineColor) implements VisualProfile { public OrbVisuals { if(!Double.isFinite(minRadius+maxRadius)||minRadius<=0||maxRadius<minRadius||maxRadius>8)throw new IllegalArgumentException("Invalid orb profile"); } public Family family(){return Family.BIG_BANG;} public double radius(double p){return minRadius+(maxRadius-minRadius)*ChampionsCinematicTimeline.smootherstep(Double.isFinite(p)?p:0);} }
    /** A divine scene's look: its technique id, three colours plus an accent, and a size up to 8. */
    public record DivinaVisuals(Family family,String id,int coreColor,int borderColor,int outlineColor,int accentColor,double size) implements VisualProfile { public DivinaVisuals { if(!isDivina(family))throw new IllegalArgumentException("Divine profile requires a divine family"); if(!Double.isFinite(size)||size<=0||size>8)throw new IllegalArgumentException("Invalid divine profile"); } }
    /**
     * Only families accepted by the Wave 3 choreography check are allowed, with a size in (0, 8].
     */
    public record Wave3Visuals(Family family,int coreColor,int borderColor,int outlineColor,double size) implements VisualProfile { public Wave3Visuals { if(!ChampionsWave3UltimateChoreography.isWave3(family))throw new IllegalArgumentException("Wave 3 profile requires a wave 3 family"); if(!Double.isFinite(size)||size<=0||size>8)throw new IllegalArgumentException("Invalid wave 3 profile"); } }
    /**
     * Carries its family explicitly; the convenience constructor infers it from the core colour.
     */
    public record RushVisuals(Family family,int coreColor,int borderColor,int outlineColor,double beamRadius,double beamLength) implements VisualProfile {
        /** Infers the family from the core color: 0xFFF0A0 marks Infinity Flasher, anything else Burst Rush. */
        public RushVisuals(int coreColor,int borderColor,int outlineColor,double beamRadius,double beamLength){this(coreColor==0xFFF0A0?Family.INFINITY_FLASHER:Family.BURST_RUSH,coreColor,borderColor,outlineColor,beamRadius,beamLength);}
        /**
         * Beam radius is limited to (0, 4] and beam length to (0, 64], matching the definition's
         * maximum range.
         */
        public RushVisuals { if(family!=Family.INFINITY_FLASHER&&family!=Family.BURST_RUSH)throw new IllegalArgumentException("Rush profile must be Infinity Flasher or Burst Rush"); if(!Double.isFinite(beamRadius+beamLength)||beamRadius<=0||beamRadius>4||beamLength<=0||beamLength>64)throw new IllegalArgumentException("Invalid rush profile"); }
    }
}
