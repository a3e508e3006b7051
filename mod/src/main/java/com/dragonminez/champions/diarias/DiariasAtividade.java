package com.dragonminez.champions.diarias;

/**
 * Se o jogador esta de fato jogando (anti-AFK), pelo relogio real. Conta como atividade: virar a
 * camera pelo menos {@code giroMinimoGraus}, andar por conta propria ou um sinal (ki, cutscene,
 * acao). O jogador e ativo se houve atividade nos ultimos {@code afkSegundos} e a camera virou nos
 * ultimos {@code semGiroMaxSegundos}: andar sem nunca mexer a camera (empurrado, bot) deixa de
 * contar.
 */
public final class DiariasAtividade {

    /** Menor deslocamento, em blocos, que conta como andar. */
    static final double PASSO_MINIMO = 0.1;

    private long ultimaAtividade;
    private long ultimoGiro;
    private boolean temReferencia;
    private float yaw;
    private float pitch;
    private double x;
    private double y;
    private double z;

    public DiariasAtividade(long agoraMs) {
        this.ultimaAtividade = agoraMs;
        this.ultimoGiro = agoraMs;
    }

    /** Um sinal explicito de atividade vale como mexer e virar. */
    public void sinal(long agoraMs) {
        ultimaAtividade = Math.max(ultimaAtividade, agoraMs);
        ultimoGiro = Math.max(ultimoGiro, agoraMs);
    }

    /** Registra a amostra deste passo e diz se o jogador conta como ativo agora. */
    public boolean amostra(long agoraMs, float yaw, float pitch, double x, double y, double z,
                           boolean treinando, DiariasRegras regras) {
        if (!temReferencia) {
            temReferencia = true;
            this.yaw = yaw;
            this.pitch = pitch;
            this.x = x;
            this.y = y;
            this.z = z;
        }
        double giro = Math.max(Math.abs(diferencaAngulo(yaw, this.yaw)), Math.abs(pitch - this.pitch));
        if (giro >= regras.giroMinimoGraus) {
            ultimoGiro = agoraMs;
            ultimaAtividade = agoraMs;
            this.yaw = yaw;
            this.pitch = pitch;
        }
        double dx = x - this.x;
        double dy = y - this.y;
        double dz = z - this.z;
        if (dx * dx + dy * dy + dz * dz >= PASSO_MINIMO * PASSO_MINIMO) {
            if (treinando) ultimaAtividade = agoraMs;
            this.x = x;
            this.y = y;
            this.z = z;
        }
        return agoraMs - ultimaAtividade <= regras.afkSegundos * 1000L
                && agoraMs - ultimoGiro <= regras.semGiroMaxSegundos * 1000L;
    }

    /** Diferenca entre dois angulos em graus, em [-180, 180). */
    static double diferencaAngulo(double a, double b) {
        double d = (a - b) % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
