package com.dragonminez.champions.bosses.cliente.fx.abismo;

/**
 * O palco de uma cena, no espaço do mundo.
 *
 * <p>Guarda a vaga do boss, a fenda, a praça e o corpo do boss em coordenadas
 * do mundo, e deriva deles os eixos de frente e de lado usados para posicionar
 * tudo relativamente ao boss.</p>
 */
public final class Palco {

    /** O identificador do boss, primeiro campo da linha. */
    public String boss = "";

    /** {@code true} para a versão curta da cena. */
    public boolean curta;

    public double[] vaga = {0, 0, 0};
    public double[] fenda = {0, 0, 0};
    public double[] praca = {0, 0, 0};
    public double[] corpo = {0, 0, 0};
    public float vagaYaw, fendaYaw, corpoYaw;
    public int corpoId = -1;

    /** Eixos derivados, recalculados em {@link #eixos()}. */
    public double[] dB = {0, 0, -1};
    public double[] rB = {1, 0, 0};
    /** Direção fenda→vaga. */
    public double[] dF = {0, 0, -1};
    public double[] dFh = {0, 0, -1};
    public double[] dP = {0, 0, -1};
    public double[] rP = {1, 0, 0};
    public double dist;

    /**
     * Interpreta a linha do palco:
     * {@code nomeDoBoss;curta;fendaX;fendaY;fendaZ;fendaYaw;pracaX;pracaY;pracaZ;
     * bossX;bossY;bossZ;bossYaw;bossId}.
     *
     * @return o palco, ou {@code null} se a linha for inválida
     */
    public static Palco ler(double vagaX, double vagaY, double vagaZ, float vagaYaw, String linha) {
        if (linha == null) return null;
        String[] p = linha.split(";");
        // Fewer than 14 fields yields null. Fields after the 14th are ignored.
        if (p.length < 14) return null;
        try {
            Palco s = new Palco();
            s.boss = p[0];
            // Only the exact text "1" makes the scene short. The field is not trimmed, so " 1"
            // counts as false.
            s.curta = "1".equals(p[1]);
            s.vaga = new double[]{vagaX, vagaY, vagaZ};
            s.vagaYaw = vagaYaw;
            s.fenda = new double[]{num(p[2]), num(p[3]), num(p[4])};
            s.fendaYaw = (float) num(p[5]);
            s.praca = new double[]{num(p[6]), num(p[7]), num(p[8])};
            s.corpo = new double[]{num(p[9]), num(p[10]), num(p[11])};
            s.corpoYaw = (float) num(p[12]);
            // A non-integer id such as "3.0" throws NumberFormatException, which makes the whole
            // line null.
            s.corpoId = Integer.parseInt(p[13].trim());
            // coordenadas não finitas (NaN/∞) invalidam a linha
            for (double[] v : new double[][]{s.vaga, s.fenda, s.praca, s.corpo}) {
                for (double c : v) if (!Double.isFinite(c)) return null;
            }
            // Must run last, because every derived axis reads the points and yaws set above.
            s.eixos();
            return s;
        } catch (NumberFormatException ignorado) {
            return null;
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s.trim());
    }

    /** Deriva todos os eixos a partir dos pontos e dos yaws já carregados. */
    public void eixos() {
        // a frente do boss vai da vaga ao corpo; se estiverem perto demais,
        // vem do yaw da vaga
        double[] db = horizontal(corpo[0] - vaga[0], corpo[2] - vaga[2]);
        if (db == null) {
            double r = Math.toRadians(vagaYaw);
            // Minecraft yaw convention: yaw 0 faces +Z and yaw 90 faces -X, giving {-1, 0, 0}.
            db = new double[]{-Math.sin(r), 0, Math.cos(r)};
        }
        dB = db;
        // dB turned a quarter turn in the horizontal plane. For dB = (0,0,1), rB = (-1,0,0).
        rB = new double[]{-db[2], 0, db[0]};

        double dx = vaga[0] - fenda[0];
        double dy = vaga[1] - fenda[1];
        double dz = vaga[2] - fenda[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When the rift sits on the slot, dF falls back to the boss forward, flattened to
        // horizontal.
        if (len < 0.001) {
            dF = new double[]{dB[0], 0, dB[2]};
            dFh = dF;
        } else {
            // dF keeps its vertical part. dFh is horizontal only and falls back to dB when the
            // rift is almost straight above or below.
            dF = new double[]{dx / len, dy / len, dz / len};
            double[] dh = horizontal(dx, dz);
            // The fallback shares the dB array instead of copying it. The same holds for dP below.
            dFh = dh == null ? dB : dh;
        }

        double[] dp = horizontal(corpo[0] - praca[0], corpo[2] - praca[2]);
        dP = dp == null ? dB : dp;
        rP = new double[]{-dP[2], 0, dP[0]};

        // Horizontal distance only; Y is ignored. Praça (0,0,0) and body (3,10,4) give 5.
        dist = Math.hypot(corpo[0] - praca[0], corpo[2] - praca[2]);
    }

    private static double[] horizontal(double x, double z) {
        double h = Math.hypot(x, z);
        // Directions shorter than 0.5 horizontally return null, so every caller must supply a
        // fallback.
        return h < 0.5 ? null : new double[]{x / h, 0, z / h};
    }

    /** Um ponto a {@code frente} da vaga, {@code y} acima dela, em {@code lado}. */
    public double[] v(double frente, double y, double lado) {
        // y is added straight to the height and is never rotated.
        return deslocar(vaga, dB, rB, frente, y, lado);
    }

    /** Um ponto ao redor da praça, no eixo praça→boss. */
    public double[] p(double frente, double y, double lado) {
        return deslocar(praca, dP, rP, frente, y, lado);
    }

    /** Um ponto a {@code frente} do corpo do boss, no sentido do boss para a praça. */
    public double[] c(double frente, double y, double lado) {
        // dP is subtracted, so a positive frente moves from the body toward the praça. lado keeps
        // the same sign as in p.
        return new double[]{
                corpo[0] - dP[0] * frente + rP[0] * lado,
                corpo[1] + y,
                corpo[2] - dP[2] * frente + rP[2] * lado};
    }

    private static double[] deslocar(double[] base, double[] f, double[] r, double frente, double y, double lado) {
        return new double[]{
                base[0] + f[0] * frente + r[0] * lado,
                base[1] + y,
                base[2] + f[2] * frente + r[2] * lado};
    }

    /** {@code {yaw, pitch}} para um olhar de {@code de} a {@code para} (graus, jeito Minecraft). */
    public static float[] olhar(double[] de, double[] para) {
        double dx = para[0] - de[0];
        double dy = para[1] - de[1];
        double dz = para[2] - de[2];
        // atan2 minus 90 matches Minecraft yaw: (0,0,1) gives 0, (-1,0,0) gives 90. Pitch is
        // negative when looking up.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new float[]{yaw, pitch};
    }

}
