/*
 * Computes the pixel layout of a character entry and creation screen from the screen size W×H and
 * caller-measured text widths in Opcoes. calcular fills one L object block by block, top to
 * bottom, then calls criacao for the creation panel. criacao builds each section from the shared
 * helpers linha, grade, linhaProp and cartoes. Every rectangle is an int[]{x, y, w, h} made by r,
 * and dentro hit-tests those arrays. No state is kept between calls: each call builds and returns
 * new objects, and only the constants below are shared.
 */
package com.dragonminez.champions.entrada.client.tela;

import java.util.ArrayList;
import java.util.List;

public final class EntradaLayout {

    private EntradaLayout() {}

    /**
     * Emblem width per thousand of its height. calcular applies the same ratio as the literal 787,
     * so a 28-px-tall header emblem gets floorDiv(28*787, 1000) = 22 px of width.
     */
    public static final int EMBLEMA_PROPORCAO_MIL = 787;

    /**
     * Upper bound for Opcoes.slots and for the number of save cards, including the extra "novo"
     * card.
     */
    public static final int MAX_SLOTS = 5;

    /**
     * One language card is built per entry, in this order. The row is centred using a width of
     * exactly four cards and three gaps (4 * icw + 3 * ig), so that formula and this array's
     * length go together.
     */
    public static final String[] IDIOMAS = {"pt_br", "en_us", "es_es", "fr_fr"};

    /**
     * Inputs measured by the caller, mostly text widths in pixels plus the active step and tab
     * counts. A field left at 0 or null falls back to a default inside calcular or criacao.
     */
    public static final class Opcoes {
        /**
         * Boxed so that null can mean "not given", which becomes 3. Any value is then clamped to
         * 0..MAX_SLOTS.
         */
        public Integer slots;
        public int rotuloEntrarW;
        public int subEntrarW;
        public int rotuloJogarW;
        public int subJogarW;
        public int cabTituloW;
        /**
         * Index of the active creation step, clamped to 0..nP-1. Every step before it gets 9 extra
         * pixels in conta.
         */
        public int passo;
        /**
         * Zero means the default: 4 main tabs (clamped to 2..4) and 2 sub-tabs for nSub (clamped
         * to 1..3).
         */
        public int nAbas;
        public int nSub;
        public int racaNomeW;
        /**
         * Full-mode step label widths. A non-empty array also sets the step count; null or empty
         * uses five built-in widths.
         */
        public int[] passosW;
        /**
         * Compact-mode widths. When null, passosW is used, and when that is also absent, five
         * built-in short widths are used.
         */
        public int[] passosCurtosW;
        /**
         * These arrays only take effect when their length matches exactly: abasW must match nAbas,
         * ladosW 5, olhosW 3, and subW nSub. Otherwise the row is split into equal cells.
         */
        public int[] abasW;
        public int[] ladosW;
        public int[] olhosW;
        public int[] subW;
        public Opcoes() {}
    }

    /**
     * The header emblema is a rectangle, while marca and titulo are two-element {x, y} anchor
     * points to the right of it.
     */
    public static final class Cabecalho {
        public int[] emblema;
        public int[] marca;
        public int[] titulo;
    }

    /**
     * nomeY and subY are text baselines below the centred emblem; escala is the text scale, 2 or
     * 3.
     */
    public static final class Logo {
        public int[] emblema;
        public int nomeY;
        public int escala;
        public int subY;
    }

    /**
     * The complete layout result. barra is the height of the top and bottom strips, topo and base
     * are the first and last usable y values, and conteudo is where content starts below the
     * header.
     */
    public static final class L {
        public int W, H, pad;
        public boolean grande, enorme;
        public int barra, topo, base, conteudo;
        /**
         * Both values place an 8-px-tall line vertically centred inside a strip: rotuloBarraY in
         * the bottom strip and dicaTopoY in the top one.
         */
        public int rotuloBarraY, dicaTopoY;

        public Cabecalho cabecalho;
        public Logo logo;

        public int[] entrar;
        public int entrarEsc;
        public int[] jogar;
        public int jogarEsc;
        public int[] rapida;
        public int[] cartaoNome;

        /**
         * cartoes holds ids "slot0".. up to the slot count, then optionally "novo". acoes always
         * holds "renomear" and "excluir", in that order.
         */
        public List<Item> cartoes = new ArrayList<>();
        public List<Item> acoes = new ArrayList<>();
        public List<Idioma> idiomas = new ArrayList<>();
        public Texto idiomaTitulo;
        public Linha idiomaDica;

        public Criacao criacao;

        public Selo selo;
        public Hud hud;
        public Aviso aviso;
        public Segurar segurar;
        public Esc esc;

        public L() {}
    }

    /**
     * A rectangle tagged with a string id, so callers can find a hit area by name.
     */
    public static final class Item {
        public String id;
        public int[] r;
        Item(String id, int[] r) { this.id = id; this.r = r; }
    }

    public static final class Cod { public int y; public int esc; }

    /**
     * One language card: its rectangle r, the code line position and scale in cod, the name and
     * region baselines, and a 16×16 marca in the card's top-right corner.
     */
    public static final class Idioma {
        public String id;
        public int[] r;
        public Cod cod;
        public int nomeY;
        public int regiaoY;
        public int[] marca;
    }

    /**
     * In every use in this file, x is the horizontal centre (W / 2) rather than a left edge.
     */
    public static final class Texto { public int x, y, esc, h; }
    public static final class Linha { public int x, y, h; }
    public static final class Selo  { public int x, y, escala; }
    /**
     * placa is anchored at the top-left corner by pad. itens is a fixed 182×22 strip centred
     * horizontally, 24 px above the bottom.
     */
    public static final class Hud   { public int[] placa; public int[] itens; }
    public static final class Aviso { public int y, h, wMax; }
    /**
     * Right-aligned anchor on the bottom strip's text line: x is the right edge W - pad.
     */
    public static final class Segurar { public int y, x; }

    /**
     * A centred menu with a title line, five equal item rows, and a placa background that extends
     * 8 px beyond the block on each side.
     */
    public static final class Esc {
        public Linha titulo;
        public List<int[]> itens = new ArrayList<>();
        public int[] placa;
        public Esc() { }
    }

    /**
     * Output of cartoes. lista holds only the visible cards (at most cols * linhas), barra is the
     * scrollbar rectangle or null, ih is the image height, and lh is the label height under each
     * card.
     */
    public static final class Grade {
        public List<int[]> lista = new ArrayList<>();
        public int[] barra;
        public int cols, linhas, ih, lh;
        public Grade() { }
    }

    /**
     * Nine race cards in three columns. emblema is the icon size, and it shrinks when comNome
     * reserves a name line. caminhos are four buttons along the bottom of detalhe.
     */
    public static final class Raca {
        public List<int[]> cartoes;
        public int emblema;
        public boolean comNome;
        public int[] detalhe;
        public List<int[]> caminhos;
        public Raca() { }
    }

    public static final class Classe {
        public List<int[]> lista = new ArrayList<>();
        public int[] detalhe;
        public List<int[]> status = new ArrayList<>();
        public int[] passiva;
        public Classe() { }
    }

    /**
     * Three HSV track rows, a square swatch, and a hex field. topo is the block's top y, which
     * Olhos and Estilo use to stop their content above it.
     */
    public static final class Seletor {
        public int[] h, s, v, amostra, hex;
        public int topo;
        public Seletor() { }
    }

    public static final class Corpo {
        public int[] generoRot;
        public List<int[]> genero;
        public int[] tipoRot;
        public Grade tiposC;
        public List<int[]> tipos;
        public int[] tatRot;
        public Grade tatsC;
        public List<int[]> tats;
        public int[] peitoRot;
        public int[] peito;
        public int[] forma;
        public int[] formaAnt, formaProx;
        public Corpo() { }
    }

    public static final class Rosto {
        public List<int[]> cartoes;
        public Grade cartoesC;
        public List<int[]> partes;
        public int[] rot;
        public Rosto() { }
    }

    public static final class Olhos {
        public int[] igualar;
        public int[] tipoRot;
        public Grade cartoesC;
        public List<int[]> cartoes;
        public int[] olhoE;
        public int[] olhoD;
        public Olhos() { }
    }

    public static final class Cores {
        public int[] peleRot;
        public List<int[]> pele;
        public int[] tonsRot;
        public List<int[]> tons;
        public int[] auraRot;
        public int[] aura;
        public Cores() { }
    }

    public static final class Estilo {
        public List<int[]> formas;
        public int[] prontosRot;
        public Grade prontosC;
        public List<int[]> prontos;
        public int cols, linhas;
        public int[] barra;
        public int[] corRot;
        public List<int[]> amostras;
        public Estilo() { }
    }

    /**
     * A 4×4 grid of 16 cells with six label/track sliders beside it, colour buttons, three key
     * buttons, and six code boxes.
     */
    public static final class Fios {
        public List<int[]> formas;
        public List<int[]> lados;
        public List<int[]> grade = new ArrayList<>();
        public List<Slider> sliders = new ArrayList<>();
        public int[] cor;
        public int[] corPadrao;
        public List<int[]> chaves;
        public List<int[]> codigo = new ArrayList<>();
        public int[] codigoRot;
        public Fios() { }
    }

    public static final class Slider {
        public int[] rot, trilho;
        Slider(int[] rot, int[] trilho) { this.rot = rot; this.trilho = trilho; }
    }

    public static final class Conf {
        public int[] resumo;
        public int[] nomeRot, nome, nota;
        public Conf() { }
    }

    /**
     * Geometry of the creation panel. Raca, Classe and Conf start at the top of area. Corpo,
     * Rosto, Olhos, Cores, Estilo and Fios all start at the top of sub, below the tab row, so
     * their rectangles overlap one another. passosModo is "cheio" or "curto".
     */
    public static final class Criacao {
        public int[] painel, area;
        public int[] aleatorio, desfazer, refazer;
        public int[] voltar, voltarC;
        public int[] proximo;
        public int[] confirmar;
        public int[] dica;
        public int[] sub;
        public List<int[]> passos = new ArrayList<>();
        public String passosModo;
        public int badge, g, rot, bh, sh;
        public List<int[]> abas, abas2;
        public Raca raca;
        public Classe classe;
        public Seletor seletor;
        public Corpo corpo;
        public Rosto rosto;
        public Olhos olhos;
        public Cores cores;
        public Estilo estilo;
        public Fios fios;
        public Conf conf;
        public Criacao() { }
    }

    /**
     * The lower bound wins when a > b: clamp(5, 10, 3) returns 10.
     */
    static int clamp(int v, int a, int b) { return Math.max(a, Math.min(b, v)); }
    /**
     * fl floors toward negative infinity, unlike an int cast, so a centred x left of 0 rounds
     * down. rd uses Math.round, so rd(2.5) = 3 and rd(-2.5) = -2.
     */
    static int fl(double v) { return (int) Math.floor(v); }
    static int rd(double v) { return (int) Math.round(v); }

    /**
     * Every rectangle in this class uses this {x, y, w, h} order.
     */
    static int[] r(int x, int y, int w, int h) { return new int[]{x, y, w, h}; }


    public static L calcular(int W, int H, Opcoes opt) {
        // A null argument behaves like all widths being 0 with slots defaulting to 3.
        if (opt == null) opt = new Opcoes();
        L t = new L();

        // For example, 9 slots are reduced to 5 and -1 is raised to 0.
        int slots = clamp(opt.slots == null ? 3 : opt.slots, 0, MAX_SLOTS);
        int pad = W >= 560 ? 16 : 10;
        boolean grande = H >= 300;
        boolean enorme = H >= 500;
        // With H = 400, barra = rd(18) = 18, so topo = 26 and base = 374. With H = 200, rd(9) = 9,
        // which the minimum raises to 10.
        int barra = Math.max(10, rd(H * 0.045));
        int topo = barra + (grande ? 8 : 5);
        int base = H - barra - (grande ? 8 : 5);

        t.W = W; t.H = H; t.pad = pad; t.grande = grande; t.enorme = enorme;
        t.barra = barra; t.topo = topo; t.base = base;
        // Centres an 8-px line in the bottom strip. With barra 18 the offset is floorDiv(10, 2) =
        // 5, giving 400 - 18 + 5 = 387.
        t.rotuloBarraY = H - barra + Math.floorDiv(barra - 8, 2);
        t.dicaTopoY = Math.floorDiv(barra - 8, 2);

        int cabH = grande ? 28 : 22;
        int cabW = Math.floorDiv(cabH * 787, 1000);
        int cabFimX;
        {
            Cabecalho c = new Cabecalho();
            c.emblema = r(pad, topo, cabW, cabH);
            // The marca and titulo anchors sit 5 px right of the emblem: marca 1 px below its top,
            // titulo 10 px above its bottom.
            c.marca = new int[]{pad + cabW + 5, topo + 1};
            c.titulo = new int[]{pad + cabW + 5, topo + cabH - 10};
            int titW = Math.max(0, opt.cabTituloW);
            // The end x of the header text. criacao starts the step badges after it, and a
            // negative title width counts as 0.
            cabFimX = c.marca[0] + titW;
            t.cabecalho = c;
        }
        int conteudo = topo + cabH + (grande ? 10 : 6);
        t.conteudo = conteudo;

        {
            // With H = 400, logoH = rd(104) = 104, logoW = floorDiv(81848, 1000) = 81, and logoY =
            // 18 + rd(32) = 50.
            int logoH = clamp(rd(H * 0.26), 56, 150);
            int logoW = Math.floorDiv(logoH * 787, 1000);
            int logoY = barra + rd(H * 0.08);
            Logo l = new Logo();
            l.emblema = r(fl(W / 2.0 - logoW / 2.0), logoY, logoW, logoH);
            l.nomeY = logoY + logoH + (grande ? 8 : 5);
            l.escala = H >= 330 ? 3 : 2;
            // Allows 9 px of line height per text scale unit below the name baseline.
            l.subY = l.nomeY + 9 * l.escala + (grande ? 6 : 4);
            t.logo = l;
        }

        // Button height shared by entrar and jogar. It is also passed to criacao to keep the hint
        // line above the bottom buttons.
        int eh = grande ? 36 : 28;
        {
            int ew0 = clamp(rd(W * 0.25), 124, 220);
            int ewMax = clamp(rd(W * 0.36), 150, 300);
            int rw = Math.max(0, opt.rotuloEntrarW);
            int entrarEsc = grande ? 2 : 1;
            // The needed width is eh + 2 + label width × scale + 8 padding. Example: grande, rw
            // 60, W 400 gives 36 + 2 + 120 + 8 = 166, which exceeds ewMax = clamp(144, 150, 300) =
            // 150, so the scale drops to 1.
            if (eh + 2 + rw * entrarEsc + 8 > ewMax) entrarEsc = 1;
            // Takes the larger of the label and sub-text requirements, then fits it into [ew0,
            // ewMax]. ew0 never exceeds ewMax, because both the ratios and the bounds of ew0 are
            // smaller.
            int ew = clamp(Math.max(eh + 2 + rw * entrarEsc + 8, eh + 2 + Math.max(0, opt.subEntrarW) + 6), ew0, ewMax);
            // Anchored to the bottom-right corner of the usable area, so its bottom edge is base.
            t.entrar = r(W - pad - ew, base - eh, ew, eh);
            t.entrarEsc = entrarEsc;
        }

        {
            int ew0 = clamp(rd(W * 0.25), 124, 220);
            int rjw = Math.max(0, opt.rotuloJogarW);
            int jwMax = clamp(rd(W * 0.5), 200, 340);
            int jogarEsc = grande ? 2 : 1;
            if (eh + 2 + rjw * jogarEsc + 8 > jwMax) jogarEsc = 1;
            int jw = clamp(Math.max(eh + 2 + rjw * jogarEsc + 8, eh + 2 + Math.max(0, opt.subJogarW) + 6), ew0, jwMax);
            // Same sizing rule as entrar, with a wider maximum. The button is centred horizontally
            // at 68% of the height.
            t.jogar = r(fl(W / 2.0 - jw / 2.0), rd(H * 0.68), jw, eh);
            t.jogarEsc = jogarEsc;
        }

        int cw;
        {
            // Width of the save cards, also shared by the two action buttons below them.
            cw = clamp(rd(W * 0.27), 128, 220);
            int ch = enorme ? 46 : grande ? 38 : 26;
            int cg = grande ? 4 : 3;
            // one extra "novo" card while there is a free slot
            int nCartoes = Math.min(MAX_SLOTS, slots + (slots < MAX_SLOTS ? 1 : 0));
            for (int i = 0; i < nCartoes; i++)
                t.cartoes.add(new Item(i < slots ? ("slot" + i) : "novo",
                        r(pad, conteudo + i * (ch + cg), cw, ch)));

            int ah = grande ? 18 : 14;
            // The second button takes the remainder, so an odd width is absorbed. With cw 129 and
            // cg 4, aw = 62 and the second button is 63.
            int aw = Math.floorDiv(cw - cg, 2);
            int yAcoes = conteudo + nCartoes * (ch + cg) + (grande ? 2 : 1);
            t.acoes.add(new Item("renomear", r(pad, yAcoes, aw, ah)));
            t.acoes.add(new Item("excluir", r(pad + aw + cg, yAcoes, cw - aw - cg, ah)));
            t.rapida = r(pad, base - ah, clamp(rd(W * 0.22), 112, 170), ah);
        }

        {
            int ig = grande ? 8 : 5;
            // Four cards and three gaps must fit inside the padding, with a cap of 170. With W
            // 640, pad 16 and ig 8, icw = floorDiv(584, 4) = 146 and ich = clamp(131, 70, 130) =
            // 130.
            int icw = Math.min(170, Math.floorDiv(W - 2 * pad - 3 * ig, 4));
            int ich = clamp(rd(icw * 0.9), 70, 130);
            int tituloH = 18, g1 = grande ? 5 : 4, g2 = grande ? 10 : 7;
            // Title, gap, a 9-px hint line, gap, then the cards. The block is centred between
            // conteudo and base.
            int blocoH = tituloH + g1 + 9 + g2 + ich;
            int by = fl((conteudo + base) / 2.0 - blocoH / 2.0);
            Texto it = new Texto();
            it.x = Math.floorDiv(W, 2); it.y = by; it.esc = 2; it.h = tituloH;
            t.idiomaTitulo = it;
            Linha d = new Linha();
            d.x = Math.floorDiv(W, 2); d.y = by + tituloH + g1; d.h = 9;
            t.idiomaDica = d;
            int iy = d.y + 9 + g2;
            int ix0 = fl(W / 2.0 - (4 * icw + 3 * ig) / 2.0);
            // Cards 110 px or taller use a scale-3 code line; smaller cards use scale 2.
            int codEsc = ich >= 110 ? 3 : 2;
            for (int i = 0; i < IDIOMAS.length; i++) {
                int x = ix0 + i * (icw + ig);
                int codY = iy + rd(ich * 0.18);
                int nomeY = codY + 9 * codEsc + 6;
                Idioma idi = new Idioma();
                idi.id = IDIOMAS[i];
                idi.r = r(x, iy, icw, ich);
                idi.cod = new Cod(); idi.cod.y = codY; idi.cod.esc = codEsc;
                idi.nomeY = nomeY;
                idi.regiaoY = nomeY + 11;
                // A 16×16 mark inset 2 px from the right edge and 3 px from the top.
                idi.marca = r(x + icw - 18, iy + 3, 16, 16);
                t.idiomas.add(idi);
            }
        }

        // Must run after the entrar block and the header block, because criacao reuses t.entrar
        // and cabFimX.
        t.criacao = criacao(W, H, pad, grande, enorme, conteudo, base, t.entrar, eh, topo, cabH, cabFimX, opt);

        {
            int ncw = clamp(rd(W * 0.46), 200, 400);
            int nch = grande ? 34 : 26;
            t.cartaoNome = r(fl(W / 2.0 - ncw / 2.0), rd(H * 0.7), ncw, nch);
            Selo s = new Selo();
            s.x = Math.floorDiv(W, 2); s.y = barra + rd(H * 0.16); s.escala = H >= 330 ? 3 : 2;
            t.selo = s;
        }

        {
            int hw = clamp(rd(W * 0.3), 140, 240);
            int hh = grande ? 40 : 32;
            Hud h = new Hud();
            h.placa = r(pad, pad, hw, hh);
            // A fixed 182-px width centred with 91 px on each side of W / 2.
            h.itens = r(Math.floorDiv(W, 2) - 91, H - 24, 182, 22);
            t.hud = h;
        }

        {
            Aviso a = new Aviso();
            a.y = base - (grande ? 50 : 40);
            a.h = grande ? 18 : 14;
            a.wMax = clamp(rd(W * 0.6), 220, 420);
            t.aviso = a;
            Segurar sg = new Segurar();
            sg.y = t.rotuloBarraY;
            sg.x = W - pad;
            t.segurar = sg;
        }

        {
            int escW = clamp(rd(W * 0.4), 232, 300);
            int itH = grande ? 20 : 16;
            int itG = grande ? 4 : 3;
            // Title 18 px, a gap, then five rows and four gaps. When grande: 18 + 10 + 5×20 + 4×4
            // = 144.
            int escBloco = 18 + (grande ? 10 : 6) + 5 * itH + 4 * itG;
            int escY = fl(H / 2.0 - escBloco / 2.0);
            int escX = fl(W / 2.0 - escW / 2.0);
            Esc e = new Esc();
            e.titulo = new Linha();
            e.titulo.x = Math.floorDiv(W, 2); e.titulo.y = escY; e.titulo.h = 18;
            e.placa = r(escX - 8, escY - 8, escW + 16, escBloco + 16);
            // The count of five must match the 5 * itH term in escBloco, or the placa no longer
            // encloses the rows.
            for (int i = 0; i < 5; i++)
                e.itens.add(r(escX, escY + 18 + (grande ? 10 : 6) + i * (itH + itG), escW, itH));
            t.esc = e;
        }
        return t;
    }

    /**
     * Splits w into n cells of equal width, and the last cell takes the rounding remainder so the
     * row ends exactly at x + w. Example: w 100, n 3, gap 4 gives cw = 30 at offsets 0, 34, 68,
     * with the last cell 32 wide. n must be at least 1, since floorDiv by 0 throws
     * ArithmeticException.
     */
    static List<int[]> linha(int x, int y, int w, int h, int n, int gap) {
        int cw = Math.floorDiv(w - (n - 1) * gap, n);
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++)
            out.add(r(x + i * (cw + gap), y, i == n - 1 ? (w - (n - 1) * (cw + gap)) : cw, h));
        return out;
    }

    /**
     * Lays out n equal cells in rows, filling left to right. Unlike linha, no cell absorbs the
     * remainder: with w 100, cols 3 and gap 4, each cell is 30 and the row ends at x + 98.
     */
    static List<int[]> grade(int x, int y, int w, int n, int cols, int h, int gap) {
        int cw = Math.floorDiv(w - (cols - 1) * gap, cols);
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++)
            out.add(r(x + (i % cols) * (cw + gap), y + Math.floorDiv(i, cols) * (h + gap), cw, h));
        return out;
    }

    /**
     * Height of ceil(n / cols) rows without the trailing gap. Example: 9 cards, 3 columns, h 30,
     * gap 4 gives 3 × 34 - 4 = 98.
     */
    static int alturaGrade(int n, int cols, int h, int gap) {
        return (int) Math.ceil((double) n / cols) * (h + gap) - gap;
    }

    /**
     * Gives each cell its natural width plus an equal share of the spare space. The first sobra %
     * n cells get one extra pixel, and the last cell ends exactly at x + w. If the natural widths
     * do not fit, it falls back to equal cells. Example: {20, 30, 40}, gap 4, w 110 gives soma 98
     * and sobra 12, so the widths are 24, 34 and 44.
     */
    static List<int[]> linhaProp(int x, int y, int w, int h, int[] larg, int gap) {
        int n = larg.length;
        int soma = (n - 1) * gap;
        for (int v : larg) soma += v;
        if (soma > w) return linha(x, y, w, h, n, gap);
        int sobra = w - soma;
        int xx = x;
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int ww = i == n - 1 ? (x + w - xx) : (larg[i] + Math.floorDiv(sobra, n) + (i < sobra % n ? 1 : 0));
            out.add(r(xx, y, ww, h));
            xx += ww + gap;
        }
        return out;
    }

    /**
     * Returns null unless exactly n widths are given. Callers read null as "use equal cells".
     * Otherwise each width gets f pixels of padding.
     */
    static int[] lw0(int[] a, int n, int f) {
        if (a == null || a.length != n) return null;
        int[] o = new int[n];
        for (int i = 0; i < n; i++) o[i] = a[i] + f;
        return o;
    }

    /**
     * Columns come from the minimum card width: floor((w+g)/(cMin+g)), clamped to 2..maxCols. Each
     * card is an image cw×prop tall (at least 10) plus an lh label. Example: w 200, g 4, cMin 40,
     * prop 0.9, rot 9, h 120, n 15 gives 4 columns, cw 47 and ch 53, so 2 rows. Since 4 rows are
     * needed, widths are recomputed with a scrollbar: cw 45, ih 41, 8 cards, and a 4×108 bar.
     */
    static Grade cartoes(int x, int y, int w, int h, int n, int cMin,
                                   double prop, int maxCols, int g, int rot) {
        int lh = rot + 2;
        // The bar is 4 px wide, and barraW adds 2 px of spacing before it.
        int bw = 4;
        int cols = clamp(fl((double) (w + g) / (cMin + g)), 2, maxCols);
        int barraW = 0;
        int cw = Math.floorDiv(w - barraW - (cols - 1) * g, cols);
        int ih = Math.max(10, rd(cw * prop));
        int ch = ih + lh;
        int linhas = Math.max(1, fl((double) (h + g) / (ch + g)));

        // recompute with room for a scrollbar when not everything fits
        boolean precisaBarra = (int) Math.ceil((double) n / cols) > linhas;
        if (precisaBarra) {
            barraW = bw + 2;
            cw = Math.floorDiv(w - barraW - (cols - 1) * g, cols);
            ih = Math.max(10, rd(cw * prop));
            ch = ih + lh;
            linhas = Math.max(1, fl((double) (h + g) / (ch + g)));
        }
        // A single card taller than the area is cut to h. ih stays at least 10 even when that
        // exceeds h - lh.
        if (ch > h) { ch = h; ih = Math.max(10, h - lh); }

        Grade gr = new Grade();
        // Cards beyond the visible rows get no rectangle.
        for (int i = 0; i < Math.min(n, cols * linhas); i++)
            gr.lista.add(r(x + (i % cols) * (cw + g), y + Math.floorDiv(i, cols) * (ch + g), cw, ch));
        gr.cols = cols; gr.linhas = linhas; gr.ih = ih; gr.lh = lh;
        gr.barra = barraW != 0 ? r(x + w - bw, y, bw, linhas * (ch + g) - g) : null;
        return gr;
    }

    static Criacao criacao(int W, int H, int pad, boolean grande, boolean enorme, int conteudo, int base,
                                   int[] entrar, int eh, int topo, int cabH, int cabFimX, Opcoes opt) {
        Criacao cri = new Criacao();

        // The panel sits under the header at the left padding and spans conteudo to base, so its
        // height depends only on H.
        int pw = clamp(rd(W * 0.44), 200, 400);
        int ph = base - conteudo;
        int px = pad;
        int py = conteudo;
        cri.painel = r(px, py, pw, ph);

        int inn = grande ? 6 : 5;
        int g = grande ? 4 : 3;
        int rot = 9;
        int bh = enorme ? 18 : grande ? 16 : 13;
        int sh = enorme ? 12 : grande ? 10 : 8;
        int ch = enorme ? 30 : grande ? 22 : 16;

        int ix = px + inn, iw = pw - 2 * inn;
        cri.g = g; cri.rot = rot; cri.bh = bh; cri.sh = sh;

        int passosH = grande ? 18 : 14;
        int badge = passosH - 4;
        // Step badges are centred vertically on the header emblem and right-aligned in the space
        // after the header title.
        int passosY = topo + Math.floorDiv(cabH - passosH, 2);
        int x0 = cabFimX + (grande ? 12 : 8);
        int passW = W - pad - x0;
        int nP = opt.passosW != null && opt.passosW.length > 0 ? opt.passosW.length : 5;
        // ativo marks which steps get the completed-step widening in conta.
        int ativo = clamp(opt.passo, 0, nP - 1);
        int[] cheios = conta(opt.passosW != null && opt.passosW.length > 0 ? opt.passosW : new int[]{24, 34, 52, 38, 52}, badge, ativo);
        int[] curtos = conta(opt.passosCurtosW != null ? opt.passosCurtosW
                        : (opt.passosW != null && opt.passosW.length > 0 ? opt.passosW : new int[]{24, 34, 40, 38, 24}), badge, ativo);
        // Full labels are used when they fit the free space; otherwise the compact widths are
        // used.
        String modo = soma(cheios, nP, g) <= passW ? "cheio" : "curto";
        int[] base0 = modo.equals("cheio") ? cheios : curtos;
        int sobra = Math.max(0, passW - soma(base0, nP, g));
        // Spare space widens every step equally, capped at 18 or 8 px. Example: passW 300, 5
        // steps, g 4, sum 280 gives sobra 20 and extra 4, so the row is exactly 300 wide.
        int extra = Math.min(Math.floorDiv(sobra, nP), grande ? 18 : 8);
        int xx = W - pad - (soma(base0, nP, g) + extra * nP);
        for (int i = 0; i < nP; i++) {
            int w = base0[i] + extra;
            cri.passos.add(r(xx, passosY, w, passosH));
            xx += w + g;
        }
        cri.passosModo = modo;
        cri.badge = badge;

        // The bottom row inside the panel holds three equal buttons. area fills from the inner top
        // down to one gap above it.
        int rodY = py + ph - inn - bh;
        List<int[]> rod = linha(ix, rodY, iw, bh, 3, g);
        cri.aleatorio = rod.get(0);
        cri.desfazer = rod.get(1);
        cri.refazer = rod.get(2);

        int ay = py + inn;
        int ah = rodY - g - ay;
        cri.area = r(ix, ay, iw, ah);

        int nh = grande ? 20 : 15;
        int nw = clamp(rd(W * 0.2), 104, 170);
        int vw = clamp(rd(W * 0.13), 70, 110);
        // proximo is bottom-right and voltar sits left of it. voltarC sits left of entrar instead,
        // for the step where confirmar is shown.
        cri.proximo = r(W - pad - nw, base - nh, nw, nh);
        cri.voltar = r(cri.proximo[0] - g - vw, base - nh, vw, nh);
        cri.voltarC = r(entrar[0] - g - vw, base - nh, vw, nh);
        // The same array object as L.entrar, so changing one rectangle changes the other.
        cri.confirmar = entrar;
        // The hint line sits 4 px above the taller of the two bottom button heights, right of the
        // panel.
        int dicaY = base - Math.max(nh, eh) - 4 - rot;
        int palcoX = px + pw + g;
        cri.dica = r(palcoX, dicaY, W - pad - palcoX, rot);

        Raca r = new Raca();
        int rch = enorme ? 50 : grande ? 38 : 30;
        r.cartoes = grade(ix, ay, iw, 9, 3, rch, g);
        int rcw = r.cartoes.get(0)[2];
        // Names are shown when the card width minus 4 covers the measured name width. The default
        // width of 0 always allows names.
        r.comNome = rcw - 4 >= opt.racaNomeW;
        r.emblema = r.comNome ? rch - rot - 6 : rch - 6;
        int dY = ay + alturaGrade(9, 3, rch, g) + g + 1;
        r.detalhe = r(ix, dY, iw, ay + ah - dY);
        int cmH = enorme ? 34 : grande ? 26 : 20;
        // Four buttons inset 3 px inside the bottom of the detail box, under the 3×3 race grid.
        r.caminhos = linha(ix + 3, r.detalhe[1] + r.detalhe[3] - 3 - cmH, iw - 6, cmH, 4, g);
        cri.raca = r;

        Classe c = new Classe();
        // Seven rows, each half the inner width clamped to 100..150, with the class detail to
        // their right.
        int lw = clamp(rd(iw * 0.5), 100, 150);
        int rh = enorme ? 22 : grande ? 17 : 13;
        for (int i = 0; i < 7; i++) c.lista.add(r(ix, ay + i * (rh + 2), lw, rh));
        c.detalhe = r(ix + lw + g, ay, iw - lw - g, ah);
        int sr = grande ? 11 : 9;
        for (int i = 0; i < 6; i++)
            c.status.add(r(c.detalhe[0] + 4, c.detalhe[1] + 4 + rot + 3 + i * sr, c.detalhe[2] - 8, sr - 2));
        // The passive box starts under the sixth status row and fills to 4 px above the detail
        // bottom.
        int pY = c.status.get(5)[1] + sr + 4;
        c.passiva = r(c.detalhe[0] + 4, pY, c.detalhe[2] - 8, c.detalhe[1] + c.detalhe[3] - 4 - pY);
        cri.classe = c;

        int nAbas = clamp(opt.nAbas != 0 ? opt.nAbas : 4, 2, 4);
        // Each measured tab label gets 8 px of padding. If the length does not match nAbas, the
        // tabs are equal.
        int[] aW = lw0(opt.abasW, nAbas, 8);
        cri.abas = aW != null ? linhaProp(ix, ay, iw, bh, aW, g) : linha(ix, ay, iw, bh, nAbas, g);
        int nSub = clamp(opt.nSub != 0 ? opt.nSub : 2, 1, 3);
        int[] sW = lw0(opt.subW, nSub, 8);
        cri.abas2 = sW != null ? linhaProp(ix, ay, iw, bh, sW, g) : linha(ix, ay, iw, bh, nSub, g);
        // sub is the space under the tab row, shared by the six sections that follow.
        int sx = ix, sy = ay + bh + g, sw = iw, shh = ah - bh - g;
        cri.sub = r(sx, sy, sw, shh);

        // Three track rows plus the swatch row, pinned to the bottom of sub. When grande: 3 × 14 +
        // 16 = 58.
        int selH = 3 * (sh + g) + bh;
        int s0 = sy + shh - selH;
        int hexW = clamp(rd(sw * 0.36), 52, 96);
        Seletor se = new Seletor();
        se.h = r(sx, s0, sw, sh);
        se.s = r(sx, s0 + (sh + g), sw, sh);
        se.v = r(sx, s0 + 2 * (sh + g), sw, sh);
        se.amostra = r(sx, s0 + 3 * (sh + g), bh, bh);
        se.hex = r(sx + bh + g, s0 + 3 * (sh + g), hexW, bh);
        se.topo = s0;
        cri.seletor = se;

        int cRosto = enorme ? 62 : grande ? 48 : 40;
        int cCab = enorme ? 52 : grande ? 40 : 34;
        int y = sy;
        Corpo co = new Corpo();
        co.generoRot = r(sx, y, sw, rot); y += rot + 2;
        co.genero = linha(sx, y, sw, ch, 2, g); y += ch + g + 1;
        {
            // Reserves the bottom for the peito label and track and the forma row. What remains,
            // after two labels, is split into two equal card blocks.
            int fimCorpo = sy + shh - (rot + 2 + sh) - g - 1 - (bh + g + 1);
            int hC = Math.floorDiv(fimCorpo - y - 2 * (rot + 2) - g - 1, 2);
            co.tipoRot = r(sx, y, sw, rot); y += rot + 2;
            // A cMin of 1 makes the column count depend only on maxCols, so all four cards share
            // one row. prop 1.3 makes each card taller than wide.
            co.tiposC = cartoes(sx, y, sw, hC, 4, 1, 1.3, 4, g, rot);
            co.tipos = co.tiposC.lista;
            y += hC + g + 1;
            co.tatRot = r(sx, y, sw, rot); y += rot + 2;
            co.tatsC = cartoes(sx, y, sw, hC, 6, 1, 1.3, 6, g, rot);
            co.tats = co.tatsC.lista;
            y += hC + g + 1;
        }
        co.peitoRot = r(sx, y, sw, rot); y += rot + 2;
        co.peito = r(sx, y, sw, sh); y += sh + g + 1;
        co.forma = r(sx, y, sw, bh);
        // Arrow buttons bh + 4 wide at both ends of the forma row, overlapping it.
        co.formaAnt = r(sx, y, bh + 4, bh);
        co.formaProx = r(sx + sw - (bh + 4), y, bh + 4, bh);
        cri.corpo = co;

        y = sy;
        Rosto ros = new Rosto();
        ros.partes = linha(sx, y, sw, bh, 2, g); y += bh + g + 1;
        ros.rot = r(sx, y, sw, rot); y += rot + 2;
        ros.cartoesC = cartoes(sx, y, sw, sy + shh - y, 15, cRosto, 0.9, 6, g, rot);
        ros.cartoes = ros.cartoesC.lista;
        cri.rosto = ros;

        y = sy;
        Olhos o = new Olhos();
        o.tipoRot = r(sx, y, sw, rot); y += rot + 2;
        // The eye buttons sit one gap above the colour selector. The eye cards fill the space
        // between the label and that row.
        int yCor = se.topo - g - bh;
        o.cartoesC = cartoes(sx, y, sw, yCor - g - y, 19, cRosto, 0.9, 6, g, rot);
        o.cartoes = o.cartoesC.lista;
        // The left and right buttons get bh + 6 extra pixels and the middle one 8. The widths
        // apply only when exactly three are given.
        int[] oW = opt.olhosW != null && opt.olhosW.length == 3
                        ? new int[]{opt.olhosW[0] + bh + 6, opt.olhosW[1] + 8,
                                        opt.olhosW[2] + bh + 6}
                        : null;
        List<int[]> lo = oW != null ? linhaProp(sx, yCor, sw, bh, oW, g) : linha(sx, yCor, sw, bh, 3, g);
        o.olhoE = lo.get(0);
        o.igualar = lo.get(1);
        o.olhoD = lo.get(2);
        cri.olhos = o;

        y = sy;
        Cores cor = new Cores();
        cor.peleRot = r(sx, y, sw, rot); y += rot + 2;
        cor.pele = linha(sx, y, sw, bh, 4, g); y += bh + g + 1;
        cor.tonsRot = r(sx, y, sw, rot); y += rot + 2;
        cor.tons = linha(sx, y, sw, bh, 5, g); y += bh + g + 1;
        cor.auraRot = r(sx, y, sw, rot); y += rot + 2;
        // The aura swatch is as wide as one cell of a four-cell row.
        cor.aura = r(sx, y, Math.floorDiv(sw - 3 * g, 4), bh);
        cri.cores = cor;

        y = sy;
        Estilo es = new Estilo();
        es.formas = linha(sx, y, sw, bh, 4, g); y += bh + g + 1;
        es.prontosRot = r(sx, y, sw, rot); y += rot + 2;
        // The swatch row and its label sit above the selector, and the preset cards fill the rest.
        int amY = s0 - g - bh;
        int corRotY = amY - 2 - rot;
        int fimP = corRotY - g;
        es.prontosC = cartoes(sx, y, sw, fimP - y, 27, cCab, 0.9, 6, g, rot);
        es.prontos = es.prontosC.lista;
        es.cols = es.prontosC.cols;
        es.linhas = es.prontosC.linhas;
        // Without a scrollbar a 1×1 rectangle at the top-right is used instead, so es.barra is
        // never null.
        es.barra = es.prontosC.barra != null ? es.prontosC.barra
                        : r(sx + sw - 1, y, 1, 1);
        es.corRot = r(sx, corRotY, sw, rot);
        es.amostras = linha(sx, amY, sw, bh, 8, g);
        cri.estilo = es;

        y = sy;
        Fios f = new Fios();
        f.formas = linha(sx, y, sw, bh, 4, g); y += bh + g;
        // Five side buttons with a fixed 2-px gap. ladosW widths count only when exactly five are
        // given.
        int[] lW = lw0(opt.ladosW, 5, 4);
        f.lados = lW != null ? linhaProp(sx, y, sw, bh, lW, 2) : linha(sx, y, sw, bh, 5, 2);
        y += bh + g + 1;
        int cs = enorme ? 18 : grande ? 14 : 11;
        // The grid width is four cells plus three 2-px gaps.
        int gw = 4 * cs + 6;
        for (int i = 0; i < 16; i++)
            f.grade.add(r(sx + (i % 4) * (cs + 2), y + Math.floorDiv(i, 4) * (cs + 2), cs, cs));
        int sx2 = sx + gw + g + 2;
        int sw2 = sx + sw - sx2;
        int slr = grande ? 13 : 9;
        int rotW = clamp(fl(sw2 * 0.53), 48, 130);
        for (int i = 0; i < 6; i++) {
            int yy = y + i * (slr + 1);
            // Each track is sh tall and centred vertically on its label row, to the right of a
            // label taking 53% of the width.
            f.sliders.add(new Slider(r(sx2, yy, rotW, slr), r(sx2 + rotW + g, yy + Math.floorDiv(slr - sh, 2), sw2 - rotW - g, sh)));
        }
        // Moves down by the taller of the grid and the six slider rows. When grande: max(62, 83) =
        // 83.
        y += Math.max(4 * cs + 6, 6 * (slr + 1) - 1) + g + 1;
        int metade = Math.floorDiv(sw - g, 2);
        f.cor = r(sx, y, metade, bh);
        f.corPadrao = r(sx + metade + g, y, sw - metade - g, bh);
        y += bh + g;
        f.chaves = linha(sx, y, sw, bh, 2, g); y += bh + g;
        // A third full-width key button under the two half-width ones.
        f.chaves.add(r(sx, y, sw, bh)); y += bh + g;
        int ic = bh + 3;
        for (int i = 0; i < 6; i++)
            f.codigo.add(r(sx + sw - (6 - i) * ic - (5 - i) * 2, y, ic, bh));
        // The label fills from sx to 4 px before the first code box and is centred on its height.
        f.codigoRot = r(sx, y + Math.floorDiv(bh - rot, 2), f.codigo.get(0)[0] - 4 - sx, rot);
        cri.fios = f;

        // The name label, field and note fill the bottom of area, and resumo takes everything
        // above it.
        int nomeBloco = rot + 2 + bh + 2 + rot;
        int nY = ay + ah - nomeBloco;
        Conf c2 = new Conf();
        c2.resumo = r(ix, ay, iw, nY - g - ay);
        c2.nomeRot = r(ix, nY, iw, rot);
        c2.nome = r(ix, nY + rot + 2, iw, bh);
        c2.nota = r(ix, nY + rot + 2 + bh + 2, iw, rot);
        cri.conf = c2;

        return cri;
    }

    /**
     * Badge width is 2 + badge + 4 + text + 5, plus 9 for each step before the active one.
     * Example: badge 14, text 24, completed gives 58.
     */
    private static int[] conta(int[] ws, int badge, int ativo) {
        int[] out = new int[ws.length];
        for (int i = 0; i < ws.length; i++)
            out[i] = 2 + badge + 4 + ws[i] + (i < ativo ? 9 : 0) + 5;
        return out;
    }

    /**
     * Adds every width plus nP - 1 gaps. The result equals the row width when a has nP entries.
     */
    private static int soma(int[] a, int nP, int g) {
        int s = (nP - 1) * g;
        for (int v : a) s += v;
        return s;
    }

    /**
     * Half-open test: the right and bottom edges are outside, so x = 30 misses {10, 10, 20, 20}. A
     * null rectangle never matches.
     */
    public static boolean dentro(int[] r, double x, double y) {
        return r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

}
