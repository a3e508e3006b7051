package com.dragonminez.champions.regras;

/**
 * Onde um jogador congelado está preso: mundo e posição. Solta (sem mundo) ela adota a próxima
 * posição que receber.
 */
public final class RegrasAncora {

    /** Quanto o jogador pode se afastar da âncora sem ser puxado de volta. */
    public static final double FOLGA = 0.05;

    private Object mundo;
    private double x;
    private double y;
    private double z;

    public void por(Object mundo, double x, double y, double z) {
        this.mundo = mundo;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Esquece a posição; o mundo volta a ser desconhecido. */
    public void soltar() {
        this.mundo = null;
    }

    /** Se o jogador está num mundo diferente do da âncora (ou a âncora está solta). */
    public boolean outroMundo(Object mundo) {
        return this.mundo == null || !this.mundo.equals(mundo);
    }

    /** Se o jogador, neste mundo, saiu de perto da âncora. */
    public boolean precisaVoltar(Object mundo, double x, double y, double z) {
        if (outroMundo(mundo)) return false;
        double dx = x - this.x, dy = y - this.y, dz = z - this.z;
        return dx * dx + dy * dy + dz * dz > FOLGA * FOLGA;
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
}
