package com.dragonminez.champions.bosses.relojoeiro;

/**
 * Regra do parafuso, sem mundo: desce até a altura de voo, persegue o alvo e golpeia quando está
 * perto. O tempo chega como argumento.
 */
public final class ParafusoRegra {

    public enum Estado { DESCE, PARADO, GOLPE }

    /** Recebe o aviso e o golpe do parafuso. */
    public interface Saida {
        void aviso(long agoraMs, double x, double y, double z);
        void golpe(long agoraMs, double x, double y, double z);
    }

    private final RelojoeiroAjustes a;

    private Estado estado = Estado.DESCE;
    private double x, y, z;
    private double yaw;
    private long ultimoMs = Long.MIN_VALUE;
    private long golpeMs;
    private long prontoMs;   // a partir de quando pode golpear de novo
    private int golpes;

    // Passo máximo de tempo por avanço; folga de altura para golpear em voo.
    static final long PASSO_MAX_MS = 1000L;
    static final double ALTURA_PRONTA = 1.5;

    public ParafusoRegra(RelojoeiroAjustes a, double x, double y, double z) {
        this.a = a;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Estado estado() {
        return estado;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double yaw() {
        return yaw;
    }

    public int golpes() {
        return golpes;
    }

    public void avancar(long agoraMs, double chao, double[] alvo, Saida saida) {
        if (ultimoMs == Long.MIN_VALUE) ultimoMs = agoraMs;
        // The step is clamped to 0..1 s. Time going backwards gives 0, and a 3000 ms gap moves
        // only as far as 1 s would. The first call gives 0.
        double dt = Math.max(0, Math.min(PASSO_MAX_MS, agoraMs - ultimoMs)) / 1000.0;
        ultimoMs = agoraMs;

        double vooAlvo = vooAlvo(chao, alvo);

        // Encara o alvo em qualquer estado.
        if (alvo != null) {
            double dx = alvo[0] - x;
            double dz = alvo[2] - z;
            // Below 0.001 blocks of horizontal distance the yaw is kept, so it doesn't flip when
            // right on top of the target.
            if (dx * dx + dz * dz > 1e-6) {
                // Yaw no padrão do Minecraft.
                yaw = Math.toDegrees(Math.atan2(-dx, dz));
            }
        }

        switch (estado) {
            case DESCE -> {
                // Em voo, se a altura alvo já está acima dele, para de descer na hora.
                if (sobe() && vooAlvo >= y) {
                    estado = Estado.PARADO;
                    prontoMs = agoraMs;
                    break;
                }
                y = Math.max(vooAlvo, y - a.parafusoDesceVel * dt);
                if (y <= vooAlvo + 1e-6) {
                    estado = Estado.PARADO;
                    prontoMs = agoraMs;
                }
            }
            case PARADO -> {
                // Ajusta a altura rumo ao voo alvo, no máximo um passo.
                double passo = a.parafusoVelocidade * dt;
                y += Math.max(-passo, Math.min(passo, vooAlvo - y));
                if (alvo == null) break;
                double dx = alvo[0] - x;
                double dz = alvo[2] - z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                double gatilho = gatilho();
                // It closes in only to 60% of the trigger distance and never backs away. dist is
                // positive when it moves.
                double zonaRecuo = gatilho * 0.6;

                // In flight it strikes only within 1.5 blocks of the target height.
                if (dist <= gatilho && agoraMs >= prontoMs && (!sobe() || Math.abs(vooAlvo - y) <= 1.5)) {
                    estado = Estado.GOLPE;
                    golpeMs = agoraMs;
                    saida.aviso(agoraMs, x, y, z);
                } else if (dist > zonaRecuo) {
                    double avanco = Math.min(dist - zonaRecuo, passo);
                    x += dx / dist * avanco;
                    z += dz / dist * avanco;
                }
            }
            case GOLPE -> {
                // Position and height are frozen until the warning time has passed.
                if (agoraMs < golpeMs + a.parafusoAvisoMs) break;
                golpes++;
                saida.golpe(agoraMs, x, y, z);
                estado = Estado.PARADO;
                // A recarga conta a partir do golpe.
                prontoMs = agoraMs + a.parafusoRecargaMs;
            }
        }
    }

    boolean sobe() {
        return a.noAr && a.noArParafuso;
    }

    /** Altura do voo: o chão, ou em voo a altura do alvo, somado a {@code parafusoVoo}. */
    double vooAlvo(double chao, double[] alvo) {
        double voo = chao;
        if (sobe() && alvo != null) {
            // Com o chão abaixo dele, segue o alvo sem descer abaixo do chão.
            voo = chao < y - 0.001 ? Math.max(chao, alvo[1]) : alvo[1];
        }
        return voo + a.parafusoVoo;
    }

    /** Distância que dispara o golpe, um pouco dentro do raio. */
    double gatilho() {
        // With raio 10 and alcance 20, the trigger is 8.5 and it stops at 5.1.
        return Math.min(a.parafusoAlcance, a.parafusoRaio * 0.85);
    }

    public boolean pega(double px, double py, double pz) {
        double dx = px - x;
        double dz = pz - z;
        return dx * dx + dz * dz <= a.parafusoRaio * a.parafusoRaio
            && Math.abs(py - (y - a.parafusoVoo)) <= 3.0;
    }
}
