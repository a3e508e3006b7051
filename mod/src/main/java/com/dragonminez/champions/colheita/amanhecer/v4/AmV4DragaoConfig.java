/*
 * Dragon settings with two mode names. modo(String) turns any text into one of the two constants,
 * with "polido" as the fallback. normalizar applies that to the stored mode and clamps teto into 0
 * to 20000.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

public final class AmV4DragaoConfig {

    public static final String POLIDO = "polido";

    public static final String ALMAS = "almas";

    public boolean ativo = true;

    public String modo = POLIDO;

    public boolean reduzido = false;

    public boolean fitas = true;

    public boolean fx = true;

    public boolean contorno = true;

    public boolean textura = true;

    public boolean polimento = true;

    /**
     * Zero or less means no cap, and status prints it as "sem".
     */
    public int teto = 0;

    /**
     * Matches after trimming and ignoring case. For example, " Almas " gives ALMAS, while null or
     * any other word gives POLIDO.
     */
    public static String modo(String nome) {
        return nome != null && ALMAS.equalsIgnoreCase(nome.trim()) ? ALMAS : POLIDO;
    }

    public AmV4DragaoConfig normalizar() {
        this.modo = modo(this.modo);
        this.teto = Math.max(0, Math.min(20000, this.teto));
        return this;
    }
}
