package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

/**
 * Trava de Ki em {@code passos} marcas: o ciclo alterna as marcas entre abertas ({@code abreS}) e fechadas
 * ({@code fechaS}); cada passo certo soma uma marca, cada vazamento tira uma e aplica {@code castigoMs}.
 */
public final class KiContido {

    public static final String ID = "ki_nao_vaza";

    public static final class Regras {
        /** Marcas da trava. */
        public int passos = 6;
        /** Raio de uma marca (blocos). */
        public double raio = 2.2;
        /** Duração da fase aberta (s). */
        public double abreS = 6.0;
        /** Duração da fase fechada (s). */
        public double fechaS = 2.5;
        /** Velocidade mínima para a amostra contar como corrida. */
        public double velCorrer = 0.34;
        /** Distância da trilha (blocos). */
        public double distancia = 24.0;
        /** Afastamento lateral máximo do caminho (blocos). */
        public double desvio = 4.0;
        /** Tempo correndo que basta para a pisada valer (ms). */
        public long correrMs = 450L;
        /** Castigo após um vazamento (ms). */
        public long castigoMs = 1500L;

        public static Regras ler(JsonObject j) {
            var r = new Regras();
            if (j == null) return r;
            r.passos = (int) RofLutas.faixa(RofLutas.i(j, "passos", r.passos), 2, 8);
            r.raio = RofLutas.faixa(RofLutas.d(j, "raio", r.raio), 1, 8);
            r.abreS = RofLutas.faixa(RofLutas.d(j, "abreS", r.abreS), 1, 60);
            r.fechaS = RofLutas.faixa(RofLutas.d(j, "fechaS", r.fechaS), 0.5, 60);
            r.velCorrer = RofLutas.faixa(RofLutas.d(j, "velCorrer", r.velCorrer), 0.2, 3);
            r.distancia = RofLutas.faixa(RofLutas.d(j, "distancia", r.distancia), 8, 48);
            r.desvio = RofLutas.faixa(RofLutas.d(j, "desvio", r.desvio), 0, 12);
            r.correrMs = (long) RofLutas.faixa(RofLutas.d(j, "correrMs", r.correrMs), 100, 5000);
            r.castigoMs = (long) RofLutas.faixa(RofLutas.d(j, "castigoMs", r.castigoMs), 200, 10000);
            return r;
        }
    }

    /** O que o plugin deve fazer na chamada do passo. */
    public enum Evento {
        /** Nada: espere. */
        NADA,
        /** As marcas abriram. */
        ABRIRAM,
        /** As marcas fecharam. */
        FECHARAM,
        /** Marca feita. */
        PASSOU,
        /** Vazamento: perde uma marca e entra em castigo. */
        VAZOU,
        /** A trava está pronta ou quebrou. */
        PRONTO
    }

    /** Contagem do tempo correndo de uma pisada. */
    public static final class Passada {
        private long correndo;

        /**
         * @param dtMs tempo desde a última amostra
         * @return se a pisada vale: qualquer das condições ou corrida acumulada de {@code correrMs}
         */
        public boolean amostra(Regras r, long dtMs, double taxa, boolean correndoAgora, boolean na, boolean sofreu, boolean rigido) {
            // Any sample that is not running or is below velCorrer resets the sum. With 50 ms
            // samples, the default 450 ms needs 9 running samples in a row.
            correndo = correndoAgora && taxa >= r.velCorrer ? correndo + Math.max(0, dtMs) : 0;
            return na || sofreu || rigido || correndo >= r.correrMs;
        }
    }

    /**
     * Posição da marca {@code i}: fração ao longo da trilha e desvio lateral, alternando de lado
     * e encolhendo para as pontas.
     */
    public static double[] marca(Regras r, int i) {
        // The ends are excluded. With 6 marks, t runs 1/7 … 6/7 and never reaches 0 or 1.
        double t = (i + 1) / (double) (r.passos + 1);
        return new double[]{
                t,
                ((i % 2 == 0) ? 1 : -1) * r.desvio * (1 - Math.abs(2 * t - 1) * 0.5)};
    }

    public final Regras r;
    private boolean abertos = true;
    private boolean quebrou;
    private int feitos;
    private int vazamentos;
    private long falta;
    /** Até quando um novo vazamento não conta. */
    private long castigoAte = Long.MIN_VALUE;

    public KiContido(Regras r) {
        this.r = r;
        this.falta = (long) (r.abreS * 1000);
    }

    public boolean abertos() { return abertos; }
    public int feitos() { return feitos; }
    public int vazamentos() { return vazamentos; }
    public long faltaMs() { return Math.max(0, falta); }
    public boolean pronto() { return feitos >= r.passos; }
    public boolean quebrou() { return quebrou; }

    /**
     * Uma chamada do polling.
     *
     * @param decorrido tempo desde a chamada anterior (ms)
     */
    public Evento tick(long agora, long decorrido, boolean vazando, boolean noTurno) {
        if (quebrou) return Evento.NADA;
        // A leak is checked before the timer runs and returns early, so that call's time is not
        // taken off the phase. It only counts in the open phase and outside the penalty window.
        if (vazando && abertos && agora >= castigoAte) return vazou(agora);

        // A negative elapsed time is treated as zero, so the phase timer never runs backwards.
        falta -= Math.max(0, decorrido);
        // A call that flips the phase returns here and never also counts a mark.
        if (falta <= 0) {
            abertos = !abertos;
            falta = (long) ((abertos ? r.abreS : r.fechaS) * 1000);
            return abertos ? Evento.ABRIRAM : Evento.FECHARAM;
        }
        // The open/closed phase is not checked here. A mark counts on any in-turn call that is not
        // leaking, until all marks are done.
        if (!noTurno || vazando || pronto()) return Evento.NADA;
        feitos++;
        return pronto() ? Evento.PRONTO : Evento.PASSOU;
    }

    private Evento vazou(long agora) {
        castigoAte = agora + r.castigoMs;
        vazamentos++;
        // Floored at zero. A leak at full count drops below passos, so pronto() turns false again.
        feitos = Math.max(0, feitos - 1);
        return Evento.VAZOU;
    }

    /**
     * Golpe com a trava pronta: defendido quebra a trava, senão vaza (fora do castigo).
     */
    public Evento golpe(long agora, boolean defendeu) {
        if (quebrou || !pronto()) return Evento.NADA;
        // An undefended hit at full count leaks and drops a mark, so pronto() turns false until
        // the mark is redone.
        if (!defendeu) return agora >= castigoAte ? vazou(agora) : Evento.NADA;
        quebrou = true;
        return Evento.PRONTO;
    }

}
