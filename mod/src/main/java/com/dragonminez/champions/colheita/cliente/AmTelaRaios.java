package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmRaiosCalc;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Computes the 2D god-ray parameters on the client, every frame: the sun / eclipse
 * direction is projected to the screen with the current projection and view. */
final class AmTelaRaios {

    private AmTelaRaios() {}

    /**
     * Shared by calcular and antesDoComp, and never reset here, so only the first failure of
     * either one is logged for the whole session.
     */
    private static boolean avisou;

    /** Fills raioK + raioPos + raioCor + solTela (+ bloom, raioExp) of the params for THIS frame. */
    static void calcular(AmTela.Params p) {
        // Cleared first so any early return or exception below leaves the rays off for this frame.
        p.raioK = 0;
        p.bloom = BLOOM ? 1 : 0;
        try {
            FonteQ s = fonte();
            // Exposure is set even when the source has no direction, before the return below.
            if (s != null) p.raioExp = s.exp; // exposure for the ray pass
            if (s == null || s.f == null || s.f.dir() == null) return;
            double[] u = s.f.dir();
            // far point along the source direction → NDC through projection × view
            Vector4f v = new Vector4f((float) (u[0] * 500), (float) (u[1] * 500), (float) (u[2] * 500), 1);
            // Copies proj so the shared matrix is not changed; proj.mul(vista) applies the view
            // first, then the projection.
            new Matrix4f(AmTela.proj).mul(AmTela.vista).transform(v);
            // Keeps w away from zero but keeps its sign: w = 0 gives 1e-6, w = -1e-8 gives -1e-6,
            // so a source behind the camera still lands mirrored instead of dividing by zero.
            float w = Math.abs(v.w()) < 1e-6f ? (v.w() < 0 ? -1e-6f : 1e-6f) : v.w();
            float listoX = v.x() / w, listoY = v.y() / w;           // NDC in [-1,1]
            // view-space direction; forward is -z
            Vector3f d = new Vector3f((float) u[0], (float) u[1], (float) u[2]);
            // Only the rotation applies to a direction, so -d.z() is positive when the source is
            // in front of the camera.
            AmTela.vista.transformDirection(d);
            AmRaiosCalc.Raios r = AmRaiosCalc.raios(s.f, listoX, listoY, -d.z(), p.ou, p.ouC);
            p.raioK = r.k; p.raioPos = r.pos; p.raioCor = r.cor; p.solTela = r.solTela;
        } catch (RuntimeException | LinkageError ex) {
            // rays stay off for this frame; warn only once
            p.raioK = 0;
            if (!avisou) {
                avisou = true;
                AmCliente.LOG.warn("[Amanhecer] the screen rays could not be computed (off for this frame): {}", ex.toString());
            }
        }
    }

    // =====================================================================
    // OPTIONS (-Ddragonminez.champions.amanhecer.pos.*)
    // =====================================================================

    /** Bloom on/off (default on). */
    static final boolean BLOOM = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.pos.bloom", "true"));

    // =====================================================================
    // RENDER TARGETS + POST PASSES (init/resize/shutdown; the disposal is
    // fully tolerant)
    // =====================================================================

    /** Half-resolution targets for the ray pass and its blur. */
    static RenderTarget raioA, raioB;
    /** Bright pass + horizontal/vertical blur. */
    static PostPass alto, borraH, borraV;
    /** bloom hierarchy (bloom on only): chain from the ray buffer (A) down, with blur at each level. */
    static PostPass desce2, borraH2, borraV2;   // A (half)     → quarter
    static PostPass desce3, borraH3, borraV3;   // quarter      → eighth
    static RenderTarget b2A, b2B, b3A, b3B;

    /** Recreates the targets + passes at the new resolution (on failure everything stays null = off). */
    static void preparar(RenderTarget main, int w, int h) {
        // Releases the old targets before a resize, so repeated calls do not pile up GPU targets.
        fechar();
        try {
            // half-res ray buffers
            w = Math.max(2, w / 2);
            h = Math.max(2, h / 2);
            raioA = new AmTelaPos.Alvo16(w, h);
            raioB = new AmTelaPos.Alvo16(w, h);
            alto = AmTelaPos.passe("amanhecer_raio_alto", main, raioA);      // main → A
            borraH = AmTelaPos.passe("amanhecer_borra", raioA, raioB);        // blur H (A→B)
            // Blurring back into A means the blurred rays end up in raioA, which is what the
            // composite and desce2 read.
            borraV = AmTelaPos.passe("amanhecer_borra", raioB, raioA);        // blur V (B→A)
            if (BLOOM) {
                // hierarchical bloom: down to 1/8 of the screen
                b2A = new AmTelaPos.Alvo16(Math.max(2, w / 2), Math.max(2, h / 2));  // 1/4
                // The B buffer matches A's size so the ping-pong blur keeps the same texel step.
                b2B = new AmTelaPos.Alvo16(b2A.f_83915_, b2A.f_83916_);
                b3A = new AmTelaPos.Alvo16(Math.max(2, w / 4), Math.max(2, h / 4));  // 1/8
                b3B = new AmTelaPos.Alvo16(b3A.f_83915_, b3A.f_83916_);
                desce2 = AmTelaPos.passe("amanhecer_borra", raioA, b2A);     // A → 1/4
                borraH2 = AmTelaPos.passe("amanhecer_borra", b2A, b2B);
                borraV2 = AmTelaPos.passe("amanhecer_borra", b2B, b2A);
                desce3 = AmTelaPos.passe("amanhecer_borra", b2A, b3A);        // 1/4 → 1/8
                borraH3 = AmTelaPos.passe("amanhecer_borra", b3A, b3B);
                borraV3 = AmTelaPos.passe("amanhecer_borra", b3B, b3A);
            }
        } catch (Exception ex) {
            // the rest of the screen pass goes on without rays/bloom
            AmCliente.LOG.warn("[Amanhecer] the screen rays/bloom did not load (the rest of the screen pass goes on): {}", ex.toString());
            // Drops whatever was half created; with all fields null the checks in antesDoComp turn
            // rays and bloom off.
            fechar();
        }
    }

    static void fechar() {
        // Each close is guarded on its own so one failure does not stop the rest from being
        // released.
        for (PostPass q : new PostPass[]{alto, borraH, borraV, desce2, borraH2, borraV2,
                desce3, borraH3, borraV3}) {
            if (q != null) try { q.close(); } catch (RuntimeException e) { /* tolerant */ }
        }
        for (RenderTarget q : new RenderTarget[]{raioA, raioB, b2A, b2B, b3A, b3B}) {
            if (q != null) try { q.m_83930_(); } catch (RuntimeException e) { /* tolerant */ }
        }
        // Nulled after release so a second fechar is harmless and antesDoComp sees the off state.
        alto = borraH = borraV = desce2 = borraH2 = borraV2 = null;
        desce3 = borraH3 = borraV3 = null;
        raioA = raioB = b2A = b2B = b3A = b3B = null;
    }

    // blur step = one texel of the target's current size, horizontal then vertical
    static void borrar(PostPass h, PostPass v, RenderTarget alvo) {
        // Step of one texel: on a 960-wide target Dir = (1/960, 0).
        h.m_110074_().m_108960_("Dir").m_7971_(1f / alvo.f_83915_, 0f);
        h.m_110065_(0f);
        v.m_110074_().m_108960_("Dir").m_7971_(0f, 1f / alvo.f_83916_);
        v.m_110065_(0f);
    }

    /** Runs the passes of THIS frame and binds samplers + uniforms in the composite
     *  (always 3 samplers, falling back to the main target). */
    static void antesDoComp(EffectInstance comp, AmTela.Params p) {
        // Only desce2, borraH3 and b3A are checked; preparar builds the bloom set all or nothing.
        boolean wantBloom = p.bloom > 0.5f && desce2 != null && borraH3 != null && b3A != null;
        // The ray pass still runs with raioK near 0 when bloom is wanted, because bloom
        // downsamples raioA.
        boolean radOk = (p.raioK > 0.001 || wantBloom)
                && alto != null && borraH != null && borraV != null && raioA != null;
        boolean bloomOk = false;
        if (radOk) {
            try {
                // 1) ray pass into raioA + blur
                alto.m_110074_().m_108960_("RaioExp").m_5985_((float) p.raioExp);
                alto.m_110065_(0);
                borrar(borraH, borraV, raioA);
                // 2) hierarchical bloom on the ray buffer (raioA): downsampled + blurred at each level
                if (wantBloom) {
                    desce2.m_110074_().m_108960_("Dir").m_7971_(0f, 0f);  // Dir(0,0): plain downsample
                    desce2.m_110065_(0);
                    borrar(borraH2, borraV2, b2A);
                    desce3.m_110074_().m_108960_("Dir").m_7971_(0f, 0f);
                    desce3.m_110065_(0);
                    borrar(borraH3, borraV3, b3A);
                    bloomOk = true;
                }
            } catch (RuntimeException ex) {
                radOk = false;
                bloomOk = false;
                if (!avisou) {
                    avisou = true;
                    AmCliente.LOG.warn("[Amanhecer] the screen rays/bloom failed (off): {}", ex.toString());
                }
                // The passes stay null until the next preparar, so later frames skip straight to
                // the main-target fallback.
                fechar();
            }
        }

        // 3) bind samplers, falling back to the MAIN target
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // The composite always gets three samplers; when a stage is off the main target stands in
        // and RaioK or Bloom below is 0.
        RenderTarget raioAlvo = radOk ? raioA : main;
        RenderTarget bl1 = bloomOk ? b2A : main;   // 1/4
        RenderTarget bl2 = bloomOk ? b3A : main;   // 1/8
        comp.m_108954_("RaioSampler", raioAlvo::m_83975_);
        comp.m_108954_("Bloom2Sampler", bl1::m_83975_);
        comp.m_108954_("Bloom3Sampler", bl2::m_83975_);
        comp.m_108960_("RaioK").m_5985_(radOk ? (float) p.raioK : 0f);
        comp.m_108960_("Bloom").m_5985_(bloomOk ? 1f : 0f);
        // Set whether or not bloom ran: flash 1 gives BloomK 0.6.
        comp.m_108960_("BloomK").m_5985_((float) (p.flash * 0.6));
    }

    /** Ray source plus its exposure. */
    record FonteQ(AmRaiosCalc.Fonte f, double exp) {}

    /** Source of THIS frame: the stage sun at the end of the spawn sky, otherwise
     *  the world sky (sun / eclipse, eclipse gated by eclipse×(1-estilhaço)). */
    static FonteQ fonte() {
        String id = AmPalco.atual();
        // The stage sun is used only at the end of the spawn sky from step 1 on; otherwise, or
        // with no state, the world sky is used.
        if ("ceu_spawn_fim".equals(id) && AmPalco.reino(id) instanceof AmReinoCeuSpawn sp && sp.fim && sp.passo >= 1) {
            AmMotor.Estado est = AmCliente.estado();
            if (est != null) {
                double fase = est.parte != null ? est.parte.t() : est.t;
                // stage sun rotated by the facing (fx, fz)
                double amx = AmCliente.fx(), amz = AmCliente.fz();
                double lx = sp.sol[0], ly = sp.sol[1], lz = sp.sol[2];
                // Rotates the stage sun by the facing: fx = 1, fz = 0 maps (lx, ly, lz) to (-lz,
                // ly, lx).
                double mx = -amz * lx - amx * lz, my = ly, mz = amx * lx - amz * lz;
                double[] u = AmRaiosCalc.norm(new double[]{mx, my, mz});
                // exposure of the current PalcoQuadro when it is this stage
                AmPalcoQuadro q = AmPalco.Q;
                // 1.45 is the same exposure the world sky uses below.
                double exp = (q != null && "ceu_spawn_fim".equals(q.palco)) ? q.exposicao : 1.45;
                return new FonteQ(AmRaiosCalc.solPalco(u,
                        est.curva("spawn.sol.forca", 1.0), est.curva("spawn.sol.azul", 0.0),
                        est.curva("spawn.inverno", 0.0), fase), exp);
            }
        }
        double sol = AmMundo.cv("ceu.sol");
        // Eclipse weight shrinks as the shattering grows: eclipse 1 with estilhaco 0.25 gives
        // 0.75.
        double baixo = AmMundo.cv("ceu.eclipse") * (1 - AmMundo.cv("ceu.estilhaco"));
        AmMundoCeu.direcoes();
        double[] eA = d(AmMundoCeu.SOL0), eB = d(AmMundoCeu.SOL1);
        double[] u = AmRaiosCalc.dirSol(eA, eB, sol);
        return new FonteQ(AmRaiosCalc.ceu(sol, u, baixo, AmRaiosCalc.norm(d(AmMundoCeu.ECL))), 1.45);
    }

    /**
     * Needs at least three elements; extra ones are dropped.
     */
    static double[] d(float[] a) {
        return new double[]{a[0], a[1], a[2]};
    }
}
