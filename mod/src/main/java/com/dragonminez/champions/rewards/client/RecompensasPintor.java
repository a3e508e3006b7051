/*
 * Draws the pieces of the rewards screens through Pincel: panels, buttons, tabs, count badges,
 * pixel icons and the account view. Colours are ARGB ints that mix and alpha blend or re-alpha.
 * conta lays out both columns using geometry from RecompensasUnidas and rows from a
 * RecompensasConta.Resumo, and falls back to contaVazia when there is nothing to show. Text that
 * may overflow goes through quebrar for wrapping and Pincel.caber for truncation.
 */
package com.dragonminez.champions.rewards.client;

import static com.dragonminez.champions.rewards.client.RecompensasUnidas.*;

import com.dragonminez.champions.rewards.RecompensasConta;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;

public final class RecompensasPintor {

    /**
     * Opaque ARGB colours; botao and chipPresente test an accent against GOLD by value to pick the
     * hover fill.
     */
    public static final int GOLD = 0xFFEBC568;

    public static final int CYAN = 0xFF94CFE2;

    public static final int TEXT = 0xFFE4EDF3;

    public static final int MUTED = 0xFF8C9DAC;

    /**
     * BAU_W and BAU_H equal the 13 columns and 11 rows of BAU, which is the icon size when bau
     * draws at scale 1.
     */
    public static final int BAU_W = 13;

    public static final int BAU_H = 11;

    private RecompensasPintor() {}
    

    /**
     * Interpolates each channel, alpha included, with t clamped to [0,1]; alpha is read with >>>
     * so it stays unsigned. Example: mix(0xFF000000, 0xFFFFFFFF, 0.5F) gives round(127.5)=128 per
     * colour channel, so 0xFF808080.
     */
    public static int mix(int a, int b, float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        int aa = Math.round((a >>> 24) * (1.0F - t) + (b >>> 24) * t);
        int ar = Math.round(((a >> 16) & 0xFF) * (1.0F - t) + ((b >> 16) & 0xFF) * t);
        int ag = Math.round(((a >> 8) & 0xFF) * (1.0F - t) + ((b >> 8) & 0xFF) * t);
        int ab = Math.round((a & 0xFF) * (1.0F - t) + (b & 0xFF) * t);
        return (aa << 24) | (ar << 16) | (ag << 8) | ab;
    }

    /**
     * Keeps the low 24 bits and replaces alpha with the clamped fraction times 255, rounded.
     * Example: alpha(0x101B27, 0.94F) gives round(239.7)=240, so 0xF0101B27.
     */
    public static int alpha(int rgb, float a) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, a)) * 255.0F) << 24 | rgb & 0x00FFFFFF;
    }
    

    public static void painel(Pincel p, int x, int y, int w, int h, int acento) {
        // A zero or negative size draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        p.plate(x, y, w, h, 4, alpha(0x101B27, 0.94F));
        // Accent strokes: a faint top line, a left edge capped at 24 rows and a brighter top
        // segment capped at x+31.
        p.fill(x + 8, y, x + w - 4, y + 1, alpha(acento, 0.24F));
        p.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), alpha(acento, 0.60F));
        p.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, alpha(acento, 0.72F));
    }

    /**
     * h0 is the highlight fraction from 0 to 1. preenchido selects the solid fill and a
     * full-length bar, and contorno selects a brighter base that fades in with h0. The bottom bar
     * is trilho*h0 long: for w=60 and h0=0.5, trilho is 52 and the bar is 26 px.
     */
    public static void botao(Pincel p, int x, int y, int w, int h, float h0, boolean preenchido, boolean contorno, int acento) {
        int base = contorno ? mix(0xD5192937, 0xF02B4253, h0) : 0x90131F2A;
        int hoverColor = acento == GOLD ? 0xED302D25 : 0xED253A49;
        p.plate(x, y, w, h, Math.min(4, h / 3), preenchido ? hoverColor : base);
        int barra = preenchido ? acento : mix(0xFF425562, acento, h0);
        // Unfilled buttons with almost no highlight get no bars at all.
        if (preenchido || h0 > 0.01F) {
            int trilho = Math.max(0, w - 8);
            p.fill(x + 3, y + h - 2, x + 3 + Math.round(trilho * (preenchido ? 1.0F : h0)),
                    y + h - 1, alpha(barra, preenchido ? 0.95F : h0 * 0.75F));
            p.fill(x + 2, y + 4, x + 3, y + h - 4, alpha(barra, preenchido ? 0.9F : h0 * 0.5F));
            // The short glint sits at the growing end of the bar and only appears on outlined
            // buttons wider than 28 px.
            if (contorno && h0 > 0.02F && w > 28) {
                int bx = x + 3 + Math.round(trilho * h0);
                p.fill(Math.max(x + 3, bx - 5), y + h - 3, bx, y + h - 1, alpha(barra, 0.30F * h0));
            }
        }
    }

    /**
     * destaque only maps to a highlight of 1 or 0; the button is never filled. When comBau is set,
     * 18 px are reserved for the icon, and the icon and caption are centred together. Example:
     * w=100 and caption width 40 give cx = x+(100-40-18)/2+18 = x+39, with the icon at x+21.
     */
    public static void acao(Pincel p, int x, int y, int w, int h, String texto,
                            boolean destaque, boolean contorno, int acento, boolean comBau) {
        botao(p, x, y, w, h, destaque ? 1.0F : 0.0F, false, contorno, acento);
        int baseIcon = comBau ? BAU_W + 5 : 0;
        String caption = p.caber(texto, w - 14 - baseIcon);
        int cx = x + (w - p.largura(caption) - baseIcon) / 2 + baseIcon;
        if (comBau) {
            p.comAlfa(contorno ? 1.0F : 0.5F, () -> bau(p, cx - BAU_W - 5, y + (h - BAU_H) / 2, 1));
        }
        int cor = contorno ? TEXT : MUTED;
        p.texto(caption, cx, y + (h - 9) / 2, cor, false, 0);
    }
    

    /**
     * bau reads each character as a pixel: '.' is skipped, 'g', 'G' and 'd' are gold shades, and a
     * digit d takes RAMPA_BAU[d-'1'], so digits must stay within '1' to '5'.
     */
    static final String[] BAU = {
            "..444444444..",
            ".43555555534.",
            "4434444444344",
            "33233gGg33233",
            "22122gdg22122",
            "34244ggg44243",
            "3424444444243",
            "3323333333233",
            "3323333333233",
            "2323333333232",
            ".11111111111."
    };

    static final int[] RAMPA_BAU = {0xFF231B38, 0xFF453670, 0xFF6F5CA8, 0xFFA592DB, 0xFFD9CEFA};
    static final int OURO = 0xFFE0B54E;
    static final int OURO_CLARO = 0xFFFFE7A6;
    static final int OURO_ESCURO = 0xFF6B4A12;

    /**
     * px is the scale, and each cell becomes a px-by-px square, so px=2 draws 26 by 22. That is
     * why callers centre it with cx - BAU_W.
     */
    public static void bau(Pincel p, int x, int y, int px) {
        for (int linha = 0; linha < BAU.length; linha++) {
            String r = BAU[linha];
            for (int col = 0; col < r.length(); col++) {
                char c = r.charAt(col);
                if (c == '.') continue;
                int cor = c == 'g' ? OURO
                        : c == 'G' ? OURO_CLARO
                        : c == 'd' ? OURO_ESCURO
                        : RAMPA_BAU[c - '1'];
                int rx = x + col * px;
                int ry = y + linha * px;
                p.fill(rx, ry, rx + px, ry + px, cor);
            }
        }
    }

    /**
     * Fills a 9 by 9 area from y+1 to y+9: a band, a body shaded 25% toward black, a vertical
     * strip and two small squares on top in laco.
     */
    public static void presente(Pincel p, int x, int y, int caixa, int laco) {
        p.fill(x, y + 3, x + 9, y + 5, caixa);
        p.fill(x + 1, y + 5, x + 8, y + 9, mix(caixa, 0xFF000000, 0.25F));
        p.fill(x + 4, y + 3, x + 5, y + 9, laco);
        p.fill(x + 2, y + 1, x + 4, y + 3, laco);
        p.fill(x + 5, y + 1, x + 7, y + 3, laco);
    }
    

    /**
     * Reserves the icon allowance of 18, the label width and 6 px of padding, and never goes below
     * the static width. Example: (12, 28) gives max(28, 36) = 36.
     */
    public static int larguraPresente(int mediaNaoLida, int mediaEstatica) {
        return Math.max(mediaEstatica, (BAU_W + 5) + mediaNaoLida + 6);
    }

    public static void chipPresente(Pincel p, int x, int y, int w, int h,
                                    boolean comTesouro, boolean selecionado, boolean preenchido, int quantidade) {
        boolean temNaoLida = quantidade > 0;
        // The button is highlighted when comTesouro or selecionado is set, and filled when there
        // are unread items or it is selected; preenchido is passed through as the outline flag.
        botao(p, x, y, w, h, comTesouro || selecionado ? 1.0F : 0.0F,
                temNaoLida || selecionado, preenchido, GOLD);
        String rotulo = RecompensasUnidas.numero(quantidade);
        // The label is right-aligned 6 px from the edge, and counts over 99 read "99+".
        int rx = x + w - 6 - p.largura(rotulo);
        // the gift icon is 9px wide; it is only drawn when the label leaves room for it
        if (rx >= x + 6 + 9 + 2) {
            presente(p, x + 6, y + (h - 9) / 2,
                    temNaoLida ? GOLD : MUTED, temNaoLida ? 0xFFE58C8C : 0xFF5E6E7C);
        } else {
            // Without the icon, the label is centred instead.
            rx = x + (w - p.largura(rotulo)) / 2;
        }
        p.texto(rotulo, rx, y + (h - 8) / 2 + 1,
                temNaoLida ? GOLD : MUTED, false, 0);
    }
    

    /**
     * r is an {x, y, w, h} rectangle such as one from RecompensasUnidas.abas. Only an unselected
     * tab with treasure gets the highlight, and a selected tab is filled. The badge sits 5 px
     * inside the right edge, and the label is cut to the space between x+8 and 6 px before the
     * badge.
     */
    public static void aba(Pincel p, int[] r, String rotulo, int quantidade, boolean selecionada,
                           boolean comTesouro, int acento) {
        botao(p, r[0], r[1], r[2], r[3], comTesouro && !selecionada ? 1.0F : 0.0F, selecionada, true, acento);
        String novos = RecompensasUnidas.numero(quantidade);
        int wn = RecompensasUnidas.larguraSelo(p.largura(novos));
        int bx = r[0] + r[2] - wn - 5;
        contador(p, bx, r[1] + (r[3] - 10) / 2, wn, novos, quantidade > 0, acento);
        int habil = bx - 6 - (r[0] + 8);
        p.texto(p.caber(rotulo, habil), r[0] + 8, r[1] + (r[3] - 9) / 2,
                selecionada ? acento : (comTesouro ? TEXT : MUTED), false, 0);
    }

    /**
     * Draws a badge 10 px tall. An active badge is lavender when acento equals LAVANDA and gold
     * otherwise, and an inactive one is grey.
     */
    public static void contador(Pincel p, int x, int y, int w, String rotulo, boolean ativo, int acento) {
        boolean lavanda = acento == LAVANDA;
        p.plate(x, y, w, 10, 2, ativo ? (lavanda ? LAVANDA : OURO) : 0xFF253240);
        if (ativo) {
            p.fill(x + 2, y, x + w - 1, y + 1, lavanda ? 0x88F4EEFF : 0x88FFF3C4);
        }
        p.texto(rotulo, x + (w - p.largura(rotulo)) / 2, y + 1,
                ativo ? (lavanda ? 0xFF1C1530 : 0xFF2A1C08) : MUTED, false, 0);
    }

    /**
     * band is {x, width} as built by RecompensasUnidas.dica. Strips narrower than 40 px and
     * missing hints are skipped, and the text sits at y=58, inside the tab row that spans 54 to
     * 72.
     */
    public static void dicaFaixa(Pincel p, String dica, int[] band) {
        if (band[1] < 40 || dica == null || dica.isEmpty()) {
            return;
        }
        p.texto(p.caber(dica, band[1]), band[0], 58.0F, MUTED, false, 0);
    }
    

    /**
     * The left panel holds the icon, the title, a divider, three info paragraphs wrapped at
     * leftW-20 with 11 px lines and 4 px between paragraphs, and the shortcuts pinned to the
     * bottom. The right panel shows either the empty state or the count, the description, the rows
     * that fit, a "more" line and the ready text at rightTop+2.
     */
    public static void conta(Pincel p, Textos t, int contentX, int topY, int leftW, int bottom,
                             int rightX, int rightW, int rightTop, RecompensasConta.Resumo resumo) {
        int accent = LAVANDA;
        int stageH = bottom - topY;
        painel(p, contentX, topY, leftW, stageH, accent);

        int cx = contentX + leftW / 2;
        p.halo(cx, topY + 30, 34.0F, 22.0F, accent, 0.14F);
        bau(p, cx - BAU_W, topY + 19, 2);
        centro(p, p.caber(t.t(K_CONTA_TITULO), leftW - 16), cx, topY + 48, TEXT);
        p.fill(cx - 12, topY + 60, cx + 12, topY + 61, alpha(accent, 0.55F));

        int y = topY + 68;
        int w = leftW - 20;
        for (String chave : new String[]{K_CONTA_INFO1, K_CONTA_INFO2, K_CONTA_INFO3}) {
            for (String linha : quebrar(p, t.t(chave), w)) {
                p.texto(linha, contentX + 10, y, MUTED, false, 0);
                y += 11;
            }
            y += 4;
        }
        List<String> atalhos = quebrar(p, t.t(K_CONTA_ATALHOS), w);
        // Places the shortcuts at the bottom of the panel, and they are drawn only if they clear
        // the info text. Example: topY 76, stageH 200 and 2 lines give 76+200-10-22 = 244.
        int atalhoY = topY + stageH - 10 - atalhos.size() * 11;
        if (atalhoY >= y) {
            for (String linha : atalhos) {
                p.texto(linha, contentX + 10, atalhoY, alpha(CYAN, 0.85F), false, 0);
                atalhoY += 11;
            }
        }

        painel(p, rightX, topY, rightW, stageH, accent);
        // A missing summary and a zero total both show the empty state.
        if (resumo == null || resumo.total() <= 0) {
            contaVazia(p, t, rightX, topY, rightW);
            return;
        }

        int qtdW = rightW - 20;
        String qtd = resumo.total() == 1
                ? t.t(K_QTD_UM)
                : t.t(K_QTD_VARIOS, resumo.total());
        p.texto(p.caber(qtd, qtdW), rightX + 10, topY + 10, accent, false, 0);
        linhas(p, t.t(K_CONTA_DESC), rightX + 10, topY + 27, qtdW, 2, MUTED);

        // The number of available rows caps what is drawn, while the total decides whether space
        // must be kept for the "more" line.
        int couberam = RecompensasUnidas.linhasQueCabem(topY, rightTop, resumo.linhas().size(), resumo.total());
        int recY = RecompensasUnidas.linhasY(topY);
        for (int i = 0; i < couberam; i++) {
            linha(p, rightX + 10, recY + i * RecompensasUnidas.LINHA_PASSO, rightW - 20, resumo.linhas().get(i));
        }
        // Entries that did not fit are counted by resumo.fora and reported under the last drawn
        // row.
        int fora = resumo.fora(couberam);
        if (fora > 0) {
            p.texto(p.caber(t.t(K_CONTA_MAIS, fora), rightW - 24), rightX + 12,
                    recY + couberam * RecompensasUnidas.LINHA_PASSO + 1, MUTED, false, 0);
        }

        p.texto(p.caber(t.t(K_CONTA_PRONTO), rightW - 20), rightX + 10, rightTop + 2, CYAN, false, 0);
    }

    /**
     * Draws a row LINHA_H tall with an accent strip and a scale-1 icon at x+6. The title starts at
     * x+25 and leaves an 8 px margin, plus the quantity width and an 8 px gap when "xN" is shown.
     * Example: w=200 and qtdW=12 give habil = 200-33-20 = 147.
     */
    public static void linha(Pincel p, int x, int y, int w, RecompensasConta.Linha linha) {
        p.plate(x, y, w, RecompensasUnidas.LINHA_H, 3, 0xC0172431);
        p.fill(x, y + 4, x + 1, y + RecompensasUnidas.LINHA_H - 4, alpha(LAVANDA, 0.65F));
        bau(p, x + 6, y + 4, 1);

        // Quantities of zero or less show no label.
        String qtd = linha.qtd() > 0 ? "x" + linha.qtd() : "";
        int qtdW = qtd.isEmpty() ? 0 : p.largura(qtd);
        if (qtdW > 0) {
            p.texto(qtd, x + w - 8 - qtdW, y + 6, LAVANDA, false, 0);
        }
        int habil = w - 25 - 8 - (qtdW > 0 ? qtdW + 8 : 0);
        p.texto(p.caber(linha.titulo(), habil), x + 25, y + 6, TEXT, false, 0);
    }

    /**
     * The 44 by 44 plate spans topY+32 to +76, and the 26 by 22 icon drawn at topY+43 sits inside
     * it at 60% opacity. Up to 3 centred hint lines follow.
     */
    public static void contaVazia(Pincel p, Textos t, int rightX, int topY, int rightW) {
        int cx = rightX + rightW / 2;
        p.plate(cx - 22, topY + 32, 44, 44, 12, 0x404A3E79);
        p.comAlfa(0.6F, () -> bau(p, cx - BAU_W, topY + 43, 2));
        centro(p, p.caber(t.t(K_CONTA_VAZIA), rightW - 20), cx, topY + 93, TEXT);
        linhasCentro(p, t.t(K_CONTA_VAZIA_DICA), cx, topY + 112, rightW - 36, 3, MUTED);
    }

    /**
     * Uses the same layout in the left column, with the icon at full opacity. The singular key is
     * chosen only when contaTotal is 1; otherwise the plural key receives the count.
     */
    public static void personagemSoNaConta(Pincel p, Textos t, int contentX, int topY, int leftW, int contaTotal) {
        int cx = contentX + leftW / 2;
        p.plate(cx - 22, topY + 32, 44, 44, 12, 0x404A3E79);
        bau(p, cx - BAU_W, topY + 43, 2);
        centro(p, p.caber(t.t(K_PERSONAGEM_NADA), leftW - 20), cx, topY + 93, TEXT);
        String dica = contaTotal == 1
                ? t.t(K_PERSONAGEM_NADA_UM)
                : t.t(K_PERSONAGEM_NADA_VARIOS, contaTotal);
        linhasCentro(p, dica, cx, topY + 112, leftW - 36, 2, MUTED);
    }

    public static void contaTambemVazia(Pincel p, Textos t, int x, int y, int w) {
        p.comAlfa(0.7F, () -> bau(p, x, y - 2, 1));
        // The text starts after the 13 px icon plus a 6 px gap and is cut to the remaining width.
        p.texto(p.caber(t.t(K_CONTA_TAMBEM_VAZIA), w - 13 - 6), x + 13 + 6,
                y, MUTED, false, 0);
    }
    

    /**
     * Centres text by half its measured width, rounded down.
     */
    static void centro(Pincel p, String s, int cx, int y, int cor) {
        p.texto(s, cx - p.largura(s) / 2, y, cor, false, 0);
    }

    static void linhas(Pincel p, String s, int x, int y, int w, int maxLinhas, int cor) {
        List<String> quebradas = quebrar(p, s, w);
        for (int i = 0; i < Math.min(maxLinhas, quebradas.size()); i++) {
            p.texto(linha(p, quebradas, i, w, maxLinhas), x, y + i * 11, cor, false, 0);
        }
    }

    static void linhasCentro(Pincel p, String s, int cx, int y, int w, int maxLinhas, int cor) {
        List<String> quebradas = quebrar(p, s, w);
        for (int i = 0; i < Math.min(maxLinhas, quebradas.size()); i++) {
            centro(p, linha(p, quebradas, i, w, maxLinhas), cx, y + i * 11, cor);
        }
    }

    private static String linha(Pincel p, List<String> quebradas, int i, int w, int maxLinhas) {
        if (i == maxLinhas - 1 && quebradas.size() > maxLinhas) {
            return p.caber(String.join(" ", quebradas.subList(i, quebradas.size())), w);
        }
        return quebradas.get(i);
    }

    /**
     * Greedy word wrap by measured width. Splitting on single spaces and skipping empty pieces
     * collapses repeated spaces. A word wider than the line gets its own truncated line. Null or
     * empty text, or a non-positive width, yields an empty list.
     */
    public static List<String> quebrar(Pincel p, String s, int largura) {
        List<String> linhas = new ArrayList<>();
        if (s == null || s.isEmpty() || largura <= 0) {
            return linhas;
        }
        StringBuilder atual = new StringBuilder();
        for (String palavra : s.split(" ")) {
            if (palavra.isEmpty()) {
                continue;
            }
            String candidata = atual.length() == 0 ? palavra : atual + " " + palavra;
            if (p.largura(candidata) <= largura) {
                atual.setLength(0);
                atual.append(candidata);
            } else {
                if (atual.length() > 0) {
                    linhas.add(atual.toString());
                    atual.setLength(0);
                }
                if (p.largura(palavra) <= largura) {
                    atual.append(palavra);
                } else {
                    linhas.add(p.caber(palavra, largura));
                }
            }
        }
        if (atual.length() > 0) {
            linhas.add(atual.toString());
        }
        return linhas;
    }
}
