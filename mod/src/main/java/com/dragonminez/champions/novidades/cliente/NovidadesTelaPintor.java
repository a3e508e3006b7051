/*
 * Paints the news tab each frame onto a Pincel and records the clickable rectangles for input
 * handling. desenhar stores the brush, image source, layout and view state in fields, and derives
 * the entry fade, the card-switch fade and a pulse. It then resets the hit-area count and paints
 * the chrome, the unread counter, either the empty panel or the card list with the selected card's
 * highlight panel, and finally the key-hint footer. Vista is shared with the caller: it brings in
 * selection, scroll and hover amounts, and the painter writes back clamped scroll values, scroll
 * limits and the hit areas that Vista.alvo searches. Vista also caches fitted strings, wrapped
 * text and layouts keyed by object identity, widths and font width, so each is rebuilt only when a
 * key changes.
 */
package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.client.util.FadeAlpha;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Desenha a aba do janelao de Novidades sobre um {@link Pincel}. */
public final class NovidadesTelaPintor implements MarkdownSimples.Largura {

    /**
     * Colours are ARGB with full alpha; the helpers below replace or scale the top byte.
     */
    public static final int GOLD = 0xFFEBC568;
    public static final int TEXT = 0xFFE4EDF3;
    public static final int MUTED = 0xFF8C9DAC;
    public static final int ICE = 0xFF9AD8F0;
    public static final int SELO = 0xFFE0B54E;

    /**
     * Translation keys read through Vista.tx, which shows the key itself when no text is set;
     * K_NOVA and K_NOVAS may hold a "%s" slot for the unread count.
     */
    public static final String K_TITULO = "dmz_novidades.aba.titulo";
    public static final String K_NOVAS = "dmz_novidades.aba.novas";
    public static final String K_NOVA = "dmz_novidades.aba.nova";
    public static final String K_NOVO = "dmz_novidades.aba.novo";
    public static final String K_NAVEGAR = "dmz_novidades.aba.navegar";
    public static final String K_ABRIR = "dmz_novidades.aba.abrir";
    public static final String K_VOLTAR = "dmz_novidades.aba.voltar";
    public static final String K_DICA = "dmz_novidades.aba.dica";
    public static final String K_COMECA = "dmz_novidades.aba.comeca";
    public static final String K_DIAS = "dmz_novidades.aba.contagem_dias";
    public static final String K_NAVEGADOR = "dmz_novidades.aba.navegador";
    public static final String K_VAZIO = "dmz_novidades.aba.vazio";
    public static final String K_VAZIO_SUB = "dmz_novidades.aba.vazio_sub";

    /**
     * Hit-area kinds stored in Vista.atipo; A_ITEM and A_BOTAO carry an index in aind, A_LINK
     * carries its link target in aval, and A_TECLA uses index 1 for the ENTER hint and 2 for ESC.
     */
    public static final int A_ITEM = 1;
    public static final int A_BOTAO = 2;
    public static final int A_PLAY = 3;
    public static final int A_LINK = 4;
    public static final int A_LISTA = 5;
    public static final int A_TEXTO = 6;
    public static final int A_TECLA = 7;

    public interface Imagens {
        /**
         * Draws image id in the rectangle, clipped to rows clipY0..clipY1, at the given alpha; a
         * false result makes the painter draw its placeholder art instead.
         */
        boolean cobrir(Pincel p, String id, int x, int y, int w, int h, int raio, int clipY0, int clipY1, float alfa);

        /**
         * While true, the placeholder art shows a moving shimmer.
         */
        boolean carregando(String id);
    }

    /** Dados que o pintor le, mais os caches do desenho e as areas clicaveis. */
    public static final class Vista {
        public List<NovidadesAba.Cartao> cartoes = List.of();
        public boolean[] novo = new boolean[0];
        /**
         * Selected card index; desenhar clamps it to the card list before anything reads it.
         */
        public int sel;
        /**
         * Scroll offsets in pixels; each frame the painter clamps them to listaRolagemMax and
         * textoRolagemMax.
         */
        public int rolagemLista;
        public int rolagemTexto;
        public int naoLidas;
        /**
         * Index of the keyboard-focused button among the visible ones, -1 for none.
         */
        public int foco = -1;

        public String cabecalho = "";
        public long agoraServidor;
        public long tempoMs;
        /**
         * Entry and card-switch progress, 0..1, eased by suave; reduzido forces both to 1 and
         * freezes the pulse.
         */
        public float entrada = 1f;
        public float troca = 1f;
        public boolean reduzido;

        public boolean temPlay;
        public int mx = -1;
        public int my = -1;
        /**
         * Per-card hover amounts indexed by list position; the per-card caches below use the same
         * 40 slots.
         */
        public final float[] hoverItem = new float[40];
        public final float[] hoverBotao = new float[3];
        public float hoverPlay;
        public float hoverEsc;
        public float hoverEnter;

        /**
         * Fade of the footer warning; while it is above zero and aviso is non-empty, the warning
         * replaces the hint.
         */
        public float avisoK;
        public String aviso = "";
        public List<NovidadesAba.Botao> botoes = List.of();

        public Map<String, String> textos = Map.of();

        /**
         * Wrapped body of the selected card; rebuilt when textoDe, textoW or textoFonte stop
         * matching.
         */
        MarkdownSimples.Texto texto = MarkdownSimples.Texto.VAZIO;

        String tituloCabido = "";
        String contagemTxt = "";
        float tituloEsc = 2f;

        /**
         * Identity keys compared with == against the current card or list, so a new object with
         * equal content still forces a rebuild.
         */
        Object textoDe;
        Object tituloDe;
        Object destaqueDe;
        int textoW = -1;
        int textoFonte = -1;
        int tituloMax = -1;
        int destW;
        int destH;
        int destAlt;
        int destBot;
        int destCw;
        boolean destPlay;

        /**
         * Per-card fitted tag and title strings plus the widths they were fitted to; -1 in
         * tagMax/titMax marks an empty slot.
         */
        final String[] tagCab = new String[40];
        final String[] titCab = new String[40];
        final int[] tagMax = new int[40];
        final int[] titMax = new int[40];
        Object cabDe;
        int cabFonte = -1;
        /**
         * Last whole-second countdown value and the selection it was built for; Long.MIN_VALUE
         * forces the first build.
         */
        long contagemSeg = Long.MIN_VALUE;
        int contagemDe = -1;
        NovidadesLayout.Destaque destaque;

        /**
         * Scroll limits written by the painter for the caller's scroll handling.
         */
        public int textoRolagemMax;
        public int listaRolagemMax;
        public int passoTexto = 10;

        /**
         * Hit areas of the last frame, at most 96; slots 0..na-1 are valid, and a higher slot was
         * painted later.
         */
        public final int[] ax = new int[96];
        public final int[] ay = new int[96];
        public final int[] aw = new int[96];
        public final int[] ah = new int[96];
        public final int[] atipo = new int[96];
        public final int[] aind = new int[96];
        public final String[] aval = new String[96];
        public int na;

        public String tx(String chave) {
            String v = textos.get(chave);
            return v == null ? chave : v;
        }

        public int alvo(int x, int y) {
            // Searches from the newest area back, so an item or link painted over the list or text
            // box wins; a point on a card returns its A_ITEM slot, not the earlier A_LISTA one.
            for (int i = na - 1; i >= 0; i--) {
                if (x >= ax[i] && x < ax[i] + aw[i]
                        && y >= ay[i] && y < ay[i] + ah[i]) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Clearing these keys makes the next desenhar rebuild the wrapped text, title fit,
         * highlight layout, list string caches and countdown text.
         */
        public void esquecer() {
            textoDe = null;
            tituloDe = null;
            destaqueDe = null;
            cabDe = null;
            contagemSeg = Long.MIN_VALUE;
            contagemDe = -1;
        }
    }

    /**
     * Frame state set at the start of desenhar and read by every drawing helper; these fields are
     * only meaningful during that call.
     */
    private Pincel p;
    private Imagens mapa;
    private NovidadesLayout lay;
    private Vista m;

    /**
     * k is the eased entry fade applied to every alpha, out is the eased card-switch fade for the
     * highlight panel, and pulso swings between 0 and 1 for the badge glow.
     */
    private float k = 1f;
    private float out = 1f;
    private float pulso = 0.5f;

    /**
     * Highlight layout for this frame, copied from the Vista cache so corpo can read it.
     */
    private NovidadesLayout.Destaque d;

    /** Troca o canal alfa da cor pelo valor dado (0..1). */
    static int alpha(int cor, float f) {
        // The factor is clamped to 0..1 and scaled to a byte: alpha(GOLD, 0.035f) gives
        // round(8.925)=9, so 0x09EBC568.
        return Math.round(Math.max(0f, Math.min(1f, f)) * 255f) << 24 | cor & 0xFFFFFF;
    }

    /** Interpola linearmente as duas cores, canal a canal. */
    static int mix(int de, int para, float f) {
        // Every channel, alpha included, is blended with the clamped factor; f=0.5 between alpha
        // 0x00 and 0xFF gives round(127.5)=128.
        float q = Math.max(0f, Math.min(1f, f));
        return Math.round((de >>> 24) * (1f - q) + (para >>> 24) * q) << 24
                | Math.round((de >> 16 & 0xFF) * (1f - q) + (para >> 16 & 0xFF) * q) << 16
                | Math.round((de >> 8 & 0xFF) * (1f - q) + (para >> 8 & 0xFF) * q) << 8
                | Math.round((de & 0xFF) * (1f - q) + (para & 0xFF) * q);
    }

    /** Aplica o fade de entrada ao alfa da cor. */
    private int c(int cor) {
        // Scales the existing alpha byte by k: alpha 0xE3 (227) at k=0.5 becomes round(113.5)=114,
        // with RGB untouched.
        return Math.round((cor >>> 24) * k) << 24 | cor & 0xFFFFFF;
    }

    private int c(int cor, float f) {
        // Same as c(cor) with an extra clamped factor, used with the card-switch fade.
        return Math.round((cor >>> 24) * k * Math.max(0f, Math.min(1f, f))) << 24 | cor & 0xFFFFFF;
    }

    /** Cor de texto com o fade de entrada aplicado. */
    private int t(int cor) {
        // Passes the scaled alpha as 0..1 to FadeAlpha.text, which builds the final text colour.
        return FadeAlpha.text(cor & 0xFFFFFF, (cor >>> 24) / 255f * k);
    }

    private int t(int cor, float f) {
        return FadeAlpha.text(cor & 0xFFFFFF, (cor >>> 24) / 255f * k * f);
    }

    /** Suavizacao cubica de saida. */
    private static float suave(float f) {
        // Ease-out cubic: f=0.5 gives 1 - 0.125 = 0.875, so fades move fast at first and then
        // settle.
        float q = Math.max(0f, Math.min(1f, f));
        return 1f - (1f - q) * (1f - q) * (1f - q);
    }

    private static boolean ouro(int tom) {
        // True only for the two gold tones; botaoTema uses it to choose a warm border.
        return tom == GOLD || tom == SELO || tom == GOLD;
    }

    @Override
    public int de(String texto, boolean fonteDeJogo) {
        // Width callback handed to MarkdownSimples.montar; null or empty text measures 0, and
        // game-font text gets one extra pixel per code point, so "abc" measures 3 px more than its
        // plain width.
        if (texto == null || texto.isEmpty()) return 0;
        return p.largura(texto) + (fonteDeJogo ? texto.codePointCount(0, texto.length()) : 0);
    }

    public void desenhar(Pincel p, Imagens mapa, NovidadesLayout lay, Vista m) {
        this.p = p;
        this.mapa = mapa;
        this.lay = lay;
        this.m = m;
        // With reduzido, all motion stops: both fades are fixed at 1 and the pulse is held at its
        // midpoint.
        k = m.reduzido ? 1f : suave(m.entrada);
        out = m.reduzido ? 1f : suave(m.troca);
        // Sine pulse mapped to 0..1 with a period of 2/1.4, about 1.43 seconds.
        pulso = m.reduzido ? 0.5f : 0.5f + 0.5f * (float) Math.sin(m.tempoMs / 1000d * Math.PI * 1.4d);
        // Hit areas are rebuilt from scratch each frame, in paint order.
        m.na = 0;

        cromo();
        cabecalhoDireita();
        if (m.cartoes.isEmpty()) {
            vazio();
        } else {
            // Clamping here lets lista, destaque and corpo index cartoes without further checks.
            m.sel = Math.max(0, Math.min(m.cartoes.size() - 1, m.sel));
            lista();
            destaque();
        }
        rodape();
    }

    private void alvo(int tipo, int idx, String valor, int x, int y, int w, int h) {
        // Areas past 96, and rectangles with no width or height, are dropped silently.
        if (m.na >= m.ax.length || w <= 0 || h <= 0) return;
        int i = m.na++;
        m.atipo[i] = tipo;
        m.aind[i] = idx;
        m.aval[i] = valor;
        m.ax[i] = x;
        m.ay[i] = y;
        m.aw[i] = w;
        m.ah[i] = h;
    }

    private void cromo() {
        int W = lay.W;
        int H = lay.H;
        // Background gradient, a faint gold wash over the top (at most 180 px), and a 1-px dot
        // grid every 38 px.
        p.gradV(0, 0, W, H, c(0xE30A111C), c(0xF2070D16));
        p.gradV(0, 0, W, Math.min(H / 2, 180), c(alpha(GOLD, 0.035f)), c(alpha(GOLD, 0f)));
        int pontos = c(alpha(GOLD, 0.055f));
        for (int x = 24; x < W - 20; x += 38) {
            for (int y = 68; y < H - 46; y += 38) {
                p.fill(x, y, x + 1, y + 1, pontos);
            }
        }

        // During the entry fade, a trail of 12 pixels spaced 3 apart sweeps along the header rule;
        // its strength sin(k·π) peaks mid-fade, and k=0.5 with W=400 puts the head at
        // x=22+178=200.
        if (k < 1f) {
            int x = 22 + Math.round((W - 44) * k);
            float quanto = (float) Math.sin(k * Math.PI);
            for (int i = 0; i < 12; i++) {
                int xi = x - i * 3;
                // Trail pixels outside the 22..W-22 rule are skipped.
                if (xi < 22 || xi >= W - 22) continue;
                p.fill(xi, 50, xi + 2, 51, alpha(GOLD, quanto * (1f - i / 12f) * 0.65f));
            }
        }

        p.texto("CHAMPIONS", 22, 15, t(MUTED), false, 0);
        // The title is fitted to the larger of 70 px and half the width minus 24; cabecalhoDireita
        // passes the same bound to the layout.
        p.texto(p.caber(m.tx(K_TITULO), Math.max(70, W / 2 - 24)), 22, 30, t(TEXT), true, 0);
        // Gold accent that grows with k up to 76 px over the dim rule.
        p.fill(22, 49, 22 + Math.round(76 * k), 50, c(GOLD));
        p.fill(52, 49, W - 22, 50, c(0x184A6879));
        p.fill(22, H - 39, W - 22, H - 38, c(0x153D5263));
        for (int lado = 0; lado < 2; lado++) {
            int x = lado == 0 ? 10 : W - 11;
            p.fill(x, 64, x + 1, Math.min(H - 48, 94), c(alpha(GOLD, 0.24f)));
            for (int i = 0; i < 4; i++) {
                p.fill(x, 101 + i * 5, x + 1, 103 + i * 5, c(alpha(GOLD, 0.12f)));
            }
        }
    }

    private void cabecalhoDireita() {
        // Count clamped to 0..99 so the pill width stays bounded.
        int n = Math.max(0, Math.min(99, m.naoLidas));
        String fmt = m.tx(n == 1 ? K_NOVA : K_NOVAS);
        // The text is split around "%s" so the number can be drawn in bold gold: "%s new" yields
        // "", "5", " new". With no "%s", the count goes before the text with a space.
        int i = fmt.indexOf("%s");
        String antes = i >= 0 ? fmt.substring(0, i) : "";
        String meio = Integer.toString(n);
        String depois = i >= 0 ? fmt.substring(i + 2) : " " + fmt;
        // Zero unread gives width 0, which the layout turns into no counter pill.
        int gua = n > 0 ? p.largura(antes) + p.largura(meio) + p.largura(depois) : 0;

        NovidadesLayout.Cabecalho cab = lay.cabecalho(
                Math.min(p.largura(m.tx(K_TITULO)), Math.max(70, lay.W / 2 - 24)), gua);

        if (cab.novasW() > 0) {
            p.plate(cab.novasX(), 27, cab.novasW(), 13, 3, c(0xD5192937));
            int x = cab.novasX() + 6;
            p.texto(antes, x, 30, t(MUTED), false, 0);
            x += p.largura(antes);
            p.texto(meio, x, 30, t(GOLD), true, 0);
            x += p.largura(meio);
            p.texto(depois, x, 30, t(MUTED), false, 0);
        }
        // Header text is right-aligned at cabDir and cut to the space the layout leaves.
        if (cab.cabMax() > 0 && !m.cabecalho.isEmpty()) {
            p.texto(p.caber(m.cabecalho, cab.cabMax()), cab.cabDir(), 30, t(MUTED), false, 2);
        }
    }

    private void botaoTema(int x, int y, int w, int h, float hover, boolean vivo,
                           boolean efeito, int tom) {
        // Selected (vivo) controls use a solid border tone; others use a hover-blended fill when
        // efeito is set, or else a fixed dim fill.
        int fundo = efeito ? mix(0xD5192937, 0xF02B4253, hover) : 0x90131F2A;
        int borda = ouro(tom) ? 0xED302D25 : 0xED253A49;
        p.plate(x, y, w, h, Math.min(4, h / 3), c(vivo ? borda : fundo));

        int rotulo = vivo ? tom : mix(0xFF425562, tom, hover);
        // Unselected controls with hover at or below 0.01 get no underline or side bar.
        if (vivo || hover > 0.01f) {
            int maxLeitura = Math.max(0, w - 8);
            // The underline grows with hover: w=100 and hover 0.5 give maxLeitura 92 and a 46 px
            // bar; selected controls show the full bar.
            p.fill(x + 3, y + h - 2, x + 3 + Math.round(maxLeitura * (vivo ? 1f : hover)), y + h - 1,
                    c(alpha(rotulo, vivo ? 0.95f : hover * 0.75f)));
            p.fill(x + 2, y + 4, x + 3, y + h - 4, c(alpha(rotulo, vivo ? 0.90f : hover * 0.5f)));
            // A brighter 5 px tip rides on the growing underline of effect controls wider than 28
            // px.
            if (efeito && hover > 0.02f && w > 28) {
                int fim = x + 3 + Math.round(maxLeitura * hover);
                p.fill(Math.max(x + 3, fim - 5), y + h - 3, fim, y + h - 1, c(alpha(rotulo, 0.30f * hover)));
            }
        }
    }

    private void painel(int x, int y, int w, int h, int ouro) {
        p.plate(x, y, w, h, 4, c(alpha(0x101B27, 0.94f)));
        p.fill(x + 8, y, x + w - 4, y + 1, c(alpha(ouro, 0.24f)));
        p.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), c(alpha(ouro, 0.60f)));
        p.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, c(alpha(ouro, 0.72f)));
    }

    private int seloLargura(String texto) {
        // At least 11 px wide, so a very short label still forms a badge.
        return Math.max(11, p.largura(texto) + 6);
    }

    private void selo(int x, int y, String texto, float alfa) {
        int w = seloLargura(texto);
        int h = 10;
        // Glow strength follows pulso, between 0.22 and 0.40 before the fades are applied.
        p.halo(x + w / 2f, y + h / 2f, w * 0.9f + 3, h + 2, GOLD, (0.22f + 0.18f * pulso) * k * alfa);
        p.plate(x, y, w, h, 2, c(SELO, alfa));
        p.fill(x + 2, y, x + w - 1, y + 1, c(0x88FFF3C4, alfa));
        p.texto(texto, x + w / 2f, y + 1, t(0xFF2A1C08, alfa), false, 1);
    }

    private int tecla(String texto, int x, int y, float hover) {
        // Key cap width is the text width plus 4 px padding on each side; it is returned so
        // callers can place the next element.
        int w = p.largura(texto) + 8;
        teclaFundo(x, y, w, hover);
        p.texto(texto, x + 4, y + 2, t(TEXT), false, 0);
        return w;
    }

    private void teclaFundo(int x, int y, int w, float hover) {
        p.plate(x, y, w, 11, 2, c(mix(0xFF2B4253, 0xFF4A6273, hover)));
        p.fill(x + 1, y + 10, x + w - 2, y + 11, c(0xFF0E1822));
    }

    /**
     * Width of the double-arrow key cap, drawn by teclaSetas and reserved in the footer layout.
     */
    private static final int LARGURA_SETAS = 19;

    private void teclaSetas(int x, int y) {
        teclaFundo(x, y, LARGURA_SETAS, 0f);
        int cor = t(TEXT);
        seta(x + 4, y + 2, true, cor);
        seta(x + 10, y + 2, false, cor);
    }

    private void seta(int x, int y, boolean baixo, int cor) {
        // 5x7 pixel arrow: a one-pixel tip, a three-wide row, a split five-wide row, then a stem;
        // with baixo the tip is on row y, otherwise the rows are mirrored so the tip is on y+6.
        for (int i = 0; i < 7; i++) {
            int linha = baixo ? y + i : y + 6 - i;
            if (i == 0) p.fill(x + 2, linha, x + 3, linha + 1, cor);
            else if (i == 1) p.fill(x + 1, linha, x + 4, linha + 1, cor);
            else if (i == 2) {
                p.fill(x, linha, x + 1, linha + 1, cor);
                p.fill(x + 2, linha, x + 3, linha + 1, cor);
                p.fill(x + 4, linha, x + 5, linha + 1, cor);
            } else p.fill(x + 2, linha, x + 3, linha + 1, cor);
        }
    }

    private void triangulo(float x, float y, float r, int cor) {
        // Right-pointing triangle: the left edge at x-0.6r spans y-r..y+r and the tip is at x+r,
        // drawn as a quad with two equal corners.
        p.quad(x - r * 0.6f, y - r, x + r, y, x + r, y, x - r * 0.6f, y + r, cor);
    }

    private void chevron(int x, int y, int cor) {
        // 3x5 pixel chevron pointing right, used as the mark on primary buttons.
        p.fill(x, y, x + 1, y + 1, cor);
        p.fill(x + 1, y + 1, x + 2, y + 2, cor);
        p.fill(x + 2, y + 2, x + 3, y + 3, cor);
        p.fill(x + 1, y + 3, x + 2, y + 4, cor);
        p.fill(x, y + 4, x + 1, y + 5, cor);
    }

    private void saida(int x, int y, int cor) {
        // Small diagonal arrow, used as the mark on link buttons.
        p.fill(x + 2, y, x + 5, y + 1, cor);
        p.fill(x + 4, y + 1, x + 5, y + 3, cor);
        p.fill(x + 3, y + 1, x + 4, y + 2, cor);
        p.fill(x + 2, y + 2, x + 3, y + 3, cor);
        p.fill(x + 1, y + 3, x + 2, y + 4, cor);
        p.fill(x, y + 4, x + 1, y + 5, cor);
    }

    private void artePadrao(int x, int y, int w, int h, int raio, int cor,
                            boolean carregando, boolean grande, float alfa) {
        // Placeholder art: a plate tinted toward the card colour plus a soft halo; the large
        // version adds a second halo and diagonal stripes.
        p.plate(x, y, w, h, raio, c(mix(0xFF0E1822, cor, grande ? 0.16f : 0.24f), alfa));
        p.halo(x + w * 0.5f, y + h * 0.42f, w * 0.46f, h * 0.62f, cor, (grande ? 0.30f : 0.26f) * k * alfa);
        if (grande) {
            p.halo(x + w * 0.78f, y + h * 0.18f, w * 0.30f, h * 0.34f, cor, 0.16f * k * alfa);
            int listras = c(alpha(cor, 0.07f), alfa);
            // Stripes every 22 px along the diagonal, with both ends clamped to the box; stubs of
            // 2 px or less are skipped.
            for (int faixa = 18; faixa < w + h; faixa += 22) {
                int x1 = x + Math.max(0, faixa - h);
                int x2 = x + Math.min(w, faixa);
                if (x2 - x1 > 2) p.linha(x1, y + Math.min(h, faixa), x2, y + Math.max(0, faixa - w), 1f, listras);
            }
        }
        if (carregando && !m.reduzido) {
            // The loading shimmer crosses w+24 px every 1400 ms, starting 12 px left of the box;
            // at 700 ms fx is about x+w/2. It is inset by raio on every side.
            int fx = x + Math.round((w + 24) * ((m.tempoMs % 1400L) / 1400f)) - 12;
            int x1 = Math.max(x + raio, fx);
            int x2 = Math.min(x + w - raio, fx + (grande ? 18 : 6));
            if (x2 > x1) p.luz(x1, y + raio, x2, y + h - raio, alpha(cor, 0.10f * k * alfa));
        }
    }

    private void lista() {
        int n = m.cartoes.size();
        // Scroll is clamped to the layout's limit before any item is positioned.
        m.listaRolagemMax = lay.rolagemMax(n);
        m.rolagemLista = Math.max(0, Math.min(m.listaRolagemMax, m.rolagemLista));
        // Registered before the items, so an item area takes precedence in Vista.alvo.
        alvo(A_LISTA, 0, null, lay.lx, lay.ly, lay.lw, lay.lh);

        // Items are drawn through recorte with a rectangle widened 4 px left and 6 px right of the
        // list.
        p.recorte(lay.lx - 4, lay.ly, lay.lw + 10, lay.lh, itens);

        p.fill(lay.barraX, lay.ly, lay.barraX + 1, lay.ly + lay.lh, c(0x223D5263));
        if (m.listaRolagemMax > 0) {
            int total = lay.alturaLista(n);
            // Thumb height is proportional to the visible share, at least 16 px: lh=200 and
            // total=400 give 100 px, and its top moves over the remaining 100 px with the scroll
            // ratio.
            int alturaCursor = Math.max(16, lay.lh * lay.lh / Math.max(1, total));
            int topo = lay.ly + Math.round((lay.lh - alturaCursor) * (m.rolagemLista / (float) m.listaRolagemMax));
            p.fill(lay.barraX, topo, lay.barraX + 1, topo + alturaCursor, c(alpha(GOLD, 0.45f)));
        }
    }

    private void itens() {
        for (int i = 0; i < m.cartoes.size(); i++) {
            int y = lay.itemY(i, m.rolagemLista);
            // Items are 29 px tall; one lying wholly above or below the list window is not drawn
            // and gets no hit area.
            if (y + 29 <= lay.ly || y >= lay.ly + lay.lh) continue;
            item(i, y);
        }
    }

    private void item(int i, int y) {
        NovidadesAba.Cartao cartao = m.cartoes.get(i);
        boolean selecionado = i == m.sel;
        // A novo array shorter than the list counts as not new.
        boolean novo = i < m.novo.length && m.novo[i];
        int x = lay.lx;
        int w = lay.lw;
        int h = 29;

        botaoTema(x, y, w, h, m.hoverItem[i], selecionado, true, cartao.cor());

        int tx = x + 5;
        int ty = y + 4;
        int th = h - 8;
        int tw = 38;
        // The thumbnail falls back to the full image when no miniature id is set.
        String idArte = cartao.miniatura().isEmpty() ? cartao.imagem() : cartao.miniatura();
        // The image is clipped to the list window rows, so a partly scrolled item is cut at the
        // edge.
        if (!mapa.cobrir(p, idArte, tx, ty, tw, th, 2, lay.ly, lay.ly + lay.lh, k)) {
            artePadrao(tx, ty, tw, th, 2, cartao.cor(), mapa.carregando(idArte), false, 1f);
        }
        p.fill(tx, y + h - 5, tx + tw, y + h - 4, c(alpha(cartao.cor(), 0.9f)));

        String novoTxt = m.tx(K_NOVO);
        int textoX = x + 49;
        int seloW = novo ? seloLargura(novoTxt) : 0;

        int fontePx = p.largura("Mm");
        // Fitted strings depend on the card list object and on the font width, measured as "Mm"; a
        // change in either empties every cached slot.
        if (m.cabDe != m.cartoes || m.cabFonte != fontePx) {
            Arrays.fill(m.tagMax, -1);
            Arrays.fill(m.titMax, -1);
            m.cabDe = m.cartoes;
            m.cabFonte = fontePx;
        }
        // Tag space leaves room for the badge plus 2 px, or a 6 px margin otherwise; w=180 with a
        // 20 px badge gives 180-49-22 = 109.
        int tagMax = w - 49 - (novo ? seloW + 2 : 6);
        int titMax = w - 49 - 9;
        // Each slot is re-fitted only when its available width differs from the cached width.
        if (m.tagMax[i] != tagMax) {
            m.tagCab[i] = p.caber(cartao.tag(), tagMax);
            m.tagMax[i] = tagMax;
        }
        if (m.titMax[i] != titMax) {
            m.titCab[i] = p.caber(cartao.titulo(), titMax);
            m.titMax[i] = titMax;
        }

        if (!cartao.tag().isEmpty()) {
            p.texto(m.tagCab[i], textoX, y + 5, t(alpha(cartao.cor(), 0.95f)), false, 0);
        }
        p.texto(m.titCab[i], textoX, y + 16, selecionado ? t(TEXT) : t(mix(MUTED, TEXT, 0.55f)), true, 0);
        // The badge is right-aligned one pixel past the item edge, inside the widened clip.
        if (novo) selo(x + w + 1 - seloW, y + 3, novoTxt, 1f);

        // The hit area covers only the visible rows: an item at y=ly-10 gets rows ly..ly+19, a
        // height of 19.
        int visivel0 = Math.max(y, lay.ly);
        int visivel1 = Math.min(y + h, lay.ly + lay.lh);
        alvo(A_ITEM, i, null, x, visivel0, w, visivel1 - visivel0);
    }

    private void destaque() {
        NovidadesAba.Cartao cartao = m.cartoes.get(m.sel);
        int x = lay.hx;
        int y = lay.hy;
        int w = lay.hw;
        int h = lay.hh;
        int cor = cartao.cor();
        // Cards of type "notas" and cards with the grey default colour use the seal tone as
        // accent; any other card uses its own colour.
        int destaque = cartao.tipo().equals("notas") || cor == 0xFFAABAC9 ? SELO : cor;

        int fontePx = p.largura("Mm");
        // Markdown is re-wrapped to the panel width minus 28 px; clearing destaqueDe forces the
        // layout to follow the new text height.
        if (m.textoDe != cartao || m.textoW != w - 28 || m.textoFonte != fontePx) {
            m.texto = MarkdownSimples.montar(cartao.texto(), w - 28, this);
            m.textoDe = cartao;
            m.textoW = w - 28;
            m.textoFonte = fontePx;
            m.destaqueDe = null;
        }

        String contagem = "";
        // A countdown shows only for a future target, and its text is regenerated once per whole
        // second or on a selection change: 90500 ms left gives 90 s, which stays cached until the
        // value drops to 89.
        if (cartao.contagem() > m.agoraServidor) {
            long seg = (cartao.contagem() - m.agoraServidor) / 1000L;
            if (seg != m.contagemSeg || m.contagemDe != m.sel) {
                m.contagemSeg = seg;
                m.contagemDe = m.sel;
                m.contagemTxt = TrailerRelogio.contagem(cartao.contagem(), m.agoraServidor, m.tx(K_DIAS));
            }
            contagem = m.contagemTxt;
        }
        int cw = contagem.isEmpty() ? 0 : p.larguraTitulo(contagem, 2f);

        // The layout is recomputed when the card, window size, text height, button count,
        // countdown width or play availability changes.
        if (m.destaque == null || m.destaqueDe != cartao
                || m.destW != lay.W || m.destH != lay.H || m.destAlt != m.texto.altura()
                || m.destBot != m.botoes.size() || m.destCw != cw || m.destPlay != m.temPlay) {
            m.destaque = lay.destaque(m.texto.altura(), !m.botoes.isEmpty(), cw, m.temPlay);
            m.destaqueDe = cartao;
            m.destW = lay.W;
            m.destH = lay.H;
            m.destAlt = m.texto.altura();
            m.destBot = m.botoes.size();
            m.destCw = cw;
            m.destPlay = m.temPlay;
        }
        d = m.destaque;

        painel(x - 2, y - 2, w + 4, h + 4, cor);
        if (!mapa.cobrir(p, cartao.imagem(), x, y, w, h, 4, y, y + h, k * out)) {
            artePadrao(x, y, w, h, 4, cor, mapa.carregando(cartao.imagem()), true, out);
        }
        // The shade starts at degradeY and covers 45% of the remaining height; with a body taller
        // than 30 px it instead runs from 40 px to 4 px above the subtitle.
        int v0 = d.degradeY();
        int v1 = v0 + Math.round((y + h - v0) * 0.45f);
        if (d.corpoH() > 30) {
            v0 = Math.max(y, d.subY() - 40);
            v1 = Math.max(v0 + 1, d.subY() - 4);
        }
        p.gradV(x, v0, x + w, v1, c(0x00070D16), c(0xC8070D16));
        p.gradV(x, v1, x + w, y + h, c(0xC8070D16), c(0xF5070D16));
        p.gradH(x, y, x + Math.round(w * 0.6f), y + h, c(0x8C070D16), c(0x00070D16));

        // Chips are laid out left to right from tagX, each advancing by its width plus 4 px, and
        // stay short of the right margin xDir.
        int tagX = x + 10;
        int tagY = d.selosY();
        int xDir = x + w - 10;
        if (!cartao.tag().isEmpty()) {
            String tag = p.caber(cartao.tag(), xDir - tagX - 10);
            int wTag = p.largura(tag) + 10;
            if (!tag.isEmpty()) {
                p.plate(tagX, tagY, wTag, 12, 3, c(alpha(cor, 0.95f), out));
                p.texto(tag, tagX + 5, tagY + 2, t(0xFF141A22, out), false, 0);
                tagX += wTag + 4;
            }
        }
        // The date chip is drawn only when more than 30 px remain.
        if (!cartao.data().isEmpty() && xDir - tagX > 30) {
            String data = p.caber(cartao.data(), xDir - tagX - 10);
            int wData = p.largura(data) + 10;
            p.plate(tagX, tagY, wData, 12, 3, c(0xC0101B27, out));
            p.texto(data, tagX + 5, tagY + 2, t(TEXT, out), false, 0);
            tagX += wData + 4;
        }
        String novoTxt = m.tx(K_NOVO);
        // The badge is drawn only when the selected card is new and the badge fits in the
        // remaining space.
        if (m.sel < m.novo.length && m.novo[m.sel] && xDir - tagX >= seloLargura(novoTxt)) {
            selo(tagX, tagY + 1, novoTxt, out);
        }

        // The play button is 44x28, centred on the layout point; its glow, fill and top stroke
        // brighten with hoverPlay.
        if (d.play()) {
            int cx = d.playX();
            int cy = d.playY();
            float hv = m.hoverPlay;
            p.halo(cx, cy, 34 + 4 * hv, 22 + 3 * hv, GOLD, (0.16f + 0.10f * hv) * k * out);
            p.plate(cx - 22, cy - 14, 44, 28, 5, c(mix(0xB0101B27, 0xD82B4253, hv), out));
            p.fill(cx - 17, cy - 14, cx + 22, cy - 13, c(alpha(GOLD, 0.55f + 0.30f * hv), out));
            triangulo(cx + 1, cy, 8, c(GOLD, out));
            alvo(A_PLAY, 0, null, cx - 22, cy - 14, 44, 28);
        }

        int cw2 = d.corpoW();
        if (cw > 0) {
            // The label is the card's own or the default text, cut to max(cw+30, 70) px; it is
            // centred over the countdown, or ends at contagemDir when it is the wider of the two.
            String rot = p.caber(cartao.contagemRotulo().isEmpty() ? m.tx(K_COMECA) : cartao.contagemRotulo(),
                    Math.max(cw + 30, 70));
            int rw = p.largura(rot);
            int caixa = Math.min(d.contagemDir() - cw / 2, d.contagemDir() - rw / 2);
            p.texto(rot, caixa, d.contagemRotuloY(), t(MUTED, out), false, 1);
            p.titulo(contagem, d.contagemDir() - cw, d.contagemY(), 2f, 0xE8F7FF, k * out, 0x9AD8F0);
            // The subtitle loses the wider of countdown and label plus 12 px, so the two never
            // overlap.
            cw2 -= Math.max(cw, rw) + 12;
        }
        if (!cartao.subtitulo().isEmpty()) {
            // Upper-cased with Locale.ROOT, so the result does not change with the user's locale.
            p.texto(p.caber(cartao.subtitulo().toUpperCase(Locale.ROOT), cw2),
                    d.corpoX(), d.subY(), t(alpha(cor, 0.95f), out), false, 0);
        }
        // The title scale is chosen once per card and width; when no scale fits, it falls back to
        // scale 1 with an ellipsis.
        if (m.tituloDe != cartao || m.tituloMax != d.tituloMax()) {
            float que = escalaTitulo(p, cartao.titulo(), d.tituloMax());
            m.tituloEsc = que > 0 ? que : 1f;
            m.tituloCabido = que > 0 ? cartao.titulo()
                    : caberTitulo(cartao.titulo(), d.tituloMax(), 1f);
            m.tituloDe = cartao;
            m.tituloMax = d.tituloMax();
        }
        // Smaller scales are moved down by (2 - scale)·8 px, so a 1.5 title sits 4 px lower.
        p.titulo(m.tituloCabido, d.corpoX(),
                d.tituloY() + Math.round((2f - m.tituloEsc) * 8f), m.tituloEsc, 0xF2F6FA, k * out, 0);

        m.textoRolagemMax = d.rolagemMax();
        m.rolagemTexto = Math.max(0, Math.min(m.textoRolagemMax, m.rolagemTexto));
        alvo(A_TEXTO, 0, null, d.corpoX(), d.corpoY(), d.corpoW(), d.corpoH());

        // A scrollable body is drawn through recorte with the corpo runnable and gets a 1 px
        // scrollbar 7 px from the panel's right edge; a short body is drawn directly.
        if (d.rolagemMax() > 0) {
            p.recorte(d.corpoX() - 2, d.corpoY(), d.corpoW() + 4, d.corpoH(), corpo);
            int px = x + w - 7;
            int total = m.texto.altura();
            // Thumb at least 12 px tall, sized by the visible share of the text height.
            int tam = Math.max(12, d.corpoH() * d.corpoH() / Math.max(1, total));
            int topo = d.corpoY() + Math.round((d.corpoH() - tam) * (m.rolagemTexto / (float) d.rolagemMax()));
            p.fill(px, d.corpoY(), px + 1, d.corpoY() + d.corpoH(), c(0x553D5263, out));
            p.fill(px, topo, px + 1, topo + tam, c(alpha(destaque, 0.75f), out));
        } else {
            corpo();
        }

        // At most three buttons are shown; each is as wide as its label plus 26 px with a mark, or
        // plus 18 px without.
        int visiveis = Math.min(3, m.botoes.size());
        if (visiveis > 0) {
            int total = 0;
            for (int j = 0; j < visiveis; j++) {
                NovidadesAba.Botao b = m.botoes.get(j);
                larguraBotoes[j] = p.largura(b.rotulo()) + (marca(b) != 0 ? 26 : 18);
                total += larguraBotoes[j] + (j > 0 ? 6 : 0);
            }
            // On overflow, each button is capped at an equal share: corpoW 200 with three buttons
            // gives (200-12)/3 = 62 px.
            if (total > d.corpoW()) {
                int igual = (d.corpoW() - 6 * (visiveis - 1)) / visiveis;
                for (int j = 0; j < visiveis; j++) larguraBotoes[j] = Math.min(larguraBotoes[j], igual);
            }
            int bx = d.corpoX();
            for (int j = 0; j < visiveis; j++) {
                botao(bx, d.botoesY(), larguraBotoes[j], 16, m.botoes.get(j), destaque, m.hoverBotao[j], m.foco == j);
                // The hit-area index j matches the button's position in botoes.
                alvo(A_BOTAO, j, null, bx, d.botoesY(), larguraBotoes[j], 16);
                bx += larguraBotoes[j] + 6;
            }
        }
    }

    static final float[] ESCALAS_TITULO = {2f, 1.75f, 1.5f, 1.25f, 1f};
    static final float ESC_TITULO_MIN = 1f;

    /** Maior escala em que o titulo cabe; 0 se nem a menor cabe. */
    static float escalaTitulo(Pincel p, String titulo, int max) {
        // A null or empty title takes the largest scale; otherwise the first scale whose width
        // fits max wins.
        if (titulo == null || titulo.isEmpty()) return ESCALAS_TITULO[0];
        for (float e : ESCALAS_TITULO) {
            if (p.larguraTitulo(titulo, e) <= max) return e;
        }
        return 0f;
    }

    private String caberTitulo(String texto, int max, float escala) {
        if (texto == null || texto.isEmpty()) return "";
        if (p.larguraTitulo(texto, escala) <= max) return texto;
        String corte = texto;
        // Drops one code point at a time, never splitting a surrogate pair, until the text plus an
        // ellipsis fits; trailing spaces are trimmed before the ellipsis, and an empty result
        // means nothing fits.
        while (!corte.isEmpty() && p.larguraTitulo(corte + "\u2026", escala) > max) {
            corte = corte.substring(0, corte.offsetByCodePoints(corte.length(), -1));
        }
        return corte.isEmpty() ? "" : corte.stripTrailing() + "\u2026";
    }

    private static int marca(NovidadesAba.Botao b) {
        // Mark codes: 3 (arrow) for any LINK button, 0 for other secondary buttons, 1 (triangle)
        // for a primary TRAILER, 2 (chevron) for any other primary.
        NovidadesAba.Efeito ef = b.decisao().efeito();
        if (ef == NovidadesAba.Efeito.LINK) return 3;
        if (!b.principal()) return 0;
        return ef == NovidadesAba.Efeito.TRAILER ? 1 : 2;
    }

    private void botao(int x, int y, int w, int h, NovidadesAba.Botao b, int ouro, float hover, boolean foco) {
        // Buttons whose effect is NADA are drawn in the muted colour.
        boolean faz = b.decisao().efeito() != NovidadesAba.Efeito.NADA;
        botaoTema(x, y, w, h, hover, b.principal(), true, ouro);
        if (b.principal()) {
            p.halo(x + w / 2f, y + h / 2f, w * 0.55f, h * 0.9f, ouro, 0.10f * k * out);
        }
        if (foco) p.anel(x - 2, y - 2, w + 4, h + 4, 4, c(alpha(ouro, 0.85f), out));

        int marca = marca(b);
        int cor = !faz ? MUTED : b.principal() ? ouro : TEXT;
        // The label is fitted to the button width minus the mark and padding; larg adds 10 px for
        // a mark so label and mark are centred together, with at least 4 px left padding.
        String rotulo = p.caber(b.rotulo(), w - (marca != 0 ? 26 : 18) + 8);
        int larg = p.largura(rotulo) + (marca != 0 ? 10 : 0);
        int tx = x + Math.max(4, (w - larg) / 2);
        int ty = y + (h - 8) / 2;

        int corFinal = t(cor, out);
        // The triangle takes the first 10 px and pushes the label right; the chevron and the arrow
        // sit 4 px after the label.
        if (marca == 1) {
            triangulo(tx + 3, y + h / 2f, 3, c(cor, out));
            tx += 10;
        }
        p.texto(rotulo, tx, ty, corFinal, true, 0);
        if (marca == 2) chevron(tx + p.largura(rotulo) + 4, ty + 1, corFinal);
        if (marca == 3) saida(tx + p.largura(rotulo) + 4, ty + 1, corFinal);
    }

    private void corpo() {
        int x = d.corpoX();
        // base is the body top moved up by the scroll offset, and each line's y is relative to it.
        int base = d.corpoY() - m.rolagemTexto;
        int v0 = d.corpoY();
        int v1 = d.corpoY() + d.corpoH();
        NovidadesAba.Cartao cartao = m.cartoes.get(m.sel);
        int destaque = cartao.tipo().equals("notas") || cartao.cor() == 0xFFAABAC9
                ? SELO
                : cartao.cor();
        int corPadrao = mix(MUTED, TEXT, 0.45f);

        for (MarkdownSimples.Linha linha : m.texto.linhas()) {
            int y = base + linha.y();
            // Lines entirely outside the body window are skipped; the clip set in destaque
            // trims the rest.
            if (y + linha.altura() <= v0 || y >= v1) continue;
            int ty = y + (linha.altura() - 8) / 2;
            // Bullet lines get a 3x3 dot at the left margin.
            if (linha.marcador()) p.plate(x + 1, ty + 3, 3, 3, 1, c(alpha(destaque, 0.9f), out));

            for (MarkdownSimples.Trecho trecho : linha.trechos()) {
                boolean link = !trecho.link().isEmpty();
                // Links are ice blue, heading lines use the accent, bold runs use full text
                // colour, and the rest use a dimmer mix.
                int cor = t(link ? ICE
                        : linha.tipo() == MarkdownSimples.Tipo.TITULO ? destaque
                        : trecho.negrito() ? TEXT : corPadrao, out);
                if (trecho.negrito()) {
                    negrito(trecho.texto(), x + trecho.x(), ty, cor);
                } else {
                    p.texto(trecho.texto(), x + trecho.x(), ty, cor, true, 0);
                }
                if (link) {
                    p.fill(x + trecho.x(), ty + 9, x + trecho.x() + trecho.largura(), ty + 10,
                            c(alpha(ICE, 0.55f), out));
                    // The link hit area is limited to the visible body rows, so scrolled-out parts
                    // cannot be clicked.
                    int leitura0 = Math.max(ty - 1, v0);
                    int leitura1 = Math.min(ty + 10, v1);
                    if (leitura1 > leitura0) {
                        alvo(A_LINK, 0, trecho.link(), x + trecho.x(), leitura0, trecho.largura(), leitura1 - leitura0);
                    }
                }
            }
        }
    }

    private void negrito(String texto, int x, int y, int cor) {
        // Faux bold: each code point is drawn twice, the second copy 1 px to the right, and the
        // pen advances by its width plus 1.
        int cx = x;
        for (int i = 0; i < texto.length();) {
            int prox = texto.offsetByCodePoints(i, 1);
            String letra = letra(texto, i, prox);
            p.texto(letra, cx, y, cor, true, 0);
            p.texto(letra, cx + 1, y, cor, false, 0);
            cx += p.largura(letra) + 1;
            i = prox;
        }
    }

    /**
     * Shared, lazily filled cache of one-character strings for chars below 0x2200.
     */
    private static final String[] LETRA = new String[0x2200];

    private static String letra(String texto, int i, int prox) {
        char ch = texto.charAt(i);
        // Surrogate pairs and chars outside the table get a fresh substring.
        if (prox != i + 1 || ch >= LETRA.length) return texto.substring(i, prox);
        String s = LETRA[ch];
        return s != null ? s : (LETRA[ch] = String.valueOf(ch));
    }

    private void vazio() {
        int x = lay.lx;
        int y = lay.ly;
        // The empty panel starts at the list's top-left and spans the width between the 22 px side
        // margins.
        int w = lay.W - 44;
        int h = lay.lh;
        painel(x, y, w, h, GOLD);
        p.halo(x + w / 2f, y + h / 2f, Math.min(220, w * 0.4f), Math.min(70, h * 0.3f), GOLD, 0.08f * k);
        int cx = x + w / 2;
        int cy = y + h / 2;
        // Two short gold rules with a small plate between them, the message centred above and the
        // sub-line centred below.
        p.fill(cx - 40, cy - 2, cx - 6, cy - 1, c(alpha(GOLD, 0.35f)));
        p.fill(cx + 6, cy - 2, cx + 40, cy - 1, c(alpha(GOLD, 0.35f)));
        p.plate(cx - 3, cy - 4, 6, 5, 2, c(alpha(GOLD, 0.8f)));
        p.texto(p.caber(m.tx(K_VAZIO), w - 24), cx, cy - 18, t(TEXT), true, 1);
        p.texto(p.caber(m.tx(K_VAZIO_SUB), w - 24), cx, cy + 9, t(MUTED), false, 1);
    }

    private void rodape() {
        String nav = m.tx(K_NAVEGAR);
        String abrir = m.tx(K_ABRIR);

        String voltar = m.tx(K_VOLTAR);
        String dica = m.tx(K_DICA);
        // Widths of the six footer parts (arrows, label, ENTER cap, label, ESC cap, label) feed
        // lay.rodape, which returns their x positions and the space left for the hint.
        larguraRodape[0] = LARGURA_SETAS;
        larguraRodape[1] = p.largura(nav);
        larguraRodape[2] = p.largura("ENTER") + 8;
        larguraRodape[3] = p.largura(abrir);
        larguraRodape[4] = p.largura("ESC") + 8;
        larguraRodape[5] = p.largura(voltar);
        NovidadesLayout.Rodape r = lay.rodape(larguraRodape, p.largura(dica));

        int y = lay.rodapeY;
        teclaSetas(r.x()[0], y);
        p.texto(nav, r.x()[1], y + 2, t(MUTED), false, 0);
        tecla("ENTER", r.x()[2], y, m.hoverEnter);
        p.texto(abrir, r.x()[3], y + 2, t(m.hoverEnter > 0.5f ? TEXT : MUTED), false, 0);
        tecla("ESC", r.x()[4], y, m.hoverEsc);
        p.texto(voltar, r.x()[5], y + 2, t(m.hoverEsc > 0.5f ? TEXT : MUTED), false, 0);

        if (!m.cartoes.isEmpty()) {
            // The ENTER area spans the key cap and its label, 15 px tall from 2 px above, and
            // exists only when there are cards; the ESC area is always registered.
            alvo(A_TECLA, 1, null, r.x()[2], y - 2, r.x()[3] + larguraRodape[3] - r.x()[2], 15);
        }
        alvo(A_TECLA, 2, null, r.x()[4], y - 2, r.x()[5] + larguraRodape[5] - r.x()[4], 15);

        int avisoW = lay.W - 22 - (r.fim() + 10);
        // The warning replaces the hint only while it is fading in, non-empty, and at least 40 px
        // remain after the footer items plus 10 px.
        if (m.avisoK > 0 && !m.aviso.isEmpty() && avisoW >= 40) {
            p.texto(p.caber(m.aviso, avisoW), r.dicaDir(), y + 2, t(0xFFE9845C, m.avisoK), true, 2);
        } else if (r.dicaMax() > 0) {
            p.texto(p.caber(dica, r.dicaMax()), r.dicaDir(), y + 2, t(alpha(MUTED, 0.8f)), false, 2);
        }
    }

    /**
     * Scratch arrays reused every frame for button and footer widths.
     */
    private final int[] larguraBotoes = new int[3];
    private final int[] larguraRodape = new int[6];

    /**
     * Method references bound once and passed to recorte for clipped drawing.
     */
    private final Runnable itens = this::itens;
    private final Runnable corpo = this::corpo;
}
