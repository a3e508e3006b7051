package com.dragonminez.champions.almas.expedicoes.cliente;

/**
 * Medidas derivadas do espaço real do painel de Expedições. Abaixo de 220 px de altura o
 * formato compacto é usado.
 */
public final class ExpedicoesLayout {

    /** Largura do card de relato. */
    public static final int RELATO_LARGURA = 240;

    /** Linhas visíveis de um relato. */
    public static final int RELATO_LINHAS = 4;

    public final boolean compacto;
    public final int x, y, w, h;
    /**
     * Areas are {x, y, width, height}.
     */
    public final int[] cab;
    public final int[][] vagas = new int[2][];
    public final int[] baixo;
    public final int retratoVaga;
    public final int retratoRelato;
    public final int retratoGrade;
    public final int passoLinha;
    /** Grade de posse (página atual do catálogo livre). */
    public final int[] grade;
    /** Coluna direita inteira: as 3 rotas. */
    public final int[] rotas;
    public final int rotaH;

    public ExpedicoesLayout(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.compacto = h < 220;

        int cabH = compacto ? 26 : 34;
        int vagaH = compacto ? 46 : 82;
        int g = 4;

        cab = new int[]{x, y, w, cabH};

        // The second slot takes the remainder. For example, with w=301 the slots are 148 and 149
        // wide.
        int vw = (w - g) / 2;
        int vy = y + cabH + g;
        vagas[0] = new int[]{x, vy, vw, vagaH};
        vagas[1] = new int[]{x + vw + g, vy, w - vw - g, vagaH};

        int by = vy + vagaH + g;
        // The lower area takes all height left below the slots.
        baixo = new int[]{x, by, w, y + h - by};

        this.retratoVaga = compacto ? 32 : 64;
        this.retratoRelato = compacto ? 32 : 48;
        this.retratoGrade = compacto ? 20 : 32;
        this.passoLinha = compacto ? 9 : 10;

        int topo = compacto ? 14 : 18;
        // A grade ocupa 2/5 da largura (mínimo 120); as rotas ficam com o resto.
        int gradeW = compacto ? 128 : Math.max(120, (w - g) * 2 / 5);
        grade = new int[]{x + 8, by + topo, gradeW - 12, baixo[3] - topo - 4};
        rotas = new int[]{x + gradeW + g, by + topo, w - gradeW - g - 4, baixo[3] - topo - 4};
        // Three routes share the column. For example, a height of 100 gives rows of 32.
        rotaH = (rotas[3] - 4) / 3;
    }

    public int colunasGrade() {
        // Each cell is the portrait plus a gap of 3, and the +3 covers the missing trailing gap.
        // For example, 116 px with 32 px portraits gives 3 columns. There are never fewer than 3
        // columns, even if they overflow.
        return Math.max(3, (grade[2] + 3) / (retratoGrade + 3));
    }

    public int linhasGrade() {
        // There is always at least one row.
        return Math.max(1, (grade[3] + 3) / (retratoGrade + 3));
    }
}
