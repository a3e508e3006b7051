package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.config.BossesConfig;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/** Regras do rastro: posicoes dos feixes, alcance e a regra de conta e IP unicos. */
public final class RastroRegras {

    private RastroRegras() {}

    /** Afinacao da sequencia; a config so ajusta, com limites aplicados no ler(). */
    public static final class Config {
        public double raioChao = 2.6, raioVoo = 5.0, dyChao = 3.5;
        /**
         * Durations are in milliseconds. 600000 is ten minutes and 3600000 is one hour.
         */
        public double fatorTp = 1.2; public long segurarMs = 1050, vooMs = 300, rastroMs = 600_000, bonusMs = 3_600_000;
        public int destrocosChao = 7, destrocosEspaco = 12;
        public long implodeMs = 1500; public int campo = 160;
        public boolean vooPassagem = true;
        public boolean espacoSempreVoo = true;
        /** Maior salto entre duas amostras que ainda conta como trecho varrido. */
        public double varridaMax = 40.0;
        public double folgaCorpos = 6.0;
        public double margemY = 8.0;

        public static Config ler() {
            Config c = new Config();
            c.raioChao = Math.max(0.5, BossesConfig.numero("cena", "rastro_raio_chao", c.raioChao));
            c.raioVoo = Math.max(0.5, BossesConfig.numero("cena", "rastro_raio_voo", c.raioVoo));
            c.dyChao = Math.max(0.5, BossesConfig.numero("cena", "rastro_dy_chao", c.dyChao));
            c.segurarMs = Math.max(0, BossesConfig.inteiro("cena", "rastro_segurar_ms", c.segurarMs));
            c.vooMs = Math.max(0, BossesConfig.inteiro("cena", "rastro_voo_ms", c.vooMs));
            // The trail lasts at least one second whatever the config says.
            c.rastroMs = Math.max(1000, BossesConfig.inteiro("cena", "rastro_ms", c.rastroMs));
            // Debris counts are kept to 1..32, the same cap that posicoes applies.
            c.destrocosChao = (int) Math.max(1, Math.min(32, BossesConfig.inteiro("cena", "rastro_destrocos", c.destrocosChao)));
            c.destrocosEspaco = (int) Math.max(1, Math.min(32, BossesConfig.inteiro("cena", "rastro_destrocos_espaco", c.destrocosEspaco)));
            c.implodeMs = Math.max(0, BossesConfig.inteiro("cena", "rastro_implode_ms", c.implodeMs));
            c.campo = (int) Math.max(0, Math.min(320, BossesConfig.inteiro("cena", "rastro_campo", c.campo)));
            // The factor is at least 1, so the bonus can never shrink the value it multiplies.
            c.fatorTp = Math.max(1.0, BossesConfig.numero("cena", "bonus_fator", c.fatorTp));
            c.bonusMs = Math.max(0, BossesConfig.inteiro("cena", "bonus_ms", c.bonusMs));
            // Booleans are read as numbers, and any value above zero means true.
            c.vooPassagem = BossesConfig.numero("cena", "rastro_voo_passagem", c.vooPassagem ? 1 : 0) > 0;
            c.espacoSempreVoo = BossesConfig.numero("cena", "rastro_espaco_voo", c.espacoSempreVoo ? 1 : 0) > 0;
            c.varridaMax = Math.max(0, BossesConfig.numero("cena", "rastro_varrida_max", c.varridaMax));
            // This value is not clamped. A negative slack turns off the obstacle push in
            // alcancaveis.
            c.folgaCorpos = BossesConfig.numero("cena", "rastro_folga_corpos", c.folgaCorpos);
            c.margemY = BossesConfig.numero("cena", "rastro_margem_y", c.margemY);
            return c;
        }
    }

    /** Dispersao fixa por indice: x, z (girados pelo yaw) e altura. */
    private static final double[][] FEIXES = {
            {-14, 3.8, 22}, {-17, -8, 28}, {-23, 11, 18}, {-6, 15, 15},
            {7, -7, 19}, {3, 9, 16}, {-31, -5, 24}
    };

    public static final String MOTIVO_CONTA = "conta";
    public static final String MOTIVO_IP = "ip";

    /** Conta unica e IP unico, dentro da cena. */
    public static final class Coletas {
        private final Set<String> contas = new HashSet<>();
        private final Set<String> ips = new HashSet<>();

        public boolean pode(String conta, String ip) {
            // A null account is never allowed. A null or empty IP skips the IP check, so only the
            // account rule applies.
            return conta != null && !contas.contains(conta) && (ip == null || ip.isEmpty() || !ips.contains(ip));
        }

        /** null = passa. Conta ganha o nome quando viola os dois. */
        public String motivo(String conta, String ip) {
            // Returns null exactly when pode is true. A null account reports the account reason.
            if (conta != null && !contas.contains(conta)) return ip != null && !ip.isEmpty() && ips.contains(ip) ? MOTIVO_IP : null;
            return MOTIVO_CONTA;
        }

        public boolean marcar(String conta, String ip) {
            if (!pode(conta, ip)) return false;
            contas.add(conta);
            // Empty IPs are never recorded, so they can't block anyone later.
            if (ip != null && !ip.isEmpty()) ips.add(ip);
            return true;
        }

        public void desmarcar(String conta, String ip) {
            contas.remove(conta);
            if (ip != null) ips.remove(ip);
        }

        /**
         * Counts accounts, not IPs.
         */
        public int total() { return contas.size(); }
    }

    /** Estado do trecho em curso. */
    public static final class Progresso {
        public int alvo = -1; public long desdeMs; public boolean voo;
        /** Ultima posicao lembrada, origem da proxima varrida. */
        public boolean temUltima; public double ux, uy, uz;
    }

    /**
     * Avanca o trecho: reinicia a contagem quando muda o alvo ou o modo, e diz se o tempo exigido
     * (voo ou segurar) ja passou.
     */
    public static boolean passo(Config c, Progresso p, int alvo, boolean voo, boolean segurando, long agora) {
        // A negative target, or neither flying nor holding, drops all progress.
        if (alvo < 0 || !(voo || segurando)) { p.alvo = -1; return false; }
        // Changing target or mode restarts the timer from now.
        if (p.alvo != alvo || p.voo != voo) { p.alvo = alvo; p.voo = voo; p.desdeMs = agora; }
        // For example, with vooMs 300 and a start at 1000, the step completes from 1300 onward.
        return agora - p.desdeMs >= (voo ? c.vooMs : c.segurarMs);
    }

    /**
     * Um passo em voo: varre do ponto lembrado ate o atual (se o salto nao passar de varridaMax),
     * lembra a posicao atual e devolve o feixe mais proximo ao alcance, ou -1.
     */
    public static int passoVoo(Config c, Progresso p, double[][] area, double bx, double by, double bz, double extensaoAbaixo) {
        double px = bx, py = by, pz = bz;
        if (p.temUltima) {
            double vx = bx - p.ux, vy = by - p.uy, vz = bz - p.uz;
            // A jump longer than varridaMax, such as a teleport, sweeps nothing. Only the current
            // point is tested, as a zero-length segment.
            if (vx * vx + vy * vy + vz * vz <= c.varridaMax * c.varridaMax) { px = p.ux; py = p.uy; pz = p.uz; }
        }
        lembrar(p, bx, by, bz);
        // Flight steps don't use the timed target, so fracao reads 0 until passo sets one.
        p.alvo = -1;
        return aoAlcanceVarrido(c, area, px, py, pz, bx, by, bz, extensaoAbaixo);
    }

    /** Guarda a amostra como origem da varrida. */
    public static void lembrar(Progresso p, double bx, double by, double bz) {
        p.ux = bx; p.uy = by; p.uz = bz; p.temUltima = true;
    }

    /** Quanto do trecho ja foi cumprido: 0.0 no inicio, 1.0 pronto. */
    public static double fracao(Config c, Progresso p, long agora) {
        if (p.alvo < 0) return 0.0;
        long necessario = p.voo ? c.vooMs : c.segurarMs;
        // A zero requirement counts as done at once. With segurarMs 1050 and 525 ms elapsed, the
        // fraction is 0.5.
        return necessario <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, (agora - p.desdeMs) / (double) necessario));
    }

    /** Posicoes dos feixes no chao, giradas pelo yaw em volta de (x, z). Cada entrada: x, y, z, altura. */
    public static double[][] posicoes(int n, double x, double y, double z, float yaw) {
        // Out-of-range counts are clamped to 1..32, and never throw.
        n = Math.max(1, Math.min(32, n));
        double[][] d = new double[n][];
        double rad = Math.toRadians(yaw);
        double c = Math.cos(rad), s = Math.sin(rad);
        for (int k = 0; k < n; k++) {
            double ox, oz, oy;
            // Primeiros indices usam a dispersao fixa; os demais seguem uma espiral
            if (k < FEIXES.length) {
                ox = FEIXES[k][0]; oz = FEIXES[k][1]; oy = FEIXES[k][2];
            } else {
                double ang = k * 2.399963229728653; // angulo aureo
                double d2 = 16 + (k * 7) % 19;      // 16..34
                ox = Math.cos(ang) * d2; oz = Math.sin(ang) * d2; oy = 15 + (k * 5) % 13;
            }
            // This rotates the (ox, oz) offset by yaw. At yaw 0 it is unchanged; at yaw 90 (ox,
            // oz) becomes (oz, -ox).
            d[k] = new double[]{x + ox * c + oz * s, y, z - ox * s + oz * c, oy};
        }
        return d;
    }

    /** Posicoes dos feixes no espaco: pontos aleatorios (pela semente) numa casca em volta de (x, y, z), achatada em y. */
    public static double[][] posicoesEspaco(int n, double x, double y, double z, long seed) {
        n = Math.max(1, Math.min(32, n));
        double[][] d = new double[n][];
        // The same seed always yields the same layout.
        Random rng = new Random(seed);
        for (int k = 0; k < n; k++) {
            // A uniform cosine with a uniform azimuth spreads directions evenly over the sphere
            // before the y flattening.
            double cosTheta = rng.nextDouble() * 2.0 - 1.0;
            double azimute = rng.nextDouble() * Math.PI * 2;
            double seno = Math.sqrt(1 - cosTheta * cosTheta);
            double raio = 40 + rng.nextDouble() * 70; //40..110 blocos
            // Vertical spread is scaled by 0.6. With cosTheta 1 and radius 100, the beam sits 60
            // above y. Height ranges over 12..22.
            d[k] = new double[]{x + seno * Math.cos(azimute) * raio, y + cosTheta * raio * 0.6, z + seno * Math.sin(azimute) * raio,
                    12 + rng.nextDouble() * 10};
        }
        return d;
    }

    /**
     * Indice do feixe mais proximo ao alcance do jogador, ou -1. No chao exige a mesma altura
     * (dentro de dyChao) e mede so no plano; em voo mede ate a coluna do feixe.
     */
    public static int aoAlcance(Config c, double[][] tiros, double jx, double jy, double jz, boolean trechoVoo) {
        int melhor = -1; double melhorD = Double.MAX_VALUE;
        double r = trechoVoo ? c.raioVoo : c.raioChao;
        for (int k = 0; k < tiros.length; k++) {
            double dx = tiros[k][0] - jx, dz = tiros[k][2] - jz;
            double d2;
            if (trechoVoo) {
                // Distancia vertical ate a coluna (0 dentro da altura do feixe)
                double base = tiros[k][1];
                double topo = base + (tiros[k].length > 3 ? tiros[k][3] : 0);
                // The vertical gap is zero inside the column. An entry without a height is a
                // column of zero height.
                double dy = jy < base ? base - jy : jy > topo ? jy - topo : 0;
                d2 = dx * dx + dy * dy + dz * dz;
            } else {
                // On the ground, beams more than dyChao away vertically are skipped, and the
                // distance is then horizontal only.
                if (Math.abs(tiros[k][1] - jy) > c.dyChao) continue;
                d2 = dx * dx + dz * dz;
            }
            // Because the test below is strict, ties keep the lower index.
            if (d2 > r * r) continue;
            if (d2 < melhorD) { melhorD = d2; melhor = k; }
        }
        return melhor;
    }

    /**
     * Feixe mais proximo do segmento (ax, ay, az)-(bx, by, bz) dentro de raioVoo, ou -1. Cada feixe
     * e uma coluna que desce extensaoAbaixo (nunca negativa) abaixo da base e sobe ate a altura.
     */
    public static int aoAlcanceVarrido(Config c, double[][] tiros, double ax, double ay, double az, double bx, double by, double bz, double extensaoAbaixo) {
        int melhor = -1; double melhorD = Double.MAX_VALUE;
        double r2 = c.raioVoo * c.raioVoo;
        double abaixo = Math.max(0, extensaoAbaixo);
        for (int k = 0; k < tiros.length; k++) {
            double base = tiros[k][1];
            // A negative height is treated as zero, so the column never inverts.
            double altura = tiros[k].length > 3 ? Math.max(0, tiros[k][3]) : 0;
            double d2 = dist2Segmentos(ax, ay, az, bx, by, bz,
                    tiros[k][0], base - abaixo, tiros[k][2],
                    tiros[k][0], base + altura, tiros[k][2]);
            if (d2 > r2) continue;
            if (d2 < melhorD) { melhorD = d2; melhor = k; }
        }
        return melhor;
    }

    /** Distancia ao QUADRADO entre dois segmentos, com guardas para segmentos degenerados. */
    static double dist2Segmentos(double ax, double ay, double az, double bx, double by, double bz,
                                 double cx, double cy, double cz, double ex, double ey, double ez) {
        final double eps = 1e-12;
        double ux = bx - ax, uy = by - ay, uz = bz - az;
        double vx = ex - cx, vy = ey - cy, vz = ez - cz;
        double wx = ax - cx, wy = ay - cy, wz = az - cz;
        double a = ux * ux + uy * uy + uz * uz;
        double b = vx * vx + vy * vy + vz * vz;
        double d = vx * wx + vy * wy + vz * wz;
        double s, t;
        // When both segments are points, this is plain point distance. When only the first one is
        // a point, t is projected onto the second.
        if (a <= eps && b <= eps) { s = 0; t = 0; }
        else if (a <= eps) { s = 0; t = sat(d / b); }
        else {
            double e = ux * wx + uy * wy + uz * wz;
            if (b <= eps) { t = 0; s = sat(-e / a); }
            else {
                double c = ux * vx + uy * vy + uz * vz;
                double denom = a * b - c * c;
                // Near-parallel segments start from s = 0, and t follows from that choice.
                s = denom > eps ? sat((c * d - e * b) / denom) : 0;
                t = (c * s + d) / b;
                // When t leaves [0, 1], it is clamped and s is recomputed against that end of the
                // second segment.
                if (t < 0) { t = 0; s = sat(-e / a); }
                else if (t > 1) { t = 1; s = sat((c - e) / a); }
            }
        }
        double px = ax + ux * s - (cx + vx * t);
        double py = ay + uy * s - (cy + vy * t);
        double pz = az + uz * s - (cz + vz * t);
        return px * px + py * py + pz * pz;
    }

    private static double sat(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Empurra cada ponto para fora das esferas de obstaculo (raio do obstaculo + folga) e, se
     * minY <= maxY, prende a altura nesse intervalo. Ate 8 tentativas por ponto; devolve quantos
     * pontos foram movidos.
     */
    public static int alcancaveis(double[][] pontos, double[][] obst, double folga, double minY, double maxY) {
        int movidos = 0;
        // If minY is greater than maxY, the height clamp is turned off.
        boolean limitaY = minY <= maxY;
        for (double[] p : pontos) {
            boolean mexeu = false;
            // Up to eight passes are made because leaving one sphere or clamping height can push a
            // point into another sphere. An overlap can remain after the last pass.
            for (int tent = 0; tent < 8; tent++) {
                boolean moveu = false;
                // Each obstacle is x, y, z and radius. A negative slack or a null array leaves
                // only the height clamp.
                if (folga >= 0.0 && obst != null) {
                    for (double[] o : obst) {
                        double dx = p[0] - o[0], dy = p[1] - o[1], dz = p[2] - o[2];
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        double raio = o[3] + folga;
                        if (d >= raio) continue;
                        // Ponto no centro: sai para cima
                        if (d < 1e-6) { dx = 0; dy = 1; dz = 0; d = 1; }
                        // For example, with radius 2 and slack 6, a point at distance 4 scales by
                        // 2 and ends at distance 8. Points are modified in place.
                        double escala = raio / d;
                        p[0] = o[0] + dx * escala; p[1] = o[1] + dy * escala; p[2] = o[2] + dz * escala;
                        moveu = true;
                    }
                }
                if (limitaY && (p[1] < minY || p[1] > maxY)) {
                    p[1] = Math.max(minY, Math.min(maxY, p[1]));
                    moveu = true;
                }
                // The loop stops as soon as a pass moves nothing.
                if (!moveu) break;
                mexeu = true;
            }
            if (mexeu) movidos++;
        }
        return movidos;
    }

    /** Fator de teleporte: vale so quando o valor passa do limite. */
    public static double fatorTp(long valor, double fator, long limite) {
        // A value equal to the limit gets 1.0; only a strictly greater value gets the factor.
        return valor > limite ? fator : 1.0;
    }
}
