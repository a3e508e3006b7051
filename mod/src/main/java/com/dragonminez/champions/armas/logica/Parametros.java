/*
 * Holds the simulation's tunable numbers as public fields. Most are doubles, and paradas is an
 * array. The method por writes a double field found by name through reflection, and ler reads a
 * field by name. Callers can therefore adjust tuning from strings such as config keys without a
 * setter per field. clone gives each copy its own paradas array, so editing one copy's stop table
 * never changes another's.
 */
package com.dragonminez.champions.armas.logica;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Parâmetros ajustáveis da simulação; {@link #por} e {@link #ler} acessam os
 * campos pelo nome.
 */
public final class Parametros implements Cloneable {
    /** Buffer do ataque. */
    public double bufferMs = 200;
    /**
     * This is the only array field, so por rejects it and clone has to copy it separately.
     */
    public double[] paradas = {60, 100, 150, 200, 150, 230, 300, 500};
    public double guardaAngulo = 120;

    // ---- bloqueio e parry ----
    public double parryJanelaMs = 200, parryMinMs = 50;
    /**
     * Suffixes give the unit: Ms fields are milliseconds and Ticks fields are ticks, as in
     * atordoaPvpTicks and quebraPveTicks below.
     */
    public double parryPassoMs = 50, parryResetMs = 500;
    public double perfeitoFracao = 0.5;
    public double parryVazioMs = 300, contraJanelaMs = 600;
    public double atordoaPvpTicks = 20, atordoaPveTicks = 40;
    public double aparadoMs = 600, bloqueioMaxMs = 350;

    // ---- postura e quebra ----
    public double posturaMax = 100, posturaBloqueioMult = 1.25;
    public double posturaParry = 15, posturaPerfeito = 30;
    public double posturaCancelaAntes = 8;
    public double posturaRegenAtrasoMs = 1500, posturaRegenPorS = 15, posturaRegenGuardaMult = 1.5;
    public double quebraPvpTicks = 20, quebraPveTicks = 60;
    public double quebraProtecaoTicks = 20;
    public double liberaMovFracao = 0.5;

    // ---- janelas do combo/carga ----
    public double comboGracaMs = 300;
    public double seguraFormeMs = 200, cargaCheiaMs = 800, cargaMaxMs = 2000;

    // ---- física e locomoção ----

    public double magnetCone = 60, magnetExtra = 2.0, magnetVelMax = 0.55;
    public double distanciaAlvo = 1.1;
    public double dashMs = 250, dashDist = 3.5, dashRecargaMs = 350, posDashInvestidaMs = 150;
    public double zanzokenDist = 2.6, zanzokenMs = 150, fluxoJanelaMs = 450;
    public double emendaFolgaMs = 50;
    public double misturaTardeMs = 120, misturaAparadoMs = 75;
    public double andarVel = 0.21585000000000001, guardaVel = 0.10, cimaVel = 0.6;
    public double pulo = 0.42, gravidade = 0.08, arrasto = 0.98;
    public double gravidadeGolpeAr = 0.25;
    public double lancaVy = 0.7, saltoVy = 0.86;
    public double gravidadeApanhando = 0.60, refrescoAr = 0.24;
    public double meteoroVy = -0.9, chaoMs = 700, levantaMs = 450;
    public double cargaMaxPesadaMs = 2600;
    public double armaduraMult = 0.5;

    // ---- ritmo ----

    public double ritmoMax = 3.0, ritmoDano = 0.20, ritmoPostura = 0.25, ritmoVel = 0.08;

    /** Salto temporal. */
    public double saltoTemporalMs = 400;

    public double iaiPressaVel = 4.0, iaiPressaApos = 50;

    public double aguardarSeguraMs = 120;
    public double iaiEmbainhaVel = 4.0;
    public double arcoRaio = 0.36;

    // ---- demais físicas de combate ----

    public double kiMax = 100, kiAlcancePorComp = 0.66;
    public double cenaDanoMult = 9.0, cenaTetoJogador = 0.35;
    public double raioCorpo = 0.3, alturaCorpo = 1.8, raioCapsula = 0.36, arenaRaio = 13.4;
    /**
     * amostrasMeioTick is a count but is stored as a double so that por can set it. The same holds
     * for cleaveAlvos and cleaveAlvosAmplo.
     */
    public double pontaFracao = 0.75, amostrasMeioTick = 4;
    public double finalAlcance = 4.0;

    // ---- Cleave por golpe ----

    public double cleave = 0;

    /**
     * cleave and cleaveJogadores are doubles too, so por can reach them; any numeric meaning
     * beyond that depends on the code that reads them.
     */
    public double cleaveJogadores = 0;
    public double cleaveFracao = 0.65, cleaveFracaoPesado = 0.8, cleavePostura = 0.5;
    public double cleaveArco = 25, cleaveAlcance = 0.6;
    public double cleaveAlvos = 4, cleaveAlvosAmplo = 6;
    public double cleaveGracaMs = 450;

    /**
     * Ajusta um parâmetro double pelo nome; false se não existir ou não for double. */
    public boolean por(String nome, double valor) {
        try {
            Field f = Parametros.class.getField(nome);
            // The type must be exactly double.class, so the paradas array is refused. Static
            // fields are refused because they belong to the class and not to this instance.
            if (f.getType() != double.class || Modifier.isStatic(f.getModifiers())) return false;
            f.setDouble(this, valor);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Unknown names and blocked access report false instead of throwing, so a bad key in a
            // batch of settings only fails that one key.
            return false;
        }
    }

    public double ler(String nome) {
        try {
            // Unlike por, this does no type or static check. A name that does not exist gives NaN,
            // which callers can test with Double.isNaN.
            return Parametros.class.getField(nome).getDouble(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return Double.NaN;
        }
    }

    /**
     * Cópia rasa, com o vetor de paradas copiado. */
    @Override
    public Parametros clone() {
        try {
            Parametros p = (Parametros) super.clone();
            // super.clone copies the primitive fields by value but shares the array reference.
            // Copying paradas here keeps changes to one copy's stop table out of the other.
            p.paradas = paradas.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            // Unreachable because the class implements Cloneable, so a checked exception is turned
            // into an error.
            throw new AssertionError(e);
        }
    }
}
