/*
 * Draws a frame of a tunnel scene: a tube mesh of radius 36 running 450 units either side of the
 * origin along z, plus sprite and stroke batches for streaks, sparks, shard events, rings,
 * barriers, lightning, aurora curtains and stars. Timeline curves named "nt.tunel.*" read from the
 * frame, together with on/off keys from NsChaves, set every intensity and colour. desenhar clears
 * the shared batches, fills them directly and through novos, auroraDentro, olhosDoFundo and
 * blocoDeNeve, then draws them in a fixed order. The colour arrays it blends each frame are also
 * used by those helpers. depoisDosCorpos later reuses lBrilho for a camera-facing white veil. The
 * tube is built lazily, dropped by liberar, and the curved-tube shader arrives through the mod-bus
 * registration class at the end.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.NsQualidade;
import com.dragonminez.champions.natal.show.cliente.mundo.NsAtores;
import com.dragonminez.champions.natal.show.cliente.mundo.NsMundo;
import com.dragonminez.champions.natal.show.cliente.mundo.NsVocCalc;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

public final class AmReinoNevasca extends AmReino {

    @Override public String id() { return "nevasca"; }

    AmPalcoGl.Malha tubo;
    final AmPalcoLote lRastro = new AmPalcoLote("nevasca_rastro", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lBrilho = new AmPalcoLote("nevasca_brilho", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lFaisca = new AmPalcoLote("nevasca_faisca", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lVeu = new AmPalcoLote("nevasca_veu", AmPalcoLote.Mistura.ALFA);
    final AmPalcoLote lFeixe = new AmPalcoLote("nevasca_feixe", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lEscuro = new AmPalcoLote("nevasca_escuro", AmPalcoLote.Mistura.ALFA);

    static final double[] BRANCO = {1.25, 1.40, 1.55};
    static final double[] OLHO = {0.72, 1.40, 1.60};
    static final double RAIO = 36.0;
    static final double MEIO = 450.0;

    /**
     * Builds the tube only once, while tubo is null. The axis samples and a closed 65-point unit
     * circle are passed to extrudar, with a constant radius of 36 for every sample.
     */
    boolean construir() {
        if (tubo != null) return true;
        double meio = MEIO, raio = RAIO;
        var linhas = new ArrayList<double[]>();
        // Each entry holds an axis point at -z, the vector (0,0,-1) and the running length z+450.
        // The first entry's length is 0 and the last is 900. The +0.01 keeps the final sample at
        // 450 despite floating-point accumulation, which gives 61 samples at a step of 15.
        for (double z = -meio; z <= meio + 0.01; z += 15)
            linhas.add(new double[]{0, 0, -z, 0, 0, -1, z + meio});
        var perfil = new double[65][];
        // Index 64 lands on angle 2π, repeating index 0 so the profile ring closes.
        for (int i = 0; i <= 64; i++) {
            double ang = (i / 64.0) * Math.PI * 2;
            perfil[i] = new double[]{Math.cos(ang), Math.sin(ang)};
        }
        tubo = new AmPalcoGl.MalhaB()
                .extrudar(linhas, perfil, 30.0, k -> raio, null, false)
                .enviar("nevasca_tubo");
        AmPalcoLote.RASTRO(); AmPalcoLote.BRILHO(); AmPalcoLote.FAISCA();
        AmPalcoLote.branco(); AmPalcoLote.FEIXE(); AmPalcoLote.MANCHA();
        return true;
    }

    @Override
    public boolean preparar() {
        // When the client profile flag is set this returns without building. desenhar then builds
        // the tube on its first call.
        if (AmCliente.perfil().mundoAmanhecer) return true;
        return construir();
    }

    static final double[] GELO = {1.15, 1.45, 1.65};
    static final double[] AURORA = {0.18, 1.05, 0.72};
    static final double[] FUNDO = {0.07, 0.13, 0.26};

    @Override
    public double[] fundo(AmPalcoQuadro f) {
        double aurora = aurora(f);
        double neve = neve(f);
        double r = AmPalcoRuido.lerp(0.45, 0.80, neve);
        double g = AmPalcoRuido.lerp(0.58, 0.84, neve);
        double b = AmPalcoRuido.lerp(0.72, 0.90, neve);
        return new double[]{AmPalcoRuido.lerp(r, NOITE[0], aurora),
                AmPalcoRuido.lerp(g, NOITE[1], aurora),
                AmPalcoRuido.lerp(b, NOITE[2], aurora)};
    }

    static double neve(AmPalcoQuadro f) {
        // Returns 0 unless both "tunel" and "avalanche" are on. Otherwise the curve, defaulting to
        // 0, is clamped to [0,1].
        if (!NsChaves.ligado("tunel") || !NsChaves.ligado("avalanche")) return 0;
        return AmPalcoRuido.clamp(f.curva("nt.tunel.neve", 0), 0, 1);
    }

    static double aurora(AmPalcoQuadro f) {
        // Same gating as neve, using the "aurora" key and curve.
        if (!NsChaves.ligado("tunel") || !NsChaves.ligado("aurora")) return 0;
        return AmPalcoRuido.clamp(f.curva("nt.tunel.aurora", 0), 0, 1);
    }

    static final double[] GELO_V = {1.25, 1.10, 1.70};
    static final double[] AURORA_V = {0.95, 0.34, 1.10};
    static final double[] FUNDO_V = {0.10, 0.04, 0.22};

    /**
     * Per-frame scratch colours rewritten at the start of each desenhar. novos, the spark loop and
     * corDoEvento read them afterwards, so they only hold current values once desenhar has blended
     * them.
     */
    private final double[] corOuro = new double[3];
    private final double[] corRosa = new double[3];
    private final double[] corVio = new double[3];

    private final double[] posEvento = new double[3];

    // 7 floats por segmento de raio
    private final float[] raios = new float[427];

    @Override
    public void desenhar(AmPalcoQuadro f, MultiBufferSource.BufferSource buf) {
        if (tubo == null) construir();
        double t = f.t;
        double vel = AmPalcoRuido.clamp(f.curva("nt.tunel.vel", 0.5), 0, 2);
        double branco = AmPalcoRuido.clamp(f.curva("nt.tunel.branco", 0.2), 0, 1);
        double medias = NsMundo.relogio();
        // The tube runs toward negative z, so the negated camera z is how far along the tube the
        // camera is. Streaks, rings and glows are placed relative to it.
        double dist = -f.cam[2];
        boolean tunelOn = NsChaves.ligado("tunel");
        double cor = tunelOn ? AmPalcoRuido.clamp(f.curva("nt.tunel.cor", 0), 0, 1) : 0;
        double olhos = tunelOn ? AmPalcoRuido.clamp(f.curva("nt.tunel.olhos", 0), 0, 1) : 0;

        ShaderInstance curvo = TUBO_CURVO;
        // The curved path needs the shader from registration (non-null), the tunnel on, and the
        // "tunelcurva" key. Otherwise curva stays 0 and every tunelDesvio call gets 0.
        boolean curvaAtiva = tunelOn && curvo != null && NsChaves.ligado("tunelcurva");
        double curva = curvaAtiva ? AmPalcoRuido.clamp(f.curva("nt.tunel.curva", 0), -1, 1) : 0;

        for (int i = 0; i < 3; i++) {
            // cor blends each base palette toward its _V variant. The second palette only goes 70%
            // of the way, even at cor=1.
            corOuro[i] = AmPalcoRuido.lerp(GELO[i], GELO_V[i], cor);
            corRosa[i] = AmPalcoRuido.lerp(AURORA[i], AURORA_V[i], cor * 0.7);
            corVio[i] = AmPalcoRuido.lerp(FUNDO[i], FUNDO_V[i], cor);
        }
        double neve = neve(f);
        double aurora = aurora(f);
        // The spin angle is read only while snow is active. It rotates the tube's model-view and
        // the streak angles together.
        double giro = neve > 0.001 ? Math.toRadians(f.curva("nt.tunel.giro", 0)) : 0;
        for (int i = 0; i < 3 && neve > 0.001; i++) {
            corOuro[i] = AmPalcoRuido.lerp(corOuro[i], NEVE_G[i], neve);
            corRosa[i] = AmPalcoRuido.lerp(corRosa[i], NEVE_A[i], neve);
            corVio[i] = AmPalcoRuido.lerp(corVio[i], NEVE_F[i], neve);
        }
        int grau = NsQualidade.grau();

        // Resets all six ring slots to z -9999 and amount 0, so slots left unfilled this frame
        // carry nothing from the previous frame.
        for (int i = 0; i < 6; i++) { aneis[i*2] = -9999f; aneis[i*2+1] = 0f; }
        int nA = 0; double surto = 0;
        for (AmMotor.EventoS es : f.eventos()) {
            // Only the first six shard events fill slots. Later ones still appear as sprites
            // further down, but do not add to surto.
            if (nA >= 6 || !"nt_estilhaco".equals(es.e().tipo)) continue;
            double dur = es.e().dur > 0 ? es.e().dur : 2.0;
            double k = AmPalcoRuido.clamp(es.idade() / dur, 0, 1);
            // Ring z runs from 160 at k=0 to -40 at k=1. The amount 0.9·tam·sin(πk) peaks at
            // k=0.5.
            aneis[nA*2] = (float)(160 - 200 * k);
            aneis[nA*2+1] = (float)(0.9 * es.e().num("tam", 1.0) * Math.sin(k * Math.PI));
            nA++;
            // The flash peaks at 0.6 when k=0.8 and decays on both sides. For example, k=0.7 gives
            // 0.6·e^-0.9 ≈ 0.24. surto keeps the largest flash over all events.
            double flash = 0.6 * Math.exp(-Math.abs(k - 0.80) * 9.0);
            surto = Math.max(surto, flash);
        }

        // The curved shader is used only when |curva| exceeds 1e-4, and only that shader receives
        // the "Curva" uniform.
        ShaderInstance shader = curvaAtiva && Math.abs(curva) > 1e-4 ? curvo : AmReinoTunel.TUBO;
        if (shader != null && tubo != null) {
            AmPalcoGl.opaco(shader);
            AmPalcoGl.u(shader, "CamPos", f.cam);
            if (shader == curvo) AmPalcoGl.u(shader, "Curva", new float[]{(float) curva});
            // Packs scroll time (faster with vel), brightness 0.4–1.0 from branco, the shard
            // surge, and the tube half-length of 450.
            AmPalcoGl.u(shader, "Tubo", (float)(t * (0.7 + 0.9 * vel)),
                    (float)(0.4 + 0.6 * branco), (float) surto, 450f);
            AmPalcoGl.u(shader, "Aneis0", aneis[0], aneis[1], aneis[2], aneis[3]);
            AmPalcoGl.u(shader, "Aneis1", aneis[4], aneis[5], aneis[6], aneis[7]);
            AmPalcoGl.u(shader, "Aneis2", aneis[8], aneis[9], aneis[10], aneis[11]);
            AmPalcoGl.u(shader, "Ouro", corOuro);
            AmPalcoGl.u(shader, "Rosa", corRosa);
            AmPalcoGl.u(shader, "Vio", corVio);
            // Exposure rises with branco and is almost removed by aurora. With branco=0.2 and
            // aurora=0 it is 1.16·exposicao; with aurora=1 it is 0.03·(1+0.8·branco)·exposicao.
            AmPalcoGl.u(shader, "Exposicao",
                    new float[]{(float)(f.exposicao * (1.0 + 0.8 * branco) * (1 - 0.97 * aurora))});
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // The shared static MV_GIRO is overwritten with f.mv and then rotated, which leaves
            // f.mv untouched for later draws.
            if (giro != 0) {
                MV_GIRO.set(f.mv).rotateZ((float) giro);
                AmPalcoGl.desenhar(tubo, shader, MV_GIRO, f.proj);
            } else {
                AmPalcoGl.desenhar(tubo, shader, f.mv, f.proj);
            }
        }

        lBrilho.limpar(); lBrilho.textura(AmPalcoLote.BRILHO());
        // The far glow sits near the tube's end, shifted by the curve offset. Its alpha fades out
        // as olhos rises and falls to 0 at aurora=1.
        lBrilho.sprite(f, NsVocCalc.tunelDesvio(curva, 444.0 - dist), 0, -444.0,
                36 * (2.2 + 1.6 * branco), BRANCO[0], BRANCO[1], BRANCO[2],
                0.75 * (1 - 0.9 * olhos) * (1 - aurora));
        lFeixe.limpar(); lFeixe.textura(AmPalcoLote.FEIXE());
        // olhosDoFundo adds beams to lFeixe, so lFeixe has to be cleared on the line above first.
        if (olhos > 0.01) olhosDoFundo(f, dist, curva, olhos, grau);

        // Actors are drawn and the buffer is flushed while depth writes are still on. The
        // translucent batches after this are depth-tested but write no depth.
        NsAtores.desenhar(f, buf, false);
        buf.m_109911_();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);

        lRastro.limpar(); lRastro.textura(AmPalcoLote.RASTRO());
        lFaisca.limpar(); lFaisca.textura(AmPalcoLote.FAISCA());

        if (tunelOn) {
            int n = f.pedir(500);
            // avanco scrolls the streaks toward the camera, and comp lengthens them from 2.5 to
            // 16.5 as vel goes 0→2.
            double avanco = t * (60 + 80 * vel);
            double comp = 2.5 + 7.0 * vel;
            for (int i = 0; i < n; i++) {
                double ang = AmPalcoRuido.hash(i, 19) * Math.PI * 2 + giro;
                double rr = 6 + 26 * AmPalcoRuido.hash(i, 37);
                // The double modulo keeps the offset in [0,300) even when the difference is
                // negative. For example, 30-100 = -70 → -70+300 → 230, so z = dist+170.
                double z = dist - 60 + ((AmPalcoRuido.hash(i, 53) * 300.0 - avanco) % 300.0
                        + 300.0) % 300.0;
                // Product of two sss terms, the second with its edges reversed, scaled by 0.75.
                // Streaks scoring 0.01 or less are skipped.
                double prox = AmPalcoRuido.sss(dist - 4, dist + 10, z)
                        * AmPalcoRuido.sss(dist + 240, dist + 150, z) * 0.75;
                double desv = NsVocCalc.tunelDesvio(curva, z - dist);
                double x = Math.cos(ang) * rr + desv;
                double y = Math.sin(ang) * rr;
                if (prox <= 0.01) continue;
                // Each streak is a stroke from z+comp to z, tinted 40% of the way toward GELO_V by
                // cor and dimmed by prox.
                lRastro.traco(f, x, y, -(z + comp), x, y, -z,
                        0.05, 0.16 + 0.1 * AmPalcoRuido.hash(i, 71),
                        AmPalcoRuido.lerp(BRANCO[0], GELO_V[0], cor * 0.4) * prox,
                        AmPalcoRuido.lerp(BRANCO[1], GELO_V[1], cor * 0.4) * prox,
                        AmPalcoRuido.lerp(BRANCO[2], GELO_V[2], cor * 0.4) * prox, 1.0);
            }
            int nG = f.pedir(160);
            for (int i = 0; i < nG; i++) {
                double ang = AmPalcoRuido.hash(i, 23) * Math.PI * 2 + t * 0.1;
                double rr = 9 + 24 * AmPalcoRuido.hash(i, 25);
                // Same wrapping as the streaks, over 240 units starting 20 behind the camera,
                // scrolling at 18–78 units per second of t.
                double z = dist - 20 + ((AmPalcoRuido.hash(i, 27) * 240.0
                        - t * (18 + 30 * vel)) % 240.0 + 240.0) % 240.0;
                // Twinkle comes from the sine of the clock with a per-index phase. Every third
                // spark (i%3==0) takes corRosa, the rest corOuro.
                double cint = (0.5 + 0.5 * Math.sin(medias * 5 + i * 1.7))
                        * AmPalcoRuido.sss(dist - 2, dist + 6, z) * AmPalcoRuido.sss(dist + 220, dist + 120, z);
                if (cint <= 0.01) continue;
                double[] cs = (i % 3 == 0) ? corRosa : corOuro;
                double desv = NsVocCalc.tunelDesvio(curva, z - dist);
                lFaisca.sprite(f, Math.cos(ang) * rr + desv, Math.sin(ang) * rr, -z,
                        0.6 + 0.8 * AmPalcoRuido.hash(i, 33), cs[0] * cint, cs[1] * cint,
                        cs[2] * cint, cint);
            }

            // lNeveAlfa is cleared only inside this tunel branch, and it is drawn further down
            // only under the same tunelOn condition.
            lNeveAlfa.limpar(); lNeveAlfa.textura(AmPalcoLote.MANCHA());
            for (AmMotor.EventoS es : f.eventos()) {
                if (!"nt_estilhaco".equals(es.e().tipo)) continue;
                // Shards styled "neve" become snow clumps only while neve is active. Otherwise
                // they fall through to the ice-shard strokes below.
                if ("neve".equals(es.e().str("estilo", "")) && neve > 0.001) {
                    blocoDeNeve(f, es, dist, curva, neve);
                    continue;
                }
                double dur = es.e().dur > 0 ? es.e().dur : 2.0;
                double k = AmPalcoRuido.clamp(es.idade() / dur, 0, 1);
                double lado = es.e().num("lado", 1);
                double tam = es.e().num("tam", 1);
                // Follows the same z path as the shader ring slot, so the sprites travel with that
                // ring. x closes in from lado·7.5 at k=0 to lado·2.5 at k=1.
                double z = 160 - 200 * k;
                double desv = NsVocCalc.tunelDesvio(curva, z - dist);
                double x = lado * (2.5 + 5.0 * (1 - k)) + desv, y = 2.0 + lado;
                double espin = k * 5.0;
                double larg = 1.7 * tam;
                // The spin k·5 turns the two crossing strokes, which are drawn in opposite
                // directions, as the shard approaches.
                double ax1 = Math.sin(espin) * 0.45, ay1 = Math.cos(espin * 0.6);
                double ax2 = Math.sin(espin * 0.6) * 0.5;
                double esp = 0.55 * tam;
                // Fades in over the first 12% of the shard's life.
                double fade = AmPalcoRuido.sss(0.0, 0.12, k);
                lRastro.traco(f, x - ax1 * larg, y - ay1 * larg, -(z - ax2 * larg),
                        x + ax1 * larg, y + ay1 * larg, -(z + ax2 * larg),
                        esp * 0.5, esp, 1.5 * fade, 1.6 * fade, 1.7 * fade, 1.0);
                lRastro.traco(f, x + ax1 * larg, y + ay1 * larg, -(z + ax2 * larg),
                        x - ax1 * larg, y - ay1 * larg, -(z - ax2 * larg),
                        esp * 0.5, esp, GELO[0] * fade, GELO[1] * fade, GELO[2] * fade, 0.8);
                lRastro.traco(f, x, y, -(z + 26 * tam), x, y, -z,
                        0.2 * tam, 1.1 * tam, GELO[0] * 0.7 * fade, GELO[1] * 0.7 * fade,
                        GELO[2] * 0.7 * fade, 0.8);
                lBrilho.sprite(f, x, y, -z, 6.0 * tam, GELO[0] * 0.6 * fade,
                        GELO[1] * 0.6 * fade, GELO[2] * 0.6 * fade, 0.6);
                lFaisca.sprite(f, x, y, -z, 4.5 * tam, 1.4 * fade, 1.5 * fade, 1.6 * fade, 1.0);
            }
        }
        // Ring, barrier and lightning events run after the shard loop, so they add to the same
        // batches before those are drawn.
        if (tunelOn) novos(f, dist, curva, cor, medias, grau);
        if (aurora > 0.005) auroraDentro(f, dist, aurora, medias, grau);
        if (tunelOn && neve > 0.001) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            lNeveAlfa.desenhar(f);
        }
        // Batches are drawn in this order, so the spark batch lands after the glow, beam and
        // streak batches.
        lBrilho.desenhar(f); lFeixe.desenhar(f);
        lRastro.desenhar(f); lFaisca.desenhar(f);
    }

    /**
     * Shared scratch matrix, rewritten whenever the tube is drawn with spin.
     */
    private static final Matrix4f MV_GIRO = new Matrix4f();

    final AmPalcoLote lNeveAlfa = new AmPalcoLote("nevasca_neve_alfa", AmPalcoLote.Mistura.ALFA);
    static final double[] NEVE_G = {1.35, 1.40, 1.48};
    static final double[] NEVE_A = {0.92, 0.98, 1.06};
    static final double[] NEVE_F = {0.42, 0.47, 0.56};
    static final double[] NEVE_B = {0.86, 0.90, 0.96};
    static final double[] PEDRA = {0.55, 0.62, 0.72};

    /**
     * Places seven alpha sprites around the shard's position. The seed comes from the event time
     * times 7, so the x/y scatter stays fixed for a given event across frames, while oz and size
     * depend only on j. Sprites j=0, 3 and 6 use PEDRA.
     */
    private void blocoDeNeve(AmPalcoQuadro f, AmMotor.EventoS es, double dist,
                             double curva, double neve) {
        double dur = es.e().dur > 0 ? es.e().dur : 2.0;
        double k = AmPalcoRuido.clamp(es.idade() / dur, 0, 1);
        double lado = es.e().num("lado", 1);
        double tam = es.e().num("tam", 1.5);
        double z = 160 - 200 * k;
        double desv = NsVocCalc.tunelDesvio(curva, z - dist);
        double x = lado * (2.5 + 5.0 * (1 - k)) + desv, y = 2.0 + lado * 1.5;
        // Opacity ramps in over the first 10% of life and scales with the snow amount.
        double aperto = AmPalcoRuido.sss(0.0, 0.10, k) * neve;
        int semente = (int) Math.round(es.e().t * 7);
        for (int j = 0; j < 7; j++) {
            double ox = (AmPalcoRuido.hash(semente + j, 41) - 0.5) * 4.0 * tam;
            double oy = (AmPalcoRuido.hash(semente + j, 43) - 0.5) * 3.0 * tam;
            double oz = (AmPalcoRuido.hash(j, 47) - 0.5) * 3.0 * tam;
            double[] cor = (j % 3 == 0) ? PEDRA : NEVE_B;
            double br = 0.85;
            lNeveAlfa.sprite(f, x + ox, y + oy, -(z + oz),
                    (2.6 + 2.2 * AmPalcoRuido.hash(j, 49)) * tam, cor[0], cor[1], cor[2], br * aperto);
        }
        lRastro.traco(f, x, y, -(z + 24 * tam), x, y, -z,
                0.4 * tam, 2.2 * tam, 0.9 * aperto, 0.95 * aperto, 1.0 * aperto, 0.6);
        lFaisca.sprite(f, x, y, -z, 5.0 * tam, 1.2 * aperto, 1.25 * aperto, 1.3 * aperto, 0.6);
    }

    private void auroraDentro(AmPalcoQuadro f, double dist, double aurora, double medias, int grau) {
        // Work scales with quality grade. Grade 0, 1 and ≥2 give 6/9/12 curtains, 14/24/34
        // segments per curtain and 150/300/500 stars.
        int semanto = grau >= 2 ? 12 : (grau == 1 ? 9 : 6);
        int circuC = grau >= 2 ? 34 : (grau == 1 ? 24 : 14);
        for (int a = 0; a < semanto; a++) {
            double ang0 = (a / (double) semanto) * Math.PI * 2 + 0.26;
            double raioA = 46 + 38 * AmPalcoRuido.hash(a, 51);
            double cx = Math.cos(ang0) * raioA, cy = Math.sin(ang0) * raioA * 0.35 - 30;
            double fase = AmPalcoRuido.hash(a, 53) * 600.0;
            for (int s = 0; s < circuC; s++) {
                // Segments are spaced 18 apart and scroll with the clock, wrapping over 612 units
                // starting 140 behind the camera. With s=0, fase=0 and medias=0, zc = dist-140.
                double zc = dist - 140 + ((s * 18 + fase + medias * 42) % 612.0);
                // Brightness uses sss on the distance from the camera with reversed edges (330,
                // 120), scaled by aurora. Segments under 0.01 are skipped.
                double prof = aurora * AmPalcoRuido.sss(330, 120, Math.abs(zc - dist));
                if (prof < 0.01) continue;
                double oL = Math.sin(s * 0.55 + medias * 0.9 + a) * 7;
                double topo = cy + 70 + 40 * AmPalcoRuido.hash(a * 5 + s, 55)
                        + 18 * Math.sin(medias * 0.7 + s * 0.3 + a);
                double xs = cx + oL;
                double onda = Math.sin(medias * 1.6 + s * 0.8 + a * 2.1);
                double br = prof * (0.35 + 0.35 * onda * onda);
                // Each segment is three strokes: a tall coloured curtain, a short bright base, and
                // a second-colour band in the top 25 units.
                lBrilho.traco(f, xs, cy, -zc, xs + oL * 0.15, topo, -zc,
                        5.5, 3.5, AUR_V[0] * br, AUR_V[1] * br, AUR_V[2] * br, 0.9);
                lFeixe.traco(f, xs, cy, -zc, xs, cy + 10, -zc,
                        2.2, 1.2, 1.3 * br, 1.4 * br, 1.4 * br, 0.8);
                lBrilho.traco(f, xs + oL * 0.15, topo - 25, -zc, xs + oL * 0.2, topo, -zc,
                        4.0, 1.0, AUR_R[0] * br, AUR_R[1] * br, AUR_R[2] * br, 0.6);
            }
        }
        int estrC = grau >= 2 ? 500 : (grau == 1 ? 300 : 150);
        for (int i = 0; i < estrC; i++) {
            double az = AmPalcoRuido.hash(i, 57) * Math.PI * 2;
            // Elevation comes from asin. With hash values in [0,1) the argument spans -0.8 to 1.0,
            // which places stars mostly above the horizon on a 700-unit shell around the camera.
            double alt = Math.asin(AmPalcoRuido.hash(i, 59) * 1.8 - 0.8);
            double d = 700;
            double cint = 0.7 + 0.3 * Math.sin(medias * 2 + i);
            double v = aurora * (0.35 + 0.65 * AmPalcoRuido.hash(i, 61)) * cint;
            lFaisca.sprite(f, f.cam[0] + Math.cos(az) * Math.cos(alt) * d,
                    f.cam[1] + Math.sin(alt) * d,
                    f.cam[2] + Math.sin(az) * Math.cos(alt) * d,
                    3.0 + 3.0 * AmPalcoRuido.hash(i, 63), v, v, v * 1.1, 1.0);
        }
        // chao is aurora times sss(0.55,1.0,aurora). The nine lights are skipped while it stays at
        // 0.01 or below.
        double chao = aurora * AmPalcoRuido.sss(0.55, 1.0, aurora);
        for (int e = 0; e < 9 && chao > 0.01; e++) {
            // Angles run from -0.76 to 0.76 around e=4. The centre light is larger (30 vs 18) and
            // raised by 26.
            double ang = (e - 4) * 0.19;
            double ex = Math.sin(ang) * 120.0, ey = 90 + Math.cos(ang) * 60 - 52
                    + (e == 4 ? 26 : 0);
            double cint = chao * (0.7 + 0.3 * Math.sin(medias * 3 + e));
            double tam = e == 4 ? 30 : 18;
            lBrilho.sprite(f, ex, ey, -(dist + 380), tam * 2.2,
                    OLHO[0] * cint, OLHO[1] * cint, OLHO[2] * cint, 0.7);
            lFaisca.sprite(f, ex, ey, -(dist + 380), tam, 1.4 * cint, 1.5 * cint, 1.6 * cint, 1.0);
        }
    }

    static final double[] AUR_V = {0.18, 1.10, 0.70};

    static final double[] AUR_R = {0.70, 0.42, 1.25};
    static final double[] NOITE = {0.012, 0.02, 0.06};

    /**
     * Draws one line in two layers: a coloured glow at three times the thickness and 45% alpha,
     * and a near-white core at 90% alpha. Lines with alpha 0.003 or less draw nothing.
     */
    private void fio(AmPalcoQuadro f, double ax, double ay, double az,
                     double bx, double by, double bz, double espessura, double[] cor, double a) {
        if (a <= 0.003) return;
        lBrilho.traco(f, ax, ay, az, bx, by, bz,
                espessura * 3.0, espessura * 3.0, cor[0], cor[1], cor[2], a * 0.45);
        lFeixe.traco(f, ax, ay, az, bx, by, bz, espessura, espessura, 1.35, 1.40, 1.40, a * 0.9);
    }

    private void aro(AmPalcoQuadro f, double cx, double cy, double z, double raio,
                     double[] cor, double espessura, double a, double medias, int seg) {
        if (a <= 0.01) return;
        double px = 0, py = 0;
        // Computes seg+1 points. Point i=0 only seeds the previous point, so seg lines close the
        // ring. The radius wobbles by ±3% in six lobes that move with medias, and passing -medias
        // moves them the other way.
        for (int i = 0; i <= seg; i++) {
            double ang = (i / (double) seg) * Math.PI * 2;
            double r = raio * (1.0 + 0.03 * Math.sin(ang * 6 + medias * 5));
            double nx = cx + Math.cos(ang) * r, ny = cy + Math.sin(ang) * r;
            if (i > 0) fio(f, px, py, z, nx, ny, z, espessura, cor, a);
            px = nx; py = ny;
        }
    }

    private void olhosDoFundo(AmPalcoQuadro f, double dist, double curva, double olhos, int grau) {
        double dentro = 300.0, raio = 144;
        double desv = NsVocCalc.tunelDesvio(curva, dentro), z = -(dist + dentro);
        // The two dark discs are drawn right away with depth writes off, then writes are turned
        // back on before the beams are queued.
        lEscuro.limpar(); lEscuro.textura(AmPalcoLote.MANCHA());
        lEscuro.sprite(f, NsVocCalc.tunelDesvio(curva, 330), 0, -(dist + 330),
                raio * 2, 0.004, 0.012, 0.035, 0.97 * olhos);
        lEscuro.sprite(f, NsVocCalc.tunelDesvio(curva, 330), 0, -(dist + 330),
                raio * 1.25, 0.004, 0.012, 0.035, 0.90 * olhos);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        lEscuro.desenhar(f);
        RenderSystem.depthMask(true);
        // Beams per side follow quality (3/5/7), one group on each side at desv±24.
        int feixes = grau >= 2 ? 7 : (grau == 1 ? 5 : 3);
        for (int lado = -1; lado <= 1; lado += 2) {
            double ox = desv + lado * 24, oy = 6;
            for (int i = 0; i < feixes; i++) {
                // u spreads the beams evenly inside (-1,1). For feixes=3, u is -2/3, 0 and 2/3,
                // and the centre beam gets the full half-width cos(0)·19 = 19.
                double u = ((i + 0.5) / feixes - 0.5) * 2.0;
                double ang = u * 1.26;
                double largura = Math.cos(ang) * 19.0;
                double yAux = oy + u * 5.7;
                // Each beam is split into two strokes that stop 1.6 from the centre, leaving a gap
                // there. Tilt follows lado·0.16.
                lFeixe.traco(f, ox - largura, yAux - lado * largura * 0.16, z,
                        ox - 1.6, yAux - lado * 1.6 * 0.16, z, 3.6, 3.6,
                        OLHO[0], OLHO[1], OLHO[2], olhos * 0.8);
                lFeixe.traco(f, ox + 1.6, yAux + lado * 1.6 * 0.16, z,
                        ox + largura, yAux + lado * largura * 0.16, z, 3.6, 3.6,
                        OLHO[0], OLHO[1], OLHO[2], olhos * 0.8);
            }
            lBrilho.sprite(f, ox, oy, z, 60.0, 22.0, lado * 0.16, 0, 0, 1, 1,
                    OLHO[0], OLHO[1], OLHO[2], 0.55 * olhos);
        }
    }

    /**
     * Parsed colours are shared across instances and capped at 32 entries. Names arriving after
     * the cap is reached are parsed again on every call.
     */
    private static final Map<String, double[]> CORES = new HashMap<>();

    private double[] corDoEvento(AmShow.Evento ev) {
        String s = ev.str("cor", null);
        // With no "cor" entry this returns the live corRosa array, so it follows this frame's
        // blend.
        if (s == null) return corRosa;
        double[] c = CORES.get(s);
        if (c == null) {
            try {
                c = AmPalcoRuido.lin(s, 1.7);
            } catch (RuntimeException e) {
                // A string that fails to parse maps to AURORA, and that result is cached like a
                // parsed colour.
                c = AURORA;
            }
            if (CORES.size() < 32) CORES.put(s, c);
        }
        return c;
    }

    private void novos(AmPalcoQuadro f, double dist, double curva, double cor, double medias, int grau) {
        double frente;
        // Events are placed relative to the crowd centre's z minus the show origin's z when that
        // vector exists, and relative to the camera distance otherwise.
        double[] cen = f.est == null ? null : f.est.vetores.get("multidao.centro");
        if (cen == null) frente = dist;
        else frente = cen[2] - f.origemShow[2];

        for (AmMotor.EventoS es : f.eventos()) {
            AmShow.Evento ev = es.e();
            double idade = es.idade();
            double dur = ev.dur > 0 ? ev.dur : 2.0;
            double k = AmPalcoRuido.clamp(idade / dur, 0, 1);
            switch (ev.tipo) {
                case "nt_anel" -> {
                    // Rings flagged with a boolean "queda" are skipped here.
                    if (ev.cru.has("queda") && ev.cru.get("queda").isJsonPrimitive()
                            && ev.cru.get("queda").getAsBoolean()) continue;
                    // The gap shrinks from "dist" (default 50) to 0 over the event's life.
                    double restante = ev.num("dist", 50) * (1 - k);
                    // Fades in over the first 0.25 s of age and out over the last 7% of life. At
                    // k=0.965 the tail factor is 0.035/0.07 = 0.5.
                    double fade = Math.min(1.0, idade * 4) * (k > 0.93 ? (1 - k) / 0.07 : 1.0);
                    double aZ = frente + restante;
                    double desv = NsVocCalc.tunelDesvio(curva, aZ - dist);
                    double[] cArco = corDoEvento(ev);
                    int seg = grau >= 2 ? 28 : (grau == 1 ? 20 : 12);
                    aro(f, desv, 2.0, -aZ, 11.0, cArco, 0.50, fade, medias, seg);
                    if (grau > 0) aro(f, desv, 2.0, -aZ, 12.5, cArco, 0.25, fade * 0.5, -medias, seg);
                    // In the last 10% of life a flash grows with alpha (k-0.9)·8, reaching 0.8 at
                    // k=1.
                    if (k > 0.90) {
                        lBrilho.sprite(f, desv, 2.0, -aZ, 30, cArco[0], cArco[1], cArco[2],
                                (k - 0.90) * 8);
                        lFaisca.sprite(f, desv, 2.0, -aZ, 44, 1.4, 1.5, 1.5, (k - 0.90) * 8);
                    }
                }
                case "nt_barreira" -> {
                    // The barrier approaches over the first 86% of life. brancoB then climbs 0→1
                    // over the remaining 14% as intens falls to 0.
                    double restante = ev.num("dist", 90) * (1 - Math.min(1.0, k / 0.86));
                    double brancoB = AmPalcoRuido.clamp((k - 0.86) / 0.14, 0, 1);
                    double aZ = frente + restante + 6.0;
                    double desv = NsVocCalc.tunelDesvio(curva, aZ - dist);
                    double intens = Math.min(1.0, idade * 2.5) * (1 - brancoB);
                    for (int i = 0; i < 37 && intens > 0.01; i++) {
                        // 37 spokes sit in rings of 1, 6, 12 and 18. base is the first index of
                        // each ring and passo its count. For i=10: anel 2, base 7, passo 12, angle
                        // 3/12·2π + 0.6.
                        int anel = i == 0 ? 0 : (i < 7 ? 1 : (i < 19 ? 2 : 3));
                        int base = anel == 0 ? 0 : (anel == 1 ? 1 : (anel == 2 ? 7 : 19));
                        int passo = anel == 0 ? 1 : (anel == 1 ? 6 : (anel == 2 ? 12 : 18));
                        double ang = ((i - base) / (double) passo) * Math.PI * 2 + anel * 0.3;
                        // Rings sit 2.53 units apart and scatter outward and toward the camera as
                        // brancoB rises.
                        double raio = anel * 4.6 * 0.55 + brancoB * (6 + 14 * AmPalcoRuido.hash(i, 81));
                        double comp = 7.0 + anel * 2.2;
                        double cs = Math.cos(ang), sn = Math.sin(ang);
                        double px = desv + cs * raio, py = 2.0 + sn * raio;
                        double pz = -(aZ - brancoB * 18.0 * AmPalcoRuido.hash(i, 83));
                        double fx = px + cs * comp, fy = py + sn * comp;
                        lFeixe.traco(f, px, py, pz, fx, fy, pz,
                                4.6, 1.6, corOuro[0] * 0.8, corOuro[1] * 0.8, corOuro[2] * 0.8,
                                intens * 0.6);
                        // Quality above 0 adds a thin streak on one side of each spoke, and
                        // quality above 1 adds one on the other side.
                        if (grau > 0)
                            lRastro.traco(f, px - sn * 1.5, py + cs * 1.5, pz,
                                    fx, fy, pz, 0.25, 0.5, 1.3, 1.5, 1.6, intens * 0.9);
                        if (grau > 1)
                            lRastro.traco(f, px + sn * 1.5, py - cs * 1.5, pz,
                                    fx, fy, pz, 0.25, 0.5, 1.3, 1.5, 1.6, intens * 0.9);
                    }
                    int seg = grau >= 2 ? 28 : (grau == 1 ? 20 : 12);
                    aro(f, desv, 2.0, -aZ, 21.0 * (1 + brancoB), corOuro, 0.70,
                            intens, medias, seg);
                    if (grau > 0)
                        aro(f, desv, 2.0, -aZ, 9.0, BRANCO, 0.40, intens * 0.7, -medias, seg);
                    lBrilho.sprite(f, desv, 2.0, -aZ, 50, corOuro[0], corOuro[1], corOuro[2],
                            0.4 * intens);
                    if (brancoB > 0) {
                        lBrilho.sprite(f, desv, 2.0, -aZ, 40 + 30 * brancoB, BRANCO[0], BRANCO[1],
                                BRANCO[2], 1.0 - brancoB);
                        lFaisca.sprite(f, desv, 2.0, -aZ, 70, 1.4, 1.5, 1.6, 1.0 - brancoB);
                    }
                }
                case "nt_relampago" -> {
                    if (!NsChaves.ligado("relampago")) continue;
                    // Gated by the "relampago" key. Life defaults to 0.6, and events flickering at
                    // 0.01 or less draw nothing.
                    double vida = ev.dur > 0 ? ev.dur : 0.6;
                    double intens = NsVocCalc.raioPisca(idade, vida, ev.t);
                    if (intens <= 0.01) continue;

                    ev.pos("pos", posEvento);
                    // The side comes from the event's x position: negative goes left, anything
                    // else right.
                    int lado = posEvento[0] < 0 ? -1 : 1;
                    // The seed comes from the event time times 10, so the top and bottom depths
                    // stay fixed for each event.
                    int semente = (int) Math.round(ev.t * 10);
                    double[] cArc = corDoEvento(ev);
                    double topoZ = dist + 90 + 60 * AmPalcoRuido.hash(semente, 85);
                    double rodZ = dist + 60 + 60 * AmPalcoRuido.hash(semente, 87);
                    double topoX = f.cam[0] + lado * 30 + NsVocCalc.tunelDesvio(curva, topoZ - dist);
                    double rodX = f.cam[0] + lado * 33 + NsVocCalc.tunelDesvio(curva, rodZ - dist);
                    int n = NsVocCalc.raio(topoX, f.cam[1] + 26, -topoZ, rodX, f.cam[1] - 22, -rodZ,
                            NsVocCalc.raioSemente(idade, ev.t),
                            grau == 0 ? 0.0 : 0.4, raios);
                    for (int i = 0; i < n; i++) {
                        int b = i * 7;
                        // Segments whose seventh value is above 0.5 are drawn thinner (0.36 vs
                        // 0.60) and at 60% brightness.
                        double esp = raios[b + 6] > 0.5f ? 0.36 : 0.60;
                        double br = raios[b + 6] > 0.5f ? intens * 0.6 : intens;
                        lBrilho.traco(f, raios[b], raios[b + 1], raios[b + 2],
                                raios[b + 3], raios[b + 4], raios[b + 5],
                                esp * 3.4, esp * 3.4, cArc[0], cArc[1], cArc[2], br * 0.5);
                        lFeixe.traco(f, raios[b], raios[b + 1], raios[b + 2],
                                raios[b + 3], raios[b + 4], raios[b + 5],
                                esp, esp, 1.45, 1.50, 1.55, br);
                    }
                    lBrilho.sprite(f, (topoX + rodX) / 2, f.cam[1], -(topoZ + rodZ) / 2,
                            46.0, cArc[0], cArc[1], cArc[2], intens * 0.5);
                }
                default -> {}
            }
        }
    }

    /**
     * Scratch corners of the veil quad, rewritten on each call.
     */
    private final double[] canto0 = new double[3];
    private final double[] canto1 = new double[3];
    private final double[] canto2 = new double[3];
    private final double[] canto3 = new double[3];

    @Override
    public void depoisDosCorpos(AmPalcoQuadro f, MultiBufferSource.BufferSource buf) {
        // Draws the white veil only when branco exceeds 0.01.
        double branco = AmPalcoRuido.clamp(f.curva("nt.tunel.branco", 0.2), 0, 1);
        if (branco <= 0.01) return;

        double distC = 0.6;
        // Half-height at distance 0.6 from the capped fov, padded by 25%. For fov 70 this is
        // 0.6·tan35°·1.25 ≈ 0.525. The width uses an aspect ratio of at least 1, and a zero height
        // is guarded.
        double meiaAlt = distC * Math.tan(Math.toRadians(Math.min(120, f.fov)) / 2.0) * 1.25;
        double meiaLar = meiaAlt * Math.max(1.0, (double) f.largura / Math.max(1, f.altura));
        double cx = f.cam[0] + f.camFrente[0] * distC;
        double cy = f.cam[1] + f.camFrente[1] * distC;
        double cz = f.cam[2] + f.camFrente[2] * distC;
        canto(canto0, cx, cy, cz, f, -meiaLar, -meiaAlt);
        canto(canto1, cx, cy, cz, f,  meiaLar, -meiaAlt);
        canto(canto2, cx, cy, cz, f,  meiaLar,  meiaAlt);
        canto(canto3, cx, cy, cz, f, -meiaLar,  meiaAlt);

        // Depth testing is off so the veil covers everything, and it is turned back on at the end.
        RenderSystem.disableDepthTest();
        lVeu.limpar(); lVeu.textura(AmPalcoLote.branco());
        lVeu.quad(f, canto0, canto1, canto2, canto3, BRANCO[0], BRANCO[1], BRANCO[2],
                AmPalcoRuido.sss(0.15, 1.0, branco) * 0.9);
        lVeu.desenhar(f);
        // lBrilho was already drawn by desenhar, so clearing it here only discards queued glows
        // before this one sprite.
        lBrilho.limpar(); lBrilho.textura(AmPalcoLote.BRILHO());
        lBrilho.sprite(f, cx, cy, cz, meiaAlt * 3.2, BRANCO[0], BRANCO[1], BRANCO[2], 0.55 * branco);
        lBrilho.desenhar(f);
        RenderSystem.enableDepthTest();
    }

    /**
     * Offsets the centre by sd along the camera's right vector and si along its up vector, writing
     * into o.
     */
    private static void canto(double[] o, double x, double y, double z, AmPalcoQuadro f,
                              double sd, double si) {
        o[0] = x + f.camDireita[0] * sd + f.camCima[0] * si;
        o[1] = y + f.camDireita[1] * sd + f.camCima[1] * si;
        o[2] = z + f.camDireita[2] * sd + f.camCima[2] * si;
    }

    @Override
    public double[][] luzCorpos(AmPalcoQuadro f) {
        // The first row is constant and the other two brighten with branco. At the default 0.2,
        // the second row is (0.95, 1.14, 1.41).
        double branco = AmPalcoRuido.clamp(f.curva("nt.tunel.branco", 0.2), 0, 1);
        return new double[][]{
                {0.0, 0.25, 1.0},
                {0.85 + 0.5 * branco, 1.05 + 0.45 * branco, 1.35 + 0.3 * branco},
                {0.26 + 0.3 * branco, 0.36 + 0.3 * branco, 0.52 + 0.3 * branco}};
    }

    /**
     * Drops the mesh reference. The next preparar or desenhar rebuilds it through construir.
     */
    @Override public void liberar() { tubo = null; }

    /**
     * Registered on the mod event bus for the client only.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarAmReinoNevasca(RegisterShadersEvent ev) {
            // The callback stores the loaded shader in TUBO_CURVO. Until it runs, the field is
            // null and desenhar stays on the straight-tube shader.
            AmPalcoGl.registrar(ev, "ns_tunel_tubo", DefaultVertexFormat.f_85811_,
                    s -> TUBO_CURVO = s);
        }
    }

    /**
     * volatile because it is written by the registration callback and read each frame by desenhar.
     */
    static volatile ShaderInstance TUBO_CURVO;
    /**
     * Six rings of two floats each, z and amount, filled in desenhar and sent as three four-float
     * uniforms.
     */
    private final float[] aneis = new float[12];
}
