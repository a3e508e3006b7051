/*
 * Runs a world-space orbital cinematic on the client from a GalacticCinematicPlan. One static
 * Apresentacao holds the scene: its geometry, armada, actors and clocks. cena or ambiente builds
 * it, and only replaces it when a plan with a different id arrives; fimOrbita records the result.
 * render runs at every level stage, expires a finished scene and draws only when the player is
 * near the rift. It copies the frame right after the sky as the portal background, then mundo
 * draws everything after particles. Drawing first turns the scene clocks into fade factors, then
 * draws the rift and its halo. Mouths, capsules, squads, ship and actors queue into the shared
 * glow, nucleo, luz and fumaca batchers, which are flushed at the end.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import com.dragonminez.champions.client.ChampionsCosmosClientState;
import com.dragonminez.champions.client.GalacticSpaceStage;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicPlan;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Orquestra a cena orbital no mundo real. */
public final class GalacticOrbitStage {

    /** Estado vivo de uma cena orbital: a geometria, a armada e tudo que evolui no tempo. */
    static final class Apresentacao {
        /**
         * The plan's id is what cena, ambiente, fimOrbita and the accessors compare to decide
         * whether this is the active scene.
         */
        final GalacticCinematicPlan plan;
        /**
         * Faction data: palette colours, soldier and member model names, and whether a ship
         * exists.
         */
        final GalacticCinematicTimeline.Faccao f;
        /**
         * Frame built from the rift position R and the plan's seed; its axes (fx, fy, w, u, s, k)
         * orient every mouth, actor and effect below.
         */
        final GalacticOrbit.Quadro Q;
        final List<GalacticOrbit.Boca> bocas;
        final GalacticOrbit.Armada armada;
        final GalacticRiftRenderer fenda;
        /**
         * Highlight variant from GalacticOrbit.destaque; destaque() handles 1 and 2 specially and
         * every other value with the ki_ball pose, and 0 also changes how membros is filled.
         */
        final int destaque;
        final String[] membros;
        /**
         * Null when the faction has no ship; temNave and mundo test it before drawing the ship.
         */
        final GalacticSpaceStage.Nave nave;
        /** quem fica na vanguarda que segue pra frente */
        final String[] vanguarda;

        /**
         * System.nanoTime origin of the animation clock t(); it may be backdated so the scene
         * starts partway through.
         */
        final long inicio;
        /** resultado do fim da órbita; null enquanto a cena segue */
        String fim;
        /**
         * nanoTime at which fim was set; fimT() counts from it.
         */
        long fimDesde;
        /**
         * nanoTime of the rupture, or 0 while the rift is intact; rompida() and rompidaT() both
         * key off the 0.
         */
        long rompidaDesde;

        /**
         * Geometry, mouths and armada all derive from plan.semente, so clients given the same plan
         * build the same scene.
         */
        Apresentacao(GalacticCinematicPlan plano, long inicio) {
            this.plan = plano;
            this.inicio = inicio;
            this.f = GalacticCinematicTimeline.faccao(plano.faccao);
            // The rift position is copied into an array because the GalacticOrbit helpers work on
            // double[] vectors.
            double[] R = {plano.fenda.f_82479_, plano.fenda.f_82480_, plano.fenda.f_82481_};
            // C stays null when the plan has no planet; GalacticOrbit.quadro receives it as is.
            double[] C = plano.planeta == null ? null
                    : new double[]{plano.planeta.f_82479_, plano.planeta.f_82480_, plano.planeta.f_82481_};
            this.Q = GalacticOrbit.quadro(R, C, plano.semente);
            this.bocas = GalacticOrbit.bocas(Q, plano.semente, plano.bocas);
            this.armada = GalacticOrbit.armada(Q, plano.semente);
            // The rift renderer gets the frame axes and a base size of 40, and is flagged as drawn
            // in the world.
            this.fenda = new GalacticRiftRenderer(Q.R, Q.fx, Q.fy, Q.fz, 40.0, plano.semente, f, true);
            this.fenda.noMundo = true;
            this.destaque = GalacticOrbit.destaque(f.destaque());
            String[] s = f.soldados();
            // For variant 0 the five members come from the soldier list; the modulo keeps indices
            // valid for short lists. With two soldiers A and B: s[0], s[0], s[1], s[0], s[1] gives
            // A, A, B, A, B.
            this.membros = destaque == 0
                    ? new String[]{s[2 % s.length], s[0], s[1 % s.length], s[0], s[1 % s.length]}
                    : f.membros();
            this.nave = f.nave() ? new GalacticSpaceStage.Nave(f, 46.0f) : null;
            // An empty first wave falls back to the faction's soldiers, so vanguarda() always has
            // a model name to index.
            this.vanguarda = plano.onda1.isEmpty() ? s : plano.onda1.toArray(new String[0]);
            // A plan that already carries a result (joining late) backdates fimDesde by fimT
            // seconds, clamped at 0. With fimT 3.5, fimDesde = now - 3.5e9 ns and fimT() resumes
            // at 3.5.
            if (!plano.fimRes.isEmpty()) {
                this.fim = plano.fimRes;
                this.fimDesde = System.nanoTime() - (long) (Math.max(0.0f, plano.fimT) * 1.0e9);
                // A rupture-type result also starts the rupture clock at that same instant.
                if (rompe(fim)) this.rompidaDesde = fimDesde;
            }
        }

        /**
         * Seconds since inicio, as a float.
         */
        float t() {
            return (System.nanoTime() - inicio) / 1.0e9f;
        }

        /**
         * Reads 0 until a result exists.
         */
        float fimT() {
            return fim == null ? 0.0f : (System.nanoTime() - fimDesde) / 1.0e9f;
        }

        boolean rompida() {
            return rompidaDesde != 0L;
        }

        float rompidaT() {
            return rompidaDesde == 0L ? 0.0f : (System.nanoTime() - rompidaDesde) / 1.0e9f;
        }

        /**
         * Only victory and fecha collapse the scene into the rift; the other results fade or
         * rupture instead.
         */
        boolean fechando() {
            return "victory".equals(fim) || "fecha".equals(fim);
        }
    }

    /**
     * The single live scene; every accessor and render read it, and null means nothing is drawn.
     */
    private static Apresentacao atual;

    private GalacticOrbitStage() {
    }

    /** Garante que a cena do plano existe aqui; recria se um plano novo chegou. */
    static void cena(GalacticCinematicPlan plan, long inicio) {
        // A repeated call with the same plan id keeps the existing clocks instead of restarting
        // the scene.
        if (atual == null || atual.plan.id != plan.id) {
            atual = new Apresentacao(plan, inicio);
            // Actors are keyed by names such as "pod3" or "esq0_1", so they are cleared to keep
            // the old scene's animation state from carrying over.
            GalacticAtores.limpar();
        }
    }

    /**
     * Cria a cena do plano com o início recuado pelo instante t0 do plano,
     * se ela ainda não for a cena ativa.
     */
    static void ambiente(GalacticCinematicPlan plan) {
        // Same id check as cena; only a new plan rebuilds.
        if (atual != null && atual.plan.id == plan.id) {
            return;
        }
        // The start is moved back by t0 seconds. With t0 = 5, inicio = now - 5e9 ns and t() begins
        // at 5.
        atual = new Apresentacao(plan, System.nanoTime() - (long) (plan.t0 * 1.0e9));
        GalacticAtores.limpar();
    }

    /** Resultados que rompem a fenda. */
    static boolean rompe(String r) {
        // These three results count as a rupture; fimOrbita, the constructor and render's expiry
        // all rely on this list.
        return "breach".equals(r) || "defeat".equals(r) || "timeout".equals(r);
    }

    /**
     * The first result for the active plan is always taken. After that, a new result is only taken
     * when the rift has already ruptured and the new one is "fecha", so a breach can still end by
     * closing. Any other later result, or a different plan id, is ignored.
     */
    static void fimOrbita(long id, String resultado) {
        Apresentacao a = atual;
        // A null result becomes the empty string, which is neither a rupture nor a closing.
        String r = resultado == null ? "" : resultado;
        if (a == null || a.plan.id != id || a.fim != null && (!a.rompida() || !"fecha".equals(r))) {
            return;
        }
        a.fim = r;
        a.fimDesde = System.nanoTime();
        // The rupture instant is only set once, so the dives keep their timing when the later
        // "fecha" arrives.
        if (rompe(r) && !a.rompida()) {
            a.rompidaDesde = a.fimDesde;
        }
    }

    /** Instante em que a fenda rompeu, ou 0 se não rompeu ou a cena não é a ativa. */
    static long rompidaDesde(long id) {
        // Returns the raw nanoTime, so callers can compute their own elapsed time.
        return atual != null && atual.plan.id == id ? atual.rompidaDesde : 0L;
    }

    /**
     * Drops the scene, its actors and the background copy target together; render calls this when
     * a finished scene expires.
     */
    static void limpar() {
        atual = null;
        GalacticAtores.limpar();
        // The background target is freed and nulled so copiarFundo will rebuild it on the next
        // AFTER_SKY.
        if (fundo != null) {
            fundo.m_83930_();
            fundo = null;
        }
    }

    /**
     * True only while the given plan id is the live scene.
     */
    static boolean ativa(long id) {
        return atual != null && atual.plan.id == id;
    }

    // Acessadores da cena atual.
    static GalacticOrbit.Quadro quadro() {
        // Null without a scene; callers must check.
        return atual == null ? null : atual.Q;
    }

    static java.util.List<GalacticOrbit.Boca> bocas() {
        // An empty immutable list without a scene, so callers can iterate without a null check.
        return atual == null ? java.util.List.of() : atual.bocas;
    }

    static boolean temNave() {
        return atual != null && atual.nave != null;
    }

    /**
     * 0 when there is no scene, the same value as the soldier-based variant.
     */
    static int destaqueAtual() {
        return atual == null ? 0 : atual.destaque;
    }

    // ===================== renderização =====================

    private static boolean aqui(Apresentacao a) {
        // The scene shows only when world and player exist and the dimension key string equals
        // plan.dimensao.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || !mc.f_91073_.m_46472_().m_135782_().toString().equals(a.plan.dimensao)) {
            return false;
        }
        // The value from the player position and plan.fenda must be under 1600 squared for the
        // scene to show.
        return mc.f_91074_.m_20182_().m_82557_(a.plan.fenda) < 1600.0 * 1600.0;
    }

    /** Expira a cena finda e desenha nos estágios AFTER_SKY e AFTER_PARTICLES. */
    public static void render(RenderLevelStageEvent e) {
        // Local copy, because limpar below nulls atual.
        Apresentacao a = atual;
        if (a == null) return;
        // After a result, the scene is kept 9 s, or 1200 s when the rift ruptured and is not
        // closing. "breach" gives rompida true and fechando false, so 1200; "victory" gives 9, and
        // so does a breach that later gets "fecha".
        if (a.fim != null
                && a.fimT() > (a.rompida() && !a.fechando() ? 1200 : 9)) {
            limpar();
            return;
        }
        // Far away or in another dimension the scene keeps its clocks running but draws nothing.
        if (!aqui(a)) return;
        // With a shader pack active the background copy is skipped, and the rift then gets texture
        // id 0 as its background.
        boolean iris = IrisCompat.isShaderPackInUse();
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The main target is copied at this stage, so the copy holds the image as it is right
            // after the sky.
            if (!iris) copiarFundo(Minecraft.m_91087_().m_91385_());
        } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            mundo(e, a, iris);
        }
    }

    // Cópia da imagem logo após o céu, usada como fundo do portal.
    private static TextureTarget fundo;

    /**
     * The copy target is rebuilt whenever the main target's size changes, for example after a
     * window resize. The old one is freed first.
     */
    private static void copiarFundo(RenderTarget main) {
        if (fundo == null || fundo.f_83915_ != main.f_83915_ || fundo.f_83916_ != main.f_83916_) {
            if (fundo != null) fundo.m_83930_();
            fundo = new TextureTarget(
                    main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            fundo.m_83936_(9729);
        }
        // Binds main as the read source and fundo as the draw target, then blits the full main
        // area into fundo.
        GlStateManager._glBindFramebuffer(36008, main.f_83920_);
        GlStateManager._glBindFramebuffer(36009, fundo.f_83920_);
        GlStateManager._glBlitFrameBuffer(
                0, 0, main.f_83915_, main.f_83916_, 0, 0, fundo.f_83915_, fundo.f_83916_,
                16384, 9728);
        main.m_83947_(true);
    }

    /**
     * Draws the whole scene for this frame. The pose matrix m is camera-relative, so every
     * position is passed as point minus olho.
     */
    private static void mundo(RenderLevelStageEvent e, Apresentacao a, boolean iris) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = e.getCamera().m_90583_();
        double[] olho = {cam.f_82479_, cam.f_82480_, cam.f_82481_};
        PoseStack ps = e.getPoseStack();
        Matrix4f m = ps.m_85850_().m_252922_();

        // Saved for bocas(), which builds disc vertices with this unscaled pose matrix through
        // glowMatrix().
        vistaAtual = m;
        int h = mc.m_91268_().m_85442_();
        // World units per pixel at distance 1: 2 / (|P11| * window height). A 1080-pixel window
        // with P11 = 1.732 gives about 0.00107.
        double porPx = 2.0f / (Math.abs(e.getProjectionMatrix().m11()) * h);
        // The first two rows of the pose rotation are the camera's right and up axes in world
        // space; the sprite batchers use them to face the camera.
        Vector3f dir = new Vector3f(m.m00(), m.m10(), m.m20()).normalize();
        Vector3f cima = new Vector3f(m.m01(), m.m11(), m.m21()).normalize();
        // Capsules farther than lim are pulled in to this radius by dentro.
        double lim = mc.f_91063_.m_172790_() * 0.8;

        // relógio de animação e progresso da rompência
        float t = a.t();
        float ft = a.fimT();
        GalacticOrbit.Quadro Q = a.Q;
        GalacticCinematicTimeline.Faccao f = a.f;
        // Closing progress, eased from 0 to 1 over 2.4 s of fimT.
        double fecha = a.fechando() ? GalacticOrbit.ease(ft / 2.4) : 0.0;
        // A result that is neither a rupture nor a closing fades the rift and the mouths out over
        // 1.2 s.
        double apaga = a.fim != null && !a.rompida() && !a.fechando()
                ? GalacticRift.sm(0.0, 1.2, ft) : 0.0;
        // Dive time starts 1.2 s after the rupture. Without a rupture it is -99, so the time-based
        // ramps that read it stay at their start values.
        double fd = a.rompida() ? a.rompidaT() - 1.2f : -99.0;
        // Rupture flash strength sampled from its timeline and scaled by 0.8.
        float pulso = a.rompida()
                ? GalacticCinematicTimeline.amostra(
                        GalacticOrbitTimeline.FX_ROMPE_CLARAO, a.rompidaT()) * 0.8f : 0.0f;

        // Depth testing stays on for this pass; it is reset both here and in finally.
        GalacticDraw.semProfundidade = false;
        try {
            // ao fechar, a vista encolhe em direção à fenda
            Matrix4f vista = m;
            // While closing, the view is scaled about the rift's camera-relative position:
            // translate there, scale by k, translate back. The rift stays put and the rest shrinks
            // into it. k never drops below 0.001; fecha 0.5 gives k 0.5. Only the rift and halo
            // use vista; the actors use m and are pulled in by their own lerps.
            if (fecha > 0.0) {
                double[] c = GalacticRift.sub(Q.R, olho);
                float k = (float) Math.max(0.001, 1.0 - fecha);
                vista = new Matrix4f(m)
                        .translate((float) c[0], (float) c[1], (float) c[2])
                        .scale(k)
                        .translate((float) -c[0], (float) -c[1], (float) -c[2]);
            }

            // ===== A fenda: o portal da cutscene, agora parte do mundo =====
            if (apaga < 0.999) {
                // While waiting, for the first 1.6 s, the rift pulses around 0.42 ± 0.12; after
                // that espera is 0.
                float espera = t < 1.6f
                        ? 0.42f + 0.12f * (float) Math.sin(t * 5.5) : 0.0f;
                // Texture 0 is passed when there is no copied background or a shader pack is in
                // use.
                GalacticRiftRenderer.Quadro qd = new GalacticRiftRenderer.Quadro(
                        olho, vista, dir, cima, porPx, h,
                        fundo != null && !iris ? fundo.m_83975_() : 0);
                // halo escuro em volta da fenda, que some por volta de 6 s
                float ha = 0.85f * (1.0f - (float) GalacticRift.sm(
                        5.650000190734863, 6.200000190734864, t));
                if (ha > 0.01f) {
                    halo.comecar(vista, dir, cima);
                    // The halo grows from 28 (40 * 0.7) to 64 (40 * 1.6) between 0.6 s and 5.45 s.
                    double tam = 40.0
                            * (0.7 + 0.9 * GalacticRift.sm(0.6, 5.450000190734864, t));
                    halo.sprite(GalacticRift.sub(Q.R, olho), tam, tam, 0.0f,
                            GalacticDraw.r(f.fundo()) * 0.4f, GalacticDraw.g(f.fundo()) * 0.4f,
                            GalacticDraw.b(f.fundo()) * 0.4f, ha);
                    halo.desenhar(GalacticDraw.VEU, false);
                }
                // The flash variant is only used while the rupture pulse is visible.
                if (pulso > 0.003f) {
                    a.fenda.desenharComClarao(GalacticOrbitTimeline.tFenda(t), qd, espera, 0.1f, pulso);
                } else {
                    a.fenda.desenhar(GalacticOrbitTimeline.tFenda(t), qd, espera, 0.1f, -1.0f, -1.0f);
                }
            }

            // ===== a armada, os esquadrões, a nave =====
            MultiBufferSource.BufferSource buffers = GalacticAtores.buffers();
            // The four batchers are restarted every frame with the unscaled m, and are only
            // flushed after every actor has queued into them.
            glow.comecar(m, olho, porPx);
            nucleo.comecar(m, olho, porPx);
            luz.comecar(m, dir, cima);
            fumaca.comecar(m, dir, cima);

            // Mouth strength also fades out 2 to 4 s into the dive, which is 3.2 to 5.2 s after
            // the rupture.
            float sa = (float) (1.0 - apaga);
            float boca = sa * (float) (1.0 - fecha)
                    * (float) (1.0 - GalacticRift.sm(2.0, 4.0, fd));
            // bocas draws its discs right away; the calls after it only queue sprites, ribbons and
            // models.
            bocas(a, t, ft, olho, boca);
            capsulas(ps, buffers, a, t, fd, olho, lim, fecha, sa);
            esquadroes(ps, buffers, a, t, fd, olho, fecha, sa);
            if (a.nave != null) nave(ps, a, t, fd, olho, fecha, sa);
            destaque(ps, buffers, a, t, olho);
            vanguarda(ps, buffers, a, t, olho);

            // Models are flushed first, then the ribbons and sprites, so the glows are drawn after
            // the models.
            buffers.m_109911_();
            glow.desenhar();
            nucleo.desenhar();
            luz.desenhar(GalacticDraw.PONTO, true);
            fumaca.desenhar(GalacticDraw.PONTO, false);

            // clarão no centro da fenda no fim do fechamento
            if (fecha > 0.0 && ft > 2.0 && ft < 2.8) {
                luz.comecar(m, dir, cima);
                float k = (float) (1.0 - Math.abs(ft - 2.4) / 0.4);
                luz.sprite(GalacticRift.sub(Q.R, olho), 56.0, 56.0, 0.0f, 1.0f, 1.0f, 1.0f, k);
                luz.desenhar(GalacticDraw.BRILHO, true);
            }
        } finally {
            // The draw flag and render state are restored even if drawing throws.
            GalacticDraw.semProfundidade = false;
            GalacticDraw.restaurar();
        }
    }

    /** Leva o ponto para o limite do render distance quando está mais longe. */
    private static double[] dentro(double[] p, double[] olho, double lim, double[] escala) {
        double[] r = GalacticRift.sub(p, olho);
        double d = GalacticRift.len(r);
        if (d <= lim) {
            escala[0] = 1.0;
            return r;
        }
        escala[0] = lim / d;
        return GalacticRift.mul(r, lim / d);
    }

    // --- bocas: anel de luz e disco de redemoinho em cada boca ---

    /** Reusados entre quadros. */
    private static final GalacticDraw.Fitas glow = new GalacticDraw.Fitas();
    private static final GalacticDraw.Fitas nucleo = new GalacticDraw.Fitas();
    private static final GalacticDraw.Quads luz = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads fumaca = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads halo = new GalacticDraw.Quads();

    /**
     * Each lit mouth gets a ring of light, a swirl disc, a lighting flash, a short spark and, from
     * t = 16, a shock ring. All of them scale with alfa.
     */
    private static void bocas(Apresentacao a, float t, float ft, double[] olho, float alfa) {
        // Almost invisible mouths are skipped, and no discs are drawn.
        if (alfa <= 0.01f) return;
        GalacticOrbit.Quadro Q = a.Q;
        GalacticCinematicTimeline.Faccao f = a.f;
        ShaderInstance vtx = GalacticDraw.vortex;
        float br = GalacticDraw.r(f.brilho()), bg = GalacticDraw.g(f.brilho()), bb = GalacticDraw.b(f.brilho());
        float or = GalacticDraw.r(f.borda()), og = GalacticDraw.g(f.borda()), ob = GalacticDraw.b(f.borda());
        // disco preenchido de redemoinho, desenhado com o shader vortex
        BufferBuilder discos = Tesselator.m_85913_().m_85915_();
        discos.m_166779_(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.f_85818_);
        int nd = 0;
        Matrix4f m = glowMatrix();
        for (GalacticOrbit.Boca b : a.bocas) {
            // dk is the number of seconds since this mouth lit; mouths not lit yet are skipped.
            float dk = t - b.acende;
            if (dk <= 0.0f) continue;
            // The radius eases to 3.4 over 0.35 s, breathes ±6 % with a 0.5605 s period, grows 25
            // % over 0.3 s after t = 16, and is scaled by alfa. After 0.35 s, before t = 16, on a
            // sine zero and at alfa 1, it is 3.4.
            double raio = 3.4
                    * GalacticOrbit.eout(dk / 0.35)
                    * (1.0 + 0.06 * Math.sin((t - 11.49f) / 0.5605f * Math.PI * 2.0))
                    * (t > 16.0f ? 1.0 + 0.25
                        * GalacticOrbit.eout((t - 16.0f) / 0.3) : 1.0)
                    * alfa;
            double[] c = b.p;
            // 32 ring points in the fx/fy plane, made relative to the camera.
            int N = 32;
            double[][] anel = new double[N][];
            for (int i = 0; i < N; i++) {
                double an = i / (double) N * Math.PI * 2.0;
                anel[i] = GalacticRift.sub(GalacticRift.add(c,
                        GalacticRift.add(GalacticRift.mul(Q.fx, Math.cos(an) * raio),
                                GalacticRift.mul(Q.fy, Math.sin(an) * raio))), olho);
            }
            // contorno: faixa de luz no anel
            glow.fita(anel, i -> 1.4, i -> 0.45 * alfa, br, bg, bb, true, false);
            nucleo.fita(anel, i -> 0.22, i -> 0.95 * alfa, or, og, ob, true, true);
            // disco preenchido; o calor decai logo após acender
            float calor = (float) Math.min(1.0, 0.8 * Math.exp(-dk * 6.0f));
            double[] cr = GalacticRift.sub(c, olho);
            // The disc is a 28-slice fan around the centre; its texture coordinates reach radius
            // 0.8.
            for (int i = 0; i < 28; i++) {
                double a0 = i / 28.0 * Math.PI * 2.0, a1 = (i + 1) / 28.0 * Math.PI * 2.0;
                double[][] tri = {cr,
                        GalacticRift.sub(GalacticRift.add(c,
                                GalacticRift.add(GalacticRift.mul(Q.fx, Math.cos(a0) * raio),
                                        GalacticRift.mul(Q.fy, Math.sin(a0) * raio))), olho),
                        GalacticRift.sub(GalacticRift.add(c,
                                GalacticRift.add(GalacticRift.mul(Q.fx, Math.cos(a1) * raio),
                                        GalacticRift.mul(Q.fy, Math.sin(a1) * raio))), olho)};
                double[][] uv = {{0, 0}, {Math.cos(a0) * 0.8, Math.sin(a0) * 0.8},
                        {Math.cos(a1) * 0.8, Math.sin(a1) * 0.8}};
                for (int k = 0; k < 3; k++) {
                    // o canal vermelho leva o calor para o shader
                    discos.m_252986_(m, (float) tri[k][0], (float) tri[k][1], (float) tri[k][2])
                            .m_85950_(calor, 0f, 0f, 1f)
                            .m_7421_((float) uv[k][0], (float) uv[k][1]).m_5752_();
                    nd++;
                }
            }
            // flash na hora de acender
            if (dk < 0.25f) luz.ponto(cr, 1f, 1f, 1f, 1f - dk / 0.25f, 12.0);
            // faísca curta que sai da boca ao longo de w
            if (dk < 0.7f) {
                double fa = 1.0 - dk / 0.7;
                double[][] P = {cr, GalacticRift.sub(GalacticRift.add(c,
                        GalacticRift.mul(Q.w, 3.0 + 7.0 * GalacticOrbit.eout(dk / 0.3))), olho)};
                glow.fita(P, i -> 5.5 * fa, i -> i == 0 ? 0.55 * fa : 0.0, br, bg, bb, false, false);
            }
            // frente de choque expandindo e sumindo
            float d2 = t - 16.0f;
            if (d2 > 0 && d2 < 0.5f) {
                luz.ponto(GalacticRift.add(cr, GalacticRift.mul(Q.w, 0.5)),
                        1f, 1f, 1f, 1f - d2 / 0.5f, 16.0);
                double r2 = raio + 9.0 * GalacticOrbit.eout(d2 / 0.5);
                double[][] a2 = new double[32][];
                for (int i = 0; i < 32; i++) {
                    double an = i / 32.0 * Math.PI * 2.0;
                    a2[i] = GalacticRift.sub(GalacticRift.add(c,
                            GalacticRift.add(GalacticRift.mul(Q.fx, Math.cos(an) * r2),
                                    GalacticRift.mul(Q.fy, Math.sin(an) * r2))), olho);
                }
                glow.fita(a2, i -> 2.4, i -> 0.5 * (1.0 - d2 / 0.5), br, bg, bb,
                        true, false);
            }
        }
        // The buffer is always ended. When it is empty or the vortex shader is missing, it is
        // released instead of drawn.
        BufferBuilder.RenderedBuffer buf = discos.m_231175_();
        if (nd <= 0 || vtx == null) {
            buf.m_231200_();
            return;
        }
        // uniformes: cores da facção, tempo e intensidade
        RenderSystem.setShader(() -> vtx);
        RenderSystem.setShaderTexture(0, GalacticDraw.REDEMOINHO);
        if (vtx.m_173348_("CFundo") != null)
            vtx.m_173348_("CFundo").m_5889_(GalacticDraw.r(f.fundo()), GalacticDraw.g(f.fundo()), GalacticDraw.b(f.fundo()));
        if (vtx.m_173348_("CBrilho") != null)
            vtx.m_173348_("CBrilho").m_5889_(br, bg, bb);
        if (vtx.m_173348_("CMiolo") != null)
            vtx.m_173348_("CMiolo").m_5889_(GalacticDraw.r(f.miolo()), GalacticDraw.g(f.miolo()), GalacticDraw.b(f.miolo()));
        if (vtx.m_173348_("Tempo") != null) vtx.m_173348_("Tempo").m_5985_(t);
        if (vtx.m_173348_("Intens") != null) vtx.m_173348_("Intens").m_5985_(1.2f);
        // Opaque, writing depth, with culling off so a disc can be seen from either side.
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        BufferUploader.m_231202_(buf);
        // Leaves the render state as GalacticDraw expects it for the batchers that flush later.
        GalacticDraw.restaurar();
    }

    /**
     * Set in mundo before bocas runs each frame, so glowMatrix() returns the current frame's pose.
     */
    private static org.joml.Matrix4f vistaAtual;
    private static org.joml.Matrix4f glowMatrix() { return vistaAtual; }

    // --- cápsulas: projétil com cauda ---

    private static final float[][] CORES_POSE = {
        {0.62f, 0.32f, 0.88f}, {0.92f, 0.26f, 0.26f}, {0.3f, 0.46f, 0.96f},
        {0.96f, 0.56f, 0.16f}, {0.36f, 0.82f, 0.36f}
    };

    /**
     * Draws each live capsule as a spinning model when near, plus a tail and a nose light.
     * Positions beyond lim are clamped, and clamped capsules get only the nose light.
     */
    private static void capsulas(PoseStack ps, MultiBufferSource buffers, Apresentacao a,
                                 float t, double fd, double[] olho, double lim, double fecha, float alfa) {
        GalacticOrbit.Quadro Q = a.Q;
        GalacticCinematicTimeline.Faccao f = a.f;
        float cr = GalacticDraw.r(f.raio()), cg = GalacticDraw.g(f.raio()), cb = GalacticDraw.b(f.raio());
        double[] esc = new double[1];
        for (GalacticOrbit.Capsula c : a.armada.capsulas) {
            // Position, heading and spawn fade at time t; dead capsules are skipped.
            GalacticOrbit.Pos k = GalacticOrbit.capsulaEm(Q, c, t);
            if (!k.viva()) continue;
            double[] p = k.p();
            double[] d = k.d();
            double nasce = k.nasce();
            double fogo = 0.0;
            double carga = 0.0;
            double td = 0.0;
            // na rompência cada cápsula segue o seu mergulho até a fenda
            if (a.rompida()) {
                GalacticOrbit.Mergulho m = GalacticOrbit.mergulhoCapsula(Q, c, k, fd);
                p = m.p();
                d = m.d();
                nasce = m.nasce();
                fogo = m.fogo();
                carga = m.carga();
                td = m.td();
            } else if (fecha > 0.0) {
                // ao fechar, a cápsula é puxada pra fenda e some
                p = GalacticRift.lerp(p, Q.R, fecha);
                nasce *= 1.0 - fecha;
            }
            if (nasce * alfa <= 0.01) continue;
            double[] rel = dentro(p, olho, lim, esc);
            // o modelo só é desenhado de perto
            double dist = GalacticRift.len(GalacticRift.sub(p, olho));
            // The model size ramps up from 1.5 to 7 units of distance, so a capsule shrinks away
            // instead of clipping the camera.
            double s = c.tam * nasce * GalacticRift.sm(1.5, 7.0, dist);
            // The model is drawn only within 72 units, when not clamped, and above a minimum size.
            if (dist < 72.0 && esc[0] >= 1.0 && s > 0.02) {
                // The model's y axis points opposite the heading. The reference axis changes when
                // y is near vertical, so the cross product does not degenerate. x and z are then
                // spun about y by giro.
                double[] y = GalacticRift.mul(d, -1.0);
                double[] ref = Math.abs(y[1]) > 0.9 ? GalacticRift.v(1, 0, 0) : GalacticRift.v(0, 1, 0);
                double[] x = GalacticRift.norm(GalacticRift.cross(ref, y));
                double[] z = GalacticRift.cross(x, y);
                // Spin runs 2x while travelling, until inicio + ejDur + dur, and 0.15x afterwards.
                double viaja = t < c.inicio + c.ejDur + c.dur ? 2.0 : 0.15;
                double giro = c.fase + c.giro * (t - c.inicio) * viaja;
                double cgi = Math.cos(giro), sgi = Math.sin(giro);
                // Keyed by capsule index, so each capsule keeps its own actor across frames.
                GalacticAtores.Ator at = GalacticAtores.ator("pod" + c.i, "spacepod");
                at.clipe("", false);
                GalacticAtores.desenhar(ps, buffers, at, rel,
                        GalacticRift.add(GalacticRift.mul(x, cgi), GalacticRift.mul(z, sgi)), y,
                        GalacticRift.sub(GalacticRift.mul(z, cgi), GalacticRift.mul(x, sgi)), (float) s, t * 20.0f);
            }
            // cauda pela velocidade amostrada 0,05 s à frente
            GalacticOrbit.Pos k2 = GalacticOrbit.capsulaEm(Q, c, t + 0.05f);
            double vel = k2.viva() ? GalacticRift.len(GalacticRift.sub(k2.p(), k.p())) / 0.05 : 0.0;
            if (td > 0) vel = Math.max(vel, 18.0 * td);
            // Tail strength ramps from speed 1.5 to 14.
            double rapida = GalacticRift.sm(1.5, 14.0, vel);
            // Fire blends the faction beam colour toward (1, 0.5, 0.15).
            float rr = (float) (cr * (1.0 - fogo) + fogo), rg = (float) (cg * (1.0 - fogo) + 0.5 * fogo),
                    rb = (float) (cb * (1.0 - fogo) + 0.15 * fogo);
            if (rapida > 0.02 && esc[0] >= 1.0) {
                // Under fire the tail points along w; otherwise it follows the sampled motion.
                double[] dv = fogo > 0.0 ? Q.w : GalacticRift.norm(GalacticRift.sub(k2.p(), k.p()));
                // Tail length: speed 10 at full spawn gives 2 + 5.5 = 7.5. Speed is capped at 40,
                // so the longest tail is 24.
                double len = (2.0 + 0.55 * Math.min(40.0, vel)) * nasce;
                double[][] P = {GalacticRift.sub(rel, GalacticRift.mul(dv, len)),
                    GalacticRift.sub(rel, GalacticRift.mul(dv, len * 0.45)),
                    GalacticRift.sub(rel, GalacticRift.mul(dv, 0.8))};
                double rp = rapida * alfa, fg = fogo;
                // Width and alpha grow from the far tail end, which has alpha 0, toward the
                // capsule.
                glow.fita(P, i -> (0.9 + 0.5 * i) * rp * (1.0 + fg), i -> (new double[]{0.0, 0.25, 0.4})[i] * rp, rr, rg, rb, false, false);
                nucleo.fita(P, i -> 0.18 + 0.12 * i, i -> (new double[]{0.0, 0.5, 0.85})[i] * rp,
                        1f, fg > 0.3 ? 0.85f : 1f, fg > 0.3 ? 0.6f : 1f, false, true);
            }
            // luz no nariz da cápsula e clarão durante o mergulho
            luz.ponto(GalacticRift.sub(rel, GalacticRift.mul(d, 0.9 * esc[0])), rr, rg, rb,
                    (float) ((0.45 + 0.4 * rapida + 0.4 * carga) * alfa * nasce),
                    (1.6 + 2.2 * rapida + 1.6 * carga) * esc[0]);
            // A warm flash during dive time 4.1 to 5.3 s, peaking at 4.7.
            if (td > 4.1 && td < 5.3)
                luz.ponto(rel, 1f, 0.82f, 0.55f, (float) ((1.0 - Math.abs(td - 4.7) / 0.6) * alfa), 9.0 * esc[0]);
        }
    }

    // --- esquadrões: formação em V de cinco soldados ---

    private static void esquadroes(PoseStack ps, MultiBufferSource buffers, Apresentacao a,
                                   float t, double fd, double[] olho, double fecha, float alfa) {
        // Each squad is a V of five soldiers around a leader path. Rupture dives or closing pulls
        // it toward the rift, and the whole squad fades in over 0.3 s.
        GalacticOrbit.Quadro Q = a.Q;
        String[] sold = a.f.soldados();
        for (GalacticOrbit.Esquadrao e : a.armada.esquadroes) {
            // A null leader means the squad is not present at time t.
            GalacticOrbit.Lider h = GalacticOrbit.esquadraoEm(Q, e, t);
            if (h == null) continue;
            double[] base = h.p();
            double[] d = h.d();
            boolean voando = h.voando();
            double esc = GalacticRift.sm(0.0, 0.3, t - e.inicio);
            if (a.rompida()) {
                // a rompência faz o esquadrão mergulhar em direção à fenda
                GalacticOrbit.MergulhoLider m = GalacticOrbit.mergulhoEsquadrao(Q, e, h, fd);
                base = m.p();
                d = m.d();
                voando = m.voando();
                esc *= m.esc();
            } else if (fecha > 0.0) {
                // fusão: o esquadrão é puxado pra fenda e some
                base = GalacticRift.lerp(base, Q.R, fecha);
                esc *= 1.0 - fecha;
            }
            esc *= alfa;
            if (esc <= 0.02) continue;
            // Sideways axis perpendicular to the heading and Q.u; the V_FORMA offsets are scaled
            // by 2.4 along it and against the heading.
            double[] lado = GalacticRift.norm(GalacticRift.cross(d, Q.u));
            for (int q = 0; q < 5; q++) {
                double[] fo = GalacticRift.V_FORMA[q];
                double[] p = GalacticRift.add(base,
                        GalacticRift.add(GalacticRift.mul(lado, fo[0] * 2.4), GalacticRift.mul(d, -fo[1] * 2.4)));
                // The soldier model rotates through the faction list by squad type plus slot.
                GalacticAtores.Ator at = GalacticAtores.ator("esq" + e.e + "_" + q, sold[(e.tipo + q) % sold.length]);
                if (voando) {
                    at.clipe("invasao.fly_fast", true);
                    // Each slot's animation tick is shifted by 0.37 s, so members do not move in
                    // lockstep.
                    voando(ps, buffers, at, p, d, Q.u, olho, (float) esc, (t + q * 0.37) * 20.0f);
                    luz.ponto(GalacticRift.sub(GalacticRift.sub(p, GalacticRift.mul(d, 1.2)), olho),
                            GalacticDraw.r(a.f.brilho()), GalacticDraw.g(a.f.brilho()), GalacticDraw.b(a.f.brilho()),
                            (float) (0.35 * esc), 2.4);
                } else {
                    at.clipe("invasao.fly_idle4", true);
                    empe(ps, buffers, at, p, Q.w, Q.u, olho, (float) esc, (t + q * 0.37) * 20.0f);
                }
            }
        }
    }

    // --- a nave da facção ---

    private static void nave(PoseStack ps, Apresentacao a, float t, double fd, double[] olho, double fecha, float alfa) {
        // The ship follows naveEm. Once ruptured it dives and disappears when m[3] falls below
        // 0.3; while closing it recedes to 46 units behind the rift along w.
        GalacticOrbit.Quadro Q = a.Q;
        GalacticOrbit.Nave nv = GalacticOrbit.naveEm(Q, t);
        if (nv == null || alfa <= 0.02) return;
        double[] p = nv.p();
        // Its up axis leans back against the heading by 0.12.
        double[] cimo = GalacticRift.norm(GalacticRift.add(Q.u, GalacticRift.mul(nv.d(), -0.12)));
        if (a.rompida()) {
            double[] m = GalacticOrbit.mergulhoNave(Q, nv, fd);
            if (m[3] < 0.3) return; // já engolida pela fenda
            p = GalacticRift.v(m[0], m[1], m[2]);
        } else if (fecha > 0.0) {
            // ao fechar, a nave recua para trás da fenda
            p = GalacticRift.lerp(p, GalacticRift.sub(Q.R, GalacticRift.mul(Q.w, 46.0)), fecha);
        }
        double[] sol = solDaCena();
        a.nave.desenharEm(ps, olho, p, cimo, nv.giro(), sol, Q.R, Q.w, t);
    }

    /** Direção do sol a partir do estado cósmico; uma direção fixa quando não há sol. */
    private static double[] solDaCena() {
        // Only the body with id dragonminez:sun counts, and only while a scene exists. Otherwise
        // the fixed direction is used.
        for (CosmosBodyStateS2C b : ChampionsCosmosClientState.snapshot()) {
            if ("dragonminez:sun".equals(b.bodyId()) && atual != null) {
                return GalacticRift.norm(GalacticRift.sub(GalacticRift.v(b.x(), b.y(), b.z()), atual.Q.R));
            }
        }
        return GalacticRift.norm(GalacticRift.v(-0.6, 0.5, 0.3));
    }

    // --- destaque da casta na vanguarda + a vanguarda da onda 1 ---

    private static void destaque(PoseStack ps, MultiBufferSource buffers, Apresentacao a, float t, double[] olho) {
        // Draws the highlight group. Estado 1 is the arrived pose, with variant-specific
        // animation; any other estado is flight.
        if (a.fim != null) return; // sem destaque depois do fim
        GalacticOrbit.Quadro Q = a.Q;
        GalacticOrbit.Ancora h = GalacticOrbit.destaqueEm(Q, a.destaque, t);
        if (h == null) return;
        double[][] forma = GalacticOrbit.FORMA_DESTAQUE[a.destaque];
        // The loop is bounded by both the member list and the formation, whichever is shorter.
        for (int m = 0; m < a.membros.length && m < forma.length; m++) {
            double[] d = h.d();
            double[] lado = GalacticRift.norm(GalacticRift.cross(d, Q.u));
            double[] cima = GalacticRift.norm(GalacticRift.cross(lado, d));
            double[] fo = forma[m];
            double[] p = GalacticRift.add(h.p(),
                    GalacticRift.add(GalacticRift.mul(lado, fo[0]),
                            GalacticRift.add(GalacticRift.mul(d, -fo[1]), GalacticRift.mul(cima, fo[2]))));
            GalacticAtores.Ator at = GalacticAtores.ator("destaque" + m, a.membros[m]);
            if (h.estado() == 1) {
                // tl counts from 8.8 s into the scene.
                float tl = t - 8.8f;
                if (a.destaque == 1) {
                    // Variant 1 staggers the poses: member m poses 0.3 + 0.42 * m s into tl, so
                    // member 2 starts at 1.14 s. The pose index is clamped to the last entry.
                    float vez = 0.3f + m * 0.42f;
                    if (tl >= vez) {
                        at.clipe(GalacticCinematicTimeline.POSE_GINYU[Math.min(m, GalacticCinematicTimeline.POSE_GINYU.length - 1)], false);
                        empe(ps, buffers, at, p, Q.w, Q.u, olho, 1.0f, (tl - vez) * 20.0f);
                    } else {
                        at.clipe("invasao.fly_idle4", true);
                        empe(ps, buffers, at, p, Q.w, Q.u, olho, 1.0f, (t + m) * 20.0f);
                    }
                    // fumaça colorida em volta de quem faz a pose
                    double dp = tl - vez - 0.14;
                    float[] cc = CORES_POSE[m % 5];
                    if (dp > 0.0 && dp < 1.3) {
                        for (int q = 0; q < 14; q++) {
                            double an = q / 14.0 * Math.PI * 2.0 + m;
                            double rr = 0.4 + 1.5 * (1.0 - Math.pow(1.0 - Math.min(1.0, dp / 0.5), 2.0))
                                    * (0.7 + 0.3 * Math.sin(q * 7.1));
                            fumaca.ponto(GalacticRift.sub(GalacticRift.add(p,
                                    GalacticRift.add(GalacticRift.mul(Q.k, 1.4),
                                            GalacticRift.add(GalacticRift.mul(Q.s, Math.cos(an) * rr),
                                                    GalacticRift.mul(Q.u, 1.0 + Math.sin(an) * rr)))), olho),
                                    cc[0], cc[1], cc[2],
                                    (float) (0.6 * Math.min(1.0, dp * 8.0) * (1.0 - GalacticRift.sm(0.8, 1.2, dp))),
                                    0.7 + 0.5 * dp);
                        }
                    }
                } else if (a.destaque == 2) {
                    // o líder posa parado; os demais pairam
                    if (m == 0) {
                        // The leader holds a fixed frame, tick 26.
                        at.clipe("invasao.pose_cooler", false);
                        empe(ps, buffers, at, p, Q.w, Q.u, olho, 1.0f, 26.0);
                    } else {
                        at.clipe("invasao.fly_idle4", true);
                        empe(ps, buffers, at, p, Q.w, Q.u, olho, 1.0f, (t + m * 0.5) * 20.0f);
                    }
                } else {
                    // todos carregam ki_ball, com uma luz sobre a mão
                    at.clipe("invasao.ki_ball", false);
                    // Every other variant, 0 included, plays ki_ball with a 0.12 s stagger; the
                    // hand light fades in from tl 0.3 over half a second.
                    empe(ps, buffers, at, p, Q.w, Q.u, olho, 1.0f, (tl + m * 0.12) * 20.0);
                    if (tl > 0.3f) {
                        luz.ponto(GalacticRift.sub(GalacticRift.add(p,
                                        GalacticRift.add(GalacticRift.mul(Q.u, 1.3), GalacticRift.mul(Q.w, 0.6))), olho),
                                GalacticDraw.r(a.f.brilho()), GalacticDraw.g(a.f.brilho()), GalacticDraw.b(a.f.brilho()),
                                Math.min(1.0f, (tl - 0.3f) * 2.0f), 1.2 + 0.3 * Math.sin(t * 20.0f + m));
                    }
                }
            } else {
                // In flight the fast clip plays above speed 12.
                at.clipe(h.vel() > 12.0 ? "invasao.fly_fast" : "invasao.fly", true);
                voando(ps, buffers, at, p, d, Q.u, olho, (float) h.alfa(), (t + m * 0.23) * 20.0f);
                luz.ponto(GalacticRift.sub(GalacticRift.sub(p, GalacticRift.mul(d, 1.2)), olho),
                        GalacticDraw.r(a.f.brilho()), GalacticDraw.g(a.f.brilho()), GalacticDraw.b(a.f.brilho()),
                        (float) (0.3 * h.alfa()), 2.2);
            }
        }
    }

    private static void vanguarda(PoseStack ps, MultiBufferSource buffers, Apresentacao a, float t, double[] olho) {
        // Each mouth sends two vanguard members; the model is picked by (b.g + j) modulo the
        // vanguard list. Nothing is drawn after a result.
        if (a.fim != null) return;
        GalacticOrbit.Quadro Q = a.Q;
        for (GalacticOrbit.Boca b : a.bocas) {
            for (int j = 0; j < 2; j++) {
                GalacticOrbit.Vanguarda k = GalacticOrbit.vanguardaEm(Q, b, j, t);
                if (k == null || k.alfa() <= 0.02) continue;
                GalacticAtores.Ator at = GalacticAtores.ator("vang" + b.g + "_" + j,
                        a.vanguarda[(b.g + j) % a.vanguarda.length]);
                at.clipe(k.voando() ? "invasao.fly_fast" : "invasao.fly_idle4", true);
                empe(ps, buffers, at, k.p(), Q.w, Q.u, olho, (float) k.alfa(), (t + j * 0.3) * 20.0f);
                if (k.voando()) {
                    luz.ponto(GalacticRift.sub(GalacticRift.sub(k.p(), GalacticRift.mul(Q.w, 0.8)), olho),
                            GalacticDraw.r(a.f.brilho()), GalacticDraw.g(a.f.brilho()), GalacticDraw.b(a.f.brilho()),
                            0.6f, 3.0);
                }
            }
        }
    }

    // --- posa de um ator: a direção vira o eixo -Z, o cima o +Y ---

    private static void voando(PoseStack ps, MultiBufferSource buffers, GalacticAtores.Ator a, double[] p,
                               double[] d, double[] u, double[] olho, float esc, double tick) {
        // Poses a flying actor: d becomes -Z and u, made orthogonal to d, becomes +Y. If u is
        // parallel to d, up falls back to d crossed with the x axis.
        if (esc <= 0.001f) return;
        double[] up = GalacticRift.sub(u, GalacticRift.mul(d, GalacticRift.dot(u, d)));
        up = GalacticRift.len(up) < 0.001
                ? GalacticRift.norm(GalacticRift.cross(d, GalacticRift.v(1, 0, 0)))
                : GalacticRift.norm(up);
        double[] z = GalacticRift.mul(d, -1.0);
        double[] x = GalacticRift.cross(up, z);
        GalacticAtores.desenhar(ps, buffers, a, GalacticRift.sub(p, olho), x, up, z, esc, tick);
    }

    private static void empe(PoseStack ps, MultiBufferSource buffers, GalacticAtores.Ator a, double[] p,
                             double[] d, double[] cima, double[] olho, float esc, double tick) {
        // Poses a standing actor: cima stays +Y and d, projected onto the plane perpendicular to
        // it, becomes the forward axis, -Z.
        if (esc <= 0.001f) return;
        // de pé: a direção projetada no plano perpendicular a cima vira a frente
        double[] z = GalacticRift.mul(GalacticRift.norm(
                GalacticRift.sub(d, GalacticRift.mul(cima, GalacticRift.dot(d, cima)))), -1.0);
        double[] x = GalacticRift.cross(cima, z);
        GalacticAtores.desenhar(ps, buffers, a, GalacticRift.sub(p, olho), x, cima, z, esc, tick);
    }

}
