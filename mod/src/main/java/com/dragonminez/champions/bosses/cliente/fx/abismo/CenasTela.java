package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.fight.client.FightScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Composicion de pantalla de la escena: barras de encuadre, velo negro con el sol negro, impacto
 * de la grieta, iris y pista de tecla. Sin shaders de mundo.
 */
final class CenasTela {

    /** Grosor de las barras de encuadre en fraccion de altura. */
    static final float BARRA = 0.105F;
    /** Radio del sol negro en el impacto (fraccion de la mitad del lado menor). */
    static final float IMPACTO_R = 0.42F;

    private CenasTela() {
    }

    /**
     * Barras negras arriba y abajo, sin blend. El desarrollo escala la altura de la barra
     * (0 = ausente, 1 = altura completa de {@link #BARRA}).
     *
     * @param desarrollo 0..1 sobre la altura
     */
    static void barras(GuiGraphics g, int w, int h, float desarrollo) {
        // Clamped to 0..1 first. With h = 480, desarrollo 1 gives round(50.4) = 50 px and 0.5
        // gives 25 px; a result of 0 draws nothing.
        int y = Math.round(h * BARRA * Math.max(0F, Math.min(1F, desarrollo)));
        if (y <= 0) {
            return;
        }
        g.m_280509_(0, 0, w, y, 0xFF000000);
        g.m_280509_(0, h - y, w, h, 0xFF000000);
    }

    /** Velo negro total con el vacio respirando. */
    static void veu(GuiGraphics g, int w, int h, double t) {
        veu(g, w, h, t, 0D);
    }

    /**
     * Velo con NACIMIENTO: durante {@code naceSeg} la composicion del vacio va de invisible a
     * terminada (ease en S). El fondo negro se dibuja entero desde el primer frame.
     */
    static void veu(GuiGraphics g, int w, int h, double t, double naceSeg) {
        // The black is drawn before the effects check, so the screen stays fully covered even with
        // effects off.
        g.m_280509_(0, 0, w, h, 0xFF000000);
        if (!FightScreen.effects()) {
            return;
        }

        float cx = w * 0.5F;
        float cy = h * 0.5F;
        float dim = Math.min(w, h) * 0.5F;
        float pulso = 0.5F + 0.5F * (float) Math.sin(t * 2.2D);
        float nace = (float) veuNasce(t, naceSeg);

        float imp = (float) ChegadaLinha.ss(0.0D, 0.6D, t);
        // At the start (imp 0, nace 1) the radius is dim * 0.42, the same size as impactoDaFenda,
        // so the veil continues the impact frame. It then shrinks to 0.34.
        float sol0 = 0.42F - 0.07999998F * imp;
        /* Al avanzar, el halo se encoge y se apaga. */
        float sol1Alpha = (1F - 0.38F * imp) * (0.86F + 0.14F * pulso) * nace;
        // The 0.04 floor keeps the disc at 4% of its size at birth instead of zero.
        solNegro(g, w, h, dim * sol0 * (0.985F + 0.03F * pulso) * (0.04F + 0.96F * nace),
                sol1Alpha, (float) (t * 0.16D), (0.75F - 0.30F * imp) * nace);

        /* Chispas radiales que se desvanecen al inicio. */
        float chispa = (1F - (float) ChegadaLinha.ss(0.2D, 1.3D, t)) * nace;
        int nChispas = 16;
        // Once chispa falls to 0.01 or below, the loop ends before drawing any spark.
        for (int i = 0; i < nChispas && chispa > 0.01F; i++) {
            double ang = i * Math.PI * 2.0D / nChispas + i * 0.37D;
            float dx = (float) Math.cos(ang);
            float dy = (float) Math.sin(ang);
            // ((i * 37) % 10) / 10 staggers the start radii between 0 and 0.9 (i = 1 gives 0.7).
            // The t term makes every spark drift outward over time.
            float r0 = dim * (0.62F + 0.35F * ((i * 37) % 10) / 10F + (float) t * 0.25F);
            float r1 = r0 + dim * 0.34F * chispa;
            float grosor = Math.max(1F, dim * 0.004F);
            int color = FightScreen.argb(0.32F * chispa, 0xC9B8FF);
            // The tip vertex is fully transparent and repeated, so each spark is a triangle that
            // fades toward its point.
            int noc = FightScreen.argb(0F, 0xC9B8FF);
            FightScreen.quad(g,
                    cx + dx * r0 - dy * grosor, cy + dy * r0 + dx * grosor, color,
                    cx + dx * r0 + dy * grosor, cy + dy * r0 - dx * grosor, color,
                    cx + dx * r1, cy + dy * r1, noc,
                    cx + dx * r1, cy + dy * r1, noc);
        }
    }

    static double veuNasce(double t, double naceSeg) {
        // A naceSeg of zero or less means no birth: everything is fully visible at once.
        return naceSeg <= 0 ? 1.0D : ChegadaLinha.ss(0.0D, naceSeg, t);
    }

    /** Fondo negro con el sol negro a pleno brillo y rayos de largo completo. */
    static void impactoDaFenda(GuiGraphics g, int w, int h) {
        g.m_280509_(0, 0, w, h, 0xFF000000);
        if (!FightScreen.effects()) {
            return;
        }
        solNegro(g, w, h, Math.min(w, h) * 0.5F * IMPACTO_R, 1F, 0F, 1F);
    }

    /** Sol negro: disco opaco con rayos en serrucho y coronas de color. */
    static void solNegro(GuiGraphics g, int w, int h, float alcance, float brillo, float rot, float grosor) {
        float cx = w * 0.5F;
        float cy = h * 0.5F;
        // Here dim is the screen diagonal, unlike the half smaller side used in veu, so full rays
        // reach 45% to 100% of the diagonal.
        float dim = (float) Math.hypot(w, h);

        /* Rayos desde el borde del disco hacia afuera; grosor interpola su largo. */
        int rayos = 26;
        float a = Math.max(0F, Math.min(1F, brillo));
        int core = FightScreen.argb(a, 0xE2DAFF);
        int mid = FightScreen.argb(0.90F * a, 0xA78BFF);
        int spike = FightScreen.argb(0F, 0x8561FF);
        for (int i = 0; i < rayos; i++) {
            double base = (i / (double) rayos) * Math.PI * 2.0D + (i % 2 == 0 ? 0.0D : 0.07D) + rot;
            double jitter = 0.012D + 0.03D * Math.abs(Math.sin(i * 3.7D));
            float largo = dim * (0.45F + 0.55F * (float) Math.abs(Math.sin(i * 1.9D)));
            // grosor 0 gives a ray length equal to alcance, a zero-length ray on the disc edge.
            // grosor 1 gives the full largo.
            float largoReal = alcance + (largo - alcance) * grosor;
            float ux = cx + (float) Math.cos(base - jitter) * alcance;
            float uy = cy + (float) Math.sin(base - jitter) * alcance;
            float vx = cx + (float) Math.cos(base + jitter) * alcance;
            float vy = cy + (float) Math.sin(base + jitter) * alcance;
            float px = cx + (float) Math.cos(base) * largoReal;
            float py = cy + (float) Math.sin(base) * largoReal;
            FightScreen.quad(g, ux, uy, mid, vx, vy, mid, px, py, spike, px, py, spike);
        }

        /* Coronas exteriores y anillo fino. */
        anel(g, cx, cy, alcance * 1.34F, alcance * 0.56F, FightScreen.argb(0.10F * a, 0x8561FF));
        anel(g, cx, cy, alcance * 1.16F, alcance * 0.34F, FightScreen.argb(0.24F * a, 0x8561FF));
        anel(g, cx, cy, alcance * 1.00F, alcance * 0.12F, core);
        anel(g, cx, cy, alcance * 1.30F, Math.max(1.5F, alcance * 0.025F), FightScreen.argb(0.75F * a, 0xC9B8FF));
        /* Interior opaco real + coronas violetas interiores. Nada debe verse a traves del sol
           negro. */
        anel(g, cx, cy, alcance * 0.47F, alcance * 0.94F, 0xFF000000);
        anel(g, cx, cy, alcance * 0.90F, alcance * 0.08F, FightScreen.argb(0.45F * a, 0x5B3FD0));
        anel(g, cx, cy, alcance * 0.82F, alcance * 0.08F, FightScreen.argb(0.18F * a, 0x3A2A8A));
    }

    /**
     * Iris que se abre: un hueco circular en el negro crece desde el centro dejando ver el mundo.
     * Con {@code progreso} 0 todo queda cubierto; con 1 no se dibuja nada.
     */
    static void iris(GuiGraphics g, int w, int h, float progreso) {
        float v = Math.max(0F, Math.min(1F, progreso));
        if (v >= 0.999F) {
            return; /* totalmente abierto: nada que tapar */
        }
        float cx = w * 0.5F;
        float cy = h * 0.5F;
        // Full opening reaches 0.56 of the diagonal, past the half diagonal to the corners.
        float dim = (float) Math.sqrt((double) w * w + (double) h * h);
        float radio = v * dim * 0.56F; /* radio del hueco: 0 cerrado, crece con el progreso */
        float banda = dim * 1.2F;

        if (v <= 0.001F) {
            /* Caja opaca completa: una mascara anular no garantiza oclusion total. */
            g.m_280509_(0, 0, w, h, 0xFF000000);
            return;
        }
        /* Anillo opaco ancho que tapa todo fuera del hueco. */
        anel(g, cx, cy, radio + banda * 0.5F, banda, 0xFF000000);
        /* Borde de luz sutil sobre el contorno del hueco. */
        if (FightScreen.effects()) {
            // The edge glow fades out as the iris approaches fully open.
            anel(g, cx, cy, radio, Math.max(2F, dim * 0.006F), FightScreen.argb(0.70F * (1F - v), 0xA78BFF));
        }
    }

    /** Anillo (corona) de grosor {@code espesor} centrado en (cx,cy) radio {@code r}, color liso. */
    static void anel(GuiGraphics g, float cx, float cy, float r, float espesor, int arg) {
        int segs = 96;
        float rOut = r + espesor / 2.0F;
        // The clamp at 0 turns rings thicker than twice their radius into filled discs.
        float rIn = Math.max(0F, r - espesor / 2.0F);
        for (int i = 0; i < segs; i++) {
            double a1 = i * Math.PI * 2.0D / segs;
            double a2 = (i + 1) * Math.PI * 2.0D / segs;
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2);
            float s2 = (float) Math.sin(a2);
            FightScreen.quad(g, cx + c1 * rIn, cy + s1 * rIn, arg, cx + c1 * rOut, cy + s1 * rOut, arg,
                    cx + c2 * rOut, cy + s2 * rOut, arg, cx + c2 * rIn, cy + s2 * rIn, arg);
        }
    }

    /** Pista de la tecla para saltar la escena, en la esquina inferior derecha. */
    static void dica(GuiGraphics g, int w, int h, float visibilidad) {
        Minecraft mc = Minecraft.m_91087_();
        Component dicaTxt = FightScreen.text("bossfight.cena.pular", FightScreen.key(mc.f_91066_.f_92090_));
        // Uses the full bar height, so the hint sits at the centre of a fully extended bottom bar,
        // at least 10 px above the bottom.
        int y = Math.round(h * BARRA);
        FightScreen.label(g, dicaTxt, w - 14 - mc.f_91062_.m_92852_(dicaTxt) / 2F, h - Math.max(10F, y / 2F),
                1F, 0xC8D3DC, -1, 0.75F * Math.max(0F, Math.min(1F, visibilidad)));
    }
}
