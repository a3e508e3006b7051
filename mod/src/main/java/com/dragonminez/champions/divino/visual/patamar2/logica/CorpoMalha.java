package com.dragonminez.champions.divino.visual.patamar2.logica;

/** Malha de quads do corpo, com normais, centros e direções de engorda por canto. */
public final class CorpoMalha {

    /** Teto de quads; além dele quad() recusa. */
    public static final int MAX_QUADS = 288;
    /**
     * Each corner holds x, y, z, u, v. Corner i of quad q starts at (q*4+i)*POR_VERTICE in v.
     */
    public static final int POR_VERTICE = 5;
    /**
     * Bit flags that can be combined in one marca; tem() tests any overlap.
     */
    public static final byte ROSTO = 1;
    public static final byte PLANO = 2;
    public static final byte SEM_CASCA = 4;
    public static final byte FINO = 8;

    public final float[] v = new float[MAX_QUADS * 4 * POR_VERTICE];
    /**
     * One unit normal per quad, three floats.
     */
    public final float[] n = new float[MAX_QUADS * 3];
    /** Centro do quad (média dos 4 cantos). */
    public final float[] centro = new float[MAX_QUADS * 3];
    /** Para onde empurrar cada canto para formar a casquinha: normal ± tangentes. */
    public final float[] engorda = new float[MAX_QUADS * 4 * 3];
    /**
     * Only the low 8 bits of marca survive; cubos likewise keeps cubo as a short.
     */
    public final byte[] marcas = new byte[MAX_QUADS];
    /** Bloco do modelo de onde o quad veio. */
    public final short[] cubos = new short[MAX_QUADS];

    /**
     * Count of filled quads; array slots past it hold stale data from before limpar().
     */
    public int quads;
    /** Bloco em construção. */
    public int cubo;
    /**
     * Bounding box of every accepted corner, grown in quad().
     */
    public float x0;
    public float y0;
    public float z0;
    public float x1;
    public float y1;
    public float z1;

    public CorpoMalha limpar() {
        quads = 0;
        cubo = 0;
        // Infinities let the first accepted corner replace each bound.
        x0 = y0 = z0 = Float.POSITIVE_INFINITY;
        x1 = y1 = z1 = Float.NEGATIVE_INFINITY;
        return this;
    }

    /**
     * Acrescenta um quad: a normal vem do produto vetorial das arestas e é virada
     * para o lado de (sx, sy, sz). Recusa cantos não finitos e quads degenerados.
     */
    public boolean quad(float[] p, float[] uv, float sx, float sy, float sz, int marca) {
        // A full mesh rejects before anything is written.
        if (quads >= MAX_QUADS) return false;
        float cx = 0;
        float cy = 0;
        float cz = 0;
        // All four corners are validated before any write, so a rejected quad leaves the mesh
        // untouched.
        for (int i = 0; i < 4; i++) {
            if (!Float.isFinite(p[i * 3]) || !Float.isFinite(p[i * 3 + 1]) || !Float.isFinite(p[i * 3 + 2])
                    || !Float.isFinite(uv[i * 2]) || !Float.isFinite(uv[i * 2 + 1])) return false;
            cx += p[i * 3];
            cy += p[i * 3 + 1];
            cz += p[i * 3 + 2];
        }
        cx *= 0.25f;
        cy *= 0.25f;
        cz *= 0.25f;
        // The edges run from corner 0 to corner 1 (u) and from corner 0 to corner 3 (v), so
        // corners must go around the perimeter.
        float ux = p[3] - p[0];
        float uy = p[4] - p[1];
        float uz = p[5] - p[2];
        float vx = p[9] - p[0];
        float vy = p[10] - p[1];
        float vz = p[11] - p[2];
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        float ta = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        float tb = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        // This rejects a zero-area quad and a zero-length edge; the later divisions by len, ta and
        // tb depend on it.
        if (len < 1e-9f || ta < 1e-6f || tb < 1e-6f) return false;
        nx /= len;
        ny /= len;
        nz /= len;
        // The normal is flipped to point toward the side hint (sx, sy, sz).
        if (nx * sx + ny * sy + nz * sz < 0) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        // tangentes unitárias ao longo das duas arestas do primeiro canto
        ux /= ta;
        uy /= ta;
        uz /= ta;
        vx /= tb;
        vy /= tb;
        vz /= tb;
        int q = quads++;
        n[q * 3] = nx;
        n[q * 3 + 1] = ny;
        n[q * 3 + 2] = nz;
        centro[q * 3] = cx;
        centro[q * 3 + 1] = cy;
        centro[q * 3 + 2] = cz;
        marcas[q] = (byte) marca;
        cubos[q] = (short) cubo;
        for (int i = 0; i < 4; i++) {
            int iv = (q * 4 + i) * POR_VERTICE;
            int e = (q * 4 + i) * 3;
            v[iv] = p[i * 3];
            v[iv + 1] = p[i * 3 + 1];
            v[iv + 2] = p[i * 3 + 2];
            v[iv + 3] = uv[i * 2];
            v[iv + 4] = uv[i * 2 + 1];
            // Each sign says which side of the centre the corner lies on along each tangent. A
            // rectangle corner on the +u, +v side gets normal + u + v, pushing it outward along
            // the diagonal.
            float su = Math.signum((p[i * 3] - cx) * ux + (p[i * 3 + 1] - cy) * uy + (p[i * 3 + 2] - cz) * uz);
            float sv = Math.signum((p[i * 3] - cx) * vx + (p[i * 3 + 1] - cy) * vy + (p[i * 3 + 2] - cz) * vz);
            engorda[e] = nx + su * ux + sv * vx;
            engorda[e + 1] = ny + su * uy + sv * vy;
            engorda[e + 2] = nz + su * uz + sv * vz;
            // Quads sem PLANO nem SEM_CASCA dividem a engorda com cantos iguais do mesmo bloco.
            if ((marca & (PLANO | SEM_CASCA)) == 0) canto(q, e, p[i * 3], p[i * 3 + 1], p[i * 3 + 2]);
            x0 = Math.min(x0, p[i * 3]);
            y0 = Math.min(y0, p[i * 3 + 1]);
            z0 = Math.min(z0, p[i * 3 + 2]);
            x1 = Math.max(x1, p[i * 3]);
            y1 = Math.max(y1, p[i * 3 + 1]);
            z1 = Math.max(z1, p[i * 3 + 2]);
        }
        return true;
    }

    /** Copia a engorda de um canto igual já lido no mesmo bloco. */
    private void canto(int q, int e, float x, float y, float z) {
        for (int outro = q - 1; outro >= 0; outro--) {
            // The scan only looks back while the block id stays the same. It relies on a block's
            // quads being added consecutively.
            if (cubos[outro] != cubos[q]) break; // os blocos vêm em ordem
            for (int i = 0; i < 4; i++) {
                int iv = (outro * 4 + i) * POR_VERTICE;
                int e2 = (outro * 4 + i) * 3;
                // This is exact float equality: only bit-identical corners share a push vector.
                if (v[iv] == x && v[iv + 1] == y && v[iv + 2] == z) {
                    engorda[e] = engorda[e2];
                    engorda[e + 1] = engorda[e2 + 1];
                    engorda[e + 2] = engorda[e2 + 2];
                    return;
                }
            }
        }
    }

    public boolean tem(int quad, int marca) {
        return (marcas[quad] & marca) != 0;
    }

    /**
     * a and b are global corner indices (quad*4+corner), not positions. A corner matching a is not
     * also tested against b.
     */
    private boolean temAresta(int quad, int a, int b) {
        boolean achouA = false;
        boolean achouB = false;
        int pa = a * POR_VERTICE;
        int pb = b * POR_VERTICE;
        for (int i = 0; i < 4; i++) {
            int iv = (quad * 4 + i) * POR_VERTICE;
            if (v[iv] == v[pa] && v[iv + 1] == v[pa + 1] && v[iv + 2] == v[pa + 2]) {
                achouA = true;
            } else if (v[iv] == v[pb] && v[iv + 1] == v[pb + 1] && v[iv + 2] == v[pb + 2]) {
                achouB = true;
            }
        }
        return achouA && achouB;
    }

    /**
     * Aresta de silhueta: nenhum quad de frente do mesmo bloco a divide.
     */
    public boolean silhueta(int quad, int aresta, boolean[] frente) {
        // The edge goes from corner aresta to the next corner, wrapping 3 back to 0.
        int a = quad * 4 + aresta;
        int b = quad * 4 + ((aresta + 1) & 3);
        // The search covers only neighbours of the same block, on each side, while the block id
        // holds.
        for (int outro = quad - 1; outro >= 0; outro--) {
            if (cubos[outro] != cubos[quad]) break;
            if (frente[outro] && temAresta(outro, a, b)) return false;
        }
        for (int outro = quad + 1; outro < quads; outro++) {
            if (cubos[outro] != cubos[quad]) break;
            if (frente[outro] && temAresta(outro, a, b)) return false;
        }
        return true;
    }

    public float altura() {
        // An empty mesh reports 1.8. Otherwise the top y is used (not y1 - y0), floored at 0.2.
        return quads == 0 ? 1.8f : Math.max(0.2f, y1);
    }

    /**
     * Ponto 3D do primeiro quad com a marca cujo uv contém (pu, pv). Escreve
     * (x,y,z) em out, ou devolve false se nenhum quad contém o ponto.
     */
    public boolean ponto(int marca, float pu, float pv, float[] out) {
        for (int q = 0; q < quads; q++) {
            if (!tem(q, marca)) continue;
            // Corner 0 is taken as the uv origin, with corners 1 and 3 as the axes, treating the
            // quad as a parallelogram. With uv (0,0), (1,0), (0,1) at corners 0, 1, 3, the point
            // (0.25, 0.5) gives a=0.25, b=0.5.
            int ref = q * 4 * POR_VERTICE;
            float ou = v[ref + 3];
            float ov = v[ref + 4];
            float du1 = v[ref + POR_VERTICE + 3] - ou;
            float dv1 = v[ref + POR_VERTICE + 4] - ov;
            float du2 = v[ref + 3 * POR_VERTICE + 3] - ou;
            float dv2 = v[ref + 3 * POR_VERTICE + 4] - ov;
            float det = du1 * dv2 - du2 * dv1;
            // Collapsed uv axes cannot be solved, so the quad is skipped.
            if (Math.abs(det) < 1e-12f) continue;
            float du = pu - ou;
            float dv = pv - ov;
            float a = (du * dv2 - du2 * dv) / det;
            float b = (du1 * dv - du * dv1) / det;
            // A 0.001 slack accepts points lying on a shared uv border.
            if (a < -0.001f || a > 1.001f || b < -0.001f || b > 1.001f) continue;
            for (int k = 0; k < 3; k++) {
                out[k] = v[ref + k]
                        + (v[ref + POR_VERTICE + k] - v[ref + k]) * a
                        + (v[ref + 3 * POR_VERTICE + k] - v[ref + k]) * b;
            }
            return true;
        }
        return false;
    }
}
