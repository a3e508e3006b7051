/*
 * Holds the scene loop's mutable variables as public fields, each with its own start value, and
 * limpar() writes every one of them back to exactly that start value, so a reset instance matches
 * a freshly built one.
 */
package com.dragonminez.champions.cosmos.fenda;

/**
 * Variáveis do loop da cena, guardadas por campo; {@link #limpar()} devolve todas ao valor inicial.
 */
public final class FendaEstado {

    public double t;
    public double g = 1.0;
    public double tq;
    public double ins;
    /** começa negativo até ser resolvido */
    public double dtR = -1.0;

    /**
     * Fields without an initializer start at Java's default of 0.0 (false for the booleans), and
     * limpar restores those zeros too.
     */
    public double onda = 1.0, clar, membrana, incha, rompe, colapso, respira;
    public double forca = 1.0, brilhoCentro = 1.0, cacos = 1.0, sumirTrincas = 1.0;
    public double relampago;

    public double estrela, estrelaTam, pulsoM;
    /** negativo = ainda não resolvido */
    public int arcosN = -1;
    public double exposicao = 1.0, clarao, aberracao, radial;
    public boolean disparaImpacto;
    public double anelAbre = 1.0;
    public double runas = 1.0, gira, anelPulso, explode;
    public double anelAlfa = 1.0, placaAlfa = 1.0, placaTrem, placaBrilho = 1.0;
    public double placaFrac;
    /** {@code -1} = não está correndo */
    public double ondaZero = -1.0;
    /**
     * ondaImplosao starts at -1.0, the same start value as ondaZero.
     */
    public double ondaImplosao = -1.0, flashImplosao;
    public boolean janela;

    /**
     * Each assignment here must match the field's initializer above; a field added without a
     * matching reset would carry its last value into the next run.
     */
    public void limpar() {
        t = 0; g = 1.0; tq = 0.0; ins = 0.0; dtR = -1.0; onda = 1.0;
        clar = membrana = incha = rompe = colapso = respira = 0.0;
        forca = brilhoCentro = cacos = sumirTrincas = 1.0; relampago = 0.0;
        estrela = estrelaTam = pulsoM = 0.0; arcosN = -1;
        exposicao = 1.0; clarao = aberracao = radial = 0.0; disparaImpacto = false;
        anelAbre = 1.0;
        runas = 1.0; gira = anelPulso = explode = 0.0;
        anelAlfa = placaAlfa = 1.0; placaTrem = 0.0; placaBrilho = 1.0; placaFrac = 0.0;
        ondaZero = -1.0; ondaImplosao = -1.0; flashImplosao = 0.0; janela = false;
    }
}
