package com.dragonminez.champions.realidades.cliente.divergente;

import java.util.Set;

/**
 * Classifica uma entidade em NENHUM, COMUM ou CHEFE para a marca. Só entidades na
 * dimensão {@link #DIMENSAO} são marcadas; a chave de lore decide primeiro e o id
 * de registro do corpo serve de último recurso para reconhecer chefes.
 */
public final class MarcaDetector {

    private MarcaDetector() {
    }

    /** Nível da marca. */
    public enum Nivel { NENHUM, COMUM, CHEFE }

    /** A única dimensão em que a marca aparece. */
    public static final String DIMENSAO = "dragonminez:realidades";

    /** Prefixo das chaves de lore dos divergentes; o trecho seguinte, até o ponto, é o id. */
    public static final String PREFIXO_DV = "realidades.lore.divergente.";

    /** Prefixo das chaves de lore que valem diretamente como chefe. */
    public static final String PREFIXO_CHEFE = "realidades.lore.chefe.";

    /** Prefixo das chaves de cena, que nunca são marcadas. */
    public static final String PREFIXO_CENA = "realidades.cena.";

    /** Ids de divergentes classificados como CHEFE. */
    public static final Set<String> CHEFES = Set.of(
            "dv_general_red",
            "dv_nucleo_cooler",
            "dv_17_18",
            "dv_cell_super",
            "dv_cell_ladrao",
            "dv_rei_piccolo",
            "dv_garlic",
            "dv_hirudegarn",
            "dv_dabura",
            "dv_boo",
            "dv_vegeta_oozaru",
            "dv_ginyu",
            "dv_broly",
            "dv_omega",
            "dv_bills",
            "dv_anomalia",
            "dv_slug",
            "dv_bojack",
            "dv_gomah"
    );

    /** Ids de registro de corpos que contam como chefe. */
    public static final Set<String> CORPOS_CHEFE = Set.of(
            "dragonminez:saga_general_black_robot",
            "dragonminez:saga_metal_cooler_core",
            "dragonminez:saga_a17",
            "dragonminez:saga_a18",
            "dragonminez:saga_cell_superperfect",
            "dragonminez:saga_cell_perfect",
            "dragonminez:saga_piccolo_daimao_young",
            "dragonminez:saga_garlick_jr_transformed",
            "dragonminez:saga_super_hirudegarn",
            "dragonminez:saga_dabura",
            "dragonminez:saga_superbuu",
            "dragonminez:saga_ozaruvegeta",
            "dragonminez:saga_ginyu",
            "dragonminez:saga_broly_lssj",
            "dragonminez:saga_omega_shenron",
            "dragonminez:saga_beerus_serio",
            "dragonminez:saga_super_janemba",
            "dragonminez:saga_slug_giant",
            "dragonminez:saga_bojack_fp",
            "dragonminez:saga_gomah_third_eye"
    );

    /**
     * Decide o nível. Mantida numa classe pura para poder ser testada.
     *
     * @param dimensao id da dimensão da entidade
     * @param corpoComFantasma quando verdadeiro, a entidade não é marcada
     * @param divergenteClienteGlow quando verdadeiro, a entidade não é marcada
     * @param langKey a chave de lore atual da entidade; {@code null} conta como vazia
     * @param registro id de registro do corpo, conferido em {@link #CORPOS_CHEFE}
     */
    public static Nivel classificar(String dimensao, boolean corpoComFantasma, boolean divergenteClienteGlow,
                                    String langKey, String registro) {
        // Calling equals on the constant also rejects a null dimension.
        if (!DIMENSAO.equals(dimensao) || corpoComFantasma || divergenteClienteGlow) {
            return Nivel.NENHUM;
        }

        String key = langKey == null ? "" : langKey;
        // Scene keys are checked first, so they stay unmarked even on a boss body.
        if (key.startsWith(PREFIXO_CENA)) {
            return Nivel.NENHUM;
        }
        // Chave de chefe vale sozinha como CHEFE.
        if (key.startsWith(PREFIXO_CHEFE)) {
            return Nivel.CHEFE;
        }
        if (key.startsWith(PREFIXO_DV)) {
            // "realidades.lore.divergente.dv_boo.nome" yields "dv_boo", giving CHEFE.
            // "realidades.lore.divergente.dv_x" with no dot yields "dv_x", giving COMUM.
            String tail = key.substring(PREFIXO_DV.length());
            int sep = tail.indexOf('.');
            String id = sep >= 0 ? tail.substring(0, sep) : tail;
            // A divergent key always returns here, so a non-boss id stays COMUM even on a boss
            // body.
            return CHEFES.contains(id) ? Nivel.CHEFE : Nivel.COMUM;
        }
        // Outra chave de lore: só o corpo de chefe ainda leva à marca.
        if (registro != null && CORPOS_CHEFE.contains(registro)) {
            return Nivel.CHEFE;
        }
        return Nivel.NENHUM;
    }
}
