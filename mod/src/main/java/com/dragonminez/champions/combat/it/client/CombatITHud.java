/*
 * Draws the IT anchor, a small diamond beside the crosshair, from the combat state in
 * CombatITClient.ESTADO. onRenderGui runs after each GUI render unless ChampionsCrosshair is
 * enabled; it builds a PenaGui and calls desenhar. desenhar decides colour, size and animation and
 * emits line and dot strokes through the Pena interface. PenaGui buffers those strokes and paints
 * them in two passes. The static fields hold animation state between frames, so every caller of
 * desenhar shares one colour fade, one spend ring and one ready edge; times come from FightClock.
 */
package com.dragonminez.champions.combat.it.client;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Âncora do IT ao lado da mira: um losango que mostra a recarga (arco que enche
 * lado a lado), fica pronto e pulsa quando algum parceiro está no alcance.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CombatITHud {
    private CombatITHud() {}

    /** Distância em px do centro da mira onde a âncora desenha. */
    static final float DISTANCIA = 11f;
    /** Raio base do losango em px, ×uiScale. */
    static final float RAIO = 3f;

    /** Duração do salto ao ficar pronto com parceiro no alcance. */
    static final float SALTO = 36f / 10f;

    /** Duração do eco dourado que se expande ao ficar pronto. */
    static final float ECO = 7f;

    /** Duração do aro que encolhe depois que a recarga é gasta. */
    static final float GASTO = 4f;

    private static final float[] CLARO = rgb(0xE4EDF3);
    private static final float[] CIANO = rgb(0x94CFE2);
    private static final float[] OURO = rgb(0xEBC568);
    private static final float[] BRANCO = rgb(0xFFFFFF);
    /** Cinza neutro da base do arco. */
    private static final float[] BASE = {0.30f, 0.34f, 0.40f};

    /**
     * Fade value stepped each frame toward hudVisivel; it is reset when no state has arrived yet.
     */
    private static final FightScreen.Counter ALFA = new FightScreen.Counter();

    /**
     * Colour currently shown, eased in place toward the target colour each frame; it is cloned so
     * CIANO itself is never mutated.
     */
    private static final float[] cor = CIANO.clone();
    /**
     * Time of the last colour update; NaN on the first frame makes dt 99, so mix is about 1 and
     * the colour snaps to its target.
     */
    private static float corEm = Float.NaN;
    /**
     * Time when pronto went from true to false; it drives the shrinking gold ring.
     */
    private static float gastoEm = Float.NaN;

    /**
     * Time the progress first reached full while still not ready; after 8 time units the full
     * diamond dims from 0.9 to 0.5 alpha.
     */
    private static float cheioEm = Float.NaN;

    /**
     * The previous frame's pronto, used to detect the spend edge; early returns also update it, so
     * a spend while hidden plays no ring.
     */
    private static boolean eraPronto;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (ChampionsCrosshair.enabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Only draws in first-person camera mode.
        if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()) return;
        GuiGraphics g = event.getGuiGraphics();
        // Size of one physical pixel in GUI units (1 / gui scale), used to widen the outline pass.
        PenaGui pena = new PenaGui((float) (1.0 / mc.m_91268_().m_85449_()));
        desenhar(pena, g.m_280182_() / 2f, g.m_280206_() / 2f, 1f, 1f, 1f);
        pena.desenhar(g);
        // Flushes the buffered geometry so the quads appear in this frame.
        g.m_280262_();
    }

    /**
     * Desenha a âncora do IT ao lado do ponto (cx, cy), com escala {@code u}, espessura
     * {@code k} e um fator de alfa extra vindo da mira.
     */
    public static void desenhar(Pena pena, float cx, float cy, float u, float k, float alfaMira) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || pena == null) return;
        CombatITEstado est = CombatITClient.ESTADO;
        if (!est.recebeu()) {
            ALFA.reset();
            eraPronto = false;
            return;
        }
        final float now = FightClock.now();
        final long agora = FightClock.tick();
        final boolean livre = telaLivre(mc);
        final float va = ALFA.step(now,
                CombatITVisual.hudVisivel(est.temParceiro(), est.recente(agora), livre), 0);
        final boolean pronto = est.pronto();
        final boolean perto = est.algumNoAlcance();
        final float a = va * alfaMira;
        // Nothing is drawn when faded out or when the screen is taken, but the ready edge is still
        // tracked.
        if (a <= 0.01f || !livre) {
            eraPronto = pronto;
            return;
        }
        final boolean reduzido = FightCamera.reducedMotion();
        final float parcial = mc.m_91296_();
        // Ticks since becoming ready plus the partial tick; -1 means not ready, and that fails
        // every desde >= 0 test below.
        final float desde = pronto ? est.desdePronto(agora) + parcial : -1f;
        if (eraPronto && !pronto) gastoEm = now;
        eraPronto = pronto;

        final float[] alvo = pronto ? (perto ? OURO : CLARO) : CIANO;
        final float dt = Float.isNaN(corEm) ? 99f : Mth.m_14036_(now - corEm, 0f, 99f);
        corEm = now;
        // In the first tick after ready the colour snaps; otherwise it closes 1 - e^(-0.5·dt) of
        // the gap, e.g. dt = 1 moves it about 39% of the way.
        final float mix = desde >= 0f && desde < 1f ? 1f : 1f - (float) Math.exp(-0.5f * dt);
        for (int i = 0; i < 3; i++) cor[i] += (alvo[i] - cor[i]) * mix;

        // Scale follows the fade from 0.72 to 1, and is fixed at 1 with reduced motion.
        float s = reduzido ? 1f : 0.72f + 0.28f * va;
        float salto = 1f;
        // Jump on ready with a partner in range: the factor goes from 1.45 back to 1 over SALTO;
        // at desde = 1.8, ease(0.5) = 0.875, giving about 1.056.
        if (pronto && perto && desde >= 0f && desde < SALTO) {
            float t = desde / SALTO;
            salto = ease(t);
            if (!reduzido) s *= 1f + 0.45f * (1f - salto);
        }

        final float ox = cx + DISTANCIA * u;
        final float oy = cy;
        final float cap = k * 0.5f;
        // Fraction through the spend ring; over GASTO the gold ring shrinks to 55% radius and
        // fades out.
        float g = Float.isNaN(gastoEm) ? 1f : (now - gastoEm) / GASTO;
        if (g >= 0f && g < 1f && !pronto) {
            float e = ease(g);
            losango(pena, ox, oy, RAIO * u * (1f - (reduzido ? 0f : 0.45f * e)), k, cap,
                    OURO, a * (1f - e) * 0.9f);
        }
        final float r = RAIO * u * s;

        if (!pronto) {
            float p = est.progresso(parcial);
            // Treated as full from 0.999 so float rounding near the end does not leave a missing
            // sliver.
            if (p >= 0.999f) {
                if (Float.isNaN(cheioEm)) cheioEm = now;
                losango(pena, ox, oy, r, k, cap, cor, a * ((now - cheioEm) < 8f ? 0.9f : 0.5f));
                return;
            }
            cheioEm = Float.NaN;
            losango(pena, ox, oy, r, k, cap, BASE, a * 0.45f);
            // o progresso percorre os quatro lados do losango, um de cada vez
            float[][] v = vertices(ox, oy, r);
            // Progress in sides, e.g. p = 0.6 gives 2.4, so sides 0 and 1 are full and side 2 is
            // 40% drawn; the last tip gets a bright dot.
            float cheio = p * 4f;
            float px = Float.NaN;
            float py = Float.NaN;
            for (int i = 0; i < 4 && cheio > i; i++) {
                float f = Math.min(1f, cheio - i);
                float[] de = v[i];
                // & 3 wraps vertex 3 back to vertex 0, closing the diamond.
                float[] ate = v[(i + 1) & 3];
                px = de[0] + (ate[0] - de[0]) * f;
                py = de[1] + (ate[1] - de[1]) * f;
                pena.linha(de[0], de[1], px, py, k, cap, cor, a * 0.9f);
            }
            if (!Float.isNaN(px) && !reduzido) {
                pena.ponto(px, py, 2f * k, lighten(cor, 0.6f), a);
            }
            return;
        }
        cheioEm = Float.NaN;
        // Ready without a partner: dim 0.42 alpha; with a partner the alpha grows from 0.6 to 1 as
        // the jump ends.
        losango(pena, ox, oy, r, k, cap, cor, a * (perto ? 0.6f + 0.4f * salto : 0.42f));
        if (!perto) return;
        // The centre dot starts white and blends back to the lightened colour over SALTO.
        float brilho = desde >= 0f && desde < SALTO ? 1f - desde / SALTO : 0f;
        pena.ponto(ox, oy, 2f * k, mixed(lighten(cor, 0.35f), BRANCO, brilho), a * 0.95f);
        // Echo ring grows to 2.3× the base radius while alpha falls as (1 - e)^1.5 over ECO.
        if (!reduzido && desde >= 0f && desde < ECO) {
            float e = desde / ECO;
            losango(pena, ox, oy, RAIO * u * (1f + 1.3f * ease(e)), k, cap,
                    lighten(OURO, 0.3f), a * 0.55f * (float) Math.pow(1f - e, 1.5));
        }
    }

    /**
     * Pincel abstrato usado para desenhar a âncora.
     */
    public interface Pena {
        void linha(float x0, float y0, float x1, float y1, float w, float cap, float[] c, float a);

        void ponto(float x, float y, float lado, float[] c, float a);
    }

    /**
     * Pincel da GUI: acumula os traços e desenha primeiro um contorno escuro, depois a cor.
     */
    private static final class PenaGui implements Pena {
        /**
         * One physical pixel in GUI units.
         */
        private final float px;

        private static final int ARO = 0x05080C;

        /**
         * Each stroke is a float[9]: x0, y0, x1, y1, width, cap, packed RGB (24 bits fit exactly
         * in a float), alpha, and 1 for a dot or 0 for a line.
         */
        private final List<float[]> tracos = new ArrayList<>();

        PenaGui(float px) {
            this.px = px;
        }

        @Override
        public void linha(float x0, float y0, float x1, float y1,
                          float w, float cap, float[] c, float a) {
            // Strokes at 0.005 alpha or below are dropped before buffering.
            if (a > 0.005f) tracos.add(new float[]{x0, y0, x1, y1,
                    w, cap, inteiro(c), a, 0f});
        }

        @Override
        public void ponto(float x, float y, float lado, float[] c, float a) {
            if (a > 0.005f) tracos.add(new float[]{x, y, x, y,
                    lado, 0f, inteiro(c), a, 1f});
        }

        /**
         * Desenha o contorno de todos os traços e depois a cor por cima.
         */
        void desenhar(GuiGraphics g) {
            // All outlines go first so no outline covers another stroke's colour; outlines are 2
            // px wider, 1 px longer at each cap and at 0.42 of the stroke alpha.
            for (float[] t : tracos) forma(g, t, 2f * px, px,
                    FightScreen.argb(t[7] * 0.42f, ARO));
            for (float[] t : tracos) forma(g, t, 0f, 0f,
                    FightScreen.argb(t[7], (int) t[6]));
        }

        private static void forma(GuiGraphics g, float[] t,
                                  float mais, float maisCap, int argb) {
            // A dot becomes an axis-aligned square of side width plus the extra.
            if (t[8] > 0f) {
                float h = (t[4] + mais) / 2f;
                FightScreen.rect(g, t[0] - h, t[1] - h, t[0] + h, t[1] + h, argb);
                return;
            }
            float x0 = t[0];
            float y0 = t[1];
            float x1 = t[2];
            float y1 = t[3];
            float w = t[4] + mais;
            float cap = t[5] + maisCap;
            float dx = x1 - x0;
            float dy = y1 - y0;
            // A line is extended by cap at both ends along its direction, then offset by half the
            // width along the normal to build a quad; zero-length lines are skipped.
            float l = (float) Math.sqrt(dx * dx + dy * dy);
            if (l < 0.001f) return;
            dx /= l;
            dy /= l;
            x0 -= dx * cap;
            y0 -= dy * cap;
            x1 += dx * cap;
            y1 += dy * cap;
            float nx = -dy * w / 2f;
            float ny = dx * w / 2f;
            FightScreen.quad(g, x0 + nx, y0 + ny, argb, x1 + nx, y1 + ny, argb,
                    x1 - nx, y1 - ny, argb, x0 - nx, y0 - ny, argb);
        }
    }

    private static boolean telaLivre(Minecraft mc) {
        // Hidden for spectators or dead players; any failure from the overlay queries also hides
        // the anchor.
        if (mc.f_91074_ == null || mc.f_91074_.m_5833_() || !mc.f_91074_.m_6084_()) return false;
        try {
            return ChampionsOverlayFrame.visible()
                    && !FightScreen.takingOver() && !FightScreen.centerClaimed()
                    && !TabListGate.hidesHud();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Vértices (topo, direita, baixo, esquerda)
     */
    private static float[][] vertices(float x, float y, float r) {
        return new float[][]{{x, y - r}, {x + r, y}, {x, y + r}, {x - r, y}};
    }

    private static void losango(Pena pena, float x, float y, float r, float k,
                                float cap, float[] c, float a) {
        // A zero radius or near-invisible alpha draws nothing.
        if (a <= 0.005f || r <= 0f) return;
        float[][] v = vertices(x, y, r);
        for (int i = 0; i < 4; i++) {
            pena.linha(v[i][0], v[i][1], v[(i + 1) & 3][0], v[(i + 1) & 3][1], k, cap, c, a);
        }
    }

    private static float ease(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // Cubic ease-out after clamping t, e.g. t = 0.5 gives 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private static float[] rgb(int c) {
        return new float[]{(c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    private static int inteiro(float[] c) {
        // Channels are clamped to 0..1 before packing, so lightened or mixed colours cannot
        // overflow into a neighbouring byte.
        return Math.round(Mth.m_14036_(c[0], 0f, 1f) * 255f) << 16
                | Math.round(Mth.m_14036_(c[1], 0f, 1f) * 255f) << 8
                | Math.round(Mth.m_14036_(c[2], 0f, 1f) * 255f);
    }

    /**
     * Clareia c em direção ao branco só no tom (o alfa não).
     */
    private static float[] lighten(float[] c, float f) {
        return new float[]{c[0] + (1f - c[0]) * f, c[1] + (1f - c[1]) * f, c[2] + (1f - c[2]) * f};
    }

    private static float[] mixed(float[] x, float[] y, float t) {
        return new float[]{x[0] + (y[0] - x[0]) * t, x[1] + (y[1] - x[1]) * t, x[2] + (y[2] - x[2]) * t};
    }
}
