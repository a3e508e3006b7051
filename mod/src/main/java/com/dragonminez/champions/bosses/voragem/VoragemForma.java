package com.dragonminez.champions.bosses.voragem;

/**
 * Geometria da Voragem Celeste: hitbox, plano inclinado do corpo, ancoras e jatos.
 *
 * Inclinacao do corpo ({@link #INCLINACAO_GRAUS}): uma unica rotacao em torno de X define o
 * plano do corpo (normal N) e os eixos U/W dentro dele.
 */
public final class VoragemForma {

    private VoragemForma() {}

    /** Escala da malha (blocos por pixel do modelo). */
    public static final double BLOCO_POR_PX = 0.08;
    public static final double CORACAO_PX = 1750.0;
    public static final float LADO_CAIXA = 16.0f;
    /** Numero de fases do boss. */
    public static final int FASES = 3;

    /** Inclinacao do corpo (graus) em torno do eixo X. */
    public static final double INCLINACAO_GRAUS = 26.0;
    /**
     * N, U and W stay orthonormal for any tilt because sin² + cos² = 1, so N·W = CI·SI − SI·CI =
     * 0. Change INCLINACAO_GRAUS only, never a single component. At 26°, CI ≈ 0.899 and SI ≈
     * 0.438.
     */
    private static final double CI = Math.cos(Math.toRadians(INCLINACAO_GRAUS));
    private static final double SI = Math.sin(Math.toRadians(INCLINACAO_GRAUS));

    /** NORMAL do plano do corpo: (0, cos, sin). */
    public static final double NX = 0.0, NY = CI, NZ = SI;
    /** Eixo U RADIAL dentro do plano (sem componente em N). */
    public static final double UX = 1.0, UY = 0.0, UZ = 0.0;
    /** Eixo W dentro do plano (sem componente em N): (0, sin, -cos). */
    public static final double WX = 0.0, WY = SI, WZ = -CI;

    /** Altura com sinal de um ponto em relacao ao plano do corpo. */
    public static double altura(double px, double py, double pz) {
        // This is a dot product with the unit normal, so the result is a true distance, positive
        // on the side N points to. Example: (0, 0, 1) gives SI ≈ 0.438.
        return px * NX + py * NY + pz * NZ;
    }

    /** Distancia radial dentro do plano a partir do eixo. */
    public static double rho(double px, double py, double pz) {
        // The N component is dropped, so an off-plane point is measured by its projection. For (0,
        // 0, 1): u = 0, v = −CI, rho ≈ 0.899, and rho² + altura² = 1.
        double u = px * UX + py * UY + pz * UZ;
        double v = px * WX + py * WY + pz * WZ;
        return Math.sqrt(u * u + v * v);
    }

    /** Posicao ANGULAR (graus, 0..360) dentro do plano, medida a partir do eixo U. */
    public static double angulo(double px, double py, double pz) {
        double u = px * UX + py * UY + pz * UZ;
        double v = px * WX + py * WY + pz * WZ;
        // atan2 returns (−180, 180], and the shift maps it to [0, 360). A point on the axis yields
        // 0.
        double a = Math.toDegrees(Math.atan2(v, u));
        return a < 0 ? a + 360.0 : a;
    }

    /** Tangente unitaria dentro do plano: out = {tx, ty, tz}; no eixo devolve U. */
    public static void tangente(double px, double py, double pz, double[] out) {
        double u = px * UX + py * UY + pz * UZ;
        double v = px * WX + py * WY + pz * WZ;
        double len = Math.sqrt(u * u + v * v);
        // The tangent is undefined on the axis; falling back to U avoids dividing by zero.
        if (len < 1.0e-6) {
            out[0] = UX; out[1] = UY; out[2] = UZ;
            return;
        }
        // (−v, u) is the radial direction turned 90° toward W, so the tangent points the way
        // angulo increases. At angle 0 it is W.
        double tu = -v / len;
        double tv = u / len;
        out[0] = tu * UX + tv * WX;
        out[1] = tu * UY + tv * WY;
        out[2] = tu * UZ + tv * WZ;
    }

    /** Ponto no disco do plano a (raio, angulo-no-plano), sem altura. */
    public static void noDisco(double raio, double anguloPlano, double[] out) {
        // This is the inverse of angulo and rho for raio > 0, and the result always has altura 0.
        // A negative raio lands 180° away.
        double rad = Math.toRadians(anguloPlano);
        double u = Math.cos(rad) * raio;
        double v = Math.sin(rad) * raio;
        out[0] = u * UX + v * WX;
        out[1] = u * UY + v * WY;
        out[2] = u * UZ + v * WZ;
    }

    /** Diferenca angular (graus) trazida ao intervalo [-180, 180]. */
    public static double deltaGraus(double alvo, double atual) {
        // Java % keeps the dividend's sign, so d starts in (−360, 360). Example: alvo 10, atual
        // 350 gives −340, corrected to 20. Both 180 and −180 can be returned.
        double d = (alvo - atual) % 360.0;
        if (d > 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    // ===== ESCALA POR FASE =====
    private static final double[] ESCALA_FASE = {1.0, 1.3, 1.6};
    public static double escalaFase(int fase) {
        // An out-of-range phase is clamped instead of throwing: fase 5 uses 1.6 and fase −1 uses
        // 1.0.
        return ESCALA_FASE[Math.max(0, Math.min(2, fase))];
    }

    // ===== HORIZONTE + DISCO (ambos escalam com a fase e com a escala do mob) =====
    /** Raio base do horizonte; multiplicado pela escala da fase. */
    public static final double ANEL_FOTONS = 9.120000000000001;
    public static double raioHorizonte(int fase, double escalaMob) {
        // escalaMob is floored at 0.2. Example: fase 2 with escalaMob 1 gives 9.12 × 1.6 = 14.592.
        // Disk and horizon share their factors, so the disk is always 29.76 / 9.12 ≈ 3.26 times
        // wider.
        return ANEL_FOTONS * escalaFase(fase) * Math.max(0.2, escalaMob);
    }
    public static double raioDisco(int fase, double escalaMob) {
        return 29.76 * escalaFase(fase) * Math.max(0.2, escalaMob);
    }

    // ===== HITBOX DOS MEMBROS (centros, coordenadas locais da entidade) =====
    public static final double[] COTOVELO_D   = {-75.2, 16.0, 12.0};   // cotovelo D
    public static final double[] COTOVELO_E   = { 75.2, 16.0, 12.0};   // cotovelo E
    public static final double[] PALMA_D      = {-58.52, -3.02, 51.98}; // palma D
    public static final double[] PALMA_E      = { 58.52, -3.02, 51.98}; // palma E
    public static final double[] OMBRO_D      = {-60.80, 41.60, -15.2}; // ombro D
    public static final double[] OMBRO_E      = { 60.80, 41.60, -15.2}; // ombro E
    public static final double[] CABECA       = {0.0, 72.8, 9.6};
    public static final double[] BOCA         = {0.0, 41.6, 18.4};

    // Caixa do corpo.
    public static final double TOPO = 128.8, BASE = -140.0;
    public static final double GAIOLA_RAIO = 42.56;

    // ===== AS 6 ANCORAS: os 2 cotovelos (0, 1) + as 4 costelas abertas (2..5). Ordem = ordem dos ossos. =====
    private static final double[][] COSTELA_ABERTA = {
            {-72.04, -30.88,  11.68},   // costela 1
            { 72.04, -30.88,  11.68},   // costela 2
            {-73.04, -3.68, 7.03},   // costela 3
            { 73.04, -3.68, 7.03},   // costela 4
    };
    /**
     * This must match the lengths of ANCORA_ID and ANCORA_OSSO, the ancora mapping and the bit
     * masks below. Index i is bit 1 << i everywhere.
     */
    public static final int N_ANCORAS = 6;
    public static final String[] ANCORA_ID   = {"cotovelo_d", "cotovelo_e", "costela_1", "costela_2", "costela_3", "costela_4"};
    /**
     * These bone names are the last six entries of VoragemGiros.OSSOS, in the same order.
     */
    public static final String[] ANCORA_OSSO = {"ancora_d",   "ancora_e",   "ancora_c_1", "ancora_c_2", "ancora_c_3", "ancora_c_4"};
    /** 0=corpo, 1=ancora, 2=coracao, 3=anel. */
    public static final int REGIAO_CORPO = 0, REGIAO_ANCORA = 1, REGIAO_CORACAO = 2, REGIAO_ANEL = 3;

    public static double[] ancora(int i) {
        // An index above 5 falls to costela 4 and a negative one to costela 1. The shared static
        // array is returned, so writing into it moves the anchor for every caller.
        return i == 0 ? COTOVELO_D : i == 1 ? COTOVELO_E : COSTELA_ABERTA[Math.max(0, Math.min(3, i - 2))];
    }
    /** A ancora {@code i} e alvo na fase: cotovelos (0, 1) so na fase 0, costelas (2..5) so na
     *  fase 1; as demais fases nao tem ancora. */
    public static boolean ancoraDaFase(int i, int fase) {
        return fase == 0 ? i < 2 : fase == 1 && i >= 2 && i < 6;
    }
    /** Bits de todas as ancoras validas numa fase. */
    public static int mascaraDaFase(int fase) {
        int m = 0;
        // Fase 0 yields 0b11 = 3, fase 1 yields 0b111100 = 60, and any other phase yields 0.
        for (int i = 0; i < N_ANCORAS; i++) if (ancoraDaFase(i, fase)) m |= 1 << i;
        return m;
    }

    /**
     * Ancora mais proxima do ponto (px,py,pz) dentro de {@code alcance}, entre as marcadas na
     * {@code mascara} e validas na fase; -1 se nenhuma. {@code pontos} substitui as coordenadas
     * de todas as ancoras no mesmo espaco de px; null = posicoes estaticas.
     */
    public static int ancoraEm(double px, double py, double pz, int fase, int mascara, double alcance) {
        return ancoraEm(px, py, pz, fase, mascara, alcance, null);
    }

    public static int ancoraEm(double px, double py, double pz, int fase, int mascara,
                               double alcance, double[][] pontos) {
        // Squared distances avoid sqrt. An anchor exactly at alcance still counts, and on equal
        // distances the higher index wins because the test is <=. pontos must hold an entry for
        // every anchor index up to 5.
        int melhor = -1; double m2 = alcance * alcance;
        for (int i = 0; i < N_ANCORAS; i++) {
            if ((mascara & (1 << i)) == 0 || !ancoraDaFase(i, fase)) continue;
            double[] a = pontos == null ? ancora(i) : pontos[i];
            double dx = px - a[0], dy = py - a[1], dz = pz - a[2];
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 <= m2) { m2 = d2; melhor = i; }
        }
        return melhor;
    }

    /**
     * Primeira ancora ao longo do raio que sai de (px,py,pz) na direcao unitaria (ux,uy,uz), ate
     * {@code alcance} e a no maximo {@code raio} do raio; -1 se nenhuma. Mesmos filtros de
     * mascara, fase e {@code pontos} que {@link #ancoraEm}.
     */
    public static int ancoraNaMira(double px, double py, double pz, double ux, double uy, double uz,
                                   int fase, int mascara, double alcance, double raio) {
        return ancoraNaMira(px, py, pz, ux, uy, uz, fase, mascara, alcance, raio, null);
    }

    public static int ancoraNaMira(double px, double py, double pz, double ux, double uy, double uz,
                                   int fase, int mascara, double alcance, double raio, double[][] pontos) {
        // This assumes (ux, uy, uz) has unit length, so t is the distance along the ray and the
        // perpendicular test uses the same units. Anchors are ranked by the projection of their
        // center, not by where the ray enters their sphere.
        int melhor = -1; double melT = alcance;
        for (int i = 0; i < N_ANCORAS; i++) {
            if ((mascara & (1 << i)) == 0 || !ancoraDaFase(i, fase)) continue;
            double[] a = pontos == null ? ancora(i) : pontos[i];
            double vx = a[0] - px, vy = a[1] - py, vz = a[2] - pz; // origem -> centro
            double t = vx * ux + vy * uy + vz * uz;
            if (t < 0 || t > melT) continue;            // atras da origem ou alem do melhor achado
            double dx = vx - ux * t, dy = vy - uy * t, dz = vz - uz * t;
            if (dx * dx + dy * dy + dz * dz <= raio * raio) { melT = t; melhor = i; }
        }
        return melhor;
    }

    /** Ponto dentro da esfera de raio {@code r} centrada na origem. */
    public static boolean noCoracao(double px, double py, double pz, double r) {
        return px * px + py * py + pz * pz <= r * r;
    }

    /** Quadrado da distancia do ponto ao segmento A-B. */
    public static double dist2Segmento(double px, double py, double pz,
                                       double ax, double ay, double az,
                                       double bx, double by, double bz) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double rx = px - ax, ry = py - ay, rz = pz - az;
        double d2 = dx * dx + dy * dy + dz * dz;
        // A degenerate segment (A ≈ B) is treated as point A, and t is clamped so the nearest
        // point never leaves the segment.
        double t = d2 < 1.0e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, (rx * dx + ry * dy + rz * dz) / d2));
        double ex = rx - dx * t, ey = ry - dy * t, ez = rz - dz * t;
        return ex * ex + ey * ey + ez * ez;
    }

    /** Ponto DENTRO DO CILINDRO vertical (raio xz, faixa y). */
    public static boolean noCilindro(double px, double py, double pz, double cx, double cz,
                                     double r, double yMin, double yMax) {
        double dx = px - cx, dz = pz - cz;
        return py >= yMin && py <= yMax && dx * dx + dz * dz <= r * r;
    }

    /** Ponto DENTRO DA FAIXA: altura limitada E distancia HORIZONTAL ate o SEGMENTO <= raio. */
    public static boolean naFaixa(double px, double py, double pz, double ax, double az,
                                  double bx, double bz, double r, double yMin, double yMax) {
        if (py < yMin || py > yMax) return false;        // fora da fatia de altura
        // Y is zeroed on both sides so only the horizontal distance counts; height is already
        // checked above.
        return dist2Segmento(px, 0, pz, ax, 0, az, bx, 0, bz) <= r * r;
    }

    /** Quadrado da distancia ponto->caixa AABB (0 se o ponto estiver dentro). */
    public static double dist2Caixa(double px, double py, double pz,
                                    double minX, double minY, double minZ,
                                    double maxX, double maxY, double maxZ) {
        // The per-axis gap is 0 inside the slab. Example: x = 5 against 0..2 gives a gap of 3,
        // contributing 9.
        double cx = Math.max(Math.max(minX - px, 0), px - maxX);
        double cy = Math.max(Math.max(minY - py, 0), py - maxY);
        double cz = Math.max(Math.max(minZ - pz, 0), pz - maxZ);
        return cx * cx + cy * cy + cz * cz;
    }

    /**
     * Direcao unitaria de um jato em {@code t} (0..1): varre lateralmente de -amp a +amp graus,
     * com componente -oscilacao em Y.
     */
    public static void direcaoJato(double t, double amp, double oscilacao, double[] out) {
        // t is clamped: 0 aims at −amp, 0.5 points straight along +Z and 1 aims at +amp. vx² + vz²
        // is always 1, so len is never below 1 and the division is always defined.
        double ang = Math.toRadians(-amp + 2.0 * amp * Math.max(0.0, Math.min(1.0, t)));
        double vx = Math.sin(ang), vy = -oscilacao, vz = Math.cos(ang);
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        out[0] = vx / len; out[1] = vy / len; out[2] = vz / len;
    }

    /** Smoothstep em [0, 1]. */
    static double suave(double t) { t = t < 0 ? 0 : (t > 1 ? 1 : t); return t * t * (3 - 2 * t); }
}
