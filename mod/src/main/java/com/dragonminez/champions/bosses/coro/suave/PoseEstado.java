package com.dragonminez.champions.bosses.coro.suave;

/**
 * A memoria de um boss: o monitor da pose, o relogio do ultimo quadro, a janela aberta e
 * os clipes vistos por ultimo.
 */
public final class PoseEstado {
    PoseInercial pose;

    /** nanos do cliente no ultimo quadro suavizado. MIN_VALUE: nunca rodou. */
    long nanos = Long.MIN_VALUE;

    /** Janela aberta ate este nanos. */
    long janelaAte = Long.MIN_VALUE;

    /** Ultimos clipes vistos, o de luta e o de fundo. */
    Object clipeLuta;
    String clipeFundo = "";

    int estadoVisto = Integer.MIN_VALUE;

    /** Versao dos limites ja aplicada ao monitor. */
    int versaoLimites = -1;

    /**
     * Registra os clipes atuais. Devolve 0 se nada mudou; se mudou, abre a janela e devolve
     * 2 quando entrou um novo clipe de luta com {@code fase} ligada, ou 1 nos outros casos.
     */
    public int clipes(Object clipe, boolean fase, String idFundo, long nanos, double gracaSeg) {
        // The fight clip is compared by identity. idFundo must not be null. The start state is a
        // null clip and "", so a first call with those values returns 0.
        boolean fundo = clipe != clipeLuta || !idFundo.equals(clipeFundo);
        // Only a new, non-null fight clip with fase on counts as 2. A clip that goes back to null
        // counts as 1.
        boolean luta = clipe != clipeLuta && clipe != null && fase;
        clipeLuta = clipe;
        clipeFundo = idFundo;
        if (!fundo) return 0;
        janela(nanos, gracaSeg);
        return luta ? 2 : 1;
    }

    /** Segundos entre este quadro e o anterior, limitados a 0..0.25. */
    public double dt(long nanos) {
        // The first call, before any frame has been recorded, gives 0.
        if (this.nanos == Long.MIN_VALUE) return 0;
        double dt = (nanos - this.nanos) / 1e9;
        // A 0.5 s gap gives 0.25, and a clock that went backwards gives 0.
        return dt < 0 ? 0 : (dt > 0.25 ? 0.25 : dt);
    }

    /** Estende a janela ate {@code graca} segundos depois de {@code nanos}; nunca a encurta. */
    public void janela(long nanos, double graca) {
        // graca 0.3 gives janelaAte = nanos + 300000000.
        long ate = nanos + (long) (graca * 1e9);
        if (ate > janelaAte) janelaAte = ate;
    }

    public boolean naJanela(long nanos) {
        return nanos <= janelaAte;
    }

    /** O proximo quadro do monitor recomeca sem suavizar. */
    public void corte() {
        if (pose != null) pose.corte();
    }

    public int trocas() {
        return pose == null ? 0 : pose.trocas();
    }
}
