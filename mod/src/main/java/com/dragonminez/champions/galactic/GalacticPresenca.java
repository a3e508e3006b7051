package com.dragonminez.champions.galactic;

/**
 * Presença ativa de um jogador na invasão (anti-AFK): a cada amostra compara a pose com a anterior;
 * andar ou virar a câmera conta como atividade, e o segundo só vale se houve atividade há pouco.
 * Saltos grandes (teleporte) só trocam a referência, sem contar como atividade.
 */
final class GalacticPresenca {
    /** Quanto tempo (em tiques) uma atividade mantém o jogador presente: 30 s. */
    static final long JANELA = 600L;
    /** Movimento mínimo (blocos) e giro mínimo (graus) que contam. */
    private static final double PASSO = 0.05;
    private static final double GIRO = 1.0;
    /** Acima disto (blocos) foi teleporte, não andou. */
    private static final double SALTO = 8.0;

    private boolean temPose;
    private double x, y, z;
    private float yaw, pitch;
    private long ultimaAtividade = Long.MIN_VALUE;

    /** Registra a pose no instante {@code agora} (tiques) e diz se o jogador conta como presente. */
    boolean amostra(long agora, double x, double y, double z, float yaw, float pitch) {
        if (temPose) {
            double dx = x - this.x, dy = y - this.y, dz = z - this.z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            boolean andou = d >= PASSO && d <= SALTO;
            boolean girou = Math.abs(wrap(yaw - this.yaw)) >= GIRO || Math.abs(pitch - this.pitch) >= GIRO;
            if (andou || (girou && d <= SALTO)) ultimaAtividade = agora;
        }
        temPose = true;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        return ultimaAtividade != Long.MIN_VALUE && agora - ultimaAtividade <= JANELA;
    }

    private static float wrap(float graus) {
        float g = graus % 360.0F;
        if (g >= 180.0F) g -= 360.0F;
        if (g < -180.0F) g += 360.0F;
        return g;
    }
}
