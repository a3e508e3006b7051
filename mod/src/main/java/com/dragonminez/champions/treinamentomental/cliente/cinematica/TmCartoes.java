/*
 * Paints the mind-training cinematic's 2D overlay for FightScreen through the single shared PINTOR
 * instance. It stays active and claims the screen center whenever TmCenaAtiva has a current frame,
 * and takes over the screen except during the RECOMPENSA phase. paint reads the frame's overlay
 * intensities and its list of cards, layering vignette, bars, tint, black, cracks, the cards and
 * finally the flash. Each card helper turns the card's progress u into an entry value and an exit
 * value and takes their minimum as alpha, then sizes its panel from measured text widths.
 */
package com.dragonminez.champions.treinamentomental.cliente.cinematica;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;

/**
 * Cartões de intertítulo da cinemática em 2D, desenhados pelo {@code FightScreen}.
 */
public final class TmCartoes implements FightScreen.Painter {

    public static final TmCartoes PINTOR = new TmCartoes();

    /**
     * 24-bit RGB with no alpha byte; ChampionsMenuTheme.alpha adds the opacity at each draw, and
     * aviso compares the accent against GOLD to pick its text color.
     */
    private static final int GOLD = 0xEBC568;
    private static final int CYAN = 0x94CFE2;
    private static final int TEXT = 0xE4EDF3;
    private static final int MUTED = 0x8C9DAC;

    private TmCartoes() {
    }

    @Override
    public boolean active(float now) {
        return TmCenaAtiva.quadro() != null;
    }

    @Override
    public boolean takesOver(float now) {
        return TmCenaAtiva.quadro() != null
                && com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente.estado().fase()
                        != com.dragonminez.champions.treinamentomental.comum.TmFase.RECOMPENSA;
    }

    @Override
    public boolean claimsCenter(float now) {
        return TmCenaAtiva.quadro() != null;
    }

    private static net.minecraft.network.chat.MutableComponent txt(String chave) {
        return net.minecraft.network.chat.Component.m_237115_(chave).m_130948_(FightScreen.style());
    }

    /**
     * Uppercases the resolved text with Locale.ROOT, so case mapping does not depend on the
     * player's locale; the result is a literal, so the casing is fixed when the component is
     * built.
     */
    private static net.minecraft.network.chat.MutableComponent maius(net.minecraft.network.chat.Component c) {
        return net.minecraft.network.chat.Component.m_237113_(c.getString().toUpperCase(java.util.Locale.ROOT))
                .m_130948_(FightScreen.style());
    }

    /** Largura de um texto, sob a MESMA escala com que {@link #texto} desenha. */
    private static float larg(net.minecraft.network.chat.Component c, float esc) {
        // The 1.5 threshold must stay equal to the one in texto, otherwise panel widths computed
        // here would not match what is drawn.
        return esc >= 1.5f
                ? com.dragonminez.client.gui.character.util.ChampionsTitleText
                        .width(net.minecraft.client.Minecraft.m_91087_().f_91062_, c, esc)
                : net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92852_(c) * esc;
    }

    /** Texto numa escala qualquer. Abaixo de 1.5x sai na fonte padrão escalada;
     *  a partir disso vira o título. */
    private static void texto(net.minecraft.client.gui.GuiGraphics g, net.minecraft.network.chat.Component c,
            float x, float y, int rgb, float a, float esc) {
        // Near-invisible text is skipped entirely.
        if (a < 0.02f) return;
        if (esc >= 1.5f) {
            // The title path gets a fixed warm fill colour, and rgb, masked to 24 bits, as a
            // separate colour argument.
            com.dragonminez.client.gui.character.util.ChampionsTitleText.title(g, c, x, y, 0xFFFFF7EC, a, esc, rgb & 0xFFFFFF);
            return;
        }
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        // Below 1.5x the text is drawn at the origin of a transform moved to (x, y) and scaled by
        // esc on both axes; the transform is restored afterwards so later draws are not scaled.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(esc, esc, 1f);
        g.m_280614_(f, c, 0, 0, com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(rgb, a), true);
        g.m_280168_().m_85849_();
    }

    /**
     * Clamps each of the first three channels to 0..1, scales by 255 truncating, and packs them as
     * RGB; e.g. {1, 0.5, 0} gives 255<<16 | 127<<8 | 0 = 0xFF7F00. Any fourth entry is ignored.
     */
    private static int cor(float[] c) {
        return ((int) (com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.clamp(c[0], 0, 1) * 255) << 16)
                | ((int) (com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.clamp(c[1], 0, 1) * 255) << 8)
                | (int) (com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.clamp(c[2], 0, 1) * 255);
    }

    @Override
    public void paint(net.minecraft.client.gui.GuiGraphics ui, float now, int w, int h) {
        TmCinematica.Quadro q = TmCenaAtiva.quadro();
        // No current frame means nothing to draw, matching active returning false.
        if (q == null) return;
        float W = w, H = h;
        // Each full-screen layer is skipped below 0.001 and clamped to 0..1, so out-of-range frame
        // values cannot exceed full opacity.
        if (q.hVinheta > 0.001)
            FightScreen.vignette(ui, w, h, (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.clamp(q.hVinheta, 0, 1));
        if (q.hBarras > 0.001) {
            // Bar height is 8.5% of screen height scaled by hBarras; at h = 480 and hBarras = 1
            // that is round(40.8) = 41 px, drawn opaque black at the top and again at the bottom.
            int b = Math.round(H * 0.085f * (float) q.hBarras);
            ui.m_280509_(0, 0, w, b, 0xFF000000);
            ui.m_280509_(0, h - b, w, h, 0xFF000000);
        }
        // hTinta is read as RGB in entries 0..2 and opacity in entry 3, so it needs at least four
        // entries; it is drawn after the bars and so tints them too.
        if (q.hTinta != null && q.hTinta[3] > 0.001)
            ui.m_280509_(0, 0, w, h, com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(cor(new float[]{(float) q.hTinta[0], (float) q.hTinta[1], (float) q.hTinta[2]}), (float) q.hTinta[3]));
        if (q.hPreto > 0.001)
            ui.m_280509_(0, 0, w, h, com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(0, (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.clamp(q.hPreto, 0, 1)));
        if (q.hTrinca > 0.001)
            trinca(ui, W, H, (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.clamp(q.hTrinca, 0, 1));

        com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente.EstadoMental est =
                com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente.estado();
        String vilao = est.vilao();
        // The villain's accent comes from its visual data under "cor", with 0.7, 0.6, 1 passed as
        // fallback, which cor packs to 0xB299FF.
        float[] corV = com.dragonminez.champions.treinamentomental.cliente.ambiente.TmJson
                .cor(com.dragonminez.champions.treinamentomental.cliente.ambiente.TmDadosVisuais.vilao(vilao),
                        "cor", 0.7f, 0.6f, 1f);
        int acento = cor(corV);
        // Each card is drawn with its own progress u; an unknown tipo falls to the empty default
        // and draws nothing.
        for (TmCinematica.Cartao c : q.cartoes) switch (c.tipo()) {
            case "titulo" -> titulo(ui, c.u(), W, H,
                    maius(txt("treinamento_mental.vilao." + vilao)),
                    txt("treinamento_mental.visual.saga." + vilao), acento);
            case "fase" -> {
                net.minecraft.network.chat.Component forma = "lacaios".equals(c.chave())
                        ? txt("treinamento_mental.visual.lacaios")
                        // A forma tem chave de tradução própria, em vez do id cru.
                        : maius(txt(com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCenaAtiva
                                .chaveDaForma(vilao, est.forma())));
                fase(ui, c.u(), W, H, maius(txt("treinamento_mental.vilao." + vilao)), forma, acento);
            }
            case "lute" -> lute(ui, c.u(), W, H, txt("treinamento_mental.visual.lute"));
            case "resultado" -> {
                // The client state's result wins; only when it is NENHUM is the card's chave
                // parsed by name, and if that also yields NENHUM the card is not drawn.
                TmResultado r = est.resultado() == TmResultado.NENHUM
                        ? TmResultado.porNome(c.chave()) : est.resultado();
                if (r != TmResultado.NENHUM)
                    aviso(ui, c.u(), W, H,
                            maius(txt(r.chave())),
                            txt("treinamento_mental.visual.sub." + r.name().toLowerCase(java.util.Locale.ROOT)),
                            r == TmResultado.VITORIA ? GOLD : CYAN, true);
            }
            // An "aviso" card always shows the interrupted result, in cyan, at the bottom of the
            // screen.
            case "aviso" -> aviso(ui, c.u(), W, H,
                    maius(txt(TmResultado.INTERROMPIDA.chave())),
                    txt("treinamento_mental.visual.sub." + TmResultado.INTERROMPIDA.name().toLowerCase(java.util.Locale.ROOT)),
                    CYAN, false);
            default -> {}
        }
        // Clarão por último, por cima de tudo.
        if (q.hClarao > 0.001)
            ui.m_280509_(0, 0, w, h, com.dragonminez.client.gui.character.util.ChampionsMenuTheme
                    .alpha(0xFFFFFF, (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.clamp(q.hClarao, 0, 1) * clarao()));
    }

    /** Opção do jogo que pede o clarão reduzido; se a leitura falhar, clarão cheio. */
    private static float clarao() {
        // Any RuntimeException while reading the option falls back to the full flash.
        try {
            return net.minecraft.client.Minecraft.m_91087_().f_91066_.m_231935_().m_231551_()
                    ? 0.3f : 1f;
        } catch (RuntimeException e) {
            return 1f;
        }
    }

    /** Título de saga no canto esquerdo: entra deslizando, para e sai. */
    private static void titulo(net.minecraft.client.gui.GuiGraphics g, double u, float W, float H,
            net.minecraft.network.chat.Component nome, net.minecraft.network.chat.Component sub, int acento) {
        // ent eases in over the first 22% of u (the input reaches 1 at u = 0.22) and sai fades out
        // from u = 0.82 to 1; alpha is their minimum, so the card is fully opaque only between.
        float ent = (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.ease("out", u / 0.22);
        float sai = 1f - (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.smooth((u - 0.82) / 0.18);
        float a = Math.min(ent, sai);
        float esc = 3.0f;
        float wN = larg(nome, esc), wS = larg(sub, 1f);
        // Panel width is the wider of the 3x name and the 1x subtitle plus 30 px of padding;
        // height stays 50.
        int w = Math.round(Math.max(wN, wS) + 30f), h = 50;
        // Slides in from the left: x is -12 at ent 0 and rests at 18 at ent 1.
        int x = Math.round(18f - (1f - ent) * 30f);
        int y = Math.round(H * 0.62f);
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x, y, w, h, acento, a);
        // A 1 px accent underline near the panel bottom grows with ent, from x + 3 out to x + 3 +
        // (w - 8).
        g.m_280509_(x + 3, y + h - 2, x + 3 + Math.round((w - 8) * ent), y + h - 1,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(acento, 0.9f * a));
        texto(g, nome, x + 12, y + 6, TEXT, a, esc);
        texto(g, sub, x + 13, y + 34, MUTED, a, 1f);
    }

    /** Troca de forma, no canto oposto ao título. */
    private static void fase(net.minecraft.client.gui.GuiGraphics g, double u, float W, float H,
            net.minecraft.network.chat.Component nome, net.minecraft.network.chat.Component forma, int acento) {
        float ent = (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.ease("out", u / 0.2);
        float sai = 1f - (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.smooth((u - 0.8) / 0.2);
        float a = Math.min(ent, sai);
        float esc = 2.0f;
        // Here the name is small and the form large (2x), the reverse of titulo; width again
        // follows the wider text plus 28 px.
        int w = Math.round(Math.max(larg(nome, 1f), larg(forma, esc)) + 28f), h = 40;
        // Mirrors titulo from the right: at ent 0 the panel sits 30 px further right and settles
        // 18 px from the right edge.
        int x = Math.round(W - w - 18f + (1f - ent) * 30f);
        int y = Math.round(H * 0.64f);
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x, y, w, h, acento, a);
        g.m_280509_(x + 3, y + h - 2, x + 3 + Math.round((w - 8) * ent), y + h - 1,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(acento, 0.9f * a));
        texto(g, nome, x + 12, y + 6, MUTED, a, 1f);
        texto(g, forma, x + 12, y + 18, GOLD, a, esc);
    }

    /** "Lute!" em letras grandes, que começam maiores e assentam no tamanho final,
     *  com um traço de luz que se abre a partir do centro. */
    private static void lute(net.minecraft.client.gui.GuiGraphics g, double u, float W, float H,
            net.minecraft.network.chat.Component s) {
        // "freio" curve over the first 16% of u; alpha reaches 1 once ent is at least 1/1.4 ≈
        // 0.71, and sai fades it over the last 30%.
        float ent = (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.ease("freio", u / 0.16);
        float sai = 1f - (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.smooth((u - 0.70) / 0.30);
        float a = Math.min(1f, ent * 1.4f) * sai;
        // Scale shrinks from 8 at ent 0 (5 × 1.6) to 5 at ent 1.
        float esc = 5.0f * (1.6f - 0.6f * ent);
        // The light stroke opens from the center over the first 35% of u, reaching 32% of the
        // width on each side (64% in total).
        float varre = (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.clamp(u / 0.35, 0, 1);
        // The stroke sits below the title anchor by 5 × esc px, so it drops as the letters shrink.
        float y0 = H * 0.30f + 5.0f * esc;
        int x0 = Math.round(W * 0.5f - W * 0.32f * varre), x1 = Math.round(W * 0.5f + W * 0.32f * varre);
        g.m_280509_(x0, Math.round(y0), x1, Math.round(y0) + 1, com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(GOLD, 0.55f * a));
        // A second, fainter white line fades out as the stroke finishes opening.
        g.m_280509_(x0, Math.round(y0) + 2, x1, Math.round(y0) + 3, com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(0xFFFFFF, 0.25f * a * (1f - varre)));
        // The strokes above are drawn even at tiny alpha; only the title is skipped.
        if (a < 0.02f) return;
        // esc divided by the same factor is always 5, so the title receives the base scale 5 and
        // the shrinking factor as separate arguments, capped at 90% of the screen width.
        com.dragonminez.champions.fight.client.FightScreen.title(g, s, W / 2f, H * 0.30f,
                esc / (1.6f - 0.6f * ent), 1.6f - 0.6f * ent, GOLD, 0x1A1208, a, W * 0.9f);
    }

    /** Aviso centrado na horizontal (resultado ou interrupção), no alto ou embaixo. */
    private static void aviso(net.minecraft.client.gui.GuiGraphics g, double u, float W, float H,
            net.minecraft.network.chat.Component texto, net.minecraft.network.chat.Component sub,
            int acento, boolean alto) {
        float ent = (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.ease("out", u / 0.2);
        float sai = 1f - (float) com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.smooth((u - 0.8) / 0.2);
        float a = Math.min(ent, sai);
        float esc = 2.0f;
        int w = Math.round(Math.max(larg(texto, esc), larg(sub, 1f)) + 28f), h = 36;
        // Horizontally centered: the main text is left-aligned at x + 14, while the subtitle is
        // centered using its own measured width.
        int x = Math.round((W - w) / 2f);
        int y = Math.round(alto ? H * 0.24f : H * 0.79f);
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x, y, w, h, acento, a);
        // Gold accent (victory) keeps gold text; any other accent uses the neutral TEXT color.
        texto(g, texto, x + 14, y + 5, acento == GOLD ? GOLD : TEXT, a, esc);
        texto(g, sub, x + (w - larg(sub, 1f)) / 2f, y + 23, MUTED, a, 1f);
    }

    /** Rachaduras que saem do centro da tela: 11 raios de 7 segmentos tortos,
     *  com ângulos e comprimentos fixos por semente. */
    private static void trinca(net.minecraft.client.gui.GuiGraphics g, float W, float H, float a) {
        // Seeds 91, 92 and 93 are fixed, so the crack pattern is identical on every frame; only
        // its opacity follows hTrinca.
        int c = com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(0xFFFFFF, a);
        for (int r = 0; r < 11; r++) {
            // 6.2832 is about 2π, turning the seed into the ray's starting angle.
            double ang = com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.semente(91, r) * 6.2832;
            double x = W / 2f, y = H / 2f;
            for (int k = 0; k < 7; k++) {
                // Each segment bends the ray by (seed − 0.5) × 0.9 radians and has length 18 plus
                // 30 times another seed; it starts where the previous segment ended.
                ang += (com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.semente(92, r * 13 + k) - 0.5) * 0.9;
                double l = 18 + com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas.semente(93, r * 7 + k) * 30;
                double nx = x + Math.cos(ang) * l, ny = y + Math.sin(ang) * l;
                linha(g, (float) x, (float) y, (float) nx, (float) ny, 0.5f, c);
                x = nx; y = ny;
            }
        }
    }

    /** Segmento de reta desenhado como um quad de meia-espessura {@code esp}. */
    private static void linha(net.minecraft.client.gui.GuiGraphics g, float x0, float y0, float x1, float y1, float esp, int c) {
        float dx = x1 - x0, dy = y1 - y0;
        float l = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment is skipped, which also avoids dividing by zero when normalizing.
        if (l < 0.001f) return;
        // (nx, ny) is the unit normal times esp; offsetting both ends by ±normal gives a quad 2 ×
        // esp wide, so 0.5 yields a 1 px line.
        float nx = -dy / l * esp, ny = dx / l * esp;
        com.dragonminez.champions.fight.client.FightScreen.quad(g,
                x0 + nx, y0 + ny, c, x0 - nx, y0 - ny, c,
                x1 - nx, y1 - ny, c, x1 + nx, y1 + ny, c);
    }
}
