/*
 * Pure math for a camera flight that ends at the player: a start point set back from the player, a
 * short fade-to-black, and a camera pose for each point of progress that ends exactly at the
 * player's eye. inicio places the start at the distance from distanciaInicial, u turns elapsed
 * seconds into progress, and pose maps that progress to a position and angles. amostrasJson runs
 * the same chain to dump the poses as JSON.
 */
package com.dragonminez.champions.planetabills.cenario;

import java.util.Locale;

public final class PlanoChegadaCalc {
    private PlanoChegadaCalc() {}

    /**
     * The camera faces this point early in the flight, and inicio pushes the start horizontally
     * away from it.
     */
    public static final double CX = 1327.5, CY = 0.0, CZ = 303.5;

    public static final double VOO_S = 3.5;
    public static final double ESCURECE_S = 0.20;
    public static final double CLAREIA_S = 0.35;
    public static final double PULO_ESCURECE_S = 0.15;
    public static final double PULO_CLAREIA_S = 0.20;
    public static final double PULO_DIRETO = 0.8;

    public static final double ELEVACAO_GRAUS = 18.0;
    public static final double FRACAO_VISAO = 0.65;
    public static final double LONGE_MIN = 64.0, LONGE_MAX = 1000.0;
    public static final double ARCO = 0.35;

    public static final double PERTO_DO_CENTRO = 24.0;
    public static final double OLHAR_DE = 0.30;

    public static final double OLHOS = 1.62;

    public static final double CHAO_X0 = 1029.0, CHAO_X1 = 1626.0, CHAO_Z0 = 5.0, CHAO_Z1 = 602.0;
    public static final double FORA_MARGEM = 24.0;
    public static final double ABAIXO = 40.0;
    public static final double SUBIDA = 170.0;
    public static final double ACIMA_FIM = 90.0;

    public static final double ESPERA_MAX_S = 3.0;

    /**
     * Null rules count as switched off.
     */
    public static boolean chaveLigada(CenarioBillsRegras regras, boolean desligado) {
        return regras != null && regras.ativo && regras.planoChegada && !desligado;
    }

    public static boolean deveTocar(boolean a, boolean b, boolean c, boolean d, boolean e) {
        return a && b && c && !d && !e;
    }

    /**
     * Total seconds: 3.5 of flight after 0.2 of darkening, so 3.7.
     */
    public static double duracao() { return VOO_S + ESCURECE_S; }

    /**
     * Progress stays at 0 during the darkening and then grows linearly; t = 1.95 gives (1.95 -
     * 0.2) / 3.5 = 0.5.
     */
    public static double u(double t) { return clamp01((t - ESCURECE_S) / VOO_S); }

    // Escurece rapidamente no início e depois clareia enquanto o voo começa.
    public static double preto(double t) {
        // Negative and NaN times fail this test and give no darkness; the fade peaks at 1 at 0.2 s
        // and is back to 0 at 0.55 s.
        if (!(t >= 0)) return 0.0;
        if (t < ESCURECE_S) return suave(t / ESCURECE_S);
        return 1.0 - suave((t - ESCURECE_S) / CLAREIA_S);
    }

    /**
     * The point is off the planet when x is outside [1005, 1650] or z is outside [-19, 626]; this
     * is the ground rectangle widened by 24 on each side.
     */
    public static boolean foraDoPlaneta(double x, double z) {
        return x < CHAO_X0 - FORA_MARGEM || x > CHAO_X1 + FORA_MARGEM
                || z < CHAO_Z0 - FORA_MARGEM || z > CHAO_Z1 + FORA_MARGEM;
    }

    public static double distanciaInicial(int visaoChunks) {
        // Takes 65% of the view range in blocks, counting at least 2 chunks, and clamps it to [64,
        // 1000]. For 12 chunks, 0.65 * 192 = 124.8; for 2 chunks, 20.8 is raised to 64.
        double d = Math.max(LONGE_MIN, Math.min(LONGE_MAX, FRACAO_VISAO * Math.max(2, visaoChunks) * 16.0));
        return d;
    }

    public static void inicio(double x, double y, double z, float yaw, double d, double[] saida) {
        // Within 24 blocks of the centre, or with NaN input, the outward direction is unusable.
        // The code then uses (sin yaw, -cos yaw), the reverse of the facing that pose's yawEsc
        // formula assumes.
        double ex = x - CX, ez = z - CZ;
        double mag = Math.sqrt(ex * ex + ez * ez);
        if (!(mag >= PERTO_DO_CENTRO)) {
            double r = Math.toRadians(yaw);
            ex = Math.sin(r);
            ez = -Math.cos(r);
            mag = 1.0;
        }
        double ux = ex / mag, uz = ez / mag;
        double dPlano = Math.max(1.0, d);
        double fx = x + ux * dPlano, fz = z + uz * dPlano;
        // When the full-distance point leaves the planet, the start goes there but 40 lower, which
        // makes pose take its rising Bezier path.
        if (foraDoPlaneta(fx, fz)) {
            saida[0] = fx; saida[1] = y - ABAIXO; saida[2] = fz;
            return;
        }
        // Otherwise the start is lifted 18 degrees: for d = 124.8 it sits about 118.7 out and 38.6
        // up.
        double th = Math.toRadians(ELEVACAO_GRAUS);
        saida[0] = x + ux * dPlano * Math.cos(th);
        saida[1] = y + dPlano * Math.sin(th);
        saida[2] = z + uz * dPlano * Math.cos(th);
    }

    public static boolean comecoBaixo(double y, double yAlvo) { return y < yAlvo - 20.0; }

    public static void pose(double t, double sx, double sy, double sz, double px, double py, double pz,
                            float yaw, float pitch, double[] saida) {
        // At progress 1 the exact target and player angles are returned, so the flight ends with
        // no rounding drift.
        double k = clamp01(t);
        if (k >= 1.0) {
            saida[0] = px; saida[1] = py; saida[2] = pz; saida[3] = yaw; saida[4] = pitch; return;
        }
        double e = suave(k);
        double x, y, z;
        if (comecoBaixo(sy, py)) {
            // Curva de Bézier cúbica: sobe acima do alvo antes de descer até ele.
            double u = 1.0 - e;
            double b1 = u * u * u, b2 = 3 * u * u * e, b3 = 3 * u * e * e, b4 = e * e * e;
            // The control points are 170 straight above the start, then 90 above the target at the
            // horizontal midpoint, then the target itself.
            double mx = sx, mz = sz;
            x = b1 * sx + b2 * mx + b3 * ((mx + px) * 0.5) + b4 * px;
            z = b1 * sz + b2 * mz + b3 * ((mz + pz) * 0.5) + b4 * pz;
            y = b1 * sy + b2 * (sy + SUBIDA) + b3 * (py + ACIMA_FIM) + b4 * py;
        } else {
            double dx = sx - px, dy = sy - py, dz = sz - pz;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            x = px + dx * (1.0 - e);
            // Adds a bump to the straight line that peaks at e = 0.5 with a height of 0.35 * dist
            // * 0.25; a 100-block flight rises about 8.75 above it.
            y = py + dy * (1.0 - e) + ARCO * dist * e * (1.0 - e);
            z = pz + dz * (1.0 - e);
        }
        saida[0] = x; saida[1] = y; saida[2] = z;

        double ltx = CX - x, lty = CY - y, ltz = CZ - z;
        double yawEsc = Math.toDegrees(Math.atan2(-ltx, ltz));
        double pitchEsc = -Math.toDegrees(Math.atan2(lty, Math.sqrt(ltx * ltx + ltz * ltz)));
        // kr stays 0 until progress 0.3, so the camera looks at the centre first and then turns to
        // the player's own angles.
        double kr = suave((k - OLHAR_DE) / (1.0 - OLHAR_DE));
        // The wrapped difference makes the turn take the short way: yaw 170 against yawEsc -170
        // gives 340, which wraps to -20.
        saida[3] = yaw - embrulhar(yaw - yawEsc) * (1.0 - kr);
        saida[4] = pitch + (pitchEsc - pitch) * (1.0 - kr);
    }

    public static String amostrasJson(int n, double px, double py, double pz, float yaw, float pitch, int visaoChunks) {
        double olhoY = py + OLHOS;
        double d = distanciaInicial(visaoChunks);
        double[] sabe = new double[3], pose = new double[5];
        inicio(px, olhoY, pz, yaw, d, sabe);

        StringBuilder sb = new StringBuilder(64 * n + 512);
        // Locale.ROOT keeps dots as decimal separators so the output stays valid JSON.
        sb.append(String.format(Locale.ROOT,
                "{\n  \"plano\": \"chegada_planeta_bills\",\n  \"jogador\": {\"x\": %.3f, \"y\": %.3f, \"z\": %.3f, \"yaw\": %.1f, \"pitch\": %.1f, \"olho_y\": %.3f},\n"
                        + "  \"visao_chunks\": %d,\n  \"distancia_inicial\": %.3f,\n  \"centro\": [%.1f, %.1f, %.1f],\n"
                        + "  \"voo_s\": %.2f,\n  \"escurece_s\": %.2f,\n  \"clareia_s\": %.2f,\n  \"amostras\": [\n",
                px, py, pz, yaw, pitch, olhoY, visaoChunks, d, CX, CY, CZ, VOO_S, ESCURECE_S, CLAREIA_S));
        for (int i = 0; i < n; i++) {
            // Samples are evenly spaced and include both ends; with one sample only the end is
            // taken, and zero samples give an empty array.
            double u = n == 1 ? 1.0 : (double) i / (n - 1);
            pose(u, sabe[0], sabe[1], sabe[2], px, olhoY, pz, yaw, pitch, pose);
            sb.append(String.format(Locale.ROOT,
                    "    {\"u\": %.5f, \"x\": %.4f, \"y\": %.4f, \"z\": %.4f, \"yaw\": %.4f, \"pitch\": %.4f}%s\n",
                    u, pose[0], pose[1], pose[2], pose[3], pose[4], i < n - 1 ? "," : ""));
        }
        sb.append("  ]\n}\n");
        return sb.toString();
    }

    /**
     * Quintic ease 6c^5 - 15c^4 + 10c^3, flat at both ends; 0.5 maps to 0.5.
     */
    public static double suave(double t) { double c = clamp01(t); return c * c * c * (c * (c * 6 - 15) + 10); }
    static double clamp01(double t) { return t > 0 ? (t < 1 ? t : 1) : 0; }
    static double embrulhar(double d) {
        // The remainder keeps the sign of d, so both sides are folded into (-180, 180]: 350 gives
        // -10 and -190 gives 170.
        double a = d % 360.0;
        if (a > 180.0) a -= 360.0; else if (a <= -180.0) a += 360.0;
        return a;
    }
}
