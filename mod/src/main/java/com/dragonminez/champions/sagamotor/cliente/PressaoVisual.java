package com.dragonminez.champions.sagamotor.cliente;

/**
 * A pressão do jogador sobre o chefe, como o HUD a mostra: o valor que o servidor manda, o limiar
 * em que a guarda abre, e a fração mostrada, que anda até o valor aos poucos.
 */
final class PressaoVisual {

    /** Quanto da distância a fração mostrada anda por segundo (aproximação exponencial). */
    private static final double RAPIDEZ = 9.0;

    private boolean ligada;
    private int valor;
    private int alvo = 1;
    private float mostrada;
    private long subiuEm;
    private long abriuEm;
    private long passoEm;

    /** O estado do servidor: pressão atual e limiar. */
    void receber(int valor, int alvo, long agora) {
        int limiar = Math.max(1, alvo);
        boolean estavaAberta = ligada && this.valor >= this.alvo;
        if (ligada && valor > this.valor) subiuEm = agora;
        this.valor = Math.max(0, valor);
        this.alvo = limiar;
        if (!estavaAberta && aberta()) abriuEm = agora;
        if (!ligada) {
            // Turning on snaps the bar to the value instead of sliding from zero.
            mostrada = fracao();
            passoEm = agora;
        }
        ligada = true;
    }

    void desligar() {
        ligada = false;
        valor = 0;
        mostrada = 0f;
    }

    boolean ativa() {
        return ligada;
    }

    /** A guarda está aberta: a pressão chegou ao limiar. */
    boolean aberta() {
        return valor >= alvo;
    }

    /** A fração real, 0..1. */
    float fracao() {
        return Math.max(0f, Math.min(1f, valor / (float) alvo));
    }

    /** A fração desenhada neste quadro. */
    float mostrada() {
        return mostrada;
    }

    /** Anda a fração mostrada até a real. */
    void passo(long agora) {
        double dt = passoEm == 0L ? 0.0 : Math.min(0.25, (agora - passoEm) / 1000.0);
        passoEm = agora;
        float k = (float) (1.0 - Math.exp(-RAPIDEZ * dt));
        mostrada += (fracao() - mostrada) * k;
    }

    /** Brilho de quando a pressão subiu: 1 na hora, some em 400 ms. */
    float brilhoSubida(long agora) {
        return Math.max(0f, 1f - (agora - subiuEm) / 400f);
    }

    /** Tempo desde que a guarda abriu, em ms; negativo se está fechada. */
    long abertaHa(long agora) {
        return aberta() ? agora - abriuEm : -1L;
    }
}
