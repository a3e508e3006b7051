package com.dragonminez.champions.torneio.cliente.tela;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometria da aba de torneios. Calculo puro, sem desenho: a classe de tela so desenha
 * estas areas.
 */
public final class TorneiosLayout {
    /**
     * Mode values read by alturaDupla and dupla. Any other value gets height 0, like DUPLA_NADA.
     */
    public static final int DUPLA_NADA = 0;
    public static final int DUPLA_PARCEIRO = 1;
    public static final int DUPLA_CONVITE = 2;
    public static final int DUPLA_CONVIDAR = 3;
    public static final int DUPLA_DICA = 4;

    /** Folga somada a largura do texto de cada chip. */
    public static final int CHIP_EXTRA = 18;
    public static final int PASSO_ICONE = 7;
    public static final int BOTAO_COMUNIDADE_FOLGA = 9;
    public static final int LINHA_COMUNIDADE_DUAS = 22;

    private TorneiosLayout() {
    }

    public interface Medida {
        int largura(String texto);
    }

    /** Entrada: conteudos a acomodar, no espaco disponivel da GUI corrente. */
    public static final class Entrada {
        /** Medida de largura de texto; o padrao estima 6 px por caractere. */
        public Medida largura = s -> s == null ? 0 : s.length() * 6;
        public int outros;
        public String[] passos = {"", "", "", ""};
        public String[] chips = new String[0];
        /** Quantidade de botoes da coluna direita (limitada a 1..3). */
        public int botoes = 1;
        /** Texto curto alinhado a direita na linha do rotulo das regras. */
        public String codigo = "";
        /** Modo do bloco da dupla: constantes DUPLA_*. */
        public int dupla;
        public String rotuloConvidar = "";
        public String rotuloDesfazer = "";
        public String rotuloAceitar = "";
        public String rotuloRecusar = "";
        /** Linhas desejadas do bloco da comunidade. */
        public int comunidade;
        /** Texto dos botoes da comunidade. */
        public String[] botoesComunidade = new String[0];
        /** Mesmos botoes com rotulo curto, usados so quando a largura real pede. */
        public String[] botoesComunidadeCurtos = new String[0];
        /** Texto do rotulo do hall: some quando nao cabe junto das abas. */
        public String rotuloHall = "";
        /** Abas do hall; sem espaco, dividem a faixa por igual. */
        public String[] abasHall = new String[0];
    }

    /** Areas {x, y, largura, altura} calculadas para a tela. */
    public static final class Resultado {
        public int W;
        public int H;
        public boolean compacto;
        public int[] esquerda;
        public int[] centro;
        public int[] direita;
        public int[] cabEsq;
        public int[] cabCentro;
        public int[] cabDir;
        public int[] destaque;
        public int[][] outros;
        public int[] rotuloComunidade;
        public int[] comunidade;
        public int linhaComunidade;
        /** Linhas altas (duas de texto) na lista da comunidade. */
        public boolean comunidadeDuas;
        public int[][] botoesComunidade = new int[0][];
        /** Quando a largura real exige, a interface troca todos os textos como um conjunto. */
        public boolean botoesCurtos;
        /** Uma area por aba do hall; vazio sem abas. */
        public int[][] abasHall = new int[0][];
        /** O rotulo do hall so e desenhado se cabe junto das abas. */
        public boolean rotuloHallTexto = true;
        public int[] rotuloHall;
        public int[] hall;
        /** Altura de cada linha do hall. */
        public int linhaHall;
        public int[] arena;
        /** Arte da arena a esquerda; o texto ocupa o resto da linha. */
        public int[] arenaArte;
        public int[] arenaTexto;
        public int[] rotuloRegras;
        public int[] codigo;
        public int[] chipsArea;
        public int[][] chips;
        public int chipsOcultos;
        public int alturaChip;
        public int[] rotuloPremios;
        public int[] premios;
        /** Altura de cada linha de premios. */
        public int linhaPremio;
        public int[][] passos;
        /** True quando os quatro passos cabem em grade 2x2 (somente compacta). */
        public boolean passosGrade;
        public int[] status;
        /** Linhas do status: 2 quando sobra espaco, senao 1. */
        public int linhasStatus;
        public int[][] botoes;
        public int[] rotuloTitulos;
        public int[] titulos;
        /** Altura de cada linha de titulos. */
        public int linhaTitulo;
        /** Modo do bloco da dupla: ver DUPLA_*. */
        public int duplaModo;
        public int[] rotuloDupla;
        /** Area escrita da dupla; componentes de acao ficam em retangulos separados. */
        public int[] dupla;
        public int[] duplaTexto;
        public int[] duplaRosto;
        public int[] duplaCampo;
        public int[] duplaBotao;
        /** Botao desfazer desenhado so como icone (lista compacta). */
        public boolean duplaBotaoIcone;
        /** Convite pendente: aceitar/recusar lado a lado. */
        public int[] duplaAceitar;
        public int[] duplaRecusar;
        /** Altura da linha de cada sugestao e quantas cabem. */
        public int linhaSugestao;
        public int sugestoesMax;

        /** Retangulo da linha {@code i} da lista de sugestoes, ou null fora da faixa. */
        public int[] sugestao(int i) {
            if (duplaCampo == null || i < 0 || i >= sugestoesMax) {
                return null;
            }
            // Suggestion rows start 1 px below the field, use the field's x and width, and stack
            // by linhaSugestao.
            return new int[]{duplaCampo[0], duplaCampo[1] + duplaCampo[3] + 1 + i * linhaSugestao, duplaCampo[2], linhaSugestao};
        }
    }

    public static boolean compacto(int H) {
        // Below 300 px of height every block uses the smaller sizes.
        return H < 300;
    }

    /** Bloco central de ate 704x306, com margens, centralizado na tela. */
    public static int[] bloco(int W, int H) {
        // Width is capped at 704 with 12 px margins on each side. Height is capped at 306 with 112
        // px of vertical margin, and the block sits 2 px below center. Example: 800x400 gives {48,
        // 58, 704, 288}.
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
        int x = b[0];
        int y = b[1];
        int w = b[2];
        int h = b[3];
        int gap = 8;
        int usable = w - gap * 2;
        // The columns split 31% / 38% / rest, so rounding losses go to the right column. Example:
        // w 704 gives usable 688 and columns 213, 261 and 214.
        int lw = usable * 31 / 100;
        int cw = usable * 38 / 100;
        int rw = usable - lw - cw;
        R.esquerda = new int[]{x, y, lw, h};
        R.centro = new int[]{x + lw + gap, y, cw, h};
        R.direita = new int[]{x + lw + gap + cw + gap, y, rw, h};
        int hh = R.compacto ? 16 : 22;
        R.cabEsq = new int[]{R.esquerda[0] + 8, y + 6, lw - 16, hh};
        R.cabCentro = new int[]{R.centro[0] + 8, y + 6, cw - 16, hh};
        R.cabDir = new int[]{R.direita[0] + 8, y + 6, rw - 16, hh};
        esquerda(R, e, hh);
        centro(R, e, hh);
        direita(R, e, hh);
        return R;
    }

    private static int rotulo(Resultado R) {
        return R.compacto ? 10 : 12;
    }

    private static int folga(Resultado R) {
        return R.compacto ? 4 : 6;
    }

    private static void esquerda(Resultado R, Entrada e, int hh) {
        int x = R.esquerda[0];
        int y = R.esquerda[1];
        int w = R.esquerda[2];
        int h = R.esquerda[3];
        int ix = x + 8;
        int iw = w - 16;
        int fim = y + h - 6;
        int rot = rotulo(R);
        int g = folga(R);
        R.linhaHall = R.compacto ? 11 : 13;
        int linhaOutro = R.compacto ? 12 : 14;
        int dh = R.compacto ? 44 : 58;
        int bh = R.compacto ? 12 : 14;
        /* Altura de uma linha da comunidade quando nao usa linhas altas. */
        int um = R.compacto ? 11 : 13;
        int topo = y + 6 + hh + g;
        int nBotoes = e.botoesComunidade == null ? 0 : e.botoesComunidade.length;
        int botoes = nBotoes > 0 ? 3 + bh : 0;
        int nOutros = Math.min(e.outros, R.compacto ? 1 : 2);
        // The requested community lines are held to 1..2 in compact and 1..3 otherwise.
        int linhas = Math.min(Math.max(1, e.comunidade), R.compacto ? 2 : 3);
        boolean duas = !R.compacto;
        /* Corta primeiro os outros torneios, depois linhas da comunidade e por fim as
           linhas altas, ate tudo caber na coluna. */
        for (int tentativa = 0; tentativa < 12; tentativa++) {
            int lc = duas ? LINHA_COMUNIDADE_DUAS : um;
            // This height must match the positions assigned below: highlight, other rows,
            // community label, community rows, buttons, gap, hall label and two hall lines. Change
            // both together.
            int alt = dh + g + nOutros * (linhaOutro + 2) + rot + 2 + linhas * lc + botoes + g + rot + 2 * R.linhaHall;
            if (topo + alt <= fim) {
                break;
            }
            if (nOutros > 0) {
                nOutros--;
            } else if (linhas > 1) {
                linhas--;
            } else if (duas) {
                duas = false;
            } else {
                // Nothing is left to cut, so the column may overflow. The hall below is still kept
                // at least one line tall.
                break;
            }
        }
        R.comunidadeDuas = duas;
        R.linhaComunidade = duas ? LINHA_COMUNIDADE_DUAS : um;
        int yy = topo;
        R.destaque = new int[]{ix, yy, iw, dh};
        yy += dh + g;
        R.outros = new int[nOutros][];
        for (int i = 0; i < nOutros; i++) {
            R.outros[i] = new int[]{ix, yy, iw, linhaOutro};
            yy += linhaOutro + 2;
        }
        R.rotuloComunidade = new int[]{ix, yy, iw, rot};
        yy += rot + 2;
        R.comunidade = new int[]{ix, yy, iw, linhas * R.linhaComunidade};
        yy += R.comunidade[3];
        if (nBotoes > 0) {
            yy += 3;
            /* Usa os rotulos curtos se os normais nao cabem; a sobra e dividida entre os botoes. */
            String[] rotulos = e.botoesComunidade;
            int soma = 0;
            for (String s : rotulos) {
                soma += e.largura.largura(s) + 9;
            }
            // The short labels are used only when the full ones overflow and the short array has
            // the same number of entries. Otherwise the full labels stay and the spare width is
            // zero.
            R.botoesCurtos = soma + 3 * (nBotoes - 1) > iw && e.botoesComunidadeCurtos != null && e.botoesComunidadeCurtos.length == nBotoes;
            if (R.botoesCurtos) {
                rotulos = e.botoesComunidadeCurtos;
                soma = 0;
                for (String s : rotulos) {
                    soma += e.largura.largura(s) + 9;
                }
            }
            int sobra = Math.max(0, iw - soma - 3 * (nBotoes - 1));
            R.botoesComunidade = new int[nBotoes][];
            int bx = ix;
            for (int i = 0; i < nBotoes; i++) {
                // The spare width is spread evenly and the remainder goes to the first buttons.
                // Example: 10 px over 3 buttons gives 4, 3, 3.
                int bw = e.largura.largura(rotulos[i]) + 9 + sobra / nBotoes + (i < sobra % nBotoes ? 1 : 0);
                if (i == nBotoes - 1) {
                    /* O ultimo fecha a coluna: restos de divisao nao abrem um pixel vazio. */
                    bw = (ix + iw) - bx;
                }
                // The drawn width has an 8 px minimum, but the next button still starts from the
                // unclamped width.
                R.botoesComunidade[i] = new int[]{bx, yy, Math.max(8, bw), bh};
                bx += bw + 3;
            }
            yy += bh;
        }
        yy += g;
        R.rotuloHall = new int[]{ix, yy, iw, rot};
        abasHall(R, e, ix, yy, iw, rot);
        yy += rot;
        // The hall takes whatever is left down to the bottom edge, never less than one line.
        R.hall = new int[]{ix, yy, iw, Math.max(R.linhaHall, fim - yy)};
    }

    private static void abasHall(Resultado R, Entrada e, int ix, int y, int iw, int rot) {
        int n = e.abasHall == null ? 0 : e.abasHall.length;
        R.abasHall = new int[n][];
        if (n == 0) {
            // With no tabs the hall label is always drawn.
            R.rotuloHallTexto = true;
            return;
        }
        int[] ws = new int[n];
        int total = 0;
        // Padding 8 is tried first, then 4. If neither fits, the widths and total from padding 4
        // are kept.
        for (int folga : new int[]{8, 4}) {
            total = 0;
            for (int i = 0; i < n; i++) {
                ws[i] = e.largura.largura(e.abasHall[i]) + folga;
                total += ws[i] + (i > 0 ? 2 : 0);
            }
            if (total <= iw) {
                break;
            }
        }
        // The hall label shows only if it fits with 6 px beside the tabs.
        R.rotuloHallTexto = e.largura.largura(e.rotuloHall) + 6 + total <= iw;
        // Tabs that fit are aligned to the right edge of the strip.
        int x = ix + iw - total;
        if (x < ix) {
            /* Nem com a folga menor as abas cabem: dividem a faixa inteira por igual. */
            int w = (iw - 2 * (n - 1)) / n;
            for (int i = 0; i < n; i++) {
                R.abasHall[i] = new int[]{ix + i * (w + 2), y, w, rot - 1};
            }
            return;
        }
        for (int i = 0; i < n; i++) {
            R.abasHall[i] = new int[]{x, y, ws[i], rot - 1};
            x += ws[i] + 2;
        }
    }

    private static void centro(Resultado R, Entrada e, int hh) {
        Medida L = e.largura;
        int x = R.centro[0];
        int y = R.centro[1];
        int w = R.centro[2];
        int h = R.centro[3];
        int ix = x + 8;
        int iw = w - 16;
        int fim = y + h - 6;
        int rot = rotulo(R);
        int g = folga(R);
        int yy = y + 6 + hh + g;
        int ah = R.compacto ? 30 : 46;
        // The art is about 1.7 times the row height, capped at half the row. Example: 46 high
        // gives 78 wide.
        int artW = Math.min(iw / 2, Math.round(ah * 1.7F));
        R.arena = new int[]{ix, yy, iw, ah};
        R.arenaArte = new int[]{ix, yy, artW, ah};
        R.arenaTexto = new int[]{ix + artW + 6, yy, iw - artW - 6, ah};
        yy += ah + g;
        R.rotuloRegras = new int[]{ix, yy, iw, rot};
        /* Codigo alinhado a direita, com no maximo metade da linha. */
        int codW = Math.min(iw / 2, L.largura(e.codigo) + 4);
        R.codigo = new int[]{ix + iw - codW, yy, codW, rot};
        yy += rot;
        R.linhaPremio = R.compacto ? 11 : 13;
        int ch = R.compacto ? 11 : 13;
        int gap = 3;
        /* Menos linhas de chips enquanto o rodape de premios nao couber. */
        int maxLinhas = R.compacto ? 2 : 3;
        // This stops at one row even if the prize footer still does not fit. The prize area then
        // falls back to its one-line minimum.
        while (maxLinhas > 1 && yy + maxLinhas * (ch + gap) - gap + g + rot + 2 * R.linhaPremio > fim) {
            maxLinhas--;
        }
        R.alturaChip = ch;
        List<int[]> chips = new ArrayList<>();
        int n = e.chips == null ? 0 : e.chips.length;
        int linha = 0;
        int cx = ix;
        for (int i = 0; i < n; i++) {
            // Chip width is the text plus 18 px, never wider than the row.
            int cwid = Math.min(iw, L.largura(e.chips[i]) + 18);
            // A chip only wraps when something is already on the row. A chip as wide as the row
            // still goes on an empty row instead of wrapping forever.
            if (cx > ix && cx + cwid > ix + iw) {
                linha++;
                cx = ix;
            }
            // Once the row limit is passed, every remaining chip counts as hidden.
            if (linha >= maxLinhas) {
                break;
            }
            chips.add(new int[]{cx, yy + linha * (ch + gap), cwid, ch});
            cx += cwid + gap;
        }
        if (n - chips.size() > 0) {
            /* Chip "+N" com os ocultos; remove os ultimos chips ate ele caber. */
            while (true) {
                // The label is measured again on every pass because each removed chip raises N.
                // Going from "+9" to "+10" makes the chip wider.
                int mw = L.largura("+" + (n - chips.size())) + 8;
                int[] ult = chips.isEmpty() ? null : chips.get(chips.size() - 1);
                int lx = ult == null ? ix : ult[0] + ult[2] + gap;
                int ly = ult == null ? yy : ult[1];
                if (lx + mw <= ix + iw) {
                    chips.add(new int[]{lx, ly, mw, ch});
                    break;
                }
                // With no real chip left, the "+N" chip starts the first row and is cut to the row
                // width, so the loop always ends.
                if (ult == null) {
                    chips.add(new int[]{ix, yy, Math.min(iw, mw), ch});
                    break;
                }
                chips.remove(chips.size() - 1);
            }
            // The last entry is the "+N" chip itself, so it is left out of the count of chips
            // shown. Example: 10 chips, 6 fit and "+4" fits after them, so the list holds 7 and 4
            // are hidden.
            R.chipsOcultos = n - (chips.size() - 1);
        }
        R.chips = chips.toArray(new int[0][]);
        int linhas = 1;
        for (int[] c : R.chips) {
            // The row count comes from the y of each placed chip and is never below 1, so the area
            // keeps one row even with no chips.
            linhas = Math.max(linhas, (c[1] - yy) / (ch + gap) + 1);
        }
        R.chipsArea = new int[]{ix, yy, iw, linhas * (ch + gap) - gap};
        yy += R.chipsArea[3] + g;
        R.rotuloPremios = new int[]{ix, yy, iw, rot};
        yy += rot;
        R.premios = new int[]{ix, yy, iw, Math.max(R.linhaPremio, fim - yy)};
    }

    private static void direita(Resultado R, Entrada e, int hh) {
        Medida L = e.largura;
        int x = R.direita[0];
        int y = R.direita[1];
        int w = R.direita[2];
        int h = R.direita[3];
        int ix = x + 8;
        int iw = w - 16;
        int fim = y + h - 6;
        int rot = rotulo(R);
        int g = R.compacto ? 3 : 5;
        int yy = y + 6 + hh + (R.compacto ? 4 : 6);
        R.linhaTitulo = R.compacto ? 14 : 18;
        int lp = R.compacto ? 11 : 13;
        /* No compacto, os passos vao numa grade 2x2 quando cada um cabe na sua celula. */
        int celula = (iw - 4) / 2;
        boolean cabeGrade = true;
        for (String s : e.passos) {
            // Each step needs its text plus 10 px inside the cell. A single step that does not fit
            // turns off the grid.
            if (L.largura(s) + 7 + 3 > celula) {
                cabeGrade = false;
            }
        }
        R.passosGrade = R.compacto && cabeGrade;
        R.passos = new int[4][];
        if (R.passosGrade) {
            for (int i = 0; i < 4; i++) {
                // The right cell takes iw - celula - 4, so an odd width is absorbed without
                // leaving a gap.
                R.passos[i] = new int[]{ix + (i % 2) * (celula + 4), yy + (i / 2) * (lp + 2), i % 2 == 0 ? celula : iw - celula - 4, lp};
            }
            yy += 2 * lp + 2;
        } else {
            for (int i = 0; i < 4; i++) {
                R.passos[i] = new int[]{ix, yy + i * lp, iw, lp};
            }
            yy += 4 * lp;
        }
        yy += g;
        // The button count is held to 1..3 whatever the input.
        int nb = Math.max(1, Math.min(3, e.botoes));
        int bh = R.compacto ? 14 : 18;
        int sh = R.compacto ? 13 : 16;
        int bg = R.compacto ? 2 : 3;
        // The first button is the tall one. Each further button adds its own height plus the
        // spacing.
        int botoesH = bh + (nb - 1) * (sh + bg);
        int sep = R.compacto ? 4 : 6;
        R.duplaModo = e.dupla;
        int dh = alturaDupla(R, e.dupla);
        int rotD = R.compacto ? rot + 1 : rot + 2;
        /* O status ganha duas linhas so se ainda sobra espaco para duas linhas de titulos. */
        boolean comRotulo = dh > 0;
        // The 20 here is two status lines at 10 px each, checked before the line count is chosen.
        int resto2 = fim - (yy + 20 + g + botoesH + sep + (dh > 0 ? rotD + dh + sep : 0) + rot);
        R.linhasStatus = resto2 >= 2 * R.linhaTitulo ? 2 : 1;
        int st = R.linhasStatus * 10;
        int depois = yy + st + g + botoesH + sep;
        if (dh > 0 && fim - (depois + rotD + dh + sep + rot) < R.linhaTitulo) {
            /* Sem espaco para uma linha de titulos, o rotulo da dupla some. */
            comRotulo = false;
        }
        /* Os titulos so aparecem se cabe ao menos uma linha deles. */
        boolean comTitulos = dh == 0 || fim - (depois + (comRotulo ? rotD : 0) + dh + sep + rot) >= R.linhaTitulo;
        R.status = new int[]{ix, yy, iw, st};
        yy += st + g;
        R.botoes = new int[nb][];
        R.botoes[0] = new int[]{ix, yy, iw, bh};
        yy += bh;
        for (int i = 1; i < nb; i++) {
            yy += bg;
            R.botoes[i] = new int[]{ix, yy, iw, sh};
            yy += sh;
        }
        yy += sep;
        if (dh > 0) {
            if (comRotulo) {
                R.rotuloDupla = new int[]{ix, yy, iw, rot};
                yy += rotD;
            }
            dupla(R, e, ix, yy, iw, dh, fim);
            yy += dh + sep;
        }
        /* A lista de titulos ganha o que sobra, ate o rodape. */
        if (!comTitulos) {
            R.rotuloTitulos = null;
            R.titulos = null;
            return;
        }
        R.rotuloTitulos = new int[]{ix, yy, iw, rot};
        yy += rot;
        R.titulos = new int[]{ix, yy, iw, Math.max(R.linhaTitulo, fim - yy)};
    }

    /**
     * Altura do bloco da dupla por modo; zero quando o bloco nao aparece.
     */
    static int alturaDupla(Resultado R, int modo) {
        boolean c = R.compacto;
        switch (modo) {
            case DUPLA_NADA: {
                return 0;
            }
            case DUPLA_DICA: {
                return 10;
            }
            case DUPLA_PARCEIRO:
            case DUPLA_CONVIDAR: {
                return c ? 14 : 16;
            }
            case DUPLA_CONVITE: {
                /* Uma linha de texto mais os botoes aceitar/recusar. */
                return 10 + (c ? 2 : 3) + (c ? 12 : 14);
            }
            default:
                return 0;
        }
    }

    private static void dupla(Resultado R, Entrada e, int ix, int y, int iw, int dh, int fim) {
        Medida L = e.largura;
        R.dupla = new int[]{ix, y, iw, dh};
        switch (e.dupla) {
            case DUPLA_PARCEIRO: {
                int s = dh - 4;
                R.duplaRosto = new int[]{ix + 2, y + 2, s, s};
                int tx = ix + 2 + s + 5;
                /* Botao desfazer ao lado do nome, quando ha rotulo. */
                int fimTexto = ix + iw;
                if (e.rotuloDesfazer != null && !e.rotuloDesfazer.isEmpty()) {
                    /* No compacto o botao vira so icone, sem disputar largura com o nome. */
                    R.duplaBotaoIcone = R.compacto;
                    int bh = dh - 4;
                    // The text button leaves the face plus at least 40 px for the name.
                    int bw = R.duplaBotaoIcone ? bh : Math.min(iw - (s + 7) - 40, L.largura(e.rotuloDesfazer) + 12);
                    R.duplaBotao = new int[]{ix + iw - bw, y + 2, bw, bh};
                    fimTexto = R.duplaBotao[0] - 4;
                }
                R.duplaTexto = new int[]{tx, y, Math.max(8, fimTexto - tx), dh};
                break;
            }
            case DUPLA_CONVITE: {
                /* Texto do convite em uma linha; aceitar e recusar lado a lado embaixo. */
                R.duplaTexto = new int[]{ix, y, iw, 10};
                int bh = R.compacto ? 12 : 14;
                int by = y + dh - bh;
                // Accept gets at least half the row. It gets more only if its label needs it and
                // reject still has room for its own label.
                int meio = Math.max((iw - 3) / 2, Math.min(iw - 3 - (L.largura(e.rotuloRecusar) + 12), L.largura(e.rotuloAceitar) + 12));
                R.duplaAceitar = new int[]{ix, by, meio, bh};
                R.duplaRecusar = new int[]{ix + meio + 3, by, iw - meio - 3, bh};
                break;
            }
            case DUPLA_CONVIDAR: {
                int bw = Math.min(iw / 2, L.largura(e.rotuloConvidar) + 14);
                R.duplaBotao = new int[]{ix + iw - bw, y, bw, dh};
                R.duplaCampo = new int[]{ix, y, (iw - bw) - 3, dh};
                R.duplaTexto = new int[]{ix + 4, y, (iw - bw - 3) - 8, dh};
                R.linhaSugestao = R.compacto ? 10 : 11;
                /* Sugestoes abaixo do campo: ate 3 (compacto) ou 4, so as que cabem antes do fim. */
                R.sugestoesMax = Math.max(0, Math.min(R.compacto ? 3 : 4, (fim - (y + dh + 1)) / R.linhaSugestao));
                break;
            }
            default:
                R.duplaTexto = new int[]{ix, y, iw, dh};
                break;
        }
    }

    public static boolean dentro(int[] r, double mx, double my) {
        // Rectangles are half-open: the right and bottom edges are outside. A null rectangle never
        // contains the point.
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /** Quebra o texto por palavras na largura w; palavras longas demais sao cortadas. */
    public static List<String> quebrar(Medida L, String s, int w) {
        List<String> out = new ArrayList<>();
        String linha = "";
        // Null gives an empty list. Repeated spaces produce empty pieces, which are skipped.
        for (String palavra : (s == null ? "" : s).split(" ")) {
            if (palavra.isEmpty()) {
                continue;
            }
            while (L.largura(palavra) > w && palavra.length() > 1) {
                int k = palavra.length() - 1;
                // The longest prefix that fits is searched downward. k stops at 1, so every piece
                // takes at least one character and the loop always ends.
                while (k > 1 && L.largura(palavra.substring(0, k)) > w) {
                    k--;
                }
                // The pending line is closed first so the cut pieces do not join it.
                if (!linha.isEmpty()) {
                    out.add(linha);
                    linha = "";
                }
                out.add(palavra.substring(0, k));
                palavra = palavra.substring(k);
            }
            String t = linha.isEmpty() ? palavra : linha + " " + palavra;
            if (L.largura(t) <= w) {
                linha = t;
            } else {
                out.add(linha);
                linha = palavra;
            }
        }
        if (!linha.isEmpty()) {
            out.add(linha);
        }
        return out;
    }
}
