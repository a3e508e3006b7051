/*
 * Draws the ball-tracker HUD, the plate below it, and the small labels and speech balloons over
 * heads, using only rectangle fills, chamfered plates, text and sphere icons from LsTela.
 * rastreador draws from LsEstadoCliente directly. Callers first call sub to pick one plate for the
 * current state, then measure it with larguraSub, then draw it with desenharSub. Every helper
 * takes an alpha factor that scales each layer's own opacity, so a whole panel fades together. The
 * class is stateless; the only animation comes from sine pulses on tela.ms().
 */
package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import java.util.List;

import javax.annotation.Nullable;

/** Leitura de tela: o rastreador de esferas, a placa sob ele e os rótulos e falas sobre as cabeças.
 *  Tudo desenhado em código. */
public final class LsHud {

    private LsHud() {
    }

    /**
     * Opaque ARGB accent and text colours; FUNDO and TRILHO below carry no alpha byte and are only
     * used through corComAlpha, which supplies one.
     */
    public static final int GOLD = 0xFFEBC568;
    public static final int CYAN = 0xFF94CFE2;
    public static final int TEXT = 0xFFE4EDF3;
    public static final int MUTED = 0xFF8C9DAC;
    public static final int FUNDO = 0x101B27;
    public static final int TRILHO = 0x22323F;

    /** Ordem em que as esferas aparecem no rastreador. */
    public static final int[] ORDEM = {2, 5, 6, 7, 4, 3, 1};
    /**
     * Fixed heights of the tracker panel and of the three plate layouts returned by Sub.altura.
     */
    public static final int RASTREADOR_H = 50;
    public static final int SUB_H = 24;
    public static final int SUB_H2 = 34;
    public static final int OMEGA_H = 40;

    /**
     * Clamps alpha to 0..1, scales it to 0..255 and puts it in the top byte, dropping any alpha
     * already in cor; for example, alpha 0.5 gives round(127.5) = 128, so GOLD becomes 0x80EBC568.
     */
    static int corComAlpha(int cor, float alpha) {
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 0xFF) << 24 | (cor & 0xFFFFFF);
    }

    /** Painel: corpo e traços de acento no topo e na lateral esquerda. */
    static void painel(LsTela tela, int x, int y, int largura, int altura, int acento, float alpha) {
        // Skips invisible or degenerate panels so no plate is drawn with zero or negative size.
        if (alpha <= 0f || largura <= 0 || altura <= 0) {
            return;
        }
        // The body uses a cut of 4 and 94% of the fade; the three accent strokes then use 24%, 60%
        // and 72% of the fade, capped by min so short panels keep them inside.
        tela.plate(x, y, largura, altura, 4, corComAlpha(FUNDO, 0.94F * alpha));
        tela.fill(x + 8, y, x + largura - 4, y + 1, corComAlpha(acento, 0.24F * alpha));
        tela.fill(x, y + 6, x + 1, y + Math.min(altura - 4, 24), corComAlpha(acento, 0.6F * alpha));
        tela.fill(x + 5, y, x + Math.min(largura - 5, 31), y + 1, corComAlpha(acento, 0.72F * alpha));
    }

    /** Placa avulsa: cantos chanfrados, um só acento por vez. */
    static void placa(LsTela tela, int x, int y, int largura, int altura, int corte, int acento, float alpha) {
        // This threshold is slightly above zero, unlike painel, so nearly faded plates are dropped
        // entirely.
        if (alpha <= 0.01f || largura <= 0 || altura <= 0) {
            return;
        }
        tela.plate(x, y, largura, altura, corte, corComAlpha(FUNDO, 0.94F * alpha));
        tela.fill(x + corte + 2, y, x + largura - 4, y + 1, corComAlpha(acento, 0.24F * alpha));
        tela.fill(x + corte, y, x + Math.min(largura - 5, corte + 34), y + 1, corComAlpha(acento, 0.85F * alpha));
        tela.fill(x, y + corte + 1, x + 1, y + Math.min(altura - 2, corte + 16), corComAlpha(acento, 0.65F * alpha));
        // The bottom stroke runs right-aligned up to the chamfer, at most 26 pixels long, or
        // largura-5 if the plate is narrower.
        tela.fill(x + largura - Math.min(largura - 5, 26), y + altura - 1, x + largura - corte, y + altura,
                corComAlpha(acento, 0.5F * alpha));
    }

    /** Barra: trilho escurecido e preenchimento colorido com um brilho fino no topo. */
    static void barra(LsTela tela, int x, int y, int largura, int altura, float mult, int cor, float alpha) {
        // The track always spans the full width; corners are rounded by 1 only when the bar is at
        // least 4 tall.
        tela.plate(x, y, largura, altura, altura >= 4 ? 1 : 0, corComAlpha(TRILHO, alpha));
        // The fill length is the clamped fraction of the width; for example, width 146 and mult
        // 0.5 give 73, while mult ≤ 0 returns after the track alone.
        int preenchido = Math.round(largura * Math.max(0f, Math.min(1f, mult)));
        if (preenchido <= 0) {
            return;
        }
        tela.plate(x, y, preenchido, altura, altura >= 4 ? 1 : 0, corComAlpha(cor, alpha));
        if (altura >= 3) {
            tela.fill(x, y, x + preenchido, y + 1, corComAlpha(0xFFFFFF, 0.22F * alpha));
        }
    }

    /**
     * Each row dy has half-width raio-|dy|, so radius 2 gives rows 1, 3, 5, 3, 1 pixels wide when
     * filled; when not filled, only the two edge pixels of each row are drawn, which makes an
     * outline.
     */
    static void losango(LsTela tela, int cx, int cy, int raio, int argb, boolean cheio) {
        for (int dy = -raio; dy <= raio; dy++) {
            int d = raio - Math.abs(dy);
            if (cheio) {
                tela.fill(cx - d, cy + dy, cx + d + 1, cy + dy + 1, argb);
            } else {
                tela.fill(cx - d, cy + dy, cx - d + 1, cy + dy + 1, argb);
                tela.fill(cx + d, cy + dy, cx + d + 1, cy + dy + 1, argb);
            }
        }
    }

    /** Texto centrado horizontalmente em cx. */
    static void centro(LsTela tela, String texto, int cx, int y, int cor, float alpha) {
        // Integer division shifts odd-width text half a pixel left.
        tela.texto(texto, cx - tela.largura(texto) / 2, y, cor, alpha);
    }

    static void direita(LsTela tela, String texto, int ladoDireito, int y, int cor, float alpha) {
        tela.texto(texto, ladoDireito - tela.largura(texto), y, cor, alpha);
    }

    /** Corta o texto e acrescenta reticências até caber em larguraMax. */
    static String caber(LsTela tela, String texto, int larguraMax) {
        // Text that already fits is returned unchanged, without an ellipsis.
        if (tela.largura(texto) <= larguraMax) {
            return texto;
        }
        String corte = texto;
        // Drops one trailing character per pass and measures it with the ellipsis attached; it
        // stops at one character, so the result can still be wider than larguraMax when even that
        // does not fit.
        while (corte.length() > 1 && tela.largura(corte + "…") > larguraMax) {
            corte = corte.substring(0, corte.length() - 1);
        }
        return corte + "…";
    }

    // -------------------------------------------------------------------------------------- rastreador

    /** Só existe depois que as estrelas começaram. */
    public static boolean temRastreador(LsEstadoCliente estado) {
        // A negative estrelasDesde means the stars have not started.
        return estado.estrelasDesde >= 0L;
    }

    /** Painel do rastreador: título, contagem cristal · omega, as sete esferas e a linha da onda. */
    public static void rastreador(LsTela tela, LsEstadoCliente estado, int x, int y, int largura,
                                  float alpha, float cor) {
        painel(tela, x, y, largura, RASTREADOR_H, CYAN, alpha);
        String contagem = estado.cristal.size() + " · " + estado.omega.size();
        // The title gets the inner width minus the right-aligned count and an 8-pixel gap, so the
        // two never overlap.
        int tituloMax = largura - 16 - tela.largura(contagem) - 8;
        // The dragon title is used under the same condition that makes linhaDaOnda show the wave
        // state, so the header and the bottom line agree.
        String titulo = !estado.dragao.isEmpty() && !estado.estadoOnda.isEmpty()
                ? tela.t("dsc.tem.dragao." + estado.dragao)
                : tela.t("dsc.tem.hud.estrelas");
        tela.texto(caber(tela, titulo, tituloMax), x + 8, y + 5, GOLD, alpha);
        direita(tela, contagem, x + largura - 8, y + 5, TEXT, alpha);

        // The inner width is split into seven equal slots with each sphere at a slot centre; for
        // example, largura 200 gives passo 26 and the first centre at x+21.
        int passo = (largura - 16) / 7;
        int yPips = y + 24;
        // Oscillates between 0.2 and 1.0 and drives the wave sphere's size, its underline and the
        // rising text.
        float pulso = 0.6F + 0.4F * (float) Math.sin(tela.ms() / 180.0);
        for (int k = 0; k < ORDEM.length; k++) {
            int id = ORDEM[k];
            float cx = x + 8 + passo * k + passo / 2f;
            boolean tem = estado.cristal.contains(id);
            boolean omega = estado.omega.contains(id);
            // The current wave star pulses only while neither side holds it; the checks run in
            // order, so a ball in both cristal and omega is drawn as cristal.
            if (id == estado.estrelaOnda && !tem && !omega) {
                tela.esfera(cx, yPips, 11f + 2f * pulso, id, 0.7f, 0.5f, 0.42f, alpha);
                tela.fill(Math.round(cx) - 5, yPips + 8, Math.round(cx) + 6, yPips + 9,
                        corComAlpha(0xF39A1E, (0.45F + 0.55F * pulso) * alpha));
            } else if (tem) {
                tela.esfera(cx, yPips, 12f, id, 1f, 1f, 1f, alpha);
                tela.fill(Math.round(cx) - 4, yPips + 8, Math.round(cx) + 5, yPips + 9,
                        corComAlpha(0x5FE3F0, 0.9F * alpha));
            } else if (omega) {
                tela.esfera(cx, yPips, 11f, id, 0.45f, 0.22f, 0.24f, alpha);
                tela.fill(Math.round(cx) - 4, yPips + 8, Math.round(cx) + 5, yPips + 9,
                        corComAlpha(0xE86A5A, 0.9F * alpha));
            } else {
                // Unclaimed balls are drawn smaller, greyed and at 55% opacity.
                tela.esfera(cx, yPips, 9f, id, 0.42f, 0.42f, 0.46f, 0.55F * alpha);
            }
        }

        String linha = linhaDaOnda(tela, estado);
        if (!linha.isEmpty()) {
            // Only the "subindo" wave state gets a yellow, pulsing line; every other line stays
            // muted and steady.
            boolean subindo = "subindo".equals(estado.estadoOnda);
            tela.texto(caber(tela, linha, largura - 16), x + 8, y + 37,
                    subindo ? 0xFFFFD54A : MUTED, subindo ? alpha * (0.7F + 0.3F * pulso) : alpha);
        }
    }

    /**
     * Without both a dragon and a wave state, this falls back to a count line built from the same
     * two set sizes as the header.
     */
    public static String linhaDaOnda(LsTela tela, LsEstadoCliente estado) {
        if (!estado.dragao.isEmpty() && !estado.estadoOnda.isEmpty()) {
            return tela.t("dsc.tem.hud.onda." + estado.estadoOnda);
        }
        return tela.t("dsc.tem.hud.estrelas.contagem", estado.cristal.size(), estado.omega.size());
    }

    // -------------------------------------------------------------------------------------------- sub

    /** Placa sob o rastreador: título, segunda linha opcional e então esferas, pips ou barras. */
    public record Sub(String titulo, @Nullable String linha2, int acento, int corTitulo, float barra,
                      int corBarra, float barra2, int corBarra2, int pips, int pipsCheios, boolean pulsa,
                      List<Integer> esferas) {
        /**
         * Spheres take precedence, so a second line never changes the height of a sphere plate.
         */
        public int altura() {
            return esferas.isEmpty() ? (linha2 != null ? SUB_H2 : SUB_H) : OMEGA_H;
        }
    }

    /** Escolhe a placa de maior prioridade para o estado atual; null quando não há nenhuma. */
    @Nullable
    public static Sub sub(LsTela tela, LsEstadoCliente estado, int meuId, float agoraMs) {
        // The omega card stays for 60 units after omegaDesde; an empty card becomes List.of(0),
        // which desenharSub draws as a single hollow diamond.
        if (estado.omegaDesde >= 0L && agoraMs - estado.omegaDesde < 60f) {
            return new Sub(tela.t(estado.omegaCartao.isEmpty() ? "dsc.tem.hud.omega.nenhuma" : "dsc.tem.hud.omega"),
                    null, 0xFFE86A5A, 0xFFE86A5A, -1f, 0, -1f, 0, 0, 0, false,
                    estado.omegaCartao.isEmpty() ? List.of(0) : estado.omegaCartao);
        }
        if (estado.ringue != null) {
            // The countdown is the remaining span divided by 20, rounded up and kept at zero or
            // above; for example, ringueDur 100 with 30 elapsed gives ceil(70/20) = 4.
            int s = Math.max(0, (int) Math.ceil((estado.ringueDur - (agoraMs - estado.ringueDesde)) / 20f));
            boolean piparote = estado.piparoteDesde >= 0L;
            String titulo = piparote ? tela.t("dsc.tem.hud.bills.piparote")
                    : estado.escolhido == meuId ? tela.t("dsc.tem.hud.bills.voce", s)
                    : tela.t("dsc.tem.hud.bills.outro", estado.escolhidoNome, s);
            // During a flick the bar grows with the flick's progress; otherwise it shrinks as the
            // ring time runs out. Math.max(1, …) keeps a zero duration from dividing by zero.
            float cs = piparote
                    ? Math.min(1f, (agoraMs - estado.piparoteDesde) / Math.max(1, estado.piparoteDur))
                    : 1f - Math.min(1f, (agoraMs - estado.ringueDesde) / Math.max(1, estado.ringueDur));
            return new Sub(titulo, estado.solo ? tela.t("dsc.tem.hud.bills.solo") : null,
                    0xFFB07CFF, piparote ? 0xFFFFB547 : 0xFFD8C2FF, cs,
                    piparote ? 0xFFFFB547 : 0xFFB07CFF, -1f, 0, 0, 0, piparote, List.of());
        }
        LsEstadoCliente.Genki genki = estado.genki;
        if (genki != null && genki.lancou < 0L
                && ("armada".equals(genki.estado) || "carga".equals(genki.estado))) {
            // The title pulses once the charge passes 0.6.
            return new Sub(tela.t("dsc.tem.hud.genki"), null, 0xFF8FD8FF, 0xFFCFEFFF, genki.carga,
                    0xFF8FD8FF, -1f, 0, 0, 0, genki.carga > 0.6f, List.of());
        }
        // The agoraMs cast truncates to a whole number before provando compares it.
        if (estado.provando((long) agoraMs)) {
            int s = Math.max(0, (int) Math.ceil((estado.provaDur - (agoraMs - estado.provaDesde)) / 20f));
            return new Sub(tela.t("dsc.tem.hud.whis.distraido", s), null, 0xFFFFF4D6, 0xFFFFF4D6,
                    1f - Math.min(1f, (agoraMs - estado.provaDesde) / Math.max(1, estado.provaDur)), 0xFFFFF4D6,
                    -1f, 0, 0, 0, true, List.of());
        }
        if (estado.expulsoDesde >= 0L && agoraMs - estado.expulsoDesde <= estado.expulsoDur) {
            int s = Math.max(0, (int) Math.ceil((estado.expulsoDur - (agoraMs - estado.expulsoDesde)) / 20f));
            return new Sub(tela.t("dsc.tem.hud.baby.expulso", s), null, 0xFFFFF4D6, 0xFFFFF4D6,
                    1f - Math.min(1f, (agoraMs - estado.expulsoDesde) / Math.max(1, estado.expulsoDur)),
                    0xFFFFF4D6, -1f, 0, 0, 0, true, List.of());
        }
        if (estado.gosma != null) {
            return new Sub(tela.t("dsc.tem.hud.baby.gosma"), null, 0xFFB9A6E8, TEXT,
                    -1f, 0, -1f, 0, estado.gosma.meta, estado.gosma.acertos, false, List.of());
        }
        // Barra principal: vida do hospedeiro; barra fina acima: escudo.
        if (estado.hospedeiro >= 0) {
            int s = Math.max(0, (int) Math.ceil((estado.hospResta - (agoraMs - estado.hospCue)) / 20f));
            // This is the only state that sets both bars, so desenharSub draws host health as the
            // bar and the shield as a 1-pixel line above it.
            return new Sub(tela.t("dsc.tem.hud.baby.em", estado.hospNome),
                    tela.t("dsc.tem.hud.baby.sai", s), 0xFFB9A6E8, 0xFFE0D4FF, estado.hospVida, 0xFFE0524A,
                    estado.hospEscudo, CYAN, 0, 0, false, List.of());
        }
        // Only the first dish in the "abrindo" state is reported.
        for (LsEstadoCliente.Prato prato : estado.pratos) {
            if ("abrindo".equals(prato.estado)) {
                return new Sub(tela.t("dsc.tem.hud.whis.escapa"), null, GOLD, TEXT,
                        prato.prog, 0xFFFFD54A, -1f, 0, 0, 0, false, List.of());
            }
        }
        return null;
    }

    public static int larguraSub(LsTela tela, Sub sub) {
        // Each text line and each 22-pixel sphere slot adds 28 pixels of padding, and the result
        // is clamped to 170..320; for example, five spheres give 138, which rises to 170.
        int largura = tela.largura(sub.titulo()) + 28;
        if (sub.linha2() != null) {
            largura = Math.max(largura, tela.largura(sub.linha2()) + 28);
        }
        if (!sub.esferas().isEmpty()) {
            largura = Math.max(largura, sub.esferas().size() * 22 + 28);
        }
        return Math.max(170, Math.min(320, largura));
    }

    public static void desenharSub(LsTela tela, Sub sub, int x, int y, int largura, float alpha) {
        int altura = sub.altura();
        // A pulsing plate oscillates between 0.4 and 1.0; this affects the title and a single bar,
        // but not dual bars.
        float pulso = sub.pulsa() ? 0.7F + 0.3F * (float) Math.sin(tela.ms() / 110.0) : 1f;
        placa(tela, x, y, largura, altura, 5, sub.acento(), alpha);
        centro(tela, caber(tela, sub.titulo(), largura - 20), x + largura / 2, y + 5, sub.corTitulo(), alpha * pulso);
        // Pips and bars sit on a baseline 7 pixels above the plate's bottom edge.
        int yBase = y + altura - 7;
        if (!sub.esferas().isEmpty()) {
            int n = sub.esferas().size();
            int px = 22;
            // Centres n spheres 22 apart around the plate centre; for example, n = 3 starts 22
            // left of the centre.
            int ini = x + largura / 2 - (n - 1) * px / 2;
            for (int k = 0; k < n; k++) {
                int s = sub.esferas().get(k);
                // Ids ≤ 0 mark empty card slots and are drawn as a hollow diamond instead of a
                // sphere.
                if (s <= 0) {
                    losango(tela, ini + k * px, y + 26, 4, corComAlpha(MUTED, 0.6F * alpha), false);
                } else {
                    tela.esfera(ini + k * px, y + 26, 15f, s, 0.5f, 0.25f, 0.26f, alpha);
                }
            }
            // The sphere layout returns early, so it ignores linha2, pips and bars.
            return;
        }
        if (sub.linha2() != null) {
            centro(tela, caber(tela, sub.linha2(), largura - 20), x + largura / 2, y + 15, MUTED, alpha);
        }
        if (sub.pips() > 0) {
            int px = 12;
            int ini = x + largura / 2 - (sub.pips() - 1) * px / 2;
            for (int k = 0; k < sub.pips(); k++) {
                losango(tela, ini + k * px, yBase, 3,
                        corComAlpha(k < sub.pipsCheios() ? 0xFFF4D6 : MUTED, alpha), k < sub.pipsCheios());
            }
            // Pips also return early, so a plate with pips never draws a bar.
            return;
        }
        if (sub.barra() >= 0f) {
            int bl = largura - 24;
            if (sub.barra2() >= 0f) {
                barra(tela, x + 12, yBase - 1, bl, 3, sub.barra(), sub.corBarra(), alpha);
                // The shield line is drawn only when barra2 is positive, and it is clamped to the
                // bar width but never drawn past it.
                if (sub.barra2() > 0f) {
                    tela.fill(x + 12, yBase - 3,
                            x + 12 + Math.round(bl * Math.min(1f, sub.barra2())), yBase - 2,
                            corComAlpha(sub.corBarra2(), alpha));
                }
            } else {
                barra(tela, x + 12, yBase - 1, bl, 3, sub.barra(), sub.corBarra(), alpha * pulso);
            }
        }
    }

    // --------------------------------------------------------------------------------- rótulos e falas

    /** Rótulo em placa pequena, com a base em cy e centrado em cx. */
    public static void rotulo(LsTela tela, String texto, float cx, float cy, int fundo, int tinta,
                              float alpha) {
        // The plate is 14 pixels wider than the text and 13 tall; it sits with its bottom on cy,
        // so y = cy-13.
        int l = tela.largura(texto) + 14;
        int a = 13;
        int x = Math.round(cx - l / 2f);
        int y = Math.round(cy - a);
        placa(tela, x, y, l, a, 3, fundo, alpha);
        centro(tela, texto, Math.round(cx), y + 3, tinta, alpha);
    }

    /** Balão de fala com ponteiro em losango abaixo. */
    public static void fala(LsTela tela, String texto, float cx, float cy, float alpha) {
        int l = tela.largura(texto) + 18;
        int a = 15;
        int x = Math.round(cx - l / 2f);
        // The plate is raised an extra 6 pixels to leave room for the pointer below it.
        int y = Math.round(cy - a - 6f);
        placa(tela, x, y, l, a, 4, GOLD, alpha);
        // A radius-2 diamond centred 2 pixels under the plate spans rows y+15 to y+19, that is,
        // down to about cy-2.
        losango(tela, Math.round(cx), y + a + 2, 2, corComAlpha(GOLD, 0.8F * alpha), true);
        centro(tela, texto, Math.round(cx), y + 4, TEXT, alpha);
    }
}
