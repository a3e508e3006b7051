/*
 * Holds the shared names and fixed values for the live event: mod, show and channel identifiers,
 * dimension and effects names, the world origin and disc radius, the NBT key, the config location,
 * a render layer, an animation path and a default cosmetic.
 */
package com.dragonminez.champions.eventoaovivo.comum;

public final class EvIds {

    public static final String MOD = "dragonminez";
    public static final String SHOW = "halloween_2026";
    public static final String CANAL = "evento_ao_vivo";
    public static final String VERSAO_CANAL = "1";

    public static final String DIMENSAO = "evento";
    public static final String EFEITOS = "evento";

    private EvIds() {
    }

    public static final double[] ORIGEM = {0, 120, 0};
    public static final int DISCO_RAIO = 31;

    public static final String NBT = "DragonMineZEventoAoVivo";
    public static final String PASTA_CONFIG = "dragonminez/evento_ao_vivo";
    /**
     * The file name is the show identifier followed by ".json", so it changes whenever SHOW
     * changes.
     */
    public static final String ARQUIVO_CONFIG = SHOW + ".json";

    public static final int CAMADA_CORPO = 45;
    public static final String ANIMACOES = "animations/entity/races/evento.animation.json";
    public static final String COSMETICO_PADRAO = "champions:noite_eterna_lanterna";
}
