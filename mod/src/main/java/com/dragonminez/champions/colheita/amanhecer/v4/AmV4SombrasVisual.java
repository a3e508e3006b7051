package com.dragonminez.champions.colheita.amanhecer.v4;

/**
 * Visual options of the Shadows piece, sent to the clients in the {@code sombrasVisual} state field and changed through
 * {@code /amanhecerv4 sombras <chave> <valor>}.
 */
public final class AmV4SombrasVisual {

    public boolean palco = true;

    public boolean reflexo = true;
    /**
     * Kept in [0.1, 0.5] by normalizar(). A non-finite value falls back to 0.25.
     */
    public double reflexoEscala = 0.25;

    public boolean prenuncio = true;
    /**
     * Kept in [0, 2]. A non-finite value falls back to 1.0.
     */
    public double prenuncioForca = 1.0;

    public boolean mundoPinta = true;

    public boolean tiros = true;

    public boolean corposBrancos = true;

    public boolean queda = true;

    public boolean camPuxao = true;

    public boolean cartaoNoShift = true;

    public boolean tetoParticulas = false;

    /** Clamps {@code v} to [min, max]; non-finite values become {@code def}. */
    static double fin(double v, double def, double min, double max) {
        // For example, fin(0.7, 0.25, 0.1, 0.5) gives 0.5, and fin(NaN, 0.25, 0.1, 0.5) gives
        // 0.25.
        return !Double.isFinite(v) ? def : Math.max(min, Math.min(max, v));
    }

    /**
     * Clamps both numbers into the same ranges NUMS gives the command. Flags are not touched.
     */
    public AmV4SombrasVisual normalizar() {
        reflexoEscala = fin(reflexoEscala, 0.25, 0.1, 0.5);
        prenuncioForca = fin(prenuncioForca, 1.0, 0.0, 2.0);
        return this;
    }

    // — named accessors —————————————————————————————————————

    public static final String[] BOOLS = {
        "palco", "reflexo", "prenuncio", "mundoPinta", "tiros", "corposBrancos",
        "queda", "camPuxao", "cartaoNoShift", "tetoParticulas"};
    /**
     * The bounds here must match normalizar(), or a value the command accepts would be clamped
     * afterwards.
     */
    public static final String[][] NUMS = {
        {"reflexoEscala", "0.1", "0.5"},
        {"prenuncioForca", "0", "2"}};

    /** Reads a flag by name; unknown names read {@code cartaoNoShift}. */
    public boolean bool(String k) {
        switch (k) {
            case "palco": return palco;
            case "reflexo": return reflexo;
            case "prenuncio": return prenuncio;
            case "mundoPinta": return mundoPinta;
            case "tiros": return tiros;
            case "corposBrancos": return corposBrancos;
            case "queda": return queda;
            case "camPuxao": return camPuxao;
            case "tetoParticulas": return tetoParticulas;
            default: return cartaoNoShift;
        }
    }

    /** Sets a flag by name; unknown names set {@code cartaoNoShift}. */
    public void bool(String k, boolean v) {
        switch (k) {
            case "palco": palco = v; break;
            case "reflexo": reflexo = v; break;
            case "prenuncio": prenuncio = v; break;
            case "mundoPinta": mundoPinta = v; break;
            case "tiros": tiros = v; break;
            case "corposBrancos": corposBrancos = v; break;
            case "queda": queda = v; break;
            case "camPuxao": camPuxao = v; break;
            case "tetoParticulas": tetoParticulas = v; break;
            default: cartaoNoShift = v; break;
        }
    }

    /** Reads a number by name; anything but {@code reflexoEscala} reads {@code prenuncioForca}. */
    public double num(String k) {
        return "reflexoEscala".equals(k) ? reflexoEscala : prenuncioForca;
    }

    /** Sets a number by name and clamps it. */
    public void num(String k, double v) {
        // Unknown names write prenuncioForca. normalizar() then clamps both numbers, so
        // out-of-range input never stays stored.
        if ("reflexoEscala".equals(k)) reflexoEscala = v;
        else prenuncioForca = v;
        normalizar();
    }
}
