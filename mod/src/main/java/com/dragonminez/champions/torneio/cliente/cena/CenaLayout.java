package com.dragonminez.champions.torneio.cliente.cena;

/**
 * Calculo de layout das cenas do torneio, em funcoes puras sobre o tamanho da tela e a largura
 * dos textos.
 */
public final class CenaLayout {

    public static final float FAIXA = 0.09F;
    public static final int MARGEM = 12;
    public static final float K_NOME = 2.0F;
    public static final float K_LINHA = 1.0F;
    public static final float K_DIGITO = 2.5F;
    public static final float K_LUTEM = 4.0F;
    public static final float K_CARIMBO = 4.5F;
    public static final int PLACA_PAD_X = 12;
    public static final int PLACA_PAD_Y = 8;
    public static final int PLACA_GAP = 4;
    public static final int LINHA_H = 9;
    public static final int PLACA_TRILHO = 3;

    private CenaLayout() {}

    /**
     * Altura de uma faixa, proporcional a h e a ppc limitado a [0,1].
     */
    public static int faixa(int h, float ppc) {
        // ppc is clamped to [0,1]. For h=480: ppc 1 gives round(43.2)=43, and ppc 0.5 gives 22.
        return Math.round(h * FAIXA * Math.max(0F, Math.min(1F, ppc)));
    }

    /**
     * Mede a largura de um texto em pixels.
     */
    public interface Medida {
        int largura(String texto);
    }

    /**
     * Caixa de uma placa de nome, com a escala do nome, a largura maxima do texto e o numero de
     * linhas de info.
     */
    public record Placa(int x, int y, int w, int h, float kNome, int largMax, boolean comTitulo,
            int linhas) {

        /** Placa com uma linha de info. */
        public Placa(int x, int y, int w, int h, float kNome, int largMax, boolean comTitulo) {
            this(x, y, w, h, kNome, largMax, comTitulo, 1);
        }

        public int[] caixa() {
            return new int[]{x, y, w, h};
        }
    }

    /**
     * Placa com uma unica linha de info.
     */
    public static Placa placa(int W, int H, int canto, String nome, String info, String titulo,
            Medida m) {
        return placa(W, H, canto, nome, new String[]{info}, titulo, m);
    }

    /**
     * Placa de nome: canto 0 fica embaixo a esquerda, os demais em cima a direita. A largura segue
     * o maior entre nome, info mais larga e titulo.
     */
    public static Placa placa(int W, int H, int canto, String nome, String[] infos, String titulo,
            Medida m) {
        // a largura vem da info mais larga
        String info = "";
        // At least one line, even for null or empty infos. Null entries still count as lines but
        // are skipped when measuring width.
        int linhas = (infos == null || infos.length == 0) ? 1 : infos.length;
        if (infos != null) {
            for (String i : infos) {
                if (i != null && m.largura(i) > m.largura(info)) {
                    info = i;
                }
            }
        }

        int fx = faixa(H, 1F);
        // The plate is at most 46% of the screen width, never under 80. For W=640: maxW 294,
        // textoMax 270.
        int maxW = Math.max(80, Math.round(W * 0.46F));
        int textoMax = maxW - PLACA_PAD_X * 2;

        // o nome cresce ate K_NOME enquanto couber em textoMax, nunca abaixo de 1
        int wNome = m.largura(nome);
        // For a name 150 wide and textoMax 270, the scale is min(2, 1.8)=1.8. A zero-width name
        // gets K_NOME. The floor of 1 can push a long name past textoMax, so wn is clamped below.
        float kNome = wNome <= 0 ? K_NOME : Math.min(K_NOME, (float) textoMax / wNome);
        kNome = Math.max(1F, kNome);

        int wn = Math.min(textoMax, Math.round(wNome * kNome));
        int wi = Math.min(textoMax, m.largura(info));
        boolean comTitulo = titulo != null && !titulo.isEmpty();
        int wt = comTitulo ? Math.min(textoMax, m.largura(titulo)) : 0;
        int w = Math.max(Math.max(wn, wi), wt) + PLACA_PAD_X * 2;
        // Never narrower than 96.
        w = Math.max(w, 96);

        int altoNome = Math.round(8 * kNome) + 2;
        // With kNome 2, one info line and no title: altoNome 18 and h = 8+18+4+9+0+0+8+3 = 50.
        int h = PLACA_PAD_Y + altoNome + PLACA_GAP + linhas * LINHA_H + (linhas - 1) * 2
                + (comTitulo ? LINHA_H + 4 : 0) + PLACA_PAD_Y + PLACA_TRILHO;

        // Corner 0 sits bottom-left above the lower band. Any other value sits top-right below the
        // upper band.
        int x = canto == 0 ? MARGEM + 4 : W - MARGEM - 4 - w;
        int y = canto == 0 ? H - fx - MARGEM - h : fx + MARGEM;
        return new Placa(x, y, w, h, kNome, textoMax, comTitulo, linhas);
    }

    /**
     * Tres caixas da contagem empilhadas a esquerda e centradas na vertical, cada uma
     * {x, y, lado}.
     */
    public static int[][] contagem(int W, int H, Medida m) {
        int wDig = Math.max(m.largura("3"), Math.max(m.largura("2"), m.largura("1")));
        int lado = Math.max(28, Math.round(wDig * K_DIGITO) + 14);
        // Capped so three boxes fit between the two bands with 24 px spare, never under 22. For
        // H=480: (480-86-24)/3 = 123.
        lado = Math.min(lado, Math.max(22, (H - 2 * faixa(H, 1F) - 24) / 3));
        int gap = 6;
        int total = 3 * lado + 2 * gap;
        int x = Math.max(MARGEM + 4, Math.round(W * 0.045F));
        int y0 = Math.round(H / 2F - total / 2F);
        int[][] r = new int[3][];
        for (int i = 0; i < 3; i++) {
            r[i] = new int[]{x, y0 + i * (lado + gap), lado};
        }
        return r;
    }

    public static float escalaTitulo(int W, int largura, float k) {
        if (largura <= 0) {
            return k;
        }
        // Only shrinks, never grows past k, keeping the text within 86% of W. For W=640, width
        // 200, k 4.5: min(4.5, 2.752) = 2.752.
        return Math.min(k, W * 0.86F / largura);
    }

    public static float yTitulo(int H) {
        return H * 0.40F;
    }

    /**
     * Faixa horizontal centrada na tela, atras do titulo do round.
     */
    public static int[] faixaRound(int W, int H) {
        // Band height is 20% of H, at least 44.
        int h = Math.max(44, Math.round(H * 0.20F));
        return new int[]{0, Math.round(H / 2F - h / 2F), W, h};
    }

    /**
     * Caixa de legenda centrada logo abaixo da faixa superior.
     */
    public static int[] legenda(int W, int H, String texto, Medida m) {
        int w = Math.min(W - 24, m.largura(texto) + 24);
        int h = 17;
        return new int[]{Math.round(W / 2F - w / 2F), faixa(H, 1F) + MARGEM - 4, w, h};
    }

    /**
     * Caixas dos dois retratos, um de cada lado da tela.
     */
    public static int[][] retratos(int W, int H) {
        int fx = faixa(H, 1F);
        int w = Math.round(W * 0.36F);
        int h = Math.round((H - 2 * fx) * 0.66F);
        int y = fx + Math.round((H - 2 * fx) * 0.08F);
        return new int[][]{
                {Math.round(W * 0.06F), y, w, h},
                {W - Math.round(W * 0.06F) - w, y, w, h}
        };
    }

    /**
     * Com mais de um lutador no lado, divide o retrato em um de tras e um da frente.
     */
    public static int[][] retratosDoLado(int W, int H, int lado, int n) {
        // Any lado other than 0 is the right side.
        int[] r = retratos(W, H)[lado == 0 ? 0 : 1];
        if (n <= 1) {
            return new int[][]{r};
        }
        // The back figure (52% by 84%) is pinned to the outer top corner. The front figure (62%,
        // full height) is pinned to the inner bottom corner.
        int wf = Math.round(r[2] * 0.62F), hf = r[3];
        int wt = Math.round(r[2] * 0.52F), ht = Math.round(r[3] * 0.84F);
        boolean esq = lado == 0;
        int[] tras = {esq ? r[0] : r[0] + r[2] - wt, r[1], wt, ht};
        int[] frente = {esq ? r[0] + r[2] - wf : r[0], r[1] + r[3] - hf, wf, hf};
        return new int[][]{tras, frente};
    }

    /**
     * Centro-x, topo e largura dos nomes, logo abaixo de cada retrato.
     */
    public static int[][] nomesVs(int W, int H) {
        int[][] r = retratos(W, H);
        int y = r[0][1] + r[0][3] + 8;
        return new int[][]{{r[0][0] + r[0][2] / 2, y, r[0][2]}, {r[1][0] + r[1][2] / 2, y, r[1][2]}};
    }

    public static float escalaCarimbo(int W, int largura) {
        return escalaTitulo(W, largura, K_CARIMBO);
    }

    /**
     * Cartao do campeao, centrado na horizontal logo abaixo de topo.
     */
    public static int[] campeao(int W, int H, int topo, String linha1, String nome, String titulo,
            Medida m) {
        int emblema = 40;
        // The name is weighed at K_LINHA*2. The card is at least 200 wide unless the screen is
        // narrower.
        int texto = Math.max(Math.round(m.largura(linha1) * 1F),
                Math.max(Math.round(m.largura(nome) * K_LINHA * 2F), m.largura(titulo)));
        int w = Math.min(W - MARGEM * 2, emblema + 16 + texto + PLACA_PAD_X * 2);
        w = Math.max(w, Math.min(W - MARGEM * 2, 200));
        int h = 63;
        int y = Math.max(MARGEM, topo + 6);
        return new int[]{Math.round(W / 2F - w / 2F), y, w, h};
    }

    /**
     * Largura livre para texto no cartao do campeao, descontando emblema e margens.
     */
    public static int textoCampeao(int[] cartao) {
        // The constants must match campeao(): emblem 40 plus gap 16.
        return cartao[2] - 40 - 16 - PLACA_PAD_X * 2;
    }

    /**
     * Degraus do podio, com a largura de cada um seguindo o proprio nome.
     * {@code nomes[0]} vai no centro e mais alto, {@code nomes[1]} a esquerda e
     * {@code nomes[2]} a direita.
     */
    public static int[][] placasPodio(int W, int H, String[] nomes, Medida m) {
        int fx = faixa(H, 1F);
        int gap = 8;
        int[][] r = new int[3][];
        int wMax = Math.max(84, (W - MARGEM * 2 - 2 * gap) / 3);
        for (int c = 0; c < 3; c++) {
            String n = (nomes != null && c < nomes.length && nomes[c] != null) ? nomes[c] : "";
            // Each step's width is the name width plus padding, kept between 84 and wMax.
            float k = c == 0 ? K_NOME * 0.75F : K_LINHA;   // o degrau do centro usa nome maior
            int w = Math.min(wMax, Math.max(84, Math.round(m.largura(n) * k) + PLACA_PAD_X * 2 + 22));
            int h = c == 0 ? 40 : 30;
            r[c] = new int[]{0, 0, w, h};
        }
        // The three steps are centred as a group in left, centre, right order, which is nomes[1],
        // nomes[0], nomes[2].
        int total = r[0][2] + r[1][2] + r[2][2] + 2 * gap;
        int x0 = Math.round(W / 2F - total / 2F);
        int base = H - fx - MARGEM;
        r[1][0] = x0;
        r[1][1] = base - r[1][3];
        r[0][0] = x0 + r[1][2] + gap;
        r[0][1] = base - r[0][3] - 8;                        // centro: 8 px acima da base
        r[2][0] = r[0][0] + r[0][2] + gap;
        r[2][1] = base - r[2][3];
        return r;
    }

    /**
     * Se as caixas {@code {x, y, w, h}} se sobrepoem.
     */
    public static boolean cruza(int[] a, int[] b) {
        // Strict comparisons mean boxes that only share an edge do not overlap.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * Se a caixa cabe inteira na tela.
     */
    public static boolean dentro(int[] a, int W, int H) {
        return a[0] >= 0 && a[1] >= 0 && a[0] + a[2] <= W && a[1] + a[3] <= H;
    }
}
