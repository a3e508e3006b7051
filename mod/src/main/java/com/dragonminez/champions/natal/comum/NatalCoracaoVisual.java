/*
 * Keeps the animation state of the heart, advanced once per frame by passo with the packet, the
 * time in milliseconds and the frame step in seconds. Each call derives the phase from
 * NatalCoracao.fase, raises one-frame event flags on phase changes, beats and countdown seconds,
 * then eases the continuous fields toward targets chosen by the phase through
 * NatalCoracao.aproxima. One-shot effects are timers aged by idade, and the ring methods turn
 * those timers into a radius and an alpha. All fields are public and are meant to be read after
 * passo.
 */
package com.dragonminez.champions.natal.comum;

import com.dragonminez.champions.natal.comum.NatalCoracao.Fase;

/**
 * O ciclo do coração como valores puros do tempo: a fase decide os alvos, e os valores só andam na direção do alvo.
 */
public final class NatalCoracaoVisual {
    public double vivo;
    public double brilho;
    public double abertura;
    public double geada = 1.0;
    public double altura = 2.3;
    public double disputa;
    public double feixe;
    public double halo;
    public double haloR = 70.0;
    public double faiscas;
    public double marcador;
    public double cortina;
    public double despertar;
    public double giroCoroa;
    public double giroGema;
    public double giroFatias;
    public double batidaFase;
    public double batida;
    /**
     * Effect timers: -1 means inactive, 0 starts the effect, and idade advances them in seconds
     * until their lifetime ends.
     */
    public double estilhaco = -1;
    public double onda = -1;
    public double clarao = -1;
    public double cristais = -1;
    public double ondaBatida = -1;
    public double ondaChao = -1;
    public double desdeFase;
    public double relogio;
    /**
     * 0 means relogio holds the waking progress, 1 means the remaining time, 2 means no clock, in
     * which case relogio keeps its last value.
     */
    public double modoRelogio = 2;
    public boolean estilhacoDeGelo;
    public Fase fase = Fase.DESLIGADO;

    /**
     * Each ev flag is true only for the passo call in which its event happened.
     */
    public boolean evBatida;
    public boolean evDespertou;
    public boolean evConquista;
    public boolean evAdormeceu;
    public boolean evDisputa;
    public boolean evContagem;
    public boolean evFimContagem;
    public boolean evAcordou;
    public int segundo;

    /**
     * faseAntes and primeiro let the first phase seen be adopted without events.
     */
    private Fase faseAntes = Fase.DESLIGADO;
    /**
     * Starts at Long.MIN_VALUE so a countdown second can fire on the very first call, since
     * primeiro does not guard it.
     */
    private long ultimoSegundo = Long.MIN_VALUE;
    private boolean primeiro = true;

    /** Avança o visual em dt segundos: a fase atual, os eventos disparados e os valores aproximando dos alvos. */
    public void passo(NatalCoracao.Pacote pacote, long agora, double dt, double qualidade, boolean fogos) {
        evAcordou = evFimContagem = evContagem = evDisputa = evAdormeceu = evConquista = evDespertou = evBatida = false;
        // Clamps the step to 0..0.25 s: a 2 s stall advances only 0.25 s, and a negative step
        // counts as zero.
        dt = Math.max(0.0, Math.min(0.25, dt));

        Fase next = NatalCoracao.fase(pacote, agora);
        // agitado is the waking progress during DESPERTANDO, 1 when awake or conquered, and 0
        // otherwise.
        double agitado = next == Fase.DESPERTANDO ? NatalCoracao.despertar(pacote, agora) : (next.acordado() || next == Fase.CONQUISTADO) ? 1 : 0;
        this.despertar = agitado;
        if (next != faseAntes) {
            // A primeira fase vista não é transição, é estado herdado: não dispara eventos.
            boolean novo = !primeiro;
            // O despertar só é festejado se o pacote começou há menos de 4 s.
            if ((next == Fase.ABERTO || next == Fase.DISPUTADO)
                    && (faseAntes == Fase.DESPERTANDO || faseAntes == Fase.DORMINDO)
                    && novo && pacote != null && agora - pacote.ini < 4000) {
                evDespertou = true;
                clarao = 0;
                onda = 0;
                ondaChao = 0;
                estilhaco = 0;
                estilhacoDeGelo = true;
            }
            if (next == Fase.DISPUTADO && faseAntes == Fase.ABERTO && novo) evDisputa = true;
            if (next == Fase.CONQUISTADO && novo) {
                evConquista = true;
                clarao = 0;
                onda = 0;
                ondaChao = 0;
                estilhaco = 0;
                estilhacoDeGelo = false;
                // The crystal effect starts only when fogos is set.
                cristais = fogos ? 0 : -1;
            }
            if (next == Fase.ADORMECEU && novo) {
                evAdormeceu = true;
                ondaChao = 0;
            }
            if (next.acordado() && !faseAntes.acordado() && novo) evAcordou = true;
            faseAntes = next;
            // desdeFase restarts at each transition and otherwise accumulates the clamped steps.
            desdeFase = 0;
        } else {
            desdeFase += dt;
        }
        primeiro = false;
        fase = next;

        long restante = NatalCoracao.falta(pacote, next, agora);
        // Rounds milliseconds up to whole seconds: 1 and 1000 give 1, 1001 gives 2, and 0 or a
        // negative value down to -999 gives 0, which fires nothing.
        long s = (restante + 999) / 1000;
        // Fires once per change of the whole second, only from 10 down to 1.
        if ((next == Fase.DESPERTANDO || next == Fase.ABERTO || next == Fase.DISPUTADO) && s >= 1 && s <= 10 && s != ultimoSegundo) {
            if (next == Fase.DESPERTANDO) evContagem = true;
            else evFimContagem = true;
            segundo = (int) s;
        }
        // Updated on every call, so a second already seen does not fire again.
        ultimoSegundo = s;

        boolean acordado = next.acordado();
        double vivoAlvo;
        double brilhoAlvo;
        double feixeAlvo;
        double haloAlvo;
        double haloRAlvo;
        double faiscasAlvo;
        double cortinaAlvo;
        switch (next) {
            case DESPERTANDO -> {
                // With agitado 0.5: vivo 0.1375, brilho 0.6, haloR 47, cortina 0.5.
                vivoAlvo = 0.55 * agitado * agitado;
                brilhoAlvo = 0.3 + 0.6 * agitado;
                feixeAlvo = 0.12 + 0.55 * agitado;
                haloAlvo = 0.15 + 0.75 * agitado;
                haloRAlvo = 70 - 46 * agitado;
                faiscasAlvo = 0.35 * agitado;
                cortinaAlvo = agitado;
            }
            case ABERTO, DISPUTADO, FECHANDO -> {
                vivoAlvo = 1;
                brilhoAlvo = 1;
                feixeAlvo = 0.9;
                haloAlvo = next == Fase.ABERTO ? 0.72 : 0.9;
                haloRAlvo = 24;
                faiscasAlvo = next == Fase.ABERTO ? 0.75 : 1;
                cortinaAlvo = 1;
            }
            case CONQUISTADO -> {
                // y is a step: full for the first 1.2 s of the conquest, then 0, and the easing
                // turns it into a fade.
                double y = desdeFase < 1.2 ? 1 : 0;
                vivoAlvo = y;
                brilhoAlvo = 0.3 + 0.7 * y;
                feixeAlvo = 0.9 * y;
                haloAlvo = 0.9 * y;
                // The halo radius target shrinks from 24 to 14 over the first second of the
                // conquest.
                haloRAlvo = 24 - 10 * Math.min(1, desdeFase);
                faiscasAlvo = y;
                cortinaAlvo = desdeFase < 0.6 ? 1 : 0;
            }
            case ADORMECEU -> {
                vivoAlvo = 0;
                brilhoAlvo = 0.3;
                feixeAlvo = 0;
                haloAlvo = 0;
                haloRAlvo = 24;
                faiscasAlvo = 0;
                cortinaAlvo = 0;
            }
            case DORMINDO -> {
                vivoAlvo = 0;
                brilhoAlvo = 0.3;
                feixeAlvo = 0;
                haloAlvo = 0;
                haloRAlvo = 70;
                faiscasAlvo = 0;
                cortinaAlvo = 0;
            }
            default -> {
                vivoAlvo = 0;
                brilhoAlvo = 0;
                feixeAlvo = 0;
                haloAlvo = 0;
                haloRAlvo = 70;
                faiscasAlvo = 0;
                cortinaAlvo = 0;
            }
        }

        // Passados 1,6 s da conquista, abertura, geada e altura seguem os alvos do coração dormindo.
        Fase visual = next == Fase.CONQUISTADO && desdeFase > 1.6 ? Fase.DORMINDO : next;

        this.vivo = NatalCoracao.aproxima(this.vivo, vivoAlvo, dt, 0.25);
        this.brilho = NatalCoracao.aproxima(this.brilho, brilhoAlvo, dt, 0.3);
        this.abertura = NatalCoracao.aproxima(this.abertura, NatalCoracao.aberturaAlvo(visual, agitado), dt, acordado ? 0.18 : 0.6);
        this.geada = NatalCoracao.aproxima(this.geada, NatalCoracao.geadaAlvo(visual, agitado), dt, acordado ? 0.08 : 0.5);
        this.altura = NatalCoracao.aproxima(this.altura, NatalCoracao.alturaAlvo(visual, agitado), dt, acordado ? 0.3 : 0.8);
        // Ao fechar, a disputa fica onde estava.
        this.disputa = NatalCoracao.aproxima(this.disputa, next == Fase.DISPUTADO ? 1 : (next == Fase.FECHANDO ? this.disputa : 0), dt, 0.2);
        // The beam target is scaled by the quality factor from NatalCoracao.alfaFeixe.
        this.feixe = NatalCoracao.aproxima(this.feixe, feixeAlvo * NatalCoracao.alfaFeixe(qualidade), dt, 0.35);
        this.halo = NatalCoracao.aproxima(this.halo, haloAlvo, dt, 0.5);
        // While awake the radius target wobbles by up to 2 around its value, driven by giroGema.
        this.haloR = NatalCoracao.aproxima(this.haloR, haloRAlvo + (acordado ? 2 * Math.sin(giroGema * 0.4) : 0), dt, 0.5);
        this.faiscas = NatalCoracao.aproxima(this.faiscas, faiscasAlvo, dt, 0.3);
        this.marcador = NatalCoracao.aproxima(this.marcador, (acordado || next == Fase.DESPERTANDO) ? NatalCoracao.alfaMarcador(qualidade) : 0, dt, 0.3);
        this.cortina = NatalCoracao.aproxima(this.cortina, cortinaAlvo, dt, next == Fase.CONQUISTADO ? 0.15 : 0.25);

        if (next == Fase.DESPERTANDO) {
            this.relogio = agitado;
            this.modoRelogio = 0;
        } else if (next == Fase.ABERTO || next == Fase.DISPUTADO) {
            this.relogio = NatalCoracao.resta(pacote, agora);
            this.modoRelogio = 1;
        } else if (next == Fase.FECHANDO) {
            this.relogio = 0;
            this.modoRelogio = 1;
        } else {
            this.modoRelogio = 2;
        }

        // Rotations accumulate without bound; with abertura and disputa both at 1 the crown turns
        // 1.97 per second.
        giroCoroa += dt * (0.22 + 0.45 * this.abertura + 1.3 * this.disputa);
        giroGema += dt * (0.3 + 0.45 * this.vivo);
        giroFatias += dt * 0.12;

        double bpm = NatalCoracao.bpm(next, agitado);
        double batidaAntes = this.batidaFase;
        // batidaFase counts beats at bpm/60 per second; a beat event fires when its integer part
        // changes, so at 60 bpm and a 0.05 s step one fires every 20 steps, and crossing two beats
        // in one step still gives one event.
        this.batidaFase += dt * bpm / 60.0;
        if (Math.floor(this.batidaFase) != Math.floor(batidaAntes)) {
            evBatida = true;
            ondaBatida = 0;
        }
        this.batida = NatalCoracao.batida(this.batidaFase);

        // Aging runs after the events set timers to 0, so a timer started in this call already
        // reads dt.
        estilhaco = idade(estilhaco, dt, 1.6);
        onda = idade(onda, dt, 1.6);
        clarao = idade(clarao, dt, 1.5);
        cristais = idade(cristais, dt, 2.2);
        ondaBatida = idade(ondaBatida, dt, 1.4);
        ondaChao = idade(ondaChao, dt, 1.6);
    }

    /**
     * Example: v 1.5, dt 0.2, vida 1.6 gives 1.7 > 1.6, so the timer ends at -1.
     */
    static double idade(double v, double dt, double vida) {
        if (v < 0) return -1;
        return v + dt > vida ? -1 : v + dt;
    }

    /** O anel da batida: cresce até o raio máximo em 1,2 s. */
    public double ondaBatidaRaio(double maxRaio) {
        // At ondaBatida 0.6 the ring is at half radius; from 1.2 s until the 1.4 s lifetime it
        // stays at full radius with zero alpha.
        return ondaBatida < 0 ? 0 : maxRaio * Math.min(1, ondaBatida / 1.2);
    }

    public double ondaBatidaAlfa() {
        // The alpha falls linearly to zero over 1.2 s and is scaled between 0.35 and 1 by vivo.
        return ondaBatida < 0 ? 0 : (1 - Math.min(1, ondaBatida / 1.2)) * (0.35 + 0.65 * vivo);
    }

    /** O anel grande que varre o chão. */
    public double ondaGrandeRaio(double maxRaio) {
        // Eases out to maxRaio + 2 in 1.1 s: at 0.55 s p is 0.5 and the radius is about 0.82 of
        // the full size.
        return ondaChao < 0 ? 0 : (maxRaio + 2) * (1 - Math.pow(1 - Math.min(1, ondaChao / 1.1), 2.5));
    }

    public double ondaGrandeAlfa() {
        if (ondaChao < 0) return 0;
        double p = Math.min(1, ondaChao / 1.1);
        // Fades as (1 - p)^1.3, peaking at 0.45 while ADORMECEU and 0.95 otherwise.
        return Math.pow(1 - p, 1.3) * (fase == Fase.ADORMECEU ? 0.45 : 0.95);
    }

    public boolean visivel() {
        return fase != Fase.DESLIGADO;
    }
}
