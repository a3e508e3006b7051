/*
 * Simulates and draws client-side ambient particles (embers, leaves, spores, ghosts) from a fixed
 * pool of 360 slots held in parallel static arrays, where slot i is in use while viva[i] is true.
 * Once per frame, at the AFTER_PARTICLES render stage, estagio measures elapsed time, lets gerar
 * add particles per type through nascer, advances and expires them in atualizar, then draws the
 * live ones in four texture batches placed relative to the camera. contagem holds the live count
 * per type and has to stay in step with viva; nascer raises it and atualizar lowers it, and limpar
 * resets the whole pool.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Partículas procedurais do ambiente (brasas, folhas, esporos, fantasmas). */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmbienteParticulas {

    private AmbienteParticulas() {}

    /**
     * Type codes, also used as indexes into the four per-type arrays TAXA, TETO, acumulado and
     * contagem.
     */
    static final int BRASA = 0, FOLHA = 1, ESPORO = 2, FANTASMA = 3;
    static final int MAX = 360;
    static final float[] x = new float[MAX], y = new float[MAX], z = new float[MAX];
    static final float[] vx = new float[MAX], vy = new float[MAX], vz = new float[MAX];
    static final float[] vida = new float[MAX], dura = new float[MAX], tam = new float[MAX];
    static final float[] giro = new float[MAX], fase = new float[MAX];
    static final int[] tipo = new int[MAX], var = new int[MAX];
    static final boolean[] viva = new boolean[MAX];
    /**
     * Spawn rate per second for each type at full intensity, before the reduced-mode and roof
     * factors in gerar.
     */
    static final float[] TAXA = {22f, 7f, 15f, 0.7f};
    /**
     * Upper limit on live particles of each type, scaled down in reduced mode.
     */
    static final int[] TETO = {120, 60, 90, 8};
    /**
     * Fractional spawns carried from frame to frame, so low rates still produce whole particles
     * over time.
     */
    static final float[] acumulado = new float[4];
    static final int[] contagem = new int[4];
    static final Random RND = new Random();
    /**
     * Zero means no previous frame, which makes the next dt zero.
     */
    private static long ultimoNs;

    /** Liga/desliga a geração de novas partículas. */
    public static volatile boolean auditGerar = true;

    /**
     * Zeroing ultimoNs makes the next frame's dt zero, so nothing spawns or moves based on a stale
     * timestamp.
     */
    static void limpar() {
        for (int i = 0; i < MAX; i++) viva[i] = false;
        for (int i = 0; i < 4; i++) {
            contagem[i] = 0;
            acumulado[i] = 0f;
        }
        ultimoNs = 0L;
    }

    /** Quantas partículas vivas agora. */
    public static int vivas() {
        // Scans the whole pool on each call; estagio uses it to skip drawing when nothing is live.
        int n = 0;
        for (int i = 0; i < MAX; i++) if (viva[i]) n++;
        return n;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Com shader pack ativo ou na passada de sombra: nada é gerado nem desenhado
        try {
            // Exceptions from the compat checks are swallowed, so a failing check falls through to
            // normal simulation and drawing.
            if (IrisCompat.isRenderingShadowPass() || IrisCompat.isShaderPackInUse()) return;
        } catch (RuntimeException | LinkageError ignored) {
        }
        long agora = System.nanoTime();
        // The first frame gets dt 0, and long gaps are capped, e.g. a 250 ms stall advances only
        // 0.1 s.
        float dt = ultimoNs == 0L ? 0f : Math.min(0.1f, (agora - ultimoNs) / 1e9f);
        ultimoNs = agora;
        AmbienteTema t = AmbienteCliente.tema();
        float k = AmbienteCliente.intensidade();
        Vec3 cam = e.getCamera().m_90583_();

        // While paused, dt 0 means gerar adds nothing and atualizar returns early, so particles
        // freeze in place but are still drawn.
        if (mc.m_91104_()) dt = 0f;
        if (t != null && k > 0.001f && auditGerar) {
            gerar(mc, t, k, cam, dt);
        }
        atualizar(dt);
        // Simulation has already run at this point; only drawing is skipped when the art is not
        // available.
        if (vivas() == 0 || !AmbienteArte.garantir()) return;

        AmbienteDraw.quadro();
        // Daylight factor from the cosine of the level's m_46490_ value at the partial tick; only
        // leaf brightness uses it.
        float dia = AmbienteDraw.suave(-0.12f, 0.32f,
                (float) Math.cos(mc.f_91073_.m_46490_(e.getPartialTick())));
        RenderSystem.enableDepthTest();
        // Sprites are depth-tested against the world but write no depth, so overlapping
        // translucent sprites don't hide each other; culling is off so sprites render regardless
        // of facing.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try (ScopedModelView sv = new ScopedModelView(new org.joml.Matrix4f())) {
        Matrix4f m = AmbienteDraw.vista;
        double tc = AmbienteCliente.tempoCeu();
        // 1) Brilhos (brasa/esporo)
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        for (int i = 0; i < MAX; i++) {
            if (!viva[i] || tipo[i] == FOLHA || tipo[i] == FANTASMA) continue;
            float a = alfa(i);
            // Subtracting the camera in double before casting keeps float positions small and
            // precise far from the world origin.
            float px = (float) (x[i] - cam.f_82479_), py = (float) (y[i] - cam.f_82480_), pz = (float) (z[i] - cam.f_82481_);
            if (tipo[i] == BRASA) {
                // cintila: brilho externo e núcleo brilhante menor
                float pisca = 0.65f + 0.35f * (float) Math.sin(tc * 11f + fase[i]);
                AmbienteDraw.sprite(m, px, py, pz, tam[i], tam[i], 0,
                        0, 0, 1, 1, 1.0f, 0.55f + 0.2f * pisca, 0.18f, a * pisca * k);
                AmbienteDraw.sprite(m, px, py, pz, tam[i] * 0.35f, tam[i] * 0.35f, 0,
                        0, 0, 1, 1, 1, 0.9f, 0.6f, a * k);
            } else {
                // var picks one of two red values, giving spores two tints.
                AmbienteDraw.sprite(m, px, py, pz, tam[i], tam[i], 0,
                        0, 0, 1, 1, var[i] == 0 ? 0.72f : 0.45f, 0.35f, 1.0f, a * 0.8f * k);
            }
        }

        AmbienteDraw.fim();
        // 1b) Fantasmas: halo pálido largo atrás
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        for (int i = 0; i < MAX; i++) {
            if (!viva[i] || tipo[i] != FANTASMA) continue;
            float px = (float) (x[i] - cam.f_82479_), py = (float) (y[i] - cam.f_82480_), pz = (float) (z[i] - cam.f_82481_);
            // Halo is 1.5 times the ghost size at 28% alpha and is drawn in an earlier batch than
            // the spirit texture.
            AmbienteDraw.sprite(m, px, py, pz, tam[i] * 1.5f, tam[i] * 1.5f, 0,
                    0, 0, 1, 1, 0.55f, 0.65f, 1.0f, alfa(i) * 0.28f * k);
        }
        AmbienteDraw.fim();
        // 2) O fantasma em si, com a textura de espírito
        AmbienteDraw.comecarTex(AmbienteArte.ESPIRITO, false);
        for (int i = 0; i < MAX; i++) {
            if (!viva[i] || tipo[i] != FANTASMA) continue;
            float px = (float) (x[i] - cam.f_82479_), py = (float) (y[i] - cam.f_82480_), pz = (float) (z[i] - cam.f_82481_);
            // Leve balanço na rotação do sprite
            float balanco = 0.14f * (float) Math.sin(vida[i] * 1.9f + fase[i]);
            // Ghost sprite is drawn taller than wide (0.5 by 0.625 of tam).
            AmbienteDraw.sprite(m, px, py, pz, tam[i] * 0.50f, tam[i] * 0.625f, balanco,
                    0, 0, 1, 1, 1.0f, 1.0f, 1.0f, alfa(i) * 0.70f * k);
        }
        AmbienteDraw.fim();

        // 3) Folhas
        AmbienteDraw.comecarTex(AmbienteArte.FOLHA, false);
        // Leaf brightness runs from 0.45 when dia is 0 to 1.0 when dia is 1.
        float luz = 0.45f + 0.55f * dia;
        for (int i = 0; i < MAX; i++) {
            if (!viva[i] || tipo[i] != FOLHA) continue;
            float px = (float) (x[i] - cam.f_82479_), py = (float) (y[i] - cam.f_82480_), pz = (float) (z[i] - cam.f_82481_);
            // The cosine fakes a leaf flipping over by narrowing its width; the 0.15 floor keeps
            // it visible edge-on.
            float vira = (float) Math.cos(fase[i] + vida[i] * 2.3f);
            // var selects the left or right half of the leaf texture.
            float u0 = var[i] * 0.5f;
            AmbienteDraw.sprite(m, px, py, pz,
                    tam[i] * Math.max(0.15f, Math.abs(vira)), tam[i], giro[i],
                    u0, 0, u0 + 0.5f, 1, luz, luz, luz, alfa(i) * k);
        }
        AmbienteDraw.fim();
        } catch (RuntimeException | LinkageError f) {
            // A failure while drawing is reported to AmbienteArte rather than propagated out of
            // the render event.
            AmbienteArte.falhou("particulas", f);
        } finally {
            // Runs on both the normal and the failure path, closing the batch and restoring cull,
            // depth writes and the blend cache.
            AmbienteDraw.fim();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            // Renderização de efeito não deve vazar estado para o vanilla (ver ChampionsBlend).
            com.dragonminez.champions.client.ChampionsBlend.restoreVanillaCache();
        }
    }

    /**
     * Fade by life fraction: e.g. with vida 1 and dura 5, u is 0.2, past the 0.15 fade-in edge and
     * before the 0.7 fade-out start, so both factors are at their full values.
     */
    static float alfa(int i) {
        float u = vida[i] / dura[i];
        return AmbienteDraw.suave(0f, 0.15f, u) * (1f - AmbienteDraw.suave(0.7f, 1f, u));
    }

    /**
     * Turns elapsed time into spawns per enabled type; liga is ordered to match the type codes.
     */
    static void gerar(Minecraft mc, AmbienteTema t, float k, Vec3 cam, float dt) {
        boolean[] liga = {t.brasas, t.folhas, t.esporos, t.fantasmas};
        float red = AmbienteCliente.reduzido() ? 0.33f : 1f;
        // Sob teto (cavernas, abrigos) a taxa de geração cai.
        int topo = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(cam.f_82479_), (int) Math.floor(cam.f_82481_));
        // A motion-blocking top more than 1.5 blocks above the camera counts as under cover and
        // cuts the rate to 15%.
        float dentro = topo > cam.f_82480_ + 1.5 ? 0.15f : 1f;
        for (int tp = 0; tp < 4; tp++) {
            if (!liga[tp]) continue;
            // Example: embers at k 1, outdoors, dt 0.05 add 22 × 0.05 = 1.1, so one spawns and 0.1
            // carries to the next frame.
            acumulado[tp] += TAXA[tp] * k * red * dentro * dt;
            // In reduced mode the caps fall to 39 embers, 19 leaves, 29 spores and 2 ghosts.
            int teto = (int) (TETO[tp] * red);
            while (acumulado[tp] >= 1f) {
                acumulado[tp] -= 1f;
                // Units over the cap are still consumed, so no backlog builds up to burst out when
                // slots free.
                if (contagem[tp] >= teto) continue;
                nascer(mc, tp, cam);
            }
        }
    }

    /**
     * Takes the first free slot, picks a spot around the camera and fills type-specific motion,
     * lifetime and size.
     */
    static void nascer(Minecraft mc, int tp, Vec3 cam) {
        int i = -1;
        for (int s = 0; s < MAX; s++) if (!viva[s]) {
            i = s;
            break;
        }
        // With the pool full the spawn is dropped and contagem is left unchanged.
        if (i < 0) return;
        // Radius runs from 3 to 24 blocks; the square root pushes more spawns outward than a
        // linear radius would.
        double a = RND.nextDouble() * Math.PI * 2, r = 3 + Math.sqrt(RND.nextDouble()) * 21;
        float px = (float) (cam.f_82479_ + Math.cos(a) * r), pz = (float) (cam.f_82481_ + Math.sin(a) * r);
        int chao = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(px), (int) Math.floor(pz));
        // Columns whose heightmap is not above the level's m_141937_ value get no particle.
        if (chao <= mc.f_91073_.m_141937_()) return;
        float py;
        switch (tp) {
            case BRASA -> {
                // Embers start up to 1.5 blocks above the ground and rise at 0.5 to 1.3 blocks per
                // second.
                py = chao + RND.nextFloat() * 1.5f;
                vx[i] = (RND.nextFloat() - 0.5f) * 0.3f;
                vy[i] = 0.5f + RND.nextFloat() * 0.8f;
                vz[i] = (RND.nextFloat() - 0.5f) * 0.3f;
                dura[i] = 3.5f + RND.nextFloat() * 3.0f;
                tam[i] = 0.07f + RND.nextFloat() * 0.07f;
            }
            case FOLHA -> {
                // Leaves start 5 to 12 blocks above the camera but never lower than 4 above the
                // ground, then drift down.
                py = (float) Math.max(chao + 4, cam.f_82480_ + 5 + RND.nextFloat() * 7);
                vx[i] = 0.4f + RND.nextFloat() * 0.5f;
                vy[i] = -(0.55f + RND.nextFloat() * 0.45f);
                vz[i] = (RND.nextFloat() - 0.5f) * 0.4f;
                dura[i] = 7.0f + RND.nextFloat() * 4.0f;
                tam[i] = 0.16f + RND.nextFloat() * 0.10f;
            }
            case ESPORO -> {
                py = (float) (cam.f_82480_ - 2 + RND.nextFloat() * 8);
                // Spores spawned below the ground are lifted to between 0.3 and 1.3 blocks above
                // it.
                if (py < chao + 0.3f) py = chao + 0.3f + RND.nextFloat();
                vx[i] = (RND.nextFloat() - 0.5f) * 0.25f;
                vy[i] = (RND.nextFloat() - 0.3f) * 0.15f;
                vz[i] = (RND.nextFloat() - 0.5f) * 0.25f;
                dura[i] = 6.0f + RND.nextFloat() * 4.0f;
                tam[i] = 0.05f + RND.nextFloat() * 0.06f;
            }
            default -> {
                py = chao + 1.0f + RND.nextFloat() * 1.4f;
                float d = (float) (RND.nextDouble() * Math.PI * 2);
                vx[i] = (float) Math.cos(d) * 0.3f;
                vy[i] = 0.08f;
                vz[i] = (float) Math.sin(d) * 0.3f;
                dura[i] = 6.0f + RND.nextFloat() * 4.0f;
                tam[i] = 0.9f + RND.nextFloat() * 0.5f;
            }
        }
        x[i] = px;
        y[i] = py;
        z[i] = pz;
        vida[i] = 0f;
        tipo[i] = tp;
        // var picks one of two looks per particle: spore tint, leaf texture half and leaf spin
        // rate.
        var[i] = RND.nextInt(2);
        giro[i] = RND.nextFloat() * 6.28f;
        fase[i] = RND.nextFloat() * 6.28f;
        viva[i] = true;
        contagem[tp]++;
    }

    /**
     * Ages every live slot by dt, frees expired ones and moves the rest; dt of zero or less leaves
     * everything untouched.
     */
    static void atualizar(float dt) {
        if (dt <= 0f) return;
        for (int i = 0; i < MAX; i++) {
            if (!viva[i]) continue;
            vida[i] += dt;
            if (vida[i] >= dura[i]) {
                viva[i] = false;
                // Releasing the type count here is what lets gerar spawn that type again once it
                // hit its cap.
                contagem[tipo[i]]--;
                continue;
            }
            float sway = (float) Math.sin(vida[i] * 1.7f + fase[i]);
            switch (tipo[i]) {
                case BRASA -> {
                    x[i] += (vx[i] + sway * 0.25f) * dt;
                    y[i] += vy[i] * dt;
                    z[i] += (vz[i] + (float) Math.cos(vida[i] * 1.3f + fase[i]) * 0.25f) * dt;
                }
                case FOLHA -> {
                    x[i] += (vx[i] + sway * 0.6f) * dt;
                    // cai (com pausas planadas) e gira
                    y[i] += vy[i] * (0.75f + 0.25f * Math.abs(sway)) * dt;
                    z[i] += vz[i] * dt;
                    // Spin speed is 1.2 or 2.2 radians per second depending on var.
                    giro[i] += dt * (1.2f + var[i]);
                }
                case ESPORO -> {
                    x[i] += (vx[i] + sway * 0.08f) * dt;
                    y[i] += (vy[i] + (float) Math.sin(vida[i] * 0.9f + fase[i]) * 0.05f) * dt;
                    z[i] += vz[i] * dt;
                }
                default -> {
                    x[i] += (vx[i] + sway * 0.2f) * dt;
                    y[i] += (vy[i] + (float) Math.cos(vida[i] * 2.1f + fase[i]) * 0.25f) * dt;
                    z[i] += vz[i] * dt;
                }
            }
        }
    }
}
