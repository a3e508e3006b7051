/*
 * Lists the places a Beerus saga step can require, each with a dimension id, an optional biome id
 * or biome tag, and a note. BeerusObjetivos.lugar turns a constant into a condition: a null
 * dimension means no requirement, and a null biome gives a dimension-only AND group.
 */
package com.dragonminez.common.quest;

/**
 * Cenarios da saga do Beerus: dimensao e bioma (opcional) exigidos pelo passo,
 * com uma nota descrevendo o lugar.
 */
enum BeerusCenarios {
    /**
     * SEM has a null dimension, so lugar returns null for it and the step gets no place condition.
     */
    SEM(null, null, "sem exigencia de lugar"),
    TERRA("minecraft:survival_smp", null, "Terra (mundo aberto)"),
    PLANETA_BEERUS("dragonminez:space", null, "K: Planeta de Beerus (hoje: dimensao do espaco)"),
    PLANETA_BANQUETE("dragonminez:planet_surface", null, "planeta gerado qualquer (ja existe)"),
    KAIO("dragonminez:otherworld", null, "Outro Mundo aberto, Kaio em 54,190,1082 (sem arena: conferencia 2)"),
    SAGRADO("dragonminez:sacredkaiplanet", null, "Planeta Sagrado dos Kaioshins (ja existe)"),
    /**
     * TERRA, NAVIO, CAVERNA, OCEANO and NUVENS all share survival_smp with no biome, so they
     * produce equal conditions and differ only in nota.
     */
    NAVIO("minecraft:survival_smp", null, "K: Navio Princesa Bulma (hoje: mundo aberto da Terra)"),
    /**
     * The leading # marks a biome tag. lugar passes the string unchanged as the BIOME condition's
     * biome value.
     */
    CIDADE("minecraft:survival_smp", "#dragonminez:is_plains", "K: avenida da cidade (hoje: planicie)"),
    CANION("minecraft:survival_smp", "dragonminez:rocky", "bioma rochoso (ja existe)"),
    CAVERNA("minecraft:survival_smp", null, "K: caverna de cristal (hoje: mundo aberto)"),
    OCEANO("minecraft:survival_smp", null, "mar aberto da Terra"),
    NUVENS("minecraft:survival_smp", null, "ceu da Terra"),
    ESPACO("dragonminez:space", null, "espaco (ja existe)"),
    PRAIA("minecraft:survival_smp", "#minecraft:is_beach", "praia (bioma ja existe)"),
    VISAO("dragonminez:planet_surface", null, "visao do Planeta Vegeta antigo (hoje: planeta gerado)"),
    NAMEK("dragonminez:namek", null, "Namek (ja existe)"),
    DEMONIO("dragonminez:demon_realm", null, "Reino Demoniaco (ja existe)");

    final String dimensao;
    final String bioma;
    final String nota;

    BeerusCenarios(String dimensao, String bioma, String nota) {
        this.dimensao = dimensao;
        this.bioma = bioma;
        this.nota = nota;
    }
}
