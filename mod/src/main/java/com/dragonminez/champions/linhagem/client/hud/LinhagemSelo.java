package com.dragonminez.champions.linhagem.client.hud;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;
import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The unlock seal: when this client takes a racial passiva, its icon and name are shown once near the
 * crosshair, fading in, holding and fading out again.
 *
 * <p>Painted through {@link FightScreen} at priority {@code 2}, placed through the overlay frame's
 * {@code racial_seal} area.
 */
public final class LinhagemSelo implements FightScreen.Painter {

    /** How long the seal stays, in {@link FightClock#now()} units. */
    public static final float DURACAO = 18.0F;
    /** Paint priority in {@link FightScreen}. */
    public static final int PRIORIDADE = 2;

    /**
     * One shared seal: a new mostrar replaces the one on screen and restarts its timer.
     */
    private static final LinhagemSelo SELO = new LinhagemSelo();

    private Component palavra;
    private int passivaGlobal = -1;
    private float escala = 2.0F;
    /** When the seal started, on {@link FightClock#now()}. */
    private float inicio = -1.0E9F;
    private boolean registrado;

    private LinhagemSelo() {
    }

    /**
     * Fires the seal for one passiva. {@code chave} is the translation key for the word and wins when
     * given; otherwise {@code racial_tree.<passiva>.selo} is used. {@code palavra} is the fallback text.
     */
    public static void mostrar(int passivaGlobal, String chave, String palavra, float escala) {
        if (!LinhagemRacas.valida(passivaGlobal) || palavra == null || palavra.isBlank()) {
            return;
        }
        String chaveFinal = chave != null && !chave.isBlank() ? chave
                : "racial_tree." + LinhagemRacas.texto(passivaGlobal) + ".selo";
        SELO.palavra = Component.m_264568_(chaveFinal, palavra).m_130948_(FightScreen.style());
        SELO.passivaGlobal = passivaGlobal;
        // Clamped so a large scale cannot push the seal off the screen.
        SELO.escala = Mth.m_14036_(escala, 0.75F, 3.0F);
        SELO.inicio = FightClock.now();
        // Registers with FightScreen only once. Later calls just reset the fields that the painter
        // reads.
        if (!SELO.registrado) {
            FightScreen.paint(SELO, PRIORIDADE, SELO);
            SELO.registrado = true;
        }
    }

    /** Hides the seal. */
    public static void limpar() {
        SELO.inicio = -1.0E9F;
        SELO.palavra = null;
    }

    /**
     * The seal's candidate anchors, best first — a pure function of the reticle and the window.
     *
     * <p>The first is left of the reticle and slightly below it; the second is further below it,
     * clamped inside an 8px margin.
     */
    public static int[][] posicoes(float mx, float my, int largura, int altura, int w, int h) {
        // For reticle x 200 and width 100: x1 = 84 and x2 = 125. The first candidate is never
        // clamped, so the frame alone decides whether it fits.
        int x1 = Math.round(mx) - FOLGA_X - largura;
        int y1 = Math.round(my) + FOLGA_Y;
        int x2 = Math.max(8, Math.min(w - 8 - largura, Math.round(mx) - largura / 2 - largura / 4));
        int y2 = Math.round(my) + ABAIXO_DO_FORTE;
        // The second candidate's top is clamped so its bottom stays 8px above the window's bottom.
        return new int[][]{{x1, y1}, {x2, Math.min(h - 8 - altura, y2)}};
    }

    @Override
    public boolean active(float now) {
        // The config is checked every frame, so turning the seal off hides one already showing.
        return palavra != null && now - inicio >= 0.0F && now - inicio < DURACAO
                && LinhagemClienteConfig.selo();
    }

    @Override
    public void paint(GuiGraphics g, float now, int w, int h) {
        float progresso = (now - inicio) / DURACAO;
        if (progresso < 0.0F || progresso >= 1.0F || palavra == null) {
            return;
        }
        // Fades in over the first 17%, holds, and fades out after 62%.
        float alfa = progresso < 0.17F ? cubicOut(progresso / 0.17F)
                : progresso > 0.62F ? 1.0F - (progresso - 0.62F) / 0.38F : 1.0F;
        if (alfa <= 0.02F) {
            return;
        }
        boolean grande = escala >= 1.75F;

        int raca = LinhagemRacas.raca(passivaGlobal);
        int no = LinhagemRacas.no(passivaGlobal);
        int rc = LinhagemRacas.cor(raca);
        // Scales of 1.75 and above use a 16px icon and a glowing title; smaller ones use 11px.
        int icone = grande ? 16 : 11;
        float escalaSnap = ChampionsTitleText.snap(escala);
        int larguraTexto = ChampionsTitleText.width(Minecraft.m_91087_().f_91062_, palavra, escala);

        // Slides in from the left while fading in, unless reduced motion is on.
        int deslocamento = FightCamera.reducedMotion() ? 0
                : -Math.round(10.0F * (1.0F - cubicOut(progresso / 0.17F)));

        // Another element claimed the screen centre this frame: stay out of its way.
        if (centroDeOutro(now)) {
            return;
        }
        // No place fits: skip this frame.
        int[] onde = lugar(larguraTexto + icone + 4, Math.max(icone, Math.round(8 * escalaSnap)) + 1, w, h);
        if (onde == null) {
            return;
        }
        int x0 = onde[0] + deslocamento;
        int y0 = onde[1];

        // Icon centred vertically on the word's first line.
        int yi = y0 + Math.round((8 * escalaSnap - icone) / 2.0F);
        RenderSystem.enableBlend();
        g.m_280246_(1.0F, 1.0F, 1.0F, alfa);
        // Draws one 64x64 cell of the 256x320 atlas, scaled to the icon size.
        g.m_280411_(LinhagemRacas.atlas(raca), x0, yi, icone, icone, LinhagemRacas.u(no), LinhagemRacas.v(no),
                64, 64, 256, 320);
        // Colour is reset so later GUI drawing is not tinted by alfa.
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);

        // Large seals get a light title glowing in the race colour; small ones the lifted race colour.
        ChampionsTitleText.title(g, palavra, x0 + icone + 4, y0, grande ? 0xFFE4EDF3 : clarear(rc, 0.35F),
                alfa, escala, grande ? rc : 0);
    }

    /** Whether another element claimed the screen centre this frame; false if that check is unavailable. */
    private static boolean centroDeOutro(float now) {
        try {
            return FightScreen.centerClaimed();
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /**
     * The first of {@link #posicoes} the overlay frame accepts, or {@code null} when none fits. Without
     * a usable frame, the candidate is kept only if it stays inside an 8px margin.
     */
    public static int[] lugar(int largura, int altura, int w, int h) {
        float[] mira;
        try {
            mira = ChampionsCrosshair.reticle();
        } catch (RuntimeException | LinkageError ignorado) {
            mira = null;
        }
        // With no reticle, the window centre is used.
        float mx = mira == null ? w / 2.0F : mira[0];
        float my = mira == null ? h / 2.0F : mira[1];
        for (int[] p : posicoes(mx, my, largura, altura, w, h)) {
            try {
                if (ChampionsOverlayFrame.placeExact(AREA, largura, altura,
                        p[0], p[1]) == null) {
                    // Not accepted by the frame: try the next candidate.
                    continue;
                }
                return p;
            } catch (RuntimeException | LinkageError semFrame) {
                // No frame available: accept this candidate only inside the margin, else try the next.
                if (p[0] >= 8 && p[1] >= 8 && p[0] + largura <= w - 8 && p[1] + altura <= h - 8) {
                    return p;
                }
            }
        }
        return null;
    }

    private static float cubicOut(float x) {
        float t = 1.0F - Mth.m_14036_(x, 0.0F, 1.0F);
        return 1.0F - t * t * t;
    }

    /** Moves a colour {@code fator} of the way toward white, fully opaque. */
    static int clarear(int cor, float fator) {
        int r = (cor >> 16) & 0xFF;
        int verde = (cor >> 8) & 0xFF;
        int b = cor & 0xFF;
        // Alpha input is ignored. For example, clarear(0xFF3B3B, 0.35) lifts green and blue from
        // 59 to 128, giving 0xFFFF8080.
        return 0xFF000000 | Math.round(r + (255 - r) * fator) << 16
                | Math.round(verde + (255 - verde) * fator) << 8 | Math.round(b + (255 - b) * fator);
    }

    /** The overlay frame area the seal is placed into. */
    public static final String AREA = "racial_seal";

    /** Gap between the seal's right edge and the reticle in the first candidate. */
    public static final int FOLGA_X = 16;
    /** Drop of the first candidate below the reticle. */
    public static final int FOLGA_Y = 10;
    /** Drop of the second candidate below the reticle, before the bottom clamp. */
    public static final int ABAIXO_DO_FORTE = 52;
}
