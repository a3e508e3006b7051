/*
 * Refusal stamps, each holding a short suffix that chave turns into a full translation key.
 */
package com.dragonminez.champions.fight.ameaca;

public enum AmeacaCarimbo {
    SEM_ALVO("sem_alvo"),
    SEM_BARRAS("sem_barra"),
    RECARGA("recarga"),
    SEM_KI("sem_ki"),
    OCUPADO("ocupado"),
    AREA_PROTEGIDA("regiao"),
    MAO_OCUPADA("mao"),
    FORA_DE_ALCANCE("alcance"),
    SEM_ESPACO("sem_espaco"),
    ATORDOADO("atordoado"),
    INDISPONIVEL("indisponivel");

    private final String chave;

    AmeacaCarimbo(String chave) {
        this.chave = chave;
    }

    /**
     * SEM_BARRAS gives gui.dragonminez.ameaca.recusa.sem_barra; suffixes need not match constant
     * names.
     */
    public String chave() {
        return "gui.dragonminez.ameaca.recusa." + this.chave;
    }
}
