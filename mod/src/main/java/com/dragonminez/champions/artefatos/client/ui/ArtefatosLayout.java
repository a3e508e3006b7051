package com.dragonminez.champions.artefatos.client.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometria PURA do menu de artefatos: entradas (W/H + contagens + medidor de texto) ->
 * retangulos prontos para desenhar ({@code int[]{x,y,w,h}}). Sem GUI e sem Minecraft.
 *
 * <p>Controles que nao cabem <b>encolhem</b> (icone no lugar do rotulo, tiles menores,
 * menos linhas) em vez de invadir o vizinho.</p>
 */
public final class ArtefatosLayout {

    private ArtefatosLayout() {
    }

    /** Largura de texto em pixels. */
    public interface Medida {
        int largura(String texto);
    }

    /** Dados de entrada do layout. */
    public static final class Entrada {
        /** So para medir; nao entra no resultado. */
        public Medida largura = s -> s == null ? 0 : s.length() * 6;
        /** Um valor por slot; o tamanho define quantos tiles ha. */
        public boolean[] slotsOrnamentais = new boolean[0];
        /** Indicadores de raridade visiveis (cores, nao texto). */
        public int raridades;
        /** Indicadores de tipo visiveis. */
        public int tipos;
        /** Quantidade de conjuntos. */
        public int conjuntos;
        /** Rotulos das tres abas de familia. */
        public String[] familias = {"", "", ""};
        /** Rotulo do botao de ordenar. */
        public String ordenar = "";
        /** Rotulo do botao de comparar. */
        public String comparar = "";
        /** Rotulos das acoes. */
        public String[] acoes = {"", "", "", "", ""};
        /** Slots alternativos ativos — uma linha da lista por slot. */
        public int ativos;
        /** Dica mostrada na lista quando nao ha alternativos ativos; vazia se ha. */
        public String dicaAtivos = "";
    }

    /** Saida: retangulos nomeados por painel/zona. */
    public static final class Resultado {
        public int W, H;
        /** Altura abaixo de 300: espacamentos e tamanhos reduzidos. */
        public boolean compacto;

        // ---- paineis do bloco: {x,y,w,h} ----
        public int[] esquerda, centro, direita;

        // ---- faixa-cabecalho de cada painel: {x,y,w,h} ----
        public int[] cabEsq, cabCentro, cabDir;

        // ---- esquerda ----
        /** Um tile por slot, dois por linha (par a esquerda, impar a direita). */
        public int[][] slots;
        public int lado;
        /** Se ha espaco para rotulos abaixo dos tiles. */
        public boolean rotulosSlots;
        /** Palco da estatua entre as duas colunas de tiles. */
        public int[] palco;
        /** Y do chao do palco. */
        public int chao;
        /** Altura reservada para a lista de alternativos ativos, no fundo do painel. */
        public int rodapeEsq;
        /** Uma linha por slot alternativo ativo. */
        public int[] listaAtivos;
        public int linhaAtivo;

        // ---- centro: catalogo ----
        /** [familia_i][x,y,w,h]: as tres abas de familia. */
        public int[][] familia;
        /** Em larguras estreitas as abas viram so o icone. */
        public boolean familiaSoIcone;
        /** Indicadores de raridade. */
        public int[][] raridades;
        /** Indicadores de tipo. */
        public int[][] tipos;
        public int[] ordenar, comparar;

        /** Faixa de conjuntos. */
        public int[] conjuntos;
        public int chip;

        /** Area quadriculada do catalogo; celulas sao dadas por {@link #celula}/{@link #colunas}. */
        public int[] grade;
        public int celula, colunas, passo;

        /** Rodape da lista do catalogo. */
        public int[] rodapeCentro;

        // ---- direita: estojo da peca ----
        public int[] icone;
        /** Zona de texto ao lado do icone, com a mesma altura dele. */
        public int[] cabecalhoTexto;
        /** Corpo entre o cabecalho e os botoes. */
        public int[] corpo;
        /** Botao principal. */
        public int[] principal;
        /** Quatro botoes secundarios em duas linhas. */
        public int[][] secundarias;
        /** Zona dos botoes no fundo do estojo. */
        public int[] rodapeDir;
        /** Faixa de custo da acao em foco, logo acima do botao principal. */
        public int[] faixa;
    }

    /** Alturas baixas usam o layout compacto. */
    public static boolean compacto(int H) {
        // Below 300 the compact sizes are used everywhere in `calcular`.
        return H < 300;
    }

    private static int clamp(int v, int a, int b) {
        return Math.max(a, Math.min(b, v));
    }

    // ===================================================== MOLDURA

    /** O bloco de paineis dentro da viewport: {@code {x, y, w, h}}. */
    public static int[] bloco(int W, int H) {
        // The block is capped at 704x306 with margins of 12 and 56 per side. W=1000, H=500 gives
        // {148, 99, 704, 306}, with y shifted 2 down.
        int w = Math.min(704, W - 24);
        int h = Math.min(306, H - 112);
        return new int[]{(W - w) / 2, (H - h) / 2 + 2, w, h};
    }

    public static Resultado calcular(int W, int H, Entrada e) {
        Resultado R = new Resultado();
        R.W = W;
        R.H = H;
        R.compacto = compacto(H);

        int[] b = bloco(W, H);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        int usable = w - 16;
        // The 16 covers the two 8px gaps between panels. The right panel takes the rounding
        // remainder: usable 688 gives 185/268/235.
        int lw = usable * 27 / 100, cw = usable * 39 / 100, rw = usable - lw - cw;
        R.esquerda = new int[]{x, y, lw, h};
        R.centro = new int[]{x + lw + 8, y, cw, h};
        R.direita = new int[]{x + lw + 8 + cw + 8, y, rw, h};

        int hh = R.compacto ? 16 : 22;
        R.cabEsq = new int[]{R.esquerda[0] + 8, y + 6, lw - 16, hh};
        R.cabCentro = new int[]{R.centro[0] + 8, y + 6, cw - 16, hh};
        R.cabDir = new int[]{R.direita[0] + 8, y + 6, rw - 16, hh};

        esquerda(R, e, hh);
        centro(R, e, hh);
        direita(R, e, hh);
        return R;
    }

    // ===================================================== ESQUERDA: slots + palco da estatua

    private static void esquerda(Resultado R, Entrada e, int hh) {
        int x = R.esquerda[0], y = R.esquerda[1], w = R.esquerda[2], h = R.esquerda[3];
        int n = e.slotsOrnamentais.length;
        // At least one row is reserved even with no slots; 5 slots need 3 rows.
        int linhas = Math.max(1, (n + 1) / 2);

        int topo = y + 6 + hh + (R.compacto ? 5 : 8);
        // lista de alternativos ativos no fundo: de 2 ate 3 (compacto) ou 5 linhas
        int lin = R.compacto ? 11 : 13;
        int quer = clamp(e.ativos, 2, R.compacto ? 3 : 5);
        // The 14 is the list header band and the 6 is bottom padding. Four active slots in normal
        // layout give 14+4*13+6 = 72.
        int rodape = 14 + quer * lin + 6;
        // lado do tile; com rotulos, o passo reserva uma faixa de texto abaixo de cada tile
        int s = R.compacto ? 22 : (w >= 170 ? 30 : 28);
        boolean rot = !R.compacto;
        int passoMin = s + (rot ? 12 : 4);
        int disponivel = y + h - rodape - topo - 6;
        if (disponivel < linhas * passoMin) {
            // sem espaco para os tiles: encolhe a lista ate o minimo de 2 linhas
            rodape = Math.max(14 + 2 * lin + 6, y + h - topo - 6 - linhas * passoMin);
            disponivel = y + h - rodape - topo - 6;
        }
        if (disponivel < linhas * passoMin) {
            // The order matters: labels are dropped first, and only then is the tile side reduced.
            rot = false; // tira os rotulos, DEPOIS encolhe o lado
            passoMin = s + 4;
        }
        // The side shrinks in steps of 2 and stops at 16 even if the rows still do not fit.
        while (disponivel < linhas * passoMin && s > 16) {
            s -= 2;
            passoMin = s + (rot ? 12 : 4);
        }
        // The step lies between `passoMin` and s+26 with labels (s+14 without). Leftover height is
        // used to center the rows through `y0`.
        int passo = Math.max(passoMin, Math.min(disponivel / linhas, s + (rot ? 26 : 14)));
        int altura = passo * linhas;
        int y0 = topo + Math.max(0, (disponivel - altura) / 2);

        R.lado = s;
        R.rotulosSlots = rot;

        // 2 tiles por linha: indice par na coluna esquerda, impar na direita;
        // um ultimo slot sozinho fica centralizado.
        R.slots = new int[n][];
        int xe = x + 10, xd = x + w - 10 - s;
        for (int i = 0; i < n; i++) {
            int col = i % 2, lin2 = i / 2;
            boolean meio = i == n - 1 && n % 2 == 1;
            int sx = meio ? x + (w - s) / 2 : (col == 0 ? xe : xd);
            // Each tile is centered in its step, ignoring the 10px label band when labels are
            // shown.
            R.slots[i] = new int[]{sx, y0 + lin2 * passo + Math.max(0, (passo - s - (rot ? 10 : 0)) / 2), s, s};
        }
        // palco da estatua: vao entre as duas colunas, do topo ate o fim das linhas de tiles
        int px = xe + s + 6, pw = Math.max(20, xd - 6 - px);
        R.palco = new int[]{px, topo, pw, Math.max(20, y0 + altura - topo)};
        R.chao = y0 + altura - (rot ? 6 : 2);
        R.rodapeEsq = rodape;
        int ly = y + h - rodape + 14;
        R.listaAtivos = new int[]{x + 8, ly, w - 16, rodape - 14 - 6};
        R.linhaAtivo = lin;
    }

    // ===================================================== CENTRO: catalogo

    private static void centro(Resultado R, Entrada e, int hh) {
        Medida L = e.largura;
        int x = R.centro[0], y = R.centro[1], w = R.centro[2], h = R.centro[3];
        int ix = x + 8, iw = w - 16;
        int yy = y + 6 + hh + (R.compacto ? 4 : 6);
        int lh = R.compacto ? 12 : 14;

        // ordenar fica na faixa do titulo; comparar, a direita da linha das abas
        int ordW = L.largura(e.ordenar) + 16;
        int[] cab = R.cabCentro;
        R.ordenar = new int[]{cab[0] + cab[2] - ordW - 3, cab[1] + (cab[3] - lh) / 2, ordW, lh};
        R.comparar = new int[]{ix + iw - lh - 4, yy, lh + 4, lh};
        int segLivre = iw - R.comparar[2] - 6;

        // abas de familia: viram so icone se os rotulos nao couberem
        int[] segW = new int[3];
        int segSoma = 0;
        for (int i = 0; i < 3; i++) {
            segW[i] = L.largura(e.familias[i]) + 12;
            segSoma += segW[i];
        }
        // The +4 covers the two 2px gaps between tabs. Labels 30, 40 and 50 wide give 42+52+62 =
        // 156, so 160 must fit in `segLivre`.
        R.familiaSoIcone = segSoma + 4 > segLivre;
        if (R.familiaSoIcone)
            for (int i = 0; i < 3; i++) segW[i] = lh + 8;
        R.familia = new int[3][];
        int sx = ix;
        for (int i = 0; i < 3; i++) {
            R.familia[i] = new int[]{sx, yy, segW[i], lh};
            sx += segW[i] + 2;
        }
        yy += lh + (R.compacto ? 3 : 4);

        // pips de raridade (cores, nao texto) alinhados a direita
        int nr = Math.max(0, e.raridades);
        int pip = R.compacto ? 7 : 9, pg = 3;
        // With 5 pips of 9 and gaps of 3: 45+12 = 57.
        int pipsW = nr == 0 ? 0 : nr * pip + (nr - 1) * pg;
        // tipos a esquerda, estreitados se nao couberem ao lado dos pips
        int nt = Math.max(0, e.tipos);
        int tc = R.compacto ? 12 : 14;
        int tipoW = tc + 2;
        int livreTipos = iw - pipsW - (nr == 0 ? 0 : 8);
        if (nt * (tipoW + 2) - 2 > livreTipos)
            tipoW = Math.max(8, (livreTipos + 2) / Math.max(1, nt) - 2);
        R.tipos = new int[nt][];
        int tx = ix;
        for (int i = 0; i < nt; i++) {
            R.tipos[i] = new int[]{tx, yy, tipoW, tc};
            tx += tipoW + 2;
        }
        R.raridades = new int[nr][];
        int rx = ix + iw - pipsW;
        for (int i = 0; i < nr; i++)
            R.raridades[i] = new int[]{rx + i * (pip + pg), yy + (tc - pip) / 2, pip, pip};
        yy += tc + (R.compacto ? 3 : 4);

        // faixa de conjuntos
        R.chip = R.compacto ? 14 : 16;
        R.conjuntos = new int[]{ix, yy, iw, R.chip};
        yy += R.chip + (R.compacto ? 4 : 6);

        // rodape reserva a base; a area quadriculada e o resto
        int rod = R.compacto ? 10 : 13;
        int gh = y + h - 5 - rod - yy;
        // celulas quadradas; quantas colunas couberem na largura interna
        int cel = R.compacto ? 24 : (iw >= 250 ? 32 : 30);
        int gap = 3;
        // With iw=252 and cel 32: 7 columns use 242, and the 10 left over adds 1 to each cell,
        // giving 33.
        int col = Math.max(1, (iw + gap) / (cel + gap));
        // a sobra da largura aumenta cada celula em ate 4px
        int sobra = iw - (col * cel + (col - 1) * gap);
        cel += Math.min(4, sobra / col);
        R.celula = cel;
        R.colunas = col;
        R.passo = cel + gap;
        int gw = col * cel + (col - 1) * gap;
        // grade centralizada na largura interna
        R.grade = new int[]{ix + (iw - gw) / 2, yy, gw, Math.max(cel, gh)};
        R.rodapeCentro = new int[]{ix, y + h - 5 - rod + 2, iw, rod - 2};
    }

    /** Retangulo da celula {@code i} na grade ja rolada {@code rol}. */
    public static int[] celula(Resultado R, int i, int rol) {
        int c = i % R.colunas, l = i / R.colunas;
        // Cells run row-major; `rol` is subtracted so scrolling moves the cells up.
        return new int[]{R.grade[0] + c * R.passo, R.grade[1] + l * R.passo - rol, R.celula, R.celula};
    }

    /** Altura total da grade para {@code n} itens. */
    public static int alturaGrade(Resultado R, int n) {
        int linhas = (n + R.colunas - 1) / R.colunas;
        // Subtracting 3 drops the trailing gap after the last row; n=0 gives 0.
        return Math.max(0, linhas * R.passo - 3);
    }

    // ===================================================== DIREITA: estojo

    private static void direita(Resultado R, Entrada e, int hh) {
        int x = R.direita[0], y = R.direita[1], w = R.direita[2], h = R.direita[3];
        int ix = x + 8, iw = w - 16;
        int top = y + 6 + hh + (R.compacto ? 4 : 7);

        int ic = R.compacto ? 28 : 40;
        R.icone = new int[]{ix, top, ic, ic};
        R.cabecalhoTexto = new int[]{ix + ic + 6, top, iw - ic - 6, ic};

        // botoes do FUNDO para cima: linha s2, linha s1 e o botao principal
        int bh = R.compacto ? 14 : 18;
        int sh = R.compacto ? 13 : 16;
        int g = R.compacto ? 2 : 3;
        int fim = y + h - 6;
        // Buttons are stacked upward from the bottom edge, so the body takes whatever height is
        // left.
        int s2 = fim - sh;
        int s1 = s2 - g - sh;
        int pr = s1 - g - bh;
        // The right button of each row gets the extra pixel when the width is odd.
        int meia = (iw - g) / 2;

        R.rodapeDir = new int[]{ix, pr, iw, fim - pr};
        R.principal = new int[]{ix, pr, iw, bh};
        R.secundarias = new int[][]{
                {ix, s1, meia, sh},
                {ix + meia + g, s1, iw - meia - g, sh},
                {ix, s2, meia, sh},
                {ix + meia + g, s2, iw - meia - g, sh},
        };

        // faixa de custo logo acima do botao principal
        int fh = R.compacto ? 12 : 14;
        int fy = pr - 3 - fh;
        R.faixa = new int[]{ix, fy, iw, fh};

        // corpo: do icone ate a faixa
        int cy = top + ic + (R.compacto ? 3 : 6);
        // The body is kept at least 10 tall even if the buttons reach the icon.
        R.corpo = new int[]{ix, cy, iw, Math.max(10, fy - 4 - cy)};
    }

    // ===================================================== TEXTO

    /**
     * Quebra uma string pela largura real (pixels, nao chars) medida por {@code L}. Palavras
     * inteiras passam para a linha seguinte; uma palavra maior que a linha e cortada em pedacos.
     */
    public static List<String> quebrar(Medida L, String s, int w) {
        List<String> out = new ArrayList<>();
        String linha = "";
        // Only single spaces split words; the empty tokens from repeated spaces are skipped. A
        // null string gives an empty list.
        for (String palavra : (s == null ? "" : s).split(" ")) {
            if (palavra.isEmpty()) continue;
            String p = palavra;
            // palavra maior que a linha: corta no maior prefixo que cabe
            while (L.largura(p) > w && p.length() > 1) {
                int k = p.length() - 1;
                while (k > 1 && L.largura(p.substring(0, k)) > w) k--;
                // The current line is flushed first, so every cut piece gets its own line. The
                // remainder then joins the normal flow below.
                if (!linha.isEmpty()) {
                    out.add(linha);
                    linha = "";
                }
                out.add(p.substring(0, k));
                p = p.substring(k);
            }
            String t = linha.isEmpty() ? p : linha + " " + p;
            if (L.largura(t) <= w) {
                linha = t;
            } else {
                out.add(linha);
                linha = p;
            }
        }
        if (!linha.isEmpty()) out.add(linha);
        return out;
    }

    public static boolean dentro(int[] r, double mx, double my) {
        // The rectangle is half-open: the right and bottom edges are outside. A null rectangle
        // contains nothing.
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }
}
