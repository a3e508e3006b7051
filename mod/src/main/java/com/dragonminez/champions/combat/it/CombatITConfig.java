package com.dragonminez.champions.combat.it;

/**
 * Parâmetros da Transmissão de Combate.
 *
 * <p>Os getters prendem o valor no intervalo permitido e usam o padrão quando ele está ausente (ou,
 * nos decimais, não é finito).</p>
 */
public final class CombatITConfig {

    /** Alcance padrão, em blocos. */
    public static final double ALCANCE = 40.0;

    /** Janela padrão do elo, em segundos. */
    public static final int JANELA_ELO = 12;

    /** Custo padrão de ki, em porcentagem. */
    public static final double CUSTO_KI_PCT = 8.0;

    /** Recarga base padrão, em ticks. */
    public static final int RECARGA_TICKS = 140;

    /** Acréscimo padrão da recarga por nível, em ticks. */
    public static final int RECARGA_POR_NIVEL = 8;

    /** Preparo padrão, em ticks. */
    public static final int PREPARO_TICKS = 7;

    /** Distância padrão da chegada até o alvo, em blocos. */
    public static final double DISTANCIA_CHEGADA = 2.2;

    public boolean isEnabled() {
        // A null value counts as enabled. itPartyQualquerLugar is the reverse: null counts as
        // false.
        return enabled == null || enabled;
    }

    public double getAlcance() {
        return prender(alcance, ALCANCE, 4.0, 128.0);
    }

    public int getJanelaElo() {
        return prender(janelaElo, JANELA_ELO, 1, 120);
    }

    /** A janela do elo em ticks do servidor (20 por segundo). */
    public int getJanelaEloTicks() {
        // Twelve seconds gives 240 ticks. The clamp at 120 s caps this at 2400.
        return getJanelaElo() * 20;
    }

    public double getCustoKiPct() {
        return prender(custoKiPct, CUSTO_KI_PCT, 0.0, 100.0);
    }

    public int getRecargaTicks() {
        return prender(recargaTicks, RECARGA_TICKS, 0, 12000);
    }

    public int getRecargaPorNivel() {
        return prender(recargaPorNivel, RECARGA_POR_NIVEL, 0, 1200);
    }

    public int getPreparoTicks() {
        return prender(preparoTicks, PREPARO_TICKS, 0, 60);
    }

    public double getDistanciaChegada() {
        return prender(distanciaChegada, DISTANCIA_CHEGADA, 1.0, 6.0);
    }

    public boolean isItPartyQualquerLugar() {
        return itPartyQualquerLugar != null && itPartyQualquerLugar;
    }

    public boolean isToqueSemAlvoPasso() {
        return toqueSemAlvoPasso == null || toqueSemAlvoPasso;
    }

    public boolean isAvisoNoAlvo() {
        return avisoNoAlvo == null || avisoNoAlvo;
    }

    public boolean isCameraNaChegada() {
        return cameraNaChegada == null || cameraNaChegada;
    }

    public int getTravaChegadaTicks() {
        // The default 15 is a literal here, repeated in the field, with no named constant. It is
        // clamped to 0–40.
        return prender(travaChegadaTicks, 15, 0, 40);
    }

    private static double prender(Double valor, double padrao, double min, double max) {
        // NaN and infinities fall back to the default before clamping. For example, alcance 500
        // becomes 128 and 2 becomes 4.
        double v = (valor == null || !Double.isFinite(valor)) ? padrao : valor;
        return Math.max(min, Math.min(max, v));
    }

    private static int prender(Integer valor, int padrao, int min, int max) {
        int v = valor == null ? padrao : valor;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Boxed types let a value be absent (null), and each getter then falls back to its default.
     */
    private Boolean enabled = true;
    private Double alcance = ALCANCE;
    private Integer janelaElo = JANELA_ELO;
    private Double custoKiPct = CUSTO_KI_PCT;
    private Integer recargaTicks = RECARGA_TICKS;
    private Integer recargaPorNivel = RECARGA_POR_NIVEL;
    private Integer preparoTicks = PREPARO_TICKS;
    private Double distanciaChegada = DISTANCIA_CHEGADA;
    private Boolean itPartyQualquerLugar = false;
    private Boolean toqueSemAlvoPasso = true;
    private Boolean avisoNoAlvo = true;
    private Boolean cameraNaChegada = true;
    private Integer travaChegadaTicks = 15;
}
