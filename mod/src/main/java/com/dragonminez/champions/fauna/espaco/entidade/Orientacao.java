package com.dragonminez.champions.fauna.espaco.entidade;

/**
 * Ângulos do corpo, em graus estilo MC (yaw 0 = +Z, positivo gira pra -X; pitch + olha pra baixo, - pra cima).
 */
public final class Orientacao {

    private Orientacao() {}

    /**
     * Leva um vetor do corpo (kx, ky, kz) para o mundo, na orientação (yaw/pitch em graus).
     *
     * @return {x, y, z} no mundo.
     */
    public static double[] paraMundo(double kx, double ky, double kz, float yawGraus, float pitchGraus) {
        // Inclinação (pitch) em torno do eixo X.
        double p = Math.toRadians(-pitchGraus);
        // Pitch is applied first, then yaw. With yaw 0 and pitch 0, t is 180 degrees, so body (kx,
        // ky, kz) maps to world (-kx, ky, kz), and body +Z faces world +Z, matching frente.
        double cp = Math.cos(p), sp = Math.sin(p);
        double y1 = ky * cp - kz * sp;
        double z1 = ky * sp + kz * cp;
        // Guinada (yaw) em torno do eixo Y.
        double t = Math.toRadians(180.0 - yawGraus);
        double ct = Math.cos(t), st = Math.sin(t);
        return new double[]{ kx * ct + z1 * st, y1, -kx * st + z1 * ct };
    }

    /** Vetor "à frente" do corpo, em graus MC: yaw 0 olha +Z (sul), +90 olha oeste (-X). */
    public static double[] frente(float yawGraus, float pitchGraus) {
        double y = Math.toRadians(yawGraus);
        double p = Math.toRadians(pitchGraus);
        // For example, frente(0, 0) = (0, 0, 1), frente(90, 0) is about (-1, 0, 0), and pitch 90
        // gives (0, -1, 0).
        return new double[]{ -Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p) };
    }

    /** Yaw (em graus, estilo MC) que aponta na direção {@code (dx, dz)}. */
    public static float yawPara(double dx, double dz) {
        // This inverts frente on the horizontal: yawPara(-1, 0) = 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Pitch (em graus, estilo MC) que aponta na direção {@code (dx, dy, dz)}. */
    public static float pitchPara(double dx, double dy, double dz) {
        // Upward dy gives a negative pitch: pitchPara(0, 1, 0) = -90.
        return (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

}
