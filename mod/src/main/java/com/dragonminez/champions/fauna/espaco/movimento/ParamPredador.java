/*
 * Holds the tunable numbers for a predator's movement, grouped by the phase names in the code:
 * espreita, aviso, mira, arrancada, passa, volta with cansaço, and ronda. Three static factories
 * return presets, one with the defaults and two that override a subset of fields. copia builds an
 * independent duplicate. Every field is a public, mutable primitive, and each factory call creates
 * a new object, so editing one returned preset never changes another.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

// Parâmetros do predador.
public final class ParamPredador {

    // ESPREITA
    public double raioEspreita = 44.0;
    public double alturaEspreita = 8.0;

    public double velEspreita = 1.1;
    public double giroGrausS = 40.0;
    public double aceleracaoBps2 = 12.0;
    public int espreitaMinPassos = 60;

    // AVISO
    public int avisoPassos = 30;
    public double travaFracao = 0.6;

    public double raioLinha = 9.0;

    // MIRA
    public double recuoAviso = 4.0;
    public double giroMiraGrausS = 240.0;
    public double velMira = 0.1;
    public double nariz = 10.0;

    // ARRANCADA
    public double velArrancada = 4.0;
    public int arrancadaPassos = 20;
    public double rampa = 0.9;
    public double frenagem = 0.45;

    // PASSA
    public double velPassa = 0.6;
    public int passaPassos = 10;
    public double giroPassaGrausS = 6.0;

    // VOLTA e cansaço
    public double velVolta = 1.2;
    public int voltaMinPassos = 30;
    public int voltaMaxPassos = 160;
    public int passadasAteCansar = 3;
    public int cansaPassos = 100;
    public double velCansa = 0.06;
    public double distMinAviso = 14.0;

    // RONDA
    public double raioRonda = 78.0;
    public double velRonda = 1.0;

    // Predefinição com os valores padrão.
    public static ParamPredador talhaCometa() {
        // The defaults come straight from the field initialisers. A fresh instance is built on
        // every call, so callers may change it freely.
        return new ParamPredador();
    }

    // Predefinição do mergulho da carpideira.
    public static ParamPredador mergulhoCarpideira() {
        // Seven fields are not assigned here and keep their defaults: aceleracaoBps2, travaFracao,
        // giroMiraGrausS, velMira, giroPassaGrausS, cansaPassos and velCansa.
        ParamPredador p = new ParamPredador();
        p.raioEspreita = 16.0;
        p.alturaEspreita = 4.0;
        p.velEspreita = 0.45;
        p.giroGrausS = 70.0;
        p.espreitaMinPassos = 0;
        p.avisoPassos = 16;
        p.raioLinha = 2.5;
        p.recuoAviso = 1.0;
        p.nariz = 1.5;
        p.velArrancada = 2.4;
        p.arrancadaPassos = 14;
        p.rampa = 0.45;
        p.frenagem = 0.30;
        p.velPassa = 0.4;
        p.passaPassos = 8;
        p.velVolta = 0.8;
        p.voltaMinPassos = 20;
        p.voltaMaxPassos = 80;
        p.passadasAteCansar = 0;
        p.distMinAviso = 5.0;
        p.raioRonda = 16.0;
        p.velRonda = 0.35;
        return p;
    }

    // Predefinição da estocada da fiandeira.
    public static ParamPredador estocadaFiandeira() {
        // This preset assigns the same fields as mergulhoCarpideira, with different values, so the
        // same seven fields keep their defaults. For example, giroMiraGrausS stays at 240.0.
        ParamPredador p = new ParamPredador();
        p.raioEspreita = 12.0;
        p.alturaEspreita = 3.0;
        p.velEspreita = 0.6;
        p.giroGrausS = 120.0;
        p.espreitaMinPassos = 0;
        p.avisoPassos = 14;
        p.raioLinha = 1.6;
        p.recuoAviso = 0.6;
        p.nariz = 3.0;
        p.velArrancada = 2.0;
        p.arrancadaPassos = 10;
        p.rampa = 0.5;
        p.frenagem = 0.25;
        p.velPassa = 0.4;
        p.passaPassos = 6;
        p.velVolta = 0.9;
        p.voltaMinPassos = 10;
        p.voltaMaxPassos = 60;
        p.passadasAteCansar = 0;
        p.distMinAviso = 3.0;
        p.raioRonda = 10.0;
        p.velRonda = 0.5;
        return p;
    }

    // Cópia valor a valor.
    public ParamPredador copia() {
        // All 29 fields are copied one by one. Because they are primitives, the copy shares no
        // state with the original. A field added to the class needs a matching line here, or
        // copies will silently reset it to its initialiser value.
        ParamPredador c = new ParamPredador();
        c.raioEspreita = this.raioEspreita;
        c.alturaEspreita = this.alturaEspreita;
        c.velEspreita = this.velEspreita;
        c.giroGrausS = this.giroGrausS;
        c.aceleracaoBps2 = this.aceleracaoBps2;
        c.espreitaMinPassos = this.espreitaMinPassos;
        c.avisoPassos = this.avisoPassos;
        c.travaFracao = this.travaFracao;
        c.raioLinha = this.raioLinha;
        c.recuoAviso = this.recuoAviso;
        c.giroMiraGrausS = this.giroMiraGrausS;
        c.velMira = this.velMira;
        c.nariz = this.nariz;
        c.velArrancada = this.velArrancada;
        c.arrancadaPassos = this.arrancadaPassos;
        c.rampa = this.rampa;
        c.frenagem = this.frenagem;
        c.velPassa = this.velPassa;
        c.passaPassos = this.passaPassos;
        c.giroPassaGrausS = this.giroPassaGrausS;
        c.velVolta = this.velVolta;
        c.voltaMinPassos = this.voltaMinPassos;
        c.voltaMaxPassos = this.voltaMaxPassos;
        c.passadasAteCansar = this.passadasAteCansar;
        c.cansaPassos = this.cansaPassos;
        c.velCansa = this.velCansa;
        c.distMinAviso = this.distMinAviso;
        c.raioRonda = this.raioRonda;
        c.velRonda = this.velRonda;
        return c;
    }
}
