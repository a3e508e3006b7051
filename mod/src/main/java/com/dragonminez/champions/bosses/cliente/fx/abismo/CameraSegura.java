package com.dragonminez.champions.bosses.cliente.fx.abismo;

/**
 * Escolhe uma camera com o olho livre de blocos, acima do piso e com visada
 * ate o alvo. A cena so recebe uma camera inteira: olho e alvo vem do mesmo
 * ajuste.
 */
public final class CameraSegura {

    // Taxonomia do ajuste: diz o que a regra achou.
    public static final int COMO_PEDIDO  = 0; // o pedido ja era bom
    public static final int SUBIU        = 1; // subir resolveu
    public static final int DESVIOU      = 2; // um lado livre achado
    public static final int ENCURTOU     = 3; // encostar mais resolveu
    public static final int RESERVA      = 4; // sem glamour, mas nascendo

    private CameraSegura() {}

    // Raio do olho da camera.
    public static final double LENTE = 0.40;
    // Altura minima entre o olho e o topo do piso abaixo dele.
    public static final double PISO_MIN = 1.2;
    // Visada minima exigida ate o alvo quando o alvo esta mais longe que isso.
    public static final double FRENTE = 2.5;
    // Quantos blocos abaixo do olho o piso e procurado.
    public static final int FUNDO = 6;

    /** De onde a camera consulta o mundo. */
    public interface Mundo {
        /** true se o bloco nao deixa a entidade passar. */
        boolean solido(int bx, int by, int bz);

        /** true se a coluna de chunk esta carregada. Default: true. */
        default boolean carregado(int cx, int cz) {
            return true;
        }
    }

    /** Olho, alvo e taxonomia do ajuste. */
    public record Tomada(double[] olho, double[] foco, int ajuste) {}

    // ---------------------------------------------------------------- geometria

    private static int chao(double v) {
        return (int) Math.floor(v);
    }

    /** O olho cabe centrado em (x,y,z) sem entrar em bloco: testa as celulas
     *  que o raio do olho cobre. */
    public static boolean livre(Mundo m, double x, double y, double z, double raio) {
        // Floor keeps negative coordinates in the right cell: x = 10.9 with radius 0.4 covers
        // cells 10 and 11.
        int minX = chao(x - raio), maxX = chao(x + raio);
        int minY = chao(y - raio), maxY = chao(y + raio);
        int minZ = chao(z - raio), maxZ = chao(z + raio);
        for (int bx = minX; bx <= maxX; bx++) {
            for (int bz = minZ; bz <= maxZ; bz++) {
                // An unloaded column counts as occupied, so no eye is placed where the world
                // cannot be read.
                if (!m.carregado(bx, bz)) return false;
                for (int by = minY; by <= maxY; by++) {
                    if (m.solido(bx, by, bz)) return false;
                }
            }
        }
        return true;
    }

    /** Y do topo do bloco solido mais alto sob o olho (ate 6 blocos abaixo),
     *  ou NaN se nao houver nenhum. */
    public static double piso(Mundo m, double x, double y, double z) {
        double melhor = Double.NaN;
        int minX = chao(x - LENTE), maxX = chao(x + LENTE);
        int minZ = chao(z - LENTE), maxZ = chao(z + LENTE);
        int oy = chao(y);
        for (int bx = minX; bx <= maxX; bx++) {
            for (int bz = minZ; bz <= maxZ; bz++) {
                // desce a partir da celula do proprio olho
                for (int by = oy; by >= oy - 6; by--) {
                    if (m.solido(bx, by, bz)) {
                        double top = by + 1;
                        if (Double.isNaN(melhor) || top > melhor) melhor = top;
                        break;
                    }
                }
            }
        }
        return melhor;
    }

    /** Distância do olho ate o primeiro bloco no caminho (DDA). A distância
     *  total se nao houver nenhum ate o alvo. */
    public static double visada(Mundo m, double[] olho, double[] alvo) {
        double dx = alvo[0] - olho[0], dy = alvo[1] - olho[1], dz = alvo[2] - olho[2];
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Eye and target in the same place give zero sight, so serve rejects that take.
        if (dist < 1.0E-6) return 0D;

        int bx = chao(olho[0]), by = chao(olho[1]), bz = chao(olho[2]);
        if (m.solido(bx, by, bz)) return 0D; // o olho ja nasce dentro de bloco

        int sx = Integer.signum((int) Math.signum(dx));
        int sy = Integer.signum((int) Math.signum(dy));
        int sz = Integer.signum((int) Math.signum(dz));
        // t runs 0..1 over the whole segment, so tdx is the t needed to cross one cell along x and
        // tmx is the t of the first x boundary.
        double tdx = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1D / dx);
        double tdy = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1D / dy);
        double tdz = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1D / dz);
        double tmx = sx == 0 ? Double.POSITIVE_INFINITY
                : (sx > 0 ? (bx + 1 - olho[0]) : (olho[0] - bx)) * tdx;
        double tmy = sy == 0 ? Double.POSITIVE_INFINITY
                : (sy > 0 ? (by + 1 - olho[1]) : (olho[1] - by)) * tdy;
        double tmz = sz == 0 ? Double.POSITIVE_INFINITY
                : (sz > 0 ? (bz + 1 - olho[2]) : (olho[2] - bz)) * tdz;

        // After 2048 cell steps without a result, the sight counts as the full distance.
        for (int i = 0; i < 2048; i++) {
            double t;
            // On ties x steps first, then y.
            if (tmx <= tmy && tmx <= tmz) { t = tmx; bx += sx; tmx += tdx; }
            else if (tmy <= tmz)          { t = tmy; by += sy; tmy += tdy; }
            else                          { t = tmz; bz += sz; tmz += tdz; }
            // A crossing at t >= 1 lies past the target, so no block stands before it and the full
            // distance counts as sight.
            if (t >= 1.0) return dist;
            // Multiplying by dist turns the segment fraction into blocks.
            if (m.solido(bx, by, bz)) return t * dist;
        }
        return dist;
    }

    /** A tomada serve: olho livre, acima do piso, e com o alvo enxergado a uma
     *  distância suficiente. Exigimos quase todo o trajeto ate o alvo. */
    public static boolean serve(Mundo m, double[] olho, double[] alvo, double distAlvo) {
        if (!livre(m, olho[0], olho[1], olho[2], LENTE)) return false;
        double solo = piso(m, olho[0], olho[1], olho[2]);
        // With no floor within reach (NaN), height is not checked.
        if (!Double.isNaN(solo) && olho[1] - solo < PISO_MIN) return false;
        double dx = alvo[0] - olho[0], dy = alvo[1] - olho[1], dz = alvo[2] - olho[2];
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.75) return false;
        // Example: at dist 10 with distAlvo 4 the required sight is min(9.5, 4) = 4; at dist 2 it
        // is min(1.5, 2.5) = 1.5. The last half block before the target may always be blocked.
        double exigida = Math.min(dist - 0.5, Math.max(FRENTE, distAlvo));
        return visada(m, olho, alvo) >= exigida;
    }

    private static double[] mais(double[] base, double x, double y, double z) {
        return new double[] { base[0] + x, base[1] + y, base[2] + z };
    }

    private static final double[] SOBE = { 0.5, 1, 1.5, 2, 3, 4, 6, 8, 11 };
    private static final double[] LADO = { 1.5, -1.5, 3, -3, 5, -5, 8, -8 };
    private static final double[] LADO_SOBE = { 0, 1.5, 3, 5 };
    private static final double[] PERTO = { 0.15, 0.30, 0.45, 0.60, 0.75 };
    private static final double[] PERTO_SOBE = { 0, 1.5, 3 };

    /**
     * Escolhe a camera de partida. {@code origem} e o nascimento natural;
     * {@code alvo} e o ponto a enxergar. Ordem dos candidatos: sobe pouco ->
     * desvia pro lado -> sobe mais -> encosta mais -> reserva (se houver).
     * Devolve null se nenhum candidato servir.
     */
    public static Tomada resolver(Mundo m, double[] origem, double[] alvo, double distAlvo, double[] reserva) {
        // Tomada holds the caller's arrays as they are, so changing origem or alvo later also
        // changes this take.
        if (serve(m, origem, alvo, distAlvo)) {
            return new Tomada(origem, alvo, COMO_PEDIDO);
        }
        // 1) Sobe pouco.
        for (double s : SOBE) {
            // This break works only because SOBE is in ascending order.
            if (s > 2) break; // acima de 2 fica para depois do desvio
            double[] cand = mais(origem, 0, s, 0);
            if (serve(m, cand, alvo, distAlvo)) {
                return new Tomada(cand, alvo, SUBIU);
            }
        }
        // 2) Desvio lateral (+ leve subida).
        double dx = alvo[0] - origem[0], dz = alvo[2] - origem[2];
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // If the target is straight above or below, forward defaults to +x so the perpendicular
        // still exists.
        double fx = horiz < 1.0E-6 ? 1D : dx / horiz, fz = horiz < 1.0E-6 ? 0D : dz / horiz;
        // vetor perpendicular no plano horizontal
        double px = -fz, pz = fx;
        // Offsets alternate sides from near to far. Each one tries all its rises before the next
        // offset is tried.
        for (double l : LADO) {
            for (double s : LADO_SOBE) {
                double[] cand = mais(origem, px * l, s, pz * l);
                if (serve(m, cand, alvo, distAlvo)) {
                    return new Tomada(cand, alvo, DESVIOU);
                }
            }
        }
        // 3) Sobe o resto: as subidas acima de 2 blocos.
        for (double s : SOBE) {
            if (s <= 2) continue;
            double[] cand = mais(origem, 0, s, 0);
            if (serve(m, cand, alvo, distAlvo)) {
                return new Tomada(cand, alvo, SUBIU);
            }
        }
        // 4) Encosta mais: aproxima o olho do alvo, com leve subida.
        for (double f : PERTO) {
            for (double s : PERTO_SOBE) {
                double[] cand = new double[] {
                        origem[0] + (alvo[0] - origem[0]) * f,
                        origem[1] + (alvo[1] - origem[1]) * f + s,
                        origem[2] + (alvo[2] - origem[2]) * f
                };
                // Lowering distAlvo to the candidate's own distance minus 1 keeps the demand
                // reachable when closer. Example: distAlvo 6 at 4 blocks gives 3, so the
                // requirement is min(3.5, 3) = 3.
                if (serve(m, cand, alvo, Math.min(distAlvo, distancia(cand, alvo) - 1.0))) {
                    return new Tomada(cand, alvo, ENCURTOU);
                }
            }
        }
        // 5) Reserva: sobe um pouco a partir dela antes de desistir.
        if (reserva != null) {
            for (double s : new double[] { 0, 0.5, 1, 2, 3 }) {
                double[] cand = mais(reserva, 0, s, 0);
                // With 0 the requirement falls to min(dist - 0.5, FRENTE).
                if (serve(m, cand, alvo, 0)) { // sem exigencia extra de distancia ao alvo
                    return new Tomada(cand, alvo, RESERVA);
                }
            }
        }
        return null;
    }

    /** Distância 3D entre pontos. */
    public static double distancia(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Atravessa o segmento inteiro procurando olho livre e folga sobre o piso.
     * Amostra a cada 0,2 bloco.
     */
    public static boolean caminhoLivre(Mundo m, double[] a, double[] b) {
        double dist = distancia(a, b);
        // Example: 1 block gives 5 steps and 6 samples, both ends included. Zero distance still
        // samples point a twice.
        int passos = Math.max(1, (int) Math.ceil(dist / 0.2));
        for (int i = 0; i <= passos; i++) {
            double t = (double) i / passos;
            double x = a[0] + (b[0] - a[0]) * t;
            double y = a[1] + (b[1] - a[1]) * t;
            double z = a[2] + (b[2] - a[2]) * t;
            if (!livre(m, x, y, z, LENTE)) return false;
            double solo = piso(m, x, y, z);
            // 1.15 is looser than PISO_MIN, so ends that serve already accepted at 1.2 do not fail
            // here.
            if (!Double.isNaN(solo) && y - solo < 1.15) return false;
        }
        return true;
    }

    /** As duas tomadas com o MESMO delta de elevacao, ou null se a ponta A
     *  nao tiver camera. */
    public static Tomada[] trilho(Mundo m, double[] origA, double[] focoA, double[] origB, double[] focoB,
                                   double distAlvo, double[] reserva) {
        Tomada a = resolver(m, origA, focoA, distAlvo, reserva);
        if (a == null) return null;
        // The same offset is applied to B's origin, so both ends keep the same adjustment.
        double oy = a.olho()[1] - origA[1],
               ox = a.olho()[0] - origA[0],
               oz = a.olho()[2] - origA[2];
        // com A encurtada ou de reserva, B nao e resolvida.
        Tomada b = a.ajuste() == ENCURTOU || a.ajuste() == RESERVA
                ? null
                : resolver(m, mais(origB, ox, oy, oz), focoB, distAlvo, null);
        if (b == null) {
            // Sem ponta B: a camera fica no olho de A e so troca o foco.
            return new Tomada[] { a, new Tomada(a.olho(), focoB, a.ajuste()) };
        }
        // Mesmo olhando certo nos dois extremos, um muro pode cortar a rota no
        // meio. Re-prova o trilho inteiro e, se preciso, SOBE os dois pontos
        // juntos (delta preservado), ate ambos servirem e a rota ficar livre.
        if (caminhoLivre(m, a.olho(), b.olho())) return new Tomada[] { a, b };
        // Raises start from the already adjusted eyes. Both results are tagged SUBIU, whatever A's
        // first adjustment was.
        for (double s : SOBE) {
            double[] oa = mais(a.olho(), 0, s, 0);
            double[] ob = mais(b.olho(), 0, s, 0);
            if (serve(m, oa, focoA, distAlvo) && serve(m, ob, focoB, distAlvo)
                    && caminhoLivre(m, oa, ob)) {
                return new Tomada[] { new Tomada(oa, focoA, SUBIU), new Tomada(ob, focoB, SUBIU) };
            }
        }
        // Sem rota livre: volta a tomada inicial como camera parada.
        return new Tomada[] { a, new Tomada(a.olho(), focoB, a.ajuste()) };
    }

    /**
     * Sobe o ponto em passos de 0,25 procurando olho livre (ate 3 blocos);
     * se nada passar, devolve null.
     */
    public static double[] guardar(Mundo m, double[] ponto) {
        if (livre(m, ponto[0], ponto[1], ponto[2], LENTE)) {
            return ponto;
        }
        // Steps of 0.25 are exact in binary, so 3.0 is reached: 12 tries.
        for (double s = 0.25; s <= 3.0; s += 0.25) {
            if (livre(m, ponto[0], ponto[1] + s, ponto[2], LENTE)) {
                return mais(ponto, 0, s, 0);
            }
        }
        return null;
    }
}
