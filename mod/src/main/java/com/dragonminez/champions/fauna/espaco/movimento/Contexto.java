package com.dragonminez.champions.fauna.espaco.movimento;

/** O que cada passo do movimento enxerga: esferas, área carregada, limites de altura e o relógio. */
public final class Contexto {
    public Esferas esferas = Esferas.VAZIA;
    public AreaCarregada area = AreaCarregada.TUDO;
    /**
     * The default height limits are wide enough to put no real bound on height.
     */
    public double yMin = -30_000;
    public double yMax = 30_000;
    public long passo;
    public long agoraMs;
    /** Indica TPS baixo no servidor. */
    public boolean tpsBaixo;
    /** Margem das esferas comuns (blocos). As esferas de pedra usam {@code margemPedra}. */
    public double margemPlaneta = 24;

    public double margem(int esferaId) {
        // Spheres of type 1 use the stone margin, and all others use the planet margin.
        return esferas.tipo(esferaId) == 1 ? margemPedra : margemPlaneta;
    }

    public double margemPedra = 3;

    public static Contexto novo() {
        return new Contexto();
    }

    /**
     * One step equals 50 ms, so 20 steps make one second.
     */
    public Contexto avancar() {
        passo++;
        agoraMs += 50;
        return this;
    }
}
