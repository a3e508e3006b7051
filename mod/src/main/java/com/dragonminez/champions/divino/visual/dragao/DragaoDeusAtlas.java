package com.dragonminez.champions.divino.visual.dragao;

/**
 * Atlas do dragão (256×256): colunas do corpo à esquerda e uma região de 32×32
 * por material da cabeça, em grade de 6 colunas a partir de x=64. As luzes ficam
 * num atlas próprio de 256×128.
 */
public final class DragaoDeusAtlas {

    private DragaoDeusAtlas() {
    }

    public static final int W = 256;
    public static final int H = 256;
    // Colunas do corpo.
    public static final int CORPO_LADO_X = 0;
    public static final int CORPO_TOPO_X = 16;
    public static final int CORPO_VENTRE_X = 32;
    public static final int CORPO_PLACA_X = 48;
    public static final int CORPO_W = 16;
    public static final int PASSO_CORPO = 16;

    public static final int LADRILHO = 32;

    // ---- Materiais da cabeça ----
    public static final int CABECA = 0;
    public static final int CABECA_TOPO = 1;
    public static final int FOCINHO = 2;
    public static final int NARIZ = 3;
    public static final int GARGANTA = 4;
    public static final int BOCA = 5;
    public static final int LINGUA = 6;
    public static final int DENTE = 7;
    public static final int GENGIVA = 8;
    public static final int OURO = 9;
    public static final int OURO_LISO = 10;
    public static final int OLHO = 11;
    public static final int GEMA = 12;
    public static final int ESCURO = 13;
    public static final int ESCAMA_OURO = 14;

    /**
     * Names are indexed by the material constants above, so their order must match.
     */
    public static final String[] MATERIAIS = {
            "cabeca", "cabeca_topo", "focinho", "nariz", "garganta", "boca",
            "lingua", "dente", "gengiva", "ouro", "ouro_liso", "olho", "gema", "escuro",
            "escama_ouro"
    };

    /** Tamanho do atlas das luzes. */
    public static final int LW = 256;
    public static final int LH = 128;

    /** Canto da região do material: 6 colunas por faixa, a partir de x=64. */
    public static int matX(int cela) {
        // Six 32-px cells starting at x=64 end exactly at W=256. For example, cell 14 is at (128,
        // 64).
        return 64 + (cela % 6) * LADRILHO;
    }

    public static int matY(int cela) {
        return (cela / 6) * LADRILHO;
    }

    /** UV dentro da região do material, com margem pra não vazar pra vizinha. */
    public static float uMat(int cela, double localX) {
        // The 0.02-texel inset keeps sampling inside this 32×32 cell.
        double x = Math.max(0.02, Math.min(31.98, localX));
        return (float) ((matX(cela) + x) / W);
    }

    public static float vMat(int cela, double localY) {
        double y = Math.max(0.02, Math.min(31.98, localY));
        return (float) ((matY(cela) + y) / H);
    }

    /** UV do corpo: coluna a partir de {@code xOff}, {@code localX} em [0,1] na
     *  largura do frame. */
    public static float uCorpo(int xOff, double localX) {
        // For example, localX 0.5 in column xOff 32 gives (32 + 8) / 256.
        double x = Math.max(0.02, Math.min(15.98, localX * CORPO_W));
        return (float) ((xOff + x) / W);
    }

    // ---- Luzes: regiões {x, y, largura, altura} no atlas de 256×128. ----
    public static final int[] FAISCA = {0, 0, 64, 64};
    public static final int[] BRILHO = {64, 0, 64, 64};
    public static final int[] BRANCO = {128, 0, 64, 64};
    public static final int[] ANEL = {192, 0, 64, 64};
    public static final int[] RAIOS = {0, 64, 64, 64};
    /**
     * This array and REGIOES_LUZ are parallel and must keep the same order.
     */
    public static final String[] NOMES_LUZ = {"faisca", "brilho", "branco", "anel", "raios"};
    public static final int[][] REGIOES_LUZ = {FAISCA, BRILHO, BRANCO, ANEL, RAIOS};

    /** UV de um quad local com [0,1] dentro da região da textura. */
    public static float uLuz(int[] r, double qu) {
        double u = Math.max(0, Math.min(1, qu));
        // The half-texel inset maps 0 and 1 to the centers of the edge texels. For example, FAISCA
        // at u=1 gives 63.5/256.
        return (float) ((r[0] + 0.5 + u * (r[2] - 1.0)) / LW);
    }

    public static float vLuz(int[] r, double qv) {
        double v = Math.max(0, Math.min(1, qv));
        return (float) ((r[1] + 0.5 + v * (r[3] - 1.0)) / LH);
    }
}
