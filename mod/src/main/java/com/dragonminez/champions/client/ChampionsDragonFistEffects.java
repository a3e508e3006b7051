/*
 * Draws and spawns the client visuals for the Dragon Fist ultimate. render() runs per frame: it
 * samples named channels of the definition's timeline, turns scene-local points into world points
 * through the scene anchor and axes, and queues orbs and a vertical sky beam as cinematic ki
 * attacks. It also adds a ground shockwave in two fixed time windows, plus dragon afterimages.
 * cue() reacts to single timeline cues by spawning ki explosion, splash ring, rock and dust
 * particles at points taken from ChampionsDragonFistRework.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsDragonFistRework;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.particles.KiExplosionSplashParticle;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class ChampionsDragonFistEffects {

    private ChampionsDragonFistEffects() {
    }

    /**
     * Orb colors; BORDER also tints the dragon afterimages.
     */
    static final int CORE = 0xFFF0B0;
    static final int BORDER = 0xFFB52E;
    static final int OUTLINE = 0xFF6A10;
    /**
     * A paler set, used only by the sky beam.
     */
    private static final int SKY_CORE = 0xFFF6D0;
    private static final int SKY_BORDER = 0xFFD060;
    private static final int SKY_OUTLINE = 0xFF9A20;

    static void render(RenderLevelStageEvent event, LivingEntity attacker,
                       ChampionsUltimateDefinition definition, float time,
                       Vec3 anchor, Vec3 axes, Vec3 cam) {
        var timeline = definition.timeline();

        // Each channel is drawn only above 0.01. The fist orb's intensity rises linearly up to a
        // glow of 0.14: a glow of 0.07 gives 0.5, and anything from 0.14 up gives 1.
        double fist = timeline.sample("fist.glow", time, 0);
        if (fist > 0.01D) {
            orb(event, ChampionsCinematicClientState.handSide(attacker, true, event.getPartialTick()),
                    cam, fist, (float) Math.min(1.0, fist / 0.14), time, 0.0F);
        }

        double impact = timeline.sample("impact.radius", time, 0);
        if (impact > 0.01D) {
            // The orb sits 1.1 above the victim's scripted position. Its intensity is 0.75 times
            // radius/1.3, capped at 1 before scaling, so a radius of 0.65 gives 0.375 and 1.3 or
            // more gives 0.75.
            orb(event, world(anchor, axes, ChampionsDragonFistRework.victim(time).m_82520_(0, 1.1, 0)), cam,
                    impact, (float) (0.75 * Math.min(1.0, impact / 1.3)), time, 4.0F);
        }

        double explosion = timeline.sample("explosion.radius", time, 0);
        if (explosion > 0.01D) {
            // Alpha starts at 0.62 and is lowered by pr(time, 170, 178).
            orb(event, world(anchor, axes, ChampionsDragonFistRework.impact()), cam, explosion,
                    (float) (0.62 * (1.0 - ChampionsDragonFistRework.pr(time, 170.0, 178.0))), time, 4.0F);
        }

        double sky = timeline.sample("sky.light", time, 0);
        if (sky > 0.01D) {
            // Only the x component of B is used; local y and z are 0.
            skyColumn(event, world(anchor, axes, new Vec3(ChampionsDragonFistRework.B.f_82479_, 0.0, 0.0)),
                    cam, (float) sky, time);
        }

        // Two shockwave windows, [24, 34) and [84, 92), each pick a start, an end and a beat after
        // which the radius stops growing.
        boolean drop = time >= 24.0F && time < 34.0F;
        boolean finalDrop = time >= 84.0F && time < 92.0F;
        if (drop || finalDrop) {
            double shockwaveTime = drop ? 24.0 : 84.0;
            double shockwaveEnd = drop ? 34.0 : 92.0;
            double shockwaveBeat = drop ? 30.0 : 89.0;
            // Time is clamped to the beat, so at time 32 in the first window the radius sampled is
            // the one at 30, and it holds until the window closes.
            double shockwaveArena = timeline.sample("shockwave.radius", Math.min(time, shockwaveBeat), 0);
            float shockAlpha = (float) (1.0 - ChampionsDragonFistRework.pr(time,
                    shockwaveTime + 1.0, shockwaveEnd));
            // The first shock starts where the attacker is scripted to be at tick 24; the final
            // one starts at BASE.
            Vec3 origin = drop ? ChampionsDragonFistRework.attacker(24.0) : ChampionsDragonFistRework.BASE;
            ChampionsWave3Effects.groundShock(event, ChampionsWave3Effects.onGround(
                    world(anchor, axes, origin)), cam,
                    shockwaveArena, 0xFFD65A, shockAlpha);
        }

        // Afterimages are queued on every frame, outside the channel thresholds.
        ChampionsWave3Effects.dragonAfterimages(event, attacker, definition, time,
                anchor, axes, cam, BORDER);
    }

    private static Vec3 world(Vec3 anchor, Vec3 axes, Vec3 local) {
        return ChampionsUltimateDefinition.relative(anchor, axes, local);
    }

    private static void orb(RenderLevelStageEvent event, Vec3 point, Vec3 cam,
                             double radius, float intensity, float time, float layer) {
        // A radius or intensity this small queues nothing.
        if (radius <= 0.01 || intensity <= 0.005) {
            return;
        }
        var relative = point.m_82546_(cam);
        // The current pose matrix is copied, moved to the camera-relative point and scaled by
        // radius, so the unit sphere spans radius blocks. The lambda uses this matrix captured
        // now, not the pose it receives when drawn.
        var model = new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
                .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                .scale((float) radius);
        PlayerEffectQueue.addCinematicKiAttack(relative.m_82556_(),
                (pose, batched) -> ChampionsAuthoredUltimateRenderer.sphere(model, batched, time,
                        intensity, true, CORE, BORDER, OUTLINE, layer));
    }

    private static void skyColumn(RenderLevelStageEvent event, Vec3 center, Vec3 cam,
                                   float intensity, float time) {
        float radius = 1.1F;
        // The beam is 1.1 wide and 56 long along its local Z axis, which the rotation below turns
        // upward.
        float length = 56.0F;
        var relative = center.m_82546_(cam);
        // Rotate the beam's local Z axis to point straight up.
        var model = new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
                .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                .rotateX(-1.5707964F)
                .scale(radius, radius, length);
        // For example, a sky intensity of 1.0 gives alpha 0.55.
        float alpha = 0.55F * intensity;
        PlayerEffectQueue.addCinematicKiAttack(relative.m_82556_(),
                (pose, batched) -> ChampionsAuthoredUltimateRenderer.beam(model, batched, time,
                        alpha, SKY_CORE, SKY_BORDER, SKY_OUTLINE, radius, length, true, 0.0F));
    }

    static void cue(Minecraft minecraft, ChampionsUltimateTimeline.Cue cue) {
        // Anchor and axes are read when the cue fires, while attacker and victim positions are
        // sampled at the cue's own tick.
        Vec3 anchor = ChampionsCinematicClientState.sceneAnchor();
        Vec3 axes = ChampionsCinematicClientState.sceneAxis();
        switch (cue.kind()) {
            case CHARGE -> {
                // Rings are lifted 0.05 above the point. CHARGE uses a wide 2.6 ring with 16 dust,
                // BOOST a 0.7 ring with 8.
                ring(minecraft, world(anchor, axes,
                        ChampionsDragonFistRework.attacker(cue.tick())).m_82520_(0, 0.05, 0), 2.6F);
                dust(minecraft, world(anchor, axes, ChampionsDragonFistRework.attacker(cue.tick())), 16);
            }
            case BOOST -> {
                ring(minecraft, world(anchor, axes,
                        ChampionsDragonFistRework.attacker(cue.tick())).m_82520_(0, 0.05, 0), 0.7F);
                dust(minecraft, world(anchor, axes, ChampionsDragonFistRework.attacker(cue.tick())), 8);
            }
            case RELEASE -> {
                ring(minecraft, world(anchor, axes, ChampionsDragonFistRework.BASE).m_82520_(0, 0.05, 0), 2.2F);
                dust(minecraft, world(anchor, axes, ChampionsDragonFistRework.BASE), 18);
            }
            case MANIFEST -> {
                var subject = ChampionsCinematicClientState.attackerEntity();
                // Nothing is spawned when there is no attacker entity.
                if (subject != null) {
                    burst(minecraft, ChampionsCinematicClientState.handSide(subject, true, 0), 0.9F);
                }
            }
            case CONTACT -> {
                // The point depends on the cue index: index 0 is 1.55 above the victim, index 2 is
                // pushed 0.45 along DIR_VOO and 1.1 up, and any other index is 1.1 up.
                Vec3 effect = switch (cue.index()) {
                    case 0 -> ChampionsDragonFistRework.victim(cue.tick()).m_82520_(0, 1.55, 0);
                    case 2 -> ChampionsDragonFistRework.victim(cue.tick())
                            .m_82549_(ChampionsDragonFistRework.DIR_VOO.m_82490_(0.45)).m_82520_(0, 1.1, 0);
                    default -> ChampionsDragonFistRework.victim(cue.tick()).m_82520_(0, 1.1, 0);
                };
                effect = world(anchor, axes, effect);
                // The burst scale is 1.35 for index 1, 0.8 for index 0 and 1.0 otherwise.
                burst(minecraft, effect, cue.index() == 1 ? 1.35F : cue.index() == 0 ? 0.8F : 1.0F);
                if (cue.index() == 1) {
                    // Index 1 adds three orange bursts 120 degrees apart, offset by 0.35 rad and
                    // 0.42 from the point, at heights -0.24, 0 and +0.24, with scales 0.72, 0.88
                    // and 1.04.
                    for (int i = 0; i < 3; i++) {
                        double a = Math.PI * 2.0 * i / 3.0 + 0.35;
                        var orange = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION.get(),
                                effect.f_82479_ + Math.cos(a) * 0.42, effect.f_82480_ + (i - 1) * 0.24,
                                effect.f_82481_ + Math.sin(a) * 0.42,
                                0.72 + i * 0.16, 0, 0);
                        // Spawning can return null, and then no tint is set.
                        if (orange != null) {
                            orange.m_107253_(1.0F, 0.72F, 0.16F);
                        }
                    }
                }
                // Sets both fields to 6 only when the victim is a LivingEntity.
                if (ChampionsCinematicClientState.victimEntity() instanceof LivingEntity living) {
                    living.f_20917_ = 6;
                    living.f_20916_ = 6;
                }
            }
            case CLIMAX -> {
                // CLIMAX uses a large 3.2 burst and a 2.6 ring at impact().
                Vec3 asset = world(anchor, axes, ChampionsDragonFistRework.impact());
                burst(minecraft, asset, 3.2F);
                ring(minecraft, asset, 2.6F);
            }
            case IMPACT -> {
                // IMPACT scatters 24 dust at C, with a small burst 0.3 above it.
                Vec3 ground = world(anchor, axes, ChampionsDragonFistRework.C);
                dust(minecraft, ground, 24);
                burst(minecraft, ground.m_82520_(0, 0.30, 0), 0.60F);
            }
            default -> {
            }
        }
    }

    private static void burst(Minecraft minecraft, Vec3 point, float scale) {
        // The scale is passed in the first of the three trailing arguments; the tint is skipped on
        // a null result.
        var particle = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION.get(),
                point.f_82479_, point.f_82480_, point.f_82481_, scale, 0, 0);
        if (particle != null) {
            particle.m_107253_(1.0F, 0.80F, 0.25F);
        }
    }

    private static void ring(Minecraft minecraft, Vec3 point, float scale) {
        var particle = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION_SPLASH.get(),
                point.f_82479_, point.f_82480_, point.f_82481_, 0, 0, 0);
        // Scale and color are set only when the spawned particle is a splash particle.
        if (particle instanceof KiExplosionSplashParticle splash) {
            splash.setSplashScale(scale);
            splash.setSplashColor(1.0F, 0.75F, 0.20F);
        }
    }

    private static void dust(Minecraft minecraft, Vec3 center, int count) {
        // Without a level nothing is spawned.
        if (minecraft.f_91073_ == null) {
            return;
        }
        var random = minecraft.f_91073_.f_46441_;
        for (int i = 0; i < count; i++) {
            // Angles are spread evenly with up to 0.3 rad of jitter. Horizontal speed is 0.12 to
            // 0.30, and upward speed is 0.08 to 0.20.
            double angle = Math.PI * 2.0 * i / count + random.m_188500_() * 0.3;
            double speed = 0.12 + random.m_188500_() * 0.18;
            // Every third particle is ROCK, so a count of 16 gives 6 rocks and 10 dust. A count of
            // 0 spawns nothing.
            minecraft.f_91073_.m_7106_(i % 3 == 0 ? MainParticles.ROCK.get() : MainParticles.DUST.get(),
                    center.f_82479_, center.f_82480_ + 0.1, center.f_82481_, Math.cos(angle) * speed,
                    0.08 + random.m_188500_() * 0.12, Math.sin(angle) * speed);
        }
    }
}
