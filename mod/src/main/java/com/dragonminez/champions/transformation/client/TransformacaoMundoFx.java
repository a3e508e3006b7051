/*
 * Draws the world effects of every active transformation session once per frame. The event handler
 * drops the shadow pass and every stage but one (after particles with a shader pack, after the
 * whole level without), applies the quality settings to TfFx, and then draws directly or hands the
 * work to the shader pack pass. Drawing runs in two phases. First each session's sampled
 * primitives are split: solid cubes, discs, plates, lights and dragons go to TransformacaoFxDraw,
 * while glass plates and the translucent rest are kept. Then the solids and lights are flushed,
 * and after them each session's glass and translucent rest. Optional profiling adds timings and
 * counts to public static counters.
 */
package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoPes;
import com.dragonminez.champions.transformation.motor.TfFx;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Zeichnet die Welteffekte aller laufenden Transformationen.
 * <p>
 * Ohne Shaderpaket nach {@code AFTER_LEVEL}, mit Shaderpaket nach {@code AFTER_PARTICLES} ueber den {@link ShaderPackEffectPass}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoMundoFx {

    /**
     * Set after the first caught failure and never cleared here, so only the first error is
     * logged.
     */
    private static boolean avisou;

    /* Messung: Zeiten in Nanosekunden und Zaehler pro Lote, nur wenn perfil an ist. */
    public static volatile boolean perfil;
    /**
     * Totals since the last perfilZerar: frames finished, then nanoseconds spent sampling,
     * separating, drawing solids and drawing the rest, then ribbon points seen.
     */
    public static long perfilQuadros;
    public static long perfilAmostra;
    public static long perfilSeparar;
    public static long perfilSolidos;
    public static long perfilResto;
    public static long perfilFitaPts;

    private TransformacaoMundoFx() {}

    /**
     * One counter per Lote, indexed by ordinal, so its length follows the enum.
     */
    public static final long[] perfilLotes = new long[TravessiaFx.Lote.values().length];

    /**
     * Resets every counter at once; only perfil is volatile, so readers on other threads may see
     * partial values.
     */
    public static void perfilZerar() {
        perfilQuadros = perfilAmostra = perfilSeparar = perfilSolidos = perfilResto = perfilFitaPts = 0;
        Arrays.fill(perfilLotes, 0);
    }

    /**
     * Counts each primitive under its lote, and for ribbons also adds their point count; primitive
     * types not listed are skipped without being counted.
     */
    private static void perfilContar(List<TravessiaFx.Prim> prims) {
        for (TravessiaFx.Prim p : prims) {
            TravessiaFx.Lote lote;
            if (p instanceof TravessiaFx.Fita f) { lote = f.lote(); perfilFitaPts += f.pts().length; }
            else if (p instanceof TravessiaFx.Ponto g) lote = g.lote();
            else if (p instanceof TravessiaFx.Sprite s) lote = s.lote();
            else if (p instanceof TravessiaFx.Disco d) lote = d.lote();
            else if (p instanceof TravessiaFx.Cubo q) lote = q.lote();
            else if (p instanceof TravessiaFx.Placa k) lote = k.lote();
            else if (p instanceof TravessiaFx.Dragao r) lote = r.lote();
            else continue;
            perfilLotes[lote.ordinal()]++;
        }
    }

    @SubscribeEvent
    public static void mundo(RenderLevelStageEvent event) {
        // Returning here keeps the effects out of the shadow map.
        if (IrisCompat.isRenderingShadowPass()) return;
        /* Mit Shaderpaket nach den Partikeln zeichnen, sonst nach der ganzen Welt. */
        final boolean shaders = IrisCompat.isShaderPackInUse();
        // The event fires for each render stage; accepting a single stage draws the effects once
        // per frame.
        if (event.getStage() != (shaders ? RenderLevelStageEvent.Stage.AFTER_PARTICLES : RenderLevelStageEvent.Stage.AFTER_LEVEL)) return;

        GeneralUserConfig regie = ConfigManager.getUserConfig();
        // Runs before the empty-session check, so TfFx always holds the current settings.
        TfFx.ajustar("LOW".equals(regie.getCinematicQuality()), regie.isChampionsReducedParticles(), ChampionsFlash.hidden());

        if (TransformacaoClient.sessoes().isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        if (shaders) {
            // The lambda may run later inside the pass, which is why desenharMundo repeats the
            // session and level checks.
            ShaderPackEffectPass.submit(TransformacaoMundoFx.class, false, () -> desenharMundo(event));
            return;
        }

        desenharMundo(event);
    }

    private static void desenharMundo(RenderLevelStageEvent event) {
        Collection<TransformacaoClient.Sessao> sessoes = TransformacaoClient.sessoes();
        if (sessoes.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // escala = 2 / (m11 * factor), where m11 is floored at 0.001 to avoid dividing by zero and
        // the factor is floored at 1; for example m11 = 1.5 and factor 2 give 2 / 3 ≈ 0.667.
        float tPar = event.getPartialTick();
        Matrix4f vista = vistaDoQuadro();
        Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
        /* Groesse eines Bildpunkts pro Tiefeneinheit, mit der GUI-Skalierung verrechnet. */
        double escala = 2.0 / (Math.max(0.001, projecao.m11()) * Math.max(1, mc.m_91268_().m_85442_()));
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

        /* Erst alle Sessionen trennen (Feste werden dabei gesammelt), dann Feste und danach Durchsichtiges zeichnen. */
        List<Passe> passes = new ArrayList<>();
        boolean perfil = TransformacaoMundoFx.perfil;
        // t0 works as a running mark: each profiled section adds the time since the previous mark
        // and then moves the mark forward.
        long t0 = perfil ? System.nanoTime() : 0;
        try {
            TransformacaoFxDraw.comecar(vista);
            for (TransformacaoClient.Sessao s : sessoes) {
                // Sessions whose entity lookup returns null are skipped for this frame.
                Entity e = mc.f_91073_.m_6815_(s.entidade);
                if (e == null) continue;

                List<TravessiaFx.Prim> prims = s.amostra(e, tPar).fx();
                // On the first session this time also includes comecar, because the mark was set
                // before the try.
                if (perfil) { long t1 = System.nanoTime(); perfilAmostra += t1 - t0; t0 = t1; }
                if (prims == null || prims.isEmpty()) continue;
                if (perfil) perfilContar(prims);

                // Session axes: right and forward come from the session yaw, and up is world up.
                double[] dv = TransformacaoPes.direita(s.yaw);
                double[] uv = {0, 1, 0};
                double[] fv = TransformacaoPes.frente(s.yaw);
                /* Kamera relativ zu den Fuessen, in den Achsen der Session. */
                double[] pesRel = {
                    (cam.f_82479_ - s.pes.f_82479_) * dv[0] + (cam.f_82481_ - s.pes.f_82481_) * dv[2],
                    cam.f_82480_ - s.pes.f_82480_,
                    (cam.f_82479_ - s.pes.f_82479_) * fv[0] + (cam.f_82481_ - s.pes.f_82481_) * fv[2]
                };
                // Maps session-space points and directions to camera-relative world offsets; later
                // code adds cam to those offsets to get world positions for light lookups.
                TravessiaFxDraw.Rel sicht = TravessiaFxDraw.rel(dv, uv, fv, pesRel);

                List<TravessiaFx.Placa> vidros = new ArrayList<>();
                // separar queues solids right away and fills vidros as a side effect; Passe keeps
                // the glass, the rest and the mapping until all solids are drawn.
                passes.add(new Passe(separar(prims, pesRel, sicht, cam, mc.f_91073_, vidros), vidros, sicht));
                if (perfil) { long t1 = System.nanoTime(); perfilSeparar += t1 - t0; t0 = t1; }
            }

            // GPU timing brackets named by label; they are opened and closed only while profiling
            // is on.
            if (perfil) TfPerfGpu.ini("fx_solidos");
            // Draws the queued solids before any translucent work, so glass and the rest blend
            // over them.
            TransformacaoFxDraw.desenhar();
            TransformacaoFxDraw.desenharLuzes();
            if (perfil) { TfPerfGpu.fim("fx_solidos"); long t1 = System.nanoTime(); perfilSolidos += t1 - t0; t0 = t1; TfPerfGpu.ini("fx_translucidos"); }
            /* Pro Session erst die Glaeser, dann der durchsichtige Rest. */
            for (Passe p : passes) {
                // Glass comes before the translucent rest within each session.
                TransformacaoFxDraw.vidros(p.vidros(), vista, p.rel());
                if (!p.resto().isEmpty()) TravessiaFxDraw.desenhar(p.resto(), vista, p.rel(), escala);
            }
            if (perfil) TfPerfGpu.fim("fx_translucidos");
            // Frames that throw never reach this line, so perfilQuadros counts only completed
            // frames.
            if (perfil) { perfilResto += System.nanoTime() - t0; perfilQuadros++; }
        } catch (RuntimeException ex) {
            /* Nur einmal warnen. */
            if (!avisou) LogUtil.error(Env.CLIENT, "Transformation world effects failed: {}", ex.toString());
            // Any RuntimeException ends this frame's drawing; later failures are silent.
            avisou = true;
        }
    }

    /**
     * Zeichnet feste Teile (Wuerfel, feste Scheiben, Platten, Lichter, Drachen) sofort, sammelt Glaeser in {@code vidros}
     * und gibt den durchsichtigen Rest zurueck.
     */
    private static List<TravessiaFx.Prim> separar(List<TravessiaFx.Prim> prims, double[] pesRel, TravessiaFxDraw.Rel sicht, Vec3 cam,
                                                  BlockAndTintGetter leitor, List<TravessiaFx.Placa> vidros) {
        List<TravessiaFx.Prim> resto = new ArrayList<>(prims.size());
        /* Licht fuer Platten nur einmal pro Session abfragen. */
        int luzPlaca = Integer.MIN_VALUE;
        // Each primitive is drawn now, collected as glass, added to the rest possibly with faded
        // alpha, or dropped.
        for (TravessiaFx.Prim p : prims) {
            if (p instanceof TravessiaFx.Cubo q) {
                /* Ausblenden nahe der Kamera. */
                double fade = TfRegras.fatorPerto(TfRegras.distancia(q.c(), pesRel));
                // The debris factor is queried only when the cube is not already nearly invisible,
                // and the smaller of the two factors wins.
                if (fade > 0.003) {
                    double[] raio = sicht.ponto(q.c());
                    fade = Math.min(fade, TransformacaoClient.fatorDetrito(
                        cam.f_82479_ + raio[0], cam.f_82480_ + raio[1], cam.f_82481_ + raio[2]));
                }
                // A cube is drawn only when both its alpha and the fade exceed 0.003.
                if (q.alfa() > 0.003 && fade > 0.003) {
                    TfRegras.Caixa c = TfRegras.caixaCubo(q, sicht::ponto, sicht::dir, fade);
                    double[] m = c.centro();
                    // The light is sampled at the world position of the box centre.
                    int ly = TransformacaoPlateia.pisoDosSolidos(TransformacaoFxDraw.luz(leitor, cam.f_82479_ + m[0], cam.f_82480_ + m[1], cam.f_82481_ + m[2]));
                    if (q.lote() == TravessiaFx.Lote.GOSMA) {
                        // The fourth rotation entry is used only when the array has more than
                        // three entries; otherwise 0.
                        TransformacaoFxDraw.gosma(c, q.cor(), q.alfa(), ly, q.rot().length > 3 ? q.rot()[3] : 0.0);
                    } else if (q.lote() == TravessiaFx.Lote.ROCHA) {
                        TransformacaoFxDraw.rocha(c, q.cor(), q.alfa(), ly, q.rot().length > 3 ? q.rot()[3] : 0.0);
                    } else {
                        TransformacaoFxDraw.cubo(c, q.cor(), q.alfa(), ly);
                    }
                }
            } else if (p instanceof TravessiaFx.Disco q && q.lote() == TravessiaFx.Lote.DISCO_SOLIDO) {
                double[] m = sicht.ponto(q.c());
                TransformacaoFxDraw.discoSolido(m, sicht.dir(q.n()), q.raio(), q.cor(), q.alfa(),
                    TransformacaoFxDraw.luz(leitor, cam.f_82479_ + m[0], cam.f_82480_ + m[1], cam.f_82481_ + m[2]));
            } else if (p instanceof TravessiaFx.Placa q) {
                if (q.lote() == TravessiaFx.Lote.PLACA) {
                    // MIN_VALUE marks the light as not yet sampled; it is read once, one block
                    // above the feet, and shared by every PLACA in this call.
                    if (luzPlaca == Integer.MIN_VALUE) {
                        double[] oben = sicht.ponto(UM_ACIMA);
                        luzPlaca = TransformacaoFxDraw.luz(leitor,
                            cam.f_82479_ + oben[0], cam.f_82480_ + oben[1], cam.f_82481_ + oben[2]);
                    }
                    TransformacaoFxDraw.placa(q, sicht, luzPlaca);
                } else {
                    // Plates of any other lote count as glass and are drawn in the second phase.
                    vidros.add(q);
                }
            } else if (p instanceof TravessiaFx.Sprite q && (q.lote() == TravessiaFx.Lote.LUZ || q.lote() == TravessiaFx.Lote.LUZ_LARGA)) {
                // The last flag selects the wide light for LUZ_LARGA.
                TransformacaoFxDraw.luz(sicht.ponto(q.p()), q.tam(), q.cor(), q.alfa(), q.lote() == TravessiaFx.Lote.LUZ_LARGA);
            } else if (p instanceof TravessiaFx.Sprite q && q.lote() == TravessiaFx.Lote.PUFF) {
                double fade = TfRegras.fatorPerto(TfRegras.distancia(q.p(), pesRel));
                // Near the camera a puff is dropped at fade <= 0, kept as is at fade >= 1, or
                // copied with alpha scaled by fade in between.
                if (fade > 0) resto.add(fade >= 1 ? q : new TravessiaFx.Sprite(q.lote(), q.p(), q.tam(), q.cor(), q.alfa() * fade));
            } else if (p instanceof TravessiaFx.Ponto q && q.lote() == TravessiaFx.Lote.BLOCO) {
                double fade = TfRegras.fatorPerto(TfRegras.distancia(q.p(), pesRel));
                // Block points are faded with the same rule as puffs.
                if (fade > 0) resto.add(fade >= 1 ? q : new TravessiaFx.Ponto(q.lote(), q.p(), q.cor(), q.alfa() * fade, q.tam()));
            } else if (p instanceof TravessiaFx.Dragao q) {
                TransformacaoFxDraw.dragao(q, sicht);
            } else {
                // Everything else, such as ribbons, non-solid discs and other sprites, goes to the
                // rest unchanged.
                resto.add(p);
            }
        }
        return resto;
    }

    /* Ein Block ueber den Fuessen, zum Abfragen des Lichts der Platten. */
    private static final double[] UM_ACIMA = {0, 1, 0};

    /**
     * Reine Blickrotation des aktuellen Bildes, ohne Verschiebung.
     */
    private static Matrix4f vistaDoQuadro() {
        // Inverting the inverse view rotation gives the view rotation; set copies it into the
        // upper-left 3x3 with no translation, since positions are already camera-relative.
        Matrix3f invRot = new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert();
        return new Matrix4f().set(invRot);
    }

    /**
     * Holds one session's second-phase work: the translucent rest, its glass plates and the
     * mapping used to draw both.
     */
    private record Passe(List<TravessiaFx.Prim> resto, List<TravessiaFx.Placa> vidros, TravessiaFxDraw.Rel rel) {}
}
