package com.dragonminez.champions.fauna.espaco.chefes;

import com.google.gson.JsonObject;

/**
 * A saída do chefe: aplicar dano no jogador, lançá-lo (empurrão ou puxada), mandar partícula,
 * clipe de animação do mob, alerta de HUD e eventos da luta.
 */
public interface Saida {
    void ferir(String jogador, double valorBonus, boolean viaKi, String origem);
    /** Lança o jogador numa velocidade: empurrão pra longe ou puxada pra perto. */
    void lancar(String jogador, V3 velocidade);
    void fx(com.google.gson.JsonObject evento);
    void clipe(String clipe);
    /** HUD: alerta de um golpe pro jogador. */
    void alerta(String jogador, String chave, long duracaoMs);
    /** Evento de sistema da luta pra um jogador. */
    void evento(String jogador, String evento);

    /**
     * An implementation that does nothing, for callers that need a Saida but whose effects should
     * be dropped.
     */
    Saida NADA = new Saida() {
        @Override public void ferir(String jogador, double valor, boolean ki, String origem) {}
        @Override public void lancar(String jogador, V3 velocidade) {}
        @Override public void fx(com.google.gson.JsonObject evento) {}
        @Override public void clipe(String clipe) {}
        @Override public void alerta(String jogador, String chave, long duracaoMs) {}
        @Override public void evento(String jogador, String evento) {}
    };
}
