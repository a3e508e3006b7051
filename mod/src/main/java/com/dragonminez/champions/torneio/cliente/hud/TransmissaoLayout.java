package com.dragonminez.champions.torneio.cliente.hud;

/** Layout da HUD de transmissao: placar e faixa da plateia em uma caixa alinhada ao centro da tela.
 *  Os textos chegam ja medidos de fora (Pincel); aqui so se decide POSICAO. */
public final class TransmissaoLayout {

    /** Margem de borda da tela. */
    public static final int MARGEM = 6;
    public static final int GAP = 4;
    /** Altura reservada ao pe da tela, abaixo da faixa da plateia. */
    public static final int FAIXA_PE = 22;

    /** Abaixo desta altura de tela a HUD inteira usa o modo compacto. */
    public static final int ALTURA_COMPACTO = 300;

    private TransmissaoLayout() {
    }

    /** W/H: a tela da transmissao. membros: 1 ou 2 por lado. losangos/relogioW: tamanho do relogio.
     *  eloAW/eloBW: 0 = sem elo. faixa: null = sem faixa da plateia. */
    public static final class Entrada {
        /**
         * Default measure is 6 px per character, and 0 for null.
         */
        public PlacarLayout.Medida largura = t -> t == null ? 0 : t.length() * 6;
        public int W = 480;
        public int H = 270;
        public int membros = 1;
        public int losangos = 2;
        public int relogioW = 30;
        public String cabeca = "";
        public String rotulo = "";
        public int eloAW;
        public int eloBW;
        public String prova = "";
        public PlateiaLayout.Entrada faixa;
    }

    /** Membro do lado. Tudo em coordenada absoluta da TELA. */
    public static final class Membro {
        /** Retrato do lutador. */
        public int[] retrato;
        /** Linha do nome. */
        public int[] nome;
        /** Barra de vida. */
        public int[] vida;
        /** Barra de ki fina abaixo da vida. */
        public int[] ki;
        /** Linha da forma. */
        public int[] forma;
    }

    public static final class Resultado {
        /** true = compacto (H &lt; ALTURA_COMPACTO). */
        public boolean compacto;
        /** Escala do relogio: 1.25f no compacto, 1.5f no normal. */
        public float escalaRelogio;
        /** Caixa total [x,y,w,h]. */
        public int[] caixa;
        /** Faixa da cabeca; null = sem. */
        public int[] cabeca;
        public int[] placaA;
        public int[] placaB;
        /** Relogio centralizado. */
        public int[] relogio;
        /** Losangos (1 por round do lado) lotando do centro para a borda. */
        public int[][] losangosA;
        public int[][] losangosB;
        /** Tamanho do losango (compacto reduz). */
        public int losango;
        /** Um por membro do lado (1 ou 2). */
        public Membro[] a;
        public Membro[] b;
        /** Faixa do rotulo sob o relogio; largura 0 = sem texto. */
        public int[] rotulo;
        /** Slot do chip de elo do lado A/B; null = sem elo. */
        public int[] eloA;
        public int[] eloB;
        /** Faixa da prova; null = sem. */
        public int[] prova;
        /** Layout da faixa da plateia; null = sem faixa. */
        public PlateiaLayout.Resultado faixa;
    }

    /** Compacto? O unico ponto que decide pela altura. */
    public static boolean compacto(int H) {
        return H < ALTURA_COMPACTO;
    }

    public static float escalaRelogio(int H) {
        return compacto(H) ? 1.25f : 1.5f;
    }

    public static Resultado calcular(Entrada e) {
        PlacarLayout.Medida largura = e.largura;
        Resultado r = new Resultado();
        boolean compacto = compacto(e.H);
        r.compacto = compacto;
        r.escalaRelogio = escalaRelogio(e.H);
        int y = 4;

        if (e.cabeca != null && !e.cabeca.isEmpty()) {
            /* Texto da cabeca e desenhado a 75% da escala. */
            int w = Math.min(e.W - MARGEM * 2, Math.round(largura.largura(e.cabeca) * 0.75f) + 40);
            // The header is a 7-px strip at y=2, so the content below it starts at 12 instead of
            // 4.
            r.cabeca = new int[]{(e.W - w) / 2, 2, w, 7};
            y = 12;
        }

        // Diamonds are clamped to 1..5 per side, and members to 1..2 below, whatever the caller
        // passes.
        int losangos = Math.max(1, Math.min(5, e.losangos));
        int tamanho = compacto ? 7 : 8;
        r.losango = tamanho;
        // Clock width is the largest of a floor, the measured text plus 12, and the room both
        // diamond rows need. Normal mode, 2 diamonds, text 30: max(46, 42, 2*(2*10)+12 = 52) = 52.
        int relogioW = Math.max(Math.max(compacto ? 40 : 46, e.relogioW + 12),
                2 * (losangos * (tamanho + 2)) + 6 + 6);
        int relogioH = compacto ? 20 : 24;
        int rx = (e.W - relogioW) / 2;
        r.relogio = new int[]{rx, y, relogioW, relogioH};
        int rowLoc = y + relogioH + 3;
        r.losangosA = new int[losangos][];
        r.losangosB = new int[losangos][];
        // Each row starts 3 px from the center and steps 10 px (normal) outward. Since relogioW is
        // at least 20*losangos + 12, the outermost diamond always ends inside the clock's width.
        int centro = rx + relogioW / 2;
        for (int i = 0; i < losangos; i++) {
            int dx = 3 + i * (tamanho + 2);
            r.losangosA[i] = new int[]{centro - dx - tamanho, rowLoc, tamanho, tamanho};
            r.losangosB[i] = new int[]{centro + dx, rowLoc, tamanho, tamanho};
        }

        /* Alturas das placas diferem entre 1 e 2 membros por lado. */
        int membros = Math.max(1, Math.min(2, e.membros));
        int placaH = membros == 1 ? (compacto ? 33 : 38) : (compacto ? 36 : 40);
        // Each plate takes half of what is left beside the clock, clamped to 96..210 compact or
        // 96..236 normal. With W=480 and clock 52: (480-12-52-8)/2 = 204.
        int placaW = Math.max(96, Math.min(compacto ? 210 : 236, (e.W - MARGEM * 2 - relogioW - GAP * 2) / 2));
        r.placaA = new int[]{rx - GAP - placaW, y, placaW, placaH};
        r.placaB = new int[]{rx + relogioW + GAP, y, placaW, placaH};

        r.a = membros(r.placaA, membros, compacto, true);
        r.b = membros(r.placaB, membros, compacto, false);

        // The elo row goes below whichever is taller, the plate or the clock plus its diamond row.
        // Normal with 1 member: max(38, 24+3+8 = 35) + 3 = 41 below y.
        int yElo = y + Math.max(placaH, relogioH + 3 + tamanho) + 3;
        /* Rotulo CENTRADO entre os chips de elo; desce uma subfaixa se cruzaria um deles. */
        int rotuloW = largura.largura(e.rotulo);
        r.eloA = e.eloAW > 0 ? new int[]{r.placaA[0] + 3, yElo, Math.min(e.eloAW, placaW - 6), 10} : null;
        r.eloB = e.eloBW > 0 ? new int[]{r.placaB[0] + placaW - 3 - Math.min(e.eloBW, placaW - 6), yElo, Math.min(e.eloBW, placaW - 6), 10} : null;
        int yRot = yElo + 1;
        int[] rotCaixa = new int[]{centro - rotuloW / 2 - 2, yRot, rotuloW + 4, 9};
        // The horizontal margin of 4 keeps the label off the chips. Dropping 12 px clears the
        // 10-px-high chip with a gap.
        if (cruza(rotCaixa, r.eloA, 4) || cruza(rotCaixa, r.eloB, 4)) {
            yRot = yElo + 12;
            rotCaixa = new int[]{centro - rotuloW / 2 - 2, yRot, rotuloW + 4, 9};
        }
        // An empty label becomes a zero-size box at the center, so it never widens caixa and cruza
        // ignores it.
        if (rotuloW <= 0) {
            rotCaixa = new int[]{centro, yRot, 0, 0};
        }
        r.rotulo = rotCaixa;
        // The block ends below the label, or below the 10-px chip row when either chip exists.
        int fim = Math.max(rotCaixa[1] + rotCaixa[3], (r.eloA != null || r.eloB != null) ? yElo + 10 : yElo);

        if (e.prova != null && !e.prova.isEmpty()) {
            int provaW = Math.min(e.W - MARGEM * 2, Math.round(largura.largura(e.prova) * 0.75f) + 12);
            r.prova = new int[]{centro - provaW / 2, fim + 2, provaW, 8};
            fim = r.prova[1] + r.prova[3];
        }

        // caixa spans plates, header, label and proof horizontally. Chips and diamonds already lie
        // within the plates' span.
        int ex = r.placaA[0];
        int dx = r.placaB[0] + placaW;
        if (r.cabeca != null) {
            ex = Math.min(ex, r.cabeca[0]);
            dx = Math.max(dx, r.cabeca[0] + r.cabeca[2]);
        }
        ex = Math.min(ex, rotCaixa[0]);
        dx = Math.max(dx, rotCaixa[0] + rotCaixa[2]);
        if (r.prova != null) {
            ex = Math.min(ex, r.prova[0]);
            dx = Math.max(dx, r.prova[0] + r.prova[2]);
        }
        // The top is the header strip at y=2 when present, otherwise y=4.
        int ey = r.cabeca != null ? r.cabeca[1] : y;
        r.caixa = new int[]{ex, ey, dx - ex, fim - ey};

        // Overwrites W, x, y and possibly plano on the caller's e.faixa, then calculates up to
        // three times. Normal H=270 gives y = 270 - 22 - 14 = 234.
        if (e.faixa != null) {
            e.faixa.W = e.W;
            e.faixa.x = -1;
            e.faixa.y = e.H - FAIXA_PE - 14;
            r.faixa = PlateiaLayout.calcular(e.faixa);
            /* Se nem todas as teclas couberam, primeiro cai o plano. */
            int totalTeclas = e.faixa.teclas == null ? 0 : e.faixa.teclas.length;
            // A shorter teclas result means some keys were left out. Clearing plano frees room and
            // is tried before centering, because it changes the measured width.
            if (r.faixa.teclas.length < totalTeclas && e.faixa.plano != null && !e.faixa.plano.isEmpty()) {
                e.faixa.plano = "";
                r.faixa = PlateiaLayout.calcular(e.faixa);
            }
            /* Centraliza a faixa pela largura medida, respeitando a margem. */
            int fx = Math.max(MARGEM, (e.W - r.faixa.caixa[2]) / 2);
            // Recalculates only when the centered x differs from the one already laid out.
            if (fx != r.faixa.caixa[0]) {
                e.faixa.x = fx;
                r.faixa = PlateiaLayout.calcular(e.faixa);
            }
        }
        return r;
    }

    private static Membro[] membros(int[] placa, int membros, boolean compacto, boolean aEsquerda) {
        Membro[] saida = new Membro[membros];
        int px = placa[0];
        int py = placa[1];
        int pw = placa[2];
        if (membros == 1) {
            /* Membro unico: retrato no lado externo, nome no topo, vida, ki e forma empilhados abaixo. */
            int rs = compacto ? 26 : 30;
            Membro m = new Membro();
            m.retrato = aEsquerda ? new int[]{px + 3, py + 3, rs, rs} : new int[]{px + pw - 3 - rs, py + 3, rs, rs};
            int textX = aEsquerda ? px + 3 + rs + 4 : px + 5;
            // The text column is the plate minus the portrait and paddings. Left side, normal:
            // textX = px+37 and textW = pw-42.
            int textW = (aEsquerda ? px + pw - 5 : px + pw - 3 - rs - 4) - textX;
            int forma = py + (compacto ? 13 : 14);
            int vh = compacto ? 6 : 8;
            int kiH = compacto ? 2 : 3;
            m.nome = new int[]{textX, py + 3, textW, 8};
            m.vida = new int[]{textX, forma, textW, vh};
            m.ki = new int[]{textX, forma + vh + 2, textW, kiH};
            m.forma = new int[]{textX, forma + vh + 2 + kiH + 2, textW, 6};
            saida[0] = m;
            return saida;
        }
        int rs = compacto ? 14 : 15;
        // Rows sit passo apart. The second row's ki ends at py+37 (normal) or py+34 (compact),
        // inside the 40 or 36 px plate.
        int passo = compacto ? 16 : 18;
        for (int i = 0; i < membros; i++) {
            int linha = py + 3 + i * passo;
            Membro m = new Membro();
            m.retrato = aEsquerda ? new int[]{px + 3, linha, rs, rs} : new int[]{px + pw - 3 - rs, linha, rs, rs};
            int textX = aEsquerda ? px + 3 + rs + 4 : px + 5;
            int textW = (aEsquerda ? px + pw - 5 : px + pw - 3 - rs - 4) - textX;
            m.nome = new int[]{textX, linha, textW, 8};
            m.forma = new int[]{textX, linha + 1, textW, 6};
            m.vida = new int[]{textX, linha + 9, textW, compacto ? 3 : 4};
            /* Barra ki fina abaixo da vida. */
            m.ki = new int[]{textX, linha + 9 + (compacto ? 3 : 4) + 1, textW, 2};
            saida[i] = m;
        }
        return saida;
    }

    /** Duas caixas se tocam a menos de uma margem na horizontal? Caixas nulas ou sem largura nunca cruzam. */
    public static boolean cruza(int[] a, int[] b, int margem) {
        // The margin widens only the horizontal test. Vertically the boxes must truly overlap, so
        // boxes that only share an edge do not cross.
        if (a == null || b == null || a[2] <= 0 || b[2] <= 0) return false;
        return a[0] < b[0] + b[2] + margem && b[0] < a[0] + a[2] + margem
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /** Caixa toda dentro da tela com folga lateral? Caixa nula conta como dentro. */
    public static boolean dentro(int[] caixa, int W, int H, int margem) {
        // The margin applies only left and right. Top is checked against 0 and bottom against H.
        return caixa == null || (caixa[0] >= margem && caixa[1] >= 0
                && caixa[0] + caixa[2] <= W - margem && caixa[1] + caixa[3] <= H);
    }
}
