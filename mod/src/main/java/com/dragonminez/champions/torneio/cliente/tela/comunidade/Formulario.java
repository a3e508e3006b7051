/*
 * Lays out a form for a given width: the caller adds rows through linha, secao, nota and espaco,
 * and fills each row through the chained Linha methods. calcular then walks the rows in insertion
 * order and works out a shared label column. It wraps labels and flows each row's items left to
 * right, starting a new line when they overflow. The result is a Resultado holding positioned Peca
 * objects and the total height. Rows accumulate in the form, and sizes depend on the text
 * measurement in TorneiosLayout.Medida and on the compacto flag.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout declarativo de formularios: linhas com rotulo e controles, resolvidas em
 * pecas posicionadas para uma largura dada.
 */
public final class Formulario {
    /**
     * Piece types, stored in Peca.tipo and switched on in calcular; a line break inside a row uses
     * -1 instead, and it never becomes a piece.
     */
    public static final int ROTULO = 0;
    public static final int SECAO = 1;
    public static final int TEXTO = 2;
    public static final int SEGMENTO = 3;
    public static final int BOTAO = 4;
    public static final int MENOS = 5;
    public static final int VALOR = 6;
    public static final int MAIS = 7;
    public static final int CAMPO = 8;
    public static final int INTERRUPTOR = 9;
    public static final int CARTAO = 10;
    public static final int TRILHO = 11;
    public static final int CHIP = 12;
    /** Marcas das pecas. */
    public static final int SEL = 1;
    /**
     * The flags are distinct powers of two so they combine with OR and are tested with tem; for
     * example SEL | PRINCIPAL is 5, and tem(PRINCIPAL) is then true.
     */
    public static final int DESLIGADO = 2;
    public static final int PRINCIPAL = 4;
    public static final int PERIGO = 8;
    public static final int ERRO = 16;
    public static final int AVISO = 32;
    public static final int OK = 64;
    public static final int APAGADO = 128;
    public static final int TRAVADO = 256;
    public static final int OURO = 512;
    /** Chip com X: so esse chip e clicavel. */
    public static final int REMOVIVEL = 1024;

    /** Recuo do texto com marca de estado e largura extra do X de um chip removivel. */
    public static final int RECUO = 9;
    /**
     * larguraChip adds this to a chip's width when it has REMOVIVEL.
     */
    public static final int CHIP_X = 7;
    public static final int ALTURA_TEXTO = 8;
    public static final int ACENTO = 3;

    /**
     * One positioned piece produced by calcular; id, type, text and flags are fixed, while
     * position and size stay public and mutable.
     */
    public static final class Peca {
        public final String id;
        public final int tipo;
        public int x, y, w, h;
        public final String texto;
        public final int marcas;
        /** Segunda e terceira linhas do cartao. */
        public String texto2 = "";
        public String texto3 = "";
        /** Fracao do trilho (TRILHO) ou indice da linha do texto (TEXTO). */
        public float valor;
        /** Tipo do chip. */
        public byte chip;
        /** Distancia entre linhas do cartao. */
        public int passo;

        /**
         * A null id or text is stored as an empty string, so isEmpty and equals need no null
         * checks; an empty id means the piece has no target.
         */
        Peca(String id, int tipo, int x, int y, int w, int h, String t, int marcas) {
            this.id = id == null ? "" : id;
            this.tipo = tipo;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.texto = t == null ? "" : t;
            this.marcas = marcas;
        }

        /**
         * Returns a new array of x, y, w, h on each call.
         */
        public int[] r() {
            return new int[]{x, y, w, h};
        }

        public boolean tem(int marca) {
            return (marcas & marca) != 0;
        }

        /**
         * A piece is clickable only with a non-empty id and neither DESLIGADO nor TRAVADO; ROTULO,
         * SECAO and VALOR are never clickable, so a disabled minus button built by calcular
         * returns false here.
         */
        public boolean clicavel() {
            if (id.isEmpty() || tem(DESLIGADO) || tem(TRAVADO)) return false;
            return switch (tipo) {
                case TEXTO, SEGMENTO, BOTAO, MENOS, MAIS, CAMPO, INTERRUPTOR, CARTAO, TRILHO -> true;
                case CHIP -> tem(REMOVIVEL); // so o chip que tem X e clicavel
                default -> false;
            };
        }

        /**
         * Only checks the id, so a VALOR piece or a disabled piece with an id still counts as
         * having a target.
         */
        public boolean comAlvo() {
            return !id.isEmpty();
        }

        /** Linhas do cartao, na ordem certa independente dos campos terem sido preenchidos. */
        public List<String> linhasCartao() {
            // The main text is always the first entry even when empty, and empty extra lines are
            // skipped, so a card with only texto3 yields two lines.
            List<String> l = new java.util.ArrayList<>(3);
            l.add(texto);
            if (!texto2.isEmpty()) l.add(texto2);
            if (!texto3.isEmpty()) l.add(texto3);
            return l;
        }

        /** Y do primeiro texto dentro do cartao, com o bloco de linhas centralizado na altura. */
        public int topoCartao() {
            // The block is 8 px for the first line plus passo for each extra line; with h 30,
            // three lines and passo 10 the block is 28 and the top is 1, and a block taller than h
            // gives 0.
            int bloco = 8 + (linhasCartao().size() - 1) * passo;
            return Math.max(0, (h - bloco) / 2);
        }

        @Override
        public String toString() {
            return tipo + ":" + id + "[" + x + "," + y + "," + w + "," + h + "] " + texto;
        }
    }

    /**
     * Output of calcular: the pieces in creation order, the width asked for, the height the
     * content needs and the label column width.
     */
    public static final class Resultado {
        public final List<Peca> pecas = new java.util.ArrayList<>();
        public int largura, altura;
        /** Largura da coluna de rotulos. */
        public int colunaRotulo;

        /**
         * Linear search returning the first piece whose id matches, or null; an empty id matches
         * the first id-less piece, such as a label.
         */
        public Peca peca(String id) {
            for (Peca p : pecas) if (p.id.equals(id)) return p;
            return null;
        }
    }

    /**
     * A control recorded by a Linha before layout; calcular turns it into one or more pieces.
     */
    private static final class Item {
        int tipo;
        String id = "", texto = "", t2 = "", t3 = "", maior = ""; // maior: texto mais longo que o valor vai ter (passo)
        int marcas;
        int minimo; // largura minima (campo, cartao)
        int altura; // altura do cartao
        float valor;
        byte chip;
        boolean menos, mais;
    }

    /**
     * Inner, not static, so cartao can call alturaCartao of the enclosing form and follow its
     * compact setting.
     */
    public final class Linha {
        final String rotulo;
        final boolean secao;
        final List<Item> itens = new java.util.ArrayList<>();
        /**
         * -1 marks an ordinary row; calcular treats a row as pure vertical space only when this is
         * 0 or more and the row has no items.
         */
        int espaco = -1;
        /** Largura minima de uma celula de interruptor. 0 = no fluxo. */
        int grade;

        Linha(String rotulo, boolean secao) {
            this.rotulo = rotulo;
            this.secao = secao;
        }

        /**
         * Appends the item and returns the row for chaining; a null id or text becomes an empty
         * string.
         */
        private Linha add(int tipo, String id, String t, int marcas) {
            Item i = new Item();
            i.tipo = tipo;
            i.id = id == null ? "" : id;
            i.texto = t == null ? "" : t;
            i.marcas = marcas;
            itens.add(i);
            return this;
        }

        public Linha segmento(String id, String t, int marcas) {
            return add(SEGMENTO, id, t, marcas);
        }

        public Linha botao(String id, String t, int marcas) {
            return add(BOTAO, id, t, marcas);
        }

        /** maior: o texto mais largo que o valor mostra. Mantem a largura estavel. */
        public Linha passo(String id, String valor, String maior, boolean podeBaixar, boolean podeSubir) {
            add(VALOR, id, valor, 0);
            Item i = itens.get(itens.size() - 1);
            // A null maior falls back to the current value, so the width follows only the shown
            // text.
            i.maior = maior == null ? valor : maior;
            i.menos = podeBaixar;
            i.mais = podeSubir;
            i.minimo = -1;
            return this;
        }

        /**
         * Deslizador: trilho com botoes - e + e o valor ao lado. frac vai de 0 a 1.
         */
        public Linha deslizar(String id, float frac, String valor, String maior,
                              boolean podeBaixar, boolean podeSubir) {
            add(TRILHO, id, valor, 0);
            Item i = itens.get(itens.size() - 1);
            // The fraction is clamped to the range 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0.
            i.valor = Math.max(0f, Math.min(1f, frac));
            i.maior = maior == null ? valor : maior;
            i.menos = podeBaixar;
            i.mais = podeSubir;
            return this;
        }

        public Linha campo(String id, String valor, int marcas, int minimoPx) {
            add(CAMPO, id, valor, marcas);
            itens.get(itens.size() - 1).minimo = minimoPx;
            return this;
        }

        public Linha interruptor(String id, String texto, boolean ligado, int marcas) {
            // The on state is carried as the SEL flag on the item.
            add(INTERRUPTOR, id, texto, marcas | (ligado ? SEL : 0));
            return this;
        }

        /**
         * Interruptores em celulas do mesmo tamanho.
         */
        public Linha grade(int larguraMinimaPx) {
            // Any call turns on cell layout for every toggle in the row, whatever the call order,
            // since calcular reads grade only at layout; the width has a floor of 20 px.
            this.grade = Math.max(20, larguraMinimaPx);
            return this;
        }

        /** Chip; com REMOVIVEL ganha um X e fica clicavel. */
        public Linha chip(String id, String texto, byte tipo, int marcas) {
            add(CHIP, id, texto, marcas);
            itens.get(itens.size() - 1).chip = tipo;
            return this;
        }

        /** Cartao clicavel com dois textos depois do principal. minimo e a largura boa. */
        public Linha cartao(String id, String principal, String d1, String d2, int marcas, int minimoPx, int altura) {
            add(CARTAO, id, principal, marcas);
            Item i = itens.get(itens.size() - 1);
            i.t2 = d1 == null ? "" : d1;
            i.t3 = d2 == null ? "" : d2;
            i.minimo = minimoPx;
            // altura e o piso; o conteudo decide quando o pedido nao da conta.
            i.altura = Math.max(altura, alturaCartao(1 + (i.t2.isEmpty() ? 0 : 1) + (i.t3.isEmpty() ? 0 : 1)));
            return this;
        }

        public Linha texto(String texto, int cor) {
            // The colour goes into the flag bits, and an empty id keeps this text from being
            // clickable.
            return add(TEXTO, "", texto, cor);
        }

        /** Texto clicavel. */
        public Linha texto(String id, String texto, int marcas) {
            return add(TEXTO, id, texto, marcas);
        }

        public Linha quebra() {
            // A break item of type -1: calcular moves to a new line if anything is already on the
            // current one, and emits no piece.
            return add(-1, "", "", 0);
        }
    }

    private final TorneiosLayout.Medida medida;
    private final boolean compacto;
    private final List<Linha> linhas = new java.util.ArrayList<>();

    public Formulario(TorneiosLayout.Medida medida, boolean compacto) {
        this.medida = medida;
        this.compacto = compacto;
    }

    public boolean compacto() {
        return compacto;
    }

    /**
     * The compact mode shrinks controls, chips and card line spacing by 1 or 2 px each.
     */
    public int alturaControle() {
        return compacto ? 12 : 14;
    }

    public int alturaChip() {
        return compacto ? 11 : 13;
    }

    public int passoCartao() {
        return compacto ? 9 : 10;
    }

    public int alturaCartao(int linhasTexto) {
        int m = compacto ? 4 : 5;
        // Card height is a margin above and below, 8 px for the first line and passoCartao for
        // each further line; compact with two lines gives 8 + 9 + 8 = 25, and counts below 1 are
        // treated as 1.
        return m * 2 + (Math.max(1, linhasTexto) - 1) * passoCartao() + 8;
    }

    /**
     * A null label makes a row whose items start at x 0, while an empty label keeps the items
     * indented by the label column.
     */
    public Linha linha(String rotulo) {
        Linha l = new Linha(rotulo, false);
        linhas.add(l);
        return l;
    }

    /**
     * A section row has no items; its text becomes a full-width SECAO piece.
     */
    public void secao(String texto) {
        linhas.add(new Linha(texto, true));
    }

    public void nota(String texto, int cor) {
        linha(null).texto(texto, cor);
    }

    /**
     * A negative height is clamped to 0.
     */
    public void espaco(int alturaPx) {
        Linha l = linha(null);
        l.espaco = Math.max(0, alturaPx);
    }

    public boolean vazio() {
        return linhas.isEmpty();
    }

    /**
     * Interruptor: bolinha + texto + folga.
     */
    public int larguraInterruptor(String texto) {
        // 14 px for the round knob before the text and 3 px of slack after it.
        return 14 + medida.largura(texto) + 3;
    }

    /** Segmento: texto com folga, nunca menor que duas alturas de controle. */
    public int larguraSegmento(String texto) {
        // In compact mode the floor is 24 px, so a label 8 px wide gives max(24, 20) = 24.
        return Math.max(alturaControle() * 2, medida.largura(texto) + 12);
    }

    public int larguraBotao(String texto) {
        return medida.largura(texto) + 14;
    }

    /** Chip: texto com folga, mais o X quando removivel. */
    public int larguraChip(String texto, boolean removivel) {
        // A removable chip is CHIP_X px wider, to make room for its X.
        return medida.largura(texto) + 18 + (removivel ? CHIP_X : 0);
    }

    /**
     * Largura do maior item da linha. Com grade, um interruptor conta a largura da celula.
     */
    private int maiorItem(Linha l, int alt) {
        // Estimates the widest item only to decide whether the controls must drop below the label;
        // TEXTO and CARTAO count as 0, and TRILHO assumes the smallest 40 px track, so neither
        // forces the drop by its size.
        int m = 0;
        for (Item it : l.itens) {
            int w = switch (it.tipo) {
                case INTERRUPTOR -> l.grade > 0 ? l.grade : larguraInterruptor(it.texto);
                case SEGMENTO -> larguraSegmento(it.texto);
                case BOTAO -> larguraBotao(it.texto);
                case CAMPO -> Math.max(40, it.minimo);
                case CHIP -> larguraChip(it.texto, (it.marcas & REMOVIVEL) != 0);
                case VALOR -> 2 * alt + 4 + Math.max(medida.largura(it.maior), medida.largura(it.texto)) + 10;
                case TRILHO -> 2 * alt + 40 + Math.max(medida.largura(it.maior), medida.largura(it.texto)) + 6 + 9;
                default -> 0;
            };
            m = Math.max(m, w);
        }
        return m;
    }

    /**
     * Resolve o formulario para a largura dada. A altura sai do conteudo.
     */
    public Resultado calcular(int larguraTotal) {
        Resultado r = new Resultado();
        r.largura = larguraTotal;

        // Only labelled non-section rows size the label column; sections, notes and spacers are
        // skipped.
        int rotuloMax = 0;
        boolean temRotulo = false;
        for (Linha l : linhas) {
            if (l.secao || l.rotulo == null || l.rotulo.isEmpty()) continue;
            temRotulo = true;
            rotuloMax = Math.max(rotuloMax, medida.largura(l.rotulo));
        }
        // The column is the widest label plus 8, capped at 38% of the width; a 70 px label gives
        // 78 at width 300 but 57 at width 150.
        int colunaRotulo = temRotulo
                ? Math.min(rotuloMax + 8, larguraTotal * 38 / 100)
                : 0;
        r.colunaRotulo = colunaRotulo;

        int altura = alturaControle();
        int alturaChip = alturaChip();
        int gapLinha = compacto ? 4 : 6;
        int gapCol = 3;
        int alturaSecao = compacto ? 10 : 12;

        int y = 0;
        boolean primeira = true;
        for (Linha l : linhas) {
            // The row gap goes between rows, never above the first.
            if (!primeira) y += gapLinha;
            primeira = false;

            if (l.secao) {
                r.pecas.add(new Peca("", SECAO, 0, y, larguraTotal, alturaSecao, l.rotulo, 0));
                y += alturaSecao;
                continue;
            }
            if (l.espaco >= 0 && l.itens.isEmpty()) {
                y += l.espaco;
                continue;
            }

            // Items are laid out in the area right of the label column, at least 1 px wide.
            int colunaItens = l.rotulo == null ? 0 : colunaRotulo;
            int larguraItens = Math.max(1, larguraTotal - colunaItens);
            int alturaLinha = 0;
            int altRotulo = 0;

            // Rotulo quebra em linhas dentro da coluna de rotulos.
            if (l.rotulo != null && !l.rotulo.isEmpty()) {
                // The label is wrapped to the column minus 6 px, with a floor of 8; lines are 10
                // px apart, and the first is centred in the control height.
                List<String> rl = TorneiosLayout.quebrar(medida, l.rotulo, Math.max(8, colunaRotulo - 6));
                for (int i = 0; i < rl.size(); i++) {
                    r.pecas.add(new Peca("", ROTULO, 0, y + (altura - 8) / 2 + i * 10,
                            Math.max(8, colunaRotulo - 6), 9, rl.get(i), 0));
                }
                // The space the label takes; with control height 14 and two lines it is 3 + 20 =
                // 23.
                altRotulo = (altura - 8) / 2 + rl.size() * 10;
            }
            int yItens = y, cy = y;

            // Se o maior item nao cabe ao lado do rotulo, os controles descem para baixo dele
            // e usam a largura toda.
            if (l.rotulo != null && !l.rotulo.isEmpty() && maiorItem(l, altura) > larguraItens) {
                colunaItens = 0;
                larguraItens = larguraTotal;
                yItens = y + altRotulo + 2;
                cy = yItens;
            }

            // cx and cy track the flow cursor, and maxAlt holds the tallest item on the current
            // line, which is added when the flow wraps.
            int cx = colunaItens;
            int maxAlt = 0;
            // Grade de interruptores ou cartoes: quantas celulas cabem e a largura de cada uma.
            int grupo = 0, gw = 0, gSpan = 0, gi = 0;

            for (Item it : l.itens) {
                if (it.tipo == -1) {
                    if (cx > colunaItens) {
                        cx = colunaItens;
                        cy += maxAlt + gapCol;
                        maxAlt = 0;
                    }
                    continue;
                }

                if (it.tipo == TEXTO) {
                    if (cx > colunaItens) {
                        cx = colunaItens;
                        cy += maxAlt + gapCol;
                        maxAlt = 0;
                    }
                    // Texts flagged ERRO, AVISO or OK are indented by RECUO to leave room for the
                    // status mark and lose that much width.
                    int maxW = Math.max(8, larguraItens - ((it.marcas & (ERRO | AVISO | OK)) != 0 ? RECUO : 0));
                    // Na primeira linha de uma linha com rotulo, o texto alinha com o rotulo.
                    int dy = cy == y && l.rotulo != null && !l.rotulo.isEmpty() ? (altura - 8) / 2 - 1 : 1;
                    List<String> lines = TorneiosLayout.quebrar(medida, it.texto, maxW);
                    if (lines.isEmpty()) lines = List.of("");
                    for (int i = 0; i < lines.size(); i++) {
                        // Only the first wrapped line carries the id, so a clickable text has one
                        // target, and valor holds each line's index.
                        Peca p = new Peca(i == 0 ? it.id : "", TEXTO, colunaItens + ((it.marcas & (ERRO | AVISO | OK)) != 0 ? RECUO : 0), cy + dy + i * 10, maxW, 9, lines.get(i), it.marcas);
                        p.valor = i;
                        r.pecas.add(p);
                    }
                    // A text always takes its own full lines, and the next item starts on a new
                    // line with no extra column gap.
                    cy += dy + lines.size() * 10;
                    cx = colunaItens;
                    maxAlt = 0;
                    continue;
                }

                if (it.tipo == CARTAO) {
                    // Cartoes em grade, como os interruptores.
                    if (grupo == 0) {
                        if (cx > colunaItens) {
                            cx = colunaItens;
                            cy += maxAlt + gapCol;
                            maxAlt = 0;
                        }
                        // The column count is (width + gap) / (minimum + gap); at width 300,
                        // minimum 90 and gap 3 that is 303 / 93 = 3 columns of (300 - 6) / 3 = 98
                        // px.
                        grupo = Math.max(1, (larguraItens + gapCol) / (Math.max(20, it.minimo) + gapCol));
                        gSpan = (larguraItens - (grupo - 1) * gapCol) / grupo;
                        gi = 0;
                    }
                    // After each full set of cells, the next card starts a new grid line.
                    if (gi > 0 && gi % grupo == 0) {
                        cx = colunaItens;
                        cy += maxAlt + gapCol;
                        maxAlt = 0;
                    }
                    int pcx = colunaItens + (gi % grupo) * (gSpan + gapCol);
                    Peca p = new Peca(it.id, CARTAO, pcx, cy, gSpan, it.altura, it.texto, it.marcas);
                    p.texto2 = it.t2;
                    p.texto3 = it.t3;
                    p.passo = passoCartao();
                    r.pecas.add(p);
                    maxAlt = Math.max(maxAlt, it.altura);
                    gi++;
                    // The cursor moves past the last used cell, so a following flow item starts
                    // after the grid.
                    cx = colunaItens + Math.min(grupo, gi) * (gSpan + gapCol);
                    continue;
                }

                if (it.tipo == TRILHO) {
                    // Encolhe o trilho para caber no resto da linha; se nao couber, pula para a
                    // proxima e recalcula com a largura toda.
                    int valW = Math.max(medida.largura(it.maior), medida.largura(it.texto)) + 6;
                    // The room left is the rest of the line when items are already on it, or else
                    // the whole item area, minus the two buttons, the value and the 9 px of gaps;
                    // the track is then held between 40 and 170 px.
                    int resto = (cx > colunaItens ? larguraTotal - cx : larguraItens) - (2 * altura + valW + 9);
                    int tw = Math.max(40, Math.min(170, resto));
                    int blocoW = 2 * altura + tw + valW + 9;
                    // If the block still overflows mid-line, it wraps and the track is sized again
                    // from the full item area.
                    if (cx > colunaItens && cx + blocoW > larguraTotal) {
                        cx = colunaItens;
                        cy += maxAlt + gapCol;
                        maxAlt = 0;
                        tw = Math.max(40, Math.min(170, larguraItens - (2 * altura + valW + 9)));
                        blocoW = 2 * altura + tw + valW + 9;
                    }
                    // The buttons and the track get prefixed ids so their clicks are told apart; a
                    // button that cannot act gets an empty id and DESLIGADO, so it is not
                    // clickable.
                    r.pecas.add(new Peca(it.menos ? "menos:" + it.id : "", MENOS, cx, cy, altura, altura, "-", it.menos ? 0 : DESLIGADO));
                    Peca tr = new Peca("trilho:" + it.id, TRILHO, cx + altura + 3, cy, tw, altura, "", it.marcas);
                    tr.valor = it.valor;
                    r.pecas.add(tr);
                    r.pecas.add(new Peca(it.mais ? "mais:" + it.id : "", MAIS, cx + altura + 3 + tw + 3, cy, altura, altura, "+", it.mais ? 0 : DESLIGADO));
                    // The value starts after button, 3 px gap, track, 3 px gap, button and 3 px
                    // gap, which is 2 * altura + tw + 9, and gets OURO added.
                    r.pecas.add(new Peca(it.id, VALOR, cx + 2 * altura + tw + 9, cy, valW, altura, it.texto, it.marcas | OURO));
                    cx += blocoW + gapCol;
                    maxAlt = Math.max(maxAlt, altura);
                    continue;
                }

                if (it.tipo == INTERRUPTOR && l.grade > 0) {
                    if (grupo == 0) {
                        if (cx > colunaItens) {
                            cx = colunaItens;
                            cy += maxAlt + gapCol;
                            maxAlt = 0;
                        }
                        grupo = Math.max(1, (larguraItens + gapCol) / (l.grade + gapCol));
                        gSpan = (larguraItens - (grupo - 1) * gapCol) / grupo;
                        gi = 0;
                    }
                    // Grid lines of toggles are 2 px apart, not gapCol as for cards.
                    if (gi > 0 && gi % grupo == 0) {
                        cx = colunaItens;
                        cy += maxAlt + 2;
                        maxAlt = 0;
                    }
                    int pcx = colunaItens + (gi % grupo) * (gSpan + gapCol);
                    r.pecas.add(new Peca(it.id, INTERRUPTOR, pcx, cy, gSpan, altura, it.texto, it.marcas));
                    maxAlt = Math.max(maxAlt, altura);
                    gi++;
                    cx = colunaItens + Math.min(grupo, gi) * (gSpan + gapCol);
                    continue;
                }

                // VALOR e um grupo de 3, CAMPO ocupa o resto da linha.
                if (it.tipo == VALOR || it.tipo == CAMPO) {
                    // A stepper sizes its value box from the widest of maior and the current text
                    // plus 10; a field uses its minimum, floored at 40 and capped at the item
                    // area.
                    int valW = it.tipo == VALOR
                            ? Math.max(medida.largura(it.maior), medida.largura(it.texto)) + 10
                            : Math.min(larguraItens, Math.max(40, it.minimo));
                    int groupW = it.tipo == VALOR ? altura + 2 + valW + 2 + altura : valW;
                    // Mid-line, the group wraps when it does not fit before the right edge.
                    if (cx > colunaItens && (larguraTotal - cx) < groupW) {
                        cx = colunaItens;
                        cy += maxAlt + gapCol;
                        maxAlt = 0;
                    }
                    if (it.tipo == VALOR) {
                        r.pecas.add(new Peca(it.menos ? "menos:" + it.id : "", MENOS, cx, cy, altura, altura, "-", it.menos ? 0 : DESLIGADO));
                        r.pecas.add(new Peca(it.id, VALOR, cx + altura + 2, cy, valW, altura, it.texto, it.marcas));
                        r.pecas.add(new Peca(it.mais ? "mais:" + it.id : "", MAIS, cx + altura + 2 + valW + 2, cy, altura, altura, "+", it.mais ? 0 : DESLIGADO));
                        cx += groupW + gapCol;
                    } else {
                        // The field stretches to the right edge whatever its minimum, and the
                        // cursor is put past the edge so any next item wraps.
                        r.pecas.add(new Peca(it.id, CAMPO, cx, cy, larguraTotal - cx, altura, it.texto, it.marcas));
                        cx = larguraTotal + gapCol;
                    }
                    maxAlt = Math.max(maxAlt, altura);
                    continue;
                }

                // The remaining types flow inline; chips use the chip height, and the others use
                // the control height.
                int itemAltura = it.tipo == CHIP ? alturaChip : altura;
                int itemLargura = switch (it.tipo) {
                    case SEGMENTO -> larguraSegmento(it.texto);
                    case INTERRUPTOR -> larguraInterruptor(it.texto);
                    case BOTAO -> larguraBotao(it.texto);
                    case CHIP -> larguraChip(it.texto, (it.marcas & REMOVIVEL) != 0);
                    default -> medida.largura(it.texto) + 8;
                };
                // O item nunca passa da largura da area de itens.
                itemLargura = Math.min(larguraItens, itemLargura);
                // An item that would pass the right edge wraps, unless it already starts the line.
                if (cx > colunaItens && cx + itemLargura > larguraTotal) {
                    cx = colunaItens;
                    cy += maxAlt + gapCol;
                    maxAlt = 0;
                }
                Peca p = new Peca(it.id, it.tipo, cx, cy, itemLargura, itemAltura, it.texto, it.marcas);
                p.chip = it.chip;
                r.pecas.add(p);
                // Toggles in the flow get 3 px of extra spacing after them.
                cx += itemLargura + gapCol + (it.tipo == INTERRUPTOR ? 3 : 0);
                maxAlt = Math.max(maxAlt, itemAltura);
            }

            // A altura da linha cobre os itens e, no minimo, o rotulo.
            alturaLinha = Math.max(altRotulo, (cy - y) + maxAlt);
            // The row's height is added to y, the cursor for the next row.
            y += Math.max(alturaLinha, l.itens.isEmpty() ? altRotulo : 0);
        }
        // The total height is y after the last row, with no gap after it.
        r.altura = y;
        return r;
    }
}
