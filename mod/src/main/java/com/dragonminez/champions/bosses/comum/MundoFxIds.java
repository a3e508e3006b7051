/*
 * Shared effect id strings, the fall-scene timings in seconds with millisecond forms, the crater
 * radius, and border and core colors for each category.
 */
package com.dragonminez.champions.bosses.comum;

public final class MundoFxIds {
    public static final String ESTRELA = "estrela";
    public static final String QUEDA = "queda";
    public static final String CRATERA = "cratera";
    public static final String GOLPE = "golpe";
    public static final String RASTRO = "rastro";
    public static final String COLETOU = "coletou";
    public static final String SEM_VEZ = "rastro_sem_vez";
    public static final String BONUS = "bonus";
    public static final String FIM = "fim";

    // Tempos da cena de queda, em segundos.
    public static final double T_IMPACTO = 2.25d;
    public static final double T_CRATERA = 5.05d;
    public static final double T_TITULO = 6.75d;
    public static final double T_FIM_CENA = 10.0d;
    /**
     * The millisecond forms truncate. Example: 2.25 s gives 2250 and 10.0 s gives 10000.
     */
    public static final long IMPACTO_MS = (long) (T_IMPACTO * 1000d);
    public static final long CRATERA_MS = (long) (T_CRATERA * 1000d);
    public static final long QUEDA_CENA_MS = (long) (T_FIM_CENA * 1000d);
    public static final float CRATERA_RAIO = 11.5f;

    /**
     * Six-hex-digit RGB values with no alpha byte.
     */
    public static final int COR_MUNDIAL_BORDA = 0xFF7A4D;
    public static final int COR_MUNDIAL_MIOLO = 0xFFD2B8;
    public static final int COR_UNIVERSAL_BORDA = 0xA78BFF;
    public static final int COR_UNIVERSAL_MIOLO = 0xE2DAFF;

    private MundoFxIds() {
    }
}
