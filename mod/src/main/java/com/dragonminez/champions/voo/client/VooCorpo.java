package com.dragonminez.champions.voo.client;

import java.util.List;

/// O corpo em voo: quanto ele deita (k), a inclinação lateral (bank) e o quaternion do quadro.
/// Quaternions em `double[]{x, y, z, w}`; ângulos de entrada em graus.
public final class VooCorpo {
    private VooCorpo() {}

    /// Quanto o corpo deita por tick ao acelerar e volta ao parar.
    private static final double K_SOBE = 0.12, K_DESCE = 0.08;
    /// Velocidade (blocos por tick) em que o corpo já está todo deitado.
    private static final double VEL_DEITADO = 0.6;
    /// Inclinação máxima, em graus, e quanto ela segue o alvo por tick.
    private static final double BANK_MAX = 55.0, BANK_SEGUE = 0.25;
    /// A parede trava o bank enquanto raspa.
    private static final double BANK_PAREDE = 0.5;
    /// O corpo segue a mira até este ângulo por tick.
    private static final double YAW_PASSO = 12.0;

    /// O que o corpo guarda entre os ticks.
    public static final class Estado {
        public double k, kAnt;
        public double bank, bankAnt;
        public double roll, rollAnt;
        public double[] desloc = {0, 0, 0}, deslocAnt = {0, 0, 0};
    }

    /// O que o corpo lê num tick.
    public static final class Sinais {
        public double[] vel = {0, 0, 0};
        public double[] velAnt = {0, 0, 0};
        public List<VooFisica.Evento> eventos = List.of();
        public boolean parede;
    }

    /// O que o quadro precisa para desenhar o corpo.
    public static final class Quadro {
        public double parcial, yaw, pitch, corpoYaw, k, strafe, giro, bankPose;
        public VooAcro.Acro acro;
        public boolean antigo;
        public double floreio;
        public double[] floreioDesloc;
        public double floreioCabeca;
        public VooAcro.Rot dash;
    }

    /// O corpo no quadro.
    public record Saida(double[] q, double[] desloc, double k, double roll, double bank,
                        double headYaw, double headPitch) {}

    public static Estado novoCorpo() { return new Estado(); }

    /// Um tick do corpo.
    public static void tick(Estado c, Sinais s) {
        c.kAnt = c.k;
        c.bankAnt = c.bank;
        c.rollAnt = c.roll;
        c.deslocAnt = c.desloc.clone();
        double[] v = s.vel == null ? new double[]{0, 0, 0} : s.vel;
        double[] va = s.velAnt == null ? new double[]{0, 0, 0} : s.velAnt;
        double vel = VooFisica.V.len(v);
        double kAlvo = Math.min(1.0, vel / VEL_DEITADO);
        c.k = kAlvo > c.k ? Math.min(kAlvo, c.k + K_SOBE) : Math.max(kAlvo, c.k - K_DESCE);

        // o bank vem da virada horizontal da velocidade
        double bankAlvo = 0.0;
        double ha = Math.hypot(va[0], va[2]), hb = Math.hypot(v[0], v[2]);
        if (ha > 1e-4 && hb > 1e-4) {
            double cruz = va[0] * v[2] - va[2] * v[0];
            double virada = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, cruz / (ha * hb)))));
            bankAlvo = Math.max(-BANK_MAX, Math.min(BANK_MAX, virada * 6.0 * c.k));
        }
        double segue = s.parede ? BANK_SEGUE * BANK_PAREDE : BANK_SEGUE;
        c.bank += (bankAlvo - c.bank) * segue;

        // impactos balançam o corpo por um instante
        c.roll *= 0.7;
        c.desloc = new double[]{c.desloc[0] * 0.6, c.desloc[1] * 0.6, c.desloc[2] * 0.6};
        if (s.eventos != null) {
            for (VooFisica.Evento e : s.eventos) {
                switch (e.tipo()) {
                    case "PAREDE", "QUICA", "POUSO" -> c.desloc[1] -= 0.08 * Math.max(0.0, Math.min(1.0, e.forca()));
                    case "IGNICAO" -> c.roll += 4.0;
                    default -> { }
                }
            }
        }
    }

    /// O corpo no quadro: yaw do corpo, deita para a frente com k e inclina pelo bank.
    public static Saida quadro(Estado c, Quadro q) {
        double pt = q.parcial;
        double k = lerp(pt, c.kAnt, c.k);
        double bank = lerp(pt, c.bankAnt, c.bank) + q.bankPose;
        double roll = lerp(pt, c.rollAnt, c.roll) + q.giro;
        if (q.dash != null) roll += q.dash.roll();
        double pitch = (90.0 * k) * (q.antigo ? 0.8 : 1.0);
        if (q.dash != null) pitch += q.dash.pitch();
        double yawCorpo = (180.0 - q.corpoYaw) * Math.PI / 180.0;
        double[] r = qmul(qY(yawCorpo), qmul(qX(pitch * Math.PI / 180.0), qZ((bank + roll) * Math.PI / 180.0)));
        if (q.acro != null) {
            VooAcro.Rot a = VooAcro.rotacao(q.acro, VooAcro.progresso(q.acro, pt));
            r = qmul(r, qmul(qX(a.pitch() * Math.PI / 180.0), qmul(qY(a.yaw() * Math.PI / 180.0), qZ(a.roll() * Math.PI / 180.0))));
        }
        double[] d = {
                lerp(pt, c.deslocAnt[0], c.desloc[0]),
                lerp(pt, c.deslocAnt[1], c.desloc[1]),
                lerp(pt, c.deslocAnt[2], c.desloc[2])};
        if (q.floreioDesloc != null) {
            for (int i = 0; i < 3 && i < q.floreioDesloc.length; i++) d[i] += q.floreioDesloc[i];
        }
        // a cabeça compensa o corpo deitado para continuar olhando a mira
        double headYaw = wrap(q.yaw - q.corpoYaw) + q.floreioCabeca;
        double headPitch = q.pitch - pitch;
        return new Saida(r, d, k, roll, bank, headYaw, headPitch);
    }

    /// Yaw do corpo que segue a mira, no máximo YAW_PASSO graus por tick.
    public static double yawDoCorpo(double atual, double alvo) {
        double d = wrap(alvo - atual);
        return atual + Math.max(-YAW_PASSO, Math.min(YAW_PASSO, d));
    }

    /// O ângulo de giro de um quaternion, em graus.
    public static double angulo(double[] q) {
        double w = Math.min(1.0, Math.abs(q[3]));
        return Math.toDegrees(2.0 * Math.acos(w));
    }

    public static double[] qX(double a) { return new double[]{Math.sin(a / 2), 0, 0, Math.cos(a / 2)}; }
    public static double[] qY(double a) { return new double[]{0, Math.sin(a / 2), 0, Math.cos(a / 2)}; }
    public static double[] qZ(double a) { return new double[]{0, 0, Math.sin(a / 2), Math.cos(a / 2)}; }

    public static double[] qmul(double[] a, double[] b) {
        return new double[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    public static double[] conj(double[] q) { return new double[]{-q[0], -q[1], -q[2], q[3]}; }

    /// Gira o vetor pelo quaternion.
    public static double[] rot(double[] q, double[] v) {
        double[] p = qmul(qmul(q, new double[]{v[0], v[1], v[2], 0}), conj(q));
        return new double[]{p[0], p[1], p[2]};
    }

    public static double[] slerp(double[] a, double[] b, double u) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        double[] bb = b;
        if (dot < 0) {
            bb = new double[]{-b[0], -b[1], -b[2], -b[3]};
            dot = -dot;
        }
        double wa, wb;
        if (dot > 0.9995) {
            wa = 1 - u;
            wb = u;
        } else {
            double th = Math.acos(dot), s = Math.sin(th);
            wa = Math.sin((1 - u) * th) / s;
            wb = Math.sin(u * th) / s;
        }
        double[] r = {a[0] * wa + bb[0] * wb, a[1] * wa + bb[1] * wb, a[2] * wa + bb[2] * wb, a[3] * wa + bb[3] * wb};
        double l = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2] + r[3] * r[3]);
        return l < 1e-12 ? new double[]{0, 0, 0, 1} : new double[]{r[0] / l, r[1] / l, r[2] / l, r[3] / l};
    }

    private static double lerp(double t, double a, double b) { return a + (b - a) * t; }

    private static double wrap(double g) {
        g %= 360.0;
        if (g >= 180.0) g -= 360.0;
        if (g < -180.0) g += 360.0;
        return g;
    }
}
