package com.dragonminez.champions.linhagem.client;

import net.minecraft.resources.ResourceLocation;

/**
 * Dados estáticos da árvore racial no cliente: ids e cores de cada raça e o layout dos atlases.
 *
 * Cada atlas tem 256x320, com cartas de 64x64 numa grade de 4 colunas (caminho) por 5 linhas (posição).
 */
public final class LinhagemRacas {

    /** Id textual de cada raça. */
    public static final String[] IDS = {
            "humano", "androide", "bioandroide", "arcosiano", "namek",
            "majin", "saiyajin", "jiren", "bills", "demonio",
    };

    /** Cor-tônica de cada raça, paralela a [#IDS]. */
    public static final int[] COR = {
            0xF2C14E, // Humano
            0x4FE3FF, // Androide
            0x8BE04A, // Bioandroide
            0xB266FF, // Arcosiano
            0x3CCB7F, // Namek
            0xFF8FC8, // Majin
            0xFFD23F, // Saiyajin
            0xFF4A2E, // Jiren
            0x9A6BFF, // Bills
            0xE0233F, // Demônio
    };

    /** Tom secundário de cada raça, paralelo a [#IDS]. */
    public static final int[] COR2 = {
            0xFFF4D6, // Humano
            0xFF3B3B, // Androide
            0x1E2A14, // Bioandroide
            0xFF7AD9, // Arcosiano
            0xE8FFF1, // Namek
            0xFFE3F1, // Majin
            0xE03A3A, // Saiyajin
            0xFFB38A, // Jiren
            0xF5D37A, // Bills
            0x2A0A10, // Demônio
    };

    /** Lado de uma carta no atlas, em pixels. */
    public static final int CELULA = 64;
    /** Largura do atlas: 4 colunas. */
    public static final int ATLAS_W = 256;
    /** Altura do atlas: 5 linhas. */
    public static final int ATLAS_H = 320;

    /** Nós por raça. */
    public static final int NOS = 20;
    /** Total de nós de todas as raças. */
    public static final int TOTAL = IDS.length * NOS;

    /** Cache do ResourceLocation do atlas de cada raça. */
    private static final ResourceLocation[] ATLAS = new ResourceLocation[IDS.length];

    private LinhagemRacas() { /* marcador de cliente; só estáticos */ }

    /** Se o id global (`raca * 20 + no`) está dentro do intervalo. */
    public static boolean valida(int global) {
        // TOTAL is 10 races × 20 nodes = 200, so valid globals are 0..199.
        return global >= 0 && global < TOTAL;
    }

    /** Raça (indice em [#IDS]) de um id global. */
    public static int raca(int global) {
        // floorDiv/floorMod keep negative ids consistent: -1 gives raca -1 and no 19, not 0 and
        // -1.
        return Math.floorDiv(global, NOS);
    }

    /** No (0..19) de um id global. */
    public static int no(int global) {
        return Math.floorMod(global, NOS);
    }

    /** Caminho (0..3) de um no: coluna do atlas. */
    public static int caminho(int no) {
        // Five nodes per path: no 13 gives caminho 2 and posicao 3, so global 133 (raca 6, no 13)
        // reads as "saiyajin.2.3".
        return no / 5;
    }

    /** Posicao (0..4) de um no: linha do atlas. */
    public static int posicao(int no) {
        return no % 5;
    }

    /** Caminhos usam posições 0..3; keystones usam posição 4. */
    public static boolean keystone(int no) {
        // Keystones are nodes 4, 9, 14 and 19.
        return no % 5 == 4;
    }

    /** Id global a partir de raça (índice) + no. */
    public static int global(int raca, int no) {
        return raca * NOS + no;
    }

    /**
     * Id textual de um no, `<raca>.<caminho>.<posicao>`, ex.: `saiyajin.0.1`. Vazio se o id global é inválido.
     */
    public static String texto(int global) {
        if (!valida(global)) {
            return "";
        }
        int no = no(global);
        return IDS[raca(global)] + "." + caminho(no) + "." + posicao(no);
    }

    /**
     * Id global a partir do texto `<raca>.<caminho>.<posicao>`, ou -1 se não casa. Inverso de [#texto].
     */
    public static int deTexto(String id) {
        if (id == null) {
            return -1;
        }
        // The text is trimmed and split on literal dots. The race name must match IDS exactly,
        // case included; "saiyajin.0.1" gives 6 × 20 + 1 = 121.
        String[] partes = id.trim().split("\\.");
        if (partes.length != 3) {
            return -1;
        }
        int raca = indice(partes[0]);
        try {
            int caminho = Integer.parseInt(partes[1]);
            int posicao = Integer.parseInt(partes[2]);
            // With caminho at most 3 and posicao at most 4, caminho * 5 + posicao stays within
            // 0..19.
            if (raca < 0 || caminho < 0 || caminho > 3 || posicao < 0 || posicao > 4) {
                return -1;
            }
            return global(raca, caminho * 5 + posicao);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Indice da raça (0..9) para um id textual (`humano`, ...), ou -1 se desconhecido. */
    public static int indice(String raca) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(raca)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cor-tônica opaca da raça (0xFF..). Raça fora do intervalo cai numa cor neutra.
     */
    public static int cor(int raca) {
        // Alpha is forced to 0xFF; a race outside the table gets 0xFF8C9DAC.
        return 0xFF000000 | (raca >= 0 && raca < COR.length ? COR[raca] : 0x8C9DAC);
    }

    /** Tom secundário opaco da raça ([#COR2]); raça fora do intervalo cai numa cor neutra. */
    public static int cor2(int raca) {
        return 0xFF000000 | (raca >= 0 && raca < COR2.length ? COR2[raca] : 0xE4EDF3);
    }

    /**
     * Textura do atlas da raça (`textures/gui/racial_tree/<id>.png`). `raca` fora
     * do intervalo cai na árvore 0 (humano), nunca erra.
     */
    public static ResourceLocation atlas(int raca) {
        if (raca < 0 || raca >= IDS.length) {
            raca = 0;
        }
        // Built on first use and cached per race. There is no locking; a concurrent build only
        // stores an equal location.
        ResourceLocation recurso = ATLAS[raca];
        if (recurso == null) {
            ATLAS[raca] = recurso = ResourceLocation.fromNamespaceAndPath(
                    "dragonminez", "textures/gui/racial_tree/" + IDS[raca] + ".png");
        }
        return recurso;
    }

    /** Coordenada U (pixels) da coluna de cartas (0..3). */
    public static int u(int no) {
        // For no 13: u = 2 × 64 = 128 and v = 3 × 64 = 192, inside the 256x320 atlas.
        return caminho(no) * CELULA;
    }

    /** Coordenada V (pixels) da linha de carta (0..4). */
    public static int v(int no) {
        return posicao(no) * CELULA;
    }

    /** Chave de tradução do nome do nó, ex.: `racial_tree.saiyajin.0.0.nome`. */
    public static String chaveNome(int global) {
        return "racial_tree." + texto(global) + ".nome";
    }
}
