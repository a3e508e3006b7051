/*
 * Runs the timed rules of the clock fight, one time step per avancar call. Each step moves the
 * sand and ceiling levels at the rates set by the step before. It then runs the hour cycle
 * (warning, three ticks, strike, echo), opens or feeds a rewind window, and sets new rates. The
 * caller fills a Sinais snapshot before each call and gets events through an Ouvinte. All state
 * lives in the fields, so calls must come with rising times, and the getters read it between
 * calls.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import java.util.Random;

public final class RelojoeiroRegras {

    private final RelojoeiroAjustes ajustes;
    /**
     * Ceiling per phase, read only through teto(int), which clamps the phase to indices 0 to 2.
     */
    private final double[] tetos; // TETO POR FASE
    private final Random sorteio;

    private boolean iniciado;
    private long ultimoMs;
    private long inicioMs;

    private long ultimaHoraMs; // ÚLTIMA BATIDA
    /**
     * Set to the arm time plus horaAvisoMs when the warning starts, so a warning that arms late
     * also strikes late.
     */
    private long batidaMs; // QUANDO BATE
    private long ecoFimMs; // ECO DA BATIDA ATÉ (0 = SEM ECO)
    private long naoAntesMs; // NÃO DISPARA ANTES DE (PÓS-REBOBINADA)
    private boolean noAviso; // ESTÁ NO TIC-TAC
    private int tiques; // TIQUES JÁ SOADOS
    private int horas; // BATIDAS CONTADAS

    /**
     * Also serves as the rewind flag: rebobinando() is true while this is nonzero, and
     * fimRebobinar sets it back to 0.
     */
    private long janelaIniMs; // 0 = SEM REBOBINADA
    private long janelaFimMs;
    private long proxRebobinarMs;
    private int rebobinadas;
    /**
     * Fraction requested so far in the current window; it resets to 0 when a window opens and
     * never goes past rebFracao.
     */
    private double pedidoTotal;

    private double areia;
    private double teto;
    /**
     * Both rates are per second; mover multiplies them by dt / 1000.
     */
    private double vAreia; // DERIVADA VIGENTE (/SEG)
    private double vTeto;

    /**
     * Every method is a no-op by default, so a listener overrides only the events it cares about.
     */
    public interface Ouvinte {

        default void avisoHora(long agoraMs, long batidaMs) {
        }

        default void tique(int indice, long agoraMs) {
        }

        default void horaCheia(long agoraMs) {
        }

        default void ecoFim(long agoraMs) {
        }

        default void rebobinarInicio(long agoraMs, long fimMs) {
        }

        default void rebobinarPasso(double fracao, double teto, long ateMs) {
        }

        default void rebobinarFim(long agoraMs, boolean quebrou) {
        }

        default void niveis(long agoraMs, double areia, double vAreiaPorSeg, double teto, double vTetoPorSeg) {
        }
    }

    /**
     * Filled in by the caller before each avancar; barra starts at 1.0, which is full.
     */
    public static final class Sinais {
        public int fase;
        public double barra = 1.0;
        public boolean aberto;
        public boolean ocupado;
        public boolean combate;
        public boolean luta;
        public int parafusosVivos;
        public boolean golpeAndando;
    }

    public RelojoeiroRegras(RelojoeiroAjustes ajustes, double[] tetos, long semente) {
        this.ajustes = ajustes;
        // The array is cloned so later changes to the caller's array have no effect; null or fewer
        // than three entries fall back to the built-in three ceilings.
        this.tetos = tetos != null && tetos.length >= 3 ? tetos.clone() : new double[]{1.0, 0.66, 0.33};
        this.sorteio = new Random(semente);
        // The sand starts at its lower clamp and the ceiling at its upper clamp (see mover).
        this.areia = ajustes.areiaInicio;
        this.teto = ajustes.tetoInicio;
    }

    public void avancar(long agoraMs, Sinais sinais, Ouvinte ouvinte) {
        // The first call only records the start times, schedules the first rewind rebPrimeiroMs
        // later and sets the first rates; nothing moves and no hour is checked.
        if (!iniciado) {
            iniciado = true;
            this.ultimaHoraMs = agoraMs;
            this.ultimoMs = agoraMs;
            this.inicioMs = agoraMs;
            this.proxRebobinarMs = agoraMs + ajustes.rebPrimeiroMs;
            velocidades(agoraMs, sinais, ouvinte);
            return;
        }
        // A repeated or earlier time is ignored, so dt is always positive and no event fires twice
        // for the same millisecond.
        if (agoraMs <= ultimoMs) return;
        long dt = agoraMs - ultimoMs;
        ultimoMs = agoraMs;

        // mover runs before velocidades, so new rates only apply from the next step. hora runs
        // before rebobinar, so a strike's echo blocks a rewind in the same step.
        mover(dt);
        hora(agoraMs, sinais, ouvinte);
        rebobinar(agoraMs, dt, sinais, ouvinte);
        velocidades(agoraMs, sinais, ouvinte);
    }

    /**
     * Each live screw shortens the interval, down to horaMinMs; negative counts count as 0. For
     * example, with horaMs 10000, parafusoAdiantaMs 1000 and 3 live screws, the interval is 7000
     * unless horaMinMs is larger. Phase 2 and above uses horaMeiaNoiteMs as the base.
     */
    public long intervaloHora(int fase, int vivos) {
        long base = fase >= 2 ? ajustes.horaMeiaNoiteMs : ajustes.horaMs;
        return Math.max(ajustes.horaMinMs, base - Math.max(0, vivos) * ajustes.parafusoAdiantaMs);
    }

    private void hora(long agora, Sinais s, Ouvinte ouvinte) {
        // The echo ends at its set time, or at once when combat stops.
        if (ecoFimMs > 0L && (agora >= ecoFimMs || !s.combate)) {
            ecoFimMs = 0L;
            ouvinte.ecoFim(agora);
        }

        // Leaving combat during the warning cancels it without a strike; ultimaHoraMs stays as it
        // was, so the warning can arm again as soon as combat comes back.
        if (noAviso && !s.combate) {
            noAviso = false;
            tiques = 0;
            return;
        }
        if (!noAviso) {
            // SÓ ARMA EM COMBATE, LIVRE, FECHADO, SEM REBOBINADA NEM ECO NO AR
            if (!s.combate || s.ocupado || s.aberto || rebobinando() || ecoFimMs > 0L) return;
            // The strike is due one interval after the last one, but never before naoAntesMs; the
            // warning arms horaAvisoMs earlier. Example: last strike at 0, interval 7000 and
            // warning 3000 make it arm at 4000 and strike at 7000.
            long inicioAviso = Math.max(ultimaHoraMs + intervaloHora(s.fase, s.parafusosVivos), naoAntesMs);
            if (agora < inicioAviso - ajustes.horaAvisoMs) return;
            noAviso = true;
            tiques = 0;
            batidaMs = agora + ajustes.horaAvisoMs;
            ouvinte.avisoHora(agora, batidaMs);
        }

        // The ticks fall 3, 2 and 1 tick lengths before the strike (with horaTiqueMs 500 and a
        // strike at 7000: 5500, 6000, 6500). The loop catches up on every tick that a long dt
        // jumped over, so indices 0, 1 and 2 each fire once.
        while (tiques < 3 && agora >= batidaMs - (3 - tiques) * ajustes.horaTiqueMs) {
            ouvinte.tique(tiques++, agora);
        }
        // The next interval counts from the actual strike time, and the echo window opens at the
        // same moment.
        if (agora >= batidaMs) {
            noAviso = false;
            ultimaHoraMs = agora;
            ecoFimMs = agora + ajustes.ecoJanelaMs;
            horas++;
            ouvinte.horaCheia(agora);
        }
    }

    /**
     * During the warning this returns the time left to the strike; otherwise it returns the same
     * due time hora uses, without the warning lead. It is never negative.
     */
    public long ateHora(long agora, int fase, int vivos) {
        if (noAviso) return Math.max(0L, batidaMs - agora);
        return Math.max(0L, Math.max(ultimaHoraMs + intervaloHora(fase, vivos), naoAntesMs) - agora);
    }

    public boolean noAvisoHora() {
        return noAviso;
    }

    public boolean ecoNoAr() {
        return ecoFimMs > 0L;
    }

    public int horas() {
        return horas;
    }

    public boolean rebobinando() {
        return janelaIniMs > 0L;
    }

    public int rebobinadas() {
        return rebobinadas;
    }

    public long janelaIni() {
        return janelaIniMs;
    }

    public long janelaFim() {
        return janelaFimMs;
    }

    public double pedidoTotal() {
        return pedidoTotal;
    }

    public double teto(int fase) {
        return tetos[Math.max(0, Math.min(2, fase))];
    }

    // QUER REBOBINAR? NUNCA ABERTO, NEM EM AVISO DE HORA OU ECO
    public boolean querRebobinar(long agora, Sinais s) {
        // Beyond the stated limits, it needs a per-fight budget, a positive fraction and a due
        // time already reached. The bar must be at least rebMinBarra and more than 0.002 below the
        // current phase's ceiling.
        return !rebobinando()
                && ajustes.rebMaxPorLuta > rebobinadas
                && ajustes.rebFracao > 0
                && agora >= proxRebobinarMs
                && s.luta && !s.aberto && !noAviso && ecoFimMs == 0L
                && s.barra >= ajustes.rebMinBarra
                && s.barra < teto(s.fase) - 0.002;
    }

    // JANELA DE REBOBINAR: PEDE A FRAÇÃO AOS POUCOS ATÉ O FIM DA JANELA
    private void rebobinar(long agora, long dt, Sinais s, Ouvinte ouvinte) {
        if (!rebobinando()) {
            // SÓ ABRE LIVRE E SEM GOLPE ANDANDO
            if (querRebobinar(agora, s) && !s.ocupado && !s.golpeAndando) {
                janelaIniMs = agora;
                janelaFimMs = agora + ajustes.rebJanelaMs;
                pedidoTotal = 0;
                rebobinadas++;
                // A PRÓXIMA HORA ESPERA A JANELA INTEIRA + O AVISO + FOLGA
                naoAntesMs = janelaFimMs + ajustes.horaAvisoMs + 500;
                ouvinte.rebobinarInicio(agora, janelaFimMs);
            }
            return;
        }
        // ABERTO QUEBRA A JANELA; FIM DA LUTA SÓ ENCERRA
        if (s.aberto) {
            fimRebobinar(agora, true, ouvinte);
            return;
        }
        if (!s.luta) {
            fimRebobinar(agora, false, ouvinte);
            return;
        }
        // The request is spread over the window in proportion to dt: rebFracao 0.3, a window of
        // 3000 and dt 50 ask for 0.005. Math.max(1, ...) guards against a zero window. The cap
        // keeps the total from going past rebFracao.
        double pede = ajustes.rebFracao * dt / Math.max(1, ajustes.rebJanelaMs);
        pede = Math.min(pede, ajustes.rebFracao - pedidoTotal);
        // At or after the window's end, the whole remainder goes out, so a window that reaches its
        // end always sums to exactly rebFracao.
        if (agora >= janelaFimMs) pede = ajustes.rebFracao - pedidoTotal;
        if (pede > 0) {
            pedidoTotal += pede;
            ouvinte.rebobinarPasso(pede, teto(s.fase), janelaIniMs);
        }
        if (agora >= janelaFimMs) fimRebobinar(agora, false, ouvinte);
    }

    private void fimRebobinar(long agora, boolean quebrou, Ouvinte ouvinte) {
        janelaIniMs = 0L;
        // The next rewind is drawn uniformly from [min, max) after now, from the seeded Random, so
        // the same seed repeats the same sequence. When max is not above min, it waits exactly
        // min.
        long faixa = Math.max(0, ajustes.rebIntervaloMaxMs - ajustes.rebIntervaloMinMs);
        proxRebobinarMs = agora + ajustes.rebIntervaloMinMs + (faixa <= 0 ? 0 : (long) (sorteio.nextDouble() * faixa));
        ouvinte.rebobinarFim(agora, quebrou);
    }

    public double areia() {
        return areia;
    }

    public double teto() {
        return teto;
    }

    // INTEGRA PELA DERIVADA VIGENTE E CLAMPA
    private void mover(long dt) {
        // Sand is clamped to [areiaInicio, areiaMax] and the ceiling to [tetoMin, tetoInicio].
        double s = dt / 1000.0;
        areia = Math.max(ajustes.areiaInicio, Math.min(ajustes.areiaMax, areia + vAreia * s));
        teto = Math.max(ajustes.tetoMin, Math.min(ajustes.tetoInicio, teto + vTeto * s));
    }

    // RECALCULA AS DERIVADAS E AVISA SE MUDARAM
    private void velocidades(long agora, Sinais s, Ouvinte ouvinte) {
        double novaAreia = 0;
        double novoTeto = 0;
        // SÓ EM COMBATE DE VERDADE AREIA E TETO SE MEXEM
        if (s.combate && !s.ocupado) {
            if (rebobinando()) {
                // A AREIA DESCE rebAreiaDesce AO LONGO DA JANELA
                double porSeg = 1000.0 / Math.max(1, ajustes.rebJanelaMs);
                novaAreia = -ajustes.rebAreiaDesce * porSeg;
                // O TETO SÓ SOBE A PARTIR DA FASE 1
                if (s.fase >= 1) novoTeto = ajustes.rebTetoSobe * porSeg;
            } else if (s.fase == 0) {
                novaAreia = ajustes.areiaSobePorSeg;
            } else if (s.fase == 1) {
                novaAreia = -ajustes.areiaCaiPorSeg;
                novoTeto = -ajustes.tetoDescePorSeg;
            }
            // FASE 2: NÃO SE MOVE
        }
        // NÃO EMPURRA ALÉM DOS LIMITES
        if ((novaAreia > 0 && areia >= ajustes.areiaMax) || (novaAreia < 0 && areia <= ajustes.areiaInicio)) {
            novaAreia = 0;
        }
        if ((novoTeto > 0 && teto >= ajustes.tetoInicio) || (novoTeto < 0 && teto <= ajustes.tetoMin)) {
            novoTeto = 0;
        }
        // The listener hears only about changes, so when both rates stay 0 from the first call,
        // niveis is never sent.
        if (novaAreia != vAreia || novoTeto != vTeto) {
            vAreia = novaAreia;
            vTeto = novoTeto;
            ouvinte.niveis(agora, areia, vAreia, teto, vTeto);
        }
    }

    public double vAreia() {
        return vAreia;
    }

    public double vTeto() {
        return vTeto;
    }

    // PY ESTÁ DENTRO DA AREIA?
    public boolean dentro(double py) {
        // The test uses the levels as of the latest avancar.
        return RelojoeiroForma.dentroDaAreia(py, areia, teto);
    }
}
