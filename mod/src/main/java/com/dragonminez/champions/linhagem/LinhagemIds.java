package com.dragonminez.champions.linhagem;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

/**
 * Identidade fixa da Árvore das Raças: 10 raças × 20 nós = 200 nós. Cada raça tem 4 caminhos de 5 posições, a última sendo o
 * ponto-chave.
 *
 * <p>Converte raça e nó, o texto {@code raça.caminho.posição} e o skill racial no id global.
 */
public final class LinhagemIds {

    private LinhagemIds() {
    }

    /** A ordem define o índice de cada raça. */
    public static final String[] RACAS = {"humano", "androide", "bioandroide", "arcosiano", "namek", "majin", "saiyajin", "jiren", "bills", "demonio"};
    /**
     * These indices must match the order of RACAS; reordering the array shifts every global id.
     */
    public static final int HUMANO = 0;
    public static final int ANDROIDE = 1;
    public static final int BIOANDROIDE = 2;
    public static final int ARCOSIANO = 3;
    public static final int NAMEK = 4;
    public static final int MAJIN = 5;
    public static final int SAIYAJIN = 6;
    public static final int JIREN = 7;
    public static final int BILLS = 8;
    public static final int DEMONIO = 9;

    /** Cor 0xRRGGBB de cada raça, na ordem de {@link #RACAS}. */
    public static final int[] COR = {0xF2C14E, 0x4FE3FF, 0x8BE04A, 0xB266FF, 0x3CCB7F, 0xFF8FC8, 0xFFD23F, 0xFF4A2E, 0x9A6BFF, 0xE0233F};
    /** Cor secundária de cada raça, par de {@link #COR}. */
    public static final int[] COR2 = {0xFFF4D6, 0xFF3B3B, 0x1E2A14, 0xFF7AD9, 0xE8FFF1, 0xFFE3F1, 0xE03A3A, 0xFFB38A, 0xF5D37A, 0x2A0A10};

    /** Quatro caminhos de cada raça, cinco posições de cada caminho. */
    public static final int NOS = 20;
    public static final int POR_CAMINHO = 5;
    public static final int CAMINHOS = 4;
    /**
     * 10 races × 20 nodes gives 200.
     */
    public static final int TOTAL = RACAS.length * NOS;

    public static final int CENA = 12;

    public static final int FASE_ATIVOU = 0;
    public static final int FASE_CONSUMIU = 1;
    public static final int FASE_EXPIROU = 2;
    public static final int FASE_SALVOU = 3;
    public static final int FASE_DESBLOQUEOU = 4;
    public static final int FASE_CORPO_OCULTO = 5;

    /** Flags de bit do nó. */
    public static final int FLAG_ATIVA = 1;
    /**
     * Each flag is a distinct bit, so they can be combined with | and tested with &.
     */
    public static final int FLAG_KEYSTONE = 1 << 1;
    public static final int FLAG_CORPO_OCULTO = 1 << 2;

    /** Id global do nó ({@code raça × 20 + nó}), ou {@code -1} se a combinação não existe. */
    public static int global(int raca, int no) {
        // For example, race 6 (saiyajin), node 13 gives 133.
        return raca < 0 || raca >= RACAS.length || no < 0 || no >= NOS ? -1 : raca * NOS + no;
    }

    /** Id do nó a partir do caminho (0-3) e da posição (0-4). */
    public static int no(int caminho, int posicao) {
        // No range check. For example, path 2, position 3 gives 13. Out-of-range inputs spill into
        // other paths.
        return caminho * POR_CAMINHO + posicao;
    }

    public static int caminho(int no) {
        return no / POR_CAMINHO;
    }

    public static int posicao(int no) {
        return no % POR_CAMINHO;
    }

    /** É o ponto-chave do caminho: o de posição 4 (a 5ª de cada caminho). */
    public static boolean keystone(int no) {
        // True for nodes 4, 9, 14 and 19.
        return no >= 0 && no % POR_CAMINHO == POR_CAMINHO - 1;
    }

    /** Texto humano de um nó: {@code humano.3.4} (raça.caminho.posição), ou nulo se o nó não existe. */
    public static String texto(int raca, int no) {
        // For example, node 13 is path 2, position 3, giving "saiyajin.2.3".
        return global(raca, no) < 0 ? null : RACAS[raca] + "." + caminho(no) + "." + posicao(no);
    }

    /**
     * Id global a partir do texto {@code raça.caminho.posição}, ou {@code -1} se inválido.
     */
    public static int globalDe(String texto) {
        if (texto == null) return -1;
        // The dot is escaped because split takes a regex. Locale.ROOT keeps lowercasing the same
        // on every system locale.
        String[] p = texto.trim().toLowerCase(java.util.Locale.ROOT).split("\\.");
        if (p.length != 3) return -1;
        // An unknown race gives -1 here and is rejected later by global().
        int raca = indiceRaca(p[0]);
        try {
            int c = Integer.parseInt(p[1]);
            int i = Integer.parseInt(p[2]);
            // Path and position are checked before no(), which does not validate. Without this,
            // "humano.0.7" would land on path 1.
            return c < 0 || c >= CAMINHOS || i < 0 || i >= POR_CAMINHO ? -1 : global(raca, no(c, i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int indiceRaca(String id) {
        if (id == null) return -1;
        for (int i = 0; i < RACAS.length; i++) {
            if (RACAS[i].equals(id)) return i;
        }
        return -1;
    }

    /**
     * Árvore do jogador, ou {@code -1} se a linhagem estiver desligada ou não houver árvore.
     */
    public static int racaDe(Player p) {
        // A disabled lineage returns -1 before stats are read.
        if (p == null || !LinhagemConfig.get().enabled) return -1;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return racaDe(data);
    }

    public static int racaDe(StatsData data) {
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return -1;
        int base;
        try {
            com.dragonminez.common.config.RaceCharacterConfig raca =
                    com.dragonminez.common.config.ConfigManager.getRaceCharacter(data.getCharacter().getRace());
            // A missing race config gives -1, which arvore passes through unchanged.
            base = raca == null ? -1 : racaDoSkill(raca.getRacialSkill());
        } catch (RuntimeException semConfig) {
            return -1;
        }
        return arvore(base, data.getStatus().isAndroidUpgraded());
    }

    /**
     * Humano com upgrade de androide usa a árvore de Androide; as demais raças ficam na própria.
     */
    public static int arvore(int base, boolean androidUpgraded) {
        // racaDoSkill never returns ANDROIDE; that tree is reached only through this upgrade rule.
        return base == HUMANO && androidUpgraded ? ANDROIDE : base;
    }

    /**
     * Índice da árvore pelo skill racial da raça; {@code -1} se desconhecido.
     */
    public static int racaDoSkill(String racialSkill) {
        if (racialSkill == null) return -1;
        // Matching ignores surrounding spaces and case.
        return switch (racialSkill.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "human" -> HUMANO;
            case "bioandroid" -> BIOANDROIDE;
            case "frostdemon" -> ARCOSIANO;
            case "namekian" -> NAMEK;
            case "majin" -> MAJIN;
            case "saiyan" -> SAIYAJIN;
            case "grays" -> JIREN;
            case "sphinxian" -> BILLS;
            case "demon" -> DEMONIO;
            default -> -1;
        };
    }
}
