package com.dragonminez.champions.natal.cliente.menu;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;

/**
 * Gramática visual do painel de Natal: paleta de cores em argb, helpers de alfa/mistura,
 * painéis, botões, etiquetas e barras desenhados sobre o {@link Pincel}.
 *
 * Também guarda as rotinas de desenho próprias do Natal (floco, lasca, cristal, presente,
 * relógio, seta) e os helpers de texto/número/tempo.
 */
public final class NatalTema {

    private NatalTema() {}

    // --- Neutros ---------------------------------------------------------------------------
    /** Fundo do cartão principal. */
    public static final int FUNDO = 0xFF101B27;
    /** Tom mais escuro que o fundo. */
    public static final int NOITE = 0xFF070D16;
    /** Texto principal. */
    public static final int TEXTO = 0xFFE4EDF3;
    /** Texto auxiliar. */
    public static final int MUDO = 0xFF8C9DAC;

    // --- Acentos principais ----------------------------------------------------------------
    public static final int OURO = 0xFFEBC568;
    public static final int AMBAR = 0xFFF0A23C;
    public static final int CIANO = 0xFF94CFE2;
    public static final int VERDE = 0xFF7FE08A;
    public static final int VERMELHO = 0xFFE9645C;
    public static final int GELO = 0xFF9BE4FF;

    /** Cores por índice de raridade. */
    public static final int[] RARIDADE = {
            0xFFC9D6E2,
            0xFF6FDC8C,
            0xFF58B8FF,
            0xFFB98CFF,
            0xFFFFD76A,
            0xFFFF9A4A,
    };

    // --- Alfa / mistura --------------------------------------------------------------------
    /** Aplica alpha (0..1) num argb ignorando o canal alfa original. */
    public static int alfa(int argb, float a) {
        // The original alpha is discarded and a is clamped. For example, a = 0.5 gives 128 (0x80).
        int v = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        return (v << 24) | (argb & 0xFFFFFF);
    }

    /** Mistura argb A → B por fração 0..1 (canal a canal, inclui alpha). */
    public static int mix(int a, int b, float f) {
        f = Math.max(0f, Math.min(1f, f));
        // The alpha is read with >>> so the sign bit does not make it negative. For example,
        // mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 128 per channel, since 127.5 rounds up.
        int aa = Math.round((a >>> 24) * (1 - f) + (b >>> 24) * f);
        int ra = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int ga = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int ba = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return (aa << 24) | (ra << 16) | (ga << 8) | ba;
    }

    /** Painel com cantos chanfrados (chanfro-4) e traços de acento na borda superior e esquerda. */
    public static void painel(Pincel pc, int x, int y, int w, int h, int acento, float alfaBase) {
        if (w <= 0 || h <= 0) return;
        // The base uses the RGB of FUNDO. alfaBase scales every layer, so 0 hides the whole panel.
        pc.plate(x, y, w, h, 4, alfa(0x101B27, 0.90f * alfaBase));
        pc.fill(x + 8, y, x + w - 4, y + 1, alfa(acento, 0.24f * alfaBase));
        // The left stroke starts 6 px down and ends at most 24 px from the top.
        pc.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), alfa(acento, 0.60f * alfaBase));
        pc.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, alfa(acento, 0.72f * alfaBase));
    }

    // --- Botões -----------------------------------------------------------------------------
    /**
     * Botão-padrão: cartão chanfrado, sublinhado com o acento (no hover cresce da esquerda
     * conforme o hover) e aceso em cheio quando está ativo.
     */
    public static void botao(Pincel pc, int x, int y, int w, int h, float hover, boolean ativo, boolean crep, int acento) {
        int base = crep ? mix(0xD5192937, 0xF02B4253, hover) : 0x90131F2A;
        // Only the gold accent (RGB of OURO, any alpha) gets the warmer active fill.
        int ativoFill = (acento & 0xFFFFFF) == 0xEBC568 ? 0xED302D25 : 0xED253A49;
        pc.plate(x, y, w, h, Math.min(4, h / 3), ativo ? ativoFill : base);
        int linha = ativo ? acento : mix(0xFF425562, acento, hover);
        // Below this hover level the lines would be nearly invisible, so they are skipped.
        if (ativo || hover > 0.01f) {
            int meio = Math.max(0, w - 8);
            // For example, w = 100 and hover 0.5 give a 46 px underline.
            int nivel = ativo ? meio : Math.round(meio * hover);
            pc.fill(x + 3, y + h - 2, x + 3 + nivel, y + h - 1, alfa(linha, ativo ? 0.95f : 0.75f * hover));
            pc.fill(x + 2, y + 4, x + 3, y + h - 4, alfa(linha, ativo ? 0.9f : 0.5f * hover));
            if (crep && hover > 0.02f && w > 28) {
                // A brighter tip sits at the moving end of the underline, only on wide crep
                // buttons.
                int brx = x + 3 + Math.round(meio * hover);
                pc.fill(Math.max(x + 3, brx - 5), y + h - 3, brx, y + h - 1, alfa(linha, 0.30f * hover));
            }
        }
    }

    /**
     * Botão de ação: chanfrado, preenchimento que acende no hover, halo e borda.
     *
     * <p>{@code fill} (0..1) pinta o acento da borda esquerda para a direita, recortado na
     * fração dada da largura. {@code destaque} acende o halo e desenha um segundo anel em volta.
     */
    public static void botaoAcao(Pincel pc, int x, int y, int w, int h, String texto,
                                 float hover, boolean habilitado, int acento, float fill, boolean destaque) {
        int r = Math.min(5, h / 3);
        // A disabled button draws muted text only, with no halo, fill or border.
        if (!habilitado) {
            pc.plate(x, y, w, h, r, 0xB0131F2A);
            pc.texto(texto, x + w / 2f, y + (h - 8) / 2f, 0xFF8C9DAC, false, 1);
            return;
        }
        if (hover > 0.01f || destaque) {
            pc.halo(x + w / 2f, y + h / 2f, w * 0.75f, h * 1.5f, acento, 0.16f + 0.16f * hover);
        }
        // The background blends from the accent darkened 55% at rest to darkened 38% at full
        // hover.
        int fundoA = mix(alfa(mix(acento, 0xFF000000, 0.55f), 0.96f), alfa(mix(acento, 0xFF000000, 0.38f), 0.98f), hover);
        pc.plate(x, y, w, h, r, fundoA);
        if (fill > 0f) {
            int fw = Math.round(w * Math.min(1f, fill));
            // The clip redraws the same chamfered plate, so the lit part keeps the button's
            // corners. For example, w = 80 and fill = 0.25 light the left 20 px.
            pc.recorte(x, y, fw, h, () -> pc.plate(x, y, w, h, r, alfa(acento, 0.95f)));
        }
        pc.anel(x, y, w, h, r, alfa(mix(acento, 0xFFFFFFFF, 0.35f), 0.85f));
        if (destaque) pc.anel(x - 2, y - 2, w + 4, h + 4, r + 1, alfa(0xFFFFFF, 0.55f));
        // Once the accent covers more than half the button, the text turns dark to stay readable.
        int corTexto = (fill > 0.5f) ? 0xFF10202A : 0xFFFFFFFF;
        pc.texto(texto, x + w / 2f, y + (h - 8) / 2f, corTexto, fill <= 0.5f, 1);
    }

    /** Pílula-etiqueta. Retorna a largura. */
    public static int etiqueta(Pincel pc, int x, int y, String texto, int acento, boolean ativo) {
        // The tag has 5 px of padding on each side, which matches the text drawn at x + 5.
        int w = pc.largura(texto) + 10;
        int alturaTag = 12;
        pc.plate(x, y, w, alturaTag, 3, ativo ? alfa(acento, 0.95f) : alfa(mix(acento, 0xFF000000, 0.72f), 0.92f));
        if (!ativo) pc.fill(x + 3, y + alturaTag - 1, x + w - 3, y + alturaTag, alfa(acento, 0.9f));
        pc.texto(texto, x + 5, y + 2, ativo ? 0xFF10202A : acento, false, 0);
        return w;
    }

    /**
     * Faixa de progresso com varredura de luz sobre a parte preenchida e marcas nas frações
     * dadas (só as estritamente entre 0 e 1 são desenhadas).
     */
    public static void barra(Pincel pc, int x, int y, int w, int h, double progresso, int acento, double[] marcas) {
        progresso = Math.max(0d, Math.min(1d, progresso));
        pc.plate(x, y, w, h, Math.min(2, h / 2), 0xC00A1118);
        // The fill uses the inner width w - 2. For example, w = 102 and progresso 0.5 give 50 px.
        int fill = (int) Math.round((w - 2) * progresso);
        if (fill > 0) {
            pc.gradH(x + 1, y + 1, x + 1 + fill, y + h - 1,
                    alfa(mix(acento, 0xFF000000, 0.35f), 1f), acento);
            pc.fill(x + 1, y + 1, x + 1 + fill, y + 2, alfa(0xFFFFFF, 0.28f));
            // The light sweep repeats every 1800 ms and crosses only the filled width. It is about
            // 6 px wide and kept inside that width.
            long flash = (pc.agoraMs() % 1800L);
            int lx = x + 1 + (int) (fill * (flash / 1800d));
            pc.luz(Math.max(x + 1, lx - 6), y + 1, Math.min(x + 1 + fill, lx + 1), y + h - 1, alfa(0xFFFFFF, 0.22f));
        }
        if (marcas != null) {
            for (double m : marcas) {
                // Marks use the same scale as the fill. Marks at exactly 0 or 1 would fall on the
                // edges and are skipped.
                int mx = x + 1 + (int) Math.round((w - 2) * m);
                if (m > 0d && m < 1d) pc.fill(mx, y, mx + 1, y + h, 0x90E4EDF3);
            }
        }
    }

    // --- Texto -----------------------------------------------------------------------------
    /**
     * Quebra uma frase em linhas de até {@code larguraMax} px, cortando só nos espaços (as
     * palavras não são divididas - palavra gigante sai sozinha numa linha). Vazio vira lista
     * vazia.
     */
    public static List<String> quebrar(Pincel pc, String texto, int larguraMax) {
        List<String> linhas = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        // Consecutive spaces yield empty words, so the extra spaces are kept in the line. An empty
        // text gives a list with no lines.
        for (String palavra : texto.split(" ")) {
            String tentativa = atual.length() == 0 ? palavra : atual + " " + palavra;
            // A line that is still empty takes the word even if it is too wide, so each word is
            // placed exactly once.
            if (pc.largura(tentativa) > larguraMax && atual.length() != 0) {
                linhas.add(atual.toString());
                atual.setLength(0);
                atual.append(palavra);
            } else {
                atual.setLength(0);
                atual.append(tentativa);
            }
        }
        if (atual.length() > 0) linhas.add(atual.toString());
        return linhas;
    }

    /** Desenha um parágrafo quebrado por largura; devolve o Y depois da última linha. */
    public static int paragrafo(Pincel pc, String texto, int x, int yTopo, int larguraMax, int cor, int alinhamento) {
        int y = yTopo;
        for (String linha : quebrar(pc, texto, larguraMax)) {
            // Alignment 1 centres on the middle of the width; any other value draws from x.
            pc.texto(linha, alinhamento == 1 ? x + larguraMax / 2f : x, y, cor, false, alinhamento);
            // Lines are 10 px apart, which is also added after the last line.
            y += 10;
        }
        return y;
    }

    // --- Objetos ---------------------------------------------------------------------------
    /** Floco de neve pixel art 9×9. */
    public static void floco(Pincel pc, int x, int y, int c) {
        pc.fill(x + 4, y, x + 5, y + 9, c);
        pc.fill(x, y + 4, x + 9, y + 5, c);
        for (int d = 1; d <= 3; d++) {
            // Skipping d == 2 leaves the diagonal points at offset 2 to the half-alpha pixels
            // drawn below; otherwise full-colour arm pixels would sit under them.
            if (d == 2) continue;
            pc.fill(x + 4 - d, y + 4 - d, x + 5 - d, y + 5 - d, c);
            pc.fill(x + 4 + d, y + 4 - d, x + 5 + d, y + 5 - d, c);
            pc.fill(x + 4 - d, y + 4 + d, x + 5 - d, y + 5 + d, c);
            pc.fill(x + 4 + d, y + 4 + d, x + 5 + d, y + 5 + d, c);
        }
        pc.fill(x + 2, y + 2, x + 3, y + 3, alfa(c, 0.55f));
        pc.fill(x + 6, y + 2, x + 7, y + 3, alfa(c, 0.55f));
        pc.fill(x + 2, y + 6, x + 3, y + 7, alfa(c, 0.55f));
        pc.fill(x + 6, y + 6, x + 7, y + 7, alfa(c, 0.55f));
        pc.fill(x + 3, y + 1, x + 6, y + 2, alfa(c, 0.70f));
        pc.fill(x + 3, y + 7, x + 6, y + 8, alfa(c, 0.70f));
        pc.fill(x + 1, y + 3, x + 2, y + 6, alfa(c, 0.70f));
        pc.fill(x + 7, y + 3, x + 8, y + 6, alfa(c, 0.70f));
        pc.fill(x + 4, y + 4, x + 5, y + 5, 0xFFFFFFFF);
    }

    // --- Formas pixel art ------------------------------------------------------------------
    private static final int[][] LASCA = { // {x0, x1} por linha (0..8)
            {3, 4}, {2, 5}, {2, 5}, {1, 6}, {1, 6}, {2, 6}, {2, 5}, {3, 5}, {3, 4},
    };
    private static final int[][] CRISTAL = {
            {3, 4}, {2, 5}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {2, 5}, {2, 5}, {3, 4},
    };

    /** Lasca dourada: topo mais claro, brilho branco e sombra à direita. */
    public static void lasca(Pincel pc, int x, int y) {
        for (int py = 0; py < 9; py++) {
            // The top four rows use the lighter gold.
            pc.fill(x + LASCA[py][0], y + py, x + LASCA[py][1], y + py + 1,
                    py < 4 ? 0xFFFFE9A8 : 0xFFEBC568);
        }
        pc.fill(x + 3, y + 1, x + 4, y + 5, 0xFFFFFFFF);
        pc.fill(x + 4, y + 5, x + 5, y + 8, 0xFFB98A2E);
    }

    /** Cristal azul com brilho à esquerda e sombra à direita. */
    public static void cristal(Pincel pc, int x, int y) {
        for (int py = 0; py < 9; py++) {
            pc.fill(x + CRISTAL[py][0], y + py, x + CRISTAL[py][1], y + py + 1, 0xFF58C8F0);
        }
        pc.fill(x + 2, y + 2, x + 3, y + 6, 0xFFD8F6FF);
        pc.fill(x + 4, y + 3, x + 6, y + 6, 0xFF2E86B8);
    }

    /** Caixa de presente pixel art com fita e laço brancos. */
    public static void presente(Pincel pc, int x, int y, int cor) {
        pc.fill(x + 1, y + 4, x + 8, y + 9, mix(cor, 0xFF000000, 0.25f));
        pc.fill(x, y + 2, x + 9, y + 4, cor);
        // The ribbon is drawn after the body and lid so it covers both.
        pc.fill(x + 4, y + 2, x + 5, y + 9, 0xFFFFFFFF);
        pc.fill(x + 2, y, x + 4, y + 2, 0xFFFFFFFF);
        pc.fill(x + 5, y, x + 7, y + 2, 0xFFFFFFFF);
    }

    /** Relógio de ponteiros pixel art 7×7. */
    public static void relogio(Pincel pc, int cx, int cy, int cor) {
        pc.fill(cx + 2, cy, cx + 5, cy + 1, cor);
        pc.fill(cx + 2, cy + 6, cx + 5, cy + 7, cor);
        pc.fill(cx, cy + 2, cx + 1, cy + 5, cor);
        pc.fill(cx + 6, cy + 2, cx + 7, cy + 5, cor);
        pc.fill(cx + 1, cy + 1, cx + 2, cy + 2, cor);
        pc.fill(cx + 5, cy + 1, cx + 6, cy + 2, cor);
        pc.fill(cx + 1, cy + 5, cx + 2, cy + 6, cor);
        pc.fill(cx + 5, cy + 5, cx + 6, cy + 6, cor);
        pc.fill(cx + 3, cy + 2, cx + 4, cy + 4, cor);
        pc.fill(cx + 3, cy + 3, cx + 5, cy + 4, cor);
    }

    /** Seta pixel art de 4 colunas. */
    public static void seta(Pincel pc, int x, int y, int cor) {
        for (int i = 0; i < 4; i++) {
            // Column 3 - i spans rows i to 6 - i, forming a left-pointing arrow; the last step is
            // widened by one pixel.
            pc.fill(x + 3 - i, y + i, x + 4 - i + (i == 3 ? 1 : 0), y + 7 - i, cor);
        }
    }

    // --- Números / tempo --------------------------------------------------------------------
    /** 40000 → "40.000" com sep '.': separador de milhar manual. */
    public static String numero(long valor, char sep) {
        String s = Long.toString(Math.abs(valor));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A separator goes before every digit whose remaining count is a multiple of 3. For
            // example, 1234567 becomes "1.234.567".
            if (i > 0 && (s.length() - i) % 3 == 0) out.append(sep);
            out.append(s.charAt(i));
        }
        return (valor < 0 ? "-" : "") + out;
    }

    /** Milissegundos → "HH:MM:SS" (negativo vira zero), ou "Nd HHh" a partir de um dia. */
    public static String tempo(long ms) {
        // Division truncates toward zero, so any negative ms gives 0. For example, 90061000 ms is
        // 90061 s, which gives "1d 01h", and minutes are dropped.
        long s = Math.max(0, ms / 1000);
        if (s >= 86400) return (s / 86400) + "d " + String.format("%02dh", (s % 86400) / 3600);
        return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }
}
